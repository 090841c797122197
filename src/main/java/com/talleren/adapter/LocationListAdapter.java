package com.talleren.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.talleren.R;
import com.talleren.model.FavouriteLocationModel;

import java.util.List;

/**
 * List of the favourite locations to pick from: the rows of the managed list, with the nickname
 * and the address, without its edit and delete buttons.
 */
public class LocationListAdapter extends FavouriteLocationsAdapter {

	public LocationListAdapter(Activity activity, List<FavouriteLocationModel> locations) {
		super(activity, locations, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		row.findViewById(R.id.ibtn_edit).setVisibility(View.GONE);
		row.findViewById(R.id.ibtn_delete).setVisibility(View.GONE);
		return row;
	}
}
