/*
 * Tests the waybill flows of an order: typing or scanning the customer's mail number, the route of
 * each parcel, and the results passed back between the order detail, address, transport and
 * waybill screens. Each test makes a new user and order on FakeServer through order() and moves
 * the order to a state. It then opens screens that talk to that server over HTTP, so waitFor polls
 * until the replies reach the views. giveBack hands a finished child's result to its parent, and
 * scan fills in the code entry screen in place of the camera.
 */
package com.dorrovio.ereturn;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.OrderAddressActivity;
import com.dorrovio.ereturn.profile.OrderDetailActivity;
import com.dorrovio.ereturn.profile.TransportActivity;
import com.dorrovio.ereturn.profile.WaybillActivity;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaybillTest extends ScreenTestSupport {

    /** A new user's order, moved on to the given state, as the app parses it. */
    static OrderEntity order(String state) {
        // logIn returns the new user's phone. It is used both as the key for that user on
        // FakeServer and as the address's telephone.
        String phone = logIn();
        // FakeServer rejects a district code that is missing from district.csv, or whose row has
        // level 2. In either case addAddress throws IllegalArgumentException.
        String address = FakeServer.addAddress(phone, "张三", phone, "330106", "文三路1号", true);
        // The order goes to service centre "1" and is a maintain order for product "SGT0001". Both
        // must exist in FakeServer's seed data, or the order is refused and addOrder throws.
        String id = FakeServer.addOrder(phone, address, "1", "maintain", "SGT0001", "");
        // moveOrder only sets state and its Chinese text. An unknown state throws
        // IllegalArgumentException.
        FakeServer.moveOrder(id, state);
        return entity(id);
    }

    static OrderEntity entity(String id) {
        Gson gson = new Gson();
        // FakeServer.order gives the server's own map. A Gson round trip turns it into an
        // OrderEntity parsed the way the app parses a JSON reply, and later changes to the map do
        // not reach the entity.
        return gson.fromJson(gson.toJson(FakeServer.order(id)), OrderEntity.class);
    }

    static OrderDetailActivity detail(OrderEntity order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        return start(OrderDetailActivity.class, intent.putExtra("orderEntity", order));
    }

    /** Hands the result of a finished child back to the activity that started it. */
    static void giveBack(Activity parent, Activity child) {
        // Asserting that the child is finishing first stops a screen that is still open from
        // handing back a result it has not set.
        assertTrue(child.isFinishing());
        // Robolectric does not call onActivityResult by itself. The child's start intent, result
        // code and result data are fed to the parent here.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String sendMailNo(OrderEntity order) {
        // Reads what the server stored rather than the screen, so a non-null value proves the save
        // reached the server. It stays null until a mail number is posted for the order.
        return (String) FakeServer.order(order.getUnique_id()).get("send_mail_no");
    }

    private static void scan(WaybillActivity waybill, String code) {
        waybill.findViewById(R.id.activity_waybill_iv_waybill_scan).performClick();
        CaptureActivity capture = follow(waybill, CaptureActivity.class);
        // The code entry screen's content is a vertical LinearLayout whose child 0 is the text
        // field and child 1 is the confirm button, as its onCreate builds it.
        ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(code);
        // The code comes back as the "waybill" extra only when the screen was started with the
        // boolean extra scanWayBill. The later check of the field's text shows that
        // WaybillActivity sets it.
        root.getChildAt(1).performClick();
        giveBack(waybill, capture);
    }

    @Test
    public void typedWaybillIsSavedFromOrderDetail() {
        OrderEntity order = order("sending");
        OrderDetailActivity detail = detail(order);
        TextView tv_enter = detail.findViewById(R.id.activity_order_detail_tv_order_cancel);
        // For a sending order, the view with the cancel id acts as the confirm-shipping button.
        assertEquals("确认寄出", tv_enter.getText().toString());
        tv_enter.performClick();
        WaybillActivity waybill = follow(detail, WaybillActivity.class);
        type(waybill, R.id.activity_waybill_et_waybill, "123456789012");
        waybill.findViewById(R.id.activity_waybill_btn_save).performClick();
        // The save goes to the server over HTTP, so the screen closes only after the reply
        // arrives.
        waitFor(waybill::isFinishing);
        assertEquals("123456789012", sendMailNo(order));
        assertEquals(Constants.FINISH_ENTER_WAYBILL, shadowOf(waybill).getResultCode());

        giveBack(detail, waybill);
        TextView tv_state = detail.findViewById(R.id.activity_order_detail_tv_customer_express_state);
        // When FakeServer first receives a mail number it starts that parcel's route with the
        // event "快递员已揽收快件". The detail screen showing it proves the route was fetched again after
        // the result came back.
        waitFor(() -> tv_state.getText().toString().equals("快递员已揽收快件"));
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.activity_order_detail_ll_bottom).getVisibility());
    }

    @Test
    public void wrongWaybillIsRefused() {
        OrderEntity order = order("sending");
        WaybillActivity waybill = start(WaybillActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WaybillActivity.class).putExtra("orderEntity", order));
        Button btn_save = waybill.findViewById(R.id.activity_waybill_btn_save);
        // Eleven digits keep save disabled. The twelve-character scanned code below enables it,
        // but it is refused because it is not all digits.
        type(waybill, R.id.activity_waybill_et_waybill, "12345678901");
        assertFalse(btn_save.isEnabled());

        scan(waybill, "SF1234567890");
        assertTrue(btn_save.isEnabled());
        btn_save.performClick();
        assertEquals("运单号应为12位数字", ShadowToast.getTextOfLatestToast());
        // After pending work has run, the screen is still open and the server holds no mail
        // number, so nothing was sent.
        settle();
        assertFalse(waybill.isFinishing());
        assertNull(sendMailNo(order));
    }

    @Test
    public void shipToAddressLeadsToScannedWaybill() {
        OrderEntity order = order("sending");
        OrderDetailActivity detail = detail(order);
        TextView tv_address_button = detail.findViewById(R.id.activity_order_detail_tv_order_pay);
        // For a sending order, the view with the pay id opens the service centre's address.
        assertEquals("查看地址", tv_address_button.getText().toString());
        tv_address_button.performClick();
        OrderAddressActivity address = follow(detail, OrderAddressActivity.class);
        // This contact and address belong to service centre "1". FakeServer builds them when it
        // starts, resolving the province, city and district names from the centre's district code.
        assertEquals("希捷北京维修中心", text(address, R.id.activity_order_address_tv_contact));
        assertEquals("北京市 北京市 朝阳区 建国路88号现代城A座1201室",
                text(address, R.id.activity_order_address_tv_address));

        address.findViewById(R.id.activity_order_address_btn_finished_shipping).performClick();
        WaybillActivity waybill = follow(address, WaybillActivity.class);
        scan(waybill, "210987654321");
        // The scanned code arrives in the text field, not straight on the server, so it still has
        // to be saved.
        assertEquals("210987654321", text(waybill, R.id.activity_waybill_et_waybill));
        waybill.findViewById(R.id.activity_waybill_btn_save).performClick();
        waitFor(waybill::isFinishing);
        assertEquals("210987654321", sendMailNo(order));

        giveBack(address, waybill);
        // Receiving the waybill result closes the address screen too. It passes the same result
        // code and number on, so the order detail can handle it as it does a typed waybill.
        assertTrue(address.isFinishing());
        assertEquals(Constants.FINISH_ENTER_WAYBILL, shadowOf(address).getResultCode());
        assertEquals("210987654321", shadowOf(address).getResultIntent().getStringExtra("waybill"));
    }

    @Test
    public void routeOfWaybillIsShownNewestFirst() {
        OrderEntity order = order("sending");
        // FakeServer keeps routes by mail number in static maps that outlive a single test.
        // Building the number from the logged-in username gives each test its own number.
        String mailNo = "9" + App.getInstance().getUsername();
        // Writing the number straight into the server's order map skips the save call, so no first
        // route event is added by the server. The two events below are the whole route.
        FakeServer.order(order.getUnique_id()).put("send_mail_no", mailNo);
        FakeServer.addRouteEvent(mailNo, "快递员已揽收快件");
        FakeServer.addRouteEvent(mailNo, "快件已到达北京转运中心");
        // The order is read again so that the entity carries the mail number just set.
        OrderDetailActivity detail = detail(entity(order.getUnique_id()));
        TextView tv_state = detail.findViewById(R.id.activity_order_detail_tv_customer_express_state);
        // The tracking reply lists events newest first, so the state line shows the second event
        // added.
        waitFor(() -> tv_state.getText().toString().equals("快件已到达北京转运中心"));

        detail.findViewById(R.id.activity_order_detail_ll_customer_express).performClick();
        // The screen is built from the started intent and kept as a controller, so that it can be
        // paused and resumed further down.
        ActivityController<TransportActivity> controller =
                Robolectric.buildActivity(TransportActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        TransportActivity transport = controller.get();
        ListView lv_route = transport.findViewById(R.id.activity_transport_lv_route);
        waitFor(() -> lv_route.getAdapter().getCount() == 2);
        assertEquals("快件已到达北京转运中心", remark(lv_route, 0));
        assertEquals("快递员已揽收快件", remark(lv_route, 1));
        TextView tv_no = transport.findViewById(R.id.activity_transport_tv_order_no);
        // The label has text before the number, so only its end is compared.
        assertTrue(tv_no.getText().toString().endsWith(mailNo));

        transport.findViewById(R.id.activity_transport_iv_alter_waybill).performClick();
        WaybillActivity waybill = follow(transport, WaybillActivity.class);
        EditText et_waybill = waybill.findViewById(R.id.activity_waybill_et_waybill);
        assertEquals(mailNo, et_waybill.getText().toString());
        // Replacing the leading 9 with 8 gives a number with no route yet. For example, with
        // username u, "9u" becomes "8u". On save the server then adds one first event for it.
        et_waybill.setText("8" + mailNo.substring(1));
        waybill.findViewById(R.id.activity_waybill_btn_save).performClick();
        waitFor(waybill::isFinishing);
        giveBack(transport, waybill);
        // The waybill result alone is not checked on the label. The number and the route below are
        // checked after a pause and resume of the transport screen.
        controller.pause().resume();
        assertTrue(tv_no.getText().toString().endsWith("8" + mailNo.substring(1)));
        // The new number's route holds only the event the server added on save, so the list
        // shrinks from 2 to 1.
        waitFor(() -> lv_route.getAdapter().getCount() == 1);
    }

    @Test
    public void returnParcelRouteShowsTheCustomer() {
        OrderEntity order = order("wait_receiving");
        String mailNo = "7" + App.getInstance().getUsername();
        // A new back mail number also starts that parcel's route with one event, the text the
        // detail screen waits for next.
        FakeServer.setBackMailNo(order.getUnique_id(), mailNo);
        OrderDetailActivity detail = detail(entity(order.getUnique_id()));
        TextView tv_state = detail.findViewById(R.id.activity_order_detail_tv_service_center_express_state);
        waitFor(() -> tv_state.getText().toString().equals("服务中心已寄出快件，快递员已揽收"));

        detail.findViewById(R.id.activity_order_detail_ll_service_center_express).performClick();
        TransportActivity transport = follow(detail, TransportActivity.class);
        // The route of the return parcel shows the customer, who is the contact of the address
        // that order() added.
        assertEquals("张三", text(transport, R.id.activity_transport_tv_contact));
        // These names come from the district code given in order(), which FakeServer resolves from
        // district.csv.
        assertEquals("浙江省 杭州市 西湖区 文三路1号", text(transport, R.id.activity_transport_tv_address));
        ListView lv_route = transport.findViewById(R.id.activity_transport_lv_route);
        waitFor(() -> lv_route.getAdapter().getCount() == 1);
        // The return parcel's number cannot be changed here, so the edit button is hidden.
        assertEquals(android.view.View.GONE, transport.findViewById(R.id.activity_transport_iv_alter_waybill).getVisibility());
        // opened without an order, it shows an empty route
        assertEquals(0, ((ListView) start(TransportActivity.class).findViewById(R.id.activity_transport_lv_route)).getAdapter().getCount());
    }

    private static String remark(ListView lv, int position) {
        // getView with a null convertView builds a new row from the adapter's data, so the remark
        // can be read without the list laying out its rows.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.route_item_layout_tv_remark)).getText().toString();
    }
}
