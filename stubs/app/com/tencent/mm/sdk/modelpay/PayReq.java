// Stands in for the WeChat SDK (com.tencent.mm.sdk, a billing service; no registry here serves it).
// It answers every payment unpaid; only a test may set it paid (WXApiStandIn.paid).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * A payment request; prepayId names the payment, extData is the app's own data (the amount).
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String extData;
}
