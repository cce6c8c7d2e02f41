/*
 * Lets the user type a product's model and serial number, checks their format locally, and asks
 * the web service whether the product is under warranty. onCreate wires everything up. init
 * creates shared helpers, initTitlebar hooks up the back and scan actions, initView finds the
 * views and builds one full-screen help popup, and loadView attaches the listeners. The submit
 * button is enabled only while both fields hold text. A click runs isInfoComplete, then, if the
 * network is up, shows the waiting dialog and calls checkWarranty. Every response path closes that
 * dialog, and a successful check opens CheckResultActivity with a ProductEntity extra.
 */
package com.dorrovio.ereturn.recovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualInputCodeActivity extends BaseActivity {

    /**
     * Holds this activity, so anonymous listeners can pass a Context without qualifying the outer
     * class.
     */
    private Context context;

    private EditText et_serial_number;
    private EditText et_model_number;

    private ImageView ib_model_number;
    private ImageView ib_serial_number;

    private Button btn_summit;

    private ImageView iv_pic;

    private PopupWindow mPopupWindow;

    private InputMethodManager imm;

    /**
     * One Gson instance, reused to turn the response's data string into a ProductEntity.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_input_code);

        // init must run first because initView inflates with context, and initView must run before
        // loadView because the listeners attach to the views it finds; the title bar helpers need
        // setContentView to have run.
        init();
        initTitlebar();
        initView();
        loadView();
    }

    private void init() {
        context = this;
        gson = new Gson();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void initView() {
        // Inflated with no parent because the PopupWindow hosts this layout, not the activity.
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_up_window_layout, null);
        iv_pic = (ImageView) contentView.findViewById(R.id.pop_up_window_layout_iv);

        // Full-screen and focusable, so while it shows it takes touches and the Back key; both
        // help icons share this one window and only swap its image.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        mPopupWindow.setOutsideTouchable(true);

        btn_summit = (Button) findViewById(R.id.activity_manual_input_code_btn_summit);
        et_serial_number = (EditText) findViewById(R.id.activity_manual_input_code_et_serial_number);
        et_model_number = (EditText) findViewById(R.id.activity_manual_input_code_et_model_number);
        ib_model_number = (ImageView) findViewById(R.id.activity_manual_input_code_ib_model_number);
        ib_serial_number = (ImageView) findViewById(R.id.activity_manual_input_code_ib_serial_number);
    }

    private void loadView() {
        btn_summit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation errors are set on the fields by isInfoComplete; with no network the
                // click does nothing further and no dialog is opened.
                if (!isInfoComplete()) return;
                if (NetworkUtil.isNetworkAvailable(context)) {
                    DialogTools.showWaittingDialog(context);
                    checkWarranty();
                }
            }
        });

        et_serial_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit so the button's enabled state follows whether both
                // fields are non-empty.
                changeButtonState();
            }
        });

        et_model_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeButtonState();
            }
        });

        ib_serial_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the help picture.
                hideKeyboard();
                iv_pic.setImageResource(R.drawable.pic_serial_number);
                // The root layout serves only as an anchor for its window token; Gravity.CENTER
                // with zero offsets centres the popup.
                mPopupWindow.showAtLocation((View) findViewById(R.id.activity_manual_input_code_ll_bg), Gravity.CENTER, 0, 0);
            }
        });

        ib_model_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                iv_pic.setImageResource(R.drawable.pic_model_number);
                mPopupWindow.showAtLocation((View) findViewById(R.id.activity_manual_input_code_ll_bg), Gravity.CENTER, 0, 0);
            }
        });

        iv_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture fills the popup, so a tap anywhere on it closes the help.
                mPopupWindow.dismiss();
            }
        });
    }

    private void initTitlebar() {
        TitlebarUtil.setTitle(this, R.string.title_activity_manual_input_code);
        TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TitlebarUtil.setRightTextView(this, R.string.activity_manual_input_code_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the barcode scanner and finishes this screen, so Back from the scanner
                // does not return to manual entry.
                Intent intent = new Intent(context, CaptureActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Returns true only when the model number starts with ST in any letter case and is 9 to 12
     * characters long, and the serial number is exactly 8 characters. The checks stop at the first
     * failure and put an error on that field alone. For example, model "st1234567" (9 chars) with
     * serial "ABC12345" passes, while model "ST12345" (7 chars) fails on length and the serial is
     * not examined.
     */
    private boolean isInfoComplete() {
        if (!et_model_number.getText().toString().toUpperCase().startsWith("ST")) {
            et_model_number.setError(getString(R.string.error_model_number_format_invaild));
        } else if (et_model_number.getText().toString().length() > 0) {
            if (!et_model_number.getText().toString().toUpperCase().startsWith("ST")) {
                et_model_number.setError(getString(R.string.error_model_number_format_invaild));
            } else if (et_model_number.getText().toString().length() < 9 || et_model_number.getText().toString().length() > 12) {
                et_model_number.setError(getString(R.string.error_model_number_format_invaild));
            } else if (et_serial_number.getText().toString().length() > 0) {
                if (et_serial_number.getText().toString().length() != 8) {
                    et_serial_number.setError(getString(R.string.error_serial_number_format_invaild));
                } else {
                    return true;
                }
            } else {
                // Reached when the model number is valid but the serial field is empty.
                et_serial_number.setError(getString(R.string.error_please_enter_serial_number));
            }
        } else {
            et_model_number.setError(getString(R.string.error_please_enter_model_number));
        }
        return false;
    }

    //查询保修情况
    private void checkWarranty() {

        // Sends the brand constant and the raw typed text; nothing is trimmed, so spaces count
        // toward the length checks and are sent as typed.
        WebServiceUtils.getInstance().checkWarranty(Constants.seagate, et_model_number.getText().toString(), et_serial_number.getText().toString(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Closed before any parsing, so the dialog goes away even if the JSON
                        // handling below throws.
                        DialogTools.closeWaittingDialog();
                        try {
                            // Only a status key that is present and true counts as success; a
                            // false or missing status shows the failure toast.
                            if (response != null && response.has("status") && response.getBoolean("status")) {
                                System.out.println("success" + response.toString());
                                ProductEntity productEntity = new ProductEntity();
                                // A JSON null in data reads back as the string "null". In that
                                // case the entity is built from the typed fields and marked not in
                                // warranty; otherwise Gson parses data and the entity is marked in
                                // warranty with the brand and default category.
                                if (!response.getString("data").equals("null")) {
                                    productEntity = gson.fromJson(response.getString("data"), ProductEntity.class);
                                    productEntity.setIs_in_warranty(true);
                                    productEntity.setBrand_id(Constants.seagate);
                                    productEntity.setCategory(Constants.default_category);
                                } else {
                                    productEntity.setModel_number(et_model_number.getText().toString());
                                    productEntity.setSeries_number(et_serial_number.getText().toString());
                                    productEntity.setIs_in_warranty(false);
                                }
                                Intent intent = new Intent(ManualInputCodeActivity.this, CheckResultActivity.class);
                                // Passed as an intent extra, so ProductEntity must be Serializable
                                // or Parcelable.
                                intent.putExtra("product", productEntity);
                                startActivity(intent);
                            } else {
                                Toast.makeText(ManualInputCodeActivity.this, R.string.error_check_fail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Also reached when the data key is absent, because getString throws
                            // for a missing key.
                            e.printStackTrace();
                            Toast.makeText(ManualInputCodeActivity.this, R.string.error_check_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Both failure overloads close the dialog and show the same toast, whatever
                    // form the error body took.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        DialogTools.closeWaittingDialog();
                        Toast.makeText(ManualInputCodeActivity.this, R.string.error_check_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        DialogTools.closeWaittingDialog();
                        Toast.makeText(ManualInputCodeActivity.this, R.string.error_check_fail, Toast.LENGTH_SHORT).show();
                    }
                }
        );

    }

    /**
     * Enabled only when both fields are non-empty; the format checks wait for the click.
     */
    private void changeButtonState() {
        if (et_model_number.getText().toString().length() > 0 && et_serial_number.getText().toString().length() > 0) {
            btn_summit.setEnabled(true);
        } else {
            btn_summit.setEnabled(false);
        }
    }

    /**
     * Uses the focused view's window token; when nothing has focus, the hide call is skipped.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
