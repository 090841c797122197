/*
 * Shows a list of places two ways, as a pull-to-refresh list and as map pins with a card pager,
 * switched by a header button. The first list and the pickup request arrive as JSON in the intent.
 * Each item is given an opening status and a distance from the pickup point, then sorted; both
 * adapters and the marker map share that sorted list, so a list index, a pager page and a marker's
 * stored value all mean the same item. Search text, pull-to-refresh and scrolling to the end fetch
 * pages from the API, which are appended and re-sorted. A reset counter drops responses that
 * belong to an earlier search or refresh.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.LesBonPlanViewPagerAdapter;
import com.talleren.adapter.LesBonPlansListAdapter;
import com.talleren.application.ApplicationController;
import com.talleren.location.LocationTracker;
import com.talleren.model.BonPlansListRequestModel;
import com.talleren.model.BonPlansListResponseModel;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.BonPlansDateUtils;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.GPSTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Header views such as txtHeader, ibtnMapListView and txtMapList, and helpers such as
 * responseParser, goToActivity, hideKeyboard and displayToastMessage, are used here without being
 * declared, so they come from AbstractFragmentActivity.
 */
public class BonPlansMapListActivity extends AbstractFragmentActivity {

    private Activity activity;

    // UI views
    private EditText etSearchBar;
    private RelativeLayout rltLayoutMapView, rltLayoutListView;
    private ViewPager viewPager;
    private PullToRefreshListView lvLesBonPlansList;
    private TextView txtMsg;

    // map view
    private GoogleMap googleMap;
    private ArrayList<Marker> markerArrayList;
    /**
     * False means the list layout is shown; the header button flips it and manageListViews applies
     * it.
     */
    private boolean isMapView = false;

    // variable
    private int start = 0;
    /**
     * Row to reselect after setAdapter rebuilds the list, so a page load does not jump back to the
     * top.
     */
    private int listPosition = 0;
    /**
     * Gates scroll-triggered paging so that only one page request is in flight at a time.
     */
    private boolean loadMore = true;

    // adapter
    private LesBonPlansListAdapter lesBonPlansListAdapter;
    private LesBonPlanViewPagerAdapter lesBonPlanViewPagerAdapter;

    // response model
    private BonPlansListResponseModel bonPlansListResponseModel;
    /**
     * Raw items gathered across pages; sortedlesBonPlansModels holds these same objects after they
     * are annotated and sorted.
     */
    private ArrayList<BonPlansResponseModel> lesBonPlansModels;
    private ArrayList<BonPlansResponseModel> sortedlesBonPlansModels;

    // request model
    private BonPlansListRequestModel bonPlansListRequestModel;

    /**
     * Maps each pin to its index in sortedlesBonPlansModels, which is also its pager page.
     */
    private HashMap<Marker, Integer> mHashMap = new HashMap<Marker, Integer>();

    /**
     * Generation number for list loads. Each reset raises it, and a response is kept only if it
     * carries the current value.
     */
    private int listResetCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bon_plans_map_list);

        activity = this;

        // initUI must run before setListeners, which attaches to the views it finds. getIntentData
        // must run before setData, which reads the parsed response.
        initUI();
        setStatusBar();
        setListeners();
        getIntentData();
        setData();
    }

    @Override
    public void initUI() {
        super.initUI();

        txtHeader.setText(getResources().getString(R.string.header_les_bons_plans));
        rltLayoutBonPlanListMap.setVisibility(View.VISIBLE);
        ibtnRight.setVisibility(View.INVISIBLE);
        ibtnLocation.setVisibility(View.GONE);
        txtNotificationCount.setVisibility(View.INVISIBLE);
        ibtnMapListView.setVisibility(View.VISIBLE);

        // get map from map fragment
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        // The map arrives later in GoogleMapSetup, so googleMap stays null until then and every
        // use of it checks for that.
        supportMapFragment.getMapAsync(new GoogleMapSetup());

        etSearchBar = (EditText) findViewById(R.id.et_search_bar);
        rltLayoutMapView = (RelativeLayout) findViewById(R.id.rlt_layout_map_view);
        rltLayoutListView = (RelativeLayout) findViewById(R.id.rlt_layout_list_view);
        lvLesBonPlansList = (PullToRefreshListView) findViewById(R.id.lv_les_bon_plans_list);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        txtMsg = (TextView) findViewById(R.id.txt_msg);

        // With clipping off, the 60 px side padding lets the neighbouring cards show at the edges,
        // with a 20 px gap between pages; these values are raw pixels.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(60, 10, 60, 10);
        viewPager.setPageMargin(20);
    }

    private void setListeners() {
        ibtnMapListView.setOnClickListener(new MapListOnClickListener());
        viewPager.addOnPageChangeListener(new ViewPagerChangeListener());
        lvLesBonPlansList.setOnScrollListener(new ListScrollListener());
        etSearchBar.addTextChangedListener(new SearchLesBonPlanFromList());
        lvLesBonPlansList.setOnItemClickListener(new LesBonPlanOnItemClickListener());
        lvLesBonPlansList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh discards the current pages and reloads from offset 0, without a
                // progress bar.
                resetListParameters();
                callLesBonPlansListApi(false);
            }
        });

    }

    /**
     * Sends both the chosen item and the intent's request model, which holds the pickup point; a
     * null item does nothing.
     */
    private void goToLesBonPlansDetailActivity(BonPlansResponseModel bonPlansResponseModel) {

        // goto bonPlansDetailsActivity
        if (bonPlansResponseModel != null) {

            Bundle bundle = new Bundle();

            bundle.putString("LES_BON_PLANS_DETAILS_JSON", new Gson().toJson(bonPlansResponseModel).toString());
            bundle.putString("LES_BON_PLANS_PICKUP_LOCATION", new Gson().toJson(bonPlansListRequestModel).toString());
            goToActivity(activity, BonPlansDetailActivity.class, bundle);
        }

    }

    /**
     * Applies isMapView only when there is sorted data; otherwise it shows a toast and leaves the
     * layouts unchanged. The button icon and label name the other mode.
     */
    private void manageListViews() {
        if (sortedlesBonPlansModels != null && sortedlesBonPlansModels.size() > 0) {

            // hide keyboard
            if (etSearchBar != null) {

                hideKeyboard(etSearchBar);
            }

            if (isMapView) { // map view

                rltLayoutListView.setVisibility(View.GONE);
                rltLayoutMapView.setVisibility(View.VISIBLE);

                ibtnMapListView.setImageResource(R.drawable.icon_list_view);
                txtMapList.setText(activity.getString(R.string.list));

                // focus on google map
                if (googleMap != null) {
                    // Pins are rebuilt on every switch to the map, because the list may have
                    // changed since the last switch.
                    boundMaps();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // After 2 s, if the pager is still on page 0, that page's info window
                            // is opened by hand, because onPageSelected does not fire for a page
                            // that is already shown.
                            if (viewPager != null && viewPager.getCurrentItem() == 0) {
                                viewPager.setCurrentItem(0);
                                showMapMarkerInfoWindow(0);
                            }
                        }
                    }, 2000);
                }

            } else { // list view

                rltLayoutListView.setVisibility(View.VISIBLE);
                rltLayoutMapView.setVisibility(View.GONE);

                ibtnMapListView.setImageResource(R.drawable.icon_map_view);
                txtMapList.setText(activity.getString(R.string.map));
            }

        } else {
            displayToastMessage(activity.getString(R.string.no_data_available));
        }
    }

    /**
     * Both extras are optional. Without the request JSON, the request model stays null: distances
     * come out as 0 and callLesBonPlansListApi sends nothing.
     */
    private void getIntentData() {
        if (getIntent() != null) {
            String lesBonPlansJson = getIntent().getStringExtra("LES_BON_PLANS_LIST_JSON");
            String lesBonPlanRequestJson = getIntent().getStringExtra("LES_BON_PLANS_REQUEST_JSON");

            if (!TextUtils.isEmpty(lesBonPlansJson)) {
                bonPlansListResponseModel = responseParser.getLesBonPlansListResponseModel(lesBonPlansJson);
            }

            if (!TextUtils.isEmpty(lesBonPlanRequestJson)) {
                bonPlansListRequestModel = responseParser.getLesBonPlansListRequestModel(lesBonPlanRequestJson);
            }
        }
    }

    private void setData() {
        // Only a non-empty list from the intent fills the views; otherwise they stay empty until
        // an API call returns data.
        if (bonPlansListResponseModel != null && bonPlansListResponseModel.getBonPlansList() != null
                && bonPlansListResponseModel.getBonPlansList().size() > 0) {
            lesBonPlansModels = bonPlansListResponseModel.getBonPlansList();
            setAdapter();
        }
    }

    private void setAdapter() {

        // The whole accumulated list is annotated and sorted again on each call, so appended pages
        // are merged into the order rather than added at the end.
        sortedlesBonPlansModels = getListWithDistanceAndOpeningStatus();

        sort(); // sort list

        // On an empty result, the adapters are not replaced and the views keep their previous
        // contents.
        if (sortedlesBonPlansModels != null && sortedlesBonPlansModels.size() > 0) {

            lesBonPlansListAdapter = new LesBonPlansListAdapter(activity, typefaceRegularRound,
                    sortedlesBonPlansModels);
            lesBonPlansListAdapter.setBookNowClickListener(new BookNowClickListener());

            lvLesBonPlansList.setAdapter(lesBonPlansListAdapter);
            // getRefreshableView is the inner ListView, so this restores the row saved in
            // onScroll.
            lvLesBonPlansList.getRefreshableView().setSelection(listPosition);

            lesBonPlanViewPagerAdapter = new LesBonPlanViewPagerAdapter(activity, typefaceRegularRound,
                    sortedlesBonPlansModels);
            viewPager.setAdapter(lesBonPlanViewPagerAdapter);

            // handle item and bookNow button click
            lesBonPlanViewPagerAdapter.setViewPagerItemClickListener(new LesBonPlanViewPagerOnItemClickListener());
            lesBonPlanViewPagerAdapter.setBookNowClickListener(new ViewPagerBookNowClickListener());

        }

    }

    /**
     * pos must be the item's index in sortedlesBonPlansModels; showMapMarkerInfoWindow and the
     * marker click listener depend on it.
     */
    private Marker addLosBonPlansMapPins(BonPlansResponseModel bonPlansResponseModel, int pos) {

        String bonPlanName = bonPlansResponseModel.getBonPlanName();
        LatLng currentLocation = new LatLng(bonPlansResponseModel.getLatitude(), bonPlansResponseModel.getLongitude());

        Marker marker = googleMap.addMarker(new MarkerOptions().position(currentLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_les_bon_plan_map_pin)).title(bonPlanName));

        if (mHashMap != null) {
            // The stored index is the place's position in the sorted list, which is also its
            // pager page.
            mHashMap.put(marker, pos);
        }

        return marker;

    }

    private void boundMaps() {

        // Clears every pin and the old index map before all pins are rebuilt.
        googleMap.clear();
        mHashMap.clear();
        markerArrayList = new ArrayList<Marker>();
        int count = 0;

        for (BonPlansResponseModel bonPlansResponseModel : sortedlesBonPlansModels) {


            // Items with a latitude or longitude of exactly 0 get no pin, but count still advances
            // so indices stay aligned with pager pages. For example, with A at (0,0), then B and
            // C, only B and C get pins, stored as 1 and 2.
            if (bonPlansResponseModel.getLatitude() != 0d && bonPlansResponseModel.getLongitude() != 0d) {
                markerArrayList.add(addLosBonPlansMapPins(bonPlansResponseModel, count));
            }
            count++;

        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markerArrayList) {
            builder.include(marker.getPosition());
        }
        // LatLngBounds.Builder.build throws if no point was included, so this return must come
        // before build.
        if (markerArrayList.isEmpty()) {
            return;
        }
        final LatLngBounds latLngBounds = builder.build();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // After 600 ms, the camera fits all pins with 250 px padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, 250);
                googleMap.animateCamera(cu);

            }
        }, 600);

    }

    /**
     * Tries the map's my-location, swallowing any exception it throws, then GPSTracker, then
     * LocationTracker, then the coordinates on ApplicationController if both are non-null and
     * non-zero; otherwise it returns null.
     */
    private LatLng getCurrentLocation() {

        // get current lat long
        LatLng currentLocation = null;

        try {
            if (googleMap != null && googleMap.getMyLocation() != null) {
                Location location = googleMap.getMyLocation();
                if (location != null) {
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        } catch (Exception e) {
        }

        if (currentLocation == null) {
            GPSTracker gpsTracker = new GPSTracker(activity);
            Location gpslocation = gpsTracker.getLocation();
            LocationTracker locationTracker = new LocationTracker();
            Location location = locationTracker.getCurrentLocation();

            if (gpslocation != null) {
                currentLocation = new LatLng(gpslocation.getLatitude(), gpslocation.getLongitude());
            } else if (location != null) {
                currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            } else { // get from application controller
                Double currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
                Double currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
                if (currentLat != null && currentLong != null && currentLat != 0.0 && currentLong != 0.0) {
                    currentLocation = new LatLng(currentLat, currentLong);
                }
            }
        }
        return currentLocation;
    }

    /**
     * Searches the pins in order for the one stored with this page index. Pages whose item had a 0
     * coordinate have no pin, so nothing opens for them.
     */
    private void showMapMarkerInfoWindow(int position) {
        if (markerArrayList != null && markerArrayList.size() > 0) {
            // The marker is looked up by the pager position stored when it was added.
            for (Marker marker : markerArrayList) {
                Integer pos = mHashMap.get(marker);
                if (pos != null && pos == position) {
                    marker.showInfoWindow();
                    break;
                }
            }
        }
    }


    private void focusOnPlaceLocation(double latitude, double longitude) {

        // A 0 coordinate is treated as missing, and the camera does not move.
        if (latitude != 0d && longitude != 0d) {
            LatLng latLng = new LatLng(latitude, longitude);
            animateCameraOnMarker(latLng);
        }
    }

    private void setPlaceMarker(double latitude, double longitude) {
        if (googleMap != null) {
            // Removes every pin on the map, including those from boundMaps, and leaves a single
            // pin at the given place.
            googleMap.clear();
            Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_les_bon_plan_map_pin)).draggable(false));
            marker.setVisible(true);
            animateCameraOnMarker(marker.getPosition());
        }

    }

    private void animateCameraOnMarker(LatLng currentLocation) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation) // Center
                .zoom(15f) // Zoom
                .bearing(0) // Orientation of the camera to north
                .build();

        // Padding of 10 at the top and 200 at the bottom moves the centre of the map up by (200 −
        // 10) / 2 = 95 px. It stays set for later camera moves, including the fit in boundMaps.
        googleMap.setPadding(10, 10, 10, 200);

        // Move the camera to the given location
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void callLesBonPlansListApi(boolean isProgressBarVisible) {

        // A fresh request is built each time, so the current search text is included. With no
        // request model, nothing is sent.
        BonPlansListRequestModel bonPlansListRequestModel = getLesBonPlansRequestModel();
        if (bonPlansListRequestModel != null) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getLesBonPlansListApiTask(activity, start,
                    bonPlansListRequestModel, isProgressBarVisible, new LesBonPlansApiCallResult(listResetCount));
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }

    }

    private BonPlansListRequestModel getLesBonPlansRequestModel() {

        BonPlansListRequestModel requestModel = null;
        // The text is trimmed, so a search bar holding only spaces sends no name filter.
        String search = etSearchBar.getText().toString().trim();

        // Type and pickup coordinates are copied from the intent's request model; the paging
        // offset is passed separately as start.
        if (bonPlansListRequestModel != null) {
            requestModel = new BonPlansListRequestModel();
            requestModel.setBonPlanTypeId(bonPlansListRequestModel.getBonPlanTypeId());
            requestModel.setLatitude(bonPlansListRequestModel.getLatitude());
            requestModel.setLongitude(bonPlansListRequestModel.getLongitude());
            if (!TextUtils.isEmpty(search)) {
                requestModel.setBonPlanName(search);
            }
        }
        return requestModel;
    }

    private void resetListParameters() {
        // Raising the counter makes every response still in flight stale.
        listResetCount++;
        start = 0;
        listPosition = 0;
        loadMore = true;
        // A new list is assigned rather than the old one being cleared, so the list that came with
        // the intent keeps its items for the empty-search restore.
        lesBonPlansModels = new ArrayList<BonPlansResponseModel>();
    }

    private void hideViews(boolean hide) {
        if (hide) {
            // Showing the empty message also resets paging, so the next load starts at offset 0.
            // Only the list view is hidden; the map layout is not touched.
            resetListParameters();
            txtMsg.setVisibility(View.VISIBLE);
            lvLesBonPlansList.setVisibility(View.GONE);
        } else {
            txtMsg.setVisibility(View.GONE);
            lvLesBonPlansList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the same payload keys as the detail screen, but opens the pickup confirmation screen.
     */
    private void goToMapBookActivity(BonPlansResponseModel bonPlansResponseModel) {
        if (bonPlansResponseModel != null) {

            Bundle bundle = new Bundle();

            bundle.putString("LES_BON_PLANS_DETAILS_JSON", new Gson().toJson(bonPlansResponseModel).toString());
            bundle.putString("LES_BON_PLANS_PICKUP_LOCATION", new Gson().toJson(bonPlansListRequestModel).toString());

            goToActivity(activity, BonPlansConfirmPickupActivity.class, bundle);

        }
    }

    /**
     * Sorts by currentStatus, higher first, then by ranking ascending, then by distance ascending.
     * For example, an item with status 1 comes before one with status 0, whatever their ranking.
     * Ranking is unboxed for every pair, even when the statuses differ, so status and ranking must
     * be non-null on every item.
     */
    private void sort() {
        if (sortedlesBonPlansModels != null && sortedlesBonPlansModels.size() > 0) {
            Collections.sort(sortedlesBonPlansModels, new Comparator() {
                public int compare(Object o1, Object o2) {
                    int currentStatusComp = 0;
                    int rankingComp = 0;

                    // 1st PRIORITY "CurrentStatus"
                    Integer currentStatus1 = ((BonPlansResponseModel) o1).getCurrentStatus();
                    Integer currentStatus2 = ((BonPlansResponseModel) o2).getCurrentStatus();
                    currentStatusComp = currentStatus2.compareTo(currentStatus1);

                    // 2nd PRIORITY if 1st comparison value is 0. (2nd
                    // Parameter isRanking)
                    Double ranking1 = ((BonPlansResponseModel) o1).getRanking();
                    Double ranking2 = ((BonPlansResponseModel) o2).getRanking();

                    rankingComp = ranking1.compareTo(ranking2);

                    // 3rd PRIORITY if both previous comparison value is 0.
                    // (3rd
                    // Parameter distance)
                    if (currentStatusComp == 0) {
                        if (rankingComp != 0) {
                            currentStatusComp = rankingComp;
                        } else {
                            Double x1 = ((BonPlansResponseModel) o1).getDistance();
                            Double x2 = ((BonPlansResponseModel) o2).getDistance();
                            currentStatusComp = x1.compareTo(x2);
                        }
                    }
                    return currentStatusComp;
                }
            });
        }
    }

    // get distance between two lat long
    private double getDistance(BonPlansResponseModel bonPlansResponseModel) {
        double calculatedDistance = 0;

        double placelatitude = bonPlansResponseModel.getLatitude();
        double placelongitude = bonPlansResponseModel.getLongitude();

        double pickupLatitude = bonPlansListRequestModel != null ? bonPlansListRequestModel.getLatitude() : 0;
        double pickupLongitude = bonPlansListRequestModel != null ? bonPlansListRequestModel.getLongitude() : 0;

        if (placelatitude != 0 && placelongitude != 0 && pickupLatitude != 0 && pickupLongitude != 0) {
            calculatedDistance = CommonUtils.distFrom(pickupLatitude, pickupLongitude, placelatitude, placelongitude);
            calculatedDistance = (calculatedDistance / 1000);
        }

        return calculatedDistance;
    }

    /**
     * Sets status and distance on the model objects themselves and returns a new list of the same
     * objects; a null source gives an empty list.
     */
    private ArrayList<BonPlansResponseModel> getListWithDistanceAndOpeningStatus() {

        ArrayList<BonPlansResponseModel> lesBonPlansListResponseModels = new ArrayList<BonPlansResponseModel>();

        if (lesBonPlansModels != null) {
            for (BonPlansResponseModel bonPlansResponseModel : lesBonPlansModels) {

                int currentStatus = BonPlansDateUtils.getOpeningStatus(bonPlansResponseModel, activity);
                double distance = getDistance(bonPlansResponseModel);

                bonPlansResponseModel.setDistance(CommonUtils.getSingleDecimal(distance));
                bonPlansResponseModel.setCurrentStatus(currentStatus);

                lesBonPlansListResponseModels.add(bonPlansResponseModel);
            }
        }

        return lesBonPlansListResponseModels;
    }

    /**
     * Both book-now paths, from the pager and from the list, lead to goToMapBookActivity.
     */
    private class ViewPagerBookNowClickListener implements LesBonPlanViewPagerAdapter.BookNowClickListener {

        @Override
        public void onBookNowClick(BonPlansResponseModel bonPlansResponseModel) {
            if (bonPlansResponseModel != null) {
                goToMapBookActivity(bonPlansResponseModel);
            }
        }

    }

    private class BookNowClickListener implements LesBonPlansListAdapter.BookNowClickListener {

        @Override
        public void onBookNowClick(BonPlansResponseModel bonPlansResponseModel) {
            if (bonPlansResponseModel != null) {
                goToMapBookActivity(bonPlansResponseModel);
            }
        }

    }

    /**
     * Handles one page response, tied to the reset generation in which it was sent.
     */
    private class LesBonPlansApiCallResult implements ApiCallAsyncTaskDelegate {
        private final int requestResetCount;

        LesBonPlansApiCallResult(int requestResetCount) {
            this.requestResetCount = requestResetCount;
        }

        @Override
        public void apiCallResult(String json) {

            // The refresh spinner is stopped before the stale check, so it also stops when the
            // response is dropped.
            lvLesBonPlansList.onRefreshComplete();
            if (requestResetCount != listResetCount) {
                return;
            }
            BonPlansListResponseModel bonPlansListResponseModel = responseParser.getLesBonPlansListResponseModel(json);

            if (bonPlansListResponseModel != null && bonPlansListResponseModel.getBonPlansList() != null) {

                // An empty first page shows the no-data message. An empty later page keeps the
                // list: start then equals the list size, so onScroll's size − start > 4 check
                // stops further requests.
                if (bonPlansListResponseModel.getBonPlansList().size() == 0 && start == 0) {
                    hideViews(true);
                } else {
                    hideViews(false);
                }

                loadMore = true;
                lesBonPlansModels.addAll(bonPlansListResponseModel.getBonPlansList());
                setAdapter();

            } else { // cannot load more
                // An unparseable response or a missing list stops scroll paging until
                // resetListParameters sets loadMore back to true.
                loadMore = false;
            }
        }
    }

    private class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the open info window on the pin of the card being shown.
            showMapMarkerInfoWindow(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class MapListOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (isMapView) {
                isMapView = false;
            } else {
                isMapView = true;
            }

            // isMapView flips before manageListViews checks for data.
            manageListViews();
        }
    }

    private class GoogleMapMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {

            if (mHashMap != null && viewPager != null) {
                // Moving the pager here then opens the info window through onPageSelected.
                int pos = mHashMap.get(marker);
                viewPager.setCurrentItem(pos);
            }

            // Returning true consumes the click, so the map's default marker handling does not
            // run.
            return true;
        }
    }

    private class GoogleMapSetup implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap gMap) {
            googleMap = gMap;
            // The click listener can only be attached once the map exists.
            googleMap.setOnMarkerClickListener(new GoogleMapMarkerClickListener());
        }
    }

    private class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The check is true once the last row is visible. For example, with 11 rows (header
            // included), a first visible row of 5 and 6 visible rows, 6 + 6 > 11, so it triggers,
            // and listPosition becomes 6.
            int i = firstVisibleItem + 1;
            if (i + visibleItemCount > totalItemCount) {

                // The next page is requested only if more than 4 items arrived since the last
                // offset. For example, a first page of 10 gives 10 − 0 > 4, so offset 10 is
                // requested; if that adds only 3, 13 − 10 = 3 and paging stops.
                if (sortedlesBonPlansModels != null && loadMore && sortedlesBonPlansModels.size() - start > 4) {
                    listPosition = i;
                    // The new offset is the number of items already held.
                    start = sortedlesBonPlansModels.size();
                    callLesBonPlansListApi(true);
                    // After one page request, loadMore stays false until the page arrives or
                    // resetListParameters sets it back to true.
                    loadMore = false;
                }
            }
        }
    }

    private class SearchLesBonPlanFromList implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable keyword) {
            // Three or more characters start a fresh server search on each keystroke, and the
            // reset counter drops the older replies. An empty field restores the intent's list
            // locally with no API call. One or two characters do nothing.
            if (keyword.length() >= 3) {

                resetListParameters();
                callLesBonPlansListApi(false);

            } else if (keyword.length() == 0) {
                resetListParameters();
                if (bonPlansListResponseModel != null) {
                    lesBonPlansModels = bonPlansListResponseModel.getBonPlansList();
                }
                hideViews(false);
                setAdapter();
            }

        }
    }

    private class LesBonPlanViewPagerOnItemClickListener implements
            LesBonPlanViewPagerAdapter.ViewPagerItemClickListener {

        @Override
        public void onViewPagerItemClick(BonPlansResponseModel bonPlansResponseModel) {
            goToLesBonPlansDetailActivity(bonPlansResponseModel);
        }

    }

    private class LesBonPlanOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (sortedlesBonPlansModels != null && sortedlesBonPlansModels.size() > 0) {
                // list positions include the pull-to-refresh header
                BonPlansResponseModel bonPlansResponseModel = sortedlesBonPlansModels.get(position - 1);
                goToLesBonPlansDetailActivity(bonPlansResponseModel);
            }
        }
    }
}
