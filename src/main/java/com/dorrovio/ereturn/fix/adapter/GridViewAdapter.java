/*
 * Feeds a grid of function entries from a list given at construction, drawing each entry as a name
 * with its icon above it, plus a description. getCount reports the list size. getView inflates a
 * new item layout or reuses one, keeps its two text views in a ViewHolder stored as the view's
 * tag, then fills them from the entry at that position.
 */
package com.dorrovio.ereturn.fix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.fix.entity.FunctionEntity;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {

	private Context context = null;
	private List<FunctionEntity> functionEntities;
	private FunctionEntity functionEntity;
	private Drawable drawable;

	public GridViewAdapter(Context context, List<FunctionEntity> functionEntities) {
		this.context = context;
		this.functionEntities = functionEntities;
	}

	@Override
	public int getCount() {
		return functionEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view already carries its ViewHolder as its tag, so only new views pay for
		// inflation and view lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.gridview_item, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.gridview_item_tv_name);
			viewHolder.tv_description = (TextView) convertView
					.findViewById(R.id.gridview_item_tv_description);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		functionEntity = functionEntities.get(position);
		viewHolder.tv_name.setText(functionEntity.getName());
		drawable = context.getResources().getDrawable(
				functionEntity.getIconId());
		// setCompoundDrawables draws with the drawable's own bounds, so without sizing it to its
		// intrinsic width and height the icon would have zero size and not show.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		viewHolder.tv_name.setCompoundDrawables(null, drawable, null, null);
		viewHolder.tv_description.setText(functionEntity.getDescription());
		return convertView;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_description;
	}

}
