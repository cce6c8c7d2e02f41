/*
 * Shows locally stored products in two checkable lists, one for brand id "2" and one for "3", and
 * submits a selection as a repair order. Products are read with LitePal on every onResume, which
 * also clears all checks; a long press deletes a row from the database and reloads. Each list has
 * a select-all box kept in step with its rows by item-click and checked-change listeners.
 * Submitting needs at least one checked row and a logged-in user, then starts RepairOrderActivity
 * with the chosen products, brand and category.
 */
package com.dorrovio.ereturn.area;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrovio.ereturn.App;
import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.LoginActivity;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.fix.RepairOrderActivity;
import com.dorrovio.ereturn.profile.entity.ProductEntity;
import com.dorrovio.ereturn.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class AreaFragment extends Fragment implements View.OnClickListener {

    /**
     * Context menu group ids; onContextItemSelected uses the group to tell which list the long
     * press came from.
     */
    private static final int FIX = 0;
    private static final int RECOVERY = 1;

    /**
     * Sent as the "type" extra to RepairOrderActivity.
     */
    private static final int SUMMIT_AFTER_ADD = 1;

    private View rootView;
    private Context context;

    private ListViewForScrollView lv_hard_disk_fix;
    private ListViewForScrollView lv_hard_disk_recovery;

    private ProductAdapter fixAdapter;
    private ProductAdapter recoveryAdapter;

    private LinearLayout ll_hard_disk_fix;
    private LinearLayout ll_hard_disk_recovery;

    private TextView tv_fix_summit;
    private TextView tv_recovery_summit;
    private TextView tv_empty;

    private CheckBox cb_select_all_disk_fix;
    private CheckBox cb_select_all_recovery;

    /**
     * Replaced by fresh query results in loadData; list row positions index into these.
     */
    private List<ProductEntity> fixProductEntities;
    private List<ProductEntity> recoveryProductEntities;

    /**
     * Set by onClick just before summitOrder reads it.
     */
    private String brand_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_area, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView exists for the findViewById calls.
        init();
        initView();
        loadView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the lists in step with the database.
        loadData();
    }

    private void init() {
        context = getActivity();
        fixProductEntities = new ArrayList<>();
        recoveryProductEntities = new ArrayList<>();
        // Both adapters start with empty lists until loadData hands them query results; true shows
        // the checkbox on each row.
        fixAdapter = new ProductAdapter(context, fixProductEntities, true);
        recoveryAdapter = new ProductAdapter(context, recoveryProductEntities, true);
    }

    private void initView() {
        ll_hard_disk_fix = (LinearLayout) rootView.findViewById(R.id.fragment_area_ll_hard_disk_fix);
        ll_hard_disk_recovery = (LinearLayout) rootView.findViewById(R.id.fragment_area_ll_hard_disk_recovery);
        lv_hard_disk_fix = (ListViewForScrollView) rootView.findViewById(R.id.fragment_area_lv_hard_disk_fix);
        lv_hard_disk_recovery = (ListViewForScrollView) rootView.findViewById(R.id.fragment_area_lv_hard_disk_recovery);
        tv_fix_summit = (TextView) rootView.findViewById(R.id.fragment_area_tv_hard_disk_fix_summit);
        tv_recovery_summit = (TextView) rootView.findViewById(R.id.fragment_area_tv_hard_disk_recovery_summit);
        tv_empty = (TextView) rootView.findViewById(R.id.fragment_area_tv_has_no_goods);
        cb_select_all_disk_fix = (CheckBox) rootView.findViewById(R.id.fragment_area_cb_hard_disk_fix);
        cb_select_all_recovery = (CheckBox) rootView.findViewById(R.id.fragment_area_cb_recovery);
    }

    private void loadView() {
        tv_fix_summit.setOnClickListener(this);
        tv_recovery_summit.setOnClickListener(this);
        lv_hard_disk_fix.setAdapter(fixAdapter);
        lv_hard_disk_recovery.setAdapter(recoveryAdapter);
        lv_hard_disk_fix.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Item id 1 in group 0; the recovery list uses group 1, and only the group decides
                // which list a delete applies to.
                menu.add(FIX, FIX + 1, 0, R.string.delete);
            }
        });
        lv_hard_disk_recovery.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(RECOVERY, 1, 0, R.string.delete);
            }
        });
        lv_hard_disk_fix.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 3 fix rows, checking the third makes the count 3 and ticks select-all;
                // unchecking one drops it to 2 and clears the box.
                if (lv_hard_disk_fix.getCheckedItemCount() == fixProductEntities.size()) {
                    cb_select_all_disk_fix.setChecked(true);
                }
                if (lv_hard_disk_fix.getCheckedItemCount() < fixProductEntities.size()) {
                    cb_select_all_disk_fix.setChecked(false);
                }
            }
        });
        lv_hard_disk_recovery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (lv_hard_disk_recovery.getCheckedItemCount() == recoveryProductEntities.size()) {
                    cb_select_all_recovery.setChecked(true);
                }
                if (lv_hard_disk_recovery.getCheckedItemCount() < recoveryProductEntities.size()) {
                    cb_select_all_recovery.setChecked(false);
                }
            }
        });
        cb_select_all_disk_fix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < fixProductEntities.size(); i++) {
                        lv_hard_disk_fix.setItemChecked(i, true);
                    }
                } else {
                    // Only clear all items when unchecked by the user, not by a single item being deselected
                    if (lv_hard_disk_fix.getCheckedItemCount() == fixProductEntities.size()) {
                        for (int i = 0; i < fixProductEntities.size(); i++) {
                            lv_hard_disk_fix.setItemChecked(i, false);
                        }
                    }
                }
            }
        });
        cb_select_all_recovery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < recoveryProductEntities.size(); i++) {
                        lv_hard_disk_recovery.setItemChecked(i, true);
                    }
                } else {
                    // Same guard as the fix list: when a row click cleared the box, fewer rows are
                    // checked, so the others stay checked.
                    if (lv_hard_disk_recovery.getCheckedItemCount() == recoveryProductEntities.size()) {
                        for (int i = 0; i < recoveryProductEntities.size(); i++) {
                            lv_hard_disk_recovery.setItemChecked(i, false);
                        }
                    }
                }
            }
        });
    }

    private void loadData() {
        // The literal ids match Constants.seagate and Constants.data_recovery.
        fixProductEntities = DataSupport.where("brand_id = '2'").find(ProductEntity.class);
        recoveryProductEntities = DataSupport.where("brand_id = '3'").find(ProductEntity.class);
        if (fixProductEntities.size() > 0) {
            ll_hard_disk_fix.setVisibility(View.VISIBLE);
            // An empty result only hides the section; the adapter is given a list only when it has
            // rows.
            fixAdapter.update(fixProductEntities);
            // Clears checks left from before the reload, so each row of the new list starts
            // unchecked.
            for (int i = 0; i < fixProductEntities.size(); i++) {
                lv_hard_disk_fix.setItemChecked(i, false);
            }
        } else {
            ll_hard_disk_fix.setVisibility(View.GONE);
        }
        if (recoveryProductEntities.size() > 0) {
            ll_hard_disk_recovery.setVisibility(View.VISIBLE);
            recoveryAdapter.update(recoveryProductEntities);
            for (int i = 0; i < recoveryProductEntities.size(); i++) {
                lv_hard_disk_recovery.setItemChecked(i, false);
            }
        } else {
            ll_hard_disk_recovery.setVisibility(View.GONE);
        }
        // The empty-state text shows only when both queries return nothing.
        if (fixProductEntities.size() == 0 && recoveryProductEntities.size() == 0) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
        // Brings the select-all boxes in line with the freshly cleared rows.
        cb_select_all_disk_fix.setChecked(false);
        cb_select_all_recovery.setChecked(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position is the long-pressed row and indexes the list named by the menu group; that
        // product is deleted by its id, then both lists reload.
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getGroupId()) {
            case FIX:
                DataSupport.delete(ProductEntity.class, fixProductEntities.get(itemInfo.position).getId());
                break;
            case RECOVERY:
                DataSupport.delete(ProductEntity.class, recoveryProductEntities.get(itemInfo.position).getId());
                break;
        }
        loadData();
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_area_tv_hard_disk_fix_summit:
                // A selection is checked first, then login; a logged-out user gets a toast and the
                // login screen, and nothing is submitted.
                if (lv_hard_disk_fix.getCheckedItemCount() > 0) {
                    if (App.getInstance().getLogin() > 0) {
                        // brand_id must be set before summitOrder, which reads the field.
                        brand_id = Constants.seagate;
                        summitOrder(getSelectedFixProduct());
                    } else {
                        Toast.makeText(getActivity(), R.string.please_login_fistr, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.msg_please_select_your_product_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fragment_area_tv_hard_disk_recovery_summit:
                if (lv_hard_disk_recovery.getCheckedItemCount() > 0) {
                    if (App.getInstance().getLogin() > 0) {
                        brand_id = Constants.data_recovery;
                        summitOrder(getSelectedRecoveryProduct());
                    } else {
                        Toast.makeText(getActivity(), R.string.please_login_fistr, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.msg_please_select_your_product_first, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void summitOrder(ArrayList<ProductEntity> productEntities) {
        Intent intent = new Intent(getActivity(), RepairOrderActivity.class);
        intent.putExtra("brand_id", brand_id);
        intent.putExtra("category", Constants.default_category);
        // The selected products go as one list extra; category is always
        // Constants.default_category.
        intent.putExtra("product", productEntities);
        intent.putExtra("type", SUMMIT_AFTER_ADD);
        startActivity(intent);
    }

    private ArrayList<ProductEntity> getSelectedFixProduct() {
        ArrayList<ProductEntity> selectedProductEntities = new ArrayList<>();
        // sba.valueAt(i) reads the i-th stored entry of the checked-state array and is taken as
        // row i's state; rows whose value is true are copied in list order.
        SparseBooleanArray sba = lv_hard_disk_fix.getCheckedItemPositions();
        for (int i = 0; i < fixProductEntities.size(); i++) {
            if (sba.valueAt(i)) {
                selectedProductEntities.add(fixProductEntities.get(i));
            }
        }
        return selectedProductEntities;
    }

    private ArrayList<ProductEntity> getSelectedRecoveryProduct() {
        ArrayList<ProductEntity> selectedProductEntities = new ArrayList<>();
        SparseBooleanArray sba = lv_hard_disk_recovery.getCheckedItemPositions();
        // Same walk as getSelectedFixProduct, over the recovery list.
        for (int i = 0; i < recoveryProductEntities.size(); i++) {
            if (sba.valueAt(i)) {
                selectedProductEntities.add(recoveryProductEntities.get(i));
            }
        }
        return selectedProductEntities;
    }

}
