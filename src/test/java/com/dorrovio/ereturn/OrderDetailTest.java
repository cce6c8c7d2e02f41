/*
 * Drives the order detail screen against FakeServer. Each test seeds orders for a freshly
 * logged-in user, opens the order list from a profile button and opens a row's detail. It then
 * checks labels, the server's order state and what the list row shows once the detail's result is
 * handed back. Detail screens are built by hand from the intent the list started, and back()
 * delivers their result to the list, so a list row changes only after that call.
 */
package com.dorrovio.ereturn;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.MyOrderActivity;
import com.dorrovio.ereturn.profile.OrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.dorrovio.ereturn.OrderListTest.click;
import static com.dorrovio.ereturn.OrderListTest.openOrders;
import static com.dorrovio.ereturn.OrderListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends ScreenTestSupport {

    /**
     * Field initializers run for each test instance, so every test gets its own new phone number
     * and session from logIn, and starts with an empty order list for that user.
     */
    private final String phone = logIn();
    /**
     * The street given here, 建国路1号, is what the service-center address line is asserted to end
     * with below.
     */
    private final String address = FakeServer.addAddress(phone, "张三", "13900000000", "110105", "建国路1号", true);

    @Test
    public void detailShowsFeesAndAddressesAndCancelDeleteChangeTheList() {
        String id = order("wait_affirm");
        // A quote of 300 with a deadline about an hour ahead, in epoch seconds. The detail adds
        // the 12.0 express fee, so the sum reads 312.0 = 300 + 12.
        FakeServer.setQuote(id, 300, "磁头损坏", System.currentTimeMillis() / 1000 + 3605);
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_my_order);
        ListView all = orders.findViewById(R.id.fragment_all_order_lv_order);
        // The list fills asynchronously, so its one row is awaited before it is clicked.
        waitFor(() -> rows(all) == 1);

        OrderDetailActivity detail = open(orders, all);
        assertEquals("待确认", text(detail, R.id.activity_order_detail_tv_state));
        assertTrue(text(detail, R.id.activity_order_detail_tv_fee).endsWith("300.0"));
        assertTrue(text(detail, R.id.activity_order_detail_tv_express_fee).endsWith("12.0"));
        assertTrue(text(detail, R.id.activity_order_detail_tv_sum).endsWith("312.0"));
        assertEquals("磁头损坏", text(detail, R.id.activity_order_detail_tv_back_memo));
        assertTrue(text(detail, R.id.activity_order_detail_tv_customer_address).endsWith("北京市 北京市 朝阳区 建国路88号现代城A座1201室"));
        assertTrue(text(detail, R.id.activity_order_detail_tv_service_center_address).endsWith("北京市 北京市 朝阳区 建国路1号"));
        assertEquals("付款", text(detail, R.id.activity_order_detail_tv_order_pay));

        // Cancelling passes a confirmation dialog and a server call, and the state text changes
        // only when the reply arrives, hence the wait.
        click(detail.findViewById(android.R.id.content), R.id.activity_order_detail_tv_order_cancel, "取消");
        waitFor(() -> "已取消".equals(text(detail, R.id.activity_order_detail_tv_state)));
        assertEquals("canceled", FakeServer.order(id).get("state"));
        // Until back() hands over the detail's result, the list row still shows the old state.
        back(orders, detail);
        assertEquals("已取消", OrderListTest.text(OrderListTest.row(all, 0), R.id.order_item_tv_state));

        // The same row, now canceled, offers 删除 in the cancel slot. Deleting finishes the detail
        // by itself, so back() skips the title-bar click.
        OrderDetailActivity again = open(orders, all);
        click(again.findViewById(android.R.id.content), R.id.activity_order_detail_tv_order_cancel, "删除");
        waitFor(again::isFinishing);
        back(orders, again);
        assertEquals(0, rows(all));
        assertTrue(FakeServer.orderIds(phone).isEmpty());
    }

    @Test
    public void parcelStatesFollowTheRoutesAndReceiptFinishesTheOrder() {
        String id = order("wait_receiving");
        // The return-parcel number links the order to the route event added next, whose text the
        // detail shows as the service-center parcel state.
        FakeServer.setBackMailNo(id, "SF1000000001");
        FakeServer.addRouteEvent("SF1000000001", "快件派送中");
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_receive);
        ListView receive = orders.findViewById(R.id.fragment_receive_order_lv_order);
        waitFor(() -> rows(receive) == 1);

        OrderDetailActivity detail = open(orders, receive);
        waitFor(() -> "快件派送中".equals(text(detail, R.id.activity_order_detail_tv_service_center_express_state)));
        // The customer-side parcel state is a fixed label here, not taken from any route event.
        assertEquals("已到达维修站", text(detail, R.id.activity_order_detail_tv_customer_express_state));
        // For a wait_receiving order the same button reads 确定 and confirms receipt, which moves
        // the order to finish.
        click(detail.findViewById(android.R.id.content), R.id.activity_order_detail_tv_order_cancel, "确定");
        waitFor(() -> "已完成".equals(text(detail, R.id.activity_order_detail_tv_state)));
        assertEquals("finish", FakeServer.order(id).get("state"));
        back(orders, detail);
        assertEquals("已完成", OrderListTest.text(OrderListTest.row(receive, 0), R.id.order_item_tv_state));
    }

    @Test
    public void quoteCountsDownAndLapsesAtTheDeadline() {
        MyOrderActivity orders = quoteDueIn150s();
        ListView sure = orders.findViewById(R.id.fragment_sure_order_lv_order);
        OrderDetailActivity detail = open(orders, sure);
        // One idle lets the countdown draw, so the label starts with 剩余0天00小时02分钟: 150 s is 2
        // minutes 30 seconds, and the minutes are truncated to 02.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(detail, R.id.activity_order_detail_tv_deadline).startsWith("剩余0天00小时02分钟"));
        // Advancing the looper clock 151 s passes the deadline, and the screen lapses the quote
        // without any click: the state becomes 已取消 and the button 删除.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
        assertEquals("已取消", text(detail, R.id.activity_order_detail_tv_state));
        assertEquals("删除", text(detail, R.id.activity_order_detail_tv_order_cancel));
    }

    @Test
    public void quoteCancelSurvivesAFailedTryStopsItsCountdownAndDeletesOnTheSameScreen() {
        MyOrderActivity orders = quoteDueIn150s();
        ListView sure = orders.findViewById(R.id.fragment_sure_order_lv_order);
        OrderDetailActivity detail = open(orders, sure);
        // While the first cancel is tried, every request fails with a 502 HTML body. The wait
        // shows the progress dialog still closes, and the state stays 待确认.
        OrderListTest.failing("<html>502 Bad Gateway</html>".getBytes(), () -> {
            click(detail.findViewById(android.R.id.content), R.id.activity_order_detail_tv_order_cancel, "取消");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        assertEquals("待确认", text(detail, R.id.activity_order_detail_tv_state));
        click(detail.findViewById(android.R.id.content), R.id.activity_order_detail_tv_order_cancel, "取消");
        waitFor(() -> "已取消".equals(text(detail, R.id.activity_order_detail_tv_state)));
        // After the successful cancel, passing the old deadline must not tick the countdown again:
        // the deadline view is hidden and keeps its last 剩余 text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.activity_order_detail_tv_deadline).getVisibility());
        assertTrue(text(detail, R.id.activity_order_detail_tv_deadline).startsWith("剩余"));

        // 删除 is offered on the same screen without reopening it, and deleting finishes the detail.
        click(detail.findViewById(android.R.id.content), R.id.activity_order_detail_tv_order_cancel, "删除");
        waitFor(detail::isFinishing);
        back(orders, detail);
        assertEquals(0, rows(sure));
    }

    /** An order awaiting confirmation of a quote due in 150 s, shown in its tab. */
    private MyOrderActivity quoteDueIn150s() {
        String id = order("wait_affirm");
        // Deadline in epoch seconds, 150 after now, so the detail's countdown starts near 2
        // minutes 30 seconds. The memo is empty.
        FakeServer.setQuote(id, 300, "", System.currentTimeMillis() / 1000 + 150);
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_sure);
        waitFor(() -> rows(orders.findViewById(R.id.fragment_sure_order_lv_order)) == 1);
        return orders;
    }

    private String order(String state) {
        // Creates the order for this test's user and address, then moves it on the server to the
        // requested state. Returns the id used for FakeServer lookups.
        String id = FakeServer.addOrder(phone, address, "1", "maintain", "SGT0001", "");
        FakeServer.moveOrder(id, state);
        return id;
    }

    private static OrderDetailActivity open(MyOrderActivity orders, ListView list) {
        // Position 1 is the first order, because rows() and row() treat position 0 as a non-order
        // entry. The click starts the detail for a result.
        list.performItemClick(null, 1, 0);
        // Peeking leaves the started intent queued, so back() can take it later and route the
        // detail's result to the list.
        return start(OrderDetailActivity.class, shadowOf(orders).peekNextStartedActivityForResult().intent);
    }

    /** Leaves the detail screen and hands its result to the list, as the system does. */
    private static void back(MyOrderActivity orders, OrderDetailActivity detail) {
        // A detail that is already finishing, as after a delete, has set its own result, so its
        // back button is not clicked.
        if (!detail.isFinishing()) detail.findViewById(R.id.titlebar_ib_left_first).performClick();
        ShadowActivity.IntentForResult started = shadowOf(orders).getNextStartedActivityForResult();
        // The list receives the request intent with the detail's result code and data, which is
        // how its row state is updated.
        shadowOf(orders).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }
}
