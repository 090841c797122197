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
 * List of the favourite locations to manage: one row each with the nickname, the address and an
 * edit and a delete button, which report the row's position to the listener.
 */
public class FavouriteLocationsAdapter extends BaseAdapter {

	/**
	 * Receives the clicks of a row's buttons.
	 */
	public interface LocationActionListener {
		void onEditLocation(int position);

		void onDeleteLocation(int position);
	}

	private LayoutInflater inflater;
	private List<FavouriteLocationModel> locations;
	private LocationActionListener listener;

	public FavouriteLocationsAdapter(Activity activity, List<FavouriteLocationModel> locations,
			LocationActionListener listener) {
		this.inflater = LayoutInflater.from(activity);
		this.locations = locations;
		this.listener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_favourite_location, parent, false);
		FavouriteLocationModel location = locations.get(position);
		((TextView) convertView.findViewById(R.id.txt_nickname)).setText(location.getFavouriteNickname());
		((TextView) convertView.findViewById(R.id.txt_address)).setText(location.getFavouriteAddress());
		// Set on every bind, so a recycled row reports its new position.
		convertView.findViewById(R.id.ibtn_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEditLocation(position);
			}
		});
		convertView.findViewById(R.id.ibtn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDeleteLocation(position);
			}
		});
		return convertView;
	}
}
