/*
 * Shows the invoice for one past trip. onCreate requests the invoice for the "tourId" extra, and
 * TripInvoiceApiCallResult copies the parsed model into shared fields (ids, status, date, pickup
 * and destination coordinates, car type) that the other methods read. setDataInFields fills the
 * fare and address views, while setMapIcons and then a downloaded CSV of route points drive
 * drawRoute, which draws the path and markers and fits the camera through boundToMap. Map work is
 * retried after two seconds through a Handler when the map or its layout is not ready. The star
 * buttons add or remove pickup and destination favourites, and the header star opens
 * RateTripActivity.
 */
package com.talleren.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.AddUpdateLocationDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.ShareFromInvoiceDialog;
import com.talleren.filedownload.FileDownloadModel;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.filedownload.FileLoadAsynkTask;
import com.talleren.model.AddLocationModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.MessageModel;
import com.talleren.model.TripInvoiceModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.FileUtils;
import com.talleren.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class BookingHistoryInvoiceActivity extends AbstractFragmentActivity {

    private TextView txtTripId, txtDriverName, txtTripDate, txtTripSource, txtTripDestination;
    private TextView txtTripDistanceValue, txtTripDurationValue, txtCarTypeValue, txtTripTotalFareValue,
            txtReturnFareValue, txtWaitingCharges, txtPromoCodeValue, txtCreditsValue, txtCashStatus,
            txtAmountCollected, txtTotalValue, txtTotalFare, txtBillToCardValue, txtTripStats,
            txtPromoCode, txtCredits, txtTotal, txtNoGpsFound, txtCancellationFine, txtCancellationFineValue,
            txtServiceTypeValue, txtEchangeValue, txtEchange, txtCCChargeValue, txtCCCharge;

    /**
     * Stays null until the invoice response parses; every click listener that reads it returns
     * early while it is null, so taps before loading do nothing.
     */
    TripInvoiceModel tripInvoiceModel;

    /**
     * Amount collected minus cash to be collected; only a positive result is shown, as change.
     */
    private double eChange;

    private ImageButton ibtnPickup, ibtnDestination;

    private Activity activity;

    private RelativeLayout rltFareBreakdown, rltLayoutTripFareStats, rltLayoutBilledToCard;

    private ImageView imgMapOverlay, imgDriver;

    private ScrollView scrInvoiceScreen;
    private GoogleMap mapRoute;

    /**
     * Holds "1", "2" or "3" once the invoice arrives and picks the destination pin icon; the
     * starting "0" matches neither "1" nor "2", so a pin drawn before then would use pin_vip.
     */
    private String carId = "0";

    private boolean isDriverFav = false;
    private ShareFromInvoiceDialog shareFromInvoiceDialog;
    private Bitmap bitmap;

    private NumberFormat formatter;
    private double totalFare, minimumFare;
    /**
     * Pickup (s) and destination (d) coordinates; 0.0 in any of them is treated by setMapIcons and
     * drawRoute as "no coordinate", so no invoice markers are placed.
     */
    private double dLat, dLng, sLat, sLng;

    private String tourId;
    private String userTourId;
    private String tripStatus;
    private Long tripDateTime;
    /**
     * Maps each drawn marker to the text its info window shows; rebuilt on every draw, and read by
     * AddressInfoWindowAdapter.
     */
    private HashMap<Marker, String> markerHasMap;
    /**
     * Favourite ids for the two addresses; null or empty means the address is not a favourite, so
     * the next star tap adds it, and a non-empty id makes the next tap delete it.
     */
    private String destinationLocationId, pickupLocationId;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    private AddLocationModel addLocationModel;
    /**
     * Set by whichever star was tapped last and read by both the add and delete result handlers to
     * decide which address row to update.
     */
    private boolean isSource;
    private double discount;

    ApiCallAsyncTask apiCallAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUI must run after setContentView and before the API call, because the result handler
        // writes straight into the views it looks up.
        setContentView(R.layout.activity_my_booking_invoice);
        activity = this;
        formatter = ApplicationController.getNumberFormatter();
        initUI();
        setStatusBar();
        setHeaderTypeface();
        // Without a "tourId" extra no request is made and the screen keeps its layout defaults.
        if (getIntent().hasExtra("tourId")) {
            tourId = getIntent().getStringExtra("tourId");
            callTripInvoiceApi();
        }

    }

    private void getValueFromBundle() {

        tourId = getIntent().getStringExtra("tourId");
        userTourId = getIntent().getStringExtra("userTourId");
        tripStatus = getIntent().getStringExtra("trip_status");
        tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
        sLat = getIntent().getDoubleExtra("S_LAT", 0);
        sLng = getIntent().getDoubleExtra("S_LNG", 0);
        dLat = getIntent().getDoubleExtra("D_LAT", 0);
        dLng = getIntent().getDoubleExtra("D_LNG", 0);

    }

    private void callTripInvoiceApi() {

        TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
        apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId, activity, tripInvoiceApiCallResult);
        // The task is passed to its own execute call as the single argument.
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Receives the invoice JSON, fills the shared trip fields from it, then fills the views and
     * starts the route download.
     */
    private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // While this listener is set, an error dialog raised by the parser finishes the
            // activity on OK; it is cleared right after parsing so later parser calls on this
            // screen do not close it.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            tripInvoiceModel = responseParser.getTripInvoiceModel(result);
            responseParser.setAlertDialogListener(null);
            if (tripInvoiceModel != null) {
                tourId = tripInvoiceModel.getTourId();
                // Stored as a string; setDataInFields later runs it through Integer.parseInt to
                // build the trip id label.
                userTourId = "" + tripInvoiceModel.getUserTourId();
                tripStatus = tripInvoiceModel.getStatus();
                tripDateTime = tripInvoiceModel.getDateTime();
                sLat = tripInvoiceModel.getSourceLatitude();
                sLng = tripInvoiceModel.getSourceLongitude();
                dLat = tripInvoiceModel.getDestinationLatitude();
                dLng = tripInvoiceModel.getDestinationLongitude();
                // Car type "1" is taxi, "2" classic, and any other value, including an unknown
                // one, is VIP with carId "3".
                if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
                    txtCarTypeValue.setText(activity.getResources().getString(R.string.taxi));
                    carId = "1";
                }

                else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
                    txtCarTypeValue.setText(activity.getResources().getString(R.string.classic));
                    carId = "2";
                } else {
                    txtCarTypeValue.setText(activity.getResources().getString(R.string.vip));
                    carId = "3";
                }

                // Places pickup and destination markers from the invoice coordinates straight
                // away; drawRoute clears them once the CSV route arrives.
                setMapIcons();
                Logger.debug("invoicejson" + result);
                // Stores the raw invoice JSON under this tour id.
                TripInvoiceModel.updateInvoice(tourId, result);
                totalFare = tripInvoiceModel.getTotal();
                minimumFare = tripInvoiceModel.getMinimumFare();
                // Needs tripDateTime, userTourId and tripStatus from the lines above, since it
                // formats and parses them.
                setDataInFields(tripInvoiceModel);
                setMapIcons();
                // Starts downloading the route CSV for this tour; its completion callback draws
                // the route.
                loadTripCsv();
            }
        }
    }

    /**
     * Get car details.
     */
    private void getCarDetails(String serviceId) {
        // Reads the cached car type JSON and looks for the entry whose id matches serviceId; if
        // several match, the last one sets discount, and an empty or null list leaves discount
        // unchanged.
        String carTypeData = appPreferenceManager.getCarTypeData();
        Logger.debug(carTypeData);
        ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(carTypeData);
        if (carTypeList != null && carTypeList.size() != 0) {
            for (FareDetailModel carTypeModel : carTypeList) {
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + serviceId)) {
                    discount = carTypeModel.getDiscount();
                }
            }
        }

    }

    /**
     * Sets the data in fields.
     */
    private void setDataInFields(TripInvoiceModel tripInvoiceModel) {
        getCarDetails(tripInvoiceModel.getCarTypeId());
        // US symbols with an explicit '.' keep the output free of locale-specific separators.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        // Pattern "00" prints whole numbers with at least two digits using DecimalFormat's default
        // half-even rounding, so 7.6 becomes "08", 125.4 becomes "125" and 2.5 becomes "02".
        DecimalFormat fareFormatter = new DecimalFormat("00", otherSymbols);
        if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.taxi));
            carId = "1";
        }

        else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.classic));
            carId = "2";
        } else {
            txtCarTypeValue.setText(activity.getResources().getString(R.string.vip));
            carId = "3";
        }

        txtTripSource.setText(tripInvoiceModel.getSourceAddress());
        txtTripDestination.setText(tripInvoiceModel.getDestinationAddress());
        // A saved favourite replaces the plain address with a bold nickname above the favourite
        // address, turns the star on and stores the id so the next tap deletes it.
        if (tripInvoiceModel.getDestinationFavouriteLocationsModel() != null) {
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteLocationsId();
            txtTripDestination.setText(Html.fromHtml("<B>" + tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteNickname() + "</B>" + "<br>" + tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteAddress()));
        }
        if (tripInvoiceModel.getPickupFavouriteLocationsModel() != null) {
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteLocationsId();
            txtTripSource.setText(Html.fromHtml("<B>" + tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteNickname() + "</B>" + "<br>" + tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress()));
        }
        txtTripDate.setText(DateUtils.getInstance().getDateFromLong(tripDateTime, "dd-MM-yyyy, hh:mm aa"));
        // For example userTourId "5" shows as the trip id message followed by "05"; a non-numeric
        // value makes parseInt throw.
        txtTripId.setText(getResources().getString(R.string.trip_id_msg) + fareFormatter.format(Integer.parseInt(userTourId)));
        txtDriverName.setText(tripInvoiceModel.getFirstName() + " " + tripInvoiceModel.getLastName());

        txtWaitingCharges.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getWaitingCharges()));
        txtReturnFareValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getReturnFare()));
        // The cash status label is hidden for every invoice.
        txtCashStatus.setVisibility(View.GONE);
        if (tripInvoiceModel.isRental()) {
            txtServiceTypeValue.setText(activity.getString(R.string.package_rental));
        } else {
            txtServiceTypeValue.setText(activity.getString(R.string.pick_n_drop));
        }
        // The distance arrives as a string; if it cannot be parsed the exception is swallowed and
        // the distance view keeps its layout text. 3.456 km shows as "03.46 km".
        try {
            double distance = Double.parseDouble(tripInvoiceModel.getDistance());

            txtTripDistanceValue.setText(formatFigureToTwoPlaces(distance) + " "
                    + getString(R.string.km));

        } catch (Exception e) {

        }
        txtAmountCollected.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getAmountCollected()));
        txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getTotal()));
        txtPromoCodeValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format((tripInvoiceModel.getPromoDiscount())));
        txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getUsedCredits()));
        // The duration is cast from double to long before formatting, so any fractional part is
        // dropped.
        txtTripDurationValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getDuration()));
        if (tripInvoiceModel.getPaymentType() == 0) {
            // Charges arrive as a string; a non-numeric value throws NumberFormatException here.
            txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(Double.parseDouble(tripInvoiceModel.getCharges())));
        } else {
            txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(Double.parseDouble(tripInvoiceModel.getCharges())));
        }

        // Status comparison ignores case. For the two no-ride outcomes the fare breakdown, promo
        // and total fare rows are hidden and the cancellation fine is shown instead; tripStatus
        // must not be null here.
        if ((tripStatus.equalsIgnoreCase("cancelled by passenger")) || (tripStatus.equalsIgnoreCase("passenger unavailable"))) {
            rltFareBreakdown.setVisibility(View.GONE);
            txtCancellationFine.setVisibility(View.VISIBLE);
            txtCancellationFineValue.setVisibility(View.VISIBLE);
            txtPromoCode.setVisibility(View.GONE);
            txtPromoCodeValue.setVisibility(View.GONE);
            txtTripTotalFareValue.setVisibility(View.GONE);
            txtTotalFare.setVisibility(View.GONE);
            txtCancellationFineValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getFine()));
            txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getMinimumFare()));
            txtBillToCardValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(tripInvoiceModel.getFine()));
            if (tripStatus.equalsIgnoreCase("cancelled by passenger")) {
                txtTripStats.setText(activity.getResources().getString(R.string.you_cancelled_trip_msg));
            } else {
                txtTripStats.setText(activity.getResources().getString(R.string.charges_dueto_absence));
            }
            // Black overrides whatever colour the layout gives this message.
            txtTripStats.setTextColor(Color.BLACK);
            rltLayoutTripFareStats.setVisibility(View.GONE);
        }
        // For example 500 collected against 430 to be collected gives 70, shown as the currency
        // name followed by "70"; zero or a negative value leaves the change views as the layout
        // sets them.
        eChange = tripInvoiceModel.getAmountCollected() - tripInvoiceModel.getCashToBeCollected();
        if (eChange > 0) {
            txtEchange.setVisibility(View.VISIBLE);
            txtEchangeValue.setVisibility(View.VISIBLE);
            txtEchangeValue.setText(activity.getResources().getString(R.string.currency_name) + fareFormatter.format(eChange));
        }

        // The photo path from the invoice is relative, so it is prefixed with the server address
        // and project name.
        loadDriverImage(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + tripInvoiceModel.getPhotoUrl());

    }

    /**
     * Format figure to two places.
     * @param fare in double
     * @return formatted in string
     */
    @Override
    public String formatFigureToTwoPlaces(double fare) {

        Locale locale = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        // Always at least two integer digits and exactly two decimals with a '.' separator,
        // whatever the device locale: 5.0 becomes "05.00" and 12.346 becomes "12.35".
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        return myFormatter.format(fare);
    }

    /**
     * Format figure without decimal places.
     * @param value in double
     * @return formatted in string
     */

    public String formatFigure(double value) {

        Locale locale = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        // Whole numbers with at least two digits: 3.7 becomes "04" and 250.2 becomes "250".
        DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
        return myFormatter.format(value);
    }

    /**
     * Load driver image. Image will be fetched from url and loaded in to image view.
     * @param imageUrl is image of drivers image
     */
    private void loadDriverImage(String imageUrl) {

        // A null or empty URL leaves the image view as it is.
        if (imageUrl != null && !imageUrl.equals("")) {

            String imageName = imageUrl;

            // Picasso loads asynchronously, showing the profile placeholder until the image
            // arrives.
            Picasso picasso = Picasso.with(activity);
            picasso.load(imageName)
                    .placeholder(R.drawable.icon_profile).into(imgDriver);
        }

    }

    /**
     * Get directory to store driver image.
     * @return the directory path
     */
    private String getDirectory() {
        return getExternalCacheDir() == null ? getCacheDir() + "driver_profile" : getExternalCacheDir() + "driver_profile";

    }

    /**
     * Initialize UI elements like title bar, Header, Text view and other fields.
     */
    @Override
    public void initUI() {
        super.initUI();
        // The map fragment may not have a map yet, so mapRoute can be null; setMapIcons and
        // drawRoute both check for that.
        mapRoute = ((SupportMapFragment) (getSupportFragmentManager().findFragmentById(R.id.map))).getMap();

        // These header views come from AbstractFragmentActivity's initUI, which must run first.
        txtNotificationCount.setVisibility(View.GONE);
        txtHeader.setText(getResources().getString(R.string.header_booking_invoice));
        txtTripId = (TextView) findViewById(R.id.txt_trip_id);
        txtDriverName = (TextView) findViewById(R.id.txt_driver_name);
        txtTripDate = (TextView) findViewById(R.id.txt_trip_date);
        txtTripSource = (TextView) findViewById(R.id.txt_pickup_address);
        txtTripDestination = (TextView) findViewById(R.id.txt_destination_address);
        txtTripDistanceValue = (TextView) findViewById(R.id.txt_distance_value);
        txtTripDurationValue = (TextView) findViewById(R.id.txt_duration_value);
        txtTotalFare = (TextView) findViewById(R.id.txt_total_fare);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
        rltFareBreakdown = (RelativeLayout) findViewById(R.id.rlt_fare_breakdown);
        txtCashStatus = (TextView) findViewById(R.id.txt_cash_status);
        txtTripTotalFareValue = (TextView) findViewById(R.id.txt_total_fare_value);
        txtReturnFareValue = (TextView) findViewById(R.id.txt_return_fare_value);
        txtWaitingCharges = (TextView) findViewById(R.id.txt_waiting_charges_value);
        txtBillToCardValue = (TextView) findViewById(R.id.txt_billed_to_card_value);
        txtTripStats = (TextView) findViewById(R.id.txt_trip_stats);
        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtCredits = (TextView) findViewById(R.id.txt_credits);
        txtCreditsValue = (TextView) findViewById(R.id.txt_credits_value);
        txtTotal = (TextView) findViewById(R.id.txt_pay);
        txtTotalValue = (TextView) findViewById(R.id.txt_pay_value);
        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
        ibtnLocation.setVisibility(View.GONE);
        txtAmountCollected = (TextView) findViewById(R.id.txt_amount_col_value);
        // The amount collected is shown in bold.
        txtAmountCollected.setTypeface(typefaceRegularRound, Typeface.BOLD);

        txtNoGpsFound = (TextView) findViewById(R.id.txt_no_gps_found);
        rltLayoutTripFareStats = (RelativeLayout) findViewById(R.id.rlt_layout_fare_breakdown);

        imgDriver = (ImageView) findViewById(R.id.img_driver_image);
        ImageView holoImage = (ImageView) findViewById(R.id.img_holo_driver_image);
        holoImage.setVisibility(View.VISIBLE);

        TextView txtTripStat = (TextView) findViewById(R.id.txt_trip_stats);
        txtTripStat.setTypeface(typefaceRegularRound, Typeface.BOLD);

        txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
        txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);

        rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
        // The billed-to-card row stays hidden.
        rltLayoutBilledToCard.setVisibility(View.GONE);

        imgMapOverlay = (ImageView) findViewById(R.id.img_overlap_map);
        scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);
        txtEchangeValue = (TextView) findViewById(R.id.txt_echange_value);
        txtEchange = (TextView) findViewById(R.id.txt_echange);
        // The header's right button becomes a star; setListeners wires it to open the rating
        // screen.
        ibtnShare.setVisibility(View.GONE);
        ibtnRight.setVisibility(View.VISIBLE);
        ibtnRight.setImageResource(R.drawable.icon_star);
        txtServiceTypeValue = (TextView) findViewById(R.id.txt_service_type_value);
        txtCCCharge = (TextView) findViewById(R.id.txt_cc_charges);
        txtCCChargeValue = (TextView) findViewById(R.id.txt_cc_charges_value);
        // Credit card charge rows stay hidden.
        txtCCCharge.setVisibility(View.GONE);
        txtCCChargeValue.setVisibility(View.GONE);
        // Listeners are attached last because they need the views assigned above.
        setListeners();
        setMapHeight();

    }

    private void setMapHeight() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float scale = displayMetrics.density;

        // 35 dp converted to pixels, for example 35 × 2.0 = 70 px on a density-2 screen; the
        // values are only logged.
        float width = 35 * scale;
        float height = 35 * scale;

        Logger.debug("Density Scale---> " + scale);
        Logger.debug("Scaled Width---> " + width);
        Logger.debug("Scaled Height---> " + height);

    }

    /**
     * Set listeners for the map overlay, the rating button and the pickup and destination favourite buttons.
     */
    private void setListeners() {
        // The overlay sits above the map inside the scroll view and decides who gets drag
        // gestures.
        imgMapOverlay.setOnTouchListener(new MapOverlayOntTouchListener());
        ibtnRight.setVisibility(View.VISIBLE);
        ibtnRight.setOnClickListener(new RatingButtonOnClickListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
    }

    /**
     * Start ShareFromInvoiceDialog for the share.
     */
    private void startShare() {
        shareFromInvoiceDialog = new ShareFromInvoiceDialog(activity, bitmap);
        // The window is taken before show and its gravity set after, placing the dialog at the top
        // of the screen.
        Window window = shareFromInvoiceDialog.getWindow();
        shareFromInvoiceDialog.show();
        window.setGravity(Gravity.TOP);
    }

    /**
     * take screenshot of map and store in bitmaps.
     */

    private void cropMapAndSave() {
        // The snapshot is produced asynchronously; the share dialog opens only inside the
        // callback, once the bitmap exists.
        mapRoute.snapshot(new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                // The snapshot is redrawn into a 16-bit RGB_565 bitmap, without alpha, before
                // sharing.
                bitmap = convert(bitmap, Bitmap.Config.RGB_565);
                startShare();
            }
        });
    }

    /**
     * Helper method for map snapshot.
     *
     * @param bitmapConvert is convert here
     * @param config   is bitmap config
     * @return the bitmap
     */
    private Bitmap convert(Bitmap bitmapConvert, Bitmap.Config config) {
        // Makes a new bitmap of the same size in the requested config and draws the source onto it
        // at the top-left corner, so the pixels are converted to that format.
        Bitmap convertedBitmap = Bitmap.createBitmap(bitmapConvert.getWidth(), bitmapConvert.getHeight(), config);
        Canvas canvas = new Canvas(convertedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmapConvert, 0, 0, paint);
        return convertedBitmap;
    }

    /**
     * Downloads this tour's route file, for example tourId "812" is fetched from the server base
     * address plus the CSV download path plus "812.csv" and saved as "812.csv" under the CSV
     * directory.
     */
    private void loadTripCsv() {

        String csvPath = ApplicationController.CSV_DIR_PATH;
        String csvFileName = tourId + ".csv";
        String csvLocalPath = csvPath + csvFileName;
        FileDownloadModel imageLoadAsyncTaskModel = new FileDownloadModel();
        imageLoadAsyncTaskModel.setImageLocalPath(csvLocalPath);
        imageLoadAsyncTaskModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + csvFileName);
        FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(new CSVDownloadCompleteResult(csvLocalPath), imageLoadAsyncTaskModel, csvPath, activity);
        imageLoadAsynkTask.execute(imageLoadAsynkTask);
    }

    /**
     * Keeps the local path so the completion callback reads the same file the download wrote;
     * progress updates are ignored.
     */
    private class CSVDownloadCompleteResult implements FileLoadAsyncTaskListDelegate {

        private String csvLocalPath;

        public CSVDownloadCompleteResult(String csvLocalPath) {
            this.csvLocalPath = csvLocalPath;
        }

        @Override
        public void imageLoadAsyncTaskListUpdates(String url) {

        }

        @Override
        public void imageLoadAsyncTaskListOnComplete() {
            Logger.debug("CVS Downloaded");
            // Each line of the downloaded file is passed on for parsing into route points.
            ArrayList<String> latLongList = FileUtils.readFile(csvLocalPath);
            extractLocationFromFileContent(latLongList);
        }
    }

    /**
     * Extract location from file content.
     *
     * @param latLongList is the lines of the file
     */
    private void extractLocationFromFileContent(ArrayList<String> latLongList) {

        // Expects lines like "1500,12.97,77.59": the first token is read and discarded, the next
        // two become latitude and longitude, and any further tokens are ignored.
        ArrayList<LatLng> marketPoints = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (String record : latLongList) {
            try {
                StringTokenizer st = new StringTokenizer(record, ",");
                Double time = Double.valueOf(st.nextToken());
                Double lat = Double.valueOf(st.nextToken());
                Double lng = Double.valueOf(st.nextToken());
                LatLng latLng = new LatLng(lat, lng);
                marketPoints.add(latLng);
                builder.include(latLng);
            } catch (Exception e) {
                continue;
            }
        }
        drawRoute(marketPoints, builder);
    }

    /**
     * Draw routers.
     *
     * @param marketPoints will marker points
     * @param builder      is instance of {@link LatLngBounds.Builder}
     */
    private void drawRoute(ArrayList<LatLng> marketPoints, LatLngBounds.Builder builder) {

        // If the map is not ready, the same points and builder are retried every two seconds until
        // it is.
        if (mapRoute == null) {
            new Handler().postDelayed(new PostMapDelayed(marketPoints, builder), 2000);
        } else {
            // Clearing removes the markers setMapIcons placed, so only the route drawing below
            // remains.
            mapRoute.clear();
            if (tripInvoiceModel != null) {
                // More than two points counts as a usable GPS trace: a red polyline through all
                // points, a user pin at the first point and a car-type pin at the last.
                if (marketPoints.size() > 2) {
                    PolylineOptions polyLineOptions = new PolylineOptions();
                    polyLineOptions.addAll(marketPoints);
                    polyLineOptions.color(Color.RED);
                    polyLineOptions.width(10.0F);
                    mapRoute.addPolyline(polyLineOptions);
                    markerHasMap = new HashMap<Marker, String>();
                    Marker markerSource = mapRoute.addMarker(new MarkerOptions().position(new LatLng(marketPoints.get(0).latitude, marketPoints.get(0).longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
                    markerHasMap.put(markerSource, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
                    // The destination marker is skipped when the last point has a zero latitude or
                    // longitude.
                    if ((marketPoints.get(marketPoints.size() - 1).longitude != 0.0) && (marketPoints.get(marketPoints.size() - 1).latitude != 0.0)) {
                        Marker markerDestination = mapRoute.addMarker(new MarkerOptions().position(new LatLng(marketPoints.get(marketPoints.size() - 1).latitude, marketPoints.get(marketPoints.size() - 1).longitude))
                                .icon(BitmapDescriptorFactory.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
                                        : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));
                        markerHasMap.put(markerDestination, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
                    }
                    mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
                    // First and last points were already included while parsing; adding them again
                    // does not change the bounds.
                    builder.include(new LatLng(marketPoints.get(0).latitude, marketPoints.get(0).longitude));
                    builder.include(new LatLng(marketPoints.get(marketPoints.size() - 1).latitude, marketPoints.get(marketPoints.size() - 1).longitude));
                    boundToMap(builder);
                    txtNoGpsFound.setVisibility(View.GONE);
                } else if ((sLat != 0.0) && (sLng != 0.0) && (dLat != 0.0) && (dLng != 0.0)) {
                    txtNoGpsFound.setVisibility(View.VISIBLE);
                    markerHasMap = new HashMap<Marker, String>();
                    Marker markerSource = mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
                    markerHasMap.put(markerSource, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
                    // By operator precedence this reads as "no points, or last point has both
                    // coordinates non-zero", so with no points the destination marker is always
                    // added.
                    if (marketPoints.isEmpty() || (marketPoints.get(marketPoints.size() - 1).longitude != 0.0) && (marketPoints.get(marketPoints.size() - 1).latitude != 0.0)) {
                        Marker markerDestination = mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng)).icon(BitmapDescriptorFactory.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
                                : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));
                        markerHasMap.put(markerDestination, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
                    }
                    mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
                    builder.include(new LatLng(sLat, sLng));
                    builder.include(new LatLng(dLat, dLng));
                    boundToMap(builder);
                }
                // Fits the camera again to everything included so far; this also covers one or two
                // points when the invoice coordinates are zero. An empty list is skipped, since
                // building empty bounds throws.
                if (!marketPoints.isEmpty()) {
                    boundToMap(builder);
                }
            }
        }
    }

    /**
     * Set marker on the map.
     */
    private void setMapIcons() {
        // Runs only when the map exists and all four invoice coordinates are non-zero; these
        // markers are not added to markerHasMap.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if ((mapRoute != null) && (sLat != 0.0) && (sLng != 0.0) && (dLat != 0.0) && (dLng != 0.0)) {
            markerHasMap = new HashMap<Marker, String>();
            Marker markerSource = mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
            // carId starts at "0" and is only reassigned to "1", "2" or "3", so this check always
            // passes.
            if (carId != null) {
                Marker markerDestination = mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng)).icon(BitmapDescriptorFactory.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
                        : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));
            }
            mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
            builder.include(new LatLng(sLat, sLng));
            builder.include(new LatLng(dLat, dLng));
            boundToMap(builder);
        }
    }

    /**
     * Bound to map.
     *
     * @param builder is instance of {@link LatLngBounds.Builder}
     */
    private void boundToMap(LatLngBounds.Builder builder) {
        try {
            // build() throws with nothing included, and newLatLngBounds throws if the map has not
            // been laid out yet; in both cases the same builder is retried after two seconds.
            LatLngBounds latlngBounds = builder.build();
            // The padding is 40 dp converted to pixels for this screen, keeping markers away from
            // the edges.
            mapRoute.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds, (int) CommonUtils.dpTopx(40, activity)));
        } catch (Exception e) {
            new Handler().postDelayed(new BoundRunnable(builder), 2000);
        }
    }

    /**
     * Address info window adapter.
     */
    private class AddressInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private String address;

        @SuppressLint("InflateParams")
        @Override
        public View getInfoWindow(Marker marker) {
            // Markers missing from markerHasMap, such as those from setMapIcons, get null or empty
            // text here.
            address = markerHasMap.get(marker);
            if (!TextUtils.isEmpty(address)) {
                View view = getLayoutInflater().inflate(R.layout.item_address_map, null);
                TextView txtAddress = (TextView) view.findViewById(R.id.txt_address);
                txtAddress.setText(address);
                return view;

            }
            // Returning null here makes the map call getInfoContents, which also returns null, so
            // the map shows its default window.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

    }

    /**
     * The Class BoundRunnable.
     */
    private class BoundRunnable implements Runnable {

        /**
         * The builder used to set the bounds to the GoogleMap coordinates.
         */
        private LatLngBounds.Builder builder;

        /**
         * Instantiates a new bound runnable.
         *
         * @param builder the builder
         */
        public BoundRunnable(LatLngBounds.Builder builder) {
            // The same builder is kept, so anything included before the retry is still part of the
            // bounds.
            this.builder = builder;
        }

        @Override
        public void run() {
            boundToMap(builder);
        }
    }

    /**
     * Post map delayed.
     */
    private class PostMapDelayed implements Runnable {

        /**
         * Holds the parsed route and its bounds so the retry redraws exactly the same data once
         * the map exists.
         */
        private ArrayList<LatLng> marketPoints;
        private LatLngBounds.Builder builder;

        public PostMapDelayed(ArrayList<LatLng> marketPoints, LatLngBounds.Builder builder) {
            this.marketPoints = marketPoints;
            this.builder = builder;
        }

        @Override
        public void run() {
            drawRoute(marketPoints, builder);
        }
    }

    /**
     * Rate trip button on click listener.
     */
    private class RatingButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (tripInvoiceModel == null) {
                return;
            }
            // Opens the rating screen for this trip, telling it whether the trip was a rental and
            // that it was opened from the invoice.
            Intent intent = new Intent(activity, RateTripActivity.class);
            intent.putExtra("tourId", tourId);
            intent.putExtra("userTourId", userTourId);
            intent.putExtra("IS_RENTAL", tripInvoiceModel.isRental());
            intent.putExtra("INVOICE_FLOW", true);
            startActivity(intent);
        }
    }

    private class DriverProfileImageResult implements FileLoadAsyncTaskListDelegate {

        private String imageLocalPath;

        public DriverProfileImageResult(String imageLocalPath) {
            this.imageLocalPath = imageLocalPath;
        }

        @Override
        public void imageLoadAsyncTaskListUpdates(String url) {
            // Decodes the saved image sampled to about 200 by 200 and shows it each time a
            // progress update arrives; completion does nothing more.
            imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(imageLocalPath, 200, 200));
        }

        @Override
        public void imageLoadAsyncTaskListOnComplete() {

        }
    }

    public class DialogDelegate implements CommunicationInterface {

        /**
         * The dialog's action flag is ignored.
         */
        @Override
        public void setCommunication(String actionFlag) {
        }
    }

    /**
     * Show dialog.
     *
     * @param message    is type String
     * @param action     is the action passed to the dialog
     * @param cancelable whether the dialog can be cancelled
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        // Cancelability is set after the dialog is shown.
        commonInfoDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the share dialog only if one has been created, then to the
        // superclass.
        if (shareFromInvoiceDialog != null) {
            shareFromInvoiceDialog.afterActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends the given favourite to the add-location API; the result is handled by
     * AddLocationApiCallResult.
     */
    public void addLocation(AddLocationModel addLocationModel) {
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        // The progress dialog shows the "wait" text while the request runs.
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * On success, updates whichever row isSource names: turns its star on, shows the nickname and
     * address from the addLocationModel built by the last star tap, shows the server message and
     * stores the new id so the next tap deletes it. A null parse leaves the screen unchanged.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(result);
            if (addLocationResponseModel != null) {
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtTripSource.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtTripDestination.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    private void deleteLocationsApiCall(String locationId) {
        // Result handling goes to deleteLocationsApiResult, which uses isSource to pick the row.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // On success the first server message is shown, the row's id is cleared so the next
            // tap adds again, and its star is turned off; a null parse changes nothing.
            MessageModel messageModel = responseParser.getSuccessModel(result);
            if (messageModel != null) {
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();

                if (isSource){
                    pickupLocationId = "";
                    ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
                    // A favourite added on this screen has no favourite model in the invoice
                    txtTripSource.setText(tripInvoiceModel.getPickupFavouriteLocationsModel() != null
                            ? Html.fromHtml(tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress())
                            : tripInvoiceModel.getSourceAddress());
                } else {
                    destinationLocationId = "";
                    ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
                    txtTripDestination.setText(tripInvoiceModel.getDestinationFavouriteLocationsModel() != null
                            ? Html.fromHtml(tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteAddress())
                            : tripInvoiceModel.getDestinationAddress());
                }
            }
        }
    }

    /**
     * Destination star: without a network a dialog is shown; a stored id means delete; otherwise
     * the add dialog opens with the invoice destination.
     */
    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (tripInvoiceModel == null) {
                return;
            }
            // Set before any branch, so whichever API result follows updates the destination row.
            isSource = false;
            if (!isNetworkAvailable(activity)) {
                showDialog(getString(R.string.internet_connection), "", true);
            } else if (destinationLocationId != null && destinationLocationId.length() > 0) {
                deleteLocationsApiCall(destinationLocationId);
            } else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(tripInvoiceModel.getDestinationAddress());
                addLocationModel.setFavouriteLatitude(dLat);
                addLocationModel.setFavouriteLongitude(dLng);
                // No place id is sent; the favourite is described by address and coordinates only.
                addLocationModel.setFavouritePlaceId("");
                addLocationModel.setSource(false);
                addLocationModel.setTourId(tripInvoiceModel.getTourId());
                // The dialog opens in "ADD" mode with this model; addLocationModel keeps the same
                // object for AddLocationApiCallResult to read the nickname later.
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    /**
     * Pickup star, mirroring the destination listener but with the invoice source address and
     * pickup coordinates, and isSource set to true.
     */
    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (tripInvoiceModel == null) {
                return;
            }
            isSource = true;
            if (!isNetworkAvailable(activity)) {
                showDialog(getString(R.string.internet_connection), "", true);
            } else if (pickupLocationId != null && pickupLocationId.length() > 0) {
                deleteLocationsApiCall(pickupLocationId);
            } else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(tripInvoiceModel.getSourceAddress());
                addLocationModel.setFavouriteLatitude(sLat);
                addLocationModel.setFavouriteLongitude(sLng);
                addLocationModel.setFavouritePlaceId("");
                addLocationModel.setSource(true);
                addLocationModel.setTourId(tripInvoiceModel.getTourId());
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    /**
     * Ok button for api call api error dialog.
     */
    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {
            // Closes the invoice screen when the user acknowledges an invoice loading error.
            finish();
        }
    }

    /**
     * Overlaps map ontouch listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private class MapOverlayOntTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down and move return false so the touch passes through to the map below; up returns
            // true.
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: //disable parent scrolling
                    // Stops the scroll view from taking the gesture, so a drag moves the map
                    // instead of scrolling the page.
                    scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP: //enable parent scrolling
                    // Hands scrolling back to the scroll view once the finger lifts.
                    scrInvoiceScreen.requestDisallowInterceptTouchEvent(false);
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE: //manually move map
                    scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
                    break;
                default:
                    // Any other action returns true without changing scroll interception.
                    result = true;
            }
            return result;
        }

    }

    /**
     * share screenshot
     */
    private class ShareTripOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Fits the camera to pickup and destination, then takes the snapshot that opens the
            // share dialog.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(sLat, sLng));
            builder.include(new LatLng(dLat, dLng));
            boundToMap(builder);
            cropMapAndSave();

        }
    }
}
