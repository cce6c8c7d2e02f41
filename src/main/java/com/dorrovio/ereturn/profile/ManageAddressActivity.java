/*
 * Lists addresses in one of three modes given by the launching Intent's "type" extra: managing the
 * user's own addresses, picking one of them, or picking a service centre of a brand. init builds
 * the list and adapter, and loadView wires the clicks and calls loadList, which fetches from
 * WebServiceUtils and hands the parsed list to the adapter. In manage mode a tap opens
 * EditAddressActivity, and a successful edit reloads the list; in either picking mode a tap
 * returns the chosen AddressEntity under the "address" extra with RESULT_OK. Adding and long-press
 * deletion are offered in every mode but the service-centre one.
 */
package com.dorrovio.ereturn.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.adapter.AddressAdapter;
import com.dorrovio.ereturn.profile.entity.AddressEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 资料
 * 
 * 地址管理：我的地址（管理或选择）及服务中心地址（选择）
 */
public class ManageAddressActivity extends BaseActivity {

	private Context context;
	//页面类型 1 管理我的地址 2 选择我的地址 3 选择服务中心地址（需要 brand_id）
	private int type;
	/**
	 * Values of type; init falls back to MANAGE_ADDRESS when the Intent has no "type" extra.
	 */
	private static final int MANAGE_ADDRESS = 1;
	private static final int USER_ADDRESS = 2;
	private static final int SERVICE_CENTER_ADDRESS = 3;
	/**
	 * EditAddressActivity's page types, also used as request codes; it returns the same value as
	 * its result code on success.
	 */
	private static final int EDIT_ADDRESS = 1;
	/**
	 * Shares the value 2 with USER_ADDRESS, but it is only ever compared with request and result
	 * codes, never with type.
	 */
	private static final int ADD_ADDRESS = 2;

	/**
	 * Used only in service-centre mode, where it is passed to getServiceCenters as is, including
	 * null when the extra is absent.
	 */
	private String brand_id;
	/**
	 * Shared with mAdapter by reference, so a row position indexes this list.
	 */
	private ArrayList<AddressEntity> addressEntities;
	private AddressAdapter mAdapter;
	private Gson gson;
	/**
	 * Built once in init so Gson can produce an ArrayList of AddressEntity despite type erasure.
	 */
	private Type listType;

	//控件
	private ListView lv_address;
	private TextView tv_empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_address);
		init();
		initTitlebar();
		initView();
		loadView();
	}

	/**
	 * 初始化方法需要的对象
	 */
	private void init() {
		context = this;
		type = getIntent().getIntExtra("type", MANAGE_ADDRESS);
		brand_id = getIntent().getStringExtra("brand_id");
		gson = new Gson();
		listType = new TypeToken<ArrayList<AddressEntity>>() {
		}.getType();
		addressEntities = new ArrayList<AddressEntity>();
		// The adapter starts with the same list object that the field holds.
		mAdapter = new AddressAdapter(context, addressEntities);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitlebar() {
		TitlebarUtil.setTitle(this, R.string.title_activity_manage_address);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//服务中心地址不能新增
		if (type != SERVICE_CENTER_ADDRESS) {
			// Shown in both own-address modes, so a user picking an address can also add one; a
			// successful add reloads the list.
			TitlebarUtil.setRightTextView(this, R.string.add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, EditAddressActivity.class);
					intent.putExtra("type", ADD_ADDRESS);
					// ADD_ADDRESS is both the page type for EditAddressActivity and the request
					// code.
					startActivityForResult(intent, ADD_ADDRESS);
				}
			});
		}
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		lv_address = (ListView) findViewById(R.id.activity_manage_address_lv_address);
		tv_empty = (TextView) findViewById(R.id.activity_manage_address_tv_empty);
	}

	/**
	 * 加载方法
	 */
	private void loadView() {
		lv_address.setAdapter(mAdapter);
		// The empty view shows whenever the list has no rows, including before the first load
		// finishes and after a failed one.
		lv_address.setEmptyView(tv_empty);
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// AddressEntity is Serializable, so the chosen row travels whole in the Intent.
				intent.putExtra("address", addressEntities.get(position));
				if (type == MANAGE_ADDRESS) {
					//编辑地址
					intent.putExtra("type", EDIT_ADDRESS);
					intent.setClass(context, EditAddressActivity.class);
					startActivityForResult(intent, EDIT_ADDRESS);
				} else {
					//把选中的地址返回
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		//服务中心地址不能删除
		if (type != SERVICE_CENTER_ADDRESS) {
			lv_address.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showDeleteDialog(addressEntities.get(position));
					// Returning true consumes the long press, so it does not also count as a
					// normal tap.
					return true;
				}
			});
		}
		loadList();
	}

	/**
	 * 获取地址列表：我的地址或品牌的服务中心
	 */
	private void loadList() {
		// Without a network it returns before showing the dialog, so the list keeps what it had
		// and this method shows no message.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			return;
		}
		DialogTools.showWaittingDialog(context);
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				try {
					// Only status true replaces the list; a false or missing status leaves the old
					// rows shown without a message.
					if (response.has("status") && response.getBoolean("status")) {
						// The field is reassigned to the new list, and that same list is passed to
						// mAdapter.update, so click positions keep indexing the list the adapter
						// was given.
						addressEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
						mAdapter.update(addressEntities);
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
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
			}
		};
		// Service-centre mode queries by brand; both own-address modes fetch the user's receive
		// addresses.
		if (type == SERVICE_CENTER_ADDRESS) {
			WebServiceUtils.getInstance().getServiceCenters(brand_id, handler);
		} else {
			WebServiceUtils.getInstance().getReceiveAddresses(handler);
		}
	}

	/**
	 * 删除前确认
	 */
	private void showDeleteDialog(final AddressEntity addressEntity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.dialog_are_you_sure_delete_address);
		builder.setTitle(R.string.tips);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The confirm dialog is dismissed first; with no network, nothing further happens.
				// The waiting dialog opened here is closed in deleteAddress's callbacks.
				if (NetworkUtil.isNetworkAvailable(context)) {
					DialogTools.showWaittingDialog(context);
					deleteAddress(addressEntity);
				}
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
	 * 删除地址
	 */
	private void deleteAddress(final AddressEntity addressEntity) {
		// Deletes by the entity's id and, on success, removes that same object from the adapter
		// instead of reloading the list.
		WebServiceUtils.getInstance().deleteAddress(addressEntity.getId(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DialogTools.closeWaittingDialog();
				try {
					if (response.has("status") && response.getBoolean("status")) {
						mAdapter.remove(addressEntity);
					} else {
						Toast.makeText(context, R.string.msg_delete_fail, Toast.LENGTH_SHORT).show();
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
				Toast.makeText(context, R.string.msg_delete_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				DialogTools.closeWaittingDialog();
				Toast.makeText(context, R.string.msg_delete_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//EditAddressActivity 新增或修改成功后返回 ADD_ADDRESS / EDIT_ADDRESS，重新加载列表
		if (resultCode == ADD_ADDRESS || resultCode == EDIT_ADDRESS) {
			loadList();
		}
	}
}
