package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.dialogs.DateTimeDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment {

    public ImageButton ibtnHatchBack, ibtnSuv, ibtnSedan;
    private Button btnCancelTrip, btnCallDriver, btnBookNow, btnExtendTime;
    private GoogleMap mapBookCar;
    private ImageView imgDriver, imgVehicleBack;
    private TextView txtDriverName, txtCarName, txtCarColor, txtCarNo,
            txtChargesValue, txtRentalChargesLabel;
    private RelativeLayout rltLayoutCarDetails, rltLayoutTaxi,
            rltLayoutFareCalculator, rltLayoutMapOverlay, rltLayoutLocation,
            rltLayoutExtendPackage;
    private ImageButton ibtnMenu, ibtnClearTextField, ibtnRefresh,
            ibtnRentalVIPInfo, ibtnRentalClassicInfo;
    private TextView txtETA, txtAddSource, txtRentalTime, txtCancellationTime,
            txtWaitingTime, txtCharges, txtDriverStatus, txtInfoWindow;
    private View fragmentView;
    private ArrayList<Marker> carMarkerList;
    private Activity activity;
    private SlidingFragmentActivity slidingFragmentActivity;
    private ImageView ivRentalCar3, ivRentalCar2;
    private LinearLayout lnLayoutPackage, lnLayoutVehiclePackage;
    private RadioButton rbTaxi, rbClassic, rbVip;
    private TextView txtCar2, txtCar3, txtCar3WithFare, txtCar2WithFare,
            txtCar2RentalFare, txtCar3RentalFare, txtExpiryTitle;
    private ImageView imgPassengerIcon, imgPackageBack;
    private ListView lvPackage;
    private EditText etDateTimeValue;
    private TextView txtTaxiRentalFare, txtClassicRentalFare, txtVipRentalFare,
            txtVehiclePackageName;
    private ImageView ibtnClassicInfo, ibtnTaxiInfo, ibtnVipInfo;

    private class ExtendTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showExtendTimeDialog();
        }
    }

    private class PackageInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing until package details have loaded. Every info button shares this
            // listener and shows that same loaded detail.
            if (rentalPackageDetailResponseModel != null) {
                PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, rentalPackageDetailResponseModel);
                packageInfoDialog.show();
                // Back and outside taps cannot dismiss the dialog; it closes only through its own
                // controls.
                packageInfoDialog.setCancelable(false);
            }
        }
    }

    private class RadioTaxiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // "1" is the same car type id that selects the taxi pin in addNearbyCabMapPins. The
            // three radio buttons are checked and unchecked by hand so exactly one stays selected.
            carId = "1";
            rbTaxi.setChecked(true);
            rbClassic.setChecked(false);
            rbVip.setChecked(false);

            // Details are fetched only once a package with a non-empty fare id has been chosen.
            if (rentalPackageResponseModel != null && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }
        }
    }

    private class PackageBackClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            hidePackageInfoList();
        }
    }

    private class VehicleBackClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Goes back from the vehicle detail panel to the package list. The flag is cleared to
            // match the visible panel.
            lnLayoutVehiclePackage.setVisibility(View.GONE);
            lnLayoutPackage.setVisibility(View.VISIBLE);

            isPackageDetailListViewed = false;
        }
    }

    private class DateTimeInputListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DateTimeDialog dateTimeDialog = new DateTimeDialog(activity);
            dateTimeDialog.show();
        }
    }

    private class CarMarkerOnClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker.equals(pickupActiveTripMarker)) {

            } else if (marker.equals(passengerMarker)) {

            } else {
            }
            // Returning true consumes every marker tap, so the map never centres on the marker or
            // opens its info window by default.
            return true;
        }
    }

    private void initView(View fragmentView1) {
        super.initUI(fragmentView1);
        fragmentView = fragmentView1;

        ibtnLocation.setVisibility(View.VISIBLE);

        txtHeader.setText(activity.getResources().getString(R.string.rental_fixed_time));
        txtHeader
                .setBackground(getResources().getDrawable(R.drawable.nav_bar));

        slidingFragmentActivity = (SlidingFragmentActivity) getActivity();
        txtInfoWindow = (TextView) fragmentView.findViewById(R.id.txt_info_window);

        mapBookCar = ((SupportMapFragment) getChildFragmentManager().findFragmentById(
                R.id.mapView)).getMap();

        mapBookCar.setOnMarkerClickListener(new CarMarkerOnClickListener());
        mapBookCar.setTrafficEnabled(true);
        mapBookCar.setInfoWindowAdapter(new CarInfoWindowAdapter());

        imgPassengerIcon = (ImageView) fragmentView.findViewById(R.id.img_user_map_icon);
        btnCancelTrip = (Button) fragmentView.findViewById(R.id.btn_cancel_trip);
        btnCallDriver = (Button) fragmentView.findViewById(R.id.btn_call_driver);

        btnBookNow = (Button) fragmentView.findViewById(R.id.btn_booknow);
        ibtnHatchBack = (ImageButton) fragmentView
                .findViewById(R.id.ibtn_hatchback);
        ibtnSuv = (ImageButton) fragmentView.findViewById(R.id.ibtn_suv);
        ibtnSedan = (ImageButton) fragmentView.findViewById(R.id.ibtn_sedan);
        txtDriverName = (TextView) fragmentView
                .findViewById(R.id.txt_driver_name);
        txtCarColor = (TextView) fragmentView.findViewById(R.id.txt_car_color);
        txtCarName = (TextView) fragmentView.findViewById(R.id.txt_car_name);
        txtCarNo = (TextView) fragmentView.findViewById(R.id.txt_car_number);
        imgDriver = (ImageView) fragmentView.findViewById(R.id.img_driver);

        rltLayoutCarDetails = (RelativeLayout) fragmentView
                .findViewById(R.id.rlt_layout_cardetails);
        rltLayoutCarDetails.setVisibility(View.GONE);
        rltLayoutTaxi = (RelativeLayout) fragmentView
                .findViewById(R.id.rlt_layout_cartype);
        ibtnMenu = (ImageButton) fragmentView.findViewById(R.id.ibtn_left);
        ibtnMenu.setVisibility(View.VISIBLE);

        txtAddSource = (TextView) fragmentView
                .findViewById(R.id.txt_add_source);

        // The right button gets the done image now but stays hidden until shown elsewhere.
        ibtnRight.setVisibility(View.GONE);
        ibtnRight.setImageResource(R.drawable.btn_done);

        rltLayoutFareCalculator = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_fare_calculator);
        ibtnClearTextField = (ImageButton) fragmentView.findViewById(R.id.ibtn_clear_text_field);

        ibtnRefresh = (ImageButton) fragmentView
                .findViewById(R.id.ibtn_refresh);
        rltLayoutMapOverlay = (RelativeLayout) fragmentView
                .findViewById(R.id.rlt_layout_map_overlay);

        carMarkerList = new ArrayList<Marker>();

        btnBookNow.setEnabled(true);
        btnBookNow.setClickable(true);
        rltLayoutLocation = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_location);
        txtETA = (TextView) fragmentView.findViewById(R.id.txt_eta);
        txtDriverStatus = (TextView) fragmentView.findViewById(R.id.txt_driver_status);
        txtCancellationTime = (TextView) fragmentView.findViewById(R.id.txt_cancellation_time);
        txtWaitingTime = (TextView) fragmentView.findViewById(R.id.txt_waiting_time);
        txtCharges = (TextView) fragmentView.findViewById(R.id.txt_charges);
        lnLayoutPackage = (LinearLayout) fragmentView.findViewById(R.id.ln_layout_package);
        lnLayoutVehiclePackage = (LinearLayout) fragmentView.findViewById(R.id.ln_layout_vehicle_package);

        ibtnClassicInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_classic_info);
        etDateTimeValue = (EditText) fragmentView.findViewById(R.id.et_date_time_value);
        lvPackage = (ListView) fragmentView.findViewById(R.id.lv_package);

        imgPackageBack = (ImageView) fragmentView.findViewById(R.id.img_package_back);
        imgVehicleBack = (ImageView) fragmentView.findViewById(R.id.img_vehicle_back);
        rbTaxi = (RadioButton) fragmentView.findViewById(R.id.rb_taxi);
        rbClassic = (RadioButton) fragmentView.findViewById(R.id.rb_classic);
        rbVip = (RadioButton) fragmentView.findViewById(R.id.rb_vip);

        txtTaxiRentalFare = (TextView) fragmentView.findViewById(R.id.txt_taxi_rental_fare);
        txtClassicRentalFare = (TextView) fragmentView.findViewById(R.id.txt_classic_rental_fare);
        txtVipRentalFare = (TextView) fragmentView.findViewById(R.id.txt_vip_rental_fare);
        ibtnTaxiInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_taxi_info);
        ibtnClassicInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_classic_info);
        ibtnVipInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_vip_info);

        txtVehiclePackageName = (TextView) fragmentView.findViewById(R.id.txt_vehicle_package_name);
        lnLayoutPackage.setMinimumHeight(lnLayoutVehiclePackage.getHeight());

        txtRentalTime = (TextView) fragmentView.findViewById(R.id.txt_rental_time);
        rltLayoutExtendPackage = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_extend_package);
        btnExtendTime = (Button) fragmentView.findViewById(R.id.btn_extend_time);
        txtExpiryTitle = (TextView) fragmentView.findViewById(R.id.txt_expiry_title);
        txtChargesValue = (TextView) fragmentView.findViewById(R.id.txt_charges_value);
        txtRentalChargesLabel = (TextView) fragmentView.findViewById(R.id.txt_rental_charges);

        ivRentalCar3 = (ImageView) fragmentView.findViewById(R.id.iv_rental_car_3);
        ivRentalCar2 = (ImageView) fragmentView.findViewById(R.id.iv_rental_car_2);

        ibtnRentalClassicInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_rental_classic_info);
        ibtnRentalVIPInfo = (ImageButton) fragmentView.findViewById(R.id.ibtn_rental_vip_info);

        txtCar3 = (TextView) fragmentView.findViewById(R.id.txt_car_3);
        txtCar2 = (TextView) fragmentView.findViewById(R.id.txt_car_2);
        txtCar3WithFare = (TextView) fragmentView.findViewById(R.id.txt_car_3_with_fare);
        txtCar2WithFare = (TextView) fragmentView.findViewById(R.id.txt_car_2_with_fare);

        txtCar2RentalFare = (TextView) fragmentView.findViewById(R.id.txt_car_2_rental_fare);
        txtCar3RentalFare = (TextView) fragmentView.findViewById(R.id.txt_car_3_rental_fare);

        btnExtendTime.setVisibility(View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapView);
        View mapView = mapFragment.getView();
        alignMyLocation(mapView);

        setListeners();

    }

    /*
     * Function for setting event listener on all the views.
     */
    private void setListeners() {
        txtAddSource.setOnClickListener(new addressTextViewClick());
        mapBookCar
                .setOnCameraChangeListener(new CameraChangedListener());

        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        btnBookNow.setOnClickListener(new NextButtonClickListener());
        // Long press and tap use separate instances of the same listener class.
        ibtnHatchBack
                .setOnLongClickListener(new CarHatchbackButtonListener());
        ibtnHatchBack.setOnClickListener(new CarHatchbackButtonListener());

        ibtnSedan.setOnLongClickListener(new CarSedanButtonListener());
        ibtnSedan.setOnClickListener(new CarSedanButtonListener());

        ibtnSuv.setOnClickListener(new CarSuvButtonListener());
        ibtnSuv.setOnLongClickListener(new CarSuvButtonListener());

        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        rltLayoutMapOverlay.setOnTouchListener(new MapOverlayOnTouchListener());
        ibtnRefresh.setOnClickListener(new RefreshCarsNearbyOnClickListener());
        ibtnRefresh.setVisibility(View.VISIBLE);

        btnCancelTrip.setOnClickListener(new CancelTripOnClickListener());
        btnCallDriver.setOnClickListener(new CallDriverOnClickListener());

        ibtnLocation.setOnClickListener(new favLocationIconClick());

        etDateTimeValue.setOnClickListener(new DateTimeInputListener());

        lvPackage.setOnScrollListener(new RentalPackageListScrollListener());

        imgVehicleBack.setOnClickListener(new VehicleBackClick());
        imgPackageBack.setOnClickListener(new PackageBackClick());
        rbTaxi.setOnClickListener(new RadioTaxiClickListener());
        rbClassic.setOnClickListener(new RadioClassicClickListener());
        rbVip.setOnClickListener(new RadioVipClickListener());

        ibtnTaxiInfo.setOnClickListener(new PackageInfoClickListener());
        ibtnClassicInfo.setOnClickListener(new PackageInfoClickListener());
        ibtnVipInfo.setOnClickListener(new PackageInfoClickListener());

        btnExtendTime.setOnClickListener(new ExtendTimeClickListener());
        ibtnRentalVIPInfo.setOnClickListener(new PackageInfoClickListener());
        ibtnRentalClassicInfo.setOnClickListener(new PackageInfoClickListener());

        // Tapping a car image selects its package exactly as its radio button does.
        ivRentalCar2.setOnClickListener(new RadioClassicClickListener());
        ivRentalCar3.setOnClickListener(new RadioVipClickListener());
    }

    private void getCreditApi() {
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, getCreditApiResult);
        // The balance is fetched in the background with no progress bar.
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    // Pads to at least two integer digits and drops the fraction, rounding half-even. For example,
    // 5.0 gives "05", 7.6 gives "08", 2.5 gives "02" and 123.4 gives "123". US symbols keep the
    // digits the same whatever the device locale.
    public String formatFigureToTwoPlaces(double number) {
        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
        return myFormatter.format(number);
    }

    private void showNearbyCars(final Double latitude, final Double longitude, String carTypeParam) {
        canContinueSearching = true;
        // The flag is set just above, so in practice only isCurrentBooking decides whether a
        // search runs.
        if (canContinueSearching && !isCurrentBooking) {
            txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
            // Cancels the previous request so an older result cannot repaint the pins after a
            // newer search.
            if (apiCallAsyncTaskGetNearbyCars != null) {
                apiCallAsyncTaskGetNearbyCars.cancel(true);
            }
            clearMapPins(latitude, longitude);
            // Fall back to the selected car type when none is given
            String carType = carId;
            if (carTypeParam != null && carTypeParam.length() != 0) {
                carType = carTypeParam;
            }
            // Without both coordinates the pins are still cleared but no request is sent.
            if (latitude != null && longitude != null) {
                apiCallAsyncTaskGetNearbyCars = AsyncTaskForRequest.getNearByRentalCarsApiCallAsyncTask(latitude, longitude, activity, new GetNearbyCarsApiResultDelegate(carType), carType);
                apiCallAsyncTaskGetNearbyCars.execute(apiCallAsyncTaskGetNearbyCars);
            }
        }
        // The flag is always left false, whether or not a request was started.
        canContinueSearching = false;
    }

    /*
     * Re-centres the map after a delay; falls back to fitting the given bounds.
     */
    private void boundToMap(LatLngBounds.Builder builder) {

        // The fallback that fits the bounds runs only if creating or posting the first Handler
        // throws. The builder is used only on that path.
        try {
            new Handler().postDelayed(
                    new MapCenterRunnable(), 1000);
        } catch (Exception e) {
            new Handler().postDelayed(
                    new MapBoundRunnable(builder), 500);
        }
    }

    /**
     * Animates the camera to centre on the given location.
     */
    private void setCurrentMarkerInCenter(Double lattitude, Double longitude) {
        // A null latitude or longitude throws on unboxing here.
        LatLng currentLatng = new LatLng(lattitude, longitude);

        float currentZoomLevel = mapBookCar.getCameraPosition().zoom;
        float animateZoom;
        if (currentZoomLevel > 11) {
            animateZoom = currentZoomLevel - 2;

        } else {
            animateZoom = currentZoomLevel;

        }
        // Bearing 0 turns the map back to north-up on every re-centre.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentLatng) // Sets the center of the map to location
                .zoom(zoomLevel) // Sets the zoom
                .bearing(0).build(); // Creates a CameraPosition from the builder

        mapBookCar.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
    }


    // Markers are removed from the map before the list is cleared. Clearing first would leave them
    // drawn with no reference to remove them. newLatitude wins over the current fix when set.
    private void clearCarPins() {
        if (carMarkerList != null) {
            for (Marker marker : carMarkerList) {
                marker.remove();
            }
            if (newLatitude != null) {
                clearMapPins(newLatitude, newLongitude);
            } else {
                clearMapPins(currentLatitude, currentLongitude);
            }
            carMarkerList.clear();
        }
    }

    // Returns null when either coordinate is null, so callers must check before using the marker.
    // carType must be non-null: "1" draws the taxi pin, "2" the classic pin, and any other value
    // the VIP pin.
    private Marker addNearbyCabMapPins(Double latitude, Double longitude, String carType) {
        Marker marker = null;
        if (latitude != null && longitude != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            marker = mapBookCar.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(carType.equalsIgnoreCase("1") ? R.drawable.pin_taxi : (carType.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip))));
        }
        return marker;
    }

    // ETA is the distance divided by a fixed 4.91744 per second, then rounded up to whole minutes.
    // For example, a distance of 600 gives 122.01 s, so min 2 and sec 2, which rounds up to "3
    // min" plus the "away" text. Any null argument throws on unboxing, and getActivity() must be
    // non-null.
    private String calculateReachingTime(Double passengerLattitude,
                                         Double passsengerLongitude, Double carLattitude, Double carLongitude) {
        double lat1 = passengerLattitude;
        double lng1 = passsengerLongitude;
        double lat2 = carLattitude;
        double lng2 = carLongitude;
        double dist = CommonUtils.distFrom(lat1, lng1, lat2, lng2);
        double metersPerSecond = 4.91744;
        double etaInSeconds = dist / metersPerSecond;

        int min = (int) (etaInSeconds / 60);

        // Only whole seconds count, so 60.5 s has sec 0 and stays at "1 min" rather than rounding
        // up.
        int sec = (int) (etaInSeconds % 60);

        String reachingTime = min + " min";

        // Round up to the next full minute
        if (sec != 0) {
            min++;
            reachingTime = min + " min";
        }

        reachingTime = reachingTime + " " + getActivity().getResources().getString(R.string.away);

        // This is reached only when the ETA is under one second. Anything from 1 to 59 seconds has
        // already been bumped to 1 min.
        if (min == 0) {

            reachingTime = getActivity().getResources().getString(R.string.away_1);
        }

        return reachingTime;

    }

    @Override
    public void onResume() {
        // A new parser is bound to the current activity on every resume, before the calls below
        // run.
        responseParser = new ResponseParser(activity);

        callDriverLocationApi();
        resetETAHandler();
        resetRentalPackageList();
        super.onResume();
    }

    // Registers the receiver for location broadcasts.
    private void registerLocationBroadCastReceiver() {
        // The receiver is stored in the field so it can be unregistered later.
        broadCastReciver = new LocationBroadcastReceiver();
        locationBroadcastFilter = new IntentFilter("com.talleren.driver.LocationBroadcast");
        getActivity().getApplicationContext().registerReceiver(broadCastReciver, locationBroadcastFilter);
        Logger.debug("");
    }

    private void getCancellationChargesApi() {
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancellationChargesApiTask(getActivity(), new CancellationChargesApiCallResult());
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    // Hides both panels and resets their flags together so the flags and visibility stay in step,
    // then clears the date and all three radio buttons.
    private void resetInputs() {
        lnLayoutPackage.setVisibility(View.GONE);
        lnLayoutVehiclePackage.setVisibility(View.GONE);
        isPackageListViewed = false;
        isPackageDetailListViewed = false;
        etDateTimeValue.setText("");
        rbClassic.setChecked(false);
        rbTaxi.setChecked(false);
        rbVip.setChecked(false);
        showInfoViewCarTypeWise();
    }

    private void callGeoLocationApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private void callReverseGeoLocationApi(Double currentLat, Double currentLng) {
        // Runs only after the address has loaded. A 0.0 coordinate is treated as no fix.
        // locationJson is emptied before the new lookup fills it.
        if (isAddressLoaded && currentLat != null && currentLng != null && currentLat != 0.0 && currentLng != 0.0) {
            locationJson = "";
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, currentLatitude, currentLongitude, new ReverseGeoCodeApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
