/*
 * Shows a screen where the user types or scans the waybill number for an order passed in the
 * intent, then sends it to the web service. onCreate reads the order, finds the views, fills the
 * field with any existing waybill, and then wires up clicks and text changes. The scan icon starts
 * CaptureActivity, and its result fills the field. The save button accepts exactly 12 digits,
 * shows a waiting dialog and calls updateWaybill. When the reply's status is "true", the entered
 * number goes back to the caller with Constants.FINISH_ENTER_WAYBILL and the screen closes.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.util.DataCheckUtil;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user enter or scan the waybill number of an order.
 */
public class WaybillActivity extends BaseActivity implements OnClickListener,
		TextWatcher {
	private ImageView iv_scan;
	private EditText et_waybill;
	private Button btn_save;
	/**
	 * Request code handed to startActivityForResult for the scanner; onActivityResult tests the
	 * result code, not this value.
	 */
	private static int SCAN_WAYBILL_NO = 1;
	private OrderEntity orderEntity;
	/**
	 * Set in init when the order already has a non-empty waybill; loadView then prefills the
	 * field, and afterTextChanged keeps save disabled while the text equals that number.
	 */
	private boolean isUpdateWaybill = false;
	/**
	 * Holds the number last returned by the scanner in onActivityResult.
	 */
	private String waybill;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill);
		// init must run before loadView, which reads orderEntity and isUpdateWaybill, and initView
		// must run before loadView so the views exist.
		init();
		initTitlebar();
		initView();
		loadView();
	}

	/**
	 * Get a orderEntity cause we need to update orderEntity's info.
	 */
	private void init() {
		// Without the "orderEntity" extra, orderEntity stays null and isUpdateWaybill stays false,
		// so the field starts empty.
		if (getIntent() != null && getIntent().hasExtra("orderEntity")) {
			orderEntity = (OrderEntity) getIntent().getSerializableExtra(
					"orderEntity");
			if (orderEntity.getSend_mail_no() != null
					&& orderEntity.getSend_mail_no().length() != 0) {
				isUpdateWaybill = true;
			}
		}
	}

	/**
	 * Title.
	 */
	private void initTitlebar() {
		TitlebarUtil.setTitle(WaybillActivity.this, R.string.title_activity_waybill);
		TitlebarUtil.showLeftFirstButton(WaybillActivity.this).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void initView() {
		et_waybill = (EditText) findViewById(R.id.activity_waybill_et_waybill);
		iv_scan = (ImageView) findViewById(R.id.activity_waybill_iv_waybill_scan);
		btn_save = (Button) findViewById(R.id.activity_waybill_btn_save);
	}

	private void loadView() {
		if (isUpdateWaybill) {
			et_waybill.setText(orderEntity.getSend_mail_no());
			// Puts the cursor after the last character, e.g. at index 12 for a 12-digit number.
			et_waybill.setSelection(orderEntity.getSend_mail_no().length());
		}
		iv_scan.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		// The watcher is added after the prefill, so that setText does not reach afterTextChanged,
		// and btn_save keeps the layout's enabled state until the first edit.
		et_waybill.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_waybill_iv_waybill_scan:
			Intent intent = new Intent(WaybillActivity.this,
					CaptureActivity.class);
			intent.putExtra("scanWayBill", true);
			startActivityForResult(intent, SCAN_WAYBILL_NO);
			break;
		case R.id.activity_waybill_btn_save:
			// Only 12 characters that DataCheckUtil.isNumeric accepts go on to the request; e.g.
			// an 11-character entry only shows the invalid toast.
			if (et_waybill.getText().toString().length() != 12
					|| !DataCheckUtil
							.isNumeric((et_waybill.getText().toString()))) {
				Toast.makeText(WaybillActivity.this, R.string.msg_waybill_invaild,
						Toast.LENGTH_SHORT).show();
			} else {
				// The waiting dialog opened here is closed in both the success and failure
				// callbacks of updateWaybill.
				DialogTools.showWaittingDialog(WaybillActivity.this);
				updateWaybill();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Enables save only at exactly 12 characters; digits are not checked here, only on the
		// click.
		if (s.toString().length() != 12) {
			btn_save.setEnabled(false);
		} else {
			// The order's own number typed back is no change to save.
			if (isUpdateWaybill && et_waybill.getText().toString().equals(orderEntity.getSend_mail_no())) {
				btn_save.setEnabled(false);
			} else {
				btn_save.setEnabled(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// setText fires afterTextChanged, but the setEnabled(true) after it overrides that result,
		// so a scanned value enables save whatever its length; the click check still applies.
		if (resultCode == Constants.FINISH_SCAN_WAYBILL) {
			waybill = data.getStringExtra("waybill");
			et_waybill.setText(waybill);
			et_waybill.setSelection(waybill.length());
			btn_save.setEnabled(true);
		}
	}

	/**
	 * Update this order's waybill.
	 */
	private void updateWaybill() {
		// Sends the order's unique id with the field's current text; the text is read again when
		// the result is returned.
		WebServiceUtils.getInstance().updateWaybill(orderEntity.getUnique_id(),
				et_waybill.getText().toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						if (response != null) {
							try {
								// Only a "status" whose string form is "true" counts as success;
								// any other reply closes the dialog and leaves the screen open
								// without a message.
								if (response.has("status")
										&& response.getString("status").equals(
												"true")) {
									Toast.makeText(WaybillActivity.this,
											R.string.msg_change_success,
											Toast.LENGTH_SHORT).show();
									Intent waybillIntent = new Intent();
									waybillIntent.putExtra("waybill", 
                                                           et_waybill.getText().toString());
									// The caller receives the new number under "waybill" with
									// result code FINISH_ENTER_WAYBILL.
									setResult(Constants.FINISH_ENTER_WAYBILL, waybillIntent);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A failure shows a toast and keeps the screen open, so the user can press
						// save again.
						super.onFailure(statusCode, headers, responseString, throwable);
						DialogTools.closeWaittingDialog();
						Toast.makeText(WaybillActivity.this,
								R.string.msg_change_fail,
								Toast.LENGTH_SHORT).show();	
					}
				});
	}
}
