/*
 * Shows one order passed in as a serialized "orderEntity" extra and offers the actions its state
 * code allows. onCreate reads the order, binds the views and fills them through loadView. Each
 * onResume then redraws the two parcel-tracking panels, starts route lookups for the send and
 * return waybill numbers, and runs a deadline countdown for orders awaiting confirmation. The
 * action buttons open dialogs that call the web service to cancel, delete or confirm receipt. On
 * success they change the shared orderEntity and rerun loadView, and finish() hands the changed
 * order back to the caller according to the hasChange and hasPayed flags.
 */
package com.dorrovio.ereturn.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.adapter.OrderItemAdapter;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.profile.entity.OrderItemEntity;
import com.dorrovio.ereturn.profile.entity.RouteResponseEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.dorrovio.ereturn.view.ListViewForScrollView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity implements OnClickListener {

	/**
	 * Set to this in init; the anonymous listeners and dialogs use it for string lookups, builders
	 * and the waiting dialog.
	 */
	private Context context;

	/**
	 * Shows the order's display text from getChinese_state, not the state code that every branch
	 * below compares against.
	 */
	private TextView tv_state;

	/**
	 * Headline fee, chosen by state in loadView: the express fee for wait_pay, the repair total
	 * for wait_affirm, and otherwise the sum.
	 */
	private TextView tv_fee;

	/**
	 * Made visible only when the order total is above zero; otherwise it is GONE and the sum is
	 * just the express fee.
	 */
	private TextView tv_fix_fee;

	/**
	 * Always filled in loadView, whatever the state.
	 */
	private TextView tv_express_fee;

	/**
	 * Written only when the memo is non-empty, so an empty memo leaves the layout's own text in
	 * place.
	 */
	private TextView tv_memo;

	/**
	 * Made visible only in wait_affirm with a non-empty back memo; loadView never hides it again
	 * once it has been shown.
	 */
	private TextView tv_back_memo;

	/**
	 * 合计
	 */
	private TextView tv_sum;

	/**
	 * 维修站联系人（客户寄出快递的收件方）
	 */
	private TextView tv_customer_contact;

	/**
	 * 维修站电话
	 */
	private TextView tv_customer_telephone;

	/**
	 * 维修站地址
	 */
	private TextView tv_customer_address;

	/**
	 * 客户使用快递当前状态
	 */
	private TextView tv_customer_mail_state;

	/**
	 * 客户使用快递更新时间
	 */
	private TextView tv_customer_mail_time;

	/**
	 * 客户联系人（维修站寄回快递的收件方）
	 */
	private TextView tv_service_center_contact;

	/**
	 * 客户电话
	 */
	private TextView tv_service_center_telephone;

	/**
	 * 客户地址
	 */
	private TextView tv_service_center_address;

	/**
	 * 维修站使用快递当前状态
	 */
	private TextView tv_service_center_mail_state;

	/**
	 * 维修站使用快递更新时间
	 */
	private TextView tv_service_center_mail_time;

	/**
	 * 商品列表
	 */
	private ListViewForScrollView mListView;

	/**
	 * 订单号
	 */
	private TextView tv_order_no;

	/**
	 * 订单创建时间
	 */
	private TextView tv_create_order_time;

	/**
	 * 取消订单
	 */
	private TextView tv_order_cancel;

	/**
	 * 付款或查看地址
	 */
	private TextView tv_order_pay;

	/**
	 * 签收标识
	 */
	private ImageView iv_service_center_sign, iv_customer_sign;

	/**
	 * 确认截止倒计时
	 */
	private TextView tv_deadline;

	/**
	 * 底部按钮布局
	 */
	private LinearLayout ll_bottom;

	/**
	 * 客户快递物流布局
	 */
	private LinearLayout ll_customer_layout;

	/**
	 * 服务站快递物流布局
	 */
	private LinearLayout ll_service_center_layout;

	/**
	 * 订单详情内容
	 */
	private OrderEntity orderEntity;
	/**
	 * 商品列表
	 */
	private ArrayList<OrderItemEntity> orderItemEntities;
	/**
	 * 客户寄出快递的物流数据
	 */
	private RouteResponseEntity sendRouteResponseEntity;
	/**
	 * 维修站寄回快递的物流数据
	 */
	private RouteResponseEntity backRouteResponseEntity;
	/**
	 * 商品列表适配器
	 */
	private OrderItemAdapter mAapter;

	/**
	 * One instance, reused by both route lookups to map the RouteResponse JSON object onto
	 * RouteResponseEntity.
	 */
	private Gson gson;

	/**
	 * Result codes for the calling screen: a delete returns code 1 with no data, while code 2
	 * carries the order for any recorded change, including confirm receipt and waybill entry, not
	 * only a cancel.
	 */
	private static final int RESULT_DELETE_ORDER = 1;
	private static final int RESULT_CANCEL_ORDER = 2;

	/**
	 * 客户查看物流
	 */
	private static int CUSTOMER_EXPRESS = 1;
	/**
	 * 服务站查看物流
	 */
	private static int SERVICE_CENTER_EXPRESS = 2;

	/**
	 * The call order matters: init must fill orderEntity and the adapter, and initView must find
	 * the views, before loadView reads both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because findViewById searches this content view.
		setContentView(R.layout.activity_order_detail);
		init();
		initTitlebar();
		initView();
		loadView();
	}

	/**
	 * Runs after onCreate and again each time the screen returns. The tracking panels are
	 * therefore redrawn, and route requests sent again, on every resume. orderEntity is read here
	 * with no null check.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A literal code is used here, but R.string.order_state_wait_affirm is used below. The
		// countdown only starts while the deadline (in seconds) is still ahead, or goes on from
		// an earlier resume.
		if (orderEntity.getState().equals("wait_affirm")) {
			tv_deadline.setVisibility(View.VISIBLE);
			if (timer != null || orderEntity.getConfirm_deadline() > System.currentTimeMillis() / 1000L) {
				// The deadline is in seconds and the current time in milliseconds, so the
				// deadline is scaled by 1000 before subtracting. For example, a deadline of
				// 1000 s with a clock of 400,000 ms gives 600,000 ms, ticking once per second.
				// The timer is built anew on each resume from the time left then; one that ran
				// before the screen was hidden ends at once if the deadline passed meanwhile.
				timer = new DeadlineTimer(orderEntity.getConfirm_deadline() * 1000L - System.currentTimeMillis(), 1000L);
				timer.start();
			}
		} else {
			tv_deadline.setVisibility(View.INVISIBLE);
		}
		// In the sending state, the customer leg is marked and its route fetched only once a send
		// waybill exists. Otherwise the panel asks for a waybill in orange.
		if (orderEntity.getState().equals(getString(R.string.order_state_sending))) {
			if (orderEntity.getSend_mail_no() != null && !orderEntity.getSend_mail_no().equals("")) {
				iv_customer_sign.setImageResource(R.drawable.sign);
				tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
				getSendRoute(orderEntity.getSend_mail_no());
			} else {
				tv_customer_mail_state.setTextColor(getResources().getColor(R.color.orange));
				tv_customer_mail_state.setText(getString(R.string.please_enter_your_waybill));
			}
		}
		// Every state that follows the parcel's arrival at the service center marks the customer
		// leg as arrived with a fixed text and no route lookup. These branches compare against
		// string resources, while the switch statements use literals, so both must hold the same
		// codes for the branches to agree.
		if (orderEntity.getState().equals(getString(R.string.order_state_maintaining)) || orderEntity.getState().equals(getString(R.string.order_state_wait_affirm)) || orderEntity.getState().equals(getString(R.string.order_state_handling))
				|| orderEntity.getState().equals(getString(R.string.order_state_receiving)) || orderEntity.getState().equals(getString(R.string.order_state_finish)) || orderEntity.getState().equals(getString(R.string.order_state_timeout))
				|| orderEntity.getState().equals(getString(R.string.order_state_wait_receiving))) {
			iv_customer_sign.setImageResource(R.drawable.sign);
			ll_customer_layout.setClickable(true);
			tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
			tv_customer_mail_state.setText(getString(R.string.has_arrived_maintenance_center));
		}
		// While waiting for the customer to receive the return parcel, the service-center route is
		// fetched only if a back waybill is set. Without one the panel is made unclickable, which
		// works only because this runs after loadView's setOnClickListener, and that call makes a
		// view clickable again.
		if (orderEntity.getState().equals(getString(R.string.order_state_wait_receiving))) {
			if (orderEntity.getBack_mail_no() != null && !orderEntity.getBack_mail_no().equals("")) {
				iv_service_center_sign.setImageResource(R.drawable.sign);
				tv_service_center_mail_state.setTextColor(getResources().getColor(R.color.black));
				getBackRoute(orderEntity.getBack_mail_no());
			} else {
				ll_service_center_layout.setClickable(false);
			}
		}
		// A finished order marks both legs as arrived with fixed texts and sends no route request.
		if (orderEntity.getState().equals(getString(R.string.order_state_finish))) {
			iv_customer_sign.setImageResource(R.drawable.sign);
			ll_customer_layout.setClickable(true);
			tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
			tv_customer_mail_state.setText(getString(R.string.has_arrived_maintenance_center));
			iv_service_center_sign.setImageResource(R.drawable.sign);
			ll_service_center_layout.setClickable(true);
			tv_service_center_mail_state.setTextColor(getResources().getColor(R.color.black));
			tv_service_center_mail_state.setText(getString(R.string.has_arrived_customer));
		}
	}

	/**
	 * Stops the countdown while the screen is hidden; onResume builds a fresh timer from the time
	 * left then.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (orderEntity.getState().equals("wait_affirm") && timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		context = this;
		gson = new Gson();
		// Without this extra, orderEntity, orderItemEntities and mAapter stay null, and loadView
		// then draws nothing.
		if (getIntent().hasExtra("orderEntity")) {
			orderEntity = (OrderEntity) getIntent().getSerializableExtra("orderEntity");
			// The adapter is built on the item list of the order read here; later replacements of
			// orderEntity do not rebuild it.
			orderItemEntities = orderEntity.getOrder_items();
			mAapter = new OrderItemAdapter(context, orderItemEntities);
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_order_detail);
		// The back button goes through the overridden finish(), so any recorded change is still
		// returned to the caller.
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		// If both flags are set, the second setResult wins and the caller gets
		// RESULT_CODE_PAY_FINISH. Either flag also replaces any result set earlier, such as the
		// waybill result; a delete clears both flags first.
		if (hasChange) {
			// The whole order is returned in its current, possibly changed form under the same
			// "orderEntity" key it arrived with.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("orderEntity", orderEntity);
			intent.putExtras(bundle);
			setResult(RESULT_CANCEL_ORDER, intent);
		}
		if (hasPayed) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("orderEntity", orderEntity);
			intent.putExtras(bundle);
			setResult(Constants.RESULT_CODE_PAY_FINISH, intent);
		}
		super.finish();
	}

	/**
	 * 是否改变了该订单状态
	 */
	private boolean hasChange = false;

	/**
	 * Set only when the pay screen reports RESULT_CODE_PAY_FINISH; finish() then returns that code
	 * with the updated order.
	 */
	private boolean hasPayed = false;

	/**
	 * 确认截止倒计时
	 */
	private DeadlineTimer timer;

	/**
	 * 初始化view
	 */
	private void initView() {
		// Binds every view once; loadView, onResume and all callbacks assume these lookups found
		// their views.
		tv_state = (TextView) findViewById(R.id.activity_order_detail_tv_state);
		tv_fee = (TextView) findViewById(R.id.activity_order_detail_tv_fee);
		tv_fix_fee = (TextView) findViewById(R.id.activity_order_detail_tv_fix_fee);
		tv_express_fee = (TextView) findViewById(R.id.activity_order_detail_tv_express_fee);

		tv_memo = (TextView) findViewById(R.id.activity_order_detail_tv_memo);
		tv_back_memo = (TextView) findViewById(R.id.activity_order_detail_tv_back_memo);
		tv_sum = (TextView) findViewById(R.id.activity_order_detail_tv_sum);
		tv_customer_contact = (TextView) findViewById(R.id.activity_order_detail_tv_customer_contact);
		tv_customer_telephone = (TextView) findViewById(R.id.activity_order_detail_tv_customer_telephone);
		tv_customer_address = (TextView) findViewById(R.id.activity_order_detail_tv_customer_address);
		tv_customer_mail_state = (TextView) findViewById(R.id.activity_order_detail_tv_customer_express_state);
		tv_customer_mail_time = (TextView) findViewById(R.id.activity_order_detail_tv_customer_express_time);
		tv_service_center_contact = (TextView) findViewById(R.id.activity_order_detail_tv_service_center_contact);
		tv_service_center_telephone = (TextView) findViewById(R.id.activity_order_detail_tv_service_center_telephone);
		tv_service_center_address = (TextView) findViewById(R.id.activity_order_detail_tv_service_center_address);
		tv_service_center_mail_state = (TextView) findViewById(R.id.activity_order_detail_tv_service_center_express_state);
		tv_service_center_mail_time = (TextView) findViewById(R.id.activity_order_detail_tv_service_center_express_time);
		tv_order_no = (TextView) findViewById(R.id.activity_order_detail_tv_order_no);
		tv_create_order_time = (TextView) findViewById(R.id.activity_order_detail_tv_order_created_time);
		tv_order_cancel = (TextView) findViewById(R.id.activity_order_detail_tv_order_cancel);
		tv_order_pay = (TextView) findViewById(R.id.activity_order_detail_tv_order_pay);
		iv_service_center_sign = (ImageView) findViewById(R.id.activity_order_detail_iv_service_center_express);
		iv_customer_sign = (ImageView) findViewById(R.id.activity_order_detail_iv_customer_express_sign);
		tv_deadline = (TextView) findViewById(R.id.activity_order_detail_tv_deadline);

		// The two tracking layouts are click targets that onClick tells apart by id.
		ll_customer_layout = (LinearLayout) findViewById(R.id.activity_order_detail_ll_customer_express);

		ll_service_center_layout = (LinearLayout) findViewById(R.id.activity_order_detail_ll_service_center_express);

		ll_bottom = (LinearLayout) findViewById(R.id.activity_order_detail_ll_bottom);

		mListView = (ListViewForScrollView) findViewById(R.id.activity_order_detail_listview_product);
	}

	/**
	 * 加载view 在点击view时会判断订单状态，执行该状态的方法操作
	 */
	private void loadView() {
		// 如果订单信息存在
		if (orderEntity != null) {
			// 设置订单状态
			tv_state.setText(orderEntity.getChinese_state());
			// 设置订单号
			tv_order_no.setText(getString(R.string.order) + orderEntity.getNumber());
			// The customer panel shows the service center's contact details, because that is where
			// the customer ships to. The service-center panel below shows the customer's details
			// as the return recipient.
			tv_customer_contact.setText(getString(R.string.maintenance_station) + orderEntity.getService_center_contact());
			tv_customer_telephone.setText(orderEntity.getService_center_phone());
			// The city is left out when it is null, empty or the literal text "null". For example,
			// province A, city "null", district C and street D gives the address label followed by
			// "A C D".
			if (orderEntity.getService_center_city() != null && !orderEntity.getService_center_city().equals("") && !orderEntity.getService_center_city().equals("null")) {
				tv_customer_address.setText(getString(R.string.address) + orderEntity.getService_center_province() + " " + orderEntity.getService_center_city() + " " + orderEntity.getService_center_district() + " " + orderEntity.getService_center_street());
			} else {
				tv_customer_address.setText(getString(R.string.address) + orderEntity.getService_center_province() + " " + orderEntity.getService_center_district() + " " + orderEntity.getService_center_street());
			}
			tv_service_center_contact.setText(getString(R.string.recipients) + orderEntity.getCustomer_contact());
			tv_service_center_telephone.setText(orderEntity.getCustomer_phone());
			// Same city rule as above, applied to the customer's address.
			if (orderEntity.getCustomer_city() != null && !orderEntity.getCustomer_city().equals("") && !orderEntity.getCustomer_city().equals("null")) {
				tv_service_center_address.setText(getString(R.string.address) + orderEntity.getCustomer_province() + " " + orderEntity.getCustomer_city() + " " + orderEntity.getCustomer_district() + " " + orderEntity.getCustomer_street());
			} else {
				tv_service_center_address.setText(getString(R.string.address) + orderEntity.getCustomer_province() + " " + orderEntity.getCustomer_district() + " " + orderEntity.getCustomer_street());
			}

			tv_express_fee.setText(getString(R.string.activity_order_detail_tv_express_fee) + getString(R.string.RMB) + orderEntity.getExpress_fee());
			// The parentheses make the express fee and the total add as numbers before string
			// concatenation; for example, 12 plus 88 shows 100 rather than "1288".
			if (orderEntity.getTotal() > 0) {
				tv_fix_fee.setVisibility(View.VISIBLE);
				tv_fix_fee.setText(getString(R.string.activity_order_detail_tv_fix_fee) + getString(R.string.RMB) + orderEntity.getTotal());
				tv_sum.setText(getString(R.string.activity_order_detail_tv_sum) + getString(R.string.RMB) + (orderEntity.getExpress_fee() + orderEntity.getTotal()));
			} else {
				tv_fix_fee.setVisibility(View.GONE);
				tv_sum.setText(getString(R.string.activity_order_detail_tv_sum) + getString(R.string.RMB) + orderEntity.getExpress_fee());
			}

			// 设置订单创建时间
			if (orderEntity.getCreated_at() != null && orderEntity.getCreated_at().length() > 0) {
				tv_create_order_time.setText(getString(R.string.activity_order_detail_tv_created_time) + orderEntity.getCreated_at());
			}
			// 设置订单备注
			if (orderEntity.getMemo() != null && orderEntity.getMemo().length() > 0) {
				tv_memo.setText(getString(R.string.activity_order_detail_tv_memo) + orderEntity.getMemo());
			}

			// Captured for the button listener below. Because loadView runs again after every
			// state change, a new listener with the new state replaces the old one each time.
			final String state = orderEntity.getState();
			// 订单状态为待收货、待付款、待确认、已完成、已取消，或寄送中且未填写运单时，显示订单操作按钮
			if (state.equals(context.getString(R.string.order_state_wait_receiving)) || state.equals(context.getString(R.string.order_state_wait_pay)) || state.equals(context.getString(R.string.order_state_wait_affirm)) || state.equals(context.getString(R.string.order_state_finish))
					|| state.equals(context.getString(R.string.order_state_canceled)) || (state.equals(context.getString(R.string.order_state_sending)) && (orderEntity.getSend_mail_no() == null || orderEntity.getSend_mail_no().equals("")))) {
				// The first button serves as waybill entry, cancel, confirm receipt or delete,
				// depending on the state. The switch further down sets its label.
				tv_order_cancel.setVisibility(View.VISIBLE);
				tv_order_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicks are ignored without any message while no network is available.
						if (NetworkUtil.isNetworkAvailable(context)) {
							switch (state) {
							// The button is visible in sending only while no send waybill exists,
							// so this always leads to waybill entry.
							case "sending":// 填写运单
								Intent intent = new Intent(context, WaybillActivity.class);
								intent.putExtra("orderEntity", orderEntity);
								startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
								break;
							// Both wait_pay and wait_affirm lead to the cancel confirmation.
							case "wait_pay":// 待付款
								showCancelDialog(orderEntity);
								break;
							case "wait_receiving":// 待收货
								showReceivingComfirmDialog(orderEntity);
								break;
							case "wait_affirm":// 待确认
								showCancelDialog(orderEntity);
								break;
							// Finished and canceled orders can only be deleted.
							case "finish":// 完成
								showDeleteDialog(orderEntity);
								break;
							case "canceled":// 已取消
								showDeleteDialog(orderEntity);
								break;
							default:
								break;
							}
						}
					}
				});

				// 待付款、待确认和寄送中时显示第二个按钮
				if (state.equals(context.getString(R.string.order_state_wait_pay)) || state.equals(context.getString(R.string.order_state_wait_affirm)) || state.equals(context.getString(R.string.order_state_sending))) {
					// A second button is shown only for wait_pay, wait_affirm and sending.
					tv_order_pay.setVisibility(View.VISIBLE);
					// In sending it opens the address screen under the waybill request code, so a
					// FINISH_ENTER_WAYBILL result from that screen takes the waybill branch in
					// onActivityResult.
					if (state.equals(context.getString(R.string.order_state_sending))) {
						tv_order_pay.setText(context.getString(R.string.check_address));
						tv_order_pay.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, OrderAddressActivity.class);
								intent.putExtra("orderEntity", orderEntity);
								startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
							}
						});
					} else {
						// For wait_pay and wait_affirm it opens the pay screen; a
						// RESULT_CODE_PAY_FINISH result replaces the order in onActivityResult.
						tv_order_pay.setText(context.getString(R.string.pay));
						tv_order_pay.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, PayActivity.class);
								intent.putExtra("orderEntity", orderEntity);
								startActivityForResult(intent, Constants.REQUEST_CODE_PAY);
							}
						});
					}
				} else {
					// wait_receiving, finish and canceled show only the first button.
					tv_order_pay.setVisibility(View.GONE);
				}
			} else {
				// Every other state hides both buttons.
				tv_order_cancel.setVisibility(View.GONE);
				tv_order_pay.setVisibility(View.GONE);
			}

			// 根据订单状态设置按钮文字
			switch (state) {
			// 订单状态为寄送中，按钮用于填写运单
			case "sending":
				// The bottom bar is changed only here and in onActivityResult; in sending it shows
				// only until a waybill is entered.
				tv_order_cancel.setText(context.getString(R.string.sure_pick));
				if (orderEntity.getSend_mail_no() == null || orderEntity.getSend_mail_no().equals("")) {
					ll_bottom.setVisibility(View.VISIBLE);
				} else {
					ll_bottom.setVisibility(View.GONE);
				}
				break;
			// 订单状态为待付款，订单取消按钮作为“取消”按钮
			case "wait_pay":
				tv_order_cancel.setText(context.getString(R.string.cancel));
				break;
			// 订单状态为待确认收货，订单取消按钮作为“确认收货”按钮，点击进行确认收货操作
			case "wait_receiving":
				// In this state the confirm label leads to the confirm-receipt dialog.
				tv_order_cancel.setText(context.getString(R.string.ok));
				break;
			// 订单状态为待确认，订单取消按钮作为“取消”按钮
			case "wait_affirm":
				tv_order_cancel.setText(context.getString(R.string.cancel));
				break;
			// 订单状态为已完成或已取消，订单取消按钮作为“删除”按钮，删除该订单
			case "finish":
			case "canceled":
				tv_order_cancel.setText(context.getString(R.string.delete));
				break;
			}

			// 待付款时显示快递费，待确认时显示维修费，其他情况下显示合计
			if (state.equals("wait_pay")) {
				// wait_pay shows only the express fee as the headline.
				tv_fee.setText(getString(R.string.activity_order_detail_tv_express_fee) + getString(R.string.RMB) + orderEntity.getExpress_fee());
			} else if (state.equals("wait_affirm")) {
				if (orderEntity.getBack_memo() != null && !orderEntity.getBack_memo().equals("")) {
					tv_back_memo.setText(orderEntity.getBack_memo());
					tv_back_memo.setVisibility(View.VISIBLE);
				}
				// wait_affirm shows the repair total alone, not added to the express fee.
				tv_fee.setText(getString(R.string.activity_order_detail_tv_fix_fee) + getString(R.string.RMB) + orderEntity.getTotal());
			} else {
				// Same sum rule as the summary line above: the express fee plus the total, or the
				// express fee alone when the total is not above zero.
				if (orderEntity.getTotal() > 0) {
					tv_fee.setText(getString(R.string.activity_order_detail_tv_sum) + getString(R.string.RMB) + (orderEntity.getExpress_fee() + orderEntity.getTotal()));
				} else {
					tv_fee.setText(getString(R.string.activity_order_detail_tv_sum) + getString(R.string.RMB) + orderEntity.getExpress_fee());
				}
			}

			// 添加客户快递和商店快递的物流查看监听事件
			ll_customer_layout.setOnClickListener(this);
			// Registering the listener also makes both layouts clickable; onResume may then turn
			// the service-center layout off again.
			ll_service_center_layout.setOnClickListener(this);

			// 设置商品列表的适配器
			mListView.setAdapter(mAapter);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on either tracking panel open a screen only in the states and waybill conditions
		// checked below.
		switch (v.getId()) {
		// 客户快递物流
		case R.id.activity_order_detail_ll_customer_express:
			// 订单状态不为待付款
			if (!orderEntity.getState().equals(getString(R.string.order_state_wait_pay))) {
				// The customer leg does nothing in wait_pay. In sending, a tap asks for a waybill
				// until one exists; after that it opens the tracking screen.
				if (orderEntity.getState().equals(getString(R.string.order_state_sending))) {
					if (orderEntity.getSend_mail_no() == null || orderEntity.getSend_mail_no().equals("")) {
						// 如果运单号为空或等于“”则弹出上传运单对话框
						if (orderEntity.getState().equals(getString(R.string.order_state_sending))) {
							showEnterWaybillDialog();
						}
					} else {
						Intent intent = new Intent(OrderDetailActivity.this, TransportActivity.class);
						intent.putExtra("orderEntity", orderEntity);
						// The route is attached only after getSendRoute has stored a parsed
						// response; before that the tracking screen gets none.
						if (sendRouteResponseEntity != null) {
							intent.putExtra("route", sendRouteResponseEntity);
						}
						intent.putExtra("type", CUSTOMER_EXPRESS);
						// Started for a result under the waybill request code, so a
						// FINISH_ENTER_WAYBILL result from the tracking screen updates this order.
						startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
					}
				} else {
					// In later states the customer leg opens tracking only when a send waybill was
					// recorded.
					if (orderEntity.getSend_mail_no() != null && !orderEntity.getSend_mail_no().equals("")) {
						Intent intent = new Intent(OrderDetailActivity.this, TransportActivity.class);
						intent.putExtra("orderEntity", orderEntity);
						if (sendRouteResponseEntity != null) {
							intent.putExtra("route", sendRouteResponseEntity);
						}
						intent.putExtra("type", CUSTOMER_EXPRESS);
						startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
					}
				}
			}
			break;
		// 服务站快递物流
		case R.id.activity_order_detail_ll_service_center_express:
			// The return leg opens tracking only after wait_pay and sending, and only with a back
			// waybill. It is started without a result, so nothing it does comes back here.
			if (!orderEntity.getState().equals(getString(R.string.order_state_wait_pay)) && !orderEntity.getState().equals(getString(R.string.order_state_sending))) {
				if (orderEntity.getBack_mail_no() != null && !orderEntity.getBack_mail_no().equals("")) {
					Intent intent = new Intent(OrderDetailActivity.this, TransportActivity.class);
					intent.putExtra("type", SERVICE_CENTER_EXPRESS);
					if (backRouteResponseEntity != null) {
						intent.putExtra("route", backRouteResponseEntity);
					}
					intent.putExtra("orderEntity", orderEntity);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 客户确认收货
	 * 
	 * @param orderEntity
	 */
	private void comfirmOrder(final OrderEntity orderEntity) {
		// Confirms receipt by the order's unique id. The dialog caller opened the waiting dialog,
		// and the JSON success and both failure callbacks close it.
		WebServiceUtils.getInstance().comfirmReceiveOrder(orderEntity.getUnique_id(), new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			};

			public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				// A null response, a missing "status" or a false one leaves the order unchanged,
				// with no message.
				if (response != null) {
					try {
						if (response.has("status") && response.getBoolean("status")) {
							// The parameter is the activity's own orderEntity, passed in by the
							// dialog. Setting it to finish updates the shared order, and loadView
							// then offers delete.
							orderEntity.setChinese_state(context.getString(R.string.order_state_finish_chinese));
							orderEntity.setState(context.getString(R.string.order_state_finish));
							hasChange = true;
							loadView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				DialogTools.closeWaittingDialog();
			};
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
			};
		});
	}

	/**
	 * 删除订单
	 * 
	 * @param orderEntity
	 */
	private void deleteOrder(final OrderEntity orderEntity) {
		// Deletes by unique id; only a true "status" closes the screen, and any other reply leaves
		// it open.
		WebServiceUtils.getInstance().deleteOrder(orderEntity.getUnique_id(), new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			};

			public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				if (response != null) {
					try {
						if (response.has("status") && response.getBoolean("status")) {
							// The flags are cleared, so finish() keeps this delete code in place
							// of an earlier change's result.
							hasChange = false;
							hasPayed = false;
							setResult(RESULT_DELETE_ORDER);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				DialogTools.closeWaittingDialog();
			};
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
			};
		});
	}

	/**
	 * 取消订单
	 * 
	 * @param orderEntity
	 */
	private void cancelOrder(final OrderEntity orderEntity) {
		// Cancels by unique id, with the same status check as the other order actions.
		WebServiceUtils.getInstance().cancelOrder(orderEntity.getUnique_id(), new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				if (response != null) {
					try {
						if (response.has("status") && response.getBoolean("status")) {
							// The local order is changed to canceled only after the server reports
							// success, so a failed request leaves the screen as it was.
							orderEntity.setChinese_state(context.getString(R.string.order_state_canceled_chinese));
							orderEntity.setState(context.getString(R.string.order_state_canceled));
							hasChange = true;
							// A canceled order has no confirm deadline left to count down.
							if (timer != null) {
								timer.cancel();
							}
							tv_deadline.setVisibility(View.INVISIBLE);
							// Redraws the screen so the canceled order offers delete.
							loadView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				DialogTools.closeWaittingDialog();
			};
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
			};
		});
	}

	/**
	 * 确认删除订单对话框
	 * 
	 * @param orderEntity
	 */
	private void showDeleteDialog(final OrderEntity orderEntity) {
		// Opens the waiting dialog before the request; deleteOrder's callbacks close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.dialog_are_you_sure_delete);
		builder.setTitle(R.string.tips);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DialogTools.showWaittingDialog(context);
				deleteOrder(orderEntity);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 确认取消订单对话框
	 * 
	 * @param orderEntity
	 */
	private void showCancelDialog(final OrderEntity orderEntity) {
		// Used for both wait_pay and wait_affirm; cancelOrder's callbacks close the waiting
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.dialog_are_you_sure_cancel);
		builder.setTitle(R.string.tips);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DialogTools.showWaittingDialog(context);
				cancelOrder(orderEntity);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 确认收货对话框
	 * 
	 * @param orderEntity
	 */
	private void showReceivingComfirmDialog(final OrderEntity orderEntity) {
		// Shown only from wait_receiving; comfirmOrder's callbacks close the waiting dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.dialog_are_you_sure_receving);
		builder.setTitle(R.string.tips);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DialogTools.showWaittingDialog(context);
				comfirmOrder(orderEntity);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 返回剩余时间
	 * 
	 * @param deadline 确认订单截止时间 (时间戳,单位:秒)
	 */
	private String getRemainingTime(long deadline) {
		// 当前时间戳
		long now = System.currentTimeMillis() / 1000;
		// A deadline equal to now is not expired and formats as all zeros; only a past deadline
		// returns the fixed expired text.
		if (now > deadline) {
			return "已过期";
		} else {
			int day = (int) ((deadline - now) / (60 * 60 * 24));
			int hour = (int) ((deadline - now - day * 24 * 60 * 60) / (60 * 60));
			int minute = (int) ((deadline - now - day * 24 * 60 * 60 - hour * 60 * 60) / 60);
			int second = (int) (deadline - now - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60);
			StringBuffer sb = new StringBuffer();
			sb.append("剩余");
			sb.append(day + "天");
			if (hour < 10) {
				sb.append("0");
			}
			sb.append(hour + "小时");
			if (minute < 10) {
				sb.append("0");
			}
			sb.append(minute + "分钟");
			if (second < 10) {
				sb.append("0");
			}
			sb.append(second + "秒");

			return sb.toString();
		}
	}

	/**
	 * 获取客户发送快递信息
	 */
	private void getSendRoute(String mail_no) {
		// Expects the route under "Body" then "RouteResponse". A body without RouteResponse throws
		// JSONException, which is caught, leaving the panel and the stored route unchanged.
		WebServiceUtils.getInstance().checkRouteService(mail_no, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
				try {
					if (response != null && response.has("Body") && response.getJSONObject("Body") != null) {
						// 保存数据
						sendRouteResponseEntity = gson.fromJson(response.getJSONObject("Body").getJSONObject("RouteResponse").toString(), RouteResponseEntity.class);
						// A null route list leaves the panel as onResume drew it. An empty list
						// shows the on-the-way text, and otherwise entry 0 supplies the status
						// text and time.
						if (sendRouteResponseEntity.getRoute() != null) {
							if (sendRouteResponseEntity.getRoute().size() > 0) {
								iv_customer_sign.setImageResource(R.drawable.sign);// 签收
								ll_customer_layout.setClickable(true);
								tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
								tv_customer_mail_state.setText(sendRouteResponseEntity.getRoute().get(0).getRemark());
								tv_customer_mail_time.setText(sendRouteResponseEntity.getRoute().get(0).getAccept_time());
							} else {
								iv_customer_sign.setImageResource(R.drawable.sign);
								tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
								tv_customer_mail_state.setText(getString(R.string.on_the_way));
							}

						}
					} else {
						// A reply without "Body" falls back to the on-the-way text.
						iv_customer_sign.setImageResource(R.drawable.sign);
						tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
						tv_customer_mail_state.setText(getString(R.string.on_the_way));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			};

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// A failed request also shows the on-the-way text instead of an error.
				iv_customer_sign.setImageResource(R.drawable.sign);
				tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
				tv_customer_mail_state.setText(getString(R.string.on_the_way));
			};
		});

	}

	/**
	 * 获取维修站寄回快递信息
	 */
	private void getBackRoute(String mail_no) {
		// Same parsing as getSendRoute for the return leg. Here, though, a reply without "Body"
		// changes nothing.
		WebServiceUtils.getInstance().checkRouteService(mail_no, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
				try {
					if (response != null && response.has("Body") && response.getJSONObject("Body") != null) {
						// 保存数据
						backRouteResponseEntity = gson.fromJson(response.getJSONObject("Body").getJSONObject("RouteResponse").toString(), RouteResponseEntity.class);

						if (backRouteResponseEntity.getRoute() != null) {
							if (backRouteResponseEntity.getRoute().size() > 0) {
								iv_service_center_sign.setImageResource(R.drawable.sign);// 签收
								ll_service_center_layout.setClickable(true);
								tv_service_center_mail_state.setTextColor(getResources().getColor(R.color.black));
								tv_service_center_mail_state.setText(backRouteResponseEntity.getRoute().get(0).getRemark());
								tv_service_center_mail_time.setText(backRouteResponseEntity.getRoute().get(0).getAccept_time());
							} else {
								iv_service_center_sign.setImageResource(R.drawable.sign);
								tv_service_center_mail_state.setTextColor(getResources().getColor(R.color.black));
								tv_service_center_mail_state.setText(getString(R.string.on_the_way));
							}

						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			};

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// A failed lookup falls back to the on-the-way text, as on the customer leg.
				iv_service_center_sign.setImageResource(R.drawable.sign);
				tv_service_center_mail_state.setTextColor(getResources().getColor(R.color.black));
				tv_service_center_mail_state.setText(getString(R.string.on_the_way));
			};
		});

	}

	/**
	 * 显示输入运单号对话框
	 */
	private void showEnterWaybillDialog() {
		// Both choices start for a result under the waybill request code. The negative choice
		// opens tracking with no route and no waybill.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.dialog_waybill);
		builder.setPositiveButton(R.string.dialog_btn_enter_waybill, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(OrderDetailActivity.this, WaybillActivity.class);
				intent.putExtra("orderEntity", orderEntity);
				startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_btn_no_follow_express, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(OrderDetailActivity.this, TransportActivity.class);
				intent.putExtra("orderEntity", orderEntity);
				intent.putExtra("type", CUSTOMER_EXPRESS);
				startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 输入运单号及付款完成回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches read data without a null check. The request code is not checked, so the
		// result code alone picks the branch.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Constants.FINISH_ENTER_WAYBILL) {
			String waybill = data.getStringExtra("waybill");
			// Storing the waybill before loadView runs again means sending no longer counts as
			// missing a waybill, and the bottom bar stays hidden.
			orderEntity.setSend_mail_no(waybill);
			hasChange = true;
			ll_bottom.setVisibility(View.GONE);
			iv_customer_sign.setImageResource(R.drawable.sign);// 签收
			tv_customer_mail_state.setTextColor(getResources().getColor(R.color.black));
			tv_customer_mail_state.setText(getString(R.string.on_the_way));
			getSendRoute(orderEntity.getSend_mail_no());
			setResult(Constants.FINISH_ENTER_WAYBILL, data);
		} else if (resultCode == Constants.RESULT_CODE_PAY_FINISH) {
			// The order is replaced by the copy the pay screen returns. The item adapter built in
			// init keeps its original list.
			orderEntity = (OrderEntity) data.getExtras().getSerializable("orderEntity");
			hasPayed = true;
			// The bottom bar is shown again so the buttons that loadView redraws for the new state
			// are visible.
			ll_bottom.setVisibility(View.VISIBLE);
			loadView();
			setResult(Constants.RESULT_CODE_PAY_FINISH, data);
		}
	}

	/**
	 * An inner class so that ticks can reach tv_deadline and orderEntity. It is created in
	 * onResume and canceled in onPause and after a cancel.
	 */
	class DeadlineTimer extends CountDownTimer {

		public DeadlineTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The text is computed from the wall clock and the deadline, not from
			// millisUntilFinished. A timer built late therefore still shows the true time left.
			tv_deadline.setText(getRemainingTime(orderEntity.getConfirm_deadline()));
		}

		@Override
		public void onFinish() {
			tv_deadline.setText(getRemainingTime(orderEntity.getConfirm_deadline()));
			// When the countdown ends, the order is marked canceled only locally. No request is
			// sent and hasChange is not set, so finish() does not report this change.
			orderEntity.setState(getString(R.string.order_state_canceled));
			orderEntity.setChinese_state(getString(R.string.order_state_canceled_chinese));
			loadView();
		}
	}
}
