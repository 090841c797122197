/*
 * Paging runs on start and loadMore. reload resets both and clears the list. Each page reply
 * appends to locations, moves start to the new count and allows another fetch only when the page
 * held PAGE_SIZE items. The scroll listener starts that fetch once the last loaded row comes into
 * view. Rename and removal both report to ChangeApiResult, which reloads from the first page
 * instead of editing the list in place. Positions from the adapter index into locations, the same
 * list the adapter shows.
 */
package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.adapter.FavouriteLocationsAdapter;
import com.talleren.dialogs.TwoButtonActionDialog;
import com.talleren.dialogs.UpdateLocationDialog;
import com.talleren.model.AddLocationModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragment;

import java.util.ArrayList;

/**
 * The user's favourite locations (menu "My locations"): a paged list where each location can be
 * renamed, through UpdateLocationDialog and the host's updateDeleteLocation, or removed.
 */
public class FavouriteLocationsFragment extends AbstractFragment {

	/**
	 * A reply with fewer items than this is treated as the last page.
	 */
	private static final int PAGE_SIZE = 10;
	private ListView lvLocations;
	private TextView txtMessage;
	private ArrayList<FavouriteLocationModel> locations = new ArrayList<FavouriteLocationModel>();
	private FavouriteLocationsAdapter adapter;
	private TwoButtonActionDialog deleteDialog;
	/** Offset of the next page, equal to the number of locations loaded before it. */
	private int start = 0;
	/** True while the last page was full, so another one may follow. */
	private boolean loadMore = false;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favourite_locations, null);
		initUI(view);
		// reload needs initUI to have run first, since it notifies the adapter created there.
		reload();
		return view;
	}

	@Override
	public void initUI(View view) {
		super.initUI(view);
		txtHeader.setText(getString(R.string.menu_locations));
		txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		lvLocations = (ListView) view.findViewById(R.id.lv_locations);
		adapter = new FavouriteLocationsAdapter(getActivity(), locations, new LocationActionListener());
		lvLocations.setAdapter(adapter);
		lvLocations.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Clearing loadMore before the call stops later scroll events from requesting the
				// same page while it loads; the reply sets the flag again. With 10 loaded and rows
				// 6 to 9 visible, 6 + 4 ≥ 10 fetches from offset 10.
				if (loadMore && firstVisibleItem + visibleItemCount >= locations.size()) {
					loadMore = false;
					callFavLocationsApi();
				}
			}
		});
	}

	/**
	 * Called by PassengerMenuActivity.updateDeleteLocation once UpdateLocationDialog has set the new
	 * nickname of the location at the position; saves it and reloads the list.
	 */
	public void updateLocation(AddLocationModel addLocationModel, int position) {
		// The id comes from the current list, so position must still point at the location that
		// was edited.
		addLocationModel.setFavouriteLocationsId(locations.get(position).getFavouriteLocationsId());
		ApiCallAsyncTask task = AsyncTaskForRequest.updateLocationsApiTask(getActivity(), addLocationModel,
				new ChangeApiResult());
		task.execute(task);
	}

	private void reload() {
		start = 0;
		// Clearing loadMore keeps the scroll listener from asking for another page until the first
		// page's reply decides it.
		loadMore = false;
		locations.clear();
		adapter.notifyDataSetChanged();
		callFavLocationsApi();
	}

	private void callFavLocationsApi() {
		ApiCallAsyncTask task = AsyncTaskForRequest.getFavLocationsApiTask(getActivity(), start, new FavLocationsApiResult());
		task.execute(task);
	}

	private class FavLocationsApiResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String result) {
			// The reply can arrive after the fragment has left its activity; nothing is touched
			// then.
			if (getActivity() == null)
				return;
			ArrayList<FavouriteLocationModel> page = responseParser.getFavLocationsList(result);
			// A null parse leaves the list, offset and loadMore unchanged, so paging stays stopped
			// until the next reload.
			if (page != null) {
				locations.addAll(page);
				start = locations.size();
				// After 20 loaded, a reply of 10 gives start 30 and keeps paging on; a reply of 7
				// gives start 27 and ends it.
				loadMore = page.size() >= PAGE_SIZE;
				adapter.notifyDataSetChanged();
			}
			// The empty message shows only when nothing at all has been loaded.
			txtMessage.setVisibility(locations.isEmpty() ? View.VISIBLE : View.GONE);
			txtMessage.setText(R.string.no_data_available);
		}
	}

	/**
	 * Result of a rename or removal: shows the server's message and reloads the list.
	 */
	private class ChangeApiResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String result) {
			if (getActivity() == null)
				return;
			MessageModel messageModel = responseParser.getSuccessModel(result);
			// A null success model means no toast and no reload; the list stays as it was.
			if (messageModel != null) {
				if (messageModel.getMessages() != null && messageModel.getMessages().length > 0)
					Toast.makeText(getActivity(), messageModel.getMessages()[0], Toast.LENGTH_SHORT).show();
				// Reloading from the first page realigns the list, and so every later position,
				// with the server after a change.
				reload();
			}
		}
	}

	private class LocationActionListener implements FavouriteLocationsAdapter.LocationActionListener {

		@Override
		public void onEditLocation(int position) {
			FavouriteLocationModel location = locations.get(position);
			AddLocationModel addLocationModel = new AddLocationModel();
			addLocationModel.setFavouriteAddress(location.getFavouriteAddress());
			addLocationModel.setFavouriteLatitude(location.getFavouriteLatitude());
			addLocationModel.setFavouriteLongitude(location.getFavouriteLongitude());
			addLocationModel.setFavouriteNickname(location.getFavouriteNickname());
			// The position travels with the dialog, so updateLocation can later look up this
			// location's id.
			new UpdateLocationDialog(getActivity(), "UPDATE", addLocationModel, position).show();
		}

		@Override
		public void onDeleteLocation(final int position) {
			// Yes confirms, since TwoButtonActionDialog takes the okay text first. deleteDialog is
			// read inside both listeners, so it is assigned before show.
			deleteDialog = new TwoButtonActionDialog(getActivity(), getString(R.string.yes), getString(R.string.no),
					getString(R.string.delete_location_msg), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
							// The id is read at click time from locations, so position must still
							// match the list shown when the dialog opened.
							ApiCallAsyncTask task = AsyncTaskForRequest.removeLocationsApiTask(getActivity(),
									locations.get(position).getFavouriteLocationsId(), new ChangeApiResult());
							task.execute(task);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
						}
					});
			deleteDialog.show();
		}
	}
}
