/*
 * Shows a ride-later booking for confirmation and sends it to the server once the passenger has
 * chosen a date and time. onCreate reads pickup, destination, car type and any favourite-location
 * JSON from the intent extras, then requests the allowed pickup-time range. After setDateTime
 * stores a server-format time, callEstimateFareApi asks the server for a fare, and initializeFare
 * copies the reply into the shared fare, distance and promo fields. bookCar reads those fields
 * together with the wallet balance, builds a BookACarModel and posts it. A SUCCESS reply opens an
 * info dialog whose "success" action reaches DialogDelegate, which broadcasts the booking and
 * finishes the screen.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.AddUpdateLocationDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.RideLaterDateTimeDialog;
import com.talleren.dialogs.TwoButtonActionDialog;
import com.talleren.model.AddLocationModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.BookACarModel;
import com.talleren.model.BookingResponseModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DestinationValidateModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.EstimateFareModel;
import com.talleren.model.EstimateFareResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.MinMaxTimeModel;
import com.talleren.model.PromoCodeModel;
import com.talleren.model.PromoCodeResponseModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.AppConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Members such as appPreferenceManager, responseParser, txtHeader, txtNotificationCount and
 * helpers such as isNetworkAvailable, displayToastMessage and hideKeyboard are used here but not
 * declared in this class, so they come from AbstractFragmentActivity. Every API callback below is
 * an inner class that reads and writes this activity's fields directly.
 */
public class ConfirmLaterBookingActivity extends AbstractFragmentActivity {

    /**
     * View references looked up once in initUI; every listener and callback writes to them, so
     * initUI must run before any of those can fire.
     */
    private TextView txtCarType, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination, txtDestinationValue,
            txtEstimatedCharges, txtPromoCode, txtWalletBalance, txtPromoCodeValue, txtPromoCodeDiscount,
            txtChargesMsg;

    private ImageView imgCarType, imgRemovePromoCode;
    private Activity activity;
    private EditText etPromoCode, etDateTime;
    private Button btnApplyPromoCode, btnConfirm;

    private View view;
    private LinearLayout lnLayoutDestination;
    /**
     * Boxed coordinates. The pickup pair is parsed from string extras, and the destination pair
     * starts from the "currentLatitude"/"currentLongitude" extras. bookCar resets the destination
     * pair to 0.0 when it rejects the destination.
     */
    private Double pickUpLatitude, pickUpLongitude, destinationLat, destinationLong, receiverLat, receiverLng;

    private Double currentLat, currentLong;
    /**
     * The two location ids hold favourite-location ids. A non-empty id means the star is filled,
     * and tapping the star deletes that favourite instead of adding one. dateTimeVal is the
     * server-format pickup time; while it is empty, no fare is requested and bookCar refuses to
     * book.
     */
    private String pickUpPlace, destinationPlace, carId, destinationLocationId, pickupLocationId, dateTimeVal;

    private RadioButton rbtnWallet, rbtnCash;
    /**
     * Whole-number wallet credit. bookCar compares it with the fare for wallet payment and with
     * minimumCashCharge for cash payment.
     */
    private int walletBalance;
    private ImageButton ibtnDestination, ibtnPickup;
    private Bundle bundle;
    private double driverDestLat, driverDestLng;

    /**
     * Per-car-type rates filled by fareCalculator from the cached car-type list. The distance
     * fields are kilometres, filled either by the route callback or by initializeFare.
     */
    private double baseFare, perMileFare, perMinFare, minimumFare, totalFare, distanceInKM, additionalChargePercent,
            discountPercent;
    /**
     * Cash bookings are allowed only when walletBalance is at least this value, truncated to an
     * int when it is read.
     */
    private int minimumCashCharge;
    private Double cancellationCharge;
    private BookACarModel bookACarModel;
    /**
     * Holds the task most recently started by either callBookACarApi or callPromoCodeApi, because
     * both assign it.
     */
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    private RelativeLayout rltPromoCodeApplied, rltApplyPromoCode;

    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;

    // for calculating driving distance and time
    private Double driverLat = 0.0;
    /**
     * Start of the first route leg. It comes from the driverLocation extras, or from
     * driverDestLat/driverDestLng when the driver is engaged, and stays 0.0 when neither extra is
     * present.
     */
    private Double driverLng = 0.0;
    /**
     * Driver-to-pickup distance in km. The route callback adds to it, so calculateEstimatedCharges
     * zeroes it first.
     */
    private double distanceDriver = 0;
    /**
     * 0 means wallet and 1 means cash. The default of 1 matches the cash radio button that setData
     * checks.
     */
    private int paymentModeSelected = 1;
    /**
     * Flat promo discount, set by PromoCodeAPIResult and subtracted by calculateFare after
     * rounding.
     */
    private double discountAmount = 0.00;
    private DecimalFormat decimalFormat;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    /**
     * destinationAddress is what the booking sends, while destinationPlace is compared with
     * pickUpPlace and restored to the label after a favourite is deleted. The two JSON strings are
     * favourite-location extras that setData reads.
     */
    private String destinationAddress, pickLocationJson, destLocationJson;

    /**
     * The model last shown in AddUpdateLocationDialog. AddLocationApiCallResult takes the nickname
     * and address it displays from this field, not from the server reply.
     */
    private AddLocationModel addLocationModel;

    /**
     * A non-null value with a promo-code id means a promo is applied, which lets bookCar accept a
     * booking even when both fare fields are zero. initializeFare or PromoCodeAPIResult sets it;
     * the remove button and a non-promo estimate clear it.
     */
    private PromoCodeResponseModel promoCodeResponseModel;
    /**
     * Set to "continue" while the driver-to-pickup leg is pending and to "stop" for the
     * pickup-to-destination leg. RouteCalculateApiCallResult branches on it.
     */
    private String distanceStatus = "continue";
    /**
     * Chosen by the star listener that opened the add dialog, so AddLocationApiCallResult updates
     * the matching row.
     */
    private boolean isSource = true;

    /**
     * Travel times. The route callback accumulates them in milliseconds, and calculateFare
     * converts them to minutes.
     */
    private double driverTime = 0.0;
    private double passengerTime = 0.0;
    private double totalTimeFare = 0;
    private double totalDistanceFare = 0;
    private boolean isDriverEngaged = false;
    private boolean isFirstTime = true;
    /**
     * Defaults to true. Only DestinationGeoFencingApiCallResult changes it, and bookCar refuses to
     * book while it is false.
     */
    private boolean isValidDestination = true;
    /**
     * Read from the extras only when the driver is engaged.
     */
    private long eta;
    /**
     * totalFareWithDiscount is the amount charged and totalFareWitoutPromocode the amount before
     * any promo. bookCar needs both to be non-zero unless a promo is applied.
     */
    private double totalFareWithDiscount, totalFareWitoutPromocode;
    /**
     * Lets initializeFare show the invalid-promo toast only for estimates started by the Apply
     * button. setDateTime resets it.
     */
    private boolean isPromoCodeButtonClicked = false;

    /**
     * One shared reference for every two-button dialog, so dismissDialog and cancelDialogListener
     * close whichever dialog was opened last.
     */
    private TwoButtonActionDialog twoButtonActionDialog;

    // allowed time range for ride later
    private MinMaxTimeModel minMaxTimeModel;

    /**
     * The order matters: initUI must look up the views before setListeners and setData use them,
     * and getIntentData must fill carId and the place strings before setData reads them. The
     * time-range request is sent last, and its result only enables the date picker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_later_booking);
        activity = this;
        // Using Locale.US symbols keeps '.' as the decimal separator whatever the device locale
        // is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();

        callMinmaxTimeApi();
    }

    private void setListeners() {
        // set up destination location
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());// ln layout + (add destination)
        txtDestination.setOnClickListener(new DestinationSelectListener()); // add destination label
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());// destination address label

        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener()); // remove applied promocode
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener()); // confirm booking

        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        // The star buttons toggle a favourite: they add one when the row has no favourite id and
        // delete it when it has one.
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());

        //  TextWatcher for promo code on to upper case
        etPromoCode.addTextChangedListener(new TextWatcher() {

            // Calling setText inside the watcher fires onTextChanged again. On that second pass
            // the text is already upper case, so flag is false and the recursion stops. For
            // example, typing "ab1" is replaced by "AB1".
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String promoText = s.toString();
                boolean flag = !promoText.equals(promoText.toUpperCase()); // check changes
                if (flag) {
                    etPromoCode.setText(s.toString().toUpperCase());
                    // setText moves the cursor to the start, so it is put back at the end of the
                    // text.
                    etPromoCode.setSelection(promoText.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etDateTime.setOnClickListener(new DateTimeInputListener());

    }

    /**
     * Fills the labels from the values read in getIntentData. A carId other than "1", "2" or "3"
     * leaves the car-type image and text as the layout defines them.
     */
    private void setData() {

        //set car type value
        if (carId.trim().equals("1")) {   // car id 1 for TAXI
            imgCarType.setImageResource(R.drawable.tab_taxi_selected);
            txtCarTypeValue.setText(getString(R.string.taxi));
        } else if (carId.trim().equals("2")) { // car id 2 for Classic
            imgCarType.setImageResource(R.drawable.tab_classic_selected);
            txtCarTypeValue.setText(getString(R.string.classic));
        } else if (carId.trim().equals("3")) {// car id 3 for VIP vehicle
            imgCarType.setImageResource(R.drawable.tab_vip_selected);
            txtCarTypeValue.setText(getString(R.string.vip));
        }

        txtPickupValue.setText(pickUpPlace);

        txtDestinationValue.setText(destinationPlace);

        // The stored balance string is parsed and truncated toward zero, so "12.0" gives 12. A
        // null or empty value gives 0 until creditApiCall refreshes it.
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase(""))// get saved balance
        { // for main credit balance
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        } else {
            walletBalance = 0;
        }
        // A favourite pickup replaces the plain place text with its bold nickname above the
        // address. It also stores the id so that a star tap deletes the favourite.
        if (pickLocationJson != null && pickLocationJson.length() > 0)// set value of old added location pick up
        {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav); // star selected
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }

        // Same handling for a favourite destination. destinationPlace keeps the extra's place
        // text, which the label shows again if this favourite is deleted.
        if (destLocationJson != null && destLocationJson.length() > 0)// set previous added destination
        {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }

        txtWalletBalance.setVisibility(View.VISIBLE);
        // Shows the balance just loaded; PassengerRatingApiResult replaces it when the credit
        // reply arrives.
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);// set balance
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
    }

    // called in onCreate
    private void getIntentData() {

        // Double.parseDouble throws for a null string, so the pickup and
        // "currentLatitude"/"currentLongitude" string extras must be present. The double extras
        // fall back to 0 when they are absent.
        bundle = getIntent().getExtras();
        // for pick up location---------------------------------
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));

        driverLat = bundle.getDouble("driverLocationLat", 0);

        driverLng = bundle.getDouble("driverLocationLng", 0);
        destinationLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude")); // first drop location
        destinationLong = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));// first drop location

        // Only DestinationSelectListener and PickupSelectListener read or overwrite these values.
        currentLat = bundle.getDouble("currentLatForDestScreen", 0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0);

        // Both destination fields start equal. setDestination can later make destinationAddress
        // the favourite's address.
        destinationAddress = destinationPlace = bundle.getString("destinationPlace");
        // for car1 taxi, car2 classic or car3 vip
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);

        // For an engaged driver, the first route leg starts at the driver's drop point instead of
        // the driver's current position, so these values overwrite the ones read above.
        if (isDriverEngaged)
        {
            eta = bundle.getLong("eta", 0);      // estimated time of arrival
            driverLat = bundle.getDouble("driverDestLat", 0); //driver drop location
            driverLng = bundle.getDouble("driverDestLng", 0); // driver drop location
        }

        pickLocationJson = bundle.getString("PickupLocationJson"); //  (string)favourite location json object
        destLocationJson = bundle.getString("DestLocationJson"); // (string)  favourite location json object

    }

    @Override
    public void initUI() {
        super.initUI();
        txtCarType = (TextView) findViewById(R.id.txt_car_type);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
        txtPickup = (TextView) findViewById(R.id.txt_pickup);
        txtPickupValue = (TextView) findViewById(R.id.txt_pickup_value);
        txtDestination = (TextView) findViewById(R.id.txt_destination);
        txtDestinationValue = (TextView) findViewById(R.id.txt_destination_value);
        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);
        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
        imgCarType = (ImageView) findViewById(R.id.img_car_type);
        txtWalletBalance = (TextView) findViewById(R.id.txt_wallet_balance);
        lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);
        rltApplyPromoCode = (RelativeLayout) findViewById(R.id.rlt_apply_promo_code);
        etPromoCode = (EditText) findViewById(R.id.et_promo_code);
        btnApplyPromoCode = (Button) findViewById(R.id.btn_apply);
        rltPromoCodeApplied = (RelativeLayout) findViewById(R.id.rlt_promo_code);
        rltPromoCodeApplied.setVisibility(View.GONE); //  rlt which show to the coupon
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        rbtnWallet = (RadioButton) findViewById(R.id.rb_wallet);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        etDateTime = (EditText) findViewById(R.id.et_date_time_value);
        txtChargesMsg = (TextView) findViewById(R.id.txt_charges_msg);
        txtNotificationCount.setVisibility(View.GONE);
        txtEstimatedCharges.setVisibility(View.GONE);
        txtChargesMsg.setVisibility(View.GONE);
    }

    //  each car id set as base fare , perMileFare , perMinFare
    private void fareCalculator() {
        calculateEstimatedCharges(); // calculate estimate charges of ride
        // fare of each carType
        String json = appPreferenceManager.getCarTypeData();// type of ride
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        // A null or empty list leaves all rates unchanged.
        if (fareDetailModel != null && (fareDetailModel == null || fareDetailModel.size() != 0)) {
            for (FareDetailModel carTypeModel : fareDetailModel) {
                // Matching ignores case. If several entries share the id, the last one wins.
                if (carTypeModel.getCarTypeId().equalsIgnoreCase(carId + "")) {
                    // baseFare, which calculateFare uses as the floor, is filled from the
                    // minimum-fare value, just like minimumFare.
                    baseFare = carTypeModel.getMinimumFare();
                    perMileFare = carTypeModel.getPerKmFare();
                    perMinFare = carTypeModel.getPerMinuteFare();
                    minimumFare = carTypeModel.getMinimumFare();
                    cancellationCharge = carTypeModel.getCancellationCharges();
                    minimumCashCharge = (int) carTypeModel.getMinimumCashCharge();
                    additionalChargePercent = carTypeModel.getAdditionalCharges();
                    discountPercent = carTypeModel.getDiscount();
                    Logger.debug(carTypeModel.getBaseFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());
                }
            }
        }
    }

    // called from onactivityresult only
    public void setPickup(Double receivedLat, Double receivedLng, String newPlace) {
        pickUpLatitude = receivedLat;
        pickUpLongitude = receivedLng;
        pickUpPlace = newPlace;
        txtPickupValue.setText(pickUpPlace);
        callEstimateFareApi();
    }

    // locationJson is set when the chosen destination is a favourite location
    public void setDestination(Double receivedLat, Double receivedLng, String newPlace, String locationJson) {
        destinationLat = receivedLat;
        destinationLong = receivedLng;
        destinationPlace = newPlace;
        destinationAddress = newPlace;
        txtDestinationValue.setText(destinationAddress);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        // if location saved or made as favourite
        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav); // star filled
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B>" + "<br>" + favouriteLocationModel.getFavouriteAddress()));
            destinationAddress = destinationPlace = favouriteLocationModel.getFavouriteAddress();
        }
        callEstimateFareApi();
    }

    /**
     * Zeroes every accumulator before routing, because RouteCalculateApiCallResult adds to these
     * fields instead of assigning them. It resets distanceStatus so the first reply is counted as
     * the driver leg.
     */
    private void calculateEstimatedCharges() {
        totalFare = 0;
        distanceInKM = 0;
        durationInMinute = 0;
        driverTime = 0;
        passengerTime = 0;
        distanceInKM = 0;
        distanceDriver = 0;
        totalFare = 0;
        distanceStatus = "continue";
        // driver to pickup first, pickup to destination follows in the route result
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    /**
     * Zeroes both totals so that a stale fare cannot pass bookCar's fare check while the route
     * reply is pending. The reply goes to RouteCalculateApiCallResult.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        totalFare = 0;
        totalFareWithDiscount = 0;
        apiCallAsyncTaskCalculateRoute
                = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity,
                new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    private double durationInMinute;

    /**
     * Computes a local fare. Example: 10 km plus a 2 km driver leg at 1.5 per km gives 18;
     * 1,800,000 ms is 30 min, which at 0.5 per minute gives 15. With additionalChargePercent 2 and
     * discountPercent 1 applied as plain amounts, the values become 19 and 16. The larger, 19, is
     * raised to a baseFare of 25, rounded, and stored as the pre-promo total. A discountAmount of
     * 5 then leaves 20 to charge.
     */
    private void calculateFare() {

        totalDistanceFare = (distanceInKM + distanceDriver) * perMileFare;
        // Dividing by 1000 and then by 60 turns milliseconds into minutes, since the route
        // callback stores times in ms.
        totalTimeFare = ((driverTime + passengerTime) / 1000 / 60) * perMinFare; // ms to min
        //discount on distance fare
        totalDistanceFare = totalDistanceFare + additionalChargePercent;
        totalDistanceFare = totalDistanceFare - discountPercent;

        //discount on time fare
        totalTimeFare = totalTimeFare + additionalChargePercent;
        totalTimeFare = totalTimeFare - discountPercent;
        // The fare is whichever of the distance fare and the time fare is larger.
        if (totalDistanceFare > totalTimeFare) {
            totalFareWithDiscount = totalDistanceFare;

        } else {
            totalFareWithDiscount = totalTimeFare;
        }
        if (totalFareWithDiscount < baseFare) // minimum fare vs total fare
        {
            totalFareWithDiscount = baseFare;
        }

        totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);// completetotal fare round off
        totalFareWitoutPromocode = totalFareWithDiscount;

        if (discountAmount > 0) { //coupon discount if apply
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }
        // fare never below zero
        if (totalFareWithDiscount < 0) {
            totalFareWithDiscount = 0.00;
        }

        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
    }


    /**
     * Refreshes the wallet credit every time the screen returns to the foreground, so the balance
     * checks in bookCar use a recent value.
     */
    @Override
    public void onResume() {
        super.onResume();
        creditApiCall();
    }

    //book car
    private void bookCar() {
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);

        }/**
         * source vs destination if both equal
         */
        else if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
            showDialog(getString(R.string.pickup_destination_same_msg), "", true);

        }/**
         * should select date time
         */
        else if (TextUtils.isEmpty(dateTimeVal)) {
            showDialog(getString(R.string.please_select_date_time), "", true);

        }
        /**
         * destination valid or not, as reported by the geofencing api
         */
        else if (!isValidDestination) {
            txtDestinationValue.setText("");//set as empty destination value
            showDialog(getString(R.string.no_drop_location_error), "", true);

            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0.0;
            totalFareWitoutPromocode = 0.0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                    activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);

        }
        /**
         * distanceInKM to be greater than zero
         */
        else if (distanceInKM <= 0) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0.0;
            totalFareWitoutPromocode = 0.0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                    activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }
        /**
         * estimated fare calculated or promocode applied
         */
        else if ((promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) ||
                (totalFareWithDiscount != 0 && totalFareWitoutPromocode != 0)) {
            // booking allowed
            if (walletBalance < totalFareWithDiscount && paymentModeSelected == 0) // online payment type
            {
                showActionDialog(getString(R.string.recharge_msg), true,
                        getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());

            } else if (walletBalance < minimumCashCharge && paymentModeSelected == 1)// cash  payment type
            {
                showActionDialog(getString(R.string.minimum_amount_msg).
                                replace("minimumamount", activity.getString(R.string.currency_name) + minimumCashCharge), true,
                        getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            } else {

                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                // Coordinates are sent as strings, built by concatenation with an empty string.
                bookACarModel.setsLatitude(pickUpLatitude + "");
                bookACarModel.setsLongitude(pickUpLongitude + "");
                bookACarModel.setDestinationAddress(destinationAddress);
                bookACarModel.setdLatitude(destinationLat + "");
                bookACarModel.setdLongitude(destinationLong + "");
                bookACarModel.setPaymentType(paymentModeSelected);// 0 wallet, 1 cash
                // The promo id is sent only when a server-confirmed promo model exists.
                if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) { // set id of prmocode
                    bookACarModel.setPromoCodeApplied(true);
                    bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
                }
                // These ids may be empty or null when the locations are not favourites.
                bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
                String distance = "";
                // Distances are formatted with formatFigureToTwoPlaces, so 3.456 km becomes
                // "03.46". An exception here is swallowed, which leaves the remaining fields of
                // this block unset.
                try {
                    bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                    bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWitoutPromocode));

                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance(distance + "");// driving distance distance
                    distance = formatFigureToTwoPlaces(distanceDriver);
                    bookACarModel.setDriverToPickupDistance(distance);// distance driver to source lat lng

                } catch (Exception e) {

                }
                // Times are cast to long, which drops any fraction of a millisecond.
                bookACarModel.setDriverPickupTime((long) driverTime);// time from driver position to source
                bookACarModel.setPickupDestinationTime((long) passengerTime); // time from source position to destination
                bookACarModel.setDistanceFare(totalDistanceFare);
                bookACarModel.setTimeFare(totalTimeFare);

                bookACarModel.setRideLater(true);
                // The server-format time chosen by the user is what makes this a scheduled
                // booking.
                bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);

                // Stores the pickup-to-destination distance in preferences in the same two-place
                // format.
                appPreferenceManager.setTripDistance(formatFigureToTwoPlaces(distanceInKM) + "");
                callBookACarApi();
            }

        } else {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0.0;
            totalFareWitoutPromocode = 0.0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                    activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
        }
    }

    @Override
    public String formatFigureToTwoPlaces(double figure) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        String output = myFormatter.format(figure);
        return output;
    }


    /**
     * Opens the booking socket as soon as the request is sent. BookACarApiResult disconnects it
     * when the reply is an error or cannot be parsed.
     */
    private void callBookACarApi() {

        bookACarApiCallAsyncTask
                = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper(); // connect booking socket
    }

    /**
     * Shares bookACarApiCallAsyncTask with the booking call, so a later call to either one
     * replaces the stored task reference.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        bookACarApiCallAsyncTask
                = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /******************************************************** broadcasts *****************************************************/


    private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude(-1.0);
        driverLocationModel.setLongitude(-1.0);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel)); // new booking status
        activity.sendBroadcast(intent);

    }

    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * The action string is handed to CommonInfoDialog together with a DialogDelegate. Only
     * BookACarApiResult passes "success", which is the value that makes DialogDelegate finish the
     * screen.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
                message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);

    }

    /**
     * Replaces the shared twoButtonActionDialog reference, so dismissDialog later closes this
     * dialog.
     */
    private void showActionDialog(String message, boolean cancelable,
                                  String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog =
                new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    /**
     * Ignores every result except RESULT_OK. Request 1234 comes from the destination picker and
     * 1243 from the pickup picker, and their coordinates fall back to 0 when absent.
     * LOW_CREDIT_UPDATE comes back from the recharge screen and refreshes the balance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1234: { // destination picked from map
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"),
                            data.getStringExtra("DestLocationJson"));
                    break;
                }
                case 1243: { // pickup picked from map
                    setPickup(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
                    break;
                }
                case AppConstants.LOW_CREDIT_UPDATE: { // back from recharge
                    creditApiCall();
                }
            }
        }
    }

    /**
     * The reply is handled by PassengerRatingApiResult, which updates walletBalance, the stored
     * balance and the label.
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }


    /**
     * A usable reply is cached in preferences and fed to fareCalculator. An empty or unparsable
     * list opens the non-cancelable retry-or-go-back dialog instead.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }


    /**
     * Asks the user to confirm the booking. Yes sends the current bookACarModel through
     * callBookACarApi without running bookCar's checks, so the model must already have been built.
     */
    private void showDialog(boolean cancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes),
                getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();


    }

    /**
     * Cannot be cancelled, so the user must choose between retry, which asks for a new fare
     * estimate, and going back.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry),
                getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());

        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * Closes only the dialog held in twoButtonActionDialog, which is the one opened most recently.
     */
    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }

    }
    // adding or removing favourite locations

    public void addLocation(AddLocationModel addLocationModel) {
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }

    /**
     * action is either "source" or "destination" and tells deleteLocationsApiResult which row to
     * reset once the favourite is removed.
     */
    private void deleteLocationsApiCall(String locationId, String action)
    {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }
    // validates the drop location against the service area
    private void callDestinationGeoFencingApi(final double destLat, final double destLng) {
        if (destLat != 0 && destLng != 0) {
            // fenced destination
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(destLat);
            destinationValidateModel.setdLongitude(destLng);

            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel,
                    new DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }
    /**
     * Sends nothing until a pickup time is chosen, so pickup, destination or promo changes made
     * before then only update the labels. The reply goes to initializeFare.
     */
    private void callEstimateFareApi()
    {
        if (!TextUtils.isEmpty(dateTimeVal))
        {
        EstimateFareModel estimateFareModel = new EstimateFareModel();
        estimateFareModel.setsLongitude(pickUpLongitude);
        estimateFareModel.setsLatitude(pickUpLatitude);
        estimateFareModel.setdLatitude(destinationLat);

        estimateFareModel.setdLongitude(destinationLong);
        estimateFareModel.setCarTypeId(carId);
        // The promo code is taken straight from the text field, which is empty when none is
        // entered. Applying or removing a promo therefore works by asking for a new estimate.
        estimateFareModel.setPromoCode(etPromoCode.getText().toString());
        estimateFareModel.setBookingType("1");
        estimateFareModel.setRideLater(true);
        estimateFareModel.setRideLaterPickupTimeLogs(dateTimeVal);
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
        }

    }

    /**
     * Replaces the fare, distance and time fields with the server's values, and these are what
     * bookCar later checks and sends. It also shows the charges, and then either shows the promo
     * the server accepted or clears any promo state.
     */
    private void initializeFare(EstimateFareResponseModel estimateFareResponseModel) {
        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getCharges();
        totalFareWitoutPromocode = estimateFareResponseModel.getTotal();

        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtChargesMsg.setVisibility(View.VISIBLE);
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));

        if (estimateFareResponseModel.isPromoCodeApplied()) {
            promoCodeResponseModel = estimateFareResponseModel.getPromoCodeModel(); //  promocode model
            rltApplyPromoCode.setVisibility(View.GONE);
            rltPromoCodeApplied.setVisibility(View.VISIBLE); // set promo value visible
            txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());            //  for promo code amount discount

            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            otherSymbols.setDecimalSeparator('.');
            // The pattern "0" shows the discount with no decimals, so 12.6 is shown as "13".
            DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
            String amountPromo = decimalFormat.format(promoCodeResponseModel.getDiscount());
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) +
                    decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
        }
        else
        {
            promoCodeResponseModel = null;
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            // The invalid-promo toast appears only for an estimate started by the Apply button
            // that still has text in the field. Clearing the field afterwards stops later
            // estimates from repeating the toast.
            if(isPromoCodeButtonClicked && !estimateFareResponseModel.isPromoCodeApplied() &&
                    !TextUtils.isEmpty(etPromoCode.getText().toString()))
            {
                etPromoCode.setText("");
                displayToastMessage(activity.getString(R.string.invalid_promo_code));
            }
        }

    }
    /**
     * The parsed range is stored in minMaxTimeModel, which enables the date picker.
     */
    private void callMinmaxTimeApi()
    {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getMinMaxTimeApiTask(activity,new MinMaxTimeApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);

    }

    /**
     * dateTime is the text shown to the user and dateTimeServer is the value sent in requests.
     * Clearing the Apply flag stops a new estimate from showing an invalid-promo toast left over
     * from an earlier tap.
     */
    public void setDateTime(String dateTime, String dateTimeServer)
    {
        etDateTime.setText(dateTime);
        dateTimeVal = dateTimeServer;
        isPromoCodeButtonClicked = false;
        callEstimateFareApi();

    }


    // connect to socket and broadcast the new booking, then close this screen


    private void bookingSuccess() {
        SocketHelper.getInstance(activity).initSocketHelper();
        sendPassengerBookingBroadcast();
        ApplicationController.IS_JOB_ACCEPTED = false;
        ApplicationController.IS_JOB_STARTED = false;
        setResult(RESULT_OK);
        finish();
    }
    //------ use case select date time for the ride later---------------------


    private class DateTimeInputListener implements View.OnClickListener
          {

        @Override
        public void onClick(View v) {
            if(minMaxTimeModel != null)
            {
                RideLaterDateTimeDialog dateTimeDialog = new RideLaterDateTimeDialog(activity,minMaxTimeModel);
                dateTimeDialog.show();
            }
        }
    }

    private class MinMaxTimeApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            // A reply containing this HTML header is treated as a server error page instead of
            // JSON, so minMaxTimeModel stays null.
            if (apiResult.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                minMaxTimeModel = responseParser.getMinMaxTimeResponseModel(apiResult);
            }
        }
    }

    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            // A reply that cannot be parsed leaves the previous fare fields as they are.
            EstimateFareResponseModel messageModel = responseParser.getEstimateResponse(apiResult);
            if (messageModel != null) {
                initializeFare(messageModel);
            }
        }
    }

    /**
     * Closes the fare-error dialog and asks for the estimate again.
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();

        }
    }

    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();

        }
    }

    /**
     * Sends the booking model built earlier, without running bookCar's checks again.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();

        }
    }

    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(apiResult);

            if (carTypeList != null && (carTypeList == null || carTypeList.size() != 0)) {

                // The raw JSON is cached because fareCalculator reads the list again from
                // preferences, not from this reply.
                appPreferenceManager.setCarTypeData(apiResult);
                fareCalculator();

            } else {
                showDialog();
            }

        }
    }


    /**
     * Deletes the destination favourite when it has an id. Otherwise it opens the add dialog for
     * the current destination, marking the request as not a source so the reply updates the
     * destination row.
     */
    private class addDestinationLocationListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if(destinationLocationId != null && destinationLocationId.length() > 0)
            {
                //call remove location api
                deleteLocationsApiCall(destinationLocationId,"destination");

            }else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(destinationAddress);
                addLocationModel.setFavouriteLatitude(destinationLat);
                addLocationModel.setFavouriteLongitude(destinationLong);
                addLocationModel.setFavouritePlaceId("");
                isSource = false;
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }

        }
    }

    /**
     * Pickup counterpart of the destination star: it deletes when an id exists, and otherwise
     * opens the add dialog with isSource set to true.
     */
    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(pickupLocationId != null && pickupLocationId.length() > 0)
            {
                //call remove location api
                deleteLocationsApiCall(pickupLocationId,"source");

            }else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(pickUpPlace);
                addLocationModel.setFavouriteLatitude(pickUpLatitude);
                addLocationModel.setFavouriteLongitude(pickUpLongitude);
                addLocationModel.setFavouritePlaceId("");
                isSource = true;
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }



        }
    }

    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            AddLocationResponseModel addLocationResponseModel
                    = responseParser.getAddLocationResponseModel(apiResult);

            // A null parse result leaves the star and label unchanged. On success, the new id is
            // stored so the next star tap deletes this favourite.
            if (addLocationResponseModel != null) {
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(),
                            Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(),
                            Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }

            }
        }
    }


    /**
     * action is captured when the request is made, so the reply resets the row it was sent for.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String apiResult) {
            MessageModel messageModel = responseParser.getSuccessModel(apiResult);

            if (messageModel != null) {
                // Shows the first server message, then restores the star, the plain place text and
                // an empty id for the affected row.
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
                if (action.equalsIgnoreCase("source")) {
                    pickupLocationId = "";
                    ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
                    txtPickupValue.setText(pickUpPlace);
                } else {
                    destinationLocationId = "";
                    ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
                    txtDestinationValue.setText(destinationPlace);
                }

            }

        }
    }

    /**
     * "SUCCESS" marks the destination valid and asks for a new estimate. Any other type marks it
     * invalid so bookCar refuses to book, and an "ERROR-BUSSINESS" reply also shows the first
     * server message.
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String apiResult) {
            MessageModel messageModel = new Gson().fromJson(apiResult, MessageModel.class);
            if (messageModel != null) {
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        isValidDestination = true;
                       callEstimateFareApi();
                    } else {
                        callEstimateFareApi(); // if drop location is fine
                        isValidDestination = true;
                    }
                } else {


                    if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        showDialog(messageModel.getMessages()[0], "", true);

                    }
                    isValidDestination = false;
                }
            }
        }
    }

    /**
     * Handles the credit-balance reply. It updates the field, the stored string and the label,
     * then broadcasts an update so other listeners can refresh.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            CreditModel creditModel = new Gson().fromJson(apiResult, CreditModel.class);
            if (creditModel != null) {
                // Credit is rounded down to a whole number, so 12.9 becomes 12. The stored string is
                // already whole, so the int cast in setData does not change it.
                int balTemp = (int) Math.floor(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                walletBalance = balTemp;
                Intent intent = new Intent();
                txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
                intent.setAction("com.talleren.driver.EvoucherCreditUpdate");
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Receives the action string from CommonInfoDialog. Any value other than "success" is ignored.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String result) {

            // "success" is passed only for the booking confirmation dialog
            if (result.trim().equalsIgnoreCase("success"))
            {
                bookingSuccess(); // only after successful booking it will finish this activity
            }
        }
    }

    /**
     * Applies a promo reply on top of the current charged fare. Mode 2 subtracts a fixed amount:
     * with a discount of 5 and a fare of 20, the fare becomes 15. Any other mode is a percentage:
     * with a fare of 45 and a discount of 15, (int)675 / 100 gives 6, so the fare becomes 39. The
     * result is rounded up and kept at zero or above.
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            Gson gson = new Gson();
            if (apiResult != null && activity != null) {
                PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(apiResult, PromoCodeResponseModel.class);

                // A reply without a promo code counts as invalid. The field is cleared and a toast
                // is shown.
                if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                    promoCodeResponseModel = promoCodeTempModel;
                    rltApplyPromoCode.setVisibility(View.GONE);
                    rltPromoCodeApplied.setVisibility(View.VISIBLE); // set promo value visible
                    txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());            //  for promo code amount discount

                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                    otherSymbols.setDecimalSeparator('.');
                    DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
                    String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());

                    if (promoCodeTempModel.getMode() == 2) {
                        // discountAmount is also stored so that a later local calculateFare
                        // subtracts the same flat amount.
                        discountAmount = (int) promoCodeTempModel.getDiscount();
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount; //  discount on total price
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);

                        txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) +
                                decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));

                    } else {
                        discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo))
                                + "% " + activity.getResources().getString(R.string.discount));


                    }

                    if (totalFareWithDiscount < 0) {
                        totalFareWithDiscount = 0.00;
                    }

                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                            activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));


                } else {
                    Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                    etPromoCode.setText("");
                }
            }
        }
    }

    /**
     * A reply that cannot be parsed or has no type disconnects the socket without any message. On
     * "SUCCESS", the tour id is stored in ApplicationController and in preferences, and a
     * non-cancelable dialog with the "success" action is shown so the screen closes when the user
     * confirms. "ERROR-BUSSINESS" shows the server message and disconnects.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            Gson gson = new Gson();
            if (apiResult != null) {

                BookingResponseModel messageModel = responseParser.getBookingResponseModel(apiResult);

                if (messageModel == null || messageModel.getType() == null) {
                    // Error replies (and empty ones) parse to null.
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                    appPreferenceManager.setTourId(messageModel.getTourId());
                    showDialog(messageModel.getMessage(), "success", false);

                } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    showDialog(messageModel.getMessages(), "", true);
                    SocketHelper.getInstance(activity).dissconnectSocket();

                }
            }
        }
    }

    /**
     * Handles a distance-matrix style reply. Top-level "ZERO_RESULTS" or "INVALID_REQUEST", or a
     * first element with "ZERO_RESULTS" or no status, shows an error. Otherwise the elements of
     * the first row are added to the driver leg or the trip leg, depending on distanceStatus. Any
     * exception during parsing is swallowed, which ends the chain without a fare.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel = gson.fromJson(apiResult, DistanceResponseModel.class);
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") ||
                        distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() != null &&
                        !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {

                    for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {
                        // Metres become kilometres and seconds become milliseconds. For example,
                        // 2500 m and 300 s add 2.5 km and 300000 ms.
                        double distanceInMts = distanceResponseModel.getRows().get(0).getElements().get(i).getDistance().getValue();
                        double timeInSec = distanceResponseModel.getRows().get(0).getElements().get(i).getDuration().getValue();

                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            driverTime = driverTime + (timeInSec * 1000);
                            distanceDriver = distanceDriver + (distanceInMts / 1000);
                        } else {
                            distanceInKM = distanceInKM + (distanceInMts / 1000);
                            passengerTime = passengerTime + (timeInSec * 1000);

                        }

                    }

                    // After the driver leg, this starts the pickup-to-destination request and
                    // switches to "stop", so the next reply fills the trip fields and runs
                    // calculateFare. If any of those coordinates is null, the second request is
                    // skipped.
                    if (distanceStatus.equalsIgnoreCase("continue")) {
                        if (pickUpLatitude != null && pickUpLongitude != null && destinationLat != null
                                && destinationLong != null)
                            calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
                        distanceStatus = "stop";
                    } else {
                        calculateFare();
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }


        }
    }

    /**
     * Clears the promo field and model, then asks for a new estimate with an empty code so the
     * server returns the fare without a discount. The stars are redrawn from the stored ids.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            callEstimateFareApi();// call if promocode change
            ibtnDestination.setImageResource(destinationLocationId != null && destinationLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);

        }

    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            bookCar();// on clicking confirm booking
        }
    }

    /**
     * Opens the credit screen for LOW_CREDIT_UPDATE. A RESULT_OK return refreshes the balance
     * through onActivityResult.
     */
    private class rechargeNowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent,AppConstants.LOW_CREDIT_UPDATE);
            dismissDialog();

        }
    }

    private class cancelDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Closes only the dialog held in the shared reference.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }

    }



    /**
     * Checks wallet, unchecks cash and sets mode 0, so bookCar compares the wallet balance with
     * the full fare.
     */
    private class OnCreditsSelected implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            rbtnWallet.setChecked(true);
            rbtnCash.setChecked(false);
            paymentModeSelected = 0;

        }
    }

    /**
     * Checks cash, unchecks wallet and sets mode 1, so bookCar compares the balance only with
     * minimumCashCharge.
     */
    private class OnCashSelected implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            paymentModeSelected = 1;

        }
    }

    /**
     * Centres the map picker on the current destination, or on the pickup when the destination is
     * null or at 0,0. The picker opens only when one of them gives a non-zero point, and its
     * result comes back as request 1234.
     */
    private class DestinationSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = destinationLat;
            currentLong = destinationLong;
            if (currentLat == null || (currentLat == 0 && currentLong == 0)) {
                currentLat = pickUpLatitude;
                currentLong = pickUpLongitude;
            }

            if (currentLat != null && currentLong != null && (currentLat != 0 || currentLong != 0)) {
                i.putExtra("IS_DESTINATION", true);
                i.putExtra("latitude", currentLat);
                i.putExtra("longitude", currentLong);
                i.putExtra("pick_up_latitude", pickUpLatitude);
                i.putExtra("pick_up_longitude", pickUpLongitude);
                activity.startActivityForResult(i, 1234);
            }

        }
    }

    /**
     * Needs a non-blank code to do anything. A missing date shows a toast but does not return, and
     * in that case callEstimateFareApi sends nothing. With a date, the estimate request carries
     * the code from the text field, and initializeFare shows whether the server accepted it.
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {// apply promo code

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(dateTimeVal)) {
                Toast.makeText(activity, getString(R.string.please_select_date_time), Toast.LENGTH_LONG).show();
            }
            if (etPromoCode.getText() == null || etPromoCode.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.please_enter_promo_code), Toast.LENGTH_LONG).show();
            } else {
                isPromoCodeButtonClicked = true;
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim()); // set promo code

                callEstimateFareApi();// call if promocode not null
                hideKeyboard(rltApplyPromoCode);
            }
        }
    }

    /**
     * Opens the map picker at the current pickup, or at 0,0 when the pickup is null, with request
     * code 1243 so the choice reaches setPickup.
     */
    private class PickupSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);


            currentLat = pickUpLatitude;
            currentLong = pickUpLongitude; // assing current lat lng
            if (currentLat == null) {
                currentLat = 0.0;
                currentLong = 0.0;
            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            activity.startActivityForResult(i, 1243); // for pick up location from map
        }

    }

}
