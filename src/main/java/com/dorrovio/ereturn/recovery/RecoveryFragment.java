/*
 * Entry screen for the recovery flow, with two text links: one opens the barcode scanner, the
 * other the screen for typing the model and serial number by hand. The view is inflated in
 * onCreateView, and the links are found and wired in onActivityCreated, once rootView exists.
 */
package com.dorrovio.ereturn.recovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.dorrovio.ereturn.R;

public class RecoveryFragment extends Fragment{

    private View rootView;

    private Intent intent;

    private TextView tv_scan;
    private TextView tv_manual;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container does not supply layout parameters for the
        // root.
        rootView = inflater.inflate(R.layout.fragment_recovery,null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so rootView is already set when initView searches it.
        init();
        initView();
        loadView();
    }

    private void init(){
        intent = new Intent();
    }

    private void initView(){
        tv_scan = (TextView) rootView.findViewById(R.id.fragment_recovery_tv_scan);
        tv_manual = (TextView) rootView.findViewById(R.id.fragment_recovery_tv_manual);
    }

    private void loadView(){
        tv_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh Intent, replacing the one created in init.
                intent = new Intent(getActivity(),CaptureActivity.class);
                startActivity(intent);
            }
        });

        tv_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(),ManualInputCodeActivity.class);
                startActivity(intent);
            }
        });
    }

}
