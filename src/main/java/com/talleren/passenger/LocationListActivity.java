/*
 * Shows a paged, pull-to-refresh list of the user's favourite locations and returns the tapped one
 * to the caller as JSON. onCreate builds the views and starts the first fetch at offset zero. Each
 * result appends a page to favouriteLocationModels and binds a fresh adapter over that same list.
 * Scrolling near the end asks for the next page, starting from the current list size. The loadMore
 * flag stops a second request from starting until the pending one has answered, and a tap
 * serialises the chosen model with Gson, returns it with RESULT_OK and finishes.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.FavouriteLocationsAdapter;
import com.talleren.adapter.LocationListAdapter;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.ui.SwipeDetector;

import java.util.ArrayList;

public class LocationListActivity extends AbstractFragmentActivity {

    private PullToRefreshListView lvLocationList;
    private ArrayList<FavouriteLocationModel> favouriteLocationModels;
    private FavouriteLocationsAdapter favouriteLocationsAdapter;
    private LocationListAdapter locationListAdapter;
    private Activity activity;
    /**
     * Offset sent with each request; it is set to the list size at the moment a new page is
     * requested.
     */
    private int start = 0;
    private TextView txtNoLocationMsg;
    private View view;
    private SwipeDetector mSwipeDetector;
    /**
     * Cleared when a page request starts or a page comes back empty, and set again only when a
     * page with items arrives, so at most one scroll-triggered request is pending.
     */
    private boolean loadMore = true;

    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_location_list);
        this.activity = this;
        initUI();

        favLocationsApiCall();

        if (getIntent().hasExtra("action")) {
            action = getIntent().getStringExtra("action");
        }
        setStatusBar();
    }

    @Override
    public void initUI() {
        super.initUI();
        txtHeader.setText(getResources().getString(R.string.menu_locations));
        ibtnRight.setVisibility(View.INVISIBLE);
        ibtnLocation.setVisibility(View.GONE);
        txtNotificationCount.setVisibility(View.INVISIBLE);

        lvLocationList = ((PullToRefreshListView) findViewById(R.id.lv_locations));
        mSwipeDetector = new SwipeDetector(activity);
        txtNoLocationMsg = (TextView) findViewById(R.id.txt_msg);
        txtNoLocationMsg.setVisibility(View.GONE);

        favouriteLocationModels = new ArrayList<FavouriteLocationModel>();
        lvLocationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Request the next page once the end of the list is reached
                if ((firstVisibleItem + 1 + visibleItemCount > totalItemCount) && favouriteLocationModels != null) {
                    // The size check requires at least ten new items since the last request. For
                    // example, a first page of 10 gives 10 - 0 = 10 > 9, so start becomes 10 and
                    // page two is fetched. If page two holds 7 items, 17 - 10 = 7 and no further
                    // request is made.
                    if (loadMore && (favouriteLocationModels.size() - start > 9)) {
                        start = favouriteLocationModels.size();
                        favLocationsApiCall();
                        loadMore = false;
                    }
                }
            }
        });

        lvLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Intent intent = new Intent();
                // The click position is taken as one ahead of the model index, so row 1 maps to
                // element 0.
                String json = new Gson().toJson(favouriteLocationModels.get((position - 1)));
                intent.putExtra("LocationJson", json);
                // The caller gets the chosen location as a Gson JSON string under the
                // "LocationJson" extra.
                setResult(RESULT_OK, intent);
                activity.finish();
            }
        });
        setAdapter();
    }



    /**
     * API Call for Favourite Locations List
     */
    private void favLocationsApiCall() {
        // The current value of start picks the page, and favLocationsApiResult receives the
        // response once the task completes.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getFavLocationsApiTask(activity, start, new favLocationsApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Binds the current favourite locations to the list
     */
    private void setAdapter() {
        // A new adapter is built on every call, wrapping the same list, so the rows shown always
        // mirror favouriteLocationModels.
        locationListAdapter = new LocationListAdapter(activity, favouriteLocationModels);
        lvLocationList.setAdapter(locationListAdapter);
    }

    /**
     * Result handler for the Favourite Locations API call
     */
    private class favLocationsApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(final String result) {
            // The parser may return null as well as an empty list, and both are handled by the
            // else branch below.
            ArrayList<FavouriteLocationModel> messageModels = responseParser.getFavLocationsList(result);
            if (messageModels != null && !messageModels.isEmpty()) {
                txtNoLocationMsg.setVisibility(View.GONE);
                // Appends the new page to the list. The scroll and click listeners read this field, so
                // they see the new items.
                favouriteLocationModels.addAll(messageModels);
                // Re-enables scroll paging, though onScroll still needs ten or more new items
                // before it fetches again.
                loadMore = true;
                setAdapter();
            } else {
                // An empty or unparsable response stops any further paging and shows the no-data
                // message when no locations are listed.
                loadMore = false;
                if (favouriteLocationModels.isEmpty()) {
                    txtNoLocationMsg.setVisibility(View.VISIBLE);
                    txtNoLocationMsg.setText(R.string.no_data_available);
                }
            }
        }
    }
}
