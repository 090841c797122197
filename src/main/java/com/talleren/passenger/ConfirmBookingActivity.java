/*
 * Shows a ride booking summary, with car type, pickup, destination, estimated charge, promo code
 * and payment mode, and sends the booking. onCreate reads the intent extras, fills the views and
 * asks the server for a fare estimate. EstimateFareApiResult passes the reply to initializeFare,
 * which sets the fare and distance fields and the promo display. A second path asks for two route
 * legs, driver to pickup and then pickup to destination, and calculateFare prices them. The
 * confirm button runs bookCar, which reads those shared fields, checks the destination, distance
 * and wallet balance, then posts a BookACarModel; success sends broadcasts and closes the screen.
 * The star buttons save or delete the pickup and destination as favourite locations.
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
import com.talleren.model.PromoCodeModel;
import com.talleren.model.PromoCodeResponseModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.models.ElementModel;
import com.talleren.models.RowsModel;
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
import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps the booking state in fields that the API callbacks fill and bookCar reads, so the screen's
 * values only make sense once the estimate or route callbacks have run.
 */
public class ConfirmBookingActivity extends AbstractFragmentActivity {
    /**
     * Built in onCreate with US symbols, so the decimal separator stays '.' whatever the device
     * locale; the "00.00" pattern pads to at least two integer digits.
     */
    private DecimalFormat decimalFormat;

    private View view;
    private Button btnConfirm;
    private Button btnApplyPromoCode;
    private Activity activity;
    private TextView txtCarType, txtCarTypeValue;
    private TextView txtPickup, txtPickupValue;
    private TextView txtDestination, txtDestinationValue;
    private TextView txtEstimatedCharges;
    /**
     * carId is compared as the strings "1", "2" and "3" in setData, and is also sent with the
     * estimate and booking requests.
     */
    private String pickUpPlace, carId;
    private TextView txtPromoCode;
    private RadioButton rbtnCash, rbtnWallet;
    private ImageView imgCarType;
    private Double pickUpLongitude;
    private Double pickUpLatitude;
    /**
     * Filled by truncating the car type's minimum cash charge; with cash selected, bookCar
     * compares it against walletBalance.
     */
    private int minimumCashCharge;
    private TextView txtPromoCodeValue, txtPromoCodeDiscount, txtWalletBalance;
    private ImageView imgRemovePromoCode;
    private Bundle bundle;
    private Double currentLat;
    private Double currentLong;
    private Double receiverLat, receiverLng;
    /**
     * Start point of the first route leg; both stay 0.0 when the intent carries no driver
     * location.
     */
    private Double driverLat = 0.0, driverLng = 0.0;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    private String destinationPlace;
    private BookACarModel bookACarModel;
    private EditText etPromoCode;
    private PromoCodeResponseModel promoCodeResponseModel;
    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied;
    private TwoButtonActionDialog twoButtonActionDialog;
    private Double destinationLat, destinationLong;
    /**
     * Whole currency units only: values from preferences and from the credit API are cut down to
     * an int before they are stored here.
     */
    private int walletBalance;
    private LinearLayout lnLayoutDestination;
    /**
     * distanceInKM is the pickup-to-destination leg and distanceDriver is the driver-to-pickup
     * leg, both in km; bookCar refuses to book while distanceInKM is 0 or less.
     */
    private double distanceInKM, durationInMinute, distanceDriver = 0.0;
    /**
     * A non-empty location id marks that side as a saved favourite, so its star button deletes the
     * favourite instead of adding one.
     */
    private String destinationAddress, destinationLocationId, pickupLocationId;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    private ImageButton ibtnPickup, ibtnDestination;
    private AddLocationModel addLocationModel;
    /**
     * baseFare is filled from the car type's minimum fare, the same value as minimumFare, and
     * calculateFare uses it as the lowest possible charge.
     */
    private double  baseFare, perMileFare, perMinFare;
    private Double cancellationCharge;
    /**
     * 0 means wallet and 1 means cash, as set by the radio button listeners; it starts at cash to
     * match the checked button in setData.
     */
    private int paymentModeSelected = 1;
    /**
     * discountAmount is the promo deduction in currency units; totalFareWithDiscount is the charge
     * shown and sent, and totalFareWitoutPromocode is the total before the promo.
     */
    private double discountAmount = 0.0, totalFareWithDiscount, totalFare;
    private double minimumFare;
    private double additionalChargePercent;
    private double discountPercent;
    /**
     * "continue" while the driver-to-pickup leg is awaited, then "stop" once the trip leg has been
     * requested; RouteCalculateApiCallResult uses it to tell the two replies apart.
     */
    private String distanceStatus = "continue";
    /**
     * Tells AddLocationApiCallResult which side to update; the star listeners set it just before
     * they open the add dialog.
     */
    private boolean isSource = true;
    /**
     * Both in milliseconds: the route callback multiplies the seconds it receives by 1000.
     */
    private double driverTime = 0.0, passengerTime = 0.0;
    private double totalTimeFare = 0.0, totalDistanceFare = 0.0;
    /**
     * Read from the intent only when isDriverEngaged is true; otherwise it stays 0.
     */
    private long eta;
    private boolean isDriverEngaged = false;
    private boolean isFirstTime = true;
    private double driverDestLat, driverDestLng;
    /**
     * Set by the geofencing reply; while false, bookCar clears the destination instead of booking.
     */
    private boolean isValidDestination = true;
    /**
     * JSON of a FavouriteLocationModel from the intent; null or empty means the pickup is not a
     * favourite.
     */
    private String pickLocationJson;
    private String destLocationJson;
    /**
     * Set by the apply button so that initializeFare reports an invalid code only after the user
     * has asked to apply one.
     */
    private boolean isPromoCodeButtonClicked = false;
    private double totalFareWitoutPromocode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because initUI looks up every view with
        // findViewById.
        setContentView(R.layout.activity_confirm_booking);
        activity = this;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        // The order matters: views are needed by setListeners, intent data by setData, and both
        // the coordinates and etPromoCode by callEstimateFareApi.
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        callEstimateFareApi();
    }

    private void setListeners() {
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        // Forces the promo code to upper case while it is typed.
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                 String input = s.toString();
                // True when upper-casing changes the text, for example "ab1" against "AB1"; digits
                // alone never trigger it.
                boolean hasLowerCase = !(input.equals(input.toUpperCase()));
                if (hasLowerCase) {
                    // setText calls onTextChanged again, but the second pass finds no lower case,
                    // so the loop ends after one extra call.
                    etPromoCode.setText(s.toString().toUpperCase());
                    // setText puts the cursor back at the start, so it is moved to the end of the
                    // text.
                    etPromoCode.setSelection(input.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setData() {
        // Any carId other than these three leaves the car image and name as the layout defines
        // them.
        if (carId.trim().equals("1")) {
            imgCarType.setImageResource(R.drawable.tab_taxi_selected);
            txtCarTypeValue.setText(getString(R.string.taxi));
        } else if (carId.trim().equals("2")) {
            imgCarType.setImageResource(R.drawable.tab_classic_selected);
            txtCarTypeValue.setText(getString(R.string.classic));
        } else if (carId.trim().equals("3")) {
            imgCarType.setImageResource(R.drawable.tab_vip_selected);
            txtCarTypeValue.setText(getString(R.string.vip));
        }
        txtPickupValue.setText(pickUpPlace);
        txtDestinationValue.setText(destinationPlace);

        // The balance is stored as a string; for example "12.75" parses and is cut to 12, and null
        // or empty gives 0.
        if(appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        }else{
            walletBalance = 0;
        }
        // A favourite pickup replaces the plain address with the bold nickname above the address,
        // fills the star and keeps its id, so the star now deletes it.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }
        // Same for the destination; its id later goes into the booking as the destination
        // favourite id.
        if (destLocationJson != null && destLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }

        txtWalletBalance.setVisibility(View.VISIBLE);

        // Shows the currency name followed by the whole-number balance, for example the currency
        // followed by 12.
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);

        txtEstimatedCharges.setVisibility(View.VISIBLE);
        // Cash is preselected, matching paymentModeSelected = 1.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
    }

    /**
     * The pickup and destination coordinates come as string extras and must be numeric;
     * Double.parseDouble throws on null or non-numeric text.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        // The destination coordinates are read from the "currentLatitude" and "currentLongitude"
        // extras.
        destinationLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude"));
        destinationLong = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        destinationPlace = bundle.getString("destinationPlace");
        destinationAddress = destinationPlace;
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);
        // When the driver is engaged, driverLat and driverLng are replaced by the driver's
        // destination, so the first route leg starts from there.
        if (isDriverEngaged) {
            eta = bundle.getLong("eta", 0);
            driverLat = bundle.getDouble("driverDestLat", 0.0);
            driverLng = bundle.getDouble("driverDestLng", 0.0);
        }
        // Either JSON may be absent; setData checks for null and empty before parsing.
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
    }

    @Override
    public void initUI() {
        // The base class sets up txtHeader and txtNotificationCount, which are used at the end of
        // this method.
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
        // The applied-promo row stays hidden until a code is accepted by initializeFare or
        // PromoCodeAPIResult.
        rltPromoCodeApplied.setVisibility(View.GONE);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        rbtnWallet = (RadioButton) findViewById(R.id.rb_wallet);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        // Hidden here and shown again by setData, setPickup and setDestination.
        txtEstimatedCharges.setVisibility(View.GONE);
    }

    /**
     * Starts the two-leg route request, then loads the car-type fare table cached in preferences
     * and copies the rates of the entry whose id matches carId into the fields that calculateFare
     * uses.
     */
    private void fareCalculator() {
        calculateEstimatedCharges();
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel != null) {
            // Only a non-empty list is scanned; an empty list leaves the rate fields unchanged.
            if (fareDetailModel == null || fareDetailModel.size() != 0) {
                for (FareDetailModel carTypeModel : fareDetailModel) {
                    // The id match ignores case; if several entries match, the last one wins.
                    if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                        baseFare = carTypeModel.getMinimumFare();
                        perMileFare = carTypeModel.getPerKmFare();
                        perMinFare = carTypeModel.getPerMinuteFare();
                        minimumFare = carTypeModel.getMinimumFare();
                        cancellationCharge = carTypeModel.getCancellationCharges();
                        // Truncated, so a minimum cash charge of 5.9 becomes 5.
                        minimumCashCharge = (int) carTypeModel.getMinimumCashCharge();
                        additionalChargePercent = carTypeModel.getAdditionalCharges();
                        discountPercent = carTypeModel.getDiscount();
                        String str = carTypeModel.getBaseFare()+":::" + carTypeModel.getCarTypeId()+":::" + carTypeModel.getPerKmFare();
                        Logger.debug(str);
                    }
                }
            }
        }

    }

    /**
     * Called with the map picker's pickup result; it updates the fields and label and then
     * requests a new estimate.
     */
    public void setPickup(Double lati, Double longi, String address) {
        pickUpLatitude = lati;
        pickUpLongitude = longi;
        pickUpPlace = address;
        txtPickupValue.setText(pickUpPlace);
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        callEstimateFareApi();
    }

    /**
     * Resets the favourite state first (empty star, empty id) because a newly picked point is not
     * a saved location unless locationJson says so.
     */
    public void setDestination(Double lati, Double longi, String address, String locationJson) {
        destinationLat = lati;
        destinationLong = longi;
        destinationPlace = address;
        destinationAddress = destinationPlace;
        txtDestinationValue.setText(destinationAddress);
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        // With favourite JSON, the favourite's id, star and bold label are used, and its stored
        // address replaces the one returned by the picker.
        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B>" + "<br>" + favouriteLocationModel.getFavouriteAddress()));
            destinationAddress = favouriteLocationModel.getFavouriteAddress();
            destinationPlace = destinationAddress;
        }
        callEstimateFareApi();
    }

    /**
     * Zeroes the accumulators because the route callback adds to them, then sets "continue" so the
     * first reply counts as the driver leg.
     */
    private void calculateEstimatedCharges() {
        totalFare = 0.0;
        distanceInKM = 0.0;
        durationInMinute = 0.0;
        driverTime = 0.0;
        passengerTime = 0.0;
        distanceInKM = 0.0;
        distanceDriver = 0.0;
        totalFare = 0.0;
        distanceStatus = "continue";
        // The first leg runs from the driver position to the pickup; the callback requests the
        // second leg itself.
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        // Clears the totals, so bookCar treats the fare as missing until calculateFare or an
        // estimate reply sets it again.
        totalFare = 0.0;
        totalFareWithDiscount = 0.0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }


    /**
     * Prices the trip as the larger of the distance fare and the time fare. For example, 2 km
     * driver leg + 8 km trip at 1.5 per km gives 15; 300000 + 900000 ms is 20 min, which at 0.5
     * per minute gives 10. With additional charge 1 and discount 0.5, these become 15.5 and 10.5,
     * so 15.5 is chosen.
     */
    private void calculateFare() {
        totalDistanceFare = (distanceInKM + distanceDriver) * perMileFare;
        totalTimeFare = ((driverTime + passengerTime) / 1000.0 / 60.0) * perMinFare;
        // The additional charge and discount values are added and subtracted as flat amounts, once
        // to each of the two fares.
        totalDistanceFare = totalDistanceFare + additionalChargePercent;
        totalDistanceFare = totalDistanceFare - discountPercent;
        totalTimeFare = totalTimeFare + additionalChargePercent;
        totalTimeFare = totalTimeFare - discountPercent;
        if (totalDistanceFare > totalTimeFare) {
            totalFareWithDiscount = totalDistanceFare;
        } else {
            totalFareWithDiscount = totalTimeFare;
        }
        // Raises the fare to baseFare when both fares come out lower.
        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;
        }

        totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);

        // The rounded total is kept before any promo deduction, for the booking's total field.
        totalFareWitoutPromocode = totalFareWithDiscount;

        if (discountAmount > 0.0) {
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }
        // A promo larger than the fare gives 0, not a negative charge.
        if (totalFareWithDiscount < 0.0) {
            totalFareWithDiscount = 0;
        }

        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the balance every time the screen returns, for example after the recharge
        // screen closes.
        creditApiCall();
    }

    /**
     * Runs the booking checks in order: network, same pickup and destination, geofence result,
     * trip distance, fare present, then balance for the chosen payment mode. Only when all of them
     * pass is the booking model built and posted.
     */
    private void bookCar() {
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
            return;
        }

        // Compares the place texts ignoring case, so "Main St" and "main st" count as the same
        // place.
        if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
            showDialog(getString(R.string.pickup_destination_same_msg), "", true);
        }else if(!isValidDestination) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.no_drop_location_error), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0;
            totalFareWitoutPromocode = 0.0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }else if(distanceInKM <= 0.0) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0;
            totalFareWitoutPromocode = 0.0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }else if ((promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null ) || (totalFareWithDiscount != 0.0 && totalFareWitoutPromocode != 0.0)) {
            // Wallet mode needs a balance of at least the charge: a balance of 12 against a charge
            // of 15.5 opens the recharge dialog.
            if(walletBalance < totalFareWithDiscount && paymentModeSelected == 0){
                showActionDialog(getString(R.string.recharge_msg), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            } else if(walletBalance < minimumCashCharge && paymentModeSelected == 1){
                showActionDialog(getString(R.string.minimum_amount_msg).replace("minimumamount", activity.getString(R.string.currency_name) + minimumCashCharge), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            }else {
                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                bookACarModel.setsLatitude("" + pickUpLatitude);
                bookACarModel.setsLongitude("" + pickUpLongitude);
                bookACarModel.setDestinationAddress(destinationAddress);
                bookACarModel.setdLatitude("" + destinationLat);
                bookACarModel.setdLongitude("" + destinationLong);
                bookACarModel.setPaymentType(paymentModeSelected);
                if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) {
                    bookACarModel.setPromoCodeApplied(true);
                    bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
                }

                bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);

                // Distances are sent as "00.00" strings: 8.5 becomes "08.50" and 0.3 becomes
                // "00.30". An exception here skips the rest of this block, but the booking is
                // still sent.
                String distance = "";
                try {
                    bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                    bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWitoutPromocode));
                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance("" + distance);
                    distance = formatFigureToTwoPlaces(distanceDriver);
                    bookACarModel.setDriverToPickupDistance(distance);
                } catch (Exception e) {
                }
                // The times are in milliseconds and are truncated to long.
                bookACarModel.setDriverPickupTime((long) driverTime);
                bookACarModel.setPickupDestinationTime((long) passengerTime);
                bookACarModel.setDistanceFare(totalDistanceFare);
                bookACarModel.setTimeFare(totalTimeFare);
                // The trip distance is saved to preferences in the same two-decimal form as the
                // booking.
                appPreferenceManager.setTripDistance("" + formatFigureToTwoPlaces(distanceInKM));
                callBookACarApi();
            }
        } else {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0;
            totalFareWitoutPromocode = 0.0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
        }
    }

    @Override
    public String formatFigureToTwoPlaces(double value) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        return myFormatter.format(value);
    }

    /**
     * The socket is initialised as the booking request is sent. A failed or empty result
     * disconnects it again.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Shares the bookACarApiCallAsyncTask field with the booking request; the reply is handled by
     * PromoCodeAPIResult.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Tells other components that a booking is new, sending a DriverLocationModel as JSON that
     * holds the pickup coordinates, status "new" and fixed -1.0 driver coordinates.
     */
    private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude(-1.0);
        driverLocationModel.setLongitude(-1.0);
        driverLocationModel.setSlatitude(Double.valueOf(pickUpLatitude));
        driverLocationModel.setSlongitude(Double.valueOf(pickUpLongitude));
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);

    }

    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * Info dialog with a single OK button; DialogDelegate does nothing, so closing the dialog has
     * no follow-up.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * The dialog is kept in twoButtonActionDialog, so dismissDialog and cancelDialogListener close
     * whichever two-button dialog was shown last.
     */
    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the current pickup, destination and balance
        // stay as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // destination picked on the map
                case 1234:
                    // Missing coordinates default to 0.0; setDestination stores them as they are
                    // and requests a new estimate.
                    setDestination(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0), data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));
                    break;
                // pickup picked on the map
                case 1243:
                    setPickup(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0), data.getStringExtra("ADDRESS"));
                    break;
                // returned from the credit recharge screen
                case AppConstants.LOW_CREDIT_UPDATE:
                    creditApiCall();
                break;
            }
        }
    }

    /**
     * The reply goes to PassengerRatingApiResult, which updates walletBalance, preferences and the
     * label.
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Fetches the car-type fare table; CarFareApiCallResult caches it and runs fareCalculator, or
     * shows the retry dialog when it is empty or unparsable.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new ConfirmBookingActivity.CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Yes/no confirmation whose Yes button runs okListener, which posts the booking model already
     * built.
     */
    private void showDialog(boolean cancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();
    }

    /**
     * Fare-fetch error dialog that cannot be cancelled, so the user must choose Retry or Go back.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * Only dismisses a dialog that is still showing, so calling it twice does nothing more.
     */
    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * Public entry that posts a new favourite. The reply handler reads the addLocationModel field,
     * not this argument, so that field must still hold the model prepared by the star listener.
     */
    public void addLocation(AddLocationModel addLocationModel) {
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * The action string is passed to the reply handler: "source" resets the pickup, any other
     * value resets the destination.
     */
    private void deleteLocationsApiCall(String locationId, String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Skips the check when either coordinate is exactly 0.0, and runs without a progress bar; the
     * reply sets isValidDestination.
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude) {
        if (latitude != 0.0 && longitude != 0.0) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel, new ConfirmBookingActivity.DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Sends the pickup, destination, car type and the current promo text (empty when none), with
     * booking type "1". It is called on create, after pickup or destination changes, on promo
     * apply or remove, and on retry.
     */
    private void callEstimateFareApi() {
        EstimateFareModel estimateFareModel = new EstimateFareModel();
        estimateFareModel.setsLongitude(pickUpLongitude);
        estimateFareModel.setsLatitude(pickUpLatitude);
        estimateFareModel.setdLatitude(destinationLat);
        estimateFareModel.setdLongitude(destinationLong);
        estimateFareModel.setCarTypeId(carId);
        estimateFareModel.setPromoCode(etPromoCode.getText().toString());
        estimateFareModel.setBookingType("1");
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Replaces the local fare and route values with the server's, then applies any returned promo
     * on top of the charge.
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

        // The promo is applied here, with mode 2 as a flat amount. For example, a charge of 15.5
        // with discount 3 gives 12.5, rounded up to 13.
        if (estimateFareResponseModel.isPromoCodeApplied()) {
            promoCodeResponseModel = estimateFareResponseModel.getPromoCodeModel();
            rltApplyPromoCode.setVisibility(View.GONE);
            rltPromoCodeApplied.setVisibility(View.VISIBLE);
            txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            otherSymbols.setDecimalSeparator('.');
            // This local "0" format hides the field of the same name and prints the discount with
            // no decimals, so 10.0 becomes "10".
            DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
            String amountPromo = decimalFormat.format(promoCodeResponseModel.getDiscount());
            if (promoCodeResponseModel.getMode() == 2) {
                discountAmount = (int) promoCodeResponseModel.getDiscount();
                totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + "" + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
            } else {
                // Percentage mode: the cast applies to the product before the division by 100, so
                // the division is on ints. For example, 15.5 * 10 = 155.0, then 155 / 100 gives 1,
                // and 15.5 - 1 = 14.5, rounded up to 15.
                discountAmount = (int) (totalFareWithDiscount * promoCodeResponseModel.getDiscount()) / 100;
                totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
            }
            if (totalFareWithDiscount < 0.0) {
                totalFareWithDiscount = 0;
            }
        } else {
            // An invalid code is reported only after the apply button was pressed and the field is
            // not empty; the field is then cleared.
            if(isPromoCodeButtonClicked && !estimateFareResponseModel.isPromoCodeApplied() && (!TextUtils.isEmpty(etPromoCode.getText().toString()))) {
                etPromoCode.setText("");
                displayToastMessage(activity.getString(R.string.invalid_promo_code));
            }
        }
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
    }

    /**
     * A reply that does not parse leaves the previous estimate and display untouched.
     */
    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            EstimateFareResponseModel messageModel = null;
            messageModel = responseParser.getEstimateResponse(json);
            if (messageModel != null) {
                initializeFare(messageModel);
            }
        }
    }

    /**
     * On SUCCESS the destination is marked valid and a new estimate is requested. Any other type
     * marks it invalid, and only "ERROR-BUSSINESS" also shows the first server message.
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = new Gson().fromJson(json, MessageModel.class);
            if (messageModel != null) {
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    // Both branches re-estimate and set the flag; the first success also clears
                    // isFirstTime.
                    if(isFirstTime){
                        isFirstTime = false;
                        isValidDestination = true;
                        callEstimateFareApi();
                    }else{
                        callEstimateFareApi();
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
     * Handles the reply to a favourite deletion; the action chosen when the call was made decides
     * which side is reset.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
                // The label goes back to the plain place text and the id is emptied, so the next
                // star press adds a favourite instead of deleting.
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
     * On success, the side chosen by isSource gets a filled star, a bold nickname label from the
     * addLocationModel field and the new id from the response, so the next star press deletes it.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            if (addLocationResponseModel != null) {
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    /**
     * Toggles the destination favourite: with an id it deletes it; otherwise it opens the add
     * dialog prefilled with the destination and marks the destination as the side to update.
     */
    private class addDestinationLocationListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (destinationLocationId != null && destinationLocationId.length() > 0) {
                deleteLocationsApiCall(destinationLocationId, "destination");
            } else {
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
     * Same toggle for the pickup, with isSource set to true so the add reply updates the pickup.
     */
    private class addSourceLocationListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (pickupLocationId != null && pickupLocationId.length() > 0) {
                deleteLocationsApiCall(pickupLocationId, "source");
            } else {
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

    /**
     * Retry from the fare error dialog requests the estimate again.
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();
        }
    }

    /**
     * Go back closes the dialog and leaves the screen through the normal back handling.
     */
    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();
        }
    }

    /**
     * Posts whatever bookACarModel the field holds, so bookCar must have built it first.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();
        }
    }

    /**
     * A non-empty car-type list is cached in preferences and applied by fareCalculator; a null or
     * empty list opens the retry dialog.
     */
    private class  CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            if (carTypeList != null) {
                if (carTypeList == null || carTypeList.size() != 0) {
                    appPreferenceManager.setCarTypeData(json);
                    fareCalculator();
                } else {
                    showDialog();
                }
            } else {
                showDialog();
            }
        }
    }

    /**
     * The balance is rounded down, so 12.9 becomes 12. It is saved to preferences, where setData
     * reads it next time, and a credit update is broadcast.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null) {
                // Math.floor rounds toward minus infinity, so a negative credit such as -0.5
                // becomes -1.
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
     * Callback for the info dialog; it does nothing, so OK only closes the dialog.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {

        }
    }

    /**
     * Accepts the reply only when it carries a promo code and applies the same discount rules as
     * initializeFare to the current charge; otherwise it shows a toast and clears the field.
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            if (json != null) {
                if (activity != null) {
                    PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(json, PromoCodeResponseModel.class);
                    if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                        promoCodeResponseModel = promoCodeTempModel;
                        rltApplyPromoCode.setVisibility(View.GONE);
                        rltPromoCodeApplied.setVisibility(View.VISIBLE);
                        txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                        otherSymbols.setDecimalSeparator('.');
                        DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
                        String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());
                        // Mode 2 is a flat amount: a charge of 20 with discount 5 gives 15. Other
                        // modes use the percentage formula, where 20 * 10 = 200, 200 / 100 = 2,
                        // and the charge becomes 18.
                        if (promoCodeTempModel.getMode() == 2) {
                            discountAmount = (int) promoCodeTempModel.getDiscount();
                            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                            totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + "" + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
                        } else {
                            discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                            totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                            txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
                        }

                        if (totalFareWithDiscount < 0.0) {
                            totalFareWithDiscount = 0;
                        }
                        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                    } else {
                        Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                        etPromoCode.setText("");
                    }
                }
            }
        }
    }

    /**
     * Success sets the job flags, stores the tour id globally and in preferences, sends the
     * booking broadcasts and closes the screen. Any other reply disconnects the socket that
     * callBookACarApi opened.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            if (json != null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                if (messageModel == null || messageModel.getType() == null) {
                    // Error replies (and empty ones) parse to null.
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("pickup", pickUpPlace);
                    hashMap.put("destination", destinationPlace);
                    // The socket is started again on success, after callBookACarApi already
                    // started it when the request was sent.
                    SocketHelper.getInstance(activity).initSocketHelper();
                    sendPassengerBookingBroadcast();
                    sendPassengerRequestInProgressBroadcast();
                    // Job flags are reset and the new tour id is stored both globally and in
                    // preferences before the screen closes.
                    ApplicationController.IS_JOB_ACCEPTED = false;
                    ApplicationController.IS_JOB_STARTED = false;
                    ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                    appPreferenceManager.setTourId(messageModel.getTourId());
                    finish();
                } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    showDialog(messageModel.getMessages(), "", true);
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else {
                    SocketHelper.getInstance(activity).dissconnectSocket();
                }
            } else {
                SocketHelper.getInstance(activity).dissconnectSocket();
            }
        }
    }

    /**
     * Closes the last shown two-button dialog and does nothing else.
     */
    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }

    /**
     * Opens the recharge screen for a result; RESULT_OK with LOW_CREDIT_UPDATE makes
     * onActivityResult refresh the balance.
     */
    private class rechargeNowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent, AppConstants.LOW_CREDIT_UPDATE);
            dismissDialog();
        }
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    /**
     * The code is cleared before callEstimateFareApi so the new estimate is requested without a
     * promo; the star icons are then set again from the saved location ids.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            callEstimateFareApi();
            ibtnDestination.setImageResource(destinationLocationId != null && destinationLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }
    }

    /**
     * Handles one reply per route leg. The status values ZERO_RESULTS and INVALID_REQUEST, or a
     * first element with a null or ZERO_RESULTS status, only show an error toast. Any exception,
     * such as an empty row list, is caught, and the fare stays at the zero that calculateRoute
     * set.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = (DistanceResponseModel) gson.fromJson(json, DistanceResponseModel.class);
                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    RowsModel firstRow = (RowsModel) responseModel.getRows().get(0);
                    if (((ElementModel) firstRow.getElements().get(0)).getStatus() == null || ((ElementModel) firstRow.getElements().get(0)).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    } else {
                        // Every element in the first row is summed. For example, 2500 m and 300 s
                        // on the driver leg add 2.5 km to distanceDriver and 300000 ms to
                        // driverTime.
                        for (int i = 0; i < firstRow.getElements().size(); i++) {
                            double distanceInMts = ((ElementModel) firstRow.getElements().get(i)).getDistance().getValue();
                            double timeInSec = ((ElementModel) firstRow.getElements().get(i)).getDuration().getValue();
                            // first leg is driver to pickup, second leg is pickup to destination
                            if (distanceStatus.equalsIgnoreCase("continue")) {
                                driverTime = driverTime + timeInSec * 1000.0;
                                distanceDriver = distanceDriver + distanceInMts / 1000.0;
                            } else {
                                distanceInKM = distanceInKM + distanceInMts / 1000.0;
                                passengerTime = passengerTime + timeInSec * 1000.0;
                            }
                        }
                        // After the first leg the second is requested and the status becomes
                        // "stop". If any coordinate is null, no second request is made, but the
                        // status still changes, so the next reply counts as the trip leg.
                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            if (pickUpLatitude != null && pickUpLongitude != null && destinationLat != null && destinationLong != null) {
                                calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
                            }
                            distanceStatus = "stop";
                        } else {
                            // calculateFare runs only after the trip leg, once both legs have been
                            // summed.
                            calculateFare();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty or blank input only shows a toast. Otherwise the click is flagged and an estimate is
     * requested; that request carries the code from etPromoCode, and initializeFare shows the
     * result.
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
                isPromoCodeButtonClicked = true;
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim());
                callEstimateFareApi();
                hideKeyboard(rltApplyPromoCode);
            } else {
                Toast.makeText(activity, getString(R.string.please_enter_promo_code), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the map picker at the current destination, or at the pickup when the destination is
     * null or at (0, 0). If the point is still null or (0, 0), nothing opens. The result comes
     * back with request code 1234.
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
     * Opens the map picker at the pickup, or at (0, 0) when the pickup latitude is null, with
     * request code 1243 for setPickup.
     */
    private class PickupSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = pickUpLatitude;
            currentLong = pickUpLongitude;
            if (currentLat == null) {
                currentLong = 0.0;
                currentLat = 0.0;
            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            activity.startActivityForResult(i, 1243);
        }
    }

    /**
     * Checks the wallet button, unchecks cash and sets mode 0, which bookCar compares against the
     * full charge.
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
     * Checks cash, unchecks the wallet and sets mode 1, which bookCar compares against the minimum
     * cash charge.
     */
    private class OnCashSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            paymentModeSelected = 1;
        }
    }


}
