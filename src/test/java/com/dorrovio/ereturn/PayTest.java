/*
 * Tests WeChat payment started from the order detail screen. pay() clicks the detail's pay button,
 * builds the pay screen, taps pay and waits until WXApiStandIn records a pay request. It then
 * checks that WXPayEntryActivity was started, and pauses and resumes the pay screen. PaidStandIn
 * sets whether that return counts as paid. Tests compare the request's prepay id and extData with
 * the server, then check the toast, the result code and the detail's state after
 * WaybillTest.giveBack. The last test checks the manifest's WeChat refresh receiver.
 */
package com.dorrovio.ereturn;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.OrderDetailActivity;
import com.dorrovio.ereturn.profile.PayActivity;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.PaidStandIn;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends ScreenTestSupport {

    @After
    public void unpaid() {
        // PaidStandIn holds static state, so it is reset after each test to keep a paid setting
        // from reaching the next one.
        PaidStandIn.set(false);
    }

    /** Pays the order from its detail screen and comes back to the pay screen after WeChat. */
    private static PayActivity pay(OrderDetailActivity detail) {
        TextView tv_pay = detail.findViewById(R.id.activity_order_detail_tv_order_pay);
        assertEquals("付款", tv_pay.getText().toString());
        tv_pay.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The controller is kept so the pay screen can be paused and resumed below.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, next).setup();
        PayActivity pay = controller.get();
        // Cleared so that the wait below sees only the request made by this click.
        WXApiStandIn.lastPayReq = null;
        pay.findViewById(R.id.activity_pay_btn_pay).performClick();
        waitFor(() -> WXApiStandIn.lastPayReq != null);
        follow(pay, WXPayEntryActivity.class);
        // Pausing and resuming the pay screen plays the return from WeChat, and the toast or
        // result checked by the callers follows it.
        controller.pause().resume();
        return pay;
    }

    @Test
    public void unpaidOrderStaysUnpaid() {
        OrderEntity order = WaybillTest.order("wait_pay");
        String old = order.getExpress_payment_number();
        OrderDetailActivity detail = WaybillTest.detail(order);
        PayActivity pay = pay(detail);

        // The server issues a new payment number for each pay, and that number is sent as the
        // prepay id. extData carries the express fee as text.
        String fresh = (String) FakeServer.order(order.getUnique_id()).get("express_payment_number");
        assertNotEquals(old, fresh);
        assertEquals(fresh, WXApiStandIn.lastPayReq.prepayId);
        assertEquals(String.valueOf(order.getExpress_fee()), WXApiStandIn.lastPayReq.extData);
        // An unpaid return shows the toast, keeps the pay screen open and leaves the order in
        // wait_pay.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("wait_pay", FakeServer.order(order.getUnique_id()).get("state"));

        // On a device the pay screen changed only its own parcelled copy: the detail screen pays again with the old number.
        order.setExpress_payment_number(old);
        pay(detail);
        // The second pay gets yet another number from the server, not the one from the first try.
        assertNotEquals(fresh, WXApiStandIn.lastPayReq.prepayId);
        assertEquals(FakeServer.order(order.getUnique_id()).get("express_payment_number"), WXApiStandIn.lastPayReq.prepayId);
    }

    @Test
    public void paidOrderMovesOn() {
        PaidStandIn.set(true);
        OrderDetailActivity detail = WaybillTest.detail(WaybillTest.order("wait_pay"));
        PayActivity pay = pay(detail);
        // A paid return sets RESULT_CODE_PAY_FINISH on the pay screen.
        assertEquals(Constants.RESULT_CODE_PAY_FINISH, shadowOf(pay).getResultCode());

        WaybillTest.giveBack(detail, pay);
        assertEquals("寄送中", text(detail, R.id.activity_order_detail_tv_state));
        // Once the result is back, the sending order offers 确认寄出 and 查看地址, as in the list rows.
        assertEquals("确认寄出", text(detail, R.id.activity_order_detail_tv_order_cancel));
        assertEquals("查看地址", text(detail, R.id.activity_order_detail_tv_order_pay));
    }

    @Test
    public void paidRepairFeeMovesOrderToMaintaining() {
        PaidStandIn.set(true);
        OrderEntity order = WaybillTest.order("wait_affirm");
        // With a 150 quote the pay screen charges the repair fee. Its prepay id is the server's
        // recovery_payment_number, and extData is 150.0.
        FakeServer.setQuote(order.getUnique_id(), 150f, "更换磁头", System.currentTimeMillis() / 1000 + 3600);
        OrderDetailActivity detail = WaybillTest.detail(WaybillTest.entity(order.getUnique_id()));
        PayActivity pay = pay(detail);
        assertEquals(FakeServer.order(order.getUnique_id()).get("recovery_payment_number"), WXApiStandIn.lastPayReq.prepayId);
        assertEquals("150.0", WXApiStandIn.lastPayReq.extData);
        assertEquals("维修费： ¥150.0", text(pay, R.id.activity_pay_tv_amount));

        WaybillTest.giveBack(detail, pay);
        assertEquals("维修中", text(detail, R.id.activity_order_detail_tv_state));
    }

    @Test
    public void wechatRefreshRegistersAppId() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(refresh, 0);
        // Exactly one receiver, AppRegister, is declared for the refresh action.
        assertEquals(1, receivers.size());
        assertEquals(AppRegister.class.getName(), receivers.get(0).activityInfo.name);

        WXApiStandIn.lastRegisteredAppId = null;
        // Sending the broadcast and idling the looper lets AppRegister run, which must register
        // Constants.APP_ID.
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.APP_ID, WXApiStandIn.lastRegisteredAppId);
    }
}
