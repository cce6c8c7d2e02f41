// Stands in for the WeChat SDK (com.tencent.mm.sdk, a billing service; no registry here serves it).
// It answers every payment unpaid; only a test may set it paid (WXApiStandIn.paid).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
