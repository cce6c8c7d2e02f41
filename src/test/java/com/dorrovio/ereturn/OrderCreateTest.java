/*
 * Robolectric tests of RepairOrderActivity building an order. save writes drives straight into the
 * local LitePal table, addresses are seeded in FakeServer, and choose swaps the address or service
 * centre. To do so it opens ManageAddressActivity from the order's own request and passes the
 * list's result back. The first test follows the whole path to a created order, and the second
 * shows the checks that stop a submit.
 */
package com.dorrovio.ereturn;

import android.content.Intent;
import android.widget.ListView;

import com.dorrovio.ereturn.fix.RepairOrderActivity;
import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.ManageAddressActivity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An order made from the repair area, with another address and a service centre. */
@RunWith(RobolectricTestRunner.class)
public class OrderCreateTest extends ScreenTestSupport {

    @Test
    public void createOrderFromRepairArea() {
        String phone = logIn();
        // The default address is the one the order shows first; the other is picked later with
        // choose.
        FakeServer.addAddress(phone, "李四", "13987654321", "110108", "中关村2号", true);
        FakeServer.addAddress(phone, "张三", "13912345678", "440305", "科技园1号", false);
        save("2", "SGT0001", "Z1D5K3R7");
        save("2", "SGT0002", "ZFL4M2Q9");
        // The brand 3 row is a recovery drive; it must survive an order made of the brand 2
        // drives.
        save("3", null, "RECOVERY1");

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.activity_main_btn_tab_area).performClick();
        // Select-all and then submit sends both brand 2 drives.
        main.findViewById(R.id.fragment_area_cb_hard_disk_fix).performClick();
        main.findViewById(R.id.fragment_area_tv_hard_disk_fix_summit).performClick();
        RepairOrderActivity order = follow(main, RepairOrderActivity.class);
        // The order loads the default address before anything is changed.
        waitFor(() -> text(order, R.id.activity_repair_order_tv_customer_contact).equals("李四"));

        // Row 1 of the address list is the non-default address.
        choose(order, R.id.activity_repair_order_ll_customer, 1);
        assertEquals("广东省 深圳市 南山区 科技园1号", text(order, R.id.activity_repair_order_tv_customer_address));
        // Service centres come from the same list screen, where row 1 is expected to be the
        // Guangzhou centre.
        choose(order, R.id.activity_repair_order_ll_service_center, 1);
        assertEquals("希捷广州维修中心", text(order, R.id.activity_repair_order_tv_service_center_contact));
        // Guangdong to Guangdong: 12, and 5 for the second drive
        waitFor(() -> text(order, R.id.activity_repair_order_tv_express_fee).equals("¥17"));

        order.findViewById(R.id.activity_repair_order_btn_summit).performClick();
        // Waits for the order to exist before checking where the screen goes.
        waitFor(() -> FakeServer.orderIds(phone).size() == 1);
        settle();
        assertEquals(MainActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> created = FakeServer.order(FakeServer.orderIds(phone).get(0));
        assertEquals("张三", created.get("customer_contact"));
        assertEquals("希捷广州维修中心", created.get("service_center_contact"));
        assertEquals(2, ((List<?>) created.get("order_items")).size());
        // The ordered brand 2 drives are deleted from the local table, while the brand 3 row
        // stays.
        assertEquals(0, DataSupport.where("brand_id = '2'").find(ProductEntity.class).size());
        assertEquals(1, DataSupport.where("brand_id = '3'").find(ProductEntity.class).size());
    }

    @Test
    public void submitWantsAnAddressAndAServiceCentre() {
        String phone = logIn();
        ProductEntity product = new ProductEntity();
        product.setBrand_id("2");
        product.setUnique_id("SGT0003");
        ArrayList<ProductEntity> products = new ArrayList<>();
        products.add(product);
        // as CheckResultActivity opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepairOrderActivity.class);
        intent.putExtra("brand_id", "2");
        intent.putExtra("category", "2");
        intent.putExtra("product", products);
        intent.putExtra("type", 0);
        RepairOrderActivity order = start(RepairOrderActivity.class, intent);
        settle();
        order.findViewById(R.id.activity_repair_order_btn_summit).performClick();
        // No address exists yet, so submit asks for one first.
        assertEquals("请选择您的地址", ShadowToast.getTextOfLatestToast());
        // The address is seeded after the screen has loaded; choose opens a fresh list, which
        // loads it.
        FakeServer.addAddress(phone, "张三", "13912345678", "440305", "科技园1号", false);
        choose(order, R.id.activity_repair_order_ll_customer, 0);
        order.findViewById(R.id.activity_repair_order_btn_summit).performClick();
        // With the address set, the missing service centre is the next refusal.
        assertEquals("请选择维修站地址", ShadowToast.getTextOfLatestToast());
        settle();
        // Neither refusal created an order.
        assertEquals(0, FakeServer.orderIds(phone).size());
    }

    /** Opens the address list behind the given part of the order and picks a row. */
    private static void choose(RepairOrderActivity order, int part, int position) {
        order.findViewById(part).performClick();
        // The list is built from the intent the order started for a result, so it runs as a picker
        // and returns its choice.
        Intent request = shadowOf(order).getNextStartedActivityForResult().intent;
        ManageAddressActivity manage = start(ManageAddressActivity.class, request);
        ListView list = manage.findViewById(R.id.activity_manage_address_lv_address);
        // Positions are zero-based, so a count above position means the row exists.
        waitFor(() -> list.getCount() > position);
        shadowOf(list).performItemClick(position);
        // The list's result code and intent are delivered back as if the user had returned to the
        // order.
        shadowOf(order).receiveResult(request, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
    }

    private static void save(String brand, String uniqueId, String serial) {
        ProductEntity p = new ProductEntity();
        p.setBrand_id(brand);
        p.setUnique_id(uniqueId);
        p.setSeries_number(serial);
        // LitePal's save() writes the row into the local table, which the area lists read from.
        p.save();
    }
}
