/*
 * Exercises the order list screen against FakeServer: tabs opened from profile buttons, paging and
 * pull-to-refresh, per-row action buttons with their confirm dialogs, and results returning from
 * the pay and waybill screens. It also covers fragment view recreation and failures from a swapped
 * HTTP client. Its static helpers (openOrders, rows, row, text, click, confirm, failing) are
 * shared with the detail tests. Each list has one extra entry before the orders and one after
 * them, which rows() and row() account for.
 */
package com.dorrovio.ereturn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.net.HttpUtils;
import com.dorrovio.ereturn.profile.MyOrderActivity;
import com.dorrovio.ereturn.profile.OrderAddressActivity;
import com.dorrovio.ereturn.profile.PayActivity;
import com.dorrovio.ereturn.profile.WaybillActivity;
import com.dorrovio.ereturn.profile.adapter.OrderItemAdapter;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.profile.entity.OrderItemEntity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest extends ScreenTestSupport {

    private final String phone = logIn();
    private final String address = FakeServer.addAddress(phone, "张三", "13900000000", "110105", "建国路1号", true);

    @Test
    public void orderButtonOpensItsTabAndListPagesOnAndRefreshes() {
        // Twelve orders: eleven wait_pay and one wait_affirm. The pay tab fills one page of 10,
        // and the all tab needs a second page of 2.
        for (int i = 0; i < 11; i++) order("wait_pay");
        order("wait_affirm");
        // The sure button selects pager item 3, the same index the sure list has in LISTS.
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_sure);
        ViewPager pager = orders.findViewById(R.id.activity_my_order_viewpager);
        assertEquals(3, pager.getCurrentItem());
        ListView sure = orders.findViewById(R.id.fragment_sure_order_lv_order);
        waitFor(() -> rows(sure) == 1);
        assertEquals("待确认", text(row(sure, 0), R.id.order_item_tv_state));
        ListView pay = orders.findViewById(R.id.fragment_pay_order_lv_order);
        // Tabs that are not shown load as well. The pay list stops at its first page, 10 of the 11
        // wait_pay orders.
        waitFor(() -> rows(pay) == 10);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) orders.findViewById(R.id.activity_my_order_tabs)).getChildAt(0);
        // The tab strip's first child holds the tab views, and clicking the first one moves the
        // pager to item 0.
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        ListView all = orders.findViewById(R.id.fragment_all_order_lv_order);
        waitFor(() -> rows(all) == 10);
        // Clicking the last position, the footer, asks for the next page: 10 + 2 = 12 rows.
        all.performItemClick(null, all.getCount() - 1, 0);
        waitFor(() -> rows(all) == 12);
        // the short second page ends load-more: its footer goes
        View footer = ((ViewGroup) all.getAdapter().getView(all.getCount() - 1, null, all)).getChildAt(0);
        assertEquals(View.GONE, footer.getVisibility());

        String newest = order("wait_pay");
        SwipeRefreshLayout refresh = orders.findViewById(R.id.fragment_all_order_swipe_refresh_layout);
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener is read
        // by reflection and called as a pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // A refresh returns to the first page of 10 rows, with the newest order at the top.
        waitFor(() -> rows(all) == 10);
        assertTrue(text(row(all, 0), R.id.order_item_tv_order_no).endsWith(
                (String) FakeServer.order(newest).get("number")));
    }

    @Test
    public void rowButtonsCancelDeleteConfirmAndOpenTheirScreens() {
        // Rows are listed newest first: row 0 is the wait_pay order, then wait_receiving, then
        // sending.
        order("sending");
        String receiving = order("wait_receiving");
        String paying = order("wait_pay");
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_my_order);
        ListView all = orders.findViewById(R.id.fragment_all_order_lv_order);
        waitFor(() -> rows(all) == 3);

        row(all, 0).findViewById(R.id.order_item_btn_pay).performClick();
        // next() removes the intent it reads, so each started screen is checked once.
        assertEquals(PayActivity.class.getName(), next(orders));
        click(row(all, 0), R.id.order_item_btn_cancel, "取消");
        waitFor(() -> "canceled".equals(FakeServer.order(paying).get("state")));
        waitFor(() -> "已取消".equals(text(row(all, 0), R.id.order_item_tv_state)));
        // The canceled row now offers 删除. After deletion only wait_receiving (row 0) and sending
        // (row 1) remain.
        click(row(all, 0), R.id.order_item_btn_cancel, "删除");
        waitFor(() -> rows(all) == 2);
        assertFalse(FakeServer.orderIds(phone).contains(paying));

        // On a sending row the cancel slot opens the waybill entry, and the pay slot opens the
        // address screen.
        row(all, 1).findViewById(R.id.order_item_btn_cancel).performClick();
        assertEquals(WaybillActivity.class.getName(), next(orders));
        row(all, 1).findViewById(R.id.order_item_btn_pay).performClick();
        assertEquals(OrderAddressActivity.class.getName(), next(orders));

        ListView receive = orders.findViewById(R.id.fragment_receive_order_lv_order);
        waitFor(() -> rows(receive) == 1);
        // Confirming receipt moves the order to finish on the server and out of the receive tab,
        // which leaves the tab empty, so its empty view shows.
        click(row(receive, 0), R.id.order_item_btn_cancel, "确定");
        waitFor(() -> rows(receive) == 0);
        assertEquals("finish", FakeServer.order(receiving).get("state"));
        assertEquals(View.VISIBLE, orders.findViewById(R.id.fragment_receive_tv_empty_view).getVisibility());
    }

    @Test
    public void deleteIsOfferedOnlyForFinishedAndCanceledOrders() {
        String[] states = {"wait_pay", "wait_affirm", "sending", "handling", "wait_receiving", "finish", "canceled"};
        // labels[i] is the expected text of the cancel button for states[i]. Null means the button
        // is not visible, as for handling.
        String[] labels = {"取消", "取消", "确认寄出", null, "确定", "删除", "删除"};
        for (String s : states) order(s);
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_my_order);
        ListView all = orders.findViewById(R.id.fragment_all_order_lv_order);
        waitFor(() -> rows(all) == states.length);
        for (int i = 0; i < states.length; i++) {
            // Orders are created in array order and listed newest first, so state i sits at row
            // length-1-i.
            TextView button = row(all, states.length - 1 - i).findViewById(R.id.order_item_btn_cancel);
            // The state name is the assertion message, so a failure names its case.
            assertEquals(states[i], labels[i], button.getVisibility() == View.VISIBLE ? button.getText().toString() : null);
        }
    }

    @Test
    public void paymentAndWaybillComeBackToTheRowThatStartedThem() {
        order("sending");
        order("wait_pay");
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_my_order);
        ListView all = orders.findViewById(R.id.fragment_all_order_lv_order);
        waitFor(() -> rows(all) == 2);

        row(all, 0).findViewById(R.id.order_item_btn_pay).performClick();
        Intent pay = shadowOf(orders).getNextStartedActivityForResult().intent;
        // The pay intent carries the row's OrderEntity. The test edits that entity and returns it
        // with RESULT_CODE_PAY_FINISH, as the pay screen does on success.
        OrderEntity paid = (OrderEntity) pay.getSerializableExtra("orderEntity");
        paid.setState("sending");
        paid.setChinese_state("寄送中");
        shadowOf(orders).receiveResult(pay, Constants.RESULT_CODE_PAY_FINISH, new Intent().putExtra("orderEntity", paid));
        assertEquals("寄送中", text(row(all, 0), R.id.order_item_tv_state));

        // the sending row's click offers the waybill; the number comes back to that row
        all.performItemClick(null, 2, 0);
        confirm();
        Intent waybill = shadowOf(orders).getNextStartedActivityForResult().intent;
        shadowOf(orders).receiveResult(waybill, Constants.FINISH_ENTER_WAYBILL, new Intent().putExtra("waybill", "123456789012"));
        // Only the row that started the waybill screen loses its cancel button. The other sending
        // row, the order just paid, keeps it.
        assertEquals(View.GONE, row(all, 1).findViewById(R.id.order_item_btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.order_item_btn_cancel).getVisibility());
    }

    @Test
    public void everyTabKeepsItsOrdersWhenItsViewIsMadeAgain() {
        MyOrderActivity orders = openEveryTab();
        FragmentManager fm = orders.getSupportFragmentManager();
        // Detaching and attaching each fragment with commitNow tears down and rebuilds its view at
        // once. The loop walks a copy, not the manager's own list.
        for (Fragment page : new ArrayList<>(fm.getFragments())) {
            fm.beginTransaction().detach(page).commitNow();
            fm.beginTransaction().attach(page).commitNow();
        }
        waitFor(() -> everyTabShowsItsOrders(orders));
    }

    @Test
    public void refreshSpinnerStopsWhenNoListCanCome() {
        MyOrderActivity orders = openEveryTab();
        // First every request fails with no reply, status 0. Then the connectivity manager reports
        // no active network. In both cases each tab's spinner must stop.
        failing(null, () -> swipeEveryTab(orders));
        shadowOf(orders.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        swipeEveryTab(orders);
    }

    @Test
    public void waitingDialogClosesWhenTheReplyIsNotJson() {
        order("wait_pay");
        order("finish");
        order("wait_receiving");
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_my_order);
        ListView all = orders.findViewById(R.id.fragment_all_order_lv_order);
        // Newest first, the rows are wait_receiving (确定), finish (删除) and wait_pay (取消), matching
        // labels by index.
        waitFor(() -> rows(all) == 3);
        String[] labels = {"确定", "删除", "取消"};
        failing("<html>502 Bad Gateway</html>".getBytes(), () -> {
            for (int i = 0; i < labels.length; i++) {
                click(row(all, i), R.id.order_item_btn_cancel, labels[i]);
                // Each reply is a 502 with an HTML body. waitFor fails after ten seconds if the
                // dialog stays open.
                waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            }
        });
    }

    @Test
    public void reusedItemRowDropsTheCategoryAndSerialItsItemLacks() {
        OrderItemAdapter items = new OrderItemAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(item("维修", "2", "Z1D5K3R7"), item("", "1", null))));
        // The view bound to item 0, which has a category and a serial, is passed back as
        // convertView for item 1. Item 1 has an empty category and a null serial, so both text
        // views must come out empty instead of keeping item 0's text.
        View reused = items.getView(1, items.getView(0, null, null), null);
        assertEquals("", text(reused, R.id.order_item_layout_tv_category));
        assertEquals("", text(reused, R.id.order_item_layout_tv_name));
    }

    /**
     * The five lists in tab order: all, pay, pick, sure, receive. SWIPES follows the same order.
     */
    private static final int[] LISTS = {R.id.fragment_all_order_lv_order, R.id.fragment_pay_order_lv_order,
            R.id.fragment_pick_order_lv_order, R.id.fragment_sure_order_lv_order, R.id.fragment_receive_order_lv_order};
    private static final int[] SWIPES = {R.id.fragment_all_order_swipe_refresh_layout,
            R.id.fragment_pay_order_swipe_refresh_layout, R.id.fragment_pick_order_swipe_refresh_layout,
            R.id.fragment_sure_order_swipe_refresh_layout, R.id.fragment_receive_order_swipe_refresh_layout};

    /** One order for each tab after the first, which lists all four; returns once every tab shows its own. */
    private MyOrderActivity openEveryTab() {
        // Four orders, one for each later tab, so the all list shows 4 and every other list shows
        // 1.
        for (String s : new String[]{"wait_pay", "sending", "wait_affirm", "wait_receiving"}) order(s);
        MyOrderActivity orders = openOrders(R.id.fragment_profile_btn_my_order);
        waitFor(() -> everyTabShowsItsOrders(orders));
        return orders;
    }

    private static boolean everyTabShowsItsOrders(MyOrderActivity orders) {
        for (int i = 0; i < LISTS.length; i++) {
            // Index 0 is the all list, which must show all four orders. Any other count returns
            // false, and waitFor keeps polling.
            if (rows(orders.findViewById(LISTS[i])) != (i == 0 ? 4 : 1)) return false;
        }
        return true;
    }

    /** Pulls each tab down as a user would, and waits for its spinner to stop. */
    private static void swipeEveryTab(MyOrderActivity orders) {
        for (int id : SWIPES) {
            SwipeRefreshLayout refresh = orders.findViewById(id);
            // Calling onRefresh directly does not raise the spinner, so it is set first. The wait
            // then shows the screen's code turned it off.
            refresh.setRefreshing(true);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
            waitFor(() -> !refresh.isRefreshing());
        }
    }

    /** Runs the steps while every request fails with that reply body, or with none (a network error) when null. */
    static void failing(byte[] body, Runnable steps) {
        // HttpUtils keeps its loopj client in a static field. The real client is saved here and
        // restored in finally, even when a step fails.
        AsyncHttpClient real = ReflectionHelpers.getStaticField(HttpUtils.class, "mAsyncHttpClient");
        ReflectionHelpers.setStaticField(HttpUtils.class, "mAsyncHttpClient", new AsyncHttpClient() {
            @Override
            protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext context, HttpUriRequest request,
                    String contentType, ResponseHandlerInterface handler, Context app) {
                // Nothing is sent: each request goes straight to the handler's failure path with
                // status 502 and the body, or 0 when body is null, plus no headers and an
                // IOException. No handle is returned.
                handler.sendFailureMessage(body == null ? 0 : 502, null, body, new IOException("no answer"));
                return null;
            }
        });
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(HttpUtils.class, "mAsyncHttpClient", real);
        }
    }

    private static OrderItemEntity item(String category, String brandId, String serial) {
        // Builds an order item with the given category and a product that holds only a brand id
        // and a series number.
        ProductEntity product = new ProductEntity();
        product.setBrand_id(brandId);
        product.setSeries_number(serial);
        OrderItemEntity item = new OrderItemEntity();
        item.setChinese_category(category);
        item.setProduct(product);
        return item;
    }

    private String order(String state) {
        String id = FakeServer.addOrder(phone, address, "1", "maintain", "SGT0001", "");
        FakeServer.moveOrder(id, state);
        return id;
    }

    static MyOrderActivity openOrders(int button) {
        // Starts the main screen, opens its profile tab and taps the given order button. follow
        // then builds the MyOrderActivity, and fails if another screen was started.
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.activity_main_btn_tab_profile).performClick();
        main.findViewById(button).performClick();
        return follow(main, MyOrderActivity.class);
    }

    static int rows(ListView lv) {
        // Two entries are not orders, one before them and the footer after them, so 12 entries
        // count as 10 rows.
        return lv.getCount() - 2;
    }

    /** A freshly bound row of the list, with its real listeners. */
    static View row(ListView lv, int index) {
        // index + 1 skips the leading entry. A null convertView makes the adapter bind a new view
        // with its current data and listeners.
        return lv.getAdapter().getView(index + 1, null, lv);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks the button with that label and confirms the dialog it opens. */
    static void click(View parent, int id, String label) {
        // Checking the label first makes a wrong-state button fail the test before it is clicked.
        assertEquals(label, text(parent, id));
        parent.findViewById(id).performClick();
        confirm();
    }

    static void confirm() {
        // Clicks the positive button of the latest alert dialog, then idles the main looper so the
        // work its handler posted runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next(MyOrderActivity orders) {
        // getNextStartedActivity removes the intent it returns, so repeated calls see each started
        // screen once.
        return shadowOf(orders).getNextStartedActivity().getComponent().getClassName();
    }
}
