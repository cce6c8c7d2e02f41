/*
 * Robolectric tests of the screens that take a drive in: the warranty check by model and serial,
 * the recovery form, and the recovery tab's scan or manual entry. tapTile and check are
 * package-visible so AreaTest reaches these screens the same way. check runs in three steps: it
 * drains the intents the input screen already started, types and submits, and then waits until a
 * new activity is started and follows it to the result screen. The tests then assert what each
 * result screen starts next, with which extras, and that an order asks for login first.
 */
package com.dorrovio.ereturn;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.dorrovio.ereturn.fix.DataRecoveryActivity;
import com.dorrovio.ereturn.fix.ReadmeActivity;
import com.dorrovio.ereturn.fix.RepairOrderActivity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.recovery.CheckResultActivity;
import com.dorrovio.ereturn.recovery.ManualInputCodeActivity;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FixTest extends ScreenTestSupport {

    /** Fix tab, grid tile at the position, as a tap on it. */
    static void tapTile(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.fragment_fix_gridview);
        // The click passes the laid-out child, so the tile must be on screen; in these tests
        // position 0 opens the warranty check and 1 the recovery form.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    /** Types model and serial into the manual input and submits. */
    private static void type(ManualInputCodeActivity input, String model, String serial) {
        // Overloads the inherited type(activity, id, text) with a model-and-serial form that also
        // presses submit.
        type(input, R.id.activity_manual_input_code_et_model_number, model);
        type(input, R.id.activity_manual_input_code_et_serial_number, serial);
        input.findViewById(R.id.activity_manual_input_code_btn_summit).performClick();
    }

    /** The result screen of a warranty check. */
    static CheckResultActivity check(ManualInputCodeActivity input, String model, String serial) {
        // Empties the queue of started intents so the screen followed below is the one this submit
        // starts, not an earlier one.
        while (shadowOf(input).getNextStartedActivity() != null) {
            // screens started before this check
        }
        type(input, model, serial);
        // Peeking rather than taking leaves the intent queued for follow.
        waitFor(() -> shadowOf(input).peekNextStartedActivity() != null);
        return follow(input, CheckResultActivity.class);
    }

    @Test
    public void warrantyCheckInWarrantyAddsToAreaOrOpensOrder() {
        MainActivity main = start(MainActivity.class);
        tapTile(main, 0);
        ManualInputCodeActivity input = follow(main, ManualInputCodeActivity.class);
        CheckResultActivity result = check(input, "ST1000DM003", "Z1D5K3R7");
        // ST1000DM003 with Z1D5K3R7 comes back in warranty with an expiry date, and the close
        // button is hidden.
        assertEquals(main.getString(R.string.activity_check_result_in_warranty), text(result, R.id.activity_check_result_tv_state));
        assertEquals("2031-06-30", text(result, R.id.activity_check_result_tv_expire));
        assertEquals(View.GONE, result.findViewById(R.id.activity_check_result_btn_close).getVisibility());

        // Logging in only now means the order button below goes straight to RepairOrderActivity.
        logIn();
        result.findViewById(R.id.activity_check_result_btn_summit_order).performClick();
        Intent order = shadowOf(result).getNextStartedActivity();
        assertEquals(RepairOrderActivity.class.getName(), order.getComponent().getClassName());
        List<?> products = (List<?>) order.getSerializableExtra("product");
        assertEquals("SGT0001", ((ProductEntity) products.get(0)).getUnique_id());
        // A second press starts another order that still holds one product, so products are not
        // collected across presses.
        result.findViewById(R.id.activity_check_result_btn_summit_order).performClick();
        assertEquals(1, ((List<?>) shadowOf(result).getNextStartedActivity().getSerializableExtra("product")).size());

        result.findViewById(R.id.activity_check_result_btn_add_to_area).performClick();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // Adding to the area shows a toast and then starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outOfWarrantyOffersOnlyClose() {
        // Out of warranty, the action buttons are hidden and only close remains, which leads to
        // MainActivity.
        CheckResultActivity result = check(start(ManualInputCodeActivity.class), "ST500DM002", "W3T9K7X2");
        assertEquals(result.getString(R.string.activity_check_result_out_of_warranty), text(result, R.id.activity_check_result_tv_state));
        assertEquals(View.GONE, result.findViewById(R.id.activity_check_result_ll_button).getVisibility());
        result.findViewById(R.id.activity_check_result_btn_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void malformedModelOrSerialIsRefusedWithItsMessage() {
        ManualInputCodeActivity input = start(ManualInputCodeActivity.class);
        EditText model = input.findViewById(R.id.activity_manual_input_code_et_model_number);
        EditText serial = input.findViewById(R.id.activity_manual_input_code_et_serial_number);
        String modelError = input.getString(R.string.error_model_number_format_invaild);

        // A wrong prefix and a too-short model both set the same model error.
        type(input, "WD1000DM003", "Z1D5K3R7");
        assertEquals(modelError, String.valueOf(model.getError()));
        type(input, "ST1000", "Z1D5K3R7");
        assertEquals(modelError, String.valueOf(model.getError()));
        // The error is cleared by hand, so the next assertion shows the model is now accepted
        // rather than an error left over.
        model.setError(null);
        // A six-character serial is refused, while the eight-character serials used elsewhere
        // pass.
        type(input, "ST1000DM003", "Z1D5K3");
        assertNull(model.getError());
        assertEquals(input.getString(R.string.error_serial_number_format_invaild), String.valueOf(serial.getError()));
        settle();
        // No result screen was started for any refused input.
        assertNull(shadowOf(input).getNextStartedActivity());

        // An empty serial disables submit.
        serial.setText("");
        assertFalse(input.findViewById(R.id.activity_manual_input_code_btn_summit).isEnabled());
    }

    @Test
    public void dataRecoveryNeedsAgreementThenAddsOrSubmits() {
        MainActivity main = start(MainActivity.class);
        tapTile(main, 1);
        DataRecoveryActivity recovery = follow(main, DataRecoveryActivity.class);
        Button add = recovery.findViewById(R.id.activity_data_recovery_btn_add_to_fix_area);
        Button submit = recovery.findViewById(R.id.activity_data_recovery_btn_summit_fix);
        type(recovery, R.id.activity_data_recovery_et_serial_number, "5VMJ8QXA");
        // Both buttons stay disabled until the agreement box is checked.
        assertFalse(add.isEnabled());
        recovery.findViewById(R.id.activity_data_recovery_cb_had_consent_agreement).performClick();
        assertTrue(add.isEnabled() && submit.isEnabled());

        // The agreement link opens ReadmeActivity.
        recovery.findViewById(R.id.activity_data_recovery_tv_agreement).performClick();
        follow(recovery, ReadmeActivity.class);

        submit.performClick();
        // Without a login, submit opens LoginActivity instead of an order.
        assertEquals(LoginActivity.class.getName(), shadowOf(recovery).getNextStartedActivity().getComponent().getClassName());
        logIn();
        submit.performClick();
        Intent order = shadowOf(recovery).getNextStartedActivity();
        assertEquals(RepairOrderActivity.class.getName(), order.getComponent().getClassName());
        // A recovery order carries brand id 3 and the typed serial as its only product.
        assertEquals("3", order.getStringExtra("brand_id"));
        assertEquals("5VMJ8QXA", ((ProductEntity) ((List<?>) order.getSerializableExtra("product")).get(0)).getSeries_number());
        // After the serial is changed, submit sends only the new serial, so products from earlier
        // presses are not kept.
        type(recovery, R.id.activity_data_recovery_et_serial_number, "6XN2T9QB");
        submit.performClick();
        List<?> products = (List<?>) shadowOf(recovery).getNextStartedActivity().getSerializableExtra("product");
        assertEquals(1, products.size());
        assertEquals("6XN2T9QB", ((ProductEntity) products.get(0)).getSeries_number());

        add.performClick();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // Adding to the area also closes the form.
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void recoveryTabScansOrTakesManualInput() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.activity_main_btn_tab_recovery).performClick();
        settle();
        // Scan opens the zxing CaptureActivity; manual input leads to the same check as the grid
        // tile.
        main.findViewById(R.id.fragment_recovery_tv_scan).performClick();
        follow(main, CaptureActivity.class);
        main.findViewById(R.id.fragment_recovery_tv_manual).performClick();
        ManualInputCodeActivity input = follow(main, ManualInputCodeActivity.class);
        assertEquals(input.getString(R.string.activity_check_result_in_warranty),
                text(check(input, "ST1000DM003", "Z1D5K3R7"), R.id.activity_check_result_tv_state));
    }
}
