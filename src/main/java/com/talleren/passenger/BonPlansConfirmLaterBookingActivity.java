/*
 * Runs the screen where a passenger confirms a scheduled ride to a bon-plan destination. Pickup,
 * car type, driver position and the bon-plan JSON come from intent extras and fill the layout, and
 * the allowed scheduling window is loaded in the background. No fare is requested until
 * setDateTime stores a date and time. After that, any change to the date, pickup, destination,
 * promo code or bon-plan toggle goes through callEstimateFareApi, and initializeFare copies the
 * server's figures into the shared fare fields. Confirming runs bookCar's checks and sends those
 * same fields, with the schedule, in a BookACarModel; a success reply leads to the passenger menu.
 * Side flows refresh the wallet balance, add or remove favourite locations, and compute a local
 * route-based fare from two distance requests.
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
import com.talleren.model.BonPlansResponseModel;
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
 * The fare fields below are written both by initializeFare and by the local route calculator
 * (calculateFare), so bookCar sends whichever result wrote them last.
 */
public class BonPlansConfirmLaterBookingActivity extends AbstractFragmentActivity {

    private Activity activity;
    private TextView txtCarType, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination, txtDestinationValue, txtEstimatedCharges, txtPromoCode,
            txtPromoCodeValue, txtPromoCodeDiscount, txtWalletBalance, txtChargesMsg, txtLesBonPlanDiscount;
    private ImageView imgCarType, imgRemovePromoCode, imgRemoveLesBonPlanDiscount;
    private RadioButton rbtnWallet, rbtnCash;
    private Button btnConfirm, btnApplyPromoCode, btnBonPlanDiscountApply;
    private EditText etPromoCode, etDateTime;
    private RelativeLayout rltPromoCodeApplied, rltApplyPromoCode, rltLesBonPlanDiscount;
    private LinearLayout lnLayoutDestination;
    private View view;
    private ImageButton ibtnPickup, ibtnDestination;
    /**
     * dateTimeVal holds the server-format schedule passed to setDateTime. While it is empty,
     * estimates, promo codes, the bon-plan toggle and booking all stop early or refuse.
     */
    private String pickUpPlace, destinationAddress, destinationPlace, lesBonPlanJson, pickLocationJson, destLocationJson, carId, pickupLocationId, destinationLocationId, dateTimeVal;
    /**
     * The destination coordinates are set here only from the bon-plan JSON, so they stay null
     * until a bon plan or a picked destination supplies them.
     */
    private Double pickUpLatitude, pickUpLongitude, destinationLat, destinationLong, receiverLat, receiverLng, currentLat, currentLong, cancellationCharge;
    /**
     * The driver position defaults to 0.0 and is the origin of the first route leg in
     * calculateEstimatedCharges.
     */
    private Double driverLat = 0.0;
    private Double driverLng = 0.0;
    private double distanceDriver = 0.0;
    /**
     * walletBalance is a whole currency amount. paymentModeSelected is 1 for cash, the default
     * that matches the cash radio checked in setData, and 0 for wallet.
     */
    private int walletBalance, minimumCashCharge, paymentModeSelected = 1;
    /**
     * Promo discount as a currency amount, set by PromoCodeAPIResult and subtracted from the local
     * fare in calculateFare.
     */
    private double discountAmount = 0.0;
    private BookACarModel bookACarModel;
    /**
     * totalFareWithDiscount is the amount shown and sent as charges; totalFareWithoutPromocode is
     * the total before the promo and is sent as total.
     */
    private double totalFare, totalFareWithDiscount, distanceInKM, durationInMinute, totalFareWithoutPromocode, discountPercent = 0.0;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute, bookACarApiCallAsyncTask;
    /**
     * In the local route path these times are in milliseconds, because route seconds are
     * multiplied by 1000.
     */
    private double driverTime, passengerTime = 0.0;
    private long eta;
    private double baseFare, perMileFare, perMinFare, minimumFare = 0.0;
    private double additionalChargePercent;
    /**
     * "continue" means the driver-to-pickup leg is still expected; "stop" means the next route
     * result is the pickup-to-destination leg.
     */
    private String distanceStatus = "continue";
    private AddLocationModel addLocationModel;
    private Bundle bundle;
    /**
     * isSource tells AddLocationApiCallResult which star to fill. A false isValidDestination from
     * the geofencing reply blocks bookCar. isPromoCodeButtonClicked lets a failed estimate clear
     * the code and warn the user.
     */
    private boolean isSource = true, isDriverEngaged = false, isFirstTime = true, isValidDestination = true, isPromoCodeButtonClicked = false;
    private PromoCodeResponseModel promoCodeResponseModel;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    private MinMaxTimeModel minMaxTimeModel;
    /**
     * This starts true, so the first estimate asks for the bon-plan discount. initializeFare
     * clears it when a promo code is applied instead.
     */
    private boolean isBonPlanDiscountApplied = true;
    private DecimalFormat decimalFormat;
    private TwoButtonActionDialog twoButtonActionDialog;
    private double totalDistanceFare, totalTimeFare = 0.0;
    private BonPlansResponseModel bonPlansResponseModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initUI, because initUI looks up every view in this
        // layout.
        setContentView(R.layout.activity_bon_plans_confirm_later_booking);
        activity = this;//Activity object
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // US symbols keep a dot as the decimal separator whatever the device locale.
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        initUI();
        setListeners();
        // getIntentData runs after initUI because it toggles the bon-plan and promo rows. It runs
        // before setData because setData reads carId, the place names and the favourite JSON it
        // fills.
        getIntentData();
        setData();
        setStatusBar();
        // The date field does nothing until this reply stores minMaxTimeModel.
        callMinmaxTimeApi();
    }

    private void setListeners() {
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        etPromoCode.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Force the promo code to upper case
                        String value = s.toString();
                        boolean isUpperCase = !value.equals(value.toUpperCase());
                        // setText fires onTextChanged again. The second time the text is already
                        // upper case, so this test fails and the recursion stops.
                        if (isUpperCase) {
                            etPromoCode.setText(s.toString().toUpperCase());
                            // Moves the cursor to the end of the text, because setText would
                            // otherwise leave it elsewhere.
                            etPromoCode.setSelection(value.length());
                        }
                    }
                });
        etDateTime.setOnClickListener(new DateTimeInputListener());
        imgRemoveLesBonPlanDiscount.setOnClickListener(new RemoveLesBonPlanDiscountClickListener());
        btnBonPlanDiscountApply.setOnClickListener(new ApplyLesBonPlanDiscountClickListener());
    }


    private void setData() {
        // The car id is compared after trimming. Ids other than "1", "2" and "3" leave the image
        // and name as the layout sets them.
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

        // These plain labels may be replaced by the bold favourite labels below.
        txtPickupValue.setText(pickUpPlace);
        txtDestinationValue.setText(destinationPlace);
        //----------------------------Set Wallet Balance----------------------------------------//
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            // The stored balance is parsed as a decimal and truncated, so "12.9" gives 12.
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        } else {
            walletBalance = 0;
        }

        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(pickLocationJson, FavouriteLocationModel.class);
            // A favourite shows its nickname in bold above the address. Recording its id below
            // makes a later tap on the star delete the favourite instead of adding one.
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }

        if (destLocationJson != null && destLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }
        //----------------------------Select payment mode default----------------------------------//
        txtWalletBalance.setVisibility(View.VISIBLE);
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
        // Cash is checked by default, which agrees with the initial paymentModeSelected of 1.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
    }

    private void getIntentData() {
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        // The pickup coordinates arrive as strings. If the extra is missing or not numeric,
        // parseDouble throws while the activity is being created.
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);
        // For a driver already on a trip, that trip's destination replaces the driver's current
        // position as the first leg's origin, and the eta is read.
        if (isDriverEngaged) {
            eta = bundle.getLong("eta", 0L);
            driverLat = bundle.getDouble("driverDestLat", 0.0);
            driverLng = bundle.getDouble("driverDestLng", 0.0);
        }
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
        lesBonPlanJson = bundle.getString("lesBonPlanJson");

        if (!TextUtils.isEmpty(lesBonPlanJson)) {
            // The bon-plan model is parsed only from non-empty JSON, so it stays null otherwise.
            bonPlansResponseModel = responseParser.getLesBonPlansResponseModel(lesBonPlanJson);
        }
        if (bonPlansResponseModel != null) {
            // The bon plan fixes the destination, and its address serves as both the label and the
            // booking address.
            destinationLat = bonPlansResponseModel.getLatitude();
            destinationLong = bonPlansResponseModel.getLongitude();
            destinationAddress = bonPlansResponseModel.getAddress();
            destinationPlace = destinationAddress;
            // A positive bon-plan discount swaps the promo-code entry for the discount row. Its
            // text joins the symbol_minus resource, the number and the discount_per resource.
            if (bonPlansResponseModel.getBonDiscount() > 0) {
                rltApplyPromoCode.setVisibility(View.GONE);
                rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                txtLesBonPlanDiscount.setText(activity.getString(R.string.symbol_minus) + bonPlansResponseModel.getBonDiscount() + activity.getResources().getString(R.string.discount_per));
            }
        }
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
        // The applied-promo row stays hidden until an estimate or promo reply accepts a code.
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
        etDateTime = (EditText) findViewById(R.id.et_date_time_value);
        txtChargesMsg = (TextView) findViewById(R.id.txt_charges_msg);
        txtNotificationCount.setVisibility(View.GONE);
        // Charges stay hidden until initializeFare shows them with the first estimate.
        txtEstimatedCharges.setVisibility(View.GONE);
        txtChargesMsg.setVisibility(View.GONE);
        rltLesBonPlanDiscount = (RelativeLayout) findViewById(R.id.rlt_les_bon_plan_discount);
        txtLesBonPlanDiscount = (TextView) findViewById(R.id.txt_les_bon_plan_discount);
        imgRemoveLesBonPlanDiscount = (ImageView) findViewById(R.id.img_remove_les_bon_plan_discount);
        btnBonPlanDiscountApply = (Button) findViewById(R.id.btn_bon_plan_discount_apply);


    }

    private void fareCalculator() {
        // The route requests start before the rates below are loaded. calculateFare reads these
        // rates when the second leg's result is handled, so they must be set by then.
        calculateEstimatedCharges();
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel != null && fareDetailModel.size() != 0) {
            for (FareDetailModel carTypeModel : fareDetailModel) {
                // Every matching entry is copied, so with duplicate ids the last one wins.
                // baseFare and minimumFare both take the minimum fare.
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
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

    /**
     * Re-estimates after a new pickup. The pickup's favourite id and star are left unchanged.
     */
    public void setPickup(Double lat, Double lng, String address) {
        pickUpLatitude = lat;
        pickUpLongitude = lng;
        pickUpPlace = address;
        txtPickupValue.setText(pickUpPlace);
        callEstimateFareApi();
    }

    public void setDestination(Double lat, Double lng, String address, String locationJson) {
        destinationLat = lat;
        destinationLong = lng;
        destinationPlace = address;
        destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);
        // The star and id are reset first, so a plain picked address shows as not favourite.
        // Favourite JSON, when given, fills them in again and replaces the address.
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";

        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B><br>" + favouriteLocationModel.getFavouriteAddress()));
            destinationAddress = favouriteLocationModel.getFavouriteAddress();
            destinationPlace = destinationAddress;
        }
        callEstimateFareApi();
    }

    private void calculateEstimatedCharges() {
        // The route callbacks add to these accumulators, so they must be zeroed before the first
        // leg is requested.
        totalFare = 0;
        distanceInKM = 0;
        durationInMinute = 0;
        driverTime = 0;
        passengerTime = 0;
        distanceInKM = 0;
        distanceDriver = 0;
        totalFare = 0;
        distanceStatus = "continue";
        // First leg: from the driver's position to the pickup.
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {

        // The displayed fares are zeroed while a new route is being computed.
        totalFare = 0;
        totalFareWithDiscount = 0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            try {

                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);
                // These statuses end the pass with a toast. The fields stay reset and no fare is
                // produced.
                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    return;
                } else if (responseModel.getRows().get(0).getElements().get(0).getStatus() == null || responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    return;
                }
                // Sums every element of the first row into the totals of the current leg.
                for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                    double distanceInMts = responseModel.getRows().get(0).getElements().get(i).getDistance().getValue();
                    double timeInSec = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                    // First leg is driver to pickup, second leg is pickup to destination
                    if (distanceStatus.equalsIgnoreCase("continue")) {
                        // Seconds become milliseconds: 300 s adds 300000.
                        driverTime = driverTime + (timeInSec * 1000);
                        // Metres become kilometres: 2500 m adds 2.5.
                        distanceDriver = distanceDriver + (distanceInMts / 1000D);
                    } else {
                        distanceInKM = distanceInKM + (distanceInMts / 1000D);
                        passengerTime = passengerTime + (timeInSec * 1000);
                    }
                }

                if (distanceStatus.equalsIgnoreCase("continue")) {
                    // With any destination coordinate null, no second request is made. The status
                    // still becomes "stop", so calculateFare is never reached in this pass.
                    if (pickUpLatitude != null && pickUpLongitude != null && destinationLat != null && destinationLong != null) {
                        calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
                    }
                    // The status switches right after the second request is issued. This relies on
                    // that request's result arriving after this method returns, so it takes the
                    // else branch.
                    distanceStatus = "stop";
                } else {
                    calculateFare();
                }
            } catch (Exception e) {

            }
        }
    }

    private void calculateFare() {
        // Example: 10 km passenger plus 2 km driver at a rate of 1.5 gives 18. Then 600000 plus
        // 1200000 ms is 30 minutes, which at 0.5 gives 15.
        totalDistanceFare = (distanceInKM + distanceDriver) * perMileFare;
        totalTimeFare = ((driverTime + passengerTime) / 1000D / 60) * perMinFare;
        // The additional charge and the discount are added and subtracted directly as amounts on
        // both totals. With 2 and 1 the example becomes 19 and 16.
        totalDistanceFare += additionalChargePercent;
        totalDistanceFare -= discountPercent;
        totalTimeFare += additionalChargePercent;
        totalTimeFare -= discountPercent;
        // The larger of the distance and time totals is used, then raised to baseFare if it is
        // lower. The example keeps 19 when baseFare is 10.
        if (totalDistanceFare > totalTimeFare) {
            totalFareWithDiscount = totalDistanceFare;
        } else {
            totalFareWithDiscount = totalTimeFare;
        }
        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;
        }
        totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);
        totalFareWithoutPromocode = totalFareWithDiscount;
        // The stored promo amount comes off the rounded fare: a 5 discount turns 19 into 14. The
        // fare is then floored at 0.
        if (discountAmount > 0) {
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }
        if (totalFareWithDiscount < 0) {
            totalFareWithDiscount = 0;
        }

        txtEstimatedCharges.setText(activity.getResources()
                .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));

    }


    @Override
    public void onResume() {
        super.onResume();
        // The balance is fetched again on every resume, which also covers returning from the
        // recharge screen.
        creditApiCall();
    }

    private void bookCar() {
        // Checks run in this order and the first failure stops booking: network, same pickup and
        // destination, schedule, geofence, route distance, then fare.
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        } else if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
            showDialog(getString(R.string.pickup_destination_same_msg), "", true);
        } else if (TextUtils.isEmpty(dateTimeVal)) {
            showDialog(getString(R.string.please_select_date_time), "", true);
        } else if (!isValidDestination) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.no_drop_location_error), "", true);
            destinationAddress = "";
            destinationLat = 0.0d;
            destinationLong = 0.0d;
            totalFareWithDiscount = 0.00;
            totalFareWithoutPromocode = 0.00;
            txtEstimatedCharges.setText(activity.getResources()
                    .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        } else if (distanceInKM <= 0) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0d;
            destinationLong = 0.0d;
            totalFareWithDiscount = 0.00;
            totalFareWithoutPromocode = 0.00;
            txtEstimatedCharges.setText(activity.getResources()
                    .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        } else if ((promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) || (totalFareWithDiscount != 0 && totalFareWithoutPromocode != 0)) {
            // Wallet mode needs a balance covering the fare. Example: a balance of 20 against a 25
            // fare opens the recharge dialog.
            if (walletBalance < totalFareWithDiscount && paymentModeSelected == 0) { //If Credit Balance is Low or 0
                showActionDialog(getString(R.string.recharge_msg), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            } else if (walletBalance < minimumCashCharge && paymentModeSelected == 1) {
                // The literal "minimumamount" in the message is replaced by the currency name and
                // the amount.
                showActionDialog(getString(R.string.minimum_amount_msg).replace("minimumamount", activity.getString(R.string.currency_name) + minimumCashCharge), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            } else {
                // A bon-plan booking cannot be built without the parsed bon plan, because its id
                // is sent below.
                if (bonPlansResponseModel == null) {
                    displayToastMessage(activity.getResources().getString(R.string.invalid_les_bon_plan_selected));
                    return;
                }
                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                // Coordinates are stringified with concatenation, so a null coordinate is sent as
                // "null".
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

                String distance = "";
                try {
                    // An exception while rounding or formatting is swallowed and the model is
                    // still sent with whatever was set.
                    bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                    bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWithoutPromocode));
                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance("" + distance);
                    // distance keeps the pickup-to-destination figure, and that is what
                    // setTripDistance stores below.
                    bookACarModel.setDriverToPickupDistance(formatFigureToTwoPlaces(distanceDriver));
                } catch (Exception e) {
                }

                // Casting to long drops any fractional milliseconds.
                bookACarModel.setDriverPickupTime((long) driverTime);
                bookACarModel.setPickupDestinationTime((long) passengerTime);
                bookACarModel.setDistanceFare(totalDistanceFare);
                bookACarModel.setTimeFare(totalTimeFare);
                bookACarModel.setRideLater(true);
                bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);
                // Schedule, bon-plan id and the current discount toggle are sent together, so the
                // server can apply the same discount it estimated.
                bookACarModel.setBonPlan(isBonPlanDiscountApplied);
                bookACarModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
                bookACarModel.setBonPlanTour(true);
                // The trip distance is stored before the request, whatever its outcome.
                appPreferenceManager.setTripDistance("" + distance);
                callBookACarApi();
            }
        } else {
            // No fare is available, so the destination is cleared and the user is asked for a
            // valid one.
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0d;
            destinationLong = 0.0d;
            totalFareWithDiscount = 0.00;
            totalFareWithoutPromocode = 0.00;
            txtEstimatedCharges.setText(activity.getResources()
                    .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
        }
    }

    @Override
    public String formatFigureToTwoPlaces(double value) {
        // The "00.00" pattern pads and rounds to two places: 5.5 gives "05.50" and 123.456 gives
        // "123.46". US symbols force a dot separator.
        String returnValue = "";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        returnValue = myFormatter.format(value);
        return returnValue;
    }

    private void callBookACarApi() {
        // The socket is started alongside the request. BookACarApiResult disconnects it on empty
        // or business-error replies.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper(); //Run socket in background
    }

    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        // Reuses the booking task field, so a promo request replaces the reference to any earlier
        // booking task.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper(); //Run socket in background
    }

    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            // A null reply is ignored, with no dialog and no socket change.
            if (json != null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                if (messageModel == null || messageModel.getType() == null) {
                    // Error replies (and empty ones) parse to null.
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    // The tour id goes into both the global value and preferences. The "success"
                    // action is the value DialogDelegate looks for to continue to bookingSuccess.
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


   /* Promo Code API Response*/

    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            // A reply counts as valid only if it names a promo code. Otherwise the field is
            // cleared and a toast shows.
            if (json != null && activity != null) {
                PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(json, PromoCodeResponseModel.class);
                if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                    promoCodeResponseModel = promoCodeTempModel;
                    rltApplyPromoCode.setVisibility(View.GONE);
                    rltPromoCodeApplied.setVisibility(View.VISIBLE);
                    txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());

                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                    otherSymbols.setDecimalSeparator('.');
                    DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
                    // Formats the discount with no decimals, which rounds half to even: 12.5 gives
                    // "12" and 13.5 gives "14".
                    String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());

                    // Mode 2 is a flat amount, otherwise a percentage
                    if (promoCodeTempModel.getMode() == 2) {
                        // Flat mode: with a 47.3 fare and a discount of 5, the fare becomes 42.3
                        // and is rounded up to 43.
                        discountAmount = (int) promoCodeTempModel.getDiscount();
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
                    } else {
                        // The cast truncates the product and the division by 100 is integer
                        // division. A 47.3 fare at 10% gives 473, so the discount is 4 and the
                        // fare 43.3, rounded up to 44.
                        discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
                    }
                    // A discount larger than the fare leaves 0, not a negative charge.
                    if (totalFareWithDiscount < 0)
                        totalFareWithDiscount = 0;
                    txtEstimatedCharges.setText(activity.getResources()
                            .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                } else {
                    Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                    etPromoCode.setText("");
                }
            }
        }

    }

    private class cancelDialogListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dismisses only a dialog that is still showing, so a repeated tap does nothing.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }

    private class rechargeNowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            // Returning from this screen runs the LOW_CREDIT_UPDATE case of onActivityResult,
            // which fetches the balance again.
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

    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The toast does not stop the flow, but callEstimateFareApi sends nothing while no
            // schedule is set.
            if (TextUtils.isEmpty(dateTimeVal))
                Toast.makeText(activity, getString(R.string.please_select_date_time), Toast.LENGTH_LONG).show();
            if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
                // The flag lets initializeFare report the code as invalid if the estimate comes
                // back without a promo.
                isPromoCodeButtonClicked = true;
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                // The code goes to the server through callEstimateFareApi, which reads it straight
                // from etPromoCode.
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim());
                callEstimateFareApi();
                hideKeyboard(rltApplyPromoCode);
            } else {
                Toast.makeText(activity, getString(R.string.please_enter_promo_code), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class PickupSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            // Request code 1243 matches the pickup case in onActivityResult. A null pickup
            // latitude makes the map open at 0,0.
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

    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = destinationLat;
            currentLong = destinationLong;
            // The map opens at the destination, or at the pickup when no destination is set or it
            // is 0,0. If neither exists, no screen opens.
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
                // Request code 1234 matches the destination case in onActivityResult.
                activity.startActivityForResult(i, 1234);
            }
        }
    }

    private class OnCashSelected implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            // Only the payment mode changes here. The fare is not requested again.
            paymentModeSelected = 1;
        }
    }

    private class OnCreditsSelected implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            rbtnWallet.setChecked(true);
            rbtnCash.setChecked(false);
            paymentModeSelected = 0;
        }
    }

    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A held favourite id means the star is filled, so a tap deletes that favourite.
            // Otherwise the add dialog opens with the current destination.
            if (destinationLocationId != null && destinationLocationId.length() > 0) {
                deleteLocationsApiCall(destinationLocationId, "destination");
            } else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(destinationAddress);
                addLocationModel.setFavouriteLatitude(destinationLat);
                addLocationModel.setFavouriteLongitude(destinationLong);
                addLocationModel.setFavouritePlaceId("");
                // Set before the dialog opens, because AddLocationApiCallResult uses it to choose
                // which side to update.
                isSource = false;
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same toggle as for the destination, applied to the pickup.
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

    private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        // The driver coordinates are -1 and the pickup is the source, with status "new". The model
        // is sent as a JSON string extra.
        driverLocationModel.setLatitude(-1d);
        driverLocationModel.setLongitude(-1d);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);
    }

    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    private void showDialog(String message, String action, boolean cancelable) {
        // The action string is given to the dialog along with DialogDelegate, which acts only on
        // "success".
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {
            // The message is trimmed and compared ignoring case. Any other message is ignored.
            if (message.trim().equalsIgnoreCase("success"))
                bookingSuccess();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so cancelled pickers change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    // Missing coordinate extras become 0. setDestination then re-requests the
                    // estimate.
                    Double destLatCreatePoolingTour = data.getDoubleExtra("latitude", 0);
                    Double destLngCreatePoolingTour = data.getDoubleExtra("longitude", 0);
                    String address = data.getStringExtra("ADDRESS");
                    String dropLocationJSON = data.getStringExtra("DestLocationJson");
                    setDestination(destLatCreatePoolingTour, destLngCreatePoolingTour, address, dropLocationJSON);
                    break;
                case 1243:
                    // The pickup fields are written here and again inside setPickup, which also
                    // re-requests the estimate.
                    pickUpLatitude = data.getDoubleExtra("latitude", 0);
                    pickUpLongitude = data.getDoubleExtra("longitude", 0);
                    String addressPickup = data.getStringExtra("ADDRESS");
                    setPickup(pickUpLatitude, pickUpLongitude, addressPickup);
                    break;
                case AppConstants.LOW_CREDIT_UPDATE:
                    // Refreshes the wallet after the recharge screen returns.
                    creditApiCall();
                    break;
                default:
                    break;

            }
        }
    }

    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            // A null model leaves the preference, the label and walletBalance unchanged.
            if (creditModel != null) {

                // The credit is rounded down to a whole amount. Example: 12.8 becomes 12.
                // Preferences therefore always hold an integer string.
                int balTemp = (int) Math.floor(creditModel.getCredit());
                // The stored string is what setData reads on the next start.
                appPreferenceManager.setCreditBalance("" + balTemp);
                walletBalance = balTemp;
                Intent intent = new Intent();
                txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
                intent.setAction("com.talleren.driver.EvoucherCreditUpdate");
                // Lets other screens know the credit changed.
                sendBroadcast(intent);
            }
        }

    }

    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        // This task shows a wait message while it runs.
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            // An empty or unparsable car-type list opens the retry / go-back dialog. A good list
            // is saved and feeds fareCalculator.
            if (carTypeList == null || (carTypeList != null && carTypeList.size() == 0)) {
                showDialog();
            } else {
                appPreferenceManager.setCarTypeData(json);
                fareCalculator();
            }
        }
    }

    private void showDialog(boolean cancelable) {
        // Yes books with the current model and no dismisses.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();
    }

    private void showDialog() {
        // Not cancelable, so the user must choose retry or go back.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            // Resends the bookACarModel built by the last bookCar call, without running its checks
            // again.
            callBookACarApi();
        }
    }

    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            // Retry requests the server estimate, which still needs a schedule to be set.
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

    public void addLocation(AddLocationModel addLocationModel) {
        // The add reply is handled by AddLocationApiCallResult, which uses the isSource flag set
        // when the dialog was opened.
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        // Shows a wait message during the request.
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            if (addLocationResponseModel != null) {
                // The label is rebuilt from the addLocationModel field set by the star listener,
                // not from the argument given to addLocation. The new favourite id lets the next
                // tap delete it.
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }

    }

    /*---------------------------------Delete Apis-------------------------------------------------------*/
    private void deleteLocationsApiCall(String locationId, String action) {

        // The action string decides which side is reset when the reply arrives.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {

        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {
            // Only a parsed reply resets the star; the first message is shown as a toast.
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                Toast.makeText(activity, messageModel.getMessages()[0],
                        Toast.LENGTH_LONG).show();

                // "source" resets the pickup, and any other action resets the destination. The
                // label goes back to the plain place text.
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

    private void callDestinationGeoFencingApi(double latitude, double longitude) {
        // A latitude or longitude of exactly 0 is treated as unset and nothing is sent.
        if (latitude == 0 || longitude == 0) {
            return;
        }
        DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
        destinationValidateModel.setsLongitude(pickUpLongitude);
        destinationValidateModel.setsLatitude(pickUpLatitude);
        destinationValidateModel.setdLatitude(latitude);
        destinationValidateModel.setdLongitude(longitude);
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel, new DestinationGeoFencingApiCallResult());
        // Runs without a progress bar.
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = new Gson().fromJson(json, MessageModel.class);
            if (messageModel != null) {
                // On success the destination is marked valid and the estimate is requested. Both
                // branches do this; only the order differs and isFirstTime is cleared.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        isValidDestination = true;
                        callEstimateFareApi();
                    } else {
                        callEstimateFareApi();
                        isValidDestination = true;
                    }
                } else {
                    if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        // Only business errors show the first message, but any non-success reply
                        // marks the destination invalid so bookCar refuses.
                        showDialog(messageModel.getMessages()[0], "", true);
                    }
                    isValidDestination = false;
                }
            }
        }
    }

    /**
     * *************************************************************************************
     * New Fare related Apis and functions
     * ***************************************************************************************
     */

    private void callEstimateFareApi() {
        // No schedule means no request, so the charges stay as they are.
        if (!TextUtils.isEmpty(dateTimeVal)) {
            EstimateFareModel estimateFareModel = new EstimateFareModel();
            estimateFareModel.setsLongitude(pickUpLongitude);
            estimateFareModel.setsLatitude(pickUpLatitude);
            estimateFareModel.setdLatitude(destinationLat);
            estimateFareModel.setdLongitude(destinationLong);
            estimateFareModel.setCarTypeId(carId);
            // The field text is sent even when empty; initializeFare decides from the reply
            // whether a promo applied.
            estimateFareModel.setPromoCode(etPromoCode.getText().toString());
            // Booking type "1" and the ride-later flag are fixed for this screen.
            estimateFareModel.setBookingType("1");
            estimateFareModel.setRideLater(true);
            estimateFareModel.setRideLaterPickupTimeLogs(dateTimeVal);
            // The bon-plan flags are sent only with a non-empty bon-plan id, and carry the current
            // toggle.
            if (bonPlansResponseModel != null && !TextUtils.isEmpty(bonPlansResponseModel.getBonPlanId())) {
                estimateFareModel.setBonPlan(isBonPlanDiscountApplied);
                estimateFareModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
            }
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            EstimateFareResponseModel messageModel = responseParser.getEstimateResponse(json);
            // An unparsable reply leaves the previous fare in place.
            if (messageModel != null) {
                initializeFare(messageModel);
            }
        }
    }

    private void initializeFare(EstimateFareResponseModel estimateFareResponseModel) {
        // These figures are the ones bookCar sends back, so the booking matches what was shown.
        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getCharges();
        totalFareWithoutPromocode = estimateFareResponseModel.getTotal();

        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtChargesMsg.setVisibility(View.VISIBLE);

        txtEstimatedCharges.setText(activity.getResources()
                .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
        // A promo and the bon-plan discount are never shown together. Accepting a promo hides the
        // bon-plan row and turns its flag off.
        if (estimateFareResponseModel.isPromoCodeApplied()) {
            promoCodeResponseModel = estimateFareResponseModel.getPromoCodeModel();
            rltApplyPromoCode.setVisibility(View.GONE);
            rltPromoCodeApplied.setVisibility(View.VISIBLE);
            txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
            rltLesBonPlanDiscount.setVisibility(View.GONE);
            isBonPlanDiscountApplied = false;

            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
            String amountPromo = decimalFormat.format(promoCodeResponseModel.getDiscount());

            // The promo discount is always shown with the currency name here, whatever its mode.
            txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
        } else {
            // A code the user submitted that the server did not apply is cleared and reported as
            // invalid.
            if (isPromoCodeButtonClicked && !estimateFareResponseModel.isPromoCodeApplied() && !TextUtils.isEmpty(etPromoCode.getText().toString())) {
                etPromoCode.setText("");
                displayToastMessage(activity.getString(R.string.invalid_promo_code));
            } else if (bonPlansResponseModel != null && bonPlansResponseModel.getBonDiscount() > 0) {
                // With the bon-plan discount off, the promo entry and an apply button show. With
                // it on, only the remove icon shows.
                if (!isBonPlanDiscountApplied) {
                    rltApplyPromoCode.setVisibility(View.VISIBLE);
                    rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    imgRemoveLesBonPlanDiscount.setVisibility(View.GONE);
                    btnBonPlanDiscountApply.setVisibility(View.VISIBLE);
                    txtEstimatedCharges.setText(activity.getResources()
                            .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                } else {
                    rltApplyPromoCode.setVisibility(View.GONE);
                    imgRemoveLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    btnBonPlanDiscountApply.setVisibility(View.GONE);
                    rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    txtEstimatedCharges.setText(activity.getResources()
                            .getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                }
            }
        }

    }

    private class MinMaxTimeApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // An HTML page instead of JSON shows a generic error, and minMaxTimeModel stays null.
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                minMaxTimeModel = responseParser.getMinMaxTimeResponseModel(json);
            }
        }
    }

    private void callMinmaxTimeApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getMinMaxTimeApiTask(activity, new MinMaxTimeApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Called with a display text and a server-format value; only the server value is sent to the
     * API.
     */
    public void setDateTime(String dateTime, String dateTimeServer) {
        etDateTime.setText(dateTime);
        dateTimeVal = dateTimeServer;
        // Clearing the flag stops a new estimate from clearing the promo field as invalid.
        isPromoCodeButtonClicked = false;
        callEstimateFareApi();
    }

    private class DateTimeInputListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The dialog is built from the min/max window, so without it a tap does nothing.
            if (minMaxTimeModel != null) {
                RideLaterDateTimeDialog dateTimeDialog = new RideLaterDateTimeDialog(activity, minMaxTimeModel);
                dateTimeDialog.show();
            }
        }
    }


    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing the field sends an empty code with the next estimate, so the reply has no
            // promo.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            // The bon-plan row comes back in the state matching the current toggle.
            if (bonPlansResponseModel != null && bonPlansResponseModel.getBonDiscount() > 0) {
                rltApplyPromoCode.setVisibility(View.VISIBLE);
                rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                if (isBonPlanDiscountApplied) {
                    imgRemoveLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    btnBonPlanDiscountApply.setVisibility(View.GONE);
                } else {
                    imgRemoveLesBonPlanDiscount.setVisibility(View.GONE);
                    btnBonPlanDiscountApply.setVisibility(View.VISIBLE);
                }
            }
            callEstimateFareApi();
            // The favourite stars are redrawn from the ids still held.
            ibtnDestination.setImageResource(destinationLocationId != null && destinationLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }
    }

    private void bookingSuccess() {
        // Starts the socket, then opens the passenger menu with a flag for an upcoming bon-plan
        // booking.
        SocketHelper.getInstance(activity).initSocketHelper();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_LES_BON_PLAN_UPCOMING_BOOKING", true);
        switchToActivity(activity, PassengerMenuActivity.class, bundle);
    }

    private class ApplyLesBonPlanDiscountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a schedule the toggle is left unchanged and only a toast shows.
            if (TextUtils.isEmpty(dateTimeVal))
                displayToastMessage(activity.getString(R.string.please_select_date_time));
            else {
                // The reply to this estimate redraws the discount row through initializeFare.
                isBonPlanDiscountApplied = true;
                callEstimateFareApi();
            }
        }
    }

    private class RemoveLesBonPlanDiscountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(dateTimeVal))
                displayToastMessage(activity.getString(R.string.please_select_date_time));
            else {
                // Turning the discount off re-estimates, and initializeFare shows the apply button
                // and the promo entry again.
                isBonPlanDiscountApplied = false;
                callEstimateFareApi();
            }
        }
    }
}
