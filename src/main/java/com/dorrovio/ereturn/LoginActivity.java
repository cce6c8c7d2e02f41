/*
 * Signs the user in with a phone number and password, and opens phone-number verification for
 * registration. A tap on the log-in button runs checkInfo, which stops at the first empty or
 * malformed field or when no network is available; only after it passes does login post the
 * credentials through WebServiceUtils. A reply carrying access_token and created_at stores the
 * credentials and token in App, sets the login flag to 1 and finishes with RESULT_OK. A
 * registration that returns RESULT_OK makes onActivityResult fill both fields from App and run the
 * same check-then-login sequence.
 */
package com.dorrovio.ereturn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.VerifyPhoneNumberActivity;
import com.dorrovio.ereturn.util.DataCheckUtil;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // VerifyPhoneNumberActivity reads its "type" extra as an int; 1 is its (private) REGISTER type.
    private static final int TYPE_REGISTER = 1;
    /**
     * Request code for the registration screen, matched in onActivityResult; it shares the value 1
     * with TYPE_REGISTER but plays a different role.
     */
    private static final int REQUEST_CODE_REGISTER = 1;

    private EditText et_phone;
    private EditText et_password;
    private Button btn_login;
    private TextView tv_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // initView must run before loadView, because loadView sets listeners on the views that
        // initView finds.
        init();
        initTitlebar();
        initView();
        loadView();
    }

    private void init() {
    }

    private void initTitlebar() {
        TitlebarUtil.setTitle(this, R.string.title_activity_login);
        TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        et_phone = (EditText) findViewById(R.id.activity_login_et_phone);
        et_password = (EditText) findViewById(R.id.activity_login_et_password);
        btn_login = (Button) findViewById(R.id.activity_login_btn_login);
        tv_register = (TextView) findViewById(R.id.activity_login_tv_register);
    }

    private void loadView() {
        btn_login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_btn_login:
                // checkInfo covers the network check too, so no request starts while offline.
                if (checkInfo()) {
                    login();
                }
                break;
            case R.id.activity_login_tv_register:
                Intent intent = new Intent(this, VerifyPhoneNumberActivity.class);
                intent.putExtra("type", TYPE_REGISTER);
                // Started for a result so that a finished registration comes back here and logs in
                // at once.
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
                break;
        }
    }

    /**
     * 检查手机号和密码
     */
    private boolean checkInfo() {
        String phone = et_phone.getText().toString();
        // Only an exactly empty field is caught here; any other text, spaces included, goes on to
        // the format check.
        if (phone.equals("")) {
            et_phone.setError(getString(R.string.msg_enter_the_phone_number));
            Toast.makeText(this, R.string.msg_enter_the_phone_number, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!DataCheckUtil.isPhoneNumberValid(phone)) {
            et_phone.setError(getString(R.string.msg_malformed_phone_number));
            Toast.makeText(this, R.string.msg_malformed_phone_number, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (et_password.getText().toString().equals("")) {
            et_password.setError(getString(R.string.msg_enter_the_password));
            Toast.makeText(this, R.string.msg_enter_the_password, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Once the three field checks pass, the result rests on the network check alone, and this
        // method shows no message of its own when it fails.
        return NetworkUtil.isNetworkAvailable(this);
    }

    private void login() {
        // Read at send time and kept final so the callback stores exactly the credentials that
        // were sent.
        final String phone = et_phone.getText().toString();
        final String password = et_password.getText().toString();
        // The waiting dialog is closed in each of the three callbacks below, whatever the outcome.
        DialogTools.showWaittingDialog(this);
        WebServiceUtils.getInstance().login(phone, password, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Closed before parsing, so a reply that fails to parse still leaves no dialog on
                // screen.
                DialogTools.closeWaittingDialog();
                try {
                    // created_at comes as a number of epoch seconds; it is stored as its string.
                    String access_token = response.getString("access_token");
                    String created_at = response.getString("created_at");
                    // Both keys are read before any setter runs, so a reply missing either one
                    // stores nothing and goes to the catch.
                    App.getInstance().setUsername(phone);
                    App.getInstance().setPassword(password);
                    App.getInstance().setAccessToken(access_token);
                    App.getInstance().setTokenCreatedAt(created_at);
                    // HttpUtils checks the token's age only while this flag is at least 1, so
                    // setting it here starts the expiry check for later requests.
                    App.getInstance().setLogin(1);

                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, R.string.msg_login_fail, Toast.LENGTH_SHORT).show();
                }
            }

            // A refused log-in (401 {"error":"invalid_grant"}) arrives here.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                DialogTools.closeWaittingDialog();
                Toast.makeText(LoginActivity.this, R.string.msg_login_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                DialogTools.closeWaittingDialog();
                Toast.makeText(LoginActivity.this, R.string.msg_login_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A successful registration has stored the new phone and password in App; log in with them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled registration matches neither check and leaves the fields as they were.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            et_phone.setText(App.getInstance().getUsername());
            et_password.setText(App.getInstance().getPassword());
            // The network check runs again here before the automatic log-in.
            if (checkInfo()) {
                login();
            }
        }
    }
}
