/*
 * Profile screen whose rows open personal information, the order lists, the about screen or a
 * logout confirmation. Every click goes to the single onClick, which dispatches on the view id.
 * The five order rows all open MyOrderActivity and differ only in the "type" extra taken from the
 * constants below, and logout wipes local user data and restarts at LoginActivity.
 */
package com.dorrovio.ereturn.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrovio.ereturn.App;
import com.dorrovio.ereturn.LoginActivity;
import com.dorrovio.ereturn.MainActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.SharedPreferencesUtil;

import org.litepal.crud.DataSupport;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    /*********常量**********/
    private static final int ALL_ORDER = 0;
    private static final int PAY_ORDER = 1;
    private static final int PICK_ORDER = 2;
    private static final int SURE_ORDER = 3;
    private static final int RECEIVE_ORDER = 4;

    /**
     * One Intent is reused by every click, and extras from an earlier click stay on it, e.g.
     * "type" after an order row, so each order row sets "type" again before starting.
     */
    private Intent intent;

    private TextView tv_personal_information, tv_pay;
    private TextView btn_pick, btn_sure, btn_receive, btn_my_order, btn_about;
    private TextView tv_logout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated afresh each time the view is created; initView reads its widgets from this
        // view.
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init has to run before the clicks are wired, because onClick starts the shared intent
        // that init creates.
        init();
        initView();
        loadView();
    }

    private void init() {
        intent = new Intent();
    }

    private void initView() {
        tv_personal_information = (TextView) rootView.findViewById(R.id.fragment_profile_btn_personal_information);
        tv_pay = (TextView) rootView.findViewById(R.id.fragment_profile_btn_pay);
        btn_pick = (TextView) rootView.findViewById(R.id.fragment_profile_btn_pick);
        btn_sure = (TextView) rootView.findViewById(R.id.fragment_profile_btn_sure);
        btn_receive = (TextView) rootView.findViewById(R.id.fragment_profile_btn_receive);
        btn_my_order = (TextView) rootView.findViewById(R.id.fragment_profile_btn_my_order);
        btn_about = (TextView) rootView.findViewById(R.id.fragment_profile_btn_about);

        tv_logout = (TextView) rootView.findViewById(R.id.fragment_profile_tv_logout);
    }

    /**
     * Routes every click to this fragment's onClick; a view left out here does nothing when
     * tapped.
     */
    private void loadView() {
        tv_personal_information.setOnClickListener(this);
        tv_pay.setOnClickListener(this);
        btn_pick.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        btn_receive.setOnClickListener(this);
        btn_my_order.setOnClickListener(this);
        btn_about.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cases compare against the same ids looked up in initView; the logout row opens a dialog
        // instead of a screen.
        switch (v.getId()) {
            case R.id.fragment_profile_btn_personal_information:
                intent.setClass(getActivity(), PersonalInformationActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_profile_btn_pay:
                intent.setClass(getActivity(), MyOrderActivity.class);
                intent.putExtra("type", PAY_ORDER);
                startActivity(intent);
                break;
            case R.id.fragment_profile_btn_pick:

                intent.setClass(getActivity(), MyOrderActivity.class);
                intent.putExtra("type", PICK_ORDER);
                startActivity(intent);
                break;
            case R.id.fragment_profile_btn_sure:
                intent.setClass(getActivity(), MyOrderActivity.class);
                intent.putExtra("type", SURE_ORDER);
                startActivity(intent);
                break;
            case R.id.fragment_profile_btn_receive:
                intent.setClass(getActivity(), MyOrderActivity.class);
                intent.putExtra("type", RECEIVE_ORDER);
                startActivity(intent);
                break;
            case R.id.fragment_profile_btn_my_order:
                intent.setClass(getActivity(), MyOrderActivity.class);
                intent.putExtra("type", ALL_ORDER);
                startActivity(intent);
                break;
            case R.id.fragment_profile_btn_about:
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_profile_tv_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Asks for confirmation first; only the positive button logs out, while the negative one just
     * closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_are_you_sure_logout);
        builder.setTitle(R.string.tips);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These calls run one after another on the main thread between showing and closing
                // the wait dialog. Preferences, App state and the local ProductEntity rows are all
                // cleared before LoginActivity starts, over a fresh MainActivity that replaces the
                // signed-in screens, so back does not return to them.
                dialog.dismiss();
                DialogTools.showWaittingDialog(getActivity());
                SharedPreferencesUtil.cleanSP(getActivity());
                App.getInstance().clean();
                DataSupport.deleteAll(ProductEntity.class);
                DialogTools.closeWaittingDialog();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                Intent main = new Intent(getActivity(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The array order sets the stack, with MainActivity at the bottom and
                // LoginActivity on top, so login shows first and back from it lands on the new
                // MainActivity.
                getActivity().startActivities(new Intent[]{main, intent});
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
