// Stands in for the WeChat SDK (com.tencent.mm.sdk, a billing service; no registry here serves it).
// It answers every payment unpaid; only a test may set it paid (WXApiStandIn.paid).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * What WXAPIFactory hands out. registerApp and sendReq(PayReq) record what they were given in
 * lastRegisteredAppId and lastPayReq. A pay request is answered at once by starting the app's
 * &lt;package&gt;.wxapi.WXPayEntryActivity with the answer in the intent, as WeChat does: errCode -2
 * (user cancelled) unless a test has set {@link #paid}; handleIntent turns that intent into a
 * PayResp for the handler.
 */
public class WXApiStandIn implements IWXAPI {
    private static final String EXTRA_ERR_CODE = "wxapi_stand_in_err_code";

    public static String lastRegisteredAppId;
    public static PayReq lastPayReq;

    /**
     * Package-private: only a test in this package sets it. Nothing in the app does.
     */
    static boolean paid = false;

    private final Context context;

    WXApiStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        lastRegisteredAppId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        lastPayReq = (PayReq) req;
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ERR_CODE, paid ? 0 : -2);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -2);
        handler.onResp(resp);
        return true;
    }
}
