/*
 * Drives one phone-verification screen in four modes chosen by the integer "type" intent extra:
 * registering, changing the password, confirming the current phone number, and setting a new one.
 * onCreate reads the mode, sets the title, binds the views and shows only the fields that mode
 * needs. The code button validates the number, then asks the server for an SMS code through the
 * WebServiceUtils singleton; success starts a 60-second countdown that keeps the button disabled.
 * The next button validates every field and sends the mode's own request, with a waiting dialog
 * shown before each request and closed by each response callback. Changing the number takes two
 * passes: the old-number mode, once the server confirms it, opens a fresh instance in new-number
 * mode.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.App;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.LoginActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.util.DataCheckUtil;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the code button and the next button; onClick tells them
 * apart by view id.
 */
public class VerifyPhoneNumberActivity extends BaseActivity implements OnClickListener {
	// 注册
	private static final int REGISTER = 1;
	// 修改密码
	private static final int MODIFY_PASSWORD = 2;
	// 验证原手机号
	private static final int VALIDATE_OLD_PHONE_NUMBER = 3;
	// 验证新手机号
	private static final int VALIDATE_NEW_PHONE_NUMBER = 4;

	/**
	 * Mode of this instance, one of the four constants above; it is read once in init and then
	 * consulted by the title, layout, validation and request code alike.
	 */
	private int type;
	// 输入手机号
	private EditText et_phone_number;
	// 输入验证码
	private EditText et_verification_code;
	// 输入密码
	private EditText et_password;
	// 输入确认密码
	private EditText et_comfirm_password;

	// 获取验证码button
	private Button btn_get_verfication_code;

	// 协议模块
	private LinearLayout ll_agreement;
	// 密码模块
	private LinearLayout ll_password;
	// 确认密码模块
	private LinearLayout ll_comfirm_password;

	// 同意协议CheckBox
	private CheckBox cb_agreement;
	// 下一步button
	private Button btn_next;

	// 说明性文字
	private TextView tv_tip;

	// 计时器
	private MyCount mc;

	/**
	 * The order matters: init must run before initTitlebar and loadView because both switch on
	 * type, and initView must run before loadView, which uses the bound views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_verify_phone_number);

		init();
		initTitlebar();

		initView();

		loadView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops with the screen.
		if (mc != null) {
			// Without this the timer could keep ticking and update the button of a screen that is
			// already destroyed.
			mc.cancel();
		}
	}

	private void init() {
		// A missing extra falls back to REGISTER, so a launch without extras opens registration.
		type = getIntent().getIntExtra("type", REGISTER);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitlebar() {
		switch (type) {
		case REGISTER:
			TitlebarUtil.setTitle(this, R.string.title_activity_verify_phone_number_register);
			// Only registration offers a shortcut to the login screen, and it finishes this screen
			// so that back does not return here.
			TitlebarUtil.setRightTextView(this, R.string.title_activity_login).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(VerifyPhoneNumberActivity.this,
									LoginActivity.class);
							startActivity(intent);

							finish();
						}
					});
			break;
		case MODIFY_PASSWORD:
			TitlebarUtil.setTitle(this, R.string.title_activity_verify_phone_number_modify_password);
			break;
		case VALIDATE_OLD_PHONE_NUMBER:
		case VALIDATE_NEW_PHONE_NUMBER:
			TitlebarUtil.setTitle(this,
					R.string.title_activity_verify_phone_number_modify_phone_number);
			break;
		}
		// In every mode the left title button simply closes the screen.
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		et_phone_number = (EditText) findViewById(R.id.activity_verify_phone_number_et_phone_number);
		et_verification_code = (EditText) findViewById(R.id.activity_verify_phone_number_et_verification_code);
		et_password = (EditText) findViewById(R.id.activity_verify_phone_number_et_password);
		et_comfirm_password = (EditText) findViewById(R.id.activity_verify_phone_number_et_comfirm_password);
		btn_get_verfication_code = (Button) findViewById(R.id.activity_verify_phone_number_btn_get_verification_code);

		ll_agreement = (LinearLayout) findViewById(R.id.activity_verify_phone_number_ll_agreement);
		ll_password = (LinearLayout) findViewById(R.id.activity_verify_phone_number_ll_password);
		ll_comfirm_password = (LinearLayout) findViewById(R.id.activity_verify_phone_number_ll_comfirm_password);

		cb_agreement = (CheckBox) findViewById(R.id.activity_verify_phone_number_cb);
		btn_next = (Button) findViewById(R.id.activity_verify_phone_number_btn_next);

		tv_tip = (TextView) findViewById(R.id.activity_verify_phone_number_tv_tips);
	}

	private void loadView() {
		switch (type) {
		case REGISTER:
			// Registration is the only mode that shows the agreement section, and it also needs a
			// password and its confirmation.
			ll_agreement.setVisibility(View.VISIBLE);
			ll_password.setVisibility(View.VISIBLE);
			ll_comfirm_password.setVisibility(View.VISIBLE);

			btn_next.setText(R.string.activity_verify_phone_number_btn_register);
			break;
		case MODIFY_PASSWORD:
			tv_tip.setVisibility(View.VISIBLE);
			ll_password.setVisibility(View.VISIBLE);
			ll_comfirm_password.setVisibility(View.VISIBLE);

			// The field is locked and filled with the stored username masked in the middle:
			// characters 0 to 2, four asterisks, then everything from index 7, so "13812345678"
			// shows as "138****5678". The stored username must have at least seven characters.
			et_phone_number.setEnabled(false);
			et_phone_number.setText(App.getInstance().getUsername().substring(0, 3) + "****"
					+ App.getInstance().getUsername().substring(7));
			et_password
					.setHint(R.string.activity_verify_phone_number_hint_please_enter_your_password);
			break;
		case VALIDATE_OLD_PHONE_NUMBER:
			// Confirming the old number shows the tip and the same masked, locked field, with no
			// password sections.
			tv_tip.setVisibility(View.VISIBLE);

			et_phone_number
					.setHint(R.string.activity_verify_phone_number_hint_enter_your_old_phone_number);
			et_phone_number.setEnabled(false);
			et_phone_number.setText(App.getInstance().getUsername().substring(0, 3) + "****"
					+ App.getInstance().getUsername().substring(7));

			btn_next.setText(R.string.activity_verify_phone_number_btn_next);
			break;
		case VALIDATE_NEW_PHONE_NUMBER:
			// The new-number mode leaves the field editable so the user can type the replacement
			// number.
			et_phone_number
					.setHint(R.string.activity_verify_phone_number_hint_enter_your_new_phone_number);
			break;
		}

		// Both buttons route through onClick below, which dispatches on the view id.
		btn_get_verfication_code.setOnClickListener(this);

		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_verify_phone_number_btn_get_verification_code:
			// 检查电话号码是否正确
			if (checkTelephone()) {
				// The dialog opens only after the number passes checkTelephone; each callback in
				// getVerificationCode closes it again.
				DialogTools.showWaittingDialog(this);
				// 获取验证码
				getVerificationCode();
			}
			break;
		case R.id.activity_verify_phone_number_btn_next:
			// checkInfo also tests connectivity, so a false here can mean no network as well as
			// bad input.
			if (checkInfo()) {
				DialogTools.showWaittingDialog(this);
				// Each mode sends a different request; all of them report back through callbacks
				// that close the waiting dialog.
				switch (type) {
				case REGISTER:
					register();
					break;
				case MODIFY_PASSWORD:
					modifyPassword();
					break;
				case VALIDATE_OLD_PHONE_NUMBER:
					verifyOldTelephone();
					break;
				case VALIDATE_NEW_PHONE_NUMBER:
					modifyTelephone();
					break;
				}
			}
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void getVerificationCode() {
		// The number sent depends on the mode: registration and the new-number mode use the typed
		// text, password change uses the stored username, and the old-number request sends none.
		switch (type) {
		case REGISTER:
			// 获取注册验证码
			WebServiceUtils.getInstance().getRegisterVerificationCode(
					et_phone_number.getText().toString(), new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							DialogTools.closeWaittingDialog();
							try {
								// The server's boolean "status" decides the outcome; on false its
								// "error" string is shown. If either key is missing, the
								// JSONException is only printed, after the dialog is already
								// closed.
								if (response.getBoolean("status")) {
									// 倒计时
									countDown();
								} else {
									Toast.makeText(VerifyPhoneNumberActivity.this,
											response.getString("error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The library calls this overload when the failed response body parses as
						// JSON, and the one below when it arrives as plain text; both give the
						// same message.
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							DialogTools.closeWaittingDialog();
							Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_send_fail_try_late,
									Toast.LENGTH_SHORT).show();
						}

						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
							DialogTools.closeWaittingDialog();
							Toast.makeText(VerifyPhoneNumberActivity.this,
									R.string.msg_send_fail_try_late, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		case MODIFY_PASSWORD:
		case VALIDATE_NEW_PHONE_NUMBER:
			// 获取修改密码或手机号的验证码
			String s_telephone = "";
			// In password-change mode the field holds masked text, so the full number is taken
			// from the stored username instead.
			if (type == MODIFY_PASSWORD) {
				s_telephone = App.getInstance().getUsername();
			} else if (type == VALIDATE_NEW_PHONE_NUMBER) {
				s_telephone = et_phone_number.getText().toString();
			}
			// The password-change and new-number modes share this one code endpoint.
			WebServiceUtils.getInstance().getModifyPasswordVerificationCode(s_telephone,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							DialogTools.closeWaittingDialog();
							try {
								if (response.getBoolean("status")) {
									// 倒计时
									countDown();
								} else {
									Toast.makeText(VerifyPhoneNumberActivity.this,
											response.getString("error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							DialogTools.closeWaittingDialog();
							Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_send_fail_try_late,
									Toast.LENGTH_SHORT).show();
						}

						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
							DialogTools.closeWaittingDialog();
							Toast.makeText(VerifyPhoneNumberActivity.this,
									R.string.msg_send_fail_try_late, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		case VALIDATE_OLD_PHONE_NUMBER:
			// No number is passed for the old-number check; this call takes only the handler.
			WebServiceUtils.getInstance().getVerifyOldTelephoneVerificationCode(
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							DialogTools.closeWaittingDialog();
							try {
								if (response.getBoolean("status")) {
									// 倒计时
									countDown();
								} else {
									Toast.makeText(VerifyPhoneNumberActivity.this,
											response.getString("error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							DialogTools.closeWaittingDialog();
							Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_send_fail_try_late,
									Toast.LENGTH_SHORT).show();
						}

						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
							DialogTools.closeWaittingDialog();
							Toast.makeText(VerifyPhoneNumberActivity.this,
									R.string.msg_send_fail_try_late, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		}
	}

	/**
	 * 倒计时
	 */
	private void countDown() {
		// Runs only after the server reports that the code was sent.
		Toast.makeText(this, R.string.msg_send_success, Toast.LENGTH_SHORT).show();
		// The timer is created once and reused; because onTick keeps the button disabled, start
		// cannot be reached again until onFinish has re-enabled it.
		if (mc == null) {
			mc = new MyCount(60000, 1000);
		}
		// 开始倒计时
		mc.start();
	}

	/**
	 * Inner timer that drives the code button's label and enabled state from the outer activity.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_get_verfication_code.setEnabled(false);
			// The label shows whole seconds left, rounded down: 45500 ms remaining shows "45s".
			btn_get_verfication_code.setText((millisUntilFinished / 1000) + "s");
		}

		@Override
		public void onFinish() {
			// When the minute ends, the button is enabled again with its original label.
			btn_get_verfication_code.setEnabled(true);
			btn_get_verfication_code
					.setText(R.string.activity_verify_phone_number_get_verification_code);
		}
	}

	/**
	 * 检查填入的数据
	 */
	private boolean checkInfo() {
		// The phone number is checked only in the modes where the user types it; in the other two
		// the field shows masked text.
		if ((type != VALIDATE_OLD_PHONE_NUMBER) && (type != MODIFY_PASSWORD)) {
			if (et_phone_number.getText().toString() == null
					|| et_phone_number.getText().toString().equals("")) {
				et_phone_number.setError(getString(R.string.msg_enter_the_phone_number));
				Toast.makeText(this, R.string.msg_enter_the_phone_number, Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				if (!DataCheckUtil.isPhoneNumberValid(et_phone_number.getText().toString())) {
					et_phone_number.setError(getString(R.string.msg_malformed_phone_number));
					Toast.makeText(this, R.string.msg_malformed_phone_number, Toast.LENGTH_SHORT)
							.show();
					return false;
				}
				// A new number equal to the stored username is refused, with an error on the field
				// but no toast.
				if (type == VALIDATE_NEW_PHONE_NUMBER) {
					if (et_phone_number.getText().toString().equals(App.getInstance().getUsername())) {
						et_phone_number
								.setError(getString(R.string.msg_old_telephone_number_should_not_same_as_new_telephone_number));
						return false;
					} 
				}
			}
		}

		// Password checks apply to registration and password change, in a fixed order: empty, too
		// short, confirmation empty, mismatch, then agreement; the first failure returns.
		if (type == REGISTER || type == MODIFY_PASSWORD) {
			if (et_password.getText().toString() == null
					|| et_password.getText().toString().equals("")) {
				et_password.setError(getString(R.string.msg_enter_the_password));
				Toast.makeText(this, R.string.msg_enter_the_password, Toast.LENGTH_SHORT).show();
				return false;
			} else {
				// Six characters or more pass: "12345" is rejected, "123456" goes on.
				if (et_password.getText().toString().length() < 6) {
					et_password.setError(getString(R.string.msg_password_needed_more_than_six));
					Toast.makeText(this, R.string.msg_password_needed_more_than_six,
							Toast.LENGTH_SHORT).show();
					return false;
				} else {
					if (et_comfirm_password.getText().toString() == null
							|| et_comfirm_password.getText().toString().equals("")) {
						et_comfirm_password.setError(getString(R.string.msg_enter_the_password));
						Toast.makeText(this, R.string.msg_enter_the_password, Toast.LENGTH_SHORT)
								.show();
						return false;
					} else {
						// The confirmation must match the password exactly, character for
						// character.
						if (!et_password.getText().toString()
								.equals(et_comfirm_password.getText().toString())) {
							et_comfirm_password
									.setError(getString(R.string.msg_password_not_match));
							Toast.makeText(this, R.string.msg_password_not_match,
									Toast.LENGTH_SHORT).show();
							return false;
						} else {
							// The agreement box is required only when registering.
							if (type == REGISTER && !cb_agreement.isChecked()) {
								Toast.makeText(this, R.string.msg_read_and_agree_agreement,
										Toast.LENGTH_SHORT).show();
								return false;
							}
						}
					}
				}
			}
		}

		// Every mode needs the SMS code, checked after the fields above have passed.
		if (et_verification_code.getText().toString() == null
				|| et_verification_code.getText().toString().equals("")) {
			et_verification_code.setError(getString(R.string.msg_enter_the_verification_code));
			Toast.makeText(this, R.string.msg_enter_the_verification_code, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else {
			// The code must be exactly six characters long, so "12345" and "1234567" are both
			// rejected.
			if (et_verification_code.getText().toString().length() != 6) {
				et_verification_code.setError(getString(R.string.msg_malformed_verification_code));
				Toast.makeText(this, R.string.msg_malformed_verification_code, Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				// Network availability is the last gate and the only path that returns true.
				if (NetworkUtil.isNetworkAvailable(this)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 检查输入得手机号
	 */
	private boolean checkTelephone() {
		// Checks run in order: non-empty, format, different from the stored username in new-number
		// mode, and finally network availability.
		if (et_phone_number.getText().toString() != null
				&& !et_phone_number.getText().toString().equals("")) {
			if (DataCheckUtil.isPhoneNumberValid(et_phone_number.getText().toString())) {
				if (type == VALIDATE_NEW_PHONE_NUMBER) {
					if (et_phone_number.getText().toString().equals(App.getInstance().getUsername())) {
						et_phone_number
								.setError(getString(R.string.msg_old_telephone_number_should_not_same_as_new_telephone_number));
						return false;
					}
				}
			} else {
				// A failed format check blocks the request only where the user types the number;
				// in the two masked modes it falls through to the network check.
				if (type != VALIDATE_OLD_PHONE_NUMBER	&& type != MODIFY_PASSWORD) {
					et_phone_number.setError(getString(R.string.msg_enter_the_phone_number));
					return false;
				}
			}

			// Every path that passes the checks above still needs a network connection to return
			// true.
			if (NetworkUtil.isNetworkAvailable(this)) {
				return true;
			}
		} else {
			// An empty field only sets an error on it and returns false.
			et_phone_number.setError(getString(R.string.msg_enter_the_phone_number));
		}

		return false;
	}

	private void register() {
		// Sends the typed number, the SMS code and the chosen password together in one request.
		WebServiceUtils.getInstance().register(et_phone_number.getText().toString(),
				et_verification_code.getText().toString(), et_password.getText().toString(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						try {
							if (response.getBoolean("status")) {
								Toast.makeText(VerifyPhoneNumberActivity.this,
										R.string.msg_register_success, Toast.LENGTH_SHORT).show();

								// The new credentials are stored only after the server reports
								// success.
								App.getInstance().setUsername(et_phone_number.getText().toString());
								App.getInstance().setPassword(et_password.getText().toString());

								// A caller that started this screen for a result receives
								// RESULT_OK, then the screen closes.
								setResult(RESULT_OK);
								finish();
							} else {
								// The failure message is the local text, a space, then the
								// server's "error" string.
								Toast.makeText(
										VerifyPhoneNumberActivity.this,
										VerifyPhoneNumberActivity.this
												.getString(R.string.msg_register_fail) + " "
												+ response.getString("error"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_register_fail,
								Toast.LENGTH_SHORT).show();
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_register_fail,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void modifyPassword() {
		// No phone number is sent here; the request carries only the SMS code and the new
		// password.
		WebServiceUtils.getInstance().modifyPassword(et_verification_code.getText().toString(),
				et_password.getText().toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						try {
							if (response.getBoolean("status")) {
								// The stored password changes only once the server accepts the
								// change.
								App.getInstance().setPassword(et_password.getText().toString());

								Toast.makeText(VerifyPhoneNumberActivity.this,
										R.string.msg_change_success, Toast.LENGTH_SHORT).show();
								finish();
							} else {
								// The local failure text and the server's "error" string are
								// joined with no separator.
								Toast.makeText(
										VerifyPhoneNumberActivity.this,
										VerifyPhoneNumberActivity.this
												.getString(R.string.msg_change_fail)
												+ response.getString("error"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_change_fail,
								Toast.LENGTH_SHORT).show();
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_change_fail,
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	private void verifyOldTelephone() {
		WebServiceUtils.getInstance().verifyOldTelephone(
				et_verification_code.getText().toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						try {
							// On success, a new instance in new-number mode is opened; this one is
							// not finished and stays beneath it.
							if (response.getBoolean("status")) {
								Intent intent = new Intent(VerifyPhoneNumberActivity.this,
										VerifyPhoneNumberActivity.class);
								intent.putExtra("type", VALIDATE_NEW_PHONE_NUMBER);
								startActivity(intent);
							} else {
								Toast.makeText(
										VerifyPhoneNumberActivity.this,
										VerifyPhoneNumberActivity.this
												.getString(R.string.msg_verify_fail) + " "
												+ response.getString("error"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_verify_fail,
								Toast.LENGTH_SHORT).show();
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_verify_fail,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void modifyTelephone() {
		WebServiceUtils.getInstance().modifyTelephone(et_phone_number.getText().toString(),
				et_verification_code.getText().toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						try {
							if (response.getBoolean("status")) {
								// The stored username becomes the new number, so later masked
								// displays show it.
								App.getInstance()
										.setUsername(et_phone_number.getText().toString());

								Toast.makeText(VerifyPhoneNumberActivity.this,
										R.string.msg_change_success, Toast.LENGTH_SHORT).show();

								Intent intent = new Intent(VerifyPhoneNumberActivity.this,
										PersonalInformationActivity.class);
								// If a PersonalInformationActivity is already in the task,
								// CLEAR_TOP closes every activity above it, both verification
								// screens included, and brings it to the front.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								Toast.makeText(
										VerifyPhoneNumberActivity.this,
										VerifyPhoneNumberActivity.this
												.getString(R.string.msg_change_fail)
												+ response.getString("error"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_change_fail,
								Toast.LENGTH_SHORT).show();
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						DialogTools.closeWaittingDialog();
						Toast.makeText(VerifyPhoneNumberActivity.this, R.string.msg_change_fail,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
}
