/*
 * Shows an order's number and the amount due, and on a tap asks the server for a fresh payment
 * number before handing it to the WeChat SDK as a pay request. The order comes in as the
 * "orderEntity" extra and must be present, since loadView reads it at once. isWaitPay picks the
 * fee for the label, the payment number, the amount in extData and the next state. onResume reads
 * the shared paid flag only after sendPayReq has set isPaying.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付：pays an order's express fee (wait_pay) or repair total (wait_affirm) through WeChat.
 * WXPayEntryActivity sets Constants.hasPayed with WeChat's answer; when this screen resumes after
 * a pay attempt, a paid order moves on and comes back under RESULT_CODE_PAY_FINISH.
 */
public class PayActivity extends BaseActivity implements OnClickListener {

	private TextView tv_number;
	private TextView tv_amount;
	private Button btn_pay;
	private OrderEntity orderEntity;
	private IWXAPI api;
	/**
	 * True from sending a pay request until this screen resumes with WeChat's answer.
	 */
	private boolean isPaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		init();
		initTitlebar();
		initView();
		loadView();
	}

	private void init() {
		orderEntity = (OrderEntity) getIntent().getSerializableExtra("orderEntity");
		// The WeChat API is created and registered with APP_ID before any request can be sent.
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		api.registerApp(Constants.APP_ID);
	}

	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_pay);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		tv_number = (TextView) findViewById(R.id.activity_pay_tv_number);
		tv_amount = (TextView) findViewById(R.id.activity_pay_tv_amount);
		btn_pay = (Button) findViewById(R.id.activity_pay_btn_pay);
	}

	private void loadView() {
		// Fails at once if the "orderEntity" extra was not supplied.
		tv_number.setText(getString(R.string.order) + orderEntity.getNumber());
		if (isWaitPay()) {
			tv_amount.setText(getString(R.string.express_fee) + " " + getString(R.string.RMB) + orderEntity.getExpress_fee());
		} else {
			tv_amount.setText(getString(R.string.fix_fee) + " " + getString(R.string.RMB) + orderEntity.getTotal());
		}
		btn_pay.setOnClickListener(this);
	}

	/**
	 * wait_pay pays the express fee; otherwise (wait_affirm) the repair total.
	 */
	private boolean isWaitPay() {
		return orderEntity.getState().equals(getString(R.string.order_state_wait_pay));
	}

	@Override
	public void onClick(View v) {
		// Without a network, nothing happens and no dialog is shown.
		if (NetworkUtil.isNetworkAvailable(this)) {
			DialogTools.showWaittingDialog(this);
			changePayment();
		}
	}

	/**
	 * Gets a fresh payment number for the order, then sends it to WeChat.
	 */
	private void changePayment() {
		// Uses the payment number that belongs to the fee being paid.
		String payment = isWaitPay() ? orderEntity.getExpress_payment_number() : orderEntity.getRecovery_payment_number();
		WebServiceUtils.getInstance().changePayment(payment, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				// A false or missing status closes the dialog and sends nothing, with no message.
				if (response != null) {
					try {
						if (response.has("status") && response.getBoolean("status")) {
							String number = response.getString("payment_number");
							// The fresh number is written back into orderEntity, so the entity
							// returned on finish carries it.
							if (isWaitPay()) {
								orderEntity.setExpress_payment_number(number);
							} else {
								orderEntity.setRecovery_payment_number(number);
							}
							sendPayReq(number);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				DialogTools.closeWaittingDialog();
			}
		});
	}

	private void sendPayReq(String paymentNumber) {
		PayReq req = new PayReq();
		req.appId = Constants.APP_ID;
		req.partnerId = Constants.MCH_ID;
		// prepayId carries the payment number the server just returned.
		req.prepayId = paymentNumber;
		// Carries the amount of the chosen fee as text.
		req.extData = String.valueOf(isWaitPay() ? orderEntity.getExpress_fee() : orderEntity.getTotal());
		// Set before sendReq so that the onResume following WeChat's screen knows a payment was
		// attempted.
		isPaying = true;
		api.sendReq(req);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isPaying) {
			// Cleared at once, so a later resume does not read WeChat's answer a second time.
			isPaying = false;
			if (Constants.hasPayed) {
				// The shared flag is reset so that it cannot count toward another payment.
				Constants.hasPayed = false;
				// wait_pay moves to sending after the express fee is paid; any other state moves
				// to maintaining after the repair total.
				if (isWaitPay()) {
					orderEntity.setState(getString(R.string.order_state_sending));
					orderEntity.setChinese_state(getString(R.string.order_state_sending_chinese));
				} else {
					orderEntity.setState(getString(R.string.order_state_maintaining));
					orderEntity.setChinese_state(getString(R.string.order_state_maintaining_chinese));
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("orderEntity", orderEntity);
				intent.putExtras(bundle);
				// A custom result code, not RESULT_OK, so the caller must check for
				// RESULT_CODE_PAY_FINISH to pick up the updated order.
				setResult(Constants.RESULT_CODE_PAY_FINISH, intent);
				finish();
			} else {
				// An unpaid attempt keeps the screen open so the user can tap pay again.
				Toast.makeText(this, R.string.msg_pay_unfinished, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
