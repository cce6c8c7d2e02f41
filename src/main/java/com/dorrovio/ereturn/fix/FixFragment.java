/*
 * Shows the repair tab as a grid of two service entries. Tapping an entry opens that service's
 * screen, with brand_id and category extras. Setup runs in onActivityCreated, once the view and
 * the activity exist: init builds the entry list and adapter, initView finds the grid, and
 * loadView binds both.
 */
package com.dorrovio.ereturn.fix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.fix.adapter.GridViewAdapter;
import com.dorrovio.ereturn.fix.entity.FunctionEntity;
import com.dorrovio.ereturn.recovery.ManualInputCodeActivity;

import java.util.ArrayList;

/**
 * 维修
 */
public class FixFragment extends Fragment {
	private Context context;
	private ArrayList<FunctionEntity> functionEntities;
	private GridViewAdapter mAdapter;
	private GridView mGridView;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept so initView can find the grid in it.
		rootView = inflater.inflate(R.layout.fragment_fix, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init() ;
		initView() ;
		loadView() ;
	}

	/**
	 * The order of adds fixes the grid positions: disk repair at 0, data recovery at 1, which the
	 * click switch relies on.
	 */
	private void init() {
		context = getActivity();
		functionEntities = new ArrayList<FunctionEntity>();
		FunctionEntity hardDiskFix = new FunctionEntity();
		hardDiskFix.setName(getString(R.string.seagate_disk_fix));
		hardDiskFix.setDescription(getString(R.string.seagate_disk_fix_slogan));
		hardDiskFix.setIconId(R.drawable.hard_disk_fix);
		functionEntities.add(hardDiskFix);
		FunctionEntity dataRecovery = new FunctionEntity();
		dataRecovery.setName(getString(R.string.disk_data_recovery));
		dataRecovery.setDescription(getString(R.string.disk_data_recovery_slogan));
		dataRecovery.setIconId(R.drawable.data_recovery);
		functionEntities.add(dataRecovery);
		mAdapter = new GridViewAdapter(context, functionEntities);
	}
	
	private void initView() {
		mGridView = (GridView) rootView.findViewById(R.id.fragment_fix_gridview);
	}
	
	private void loadView() {
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Both branches send the brand_id and category extras that the target screens
				// read; any position other than 0 or 1 does nothing.
				switch (position) {
				case 0://硬盘维修
					Intent intent = new Intent(getActivity(), ManualInputCodeActivity.class) ;
					intent.putExtra("brand_id", Constants.seagate);
					intent.putExtra("category", Constants.default_category);
					FixFragment.this.startActivity(intent);
					break;
				case 1://数据恢复
					Intent recoveryIntent = new Intent(getActivity(), DataRecoveryActivity.class) ;
					// Constants.data_recovery becomes the brand_id that DataRecoveryActivity uses
					// to look up its stored products.
					recoveryIntent.putExtra("brand_id", Constants.data_recovery);
					recoveryIntent.putExtra("category", Constants.default_category);
					FixFragment.this.startActivity(recoveryIntent);
					break;

				default:
					break;
				}
			}
		});
	}
}
