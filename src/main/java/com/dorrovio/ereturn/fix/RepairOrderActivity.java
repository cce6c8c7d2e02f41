/*
 * Builds a repair or recovery order from the products passed in the launching intent and two
 * addresses, fetches the shipping fee, and submits the order. On resume, the customer address is
 * filled from the first entry of the server's address list. Both the customer address and the
 * service-center address can be replaced through ManageAddressActivity results. Each change to
 * either displayed address clears the cached fee and refetches it when both contacts are shown and
 * a network is up. Submit reuses a positive fee or fetches one first and then creates the order;
 * on success the user returns to MainActivity and, in the after-add flow, the submitted products
 * are deleted from the local LitePal store.
 */
package com.dorrovio.ereturn.fix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.MainActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.area.ProductAdapter;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.ManageAddressActivity;
import com.dorrovio.ereturn.profile.entity.AddressEntity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.util.TitlebarUtil;
import com.dorrovio.ereturn.view.ListViewForScrollView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.litepal.crud.DataSupport;

/**
 * 回收或维修订单界面
 */
public class RepairOrderActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * Set to this activity in init and handed to the adapter and the waiting dialog.
     */
    private Context context;
    /**
     * One Intent is reused for both address pickers; each launch overwrites the same "type" and
     * "brand_id" extras before starting.
     */
    private Intent intent;
    /**
     * Each of these two codes is both the request code matched in onActivityResult and the "type"
     * extra sent to ManageAddressActivity.
     */
    private static final int USER_ADDRESS = 2;
    private static final int SERVICE_CENTER_ADDRESS = 3;
    /**
     * Values of the incoming "type" extra. DIRECT_SUMMIT is also the default when the extra is
     * absent, and only SUMMIT_AFTER_ADD leads to deleting local product rows after a successful
     * order.
     */
    private static final int DIRECT_SUMMIT = 0;
    private static final int SUMMIT_AFTER_ADD = 1;

    private LinearLayout ll_receiver, ll_shipper;
    private TextView tv_customer_contact, tv_customer_telephone, tv_customer_address;
    private TextView tv_service_center_contact, tv_service_center_telephone, tv_service_center_address;
    private TextView tv_express_fee;
    private EditText et_memo;
    private Button btn_summit;

    private ArrayList<AddressEntity> addressEntities;
    private AddressEntity customerAddressEntity, serviceCenterAddressEntity;
    private ArrayList<ProductEntity> productEntities;
    private Gson gson;
    private Type listType;
    /**
     * Shipping fee from the server, where -1 means not fetched yet or cleared by an address
     * change. Submit reuses it only when it is above zero, so a stored fee of 0 is fetched again
     * on submit.
     */
    private long express_fee = -1;
    private String brand_id, category;
    private int type;
    private ListViewForScrollView mListView;
    private ProductAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_order);
        // The order matters: init creates the adapter and reads the extras, initView finds the
        // views, and loadView then attaches the adapter and listeners to them.
        init();
        initTitlebar();
        initView();
        loadView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads the default address only while none is chosen. A picker result is handled before
        // onResume, so a chosen address is not overwritten by the first server entry.
        if (customerAddressEntity == null) {
            getAddress();
        }
    }

    /**
     * 初始化activity各个属性
     */
    private void init() {
        context = this;
        gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // AddressEntity objects for the list instead of untyped maps.
        listType = new TypeToken<ArrayList<AddressEntity>>() {
        }.getType();

        // Products, brand, category and type are read, and the adapter created, only when a
        // "product" extra is present; otherwise they keep their defaults.
        if (getIntent().hasExtra("product")) {
            productEntities = (ArrayList<ProductEntity>) getIntent().getSerializableExtra("product");
            brand_id = getIntent().getStringExtra("brand_id");
            category = getIntent().getStringExtra("category");
            type = getIntent().getIntExtra("type", DIRECT_SUMMIT);

            mAdapter = new ProductAdapter(context, productEntities, false);
        }

        intent = new Intent();
    }

    private void initTitlebar() {
        TitlebarUtil.setTitle(this, R.string.title_activity_repair_order);
        // The left title-bar button simply finishes this screen, with no result set.
        TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        // ll_shipper wraps the customer block and ll_receiver the service-center block; onClick
        // tells them apart by these view ids.
        ll_shipper = (LinearLayout) findViewById(R.id.activity_repair_order_ll_customer);
        ll_receiver = (LinearLayout) findViewById(R.id.activity_repair_order_ll_service_center);
        btn_summit = (Button) findViewById(R.id.activity_repair_order_btn_summit);
        mListView = (ListViewForScrollView) findViewById(R.id.activity_repair_lv);

        tv_customer_contact = (TextView) findViewById(R.id.activity_repair_order_tv_customer_contact);
        tv_customer_telephone = (TextView) findViewById(R.id.activity_repair_order_tv_customer_telephone);
        tv_customer_address = (TextView) findViewById(R.id.activity_repair_order_tv_customer_address);
        tv_service_center_contact = (TextView) findViewById(R.id.activity_repair_order_tv_service_center_contact);
        tv_service_center_telephone = (TextView) findViewById(R.id.activity_repair_order_tv_service_center_telephone);
        tv_service_center_address = (TextView) findViewById(R.id.activity_repair_order_tv_service_center_address);
        tv_express_fee = (TextView) findViewById(R.id.activity_repair_order_tv_express_fee);

        et_memo = (EditText) findViewById(R.id.activity_repair_order_et_memo);

    }

    private void loadView() {
        mListView.setAdapter(mAdapter);

        btn_summit.setOnClickListener(this);
        ll_shipper.setOnClickListener(this);
        ll_receiver.setOnClickListener(this);

        // Watching both address views makes every address change, from the picker or from the
        // default load, reset the fee and possibly refetch it in afterTextChanged.
        tv_customer_address.addTextChangedListener(this);
        tv_service_center_address.addTextChangedListener(this);
    }

    /**
     * Returns true only when both addresses are chosen. Otherwise it toasts a prompt for the first
     * missing one, checking the customer address before the service center.
     */
    private boolean checkInfo() {
        boolean isCorrect = false;
        if (customerAddressEntity == null) {
            Toast.makeText(this, R.string.msg_please_selete_your_address, Toast.LENGTH_SHORT).show();
        } else if (serviceCenterAddressEntity == null) {
            Toast.makeText(this, R.string.msg_please_selete_service_center_address, Toast.LENGTH_SHORT).show();
        } else {
            isCorrect = true;
        }

        return isCorrect;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_repair_order_ll_customer:
                intent.setClass(this, ManageAddressActivity.class);
                intent.putExtra("type", USER_ADDRESS);
                intent.putExtra("brand_id", brand_id);
                startActivityForResult(intent, USER_ADDRESS);
                break;
            case R.id.activity_repair_order_ll_service_center:
                intent.setClass(this, ManageAddressActivity.class);
                intent.putExtra("type", SERVICE_CENTER_ADDRESS);
                intent.putExtra("brand_id", brand_id);
                startActivityForResult(intent, SERVICE_CENTER_ADDRESS);
                break;
            case R.id.activity_repair_order_btn_summit:
                // With both addresses set, a cached fee such as 15 goes straight to createOrder
                // behind a waiting dialog, while -1 or 0 takes the fetch-first path.
                if (checkInfo()) {
                    if (express_fee > 0) {
                        DialogTools.showWaittingDialog(context);
                        createOrder();
                    } else {
                        // Passing true makes the fee callback create the order itself. On that
                        // path the order is sent with whatever fee the server returned, including
                        // 0.
                        getExpressFee(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or any result other than RESULT_OK, leaves the current address and
        // its display untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case USER_ADDRESS:
                    // Contact and phone are set before the address line, so when the address view
                    // fires afterTextChanged, the contact check already sees this side filled.
                    customerAddressEntity = (AddressEntity) data.getExtras().getSerializable("address");

                    tv_customer_contact.setText(customerAddressEntity.getContact());
                    tv_customer_telephone.setText(customerAddressEntity.getTelephone());
                    // A null city is dropped and a present one gets a trailing space. With
                    // province P, district D and street S, the line reads "P D S", or "P C D S"
                    // when the city is C.
                    String customer_city_name = customerAddressEntity.getCity_name();
                    if (customer_city_name == null) {
                        customer_city_name = "";
                    } else {
                        customer_city_name = customer_city_name + " ";
                    }
                    tv_customer_address.setText(customerAddressEntity.getProvince_name() + " " + customer_city_name
                            + customerAddressEntity.getDistrict_name() + " " + customerAddressEntity.getStreet());
                    break;
                case SERVICE_CENTER_ADDRESS:
                    // Same "address" key and display rules as the customer branch, read straight
                    // from the result intent.
                    serviceCenterAddressEntity = (AddressEntity) data.getSerializableExtra("address");

                    tv_service_center_contact.setText(serviceCenterAddressEntity.getContact());
                    tv_service_center_telephone.setText(serviceCenterAddressEntity.getTelephone());
                    String service_center_city_name = serviceCenterAddressEntity.getCity_name();
                    if (service_center_city_name == null) {
                        service_center_city_name = "";
                    } else {
                        service_center_city_name = service_center_city_name + " ";
                    }
                    tv_service_center_address.setText(serviceCenterAddressEntity.getProvince_name() + " "
                            + service_center_city_name + serviceCenterAddressEntity.getDistrict_name() + " "
                            + serviceCenterAddressEntity.getStreet());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 生成订单
     */
    private void createOrder() {
        // The brand picks the order type: "maintain" for the Seagate constant, "recovery" for data
        // recovery, and otherwise it stays null.
        String order_type = null;
        if (brand_id.equals(Constants.seagate)) {
            order_type = "maintain";
        } else if (brand_id.equals(Constants.data_recovery)) {
            order_type = "recovery";
        }

        // Sends both address ids, the fee as a decimal string, the memo text and the comma-joined
        // product list. The waiting dialog opened by the caller is closed in both callbacks.
        WebServiceUtils
                .getInstance()
                .createOrder(serviceCenterAddressEntity.getId(), customerAddressEntity.getId(), express_fee + "",
                        et_memo.getText().toString(), getProductList(productEntities), order_type,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                                                  org.json.JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                DialogTools.closeWaittingDialog();
                                if (response != null) {
                                    try {
                                        // Only a present and true "status" counts as success. Any
                                        // other reply just closes the dialog and leaves the user
                                        // on this screen.
                                        if (response.has("status") && response.getBoolean("status")) {
                                            Intent intent = new Intent(RepairOrderActivity.this, MainActivity.class);
                                            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities
                                            // above an existing MainActivity in the task, this one
                                            // included, so the user lands back there.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);

                                            // Only the after-add flow removes rows, each by the id
                                            // of a product received in the intent, after
                                            // MainActivity has been started.
                                            if (type == SUMMIT_AFTER_ADD) {
                                                // 从本地数据库删除已提交的产品
                                                for (int i = 0; i < productEntities.size(); i++) {
                                                    DataSupport.delete(ProductEntity.class, productEntities.get(i)
                                                            .getId());
                                                }
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                                                  String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                DialogTools.closeWaittingDialog();
                            }

                        });
    }

    /**
     * Joins one identifier per product with commas and no trailing comma: unique_id for the
     * Seagate brand, series_number for data recovery. For three Seagate products with ids a, b and
     * c the result is "a,b,c". A brand matching neither constant appends nothing.
     */
    private String getProductList(ArrayList<ProductEntity> productEntities) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < productEntities.size(); i++) {
            if (i == 0) {
                if (brand_id.equals(Constants.seagate)) {
                    sb.append(productEntities.get(i).getUnique_id());
                } else if (brand_id.equals(Constants.data_recovery)) {
                    sb.append(productEntities.get(i).getSeries_number());
                }
            } else {
                if (brand_id.equals(Constants.seagate)) {
                    sb.append("," + productEntities.get(i).getUnique_id());
                } else if (brand_id.equals(Constants.data_recovery)) {
                    sb.append("," + productEntities.get(i).getSeries_number());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Requests the fee between the two chosen addresses for the current product list. The flag
     * decides whether a successful fetch goes straight on to createOrder.
     */
    private void getExpressFee(final boolean isSumitAfterGetExpressFee) {
        WebServiceUtils.getInstance().getExpressFee(serviceCenterAddressEntity.getId(), customerAddressEntity.getId(),
                getProductList(productEntities), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                                          org.json.JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        DialogTools.closeWaittingDialog();

                        try {
                            if (response.getBoolean("status")) {
                                // Caching the fee lets the next submit skip this request. It is
                                // shown after the RMB string resource, so a fee of 12 displays as
                                // that prefix followed by 12.
                                express_fee = response.getLong("fee");
                                tv_express_fee.setText(getString(R.string.RMB) + express_fee);
                                if (isSumitAfterGetExpressFee) {
                                    // A new waiting dialog covers the order request, because the
                                    // dialog for the fee request was closed at the top of this
                                    // callback.
                                    DialogTools.showWaittingDialog(RepairOrderActivity.this);
                                    createOrder();
                                }
                            } else {
                                // On a false status the server's "error" text is shown, and
                                // express_fee stays unset, so submit asks again.
                                Toast.makeText(RepairOrderActivity.this, response.getString("error"), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        DialogTools.closeWaittingDialog();
                    }
                });
    }

    /**
     * 获取用户地址信息列表
     */
    private void getAddress() {
        // Takes the first entry of the returned "data" array as the customer address. An empty
        // list leaves it null, so the next onResume asks again.
        WebServiceUtils.getInstance().getReceiveAddresses(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.has("status") && response.getBoolean("status")) {
                        addressEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
                        if (addressEntities != null && addressEntities.size() > 0) {
                            customerAddressEntity = addressEntities.get(0);

                            tv_customer_contact.setText(customerAddressEntity.getContact());
                            tv_customer_telephone.setText(customerAddressEntity.getTelephone());
                            String customer_city_name = customerAddressEntity.getCity_name();
                            if (customer_city_name == null) {
                                customer_city_name = "";
                            } else {
                                customer_city_name = customer_city_name + " ";
                            }
                            // Setting this text fires afterTextChanged, which fetches the fee only
                            // once a service-center contact is shown as well.
                            tv_customer_address.setText(customerAddressEntity.getProvince_name() + " "
                                    + customer_city_name + customerAddressEntity.getDistrict_name() + " "
                                    + customerAddressEntity.getStreet());

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The before and on hooks are required by TextWatcher but do nothing; only afterTextChanged
     * acts.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A fee belongs to the addresses it was fetched for.
        express_fee = -1;
        // 两端联系人都已填写时重新计算快递费
        if (tv_customer_contact.getText().toString() != null
                && !tv_customer_contact.getText().toString().equals("")
                && tv_service_center_contact.getText().toString() != null
                && !tv_service_center_contact.getText().toString().equals("")) {
            // Without a network the fee is not recomputed and stays -1 until submit fetches it.
            if (NetworkUtil.isNetworkAvailable(this)) {
                // The dialog opened here is closed by either getExpressFee callback. Passing false
                // only refreshes the displayed fee and never submits.
                DialogTools.showWaittingDialog(this);
                getExpressFee(false);
            }
        }
    }
}
