// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp: the real SDK is not served
// by any registry.
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request; errCode 0 is success, -1 failure, -2 cancelled. */
public abstract class BaseResp {
    /**
     * Only errCode here; the SDK's BaseResp also has errStr.
     */
    public int errCode;
}
