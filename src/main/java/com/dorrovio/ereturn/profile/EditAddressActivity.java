/*
 * Screen for adding a new address or editing an existing one (contact, telephone, region, street,
 * default flag), chosen by the intent's "type" extra: 1 edits, and 2, the value used when the
 * extra is missing, adds. onCreate runs init, initTitlebar, initView and loadView in that order:
 * init reads the type and entity, initView binds the widgets, and loadView fills them and attaches
 * listeners, so the widgets must exist before loadView runs. The region comes from
 * PickAddressActivity and returns through onNewIntent, which sets the region text and
 * districtCode. In edit mode, text changes and checkbox toggles call changeButtonState, which
 * compares the widgets with the loaded values through isInfoChange. Submit runs checkInfo, then
 * addAddress or editAddress, which finish with setResult when the server's "status" is true.
 */
package com.dorrovio.ereturn.profile;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.HttpUtils;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.entity.AddressEntity;
import com.dorrovio.ereturn.util.DataCheckUtil;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.MyLocation;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资料
 * 
 * 编辑或新增地址
 */
public class EditAddressActivity extends BaseActivity implements TextWatcher{

	private Context context;
	//页面类型 1 编辑 2 新增
	private int type;
	/**
	 * These two values are also the result codes passed to setResult after a successful save, so
	 * the caller can tell an add from an edit.
	 */
	private static int EDIT_ADDRESS = 1;
	private static int ADD_ADDRESS = 2;
	
	/**
	 * Set only in edit mode, from the intent's "address" extra.
	 */
	private AddressEntity addressEntity;
	
	/**
	 * Values loaded from addressEntity in edit mode, which isInfoChange compares against the
	 * widgets. They stay null in add mode and for empty entity fields, and String.equals(null) is
	 * false, so such a field always counts as changed.
	 */
	private String s_contact;
	private String s_telephone;
	private String s_region;
	/**
	 * District code sent to the server. It comes from the entity in edit mode or from the picker's
	 * "districtCode" extra, and checkInfo refuses to submit while it is null or empty.
	 */
	private String districtCode;
	private String s_address;
	
	/**
	 * Snapshot of the three text fields, taken in onPause and written back in onResume.
	 */
	private String temp_contact;
	private String temp_telephone;
	private String temp_address;
	
	/**
	 * Identifies the record for editAddress; only set in edit mode.
	 */
	private String address_id;
	
	//控件
	private TextView tv_region;
	private Button btn_summit;
	private CheckBox cb_defalut_address;
	private EditText et_name;
	private EditText et_telephone;
	private EditText et_address;
	
	
	
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Sent to the server as the string "true" or "false", not a boolean; the checkbox listener
	 * keeps it in step with the box.
	 */
	private String isDefaultAddress = "false";
	
	/**
	 * Location callback: takes the fix, shows a toast, then asks a reverse-geocoding web service
	 * for the address and reads province and city from result.address_component. JSON errors are
	 * only printed.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			final double lng = location.getLongitude();
			final double lat = location.getLatitude();
            Toast.makeText(getApplicationContext(), "Got Location", Toast.LENGTH_LONG).show();          
            
            // The query puts latitude first, then longitude, separated by a comma.
            HttpUtils.getInstance().httpGet("http://apis.map.qq.com/ws/geocoder/v1/?location=" + lat + "," + lng + "&key=YOUR_MAP_API_KEY", new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					
					JSONObject result;
					try {
						result = response.getJSONObject("result");
						JSONObject address_componet = result.getJSONObject("address_component");
						String province = address_componet.getString("province");
						String city = address_componet.getString("city");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				}
            	
            });
            
            
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);
		
		// The order matters: loadView reads the type set by init and the widgets bound by
		// initView.
		init();
		
		initTitlebar();
		
		initView();
		
		loadView();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume the snapshots are still null, and empty snapshots are skipped, so
		// the text loadView set is not cleared.
		if (temp_contact != null && !temp_contact.equals("")) {
			et_name.setText(temp_contact);
		}
		
		if (temp_telephone != null && !temp_telephone.equals("")) {
			et_telephone.setText(temp_telephone);
		}
		
		if (temp_address != null && !temp_address.equals("")) {
			et_address.setText(temp_address);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The picker hands back the region by relaunching this activity with an "ok" extra. The
		// names are joined with no separator, so province "A", city "B" and county "C" show as
		// "ABC", and any missing name is left out. districtCode keeps its old value when that
		// extra is absent.
		if (intent.hasExtra("ok")) {
			StringBuffer sb = new StringBuffer();
			if (intent.hasExtra("provinceName")) {
				sb.append(intent.getStringExtra("provinceName"));
			}
			if (intent.hasExtra("cityName")) {
				sb.append(intent.getStringExtra("cityName"));
			}
			if (intent.hasExtra("countyName")) {
				sb.append(intent.getStringExtra("countyName"));
			}
			if (intent.hasExtra("districtCode")) {
				districtCode = intent.getStringExtra("districtCode");
			}
			tv_region.setText(sb.toString());
			// Re-evaluates the submit button against the new region.
			changeButtonState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	
		// Saved here so that onResume can put the typed text back.
		temp_contact = et_name.getText().toString();
		temp_telephone = et_telephone.getText().toString();
		temp_address = et_address.getText().toString();
	}

	/**
	 * 初始化方法需要的对象
	 */
	private void init(){
		context = this;
		// A missing extra falls back to add mode.
		type = getIntent().getIntExtra("type", ADD_ADDRESS);
		if (type == EDIT_ADDRESS) {
			addressEntity = (AddressEntity) getIntent().getSerializableExtra("address");
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitlebar() {
		if (type == EDIT_ADDRESS) {
			TitlebarUtil.setTitle(this, R.string.title_activity_edit_address);
		}else if (type == ADD_ADDRESS) {
			TitlebarUtil.setTitle(this, R.string.title_activity_add_address);
		}
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * 初始化组件
	 */
	private void initView(){
		tv_region = (TextView) findViewById(R.id.activity_edit_address_tv_region);
		btn_summit = (Button) findViewById(R.id.activity_edit_address_btn_summit);
		et_name = (EditText) findViewById(R.id.activity_edit_address_et_name);
		et_telephone = (EditText) findViewById(R.id.activity_edit_address_et_telephone);
		et_address = (EditText) findViewById(R.id.activity_edit_address_et_address);
		
		cb_defalut_address = (CheckBox) findViewById(R.id.activity_edit_address_cb_is_set_default_address);
	}
	
	/**
	 * 加载方法
	 */
	private void loadView(){
		//判断是否为编辑，如果是编辑，就加载修改的数据
		if (type == EDIT_ADDRESS) {
			// The button starts disabled in edit mode; changeButtonState enables it once something
			// differs from the loaded address.
			btn_summit.setEnabled(false);
			if (addressEntity.getId() != null) {
				address_id = addressEntity.getId();
			}
			if (addressEntity.getContact() != null && !addressEntity.getContact().equals("")) {
				s_contact = addressEntity.getContact();
				et_name.setText(s_contact);
				// Puts the cursor after the loaded name.
				et_name.setSelection(s_contact.length());
			}
			if (addressEntity.getTelephone() != null && !addressEntity.getTelephone().equals("")) {
				s_telephone = addressEntity.getTelephone();
				et_telephone.setText(s_telephone);
			}
			if (addressEntity.getStreet() != null && !addressEntity.getStreet().equals("")) {
				s_address = addressEntity.getStreet();
				et_address.setText(s_address);
			}
			
			//这个是显示的地址
			if ( addressEntity.getProvince_name() != null && addressEntity.getDistrict_name() != null) {
				String cityName ="";
				// A missing, empty or literal "null" city becomes "", so the region reads province
				// + district. For example, province "A", city "null" and district "B" give "AB".
				// s_region stores the same text, so isInfoChange sees no change until the region
				// is picked again.
				if (addressEntity.getCity_name() != null && !addressEntity.getCity_name().equals("") && !addressEntity.getCity_name().equals("null")) {
					cityName = addressEntity.getCity_name();
				}
				s_region = addressEntity.getProvince_name()+cityName+addressEntity.getDistrict_name();
				districtCode = addressEntity.getDistrict_code();
				tv_region.setText(s_region);
			}
			
			//勾选默认地址
			if (addressEntity.getIs_default() != null) {
				if (addressEntity.getIs_default().equals("true")) {
					isDefaultAddress = "true";
					cb_defalut_address.setChecked(true);
					// The box is disabled, so a current default address cannot be unset here.
					cb_defalut_address.setEnabled(false);
				}else if (addressEntity.getIs_default().equals("false")) {
					isDefaultAddress = "false";
					cb_defalut_address.setChecked(false);
				}
			}
		}
		
		// Listeners are attached only after the fields are filled, so filling them does not call
		// afterTextChanged.
		et_name.addTextChangedListener(this);
		et_telephone.addTextChangedListener(this);
		et_address.addTextChangedListener(this);
		tv_region.addTextChangedListener(this);
		
		//跳转到省市县
		tv_region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PickAddressActivity.class);
				startActivity(intent);
			}
		});
		
		// Nothing happens unless checkInfo passes and a network is available. The waiting dialog
		// shown here is closed by the response handlers.
		btn_summit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//先要判断输入框的内容是否合法！
				//判断是否为编辑状态
				if (checkInfo() && NetworkUtil.isNetworkAvailable(context)) {
					DialogTools.showWaittingDialog(context);
					if (type == EDIT_ADDRESS) {
						editAddress();
					}else if(type == ADD_ADDRESS) {
						addAddress();
					}
				}
			}
		});
		
		// changeButtonState runs before isDefaultAddress is updated. This order is harmless
		// because isInfoChange reads the checkbox, not the string.
		cb_defalut_address.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//更新确定按钮状态
				changeButtonState();
				if (isChecked == true) {
					isDefaultAddress = "true";
				}else{
					isDefaultAddress = "false";
				}
			}
		});
	}
	
	/**
	 * 添加新地址
	 */
	private void addAddress(){
		// Sends the current widget text, not the s_ fields. On a true "status" it returns result
		// code 2 and finishes. Any other reply closes the dialog and leaves the screen open with
		// no message.
		WebServiceUtils.getInstance().addAddress(districtCode, et_telephone.getText().toString(), et_name.getText().toString(), et_address.getText().toString(), isDefaultAddress, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				if (response != null) {
					try {
						if (response.has("status") && response.getBoolean("status")) {
							//添加成功
							Toast.makeText(EditAddressActivity.this, R.string.msg_add_success, Toast.LENGTH_SHORT).show();
							EditAddressActivity.this.setResult(ADD_ADDRESS);
							EditAddressActivity.this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Both failure overloads, for JSON and for plain-text error bodies, close the dialog
			// and show the same message.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				//请求出错啦
				DialogTools.closeWaittingDialog();
				Toast.makeText(EditAddressActivity.this, R.string.msg_add_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
				Toast.makeText(EditAddressActivity.this, R.string.msg_add_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * 资料修改
	 */
	private void editAddress() {
		// Same flow as addAddress, but it also sends address_id and returns result code 1.
		WebServiceUtils.getInstance().editAddress(address_id, districtCode, et_telephone.getText().toString(), et_name.getText().toString(), et_address.getText().toString(), isDefaultAddress, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				if (response != null) {
					try {
						if (response.has("status") && response.getBoolean("status")) {
							//修改成功
							Toast.makeText(EditAddressActivity.this, R.string.msg_change_success, Toast.LENGTH_SHORT).show();
							EditAddressActivity.this.setResult(EDIT_ADDRESS);
							EditAddressActivity.this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				DialogTools.closeWaittingDialog();
				//修改失败啦
				Toast.makeText(EditAddressActivity.this, R.string.msg_change_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
				//修改失败啦
				Toast.makeText(EditAddressActivity.this, R.string.msg_change_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 检查信息　提交之前要检查输入框内容
	 */
	private boolean checkInfo() {
		// Fields are checked in this order: name, phone present, phone format, region with
		// districtCode, street. Only the first failure gets an error mark and a toast, and the
		// method returns true only when every check passes.
		boolean result = false;
		
		if (et_name.getText().toString() == null || et_name.getText().toString().equals("")) {
			et_name.setError(getString(R.string.msg_enter_the_name));
			Toast.makeText(this, R.string.msg_enter_the_name, Toast.LENGTH_SHORT).show();
		}else if(et_telephone.getText().toString() == null || et_telephone.getText().toString().equals("")){
			et_telephone.setError(getString(R.string.msg_enter_the_phone_number));
			Toast.makeText(this, R.string.msg_enter_the_phone_number, Toast.LENGTH_SHORT).show();
		}else if (!DataCheckUtil.isPhoneNumberValid(et_telephone.getText().toString())) {
			et_telephone.setError(getString(R.string.msg_malformed_phone_number));
			Toast.makeText(this, R.string.msg_malformed_phone_number, Toast.LENGTH_SHORT).show();
		}else if(tv_region.getText().toString() == null || tv_region.getText().toString().equals("") || districtCode == null || districtCode.equals("")){
			tv_region.setError(getString(R.string.msg_select_region));
			Toast.makeText(this, R.string.msg_select_region, Toast.LENGTH_SHORT).show();
		}else if(et_address.getText().toString() == null || et_address.getText().toString().equals("")){
			et_address.setError(getString(R.string.msg_enter_the_address));
			Toast.makeText(this, R.string.msg_enter_the_address, Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}	
		
		return result;
	}
	
	/**
	 * 判断资料是否有变更
	 */
	private boolean isInfoChange(){
		// True when any field differs from what loadView loaded. The checkbox counts as changed
		// when it is checked and the entity said "false", or unchecked and the entity said "true".
		// For example, entity "false" with the box checked gives true. Any other is_default value
		// never makes the checkbox count as changed.
		return !et_name.getText().toString().equals(s_contact)
				|| !et_telephone.getText().toString().equals(s_telephone)
				|| !tv_region.getText().toString().equals(s_region)
				|| !et_address.getText().toString().equals(s_address)
				|| (cb_defalut_address.isChecked() ? "false".equals(addressEntity.getIs_default()) : "true".equals(addressEntity.getIs_default()));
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
		//编辑状态下，文本变化后更新按钮状态
		if (type == EDIT_ADDRESS) {
			// Only edit mode tracks changes; in add mode the button stays enabled and checkInfo
			// gates the submit.
			changeButtonState();
		}
	}
	
	/**
	 * 改变button，更改按钮状态
	 */
	public void changeButtonState(){
		//需要对照喔，找到区别
		if (isInfoChange()) {
			// Enabled only while the form differs from the loaded address.
			btn_summit.setEnabled(true);
		}else{
			btn_summit.setEnabled(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
