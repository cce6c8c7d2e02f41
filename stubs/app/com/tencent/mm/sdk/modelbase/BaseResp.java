// Stands in for the WeChat SDK (com.tencent.mm.sdk, a billing service; no registry here serves it).
// It answers every payment unpaid; only a test may set it paid (WXApiStandIn.paid).
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer: errCode 0 is success, -2 the user cancelled.
 */
public abstract class BaseResp {
    public int errCode;
}
