// Stand-in for the CM picks SDK's download callbacks, com.cmcm.picks.down.inter.DownLoaderListener:
// the real SDK is not served by any registry.
package com.cmcm.picks.down.inter;

public interface DownLoaderListener {
    void downLoadComplete(String pkgName);

    void installComplete(String pkgName);
}
