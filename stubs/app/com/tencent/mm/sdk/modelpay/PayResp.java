// Stands in for the WeChat SDK (com.tencent.mm.sdk, a billing service; no registry here serves it).
// It answers every payment unpaid; only a test may set it paid (WXApiStandIn.paid).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The answer to a PayReq.
 */
public class PayResp extends BaseResp {
}
