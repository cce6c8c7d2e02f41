/*
 * Shows the tracking page for one shipment of an order: the waybill number, order state, the other
 * party's contact details and a list of route steps. The order, the direction and any preloaded
 * route arrive as Intent extras in init, loadView fills the views once, and each onResume asks the
 * web service for fresh route steps and pushes them into the shared adapter. Editing the waybill
 * opens WaybillActivity, whose result updates the order here and is passed back to this screen's
 * caller.
 */
package com.dorrovio.ereturn.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.adapter.RouteAdapter;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.profile.entity.RouteEntity;
import com.dorrovio.ereturn.profile.entity.RouteResponseEntity;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportActivity extends BaseActivity {

	private Context context;

	private String order_no;
	// 表明运单页面是由哪个地方传过来的,1表示是由寄出运输进入的，2表示是由返回运输进入的
	private int type;

	/**
	 * Read from the Intent; onResume and loadView read it to choose which mail number and which
	 * contact to show.
	 */
	private OrderEntity orderEntity;
	private RouteResponseEntity routeResponseEntity;
	private ArrayList<RouteEntity> routeEntities;
	/**
	 * Shared by init, loadView and getRouteService, so route updates reach the ListView without
	 * resetting its adapter.
	 */
	private RouteAdapter mAdapter;
	private Gson gson;

	// 表明是客户运单进来的
	private static int CUSTOMER_EXPRESS = 1;

	// 表明是服务中心运单进来的
	private static int SERVICE_CENTER_EXPRESS = 2;
	// 订单编号
	private TextView tv_order_waybill;
	// 订单状态
	private TextView tv_order_state;
	// 物流进程展示ListView
	private ListView lv_route;
	// 修改运单
	private ImageView iv_alter_waybill;
	// 联系人
	private TextView tv_contact;
	// 联系电话
	private TextView tv_telephone;
	// 地址
	private TextView tv_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: init loads the extras, initView binds the views, and loadView needs
		// both.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transport);
		init();
		initTitlebar();
		initView();
		loadView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate and after returning from WaybillActivity, so the route
		// is fetched on first display and again after a waybill edit. If the "type" extra was
		// absent, type stays 0 and no request is made.
		if (type == CUSTOMER_EXPRESS) {
			getRouteService(orderEntity.getSend_mail_no());
		} else if (type == SERVICE_CENTER_EXPRESS) {
			getRouteService(orderEntity.getBack_mail_no());
		}
	}

	private void init() {
		context = this;
		routeEntities = new ArrayList<RouteEntity>();
		gson = new Gson();
		mAdapter = new RouteAdapter(context, routeEntities);
		if (getIntent().hasExtra("mail_no")) {
			order_no = getIntent().getStringExtra("mail_no");
		}
		if (getIntent().hasExtra("type")) {
			// The default of CUSTOMER_EXPRESS applies only when the extra exists but is not an
			// int.
			type = getIntent().getIntExtra("type", CUSTOMER_EXPRESS);
		}
		if (getIntent().hasExtra("orderEntity")) {
			orderEntity = (OrderEntity) getIntent().getSerializableExtra("orderEntity");
		}
		if (getIntent().hasExtra("route")) {
			routeResponseEntity = (RouteResponseEntity) getIntent().getSerializableExtra("route");
		}
		// The preloaded route from the "route" extra seeds the list, so steps appear before the
		// network reply arrives.
		routeEntities = new ArrayList<RouteEntity>();
		if (routeResponseEntity != null) {
			routeEntities = routeResponseEntity.getRoute();
		}
		gson = new Gson();
		mAdapter = new RouteAdapter(context, routeEntities);
	}

	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_transport);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		tv_order_waybill = (TextView) findViewById(R.id.activity_transport_tv_order_no);
		tv_order_state = (TextView) findViewById(R.id.activity_transport_tv_order_state);
		lv_route = (ListView) findViewById(R.id.activity_transport_lv_route);
		iv_alter_waybill = (ImageView) findViewById(R.id.activity_transport_iv_alter_waybill);
		tv_contact = (TextView) findViewById(R.id.activity_transport_tv_contact);
		tv_telephone = (TextView) findViewById(R.id.activity_transport_tv_telephone);
		tv_address = (TextView) findViewById(R.id.activity_transport_tv_address);
	}

	private void loadView() {
		if (orderEntity != null) {
			// The edit icon stays visible only while the order state equals the
			// order_state_sending string.
			if (!orderEntity.getState().equals(getString(R.string.order_state_sending))) {
				iv_alter_waybill.setVisibility(View.GONE);
			}
			if (type == CUSTOMER_EXPRESS) {
				if (orderEntity.getSend_mail_no() != null) {
					tv_order_waybill.setText(getString(R.string.order_id) + orderEntity.getSend_mail_no());
				}
				tv_contact.setText(orderEntity.getService_center_contact());
				tv_telephone.setText(orderEntity.getService_center_phone());
				// The city is left out when it is null, empty or the literal text "null". For
				// example, province "A", city "null", district "B" and street "C" give "A B C".
				if (orderEntity.getService_center_city() != null && !orderEntity.getService_center_city().equals("") && !orderEntity.getService_center_city().equals("null")) {
					tv_address.setText(orderEntity.getService_center_province() + " " + orderEntity.getService_center_city() + " " + orderEntity.getService_center_district() + " " + orderEntity.getService_center_street());
				} else {
					tv_address.setText(orderEntity.getService_center_province() + " " + orderEntity.getService_center_district() + " " + orderEntity.getService_center_street());
				}
			} else if (type == SERVICE_CENTER_EXPRESS) {
				// For return shipments, the contact and address fields are filled only when a
				// return mail number exists. Otherwise they keep their layout defaults.
				if (orderEntity.getBack_mail_no() != null) {
					tv_order_waybill.setText(getString(R.string.order_id) + orderEntity.getBack_mail_no());
					tv_contact.setText(orderEntity.getCustomer_contact());
					tv_telephone.setText(orderEntity.getCustomer_phone());
					if (orderEntity.getCustomer_city() != null && !orderEntity.getCustomer_city().equals("") && !orderEntity.getCustomer_city().equals("null")) {
						tv_address.setText(orderEntity.getCustomer_province() + " " + orderEntity.getCustomer_city() + " " + orderEntity.getCustomer_district() + " " + orderEntity.getCustomer_street());
					} else {
						tv_address.setText(orderEntity.getCustomer_province() + " " + orderEntity.getCustomer_district() + " " + orderEntity.getCustomer_street());
					}
				}
			}
			tv_order_state.setText(getString(R.string.order_state) + orderEntity.getChinese_state());
		}
		lv_route.setAdapter(mAdapter);
		iv_alter_waybill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TransportActivity.this, WaybillActivity.class);
				intent.putExtra("orderEntity", orderEntity);
				startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
			}
		});
	}

	/**
	 * Expects a JSON object shaped like Body.RouteResponse and maps that inner object to
	 * RouteResponseEntity with Gson.
	 */
	private void getRouteService(String mail_no) {
		WebServiceUtils.getInstance().checkRouteService(mail_no, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
				try {
					if (object != null && object.has("Body")) {
						if (object.getJSONObject("Body") != null) {
							// A missing RouteResponse key throws a JSONException. That exception
							// is caught below, and the list keeps its previous contents.
							routeResponseEntity = gson.fromJson(object.getJSONObject("Body").getJSONObject("RouteResponse").toString(), RouteResponseEntity.class);
							// An empty or null route list leaves the current steps shown instead
							// of clearing them.
							if (routeResponseEntity.getRoute() != null && routeResponseEntity.getRoute().size() > 0) {
								routeEntities = routeResponseEntity.getRoute();
								mAdapter.update(routeEntities);
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked. The waybill from WaybillActivity becomes the send mail
		// number, and the same data is set as this activity's result so its caller also receives
		// the new waybill.
		if (resultCode == Constants.FINISH_ENTER_WAYBILL) {
			String waybill = data.getStringExtra("waybill");
			orderEntity.setSend_mail_no(waybill);
			tv_order_waybill.setText(getString(R.string.order_id) + orderEntity.getSend_mail_no());
			setResult(Constants.FINISH_ENTER_WAYBILL, data);
		}
	}
}
