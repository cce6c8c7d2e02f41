/*
 * Supplies an AdapterView with one row per OrderItemEntity, each row showing a category line and a
 * serial-number line. getCount reports the size of the list given to the constructor. getView
 * fills each row; when it is handed a recycled view, it reuses that view and the ViewHolder stored
 * in its tag instead of inflating the layout and looking up the TextViews again.
 */
package com.dorrovio.ereturn.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.OrderItemEntity;

import java.util.ArrayList;

public class OrderItemAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OrderItemEntity> orderItemEntities;

    public OrderItemAdapter(Context context, ArrayList<OrderItemEntity> orderItemEntities){
        this.context = context;
        this.orderItemEntities = orderItemEntities;
    }

    @Override
    public int getCount() {
        return orderItemEntities.size();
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

        // A recycled view was always built in this branch earlier, so its tag is a ViewHolder and
        // the cast below holds.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.order_item_layout, null);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.order_item_layout_tv_name);
            viewHolder.tv_category = (TextView) view.findViewById(R.id.order_item_layout_tv_category);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        OrderItemEntity orderItemEntity = orderItemEntities.get(i);
        //设置标题
        if (orderItemEntity.getChinese_category() != null && !orderItemEntity.getChinese_category().equals("")) {
            viewHolder.tv_category.setText(orderItemEntity.getChinese_category());
        } else {
            // Clearing matters because a recycled row may still show the previous item's category.
            viewHolder.tv_category.setText("");
        }
        // Runs after the category text is set, so for these two brand constants the string
        // resource replaces the category; getProduct() and its brand_id must be non-null here.
        if (orderItemEntity.getProduct().getBrand_id().equals(Constants.seagate)) {
            viewHolder.tv_category.setText(context.getString(R.string.product_type_disk_fix));
        }else if(orderItemEntity.getProduct().getBrand_id().equals(Constants.data_recovery)){
            viewHolder.tv_category.setText(context.getString(R.string.product_type_disk_recovery));
        }
        //设置描述
        if (orderItemEntity.getProduct().getSeries_number() != null && !orderItemEntity.getProduct().getSeries_number().equals("")) {
            // Puts the R.string.sn text before the serial number, so a prefix "SN:" and serial
            // "X1" give "SN:X1".
            viewHolder.tv_name.setText(context.getString(R.string.sn) + orderItemEntity.getProduct().getSeries_number());
        } else {
            viewHolder.tv_name.setText("");
        }
        return view;
    }

    class ViewHolder{
        TextView tv_name;
        TextView tv_category;
    }
}
