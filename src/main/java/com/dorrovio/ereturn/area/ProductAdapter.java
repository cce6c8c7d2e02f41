/*
 * List adapter that shows each product's serial number in a recycled row, with a checkbox shown or
 * hidden by the constructor flag. AreaFragment owns the product lists and swaps a new one in
 * through update, which redraws the rows.
 */
package com.dorrovio.ereturn.area;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.ProductEntity;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends BaseAdapter {

    private Context context;
    private List<ProductEntity> productEntities;
    private boolean hasCheckBox;

    public ProductAdapter(Context context, List<ProductEntity> productEntities, boolean hasCheckBox) {
        this.context = context;
        this.productEntities = productEntities;
        this.hasCheckBox = hasCheckBox;
    }

    /**
     * Keeps the caller's list itself, so rows reflect that list on the next redraw.
     */
    public void update(List<ProductEntity> productEntities) {
        this.productEntities = new ArrayList<>();
        this.productEntities = productEntities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return productEntities.size();
    }

    /**
     * getItem and getItemId carry no data; callers look rows up in their own lists by position.
     */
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
        // A recycled row carries its ViewHolder in its tag, so child views are looked up only when
        // a row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.product_item, null);
            viewHolder.tv_serial_number = (TextView) convertView.findViewById(R.id.product_item_tv_serial_number);
            viewHolder.cb_select = (CheckBox) convertView.findViewById(R.id.product_item_cb_selected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ProductEntity productEntity = productEntities.get(position);
        viewHolder.tv_serial_number.setText(productEntity.getSeries_number());
        if (hasCheckBox) {
            viewHolder.cb_select.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the box but keeps its space, so text lines up the same either way.
            viewHolder.cb_select.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Holds one row's child views for reuse while the row is recycled.
     */
    class ViewHolder {
        TextView tv_serial_number;
        CheckBox cb_select;
    }

}
