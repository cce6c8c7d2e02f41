/*
 * Robolectric tests drive the address screens end to end: from the profile tab into the address
 * list, through the add and edit form and the region pickers, and back to the list with each
 * result the form returns. The list and the form are separate activities. Each test therefore
 * takes the intent the list started, builds the form from it, and hands the form's result code
 * back to the list through its shadow by hand. The list's first load shows the addresses seeded
 * through FakeServer for the logged-in phone, and pickRegion and row are the helpers the tests
 * share.
 */
package com.dorrovio.ereturn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.EditAddressActivity;
import com.dorrovio.ereturn.profile.ManageAddressActivity;
import com.dorrovio.ereturn.profile.PersonalInformationActivity;
import com.dorrovio.ereturn.profile.PickAddressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The user's addresses, and the checks of the address form. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends ScreenTestSupport {

    @Test
    public void addEditDefaultAndDeleteAddresses() {
        String phone = logIn();
        // One address is seeded before MainActivity starts, so the list's first load has exactly
        // one row; its region code 110108 is expected to show as 北京市 北京市 海淀区, joined by spaces and
        // followed by the street.
        FakeServer.addAddress(phone, "李四", "13987654321", "110108", "中关村2号", false);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.activity_main_btn_tab_profile).performClick();
        main.findViewById(R.id.fragment_profile_btn_personal_information).performClick();
        PersonalInformationActivity info = follow(main, PersonalInformationActivity.class);
        info.findViewById(R.id.activity_personal_information_btn_my_address).performClick();
        ManageAddressActivity manage = follow(info, ManageAddressActivity.class);
        ListView list = manage.findViewById(R.id.activity_manage_address_lv_address);
        waitFor(() -> list.getCount() == 1);
        assertEquals("北京市 北京市 海淀区 中关村2号", row(list, 0, R.id.user_address_listview_item_tv_address));

        // add a default address: name, phone, 广东省 深圳市 南山区 through the pickers, street
        manage.findViewById(R.id.titlebar_tv_right_first).performClick();
        // The add button starts the form for a result; the same intent is kept so it can be handed
        // back to receiveResult once the form finishes.
        Intent addRequest = shadowOf(manage).getNextStartedActivityForResult().intent;
        // Built with a controller rather than start, because the picker's answer is delivered as a
        // new intent through add.newIntent, which needs the controller.
        ActivityController<EditAddressActivity> add = Robolectric.buildActivity(EditAddressActivity.class, addRequest).setup();
        EditAddressActivity edit = add.get();
        assertEquals("新增地址", text(edit, R.id.titlebar_tv_middle));
        type(edit, R.id.activity_edit_address_et_name, "张三");
        type(edit, R.id.activity_edit_address_et_telephone, "13912345678");
        // The intent from the last picker fills the region field; the form shows it without
        // spaces, while the list rows show it with spaces.
        add.newIntent(pickRegion(edit, "广东省", "深圳市", "南山区"));
        assertEquals("广东省深圳市南山区", text(edit, R.id.activity_edit_address_tv_region));
        type(edit, R.id.activity_edit_address_et_address, "科技园1号");
        // Checking the default box is why the new address is then expected at row 0, ahead of the
        // seeded one.
        edit.findViewById(R.id.activity_edit_address_cb_is_set_default_address).performClick();
        edit.findViewById(R.id.activity_edit_address_btn_summit).performClick();
        waitFor(edit::isFinishing);
        // The result intent is passed as null, so only the result code reaches the list.
        shadowOf(manage).receiveResult(addRequest, shadowOf(edit).getResultCode(), null);
        waitFor(() -> list.getCount() == 2);
        assertEquals("张三", row(list, 0, R.id.user_address_listview_item_tv_name));
        assertEquals("广东省 深圳市 南山区 科技园1号", row(list, 0, R.id.user_address_listview_item_tv_address));

        // edit the other one: the save button waits for a change
        shadowOf(list).performItemClick(1);
        Intent editRequest = shadowOf(manage).getNextStartedActivityForResult().intent;
        EditAddressActivity change = start(EditAddressActivity.class, editRequest);
        assertEquals("编辑地址", text(change, R.id.titlebar_tv_middle));
        // Opening an existing address leaves save disabled until a field differs from what was
        // loaded.
        assertFalse(change.findViewById(R.id.activity_edit_address_btn_summit).isEnabled());
        type(change, R.id.activity_edit_address_et_name, "李四四");
        change.findViewById(R.id.activity_edit_address_btn_summit).performClick();
        waitFor(change::isFinishing);
        shadowOf(manage).receiveResult(editRequest, shadowOf(change).getResultCode(), null);
        // Waits on the name rather than the count, because editing keeps the count at two.
        waitFor(() -> "李四四".equals(row(list, 1, R.id.user_address_listview_item_tv_name)));

        // delete by long press
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1);
        assertEquals("张三", row(list, 0, R.id.user_address_listview_item_tv_name));
    }

    @Test
    public void formRefusesMissingNameMalformedPhoneAndNoRegion() {
        logIn();
        EditAddressActivity edit = start(EditAddressActivity.class);
        View submit = edit.findViewById(R.id.activity_edit_address_btn_summit);
        type(edit, R.id.activity_edit_address_et_telephone, "13912345678");
        type(edit, R.id.activity_edit_address_et_address, "科技园1号");
        // Each submit leaves exactly one check failing, so each toast names the next rule: first
        // the missing name, then a ten-digit phone (one short of eleven), then the unset region.
        submit.performClick();
        assertEquals("请输入联系人姓名", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.activity_edit_address_et_name, "张三");
        type(edit, R.id.activity_edit_address_et_telephone, "1391234567");
        submit.performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.activity_edit_address_et_telephone, "13912345678");
        submit.performClick();
        assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());
        settle();
        // The form must still be open after all three refusals.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void cityWithoutCountiesIsTheDistrict() {
        logIn();
        ActivityController<EditAddressActivity> add = Robolectric.buildActivity(EditAddressActivity.class).setup();
        EditAddressActivity edit = add.get();
        // The null in the names stops at the picker after the city, which has no counties; its
        // return intent carries the city's own code 441900 as districtCode and no countyName.
        Intent back = pickRegion(edit, "广东省", "东莞市", null);
        assertEquals("441900", back.getStringExtra("districtCode"));
        assertNull(back.getStringExtra("countyName"));
        add.newIntent(back);
        // With no county, the region text is only the province and the city.
        assertEquals("广东省东莞市", text(edit, R.id.activity_edit_address_tv_region));
        type(edit, R.id.activity_edit_address_et_name, "王五");
        type(edit, R.id.activity_edit_address_et_telephone, "13912345678");
        type(edit, R.id.activity_edit_address_et_address, "南城1号");
        edit.findViewById(R.id.activity_edit_address_btn_summit).performClick();
        waitFor(edit::isFinishing);
        // The form accepts the city-level region and saves.
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
    }

    /** Walks the pickers from the region field; returns the intent the last one sends back. */
    private static Intent pickRegion(Activity edit, String... names) {
        // The region field opens the first picker; each row click below opens the next one.
        edit.findViewById(R.id.activity_edit_address_tv_region).performClick();
        Activity from = edit;
        for (String name : names) {
            PickAddressActivity pick = follow(from, PickAddressActivity.class);
            // A null name means the picker just reached sends the result back by itself, so
            // nothing is clicked and the return intent is read from it.
            if (name == null) {
                from = pick;
                break;
            }
            ListView lv = pick.findViewById(R.id.activity_pick_address_lv_address);
            // Rows are cursor rows, and the row whose name column matches is clicked; the loop
            // runs on past a match, so a duplicate name would be clicked twice.
            for (int i = 0; i < lv.getCount(); i++) {
                Cursor c = (Cursor) lv.getItemAtPosition(i);
                if (name.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                    shadowOf(lv).performItemClick(i);
                }
            }
            from = pick;
        }
        // The last picker's started intent is the one aimed back at EditAddressActivity, which the
        // assertion checks before it is returned.
        Intent back = shadowOf(from).getNextStartedActivity();
        assertEquals(EditAddressActivity.class.getName(), back.getComponent().getClassName());
        return back;
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so any
        // position in the adapter can be read.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
