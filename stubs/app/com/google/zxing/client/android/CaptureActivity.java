// Stands in for zxing's camera scanner com.google.zxing.client.android.CaptureActivity (a device;
// no registry here serves it). A code typed into the field takes the place of the camera.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrovio.ereturn.Constants;

/**
 * Started with the boolean extra "scanWayBill", it returns the typed code as the "waybill" extra
 * under the result code Constants.FINISH_SCAN_WAYBILL. Otherwise the button just closes it.
 */
public class CaptureActivity extends Activity {
    private EditText et_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ll_root = new LinearLayout(this);
        ll_root.setOrientation(LinearLayout.VERTICAL);
        et_code = new EditText(this);
        et_code.setHint("输入条码");
        Button btn_ok = new Button(this);
        btn_ok.setText("确定");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().getBooleanExtra("scanWayBill", false)) {
                    Intent data = new Intent();
                    data.putExtra("waybill", et_code.getText().toString());
                    setResult(Constants.FINISH_SCAN_WAYBILL, data);
                }
                finish();
            }
        });
        ll_root.addView(et_code);
        ll_root.addView(btn_ok);
        setContentView(ll_root);
    }
}
