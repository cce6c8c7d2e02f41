/*
 * Supplies an AdapterView with one row per RouteEntity, showing its remark and accept time. The
 * list from the constructor can be swapped later through update, after which the view re-reads
 * getCount and getView.
 */
package com.dorrovio.ereturn.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.RouteEntity;

import java.util.ArrayList;

public class RouteAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<RouteEntity> routeEntities;

    public RouteAdapter(Context context, ArrayList<RouteEntity> routeEntities) {
        this.context = context;
        this.routeEntities = routeEntities;
    }

    /**
     * Stores the caller's list by reference and notifies observers; without notifyDataSetChanged
     * the view keeps showing rows from the old list.
     */
    public void update(ArrayList<RouteEntity> routeEntities) {
        this.routeEntities = new ArrayList<>();
        this.routeEntities = routeEntities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return routeEntities.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // Inflates the row and caches its two TextViews only for a new row; a recycled row reuses
        // the ViewHolder from its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.route_item_layout, null);
            viewHolder.tv_remark = (TextView) view.findViewById(R.id.route_item_layout_tv_remark);
            viewHolder.tv_time = (TextView) view.findViewById(R.id.route_item_layout_tv_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        RouteEntity routeEntity = routeEntities.get(i);
        // Both texts are set on every call, so a recycled row never keeps the previous route's
        // values.
        viewHolder.tv_remark.setText(routeEntity.getRemark());
        viewHolder.tv_time.setText(routeEntity.getAccept_time());
        return view;
    }

    class ViewHolder {
        private TextView tv_time;
        private TextView tv_remark;
    }
}
