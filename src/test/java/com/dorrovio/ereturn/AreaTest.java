/*
 * Robolectric tests of the area tab, where checked drives wait in two lists: one for repair and
 * one for recovery. Drives get there the way a user puts them there, either by a warranty check
 * ending in the add-to-area button or through the recovery form. The first test selects rows,
 * submits them to RepairOrderActivity, and checks that only the submitted rows leave the list once
 * the order is placed. The second covers refusing a repeated drive, deleting by long press, and
 * the empty notice.
 */
package com.dorrovio.ereturn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovio.ereturn.fix.DataRecoveryActivity;
import com.dorrovio.ereturn.fix.RepairOrderActivity;
import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.entity.AddressEntity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.recovery.CheckResultActivity;
import com.dorrovio.ereturn.recovery.ManualInputCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaTest extends ScreenTestSupport {

    /** The warranty check of a drive, up to its result screen. */
    private static CheckResultActivity checked(String model, String serial) {
        // Reuses the shared check helper to type the model and serial into a fresh manual-input
        // screen and follow it to the result.
        return FixTest.check(start(ManualInputCodeActivity.class), model, serial);
    }

    /** MainActivity on the area tab. */
    private static MainActivity area() {
        // Each call starts a new MainActivity, so the lists show what is stored at that moment
        // rather than what an earlier screen held.
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.activity_main_btn_tab_area).performClick();
        settle();
        return main;
    }

    private static String row(ListView list, int position) {
        // Reads a laid-out child, so the position must be one of the rows on screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.product_item_tv_serial_number)).getText().toString();
    }

    @Test
    public void areaListsByBrandSelectsAndSubmits() {
        String phone = logIn();
        // A default address for the phone lets the order screen fill in the customer contact
        // without a pick.
        FakeServer.addAddress(phone, "张三", phone, "110105", "建国路1号", true);
        checked("ST1000DM003", "Z1D5K3R7").findViewById(R.id.activity_check_result_btn_add_to_area).performClick();
        checked("ST2000DM008", "ZFL4M2Q9").findViewById(R.id.activity_check_result_btn_add_to_area).performClick();
        MainActivity fixTab = start(MainActivity.class);
        // Tile 1 of the grid opens the recovery form.
        FixTest.tapTile(fixTab, 1);
        DataRecoveryActivity recovery = follow(fixTab, DataRecoveryActivity.class);
        type(recovery, R.id.activity_data_recovery_et_serial_number, "5VMJ8QXA");
        recovery.findViewById(R.id.activity_data_recovery_cb_had_consent_agreement).performClick();
        recovery.findViewById(R.id.activity_data_recovery_btn_add_to_fix_area).performClick();

        MainActivity main = area();
        ListView fix = main.findViewById(R.id.fragment_area_lv_hard_disk_fix);
        ListView recovered = main.findViewById(R.id.fragment_area_lv_hard_disk_recovery);
        // Both checked drives land in the repair list in the order they were added; the recovery
        // serial lands in the other list.
        assertEquals(2, fix.getAdapter().getCount());
        assertEquals("ZFL4M2Q9", row(fix, 1));
        assertEquals("5VMJ8QXA", row(recovered, 0));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_area_tv_has_no_goods).getVisibility());

        View summit = main.findViewById(R.id.fragment_area_tv_hard_disk_fix_summit);
        summit.performClick();
        // Submitting with nothing selected is refused with a toast.
        assertEquals(main.getString(R.string.msg_please_select_your_product_first), ShadowToast.getTextOfLatestToast());
        CheckBox all = main.findViewById(R.id.fragment_area_cb_hard_disk_fix);
        // Select-all checks both rows; clicking row 0 then unchecks it and clears select-all,
        // leaving only the second drive selected.
        all.performClick();
        assertEquals(2, fix.getCheckedItemCount());
        fix.performItemClick(fix.getChildAt(0), 0, 0);
        assertFalse(all.isChecked());
        assertEquals(1, fix.getCheckedItemCount());

        summit.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Orders from the area carry type 1, and the product extra holds only the selected drive.
        assertEquals(1, next.getIntExtra("type", -1));
        List<?> products = (List<?>) next.getSerializableExtra("product");
        assertEquals("ZFL4M2Q9", ((ProductEntity) products.get(0)).getSeries_number());
        assertEquals(1, products.size());

        RepairOrderActivity order = start(RepairOrderActivity.class, next);
        TextView fee = order.findViewById(R.id.activity_repair_order_tv_express_fee);
        waitFor(() -> ((TextView) order.findViewById(R.id.activity_repair_order_tv_customer_contact)).length() > 0);
        order.findViewById(R.id.activity_repair_order_ll_service_center).performClick();
        // The service-centre pick is answered by hand with an entity holding only an id and a
        // contact name.
        AddressEntity centre = new AddressEntity();
        centre.setId("1");
        centre.setContact("希捷北京维修中心");
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("address", centre));
        // The express fee is filled in after the centre is chosen; the test waits for a value
        // ending in 12.
        waitFor(() -> fee.getText().toString().endsWith("12"));
        // Until submit, both drives are still in the area.
        assertEquals(2, area().<ListView>findViewById(R.id.fragment_area_lv_hard_disk_fix).getAdapter().getCount());

        order.findViewById(R.id.activity_repair_order_btn_summit).performClick();
        waitFor(() -> shadowOf(order).peekNextStartedActivity() != null);
        // After submit, one order exists and only the submitted drive is gone, so Z1D5K3R7 is the
        // only row left.
        assertEquals(1, FakeServer.orderIds(phone).size());
        ListView left = area().findViewById(R.id.fragment_area_lv_hard_disk_fix);
        assertEquals(1, left.getAdapter().getCount());
        assertEquals("Z1D5K3R7", row(left, 0));
    }

    @Test
    public void repeatIsRefusedLongPressDeletesAndEmptyAreaSaysSo() {
        // Nothing has been stored yet, so the area starts with the empty notice visible.
        View empty = area().findViewById(R.id.fragment_area_tv_has_no_goods);
        assertEquals(View.VISIBLE, empty.getVisibility());

        checked("ST1000DM003", "Z1D5K3R7").findViewById(R.id.activity_check_result_btn_add_to_area).performClick();
        CheckResultActivity again = checked("ST1000DM003", "Z1D5K3R7");
        again.findViewById(R.id.activity_check_result_btn_add_to_area).performClick();
        // Adding the same model and serial a second time is refused with the repeat message.
        assertEquals(again.getString(R.string.msg_the_product_repeat), ShadowToast.getTextOfLatestToast());

        MainActivity main = area();
        ListView fix = main.findViewById(R.id.fragment_area_lv_hard_disk_fix);
        assertEquals(1, fix.getAdapter().getCount());
        assertTrue(fix.getChildAt(0).performLongClick());
        // The long press opens a list dialog, and item 0 deletes the row; with the last row gone,
        // the repair section hides and the empty notice returns.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_area_ll_hard_disk_fix).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_area_tv_has_no_goods).getVisibility());
    }
}
