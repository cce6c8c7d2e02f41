/*
 * Robolectric tests that drive the login, verify-phone and personal-information screens against
 * FakeServer through real activities. They use the helpers below and those inherited from
 * ScreenTestSupport. Each test checks toasts, field errors, activity results, and what
 * SharedPreferencesUtil and App hold afterwards. Verification codes are read from
 * FakeServer.lastCode, so a code is typed only after the screen has requested one.
 */
package com.dorrovio.ereturn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorrovio.ereturn.host.FakeServer;
import com.dorrovio.ereturn.profile.PersonalInformationActivity;
import com.dorrovio.ereturn.profile.VerifyPhoneNumberActivity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ScreenTestSupport {

    /**
     * View ids of VerifyPhoneNumberActivity, shared by the register, change-password and
     * change-phone flows.
     */
    private static final int PHONE = R.id.activity_verify_phone_number_et_phone_number;
    private static final int CODE = R.id.activity_verify_phone_number_et_verification_code;
    private static final int PASS = R.id.activity_verify_phone_number_et_password;
    private static final int PASS2 = R.id.activity_verify_phone_number_et_comfirm_password;
    private static final int GET_CODE = R.id.activity_verify_phone_number_btn_get_verification_code;
    private static final int NEXT = R.id.activity_verify_phone_number_btn_next;

    /** Log in stores the token, its created_at, phone and password, and login 1. */
    @Test
    public void logInStoresSession() {
        String phone = newPhone();
        FakeServer.addUser(phone, PASSWORD);
        LoginActivity login = logInOnScreen(phone, PASSWORD);
        // Login finishes only after the server's reply arrives, so the checks wait for it.
        waitFor(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(phone, SharedPreferencesUtil.getUserName(login));
        assertEquals(PASSWORD, SharedPreferencesUtil.getPassWord(login));
        // The stored token must be 32 characters long and its created_at less than a minute old.
        assertEquals(32, SharedPreferencesUtil.getToken(login).length());
        assertNew(SharedPreferencesUtil.getTokenCreatedAt(login));
        // A status of 1 marks logged in; logInRefusals expects 0 after a refused login.
        assertEquals(1, SharedPreferencesUtil.getLoginStatus(login));
    }

    /** A malformed phone is refused with its message; a wrong password is refused and nothing is stored. */
    @Test
    public void logInRefusals() {
        String phone = newPhone();
        FakeServer.addUser(phone, PASSWORD);
        // Seven digits fail the local phone check before any request, so the toast is there
        // without waiting.
        LoginActivity login = logInOnScreen("1238888", PASSWORD);
        assertEquals(login.getString(R.string.msg_malformed_phone_number), ShadowToast.getTextOfLatestToast());

        type(login, R.id.activity_login_et_phone, phone);
        type(login, R.id.activity_login_et_password, "wrong1");
        click(login, R.id.activity_login_btn_login);
        // The server refuses the wrong password, so this toast appears only after the reply.
        waitFor(() -> login.getString(R.string.msg_login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(SharedPreferencesUtil.getToken(login));
        assertEquals(0, SharedPreferencesUtil.getLoginStatus(login));
    }

    /** From LoginActivity register with a code, then come back logged in. */
    @Test
    public void registerThenLoggedIn() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.activity_login_tv_register);
        VerifyPhoneNumberActivity verify = follow(login, VerifyPhoneNumberActivity.class);
        String phone = newPhone();
        type(verify, PHONE, phone);
        getCode(verify, phone);
        type(verify, PASS, PASSWORD);
        type(verify, PASS2, PASSWORD);
        ((CheckBox) verify.findViewById(R.id.activity_verify_phone_number_cb)).setChecked(true);
        click(verify, NEXT);
        waitFor(verify::isFinishing);
        assertEquals(RESULT_OK, shadowOf(verify).getResultCode());

        // Hands VerifyPhoneNumberActivity's RESULT_OK back to LoginActivity, which must then
        // finish with App logged in and the new phone stored as user name.
        shadowOf(login).receiveResult(verify.getIntent(), RESULT_OK, null);
        waitFor(login::isFinishing);
        assertEquals(1, App.getInstance().getLogin());
        assertEquals(phone, SharedPreferencesUtil.getUserName(login));
    }

    /** VerifyPhoneNumberActivity's field rules, the refused code, and the 60 s lock of the code button. */
    @Test
    public void registerRules() {
        // Started directly with type 1; the failures below read as registration failures.
        VerifyPhoneNumberActivity verify = start(VerifyPhoneNumberActivity.class, new Intent().putExtra("type", 1));
        CheckBox agree = verify.findViewById(R.id.activity_verify_phone_number_cb);
        String phone = newPhone();
        // "138" is too short, so the code button answers with an error on the phone field, not a
        // toast.
        type(verify, PHONE, "138");
        click(verify, GET_CODE);
        assertEquals(verify.getString(R.string.msg_enter_the_phone_number), error(verify, PHONE));

        type(verify, PHONE, phone);
        getCode(verify, phone);
        // Each row holds password, confirmation, code, and the name of the expected toast string:
        // under six characters, mismatch, agreement unticked, then a five-digit code.
        String[][] cases = {{"12345", "12345", "123456", "msg_password_needed_more_than_six"},
                {"123456", "123457", "123456", "msg_password_not_match"},
                {"123456", "123456", "123456", "msg_read_and_agree_agreement"},
                {"123456", "123456", "12345", "msg_malformed_verification_code"}};
        for (String[] c : cases) {
            // Only the last row ticks the box, so rows 1 and 2 also show that the password checks
            // run before the agreement check.
            agree.setChecked(c[3].contains("code"));
            type(verify, PASS, c[0]);
            type(verify, PASS2, c[1]);
            type(verify, CODE, c[2]);
            click(verify, NEXT);
            // Resolves the string id from its name, so the table can hold plain names.
            int id = verify.getResources().getIdentifier(c[3], "string", verify.getPackageName());
            assertEquals(verify.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // Picks a six-digit code that differs from the one sent (111111 only when the sent code is
        // 000000), so the server must refuse it.
        type(verify, CODE, FakeServer.lastCode(phone).equals("000000") ? "111111" : "000000");
        click(verify, NEXT);
        // startsWith accepts extra text after the fixed failure message.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(verify.getString(R.string.msg_register_fail)));
        assertFalse(verify.isFinishing());
        // a failure that comes through the JSON handler (here with no reply) ends the wait too
        OrderListTest.failing(null, () -> {
            click(verify, NEXT);
            waitFor(() -> verify.getString(R.string.msg_register_fail).equals(ShadowToast.getTextOfLatestToast()));
        });

        Button button = verify.findViewById(GET_CODE);
        // Idling 30 s and then 31 s more shows the button still locked at 30 s and enabled past 60
        // s, with its label restored.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(button.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(button.isEnabled());
        assertEquals(verify.getString(R.string.activity_verify_phone_number_get_verification_code), button.getText().toString());
    }

    /** Personal info, change password with a code sent to the own phone. */
    @Test
    public void changePassword() {
        String phone = logIn();
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        click(info, R.id.activity_personal_information_btn_password);
        VerifyPhoneNumberActivity verify = follow(info, VerifyPhoneNumberActivity.class);
        // The own phone appears masked: first three digits, four stars, then the rest; for
        // 13812345678 that is 138****5678.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), ((EditText) verify.findViewById(PHONE)).getText().toString());
        getCode(verify, phone);
        type(verify, PASS, "654321");
        type(verify, PASS2, "654321");
        click(verify, NEXT);
        waitFor(verify::isFinishing);
        // The locally stored password follows the change.
        assertEquals("654321", SharedPreferencesUtil.getPassWord(verify));
    }

    /** Verify the old phone, then change to a new one (not the old one again). */
    @Test
    public void changePhone() {
        String phone = logIn();
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        click(info, R.id.activity_personal_information_btn_telephone);
        VerifyPhoneNumberActivity old = follow(info, VerifyPhoneNumberActivity.class);
        getCode(old, phone);
        click(old, NEXT);
        // The first step ends by starting a second VerifyPhoneNumberActivity for the new number
        // rather than finishing.
        waitFor(() -> shadowOf(old).peekNextStartedActivity() != null);
        VerifyPhoneNumberActivity fresh = follow(old, VerifyPhoneNumberActivity.class);

        // Entering the old number again is refused at the code button with a field error.
        type(fresh, PHONE, phone);
        click(fresh, GET_CODE);
        assertEquals(fresh.getString(R.string.msg_old_telephone_number_should_not_same_as_new_telephone_number),
                error(fresh, PHONE));
        String newPhone = newPhone();
        type(fresh, PHONE, newPhone);
        getCode(fresh, newPhone);
        click(fresh, NEXT);
        waitFor(() -> shadowOf(fresh).peekNextStartedActivity() != null);
        // Success opens PersonalInformationActivity and stores the new number as the user name.
        assertEquals(PersonalInformationActivity.class.getName(),
                shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
        assertEquals(newPhone, SharedPreferencesUtil.getUserName(fresh));
    }

    /** Log out clears the stored session and the repair area, and shows LoginActivity. */
    @Test
    public void logOutClearsSession() {
        logIn();
        // A saved product lets the test show that log out also deletes stored products.
        ProductEntity product = new ProductEntity();
        product.setUnique_id("p1");
        product.setBrand_id(Constants.seagate);
        assertTrue(product.save());
        MainActivity main = start(MainActivity.class);
        click(main, R.id.activity_main_btn_tab_profile);
        shadowOf(getMainLooper()).idle();
        click(main, R.id.fragment_profile_tv_logout);
        // Confirms the log-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertNull(SharedPreferencesUtil.getToken(main));
        assertNull(SharedPreferencesUtil.getUserName(main));
        assertEquals(0, App.getInstance().getLogin());
        assertTrue(DataSupport.where("brand_id = ?", Constants.seagate).find(ProductEntity.class).isEmpty());
        follow(main, LoginActivity.class);
        // under the login screen, a fresh MainActivity in place of the signed-in ones
        Intent under = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), under.getComponent().getClassName());
        // Only the CLEAR_TASK bit is checked; other flags may be set as well.
        assertTrue((under.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A token older than 24 h is renewed before the request, which then goes through. */
    @Test
    public void oldTokenIsRenewed() {
        String phone = logIn();
        App.getInstance().setAccessToken("expired");
        // created_at is in seconds; 86401 s is one second past 24 h, so the next request must
        // renew the token first.
        App.getInstance().setTokenCreatedAt(String.valueOf(System.currentTimeMillis() / 1000 - 86401));
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        click(info, R.id.activity_personal_information_btn_telephone);
        getCode(follow(info, VerifyPhoneNumberActivity.class), phone);
        // The request went through on a renewed token: a new value with a fresh created_at.
        assertNotEquals("expired", SharedPreferencesUtil.getToken(info));
        assertNew(SharedPreferencesUtil.getTokenCreatedAt(info));
    }

    /** A renewal that the server refuses, and a token that it refuses, still end the wait with a message. */
    @Test
    public void refusedRenewalOrTokenIsShown() {
        logIn();
        App.getInstance().setAccessToken("expired");
        // With the stored password changed, the renewal is refused, and the test expects the
        // send-failure toast with the old token kept.
        App.getInstance().setPassword("changed");
        App.getInstance().setTokenCreatedAt(String.valueOf(System.currentTimeMillis() / 1000 - 86401));
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        click(info, R.id.activity_personal_information_btn_telephone);
        VerifyPhoneNumberActivity old = follow(info, VerifyPhoneNumberActivity.class);
        click(old, GET_CODE);
        waitFor(() -> old.getString(R.string.msg_send_fail_try_late).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("expired", App.getInstance().getAccessToken());

        // Setting created_at to now skips renewal, so the "expired" token itself reaches the
        // server and is refused, giving msg_change_fail.
        App.getInstance().setTokenCreatedAt(String.valueOf(System.currentTimeMillis() / 1000));
        VerifyPhoneNumberActivity fresh = start(VerifyPhoneNumberActivity.class, new Intent().putExtra("type", 4));
        type(fresh, PHONE, newPhone());
        type(fresh, CODE, "123456");
        click(fresh, NEXT);
        waitFor(() -> fresh.getString(R.string.msg_change_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static LoginActivity logInOnScreen(String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.activity_login_et_phone, phone);
        type(login, R.id.activity_login_et_password, password);
        click(login, R.id.activity_login_btn_login);
        return login;
    }

    /** Asks for a code, waits for the locked button, and types the code the server sent. */
    private static void getCode(VerifyPhoneNumberActivity verify, String phone) {
        click(verify, GET_CODE);
        // The code is read only after the button has locked, which these flows take as the sign
        // that it was sent.
        waitFor(() -> !verify.findViewById(GET_CODE).isEnabled());
        type(verify, CODE, FakeServer.lastCode(phone));
    }

    private static void assertNew(String createdAt) {
        // Age in seconds between now and the stored created_at must be 0 to 59; stored 1000 and
        // now 1030 gives 30.
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(createdAt);
        assertTrue(age >= 0 && age < 60);
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener at once on the calling thread.
        a.findViewById(id).performClick();
    }

    private static String error(Activity a, int id) {
        // Used only where an error is expected; with no error set, getError() gives null and
        // toString() throws.
        return ((EditText) a.findViewById(id)).getError().toString();
    }
}
