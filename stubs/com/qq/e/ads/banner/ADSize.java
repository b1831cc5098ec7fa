// Stand-in for the GDT (Tencent) ad SDK's banner size, com.qq.e.ads.banner.ADSize: the real SDK is
// not served by any registry.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
