/*
 * Lets the user enter a product serial number, accept an agreement, and then either store the
 * product locally or go straight to a repair order. The caller passes the category and brand_id
 * extras, and init loads the products already stored under that brand_id. Both action buttons turn
 * on only while the serial field has text and the agreement box is checked. Before adding or
 * submitting, the serial is checked against the products loaded at start, and submitting also
 * requires a positive login value.
 */
package com.dorrovio.ereturn.fix;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.App;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.LoginActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.util.TitlebarUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 数据恢复页面
 */
public class DataRecoveryActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Sent as the "type" extra to RepairOrderActivity by summitOrder.
	 */
	private static final int DIRECT_SUMMIT = 0;
	private EditText et_serial_number;
	private Button btn_summit_fix;
	private Button btn_add_to_area;
	private CheckBox cb_agreement;
	private TextView tv_agreement;
	private String brand_id;
	private String category;
	/**
	 * Reused holder for the single product that summitOrder builds; being an ArrayList, it is
	 * passed to putExtra as a Serializable extra.
	 */
	private ArrayList<ProductEntity> productEntities;
	/**
	 * Products stored under this brand_id, loaded once in init; after init it is never null, only
	 * possibly empty.
	 */
	private List<ProductEntity> savedProductEntities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_recovery);
		// init runs first so fields are ready, and initView must run before loadView because
		// loadView uses the views it finds.
		init() ;
		initTitlebar() ;
		initView() ;
		loadView() ;
	}

	private void init() {
		// The extras are read only when both are present; otherwise category and brand_id stay
		// null and no stored products are loaded.
		if(getIntent().hasExtra("category") && getIntent().hasExtra("brand_id")){
			category = getIntent().getStringExtra("category");
			brand_id = getIntent().getStringExtra("brand_id");
			// LitePal query for the stored ProductEntity rows whose brand_id matches.
			savedProductEntities = DataSupport.where("brand_id = ?", brand_id).find(ProductEntity.class);
		}
		Connector.getDatabase();
		productEntities = new ArrayList<ProductEntity>();
		// Lets hasRepeatProductInArea loop without a null check when the extras were missing.
		if(savedProductEntities == null){
			savedProductEntities = new ArrayList<ProductEntity>();
		}
	}

	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_data_recovery);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		et_serial_number = (EditText) findViewById(R.id.activity_data_recovery_et_serial_number);
		btn_summit_fix = (Button) findViewById(R.id.activity_data_recovery_btn_summit_fix);
		btn_add_to_area = (Button) findViewById(R.id.activity_data_recovery_btn_add_to_fix_area);
		cb_agreement = (CheckBox) findViewById(R.id.activity_data_recovery_cb_had_consent_agreement);
		tv_agreement = (TextView) findViewById(R.id.activity_data_recovery_tv_agreement);
	}

	private void loadView() {
		// Both buttons start disabled until changeButtonState sees serial text and a checked
		// agreement.
		btn_summit_fix.setEnabled(false);
		btn_add_to_area.setEnabled(false);
		btn_add_to_area.setOnClickListener(this);
		btn_summit_fix.setOnClickListener(this);
		et_serial_number.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit to the serial re-evaluates the buttons.
				changeButtonState() ;
			}
		});
		cb_agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				changeButtonState() ;
			}
		});
		SpannableString ss = new SpannableString(getResources().getString(R.string.activity_data_recovery_had_read_agreement));
		// Colours the characters at indexes 9 through 14 (the end is exclusive) blue; the string
		// must be at least 15 characters long, or setSpan throws.
		ss.setSpan(new ForegroundColorSpan(Color.BLUE), 9, 15,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_agreement.setText(ss);
		// Tapping the agreement text goes to onClick, which opens ReadmeActivity.
		tv_agreement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_data_recovery_btn_summit_fix:
			// A login value of zero or less opens LoginActivity instead, and nothing is submitted.
			if(App.getInstance().getLogin() > 0){
				// The duplicate check shows its own toast on a match, and then nothing is
				// submitted.
				if(!hasRepeatProductInArea(et_serial_number.getText().toString())){
					summitOrder();
				}
			}else{
				this.startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.activity_data_recovery_btn_add_to_fix_area:
			// Adding needs no login, only a serial that is not already stored.
			if(!hasRepeatProductInArea(et_serial_number.getText().toString())){
				addToArea() ;
			}
			break;
		case R.id.activity_data_recovery_tv_agreement:
			Intent intent = new Intent(this, ReadmeActivity.class);
			this.startActivity(intent);
			break;

		default:
			break;
		}
		
	}

	/**
	 * Builds the product from the extras and the typed serial; save() reports whether LitePal
	 * stored it, and the page closes only on success.
	 */
	private void addToArea() {
		ProductEntity productEntity = new ProductEntity();
		productEntity.setBrand_id(brand_id);
		productEntity.setSeries_number(et_serial_number.getText().toString());
		productEntity.setCategory(category);
		if(productEntity.save()){
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			this.finish();
		}else{
			Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void changeButtonState() {
		// Example: with text "A1" and the box unchecked, both buttons are off; checking the box
		// turns both on. The two buttons always share one state.
		if(et_serial_number.getText().toString().length()>0 && cb_agreement.isChecked()){
			btn_add_to_area.setEnabled(true);
			btn_summit_fix.setEnabled(true);
		}else{
			btn_add_to_area.setEnabled(false);
			btn_summit_fix.setEnabled(false);
		}
	}
	
	/**
	 * Nothing is saved here; the product only travels to RepairOrderActivity in the intent.
	 */
	private void summitOrder() {
		ProductEntity productEntity = new ProductEntity();
		productEntity.setBrand_id(brand_id);
		productEntity.setSeries_number(et_serial_number.getText().toString());
		productEntity.setCategory(category);
		// Clearing first keeps exactly one product in the list, even if the user comes back and
		// submits again.
		productEntities.clear();
		productEntities.add(productEntity);
		Intent intent = new Intent(this, RepairOrderActivity.class);
		intent.putExtra("brand_id", brand_id);
		intent.putExtra("category", category);
		intent.putExtra("product", productEntities);
		intent.putExtra("type", DIRECT_SUMMIT);
		this.startActivity(intent);
	}
	
	/**
	 * Exact, case-sensitive comparison against the serials loaded in init; the first match shows a
	 * toast and returns true, and an empty list gives false.
	 */
	private boolean hasRepeatProductInArea(String serial_number) {
		for (int i = 0; i < savedProductEntities.size(); i++) {
			if(savedProductEntities.get(i).getSeries_number().equals(serial_number)){
				Toast.makeText(this, R.string.msg_the_product_repeat, Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}
}
