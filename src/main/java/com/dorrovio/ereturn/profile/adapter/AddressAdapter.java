/*
 * Binds a list of address entries to list rows, one row per entry, each showing the contact, the
 * telephone and a single address line. The adapter keeps the list reference it is given. update
 * swaps that list and remove deletes one entry, and both call notifyDataSetChanged so the list
 * redraws. getView reuses rows through a ViewHolder stored in each row's tag.
 */
package com.dorrovio.ereturn.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.profile.entity.AddressEntity;

import java.util.ArrayList;

/**
 * This is a adapter which is used to put the data into the listview which is
 * used to show users' addresses
 * 
 */
public class AddressAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The list as passed in, not a copy; getCount and getView read it directly.
	 */
	private ArrayList<AddressEntity> addressEntities;
	/**
	 * Scratch fields overwritten on each getView call; they only hold the row currently being
	 * bound.
	 */
	private AddressEntity addressEntity;
	private String city_name;

	public AddressAdapter(Context context,
			ArrayList<AddressEntity> addressEntities) {
		this.context = context;
		this.addressEntities = addressEntities;
	}

	/**
	 * Updata the adapter' data.
	 * 
	 * @param addressEntities
	 */
	public void update(ArrayList<AddressEntity> addressEntities) {
		this.addressEntities = new ArrayList<AddressEntity>();
		this.addressEntities = addressEntities;
		notifyDataSetChanged();
	}

	/**
	 * Removes by AddressEntity equality; if the entry is absent the list is unchanged, but the
	 * view still refreshes.
	 */
	public void remove(AddressEntity addressEntity) {
		this.addressEntities.remove(addressEntity);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return addressEntities.size();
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
		ViewHolder viewHolder = null;
		// A new row is inflated and its views looked up only when no recycled row is given;
		// recycled rows reuse the holder from their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.user_address_listview_item, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.user_address_listview_item_tv_name);
			viewHolder.tv_telephone = (TextView) convertView
					.findViewById(R.id.user_address_listview_item_tv_telephone);
			viewHolder.tv_address = (TextView) convertView
					.findViewById(R.id.user_address_listview_item_tv_address);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

        addressEntity = addressEntities.get(position);
        viewHolder.tv_name.setText(addressEntity.getContact());
		viewHolder.tv_telephone.setText(addressEntity.getTelephone());
		// The city is optional: null adds neither city nor space, otherwise the city gets a
		// trailing space, e.g. P, C, D, S gives "P C D S" and without a city "P D S".
		city_name = addressEntity.getCity_name();
		if (city_name == null) {
			city_name = "";
		} else {
			city_name = city_name + " ";
		}
       viewHolder.tv_address.setText(addressEntity.getProvince_name() + " "
				+ city_name + addressEntity.getDistrict_name() + " "
				+ addressEntity.getStreet());

		return convertView;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_telephone;
		TextView tv_address;
	}

}
