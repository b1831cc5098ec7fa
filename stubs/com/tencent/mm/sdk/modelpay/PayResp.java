// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp: the real SDK is not served by
// any registry.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** WeChat's answer to a PayReq. */
public class PayResp extends BaseResp {
}
