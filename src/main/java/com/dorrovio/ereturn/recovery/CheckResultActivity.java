/*
 * Shows the result of a warranty check for one ProductEntity passed in the launching Intent under
 * "product", and lets the user act on it. onCreate runs init, initTitlebar, initView and loadView
 * in that order: init reads the product and loads saved products through LitePal, initView binds
 * widgets and listeners, and loadView fills them. A product in warranty gets the add and submit
 * buttons; any other gets only a close button back to MainActivity. Adding and submitting both
 * first reject a serial number already among the saved products.
 */
package com.dorrovio.ereturn.recovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.App;
import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.LoginActivity;
import com.dorrovio.ereturn.MainActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.fix.RepairOrderActivity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.util.TitlebarUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CheckResultActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_model_number;
    private TextView tv_serial_number;
    private TextView tv_expire;
    private TextView tv_state;

    private Button btn_add_to_area;
    private Button btn_summit_order;
    private Button btn_close;
    private LinearLayout ll_button;

    private ProductEntity productEntity;
    private ArrayList<ProductEntity> productEntities;

    /**
     * Stays an empty list when the Intent has no "product" extra, so the duplicate check then
     * finds nothing.
     */
    private List<ProductEntity> savedProductEntities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_result);

        // loadView reads both the widgets found by initView and the product set by init, so these
        // calls must stay in this order; the launcher must supply the "product" extra, since
        // loadView dereferences productEntity.
        init();
        initTitlebar();
        initView();
        loadView();

    }

    private void init() {
        productEntities = new ArrayList<>();
        savedProductEntities = new ArrayList<>();

        if(getIntent().hasExtra("product")){
            productEntity = (ProductEntity) getIntent().getSerializableExtra("product");
            // LitePal query for rows whose brand_id equals the string '2'; these rows are the only
            // ones the duplicate check compares against.
            savedProductEntities = DataSupport.where("brand_id = '2'").find(ProductEntity.class);
        }

    }

    private void initView() {
        tv_model_number = (TextView) findViewById(R.id.activity_check_result_tv_model);
        tv_serial_number = (TextView) findViewById(R.id.activity_check_result_tv_serial_number);
        tv_expire = (TextView) findViewById(R.id.activity_check_result_tv_expire);
        tv_state = (TextView) findViewById(R.id.activity_check_result_tv_state);

        btn_add_to_area = (Button) findViewById(R.id.activity_check_result_btn_add_to_area);
        btn_summit_order = (Button) findViewById(R.id.activity_check_result_btn_summit_order);
        btn_close = (Button) findViewById(R.id.activity_check_result_btn_close);

        ll_button = (LinearLayout) findViewById(R.id.activity_check_result_ll_button);

        btn_add_to_area.setOnClickListener(this);
        btn_summit_order.setOnClickListener(this);
        btn_close.setOnClickListener(this);

    }

    private void loadView(){

        tv_model_number.setText(productEntity.getModel_number());
        tv_serial_number.setText(productEntity.getSeries_number());

        if(productEntity.isIs_in_warranty()){

            tv_state.setText(R.string.activity_check_result_in_warranty);
            // Keeps only the first ten characters of the expiration string, so that string must
            // have at least ten.
            tv_expire.setText(productEntity.getExpiration_date().substring(0,10));

            ll_button.setVisibility(View.VISIBLE);
            btn_close.setVisibility(View.GONE);
        }
        else{
            tv_state.setText(R.string.activity_check_result_out_of_warranty);

            ll_button.setVisibility(View.GONE);
            btn_close.setVisibility(View.VISIBLE);
        }

    }

    private void initTitlebar() {
        TitlebarUtil.setTitle(this, R.string.title_activity_check_result);

        TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.activity_check_result_btn_add_to_area:
                if(!hasRepeatProductInArea(productEntity.getSeries_number())){
                    addToArea();
                }
                break;
            case R.id.activity_check_result_btn_summit_order:
                // A positive login value lets the order go ahead; zero or less opens LoginActivity
                // while this screen stays on the back stack.
                if(App.getInstance().getLogin() > 0){
                    if(!hasRepeatProductInArea(productEntity.getSeries_number())){
                        summitOrder();
                    }
                }else{
                    Intent intent = new Intent(CheckResultActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            //返回
            case R.id.activity_check_result_btn_close:
                Intent intent = new Intent(CheckResultActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing MainActivity
                // in the task, this screen included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void addToArea(){
        // LitePal inserts the product as a new row; if save returns false, the user stays on this
        // screen.
        if(productEntity.save()){
            Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(CheckResultActivity.this,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else{
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }

    }

    private void summitOrder() {
        // Sets brand_id and category on the shared productEntity itself, so these values also stay
        // on it for any later save through addToArea.
        productEntity.setBrand_id(Constants.seagate);
        productEntity.setCategory(Constants.default_category);
        // Clearing first keeps exactly one product in the list even when the user returns and
        // submits again.
        productEntities.clear();
        productEntities.add(productEntity);

        Intent intent = new Intent(CheckResultActivity.this, RepairOrderActivity.class);
        intent.putExtra("brand_id", Constants.seagate);
        intent.putExtra("category", Constants.default_category);
        // Sent as one Serializable extra.
        intent.putExtra("product", productEntities);
        intent.putExtra("type", 0);
        startActivity(intent);

    }

    /**
     * Exact, case-sensitive comparison against each saved serial number, which must be non-null,
     * with a toast and true on the first match; saved serials A1 and B2 with input B2 match at
     * index 1.
     */
    private boolean hasRepeatProductInArea(String serial_number){
        for(int i=0; i<savedProductEntities.size(); i++){
            if(savedProductEntities.get(i).getSeries_number().equals(serial_number)){
                Toast.makeText(this, R.string.msg_the_product_repeat, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

}
