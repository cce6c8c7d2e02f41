// Stands in for the WeChat SDK (com.tencent.mm.sdk, a billing service; no registry here serves it).
// It answers every payment unpaid; only a test may set it paid (WXApiStandIn.paid).
package com.tencent.mm.sdk.modelbase;

/**
 * A request sent to WeChat through IWXAPI.sendReq.
 */
public abstract class BaseReq {
}
