/*
 * Offers three entries on the personal information screen: changing the phone number, changing the
 * password and managing addresses. Each tap fills one shared Intent with a "type" extra and a
 * target class, then starts that screen. The phone and password entries both open
 * VerifyPhoneNumberActivity and differ only in the extra, while the address entry opens
 * ManageAddressActivity.
 */
package com.dorrovio.ereturn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrovio.ereturn.BaseActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.util.TitlebarUtil;

public class PersonalInformationActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_telephone;
    private TextView tv_password;
    private TextView tv_address;
    
    /**
     * A single Intent is reused for all taps; each branch writes both the "type" extra and the
     * target class, so no value from an earlier tap carries over.
     */
    private Intent intent;
    
    //Values for the "type" extra
    private static final int MANAGE_ADDRESS = 1;
    private static final int MODIFY_PASSWORD = 2;
    private static final int VALIDATE_OLD_PHONE_NUMBER = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        init();
        initTitlebar();
        initView();
        loadView();
    }
    
    private void init() {
    	intent = new Intent();
    }
    
    private void initView() {
    	tv_telephone = (TextView) findViewById(R.id.activity_personal_information_btn_telephone);
        tv_password = (TextView) findViewById(R.id.activity_personal_information_btn_password);
        tv_address = (TextView) findViewById(R.id.activity_personal_information_btn_my_address);
    }
    
    private void loadView() {
    	tv_telephone.setOnClickListener(this);
        tv_password.setOnClickListener(this);
        tv_address.setOnClickListener(this);
    }
    
    private void initTitlebar() {
    	TitlebarUtil.setTitle(this, R.string.title_activity_personal_information);
		TitlebarUtil.showLeftFirstButton(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
	@Override
	public void onClick(View v) {
		// The three text views registered in loadView are matched by id; any other view id falls
		// through the switch without starting a screen.
		switch(v.getId()){
		case R.id.activity_personal_information_btn_telephone:
			// The target screen tells the phone change and password flows apart only through this
			// extra.
			intent.putExtra("type", VALIDATE_OLD_PHONE_NUMBER);
			intent.setClass(PersonalInformationActivity.this, VerifyPhoneNumberActivity.class);
			startActivity(intent);
			break;
			
		case R.id.activity_personal_information_btn_password:
			intent.putExtra("type", MODIFY_PASSWORD);
			intent.setClass(PersonalInformationActivity.this, VerifyPhoneNumberActivity.class);
			startActivity(intent);
			break;
		
		case R.id.activity_personal_information_btn_my_address:
			intent.setClass(this, ManageAddressActivity.class);
	        intent.putExtra("type", MANAGE_ADDRESS);
	        startActivity(intent);
			break;
		}
	}

}
