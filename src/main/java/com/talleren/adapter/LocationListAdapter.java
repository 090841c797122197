package com.talleren.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.model.FavouriteLocationModel;

import java.util.List;

/**
 * List of the favourite locations to pick from: one row each with the nickname and the address.
 */
public class LocationListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<FavouriteLocationModel> locations;

	public LocationListAdapter(Activity activity, List<FavouriteLocationModel> locations) {
		this.inflater = LayoutInflater.from(activity);
		this.locations = locations;
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_favourite_location, parent, false);
			holder = new ViewHolder();
			holder.txtNickname = (TextView) convertView.findViewById(R.id.txt_nickname);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txt_address);
			convertView.findViewById(R.id.ibtn_edit).setVisibility(View.GONE);
			convertView.findViewById(R.id.ibtn_delete).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FavouriteLocationModel location = locations.get(position);
		holder.txtNickname.setText(location.getFavouriteNickname());
		holder.txtAddress.setText(location.getFavouriteAddress());
		return convertView;
	}

	private static class ViewHolder {
		TextView txtNickname, txtAddress;
	}
}
