/*
 * Shows the service center address, contact and phone taken from the order passed in the
 * "orderEntity" extra, and leads on to entering a waybill. The finish button starts
 * WaybillActivity with the same order for a result. When that screen reports FINISH_ENTER_WAYBILL,
 * this activity hands the same result code and data back to its own caller and closes, so both
 * screens leave together.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.util.TitlebarUtil;

public class OrderAddressActivity extends BaseActivity {

	private OrderEntity orderEntity;
	
	private TextView tv_address;
	private TextView tv_contact;
	private TextView tv_telephone;
	private Button btn_finished_shipping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_address);
		init();
		initTitlebar();
		initView();
		loadView();
	}
	
	private void init() {
		// Without the extra, orderEntity stays null and loadView leaves the three text views as
		// laid out.
		if((getIntent() != null) && getIntent().hasExtra("orderEntity")){
			orderEntity = (OrderEntity) getIntent().getSerializableExtra("orderEntity");
		}
	}
	
	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_order_address);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
	
	private void initView() {
		tv_address = (TextView) findViewById(R.id.activity_order_address_tv_address);
		tv_contact = (TextView) findViewById(R.id.activity_order_address_tv_contact);
		tv_telephone = (TextView) findViewById(R.id.activity_order_address_tv_telephone);
		btn_finished_shipping = (Button) findViewById(R.id.activity_order_address_btn_finished_shipping);
	}
	
	private void loadView() {
		
		if(orderEntity != null){
			// The city part is left out when it is null, empty or the literal text "null";
			// province "A", district "B", street "C" give "A B C", and with city "X" the text
			// becomes "A X B C".
			if(orderEntity.getService_center_city() == null || orderEntity.getService_center_city().equals("") || orderEntity.getService_center_city().equals("null")){
				tv_address.setText(orderEntity.getService_center_province()  + " "
						+ orderEntity.getService_center_district() + " "
						+ orderEntity.getService_center_street());
			}else{
				tv_address.setText(orderEntity.getService_center_province()  + " "
						+ orderEntity.getService_center_city() + " "
						+ orderEntity.getService_center_district() + " "
						+ orderEntity.getService_center_street());
			}
			
			tv_contact.setText(orderEntity.getService_center_contact());
			tv_telephone.setText(orderEntity.getService_center_phone());
		}
		
		// The listener is attached whether or not an order was received; the order is forwarded as
		// is to the waybill screen.
		btn_finished_shipping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent intent = new Intent(OrderAddressActivity.this, WaybillActivity.class);
					intent.putExtra("orderEntity", orderEntity);
					startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
			}
		});
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//退出自己
		if(resultCode == Constants.FINISH_ENTER_WAYBILL){
			setResult(Constants.FINISH_ENTER_WAYBILL, data);
			finish();
		}
	
	}

}
