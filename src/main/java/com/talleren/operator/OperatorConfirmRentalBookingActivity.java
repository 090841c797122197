/*
 * Confirms a rental car booking placed by an operator on behalf of a passenger: it shows the
 * chosen package, car type and pickup, gathers the passenger's name, phone and email, and sends a
 * rental booking request. onCreate builds the views, wires listeners, reads the intent extras and
 * then fills the screen, so each step depends on the one before it. Fare fields are shared by
 * several paths: the route chain (calculateEstimatedCharges, calculateRoute,
 * RouteCalculateApiCallResult, calculateFare), promo apply and remove, and bookCar, which reads
 * the current totals into the request. Favourite pickup and destination stars, wallet balance
 * refresh and location pickers talk to the server or to child screens and write back into the same
 * fields.
 */
package com.talleren.operator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.adapter.CountryCodeAdapter;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.AddUpdateLocationDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.TwoButtonActionDialog;
import com.talleren.model.AddLocationModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.BookingResponseModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DestinationValidateModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.PromoCodeModel;
import com.talleren.model.PromoCodeResponseModel;
import com.talleren.model.RentalBookingRequestModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.UserModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.CreditSelectActivity;
import com.talleren.passenger.FareDialogLocationFromMapActivity;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;
import com.talleren.utils.AppConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen state lives in fields that the listener and API callback inner classes read and write
 * directly, so the order in which callbacks arrive decides which values are current.
 */
public class OperatorConfirmRentalBookingActivity extends AbstractFragmentActivity {

    private AddUpdateLocationDialog addUpdateLocationDialog;
    private ImageView imgCarType, imgRemovePromoCode;
    private TextView txtWalletBalance, txtPickup, txtPickupValue, txtDestination, txtDestinationValue,
            txtEstimatedCharges, txtCarType, txtCarTypeValue, txtPromoCode, txtPkgDes, txtPkgDesVal,
            txtAddTime, txtAddCharge, txtAddChargeVal, txtAddTimeVal, txtPromoCodeValue, txtPromoCodeDiscount;
    /**
     * pickupLocationId and destinationLocationId hold favourite location ids; an empty or null id
     * means the place is not a favourite, and the star buttons use this to choose between adding
     * and deleting.
     */
    private String pickUpPlace, carId, destinationAddress, destinationPlace, pickupLocationId, destinationLocationId, displayPickUpTime,
            pickLocationJson, destLocationJson, rentalTimeLogs, rentalFareId, rentalCharges, rentalPackageJson;
    private RentalBookingRequestModel bookACarModel;
    private RadioButton rbtnCash, rbtnWallet;
    private Button btnConfirm, btnApplyPromoCode;
    private AddLocationModel addLocationModel;
    private ApiCallAsyncTask bookACarApiCallAsyncTask, apiCallAsyncTaskCalculateRoute;
    /**
     * distanceDriver and driverTime cover the driver-to-pickup leg, while distanceInKM and
     * passengerTime cover the pickup-to-destination leg. Times are in milliseconds and distances
     * in kilometres. totalFareWithDiscount is the fare shown and booked. totalFareWitoutPromocode
     * is the value restored when a promo code is removed.
     */
    private double driverDestLat, driverDestLng, distanceInKM, durationInMinute, distanceDriver = 0, totalFareWithDiscount, totalFareWitoutPromocode,
            additionalChargePercent, perMinFare, perMileFare, baseFare, discountAmount = 0D, discountPercent, totalFare, minimumFare;
    private int walletBalance, paymentModeSelected = 1; // 0 - wallet, 1 cash (checked at start)
    private UserModel userModel;
    private int minimumCashCharge;
    private LinearLayout lnLayoutDestination;
    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied, rltLayoutRentalFare;
    private EditText etPromoCode;
    private ImageButton ibtnDestination, ibtnPickup;
    private PromoCodeResponseModel promoCodeResponseModel;
    private EditText etPassengerContact, etPassengerEmail, etPassengerName;
    private String passengerName, passnegerContact, passnegerEmail;
    /**
     * Boxed Doubles, so they can be null; the destination picker and the route chain test for null
     * before using them.
     */
    private Double currentLat, currentLong, destinationLat, destinationLong, pickUpLatitude, pickUpLongitude, cancellationCharge;
    private Bundle bundle;
    private long eta;
    private boolean isDriverEngaged;
    private DecimalFormat decimalFormat;
    private Activity activity;
    private View view;
    private Spinner spnCountryId;
    private String[] countryList;
    private CheckBox chkSelf;
    private TwoButtonActionDialog twoButtonActionDialog;
    private boolean isSource = true;
    /**
     * Start of the first route leg; both default to 0.0 when the intent carries no driver
     * location.
     */
    private Double driverLat = 0.0, driverLng = 0.0;
    /**
     * Phase flag for the two-leg route chain: "continue" means the next distance result belongs to
     * the driver leg, anything else means it belongs to the passenger leg.
     */
    private String distanceStatus = "continue";
    /**
     * Accumulated in milliseconds by RouteCalculateApiCallResult and reset to zero by
     * calculateEstimatedCharges.
     */
    private double driverTime = 0.0, passengerTime = 0;
    /**
     * Kept as fields so that bookCar can send the distance and time parts of the last priced fare.
     */
    private double totalTimeFare = 0.0, totalDistanceFare = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // activity must be assigned before initUI, which reads the header string through it;
        // initUI must also run before setListeners and setData, which use the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_confirm_rental_booking);
        activity = this;
        // A US symbol set keeps the decimal separator a dot whatever the device locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        initUI();
        setListeners();
        // getIntentData runs before setData because setData needs carId, pickUpPlace and the
        // favourite JSON extras.
        getIntentData();
        setData();
        setStatusBar();
        // Must run before the self checkbox can be used, because onSelfSelectListener searches
        // countryList to pick the spinner entry.
        setCountryCodeToSpinner();
    }

    private void setListeners() {
        // The same destination picker opens from the layout row, the label and the value text.
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        // Each star button adds or deletes a favourite, depending on whether the matching location
        // id is set.
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Uppercasing calls setText, which fires this callback again; the second pass
                // finds the text already uppercase and stops, so there is no endless loop.
                String temp = s.toString();
                if (!temp.equals(temp.toUpperCase())) {
                    etPromoCode.setText(s.toString().toUpperCase());
                    // Puts the cursor after the last character, using the length of the text
                    // before it was uppercased.
                    etPromoCode.setSelection(temp.length());
                }

            }
        });
        ibtnLeft.setOnClickListener(new BackPressedListener());
        // Toggles filling the passenger fields from the logged-in user.
        chkSelf.setOnClickListener(new onSelfSelectListener());
    }

    private void setData() {
        // Car type ids "1", "2" and "3" select the taxi, classic and VIP images and labels; any
        // other id leaves the views as the layout sets them.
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
        // On a rental the destination row shows the pickup time from the intent, not a place.
        txtDestinationValue.setText(displayPickUpTime);
        // A missing or empty stored balance counts as zero. Otherwise the stored value is parsed
        // and truncated toward zero, so "12.9" shows as 12; the server refresh in
        // PassengerRatingApiResult rounds up instead.
        if (appPreferenceManager.getCreditBalance() == null || appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            walletBalance = 0;
        } else {
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        }
        // When the pickup came from a favourite, its nickname in bold and its address replace the
        // plain place text, and its id is kept so the star can delete it later.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }
        // Same as for pickup: a favourite destination shows nickname and address and marks its
        // star filled.
        if (destLocationJson != null && destLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                    + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }
        txtWalletBalance.setVisibility(View.VISIBLE);
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
        txtEstimatedCharges.setVisibility(View.GONE);
        // Cash is the starting payment mode, matching paymentModeSelected's initial value of 1.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        String userModelData = appPreferenceManager.getUserData();
        // Kept for the self checkbox, which fills the passenger fields from this model.
        userModel = new Gson().fromJson(userModelData, UserModel.class);

        // The rental fare panel appears only when the intent carries package JSON; the details are
        // filled only if that JSON parses into a model.
        if (!TextUtils.isEmpty(rentalPackageJson)) {
            rltLayoutRentalFare.setVisibility(View.VISIBLE);
            RentalPackageDetailResponseModel packageDetailResponseModel = responseParser.getRentalPackageDetailResponseModel(rentalPackageJson);
            if (packageDetailResponseModel != null) {
                rltLayoutRentalFare.setVisibility(View.VISIBLE);
                setPackageDetails(packageDetailResponseModel);
            }
        }
    }

    private void setPackageDetails(RentalPackageDetailResponseModel packageResponseModel) {
        // Both hours and kilometres must be present before the package description line is built;
        // the charge rows below are set in any case.
        String rentalHours = packageResponseModel.getRentalFareDetails().getRentalHours();
        String rentalKM = packageResponseModel.getRentalFareDetails().getRentalKilometer();
        // The description has two lines: the rental duration formatted by DateUtils, then the
        // included kilometres in the format_hours_km pattern.
        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            txtPkgDes.setText(DateUtils.calculateRentalDuration(rentalHours, activity)
                    + "\n" + String.format(activity.getString(R.string.format_hours_km), rentalKM));
        }
        txtPkgDesVal.setText(String.format(activity.getString(R.string.formatted_fare),
                packageResponseModel.getRentalFareDetails().getRentalCharges()));
        txtAddChargeVal.setText(String.format(activity.getString(R.string.formatted_fare),
                packageResponseModel.getRentalFareDetails().getRentalAdditionalKilometerCharges()));
        txtAddCharge.setText(R.string.additional_km);
        txtAddTime.setText(R.string.additional_minutes);
        txtAddTimeVal.setText(String.format(activity.getString(R.string.formatted_fare),
                packageResponseModel.getRentalFareDetails().getRentalAdditionalMinuteCharges()));
    }

    private void getIntentData() {
        // Every extra is read from the intent's bundle; a missing pickup latitude or longitude
        // string makes Double.parseDouble throw, so the screen expects them as strings.
        bundle = this.getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));

        // Driver position is read with getDouble, unlike the pickup coordinates, which arrive as
        // strings.
        driverLat = bundle.getDouble("driverLocationLat", 0);
        driverLng = bundle.getDouble("driverLocationLng", 0);


        // The destination is seeded from the currentLatitude and currentLongitude string extras.
        destinationLat = Double.parseDouble((this.getIntent().getStringExtra("currentLatitude")));
        destinationLong = Double.parseDouble((this.getIntent().getStringExtra("currentLongitude")));

        currentLat = bundle.getDouble("currentLatForDestScreen", 0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0);
        destinationAddress = destinationPlace = bundle.getString("destinationPlace");
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);
        // An engaged driver starts from the end of their current trip, so driverDestLat and
        // driverDestLng replace the driver location read above.
        if (isDriverEngaged) {
            eta = bundle.getLong("eta", 0);
            driverLat = bundle.getDouble("driverDestLat", 0);
            driverLng = bundle.getDouble("driverDestLng", 0);
        }
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");

        rentalTimeLogs = bundle.getString("rentalTimeLogs");
        rentalFareId = bundle.getString("rentalFareID");
        displayPickUpTime = bundle.getString("pickUpTime");
        rentalCharges = bundle.getString("rentalCharges");
        rentalPackageJson = bundle.getString("rentalPackageJson");

        // The package price seeds both the shown fare and the no-promo fare, so a promo applied
        // before any route pricing works on this amount. For example, rentalCharges "40" sets both
        // to 40.0.
        if (!TextUtils.isEmpty(rentalCharges)) {
            totalFareWithDiscount = totalFareWitoutPromocode = Double.parseDouble(rentalCharges);
        }
    }


    /**
     * function to init UI
     */
    @Override
    public void initUI() {
        // The call to the parent comes first; txtHeader, txtNotificationCount and ibtnLeft, which
        // are used here and in setListeners, are not declared in this class.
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
        // The applied-promo row stays hidden until PromoCodeAPIResult accepts a code.
        rltPromoCodeApplied.setVisibility(View.GONE);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        rbtnWallet = (RadioButton) findViewById(R.id.rb_wallet);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
        txtAddTime = (TextView) findViewById(R.id.txt_add_time);
        txtAddCharge = (TextView) findViewById(R.id.txt_add_dis);
        txtPkgDes = (TextView) findViewById(R.id.txt_pkg_desc);
        txtAddTimeVal = (TextView) findViewById(R.id.txt_add_time_value);
        txtAddChargeVal = (TextView) findViewById(R.id.txt_add_dis_value);
        txtPkgDesVal = (TextView) findViewById(R.id.txt_pkg_desc_value);
        rltLayoutRentalFare = (RelativeLayout) findViewById(R.id.rlt_layout_rental_fare);

        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        txtEstimatedCharges.setVisibility(View.GONE);
        chkSelf = (CheckBox) findViewById(R.id.chk_self);
        // isSelfSelected is still false at this point, so the checkbox starts unselected.
        chkSelf.setSelected(isSelfSelected);
        txtEstimatedCharges.setVisibility(View.GONE);
        etPassengerContact = (EditText) findViewById(R.id.et_passenger_number);
        etPassengerEmail = (EditText) findViewById(R.id.et_passenger_email);
        etPassengerName = (EditText) findViewById(R.id.et_passenger_name);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
    }

    /**
     * Reads the car type list cached by CarFareApiCallResult and copies the rates of the entry
     * whose id matches carId. If no entry matches, the rates keep their previous values, which are
     * zero before the first match.
     */
    private void fareCalculator() {
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel != null && (fareDetailModel == null || fareDetailModel.size() != 0)) {
            for (FareDetailModel carTypeModel : fareDetailModel) {
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                    // baseFare is taken from the minimum fare, so it serves as the floor in
                    // calculateFare; the base fare value is only logged.
                    baseFare = carTypeModel.getMinimumFare();
                    perMileFare = carTypeModel.getPerKmFare();
                    perMinFare = carTypeModel.getPerMinuteFare();
                    minimumFare = carTypeModel.getMinimumFare();
                    cancellationCharge = carTypeModel.getCancellationCharges();
                    // Truncated to an int, so a minimum cash charge of 9.99 is stored as 9.
                    minimumCashCharge = (int) carTypeModel.getMinimumCashCharge();
                    additionalChargePercent = carTypeModel.getAdditionalCharges();
                    discountPercent = carTypeModel.getDiscount();
                    Logger.debug(carTypeModel.getBaseFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());
                }
            }
        }
    }

    /**
     * Called with the result of the pickup picker. Setting new pickup coordinates starts a new
     * route pricing run from the driver.
     */
    public void setPickup(Double lat, Double lng, String address) {
        pickUpLatitude = lat;
        pickUpLongitude = lng;
        pickUpPlace = address;
        txtPickupValue.setText(pickUpPlace);
        txtEstimatedCharges.setVisibility(View.GONE);
        calculateEstimatedCharges();
    }

    /**
     * Called with the result of the destination picker. The favourite id is cleared first, so a
     * plain address never keeps an old star; the JSON, when present, restores the id, the star and
     * the nickname display.
     */
    public void setDestination(Double lat, Double lng, String address, String locationJson) {
        destinationLat = lat;
        destinationLong = lng;
        destinationPlace = address;
        destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);
        txtEstimatedCharges.setVisibility(View.GONE);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue
                    .setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B><br>"
                            + favouriteLocationModel.getFavouriteAddress()));
            // A favourite's stored address replaces the picker address, so bookCar's same-place
            // check compares favourite addresses.
            destinationAddress = destinationPlace = favouriteLocationModel.getFavouriteAddress();

        }
        calculateEstimatedCharges();
    }

    /**
     * Resets every route accumulator and sets the phase back to the driver leg before starting the
     * chain. Without this, a second pricing run would add its distances onto the previous one.
     */
    private void calculateEstimatedCharges() {
        totalFare = 0.0;
        distanceInKM = 0.0;
        durationInMinute = 0.0;
        driverTime = 0.0;
        passengerTime = 0.0;
        distanceInKM = 0.0;
        distanceDriver = 0;
        totalFare = 0.0;
        distanceStatus = "continue";
        // First leg: driver position to pickup. RouteCalculateApiCallResult starts the second leg
        // when this leg's result arrives.
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    /**
     * Starts an async distance request between two points. The shown fare is set to zero for each
     * leg until calculateFare writes a new value.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        totalFare = 0.0;
        totalFareWithDiscount = 0.0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat,
                calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * Handles each leg of the route chain. Top-level ZERO_RESULTS or INVALID_REQUEST, a null or
     * ZERO_RESULTS element status, or any exception such as missing rows shows a generic error
     * toast and stops the chain without pricing.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);
                // Only the first row is read; its elements are summed, since one origin and one
                // destination give one row.
                if (
                        (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS"))
                                || (responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST"))) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() == null ||
                            responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS"))
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    else {
                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                            // Distance arrives in metres and duration in seconds; below they
                            // become kilometres and milliseconds. For example, 2500 m and 300 s
                            // add 2.5 km and 300000 ms.
                            double distanceInMts = responseModel.getRows().get(0).getElements().get(i).getDistance().getValue();//In Mts
                            double timeInSec = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();//In Sec
                            if (distanceStatus.equalsIgnoreCase("continue")) {
                                driverTime = driverTime + (timeInSec * 1000);//In Milis
                                distanceDriver = distanceDriver + (distanceInMts / 1000);//KM
                            } else {
                                distanceInKM = distanceInKM + (distanceInMts / 1000);//KM
                                passengerTime = passengerTime + (timeInSec * 1000);//In Milis
                            }

                        }

                        // After the driver leg, the pickup-to-destination leg is started if all
                        // four coordinates are set. The phase flips to "stop" either way, so a
                        // later result goes to the passenger totals and ends in calculateFare.
                        // With a null coordinate no second leg runs and no fare is computed.
                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            if (pickUpLatitude != null && pickUpLongitude != null
                                    && destinationLat != null && destinationLong != null) {

                                OperatorConfirmRentalBookingActivity.this.calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat,
                                        destinationLong);
                            }
                            // Setting the flag after starting the request still takes effect
                            // first, because the result is delivered later through this callback.
                            distanceStatus = "stop";
                        } else {
                            calculateFare();
                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prices both legs two ways, by distance and by time, then takes the larger amount. Rates come
     * from fareCalculator and stay zero until the car fare list has been loaded.
     */
    private void calculateFare() {
        totalDistanceFare = (distanceInKM + distanceDriver) * perMileFare;
        // Milliseconds become minutes. Example: driver 300000 ms plus passenger 900000 ms is
        // 1200000 ms, which is 20 minutes; at 0.5 per minute that gives 10.
        totalTimeFare = ((driverTime + passengerTime) / 1000 / 60) * perMinFare;//to get in minutes
        // The additional charge and the discount are applied as flat amounts to each total.
        // Example: distance 12 km at 1.5 gives 18; with additional 2 and discount 1 it becomes 19,
        // and the time total of 10 becomes 11.
        totalDistanceFare = totalDistanceFare + additionalChargePercent;
        totalDistanceFare = totalDistanceFare - discountPercent;
        totalTimeFare = totalTimeFare + additionalChargePercent;
        totalTimeFare = totalTimeFare - discountPercent;
        // The larger of the two totals wins; in the example above that is 19 over 11.
        if (totalDistanceFare > totalTimeFare) {
            totalFareWithDiscount = totalDistanceFare;
        } else {
            totalFareWithDiscount = totalTimeFare;
        }
        // The minimum fare is the floor: with baseFare 25, the 19 from the example becomes 25.
        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;
        }
        // The rounded fare before any promo is kept in totalFareWitoutPromocode so that removing a
        // code can restore it. Until a route has been priced, that field holds the package price
        // from the intent.
        totalFareWithDiscount = totalFareWitoutPromocode = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);
        // A promo discount already applied is subtracted again from the new fare. The result is
        // floored at zero, so a discount of 30 on a fare of 25 shows 0.
        if (discountAmount > 0) {
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }
        if (totalFareWithDiscount < 0) {
            totalFareWithDiscount = 0D;
        }
        // Updates the charges text, although this view is set to GONE in setData and in the pickup
        // and destination setters.
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The wallet balance is refreshed each time the screen returns to the front, including
        // after the credit purchase screen.
        creditApiCall();
    }

    /**
     * Checks the network, validates the passenger fields, refuses a pickup equal to the
     * destination, then builds the rental request from the current fields and sends it.
     */
    private void bookCar() {
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        } else {
            boolean isValid = validateFields();
            if (isValid) {
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                } else {
                    // Compares the place strings ignoring case; a null destinationPlace gives
                    // false, so the booking goes ahead.
                    if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
                        showDialog(getString(R.string.pickup_destination_same_msg), "", true);
                    } else {
                        // A rental request goes out with zero destination coordinates and an empty
                        // destination address; these fields are reset here, before the model reads
                        // them.
                        destinationLat = 0.0;
                        destinationLong = 0.0;
                        destinationAddress = "";
                        destinationAddress = "";
                        bookACarModel = new RentalBookingRequestModel();
                        bookACarModel.setCarTypeId(carId);
                        bookACarModel.setSourceAddress(pickUpPlace);
                        bookACarModel.setsLatitude("" + pickUpLatitude);
                        bookACarModel.setsLongitude("" + pickUpLongitude);
                        bookACarModel.setDestinationAddress(destinationAddress);
                        bookACarModel.setdLatitude("" + destinationLat);
                        bookACarModel.setdLongitude("" + destinationLong);
                        bookACarModel.setPaymentType(paymentModeSelected);
                        bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                        bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
                        String distance = "";
                        try {
                            // Charges and total both carry the current shown fare, so a promo
                            // discount and the zero floor are already included.
                            bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                            bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                            // Both distances are sent as two-decimal strings. If formatting
                            // throws, the rest of the try block is skipped and the request is sent
                            // without those values.
                            distance = formatFigureToTwoPlaces(distanceInKM);
                            bookACarModel.setDistance("" + distance);

                            distance = formatFigureToTwoPlaces(distanceDriver);
                            bookACarModel.setDriverToPickupDistance(distance);

                        } catch (Exception e) {
                        }

                        // Leg times are sent in milliseconds, cast from the accumulated doubles.
                        bookACarModel.setDriverPickupTime((long) driverTime);
                        bookACarModel.setPickupDestinationTime((long) passengerTime);
                        bookACarModel.setDistanceFare(totalDistanceFare);
                        bookACarModel.setTimeFare(totalTimeFare);

                        bookACarModel.setpFirstName(passengerName);
                        bookACarModel.setpLastName("");
                        bookACarModel.setpEmail(passnegerEmail);
                        // The phone sent is the selected country code string followed directly by
                        // the digits typed.
                        bookACarModel.setpPhone(spnCountryId.getSelectedItem().toString() + passnegerContact);

                        bookACarModel.setRental(true);
                        bookACarModel.setRentalFareId(rentalFareId);
                        bookACarModel.setRentalTimeLogs(rentalTimeLogs);
                        // The booked trip distance is also stored in preferences, in the same
                        // two-place format.
                        appPreferenceManager.setTripDistance("" + formatFigureToTwoPlaces(distanceInKM));

                        callBookACarApi();
                    }
                }
            }
        }
    }


    /**
     * Formats with at least two integer digits and exactly two decimals, always using a dot. For
     * example, 3.456 gives "03.46", 0 gives "00.00" and 123.4 gives "123.40".
     */
    @Override
    public String formatFigureToTwoPlaces(double value) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        String distance = myFormatter.format(value);
        return distance;
    }

    /**
     * method to call bookacar
     */
    private void callBookACarApi() {
        // The booking request starts before the socket helper is initialised. BookACarApiResult
        // disconnects that socket when the server answers with a business error.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getRentalBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * method to call promoCode Api Task
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        // Reuses the booking task field to hold the promo request, so the field points at
        // whichever request was started last.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Sends a broadcast naming the pickup point for a new booking: the driver coordinates are set
     * to -1.0 and the status is "new", serialised to JSON under PASSENGER_CURRENT_BOOKING_JSON.
     */
    private void sendPassengerBookingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
        DriverLocationModel driverLocationModel = new DriverLocationModel();
        driverLocationModel.setLatitude(-1.0);
        driverLocationModel.setLongitude(-1.0);
        driverLocationModel.setSlatitude(pickUpLatitude);
        driverLocationModel.setSlongitude(pickUpLongitude);
        driverLocationModel.setStatus("new");
        intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", new Gson().toJson(driverLocationModel));
        activity.sendBroadcast(intent);
    }

    /**
     * Sends an empty broadcast with only the action set.
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * method to show dialog
     *
     * @param dialogMessage
     * @param status
     * @param isCancelable
     */
    private void showDialog(String dialogMessage, String status, boolean isCancelable) {
        // The status string goes to the dialog along with DialogDelegate; the booking success path
        // passes "success" so that DialogDelegate can finish the screen.
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), dialogMessage, status,
                new DialogDelegate());
        commonInfoDialog.show();
        // Cancelable is applied after show(); the booking success dialog passes false so that it
        // cannot be dismissed without its button.
        commonInfoDialog.setCancelable(isCancelable);
    }

    /**
     * method to show action dialog
     *
     * @param dialogMessage
     * @param isCancelable
     * @param okListener
     * @param cancelListener
     */
    private void showActionDialog(String dialogMessage, boolean isCancelable, String okBtnMsg, String cancelBtnMsg,
                                  View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okBtnMsg, cancelBtnMsg, dialogMessage, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(isCancelable);
    }

    /**
     * Only a "success" message, trimmed and compared ignoring case, closes the screen through
     * bookingSuccess; other messages are ignored.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {
            if (message.trim().equalsIgnoreCase("success")) {
                bookingSuccess();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored. 1234 is the request code used by the destination picker
        // and 1243 by the pickup picker; the credit screen uses LOW_CREDIT_UPDATE and leads to a
        // balance refresh.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    // Missing coordinate extras become 0; the address and favourite JSON may be
                    // null, and setDestination handles null JSON.
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0),
                            data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));
                    break;
                case 1243:
                    setPickup(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
                    break;
                case AppConstants.LOW_CREDIT_UPDATE:
                    creditApiCall();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Credit balance api call
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // The balance is applied only when both the Gson parse and the response parser give a
            // model. It is rounded up, so 12.1 credit shows and is stored as 13; a broadcast then
            // tells other components that the credit changed.
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null && responseParser.getCreditBalanceModel(json) != null) {
                int balTemp = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + balTemp);
                walletBalance = balTemp;
                Intent intent = new Intent();
                txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
                intent.setAction("com.talleren.driver.EvoucherCreditUpdate");
                sendBroadcast(intent);
            }
        }
    }

    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * method to call car fare Api Task
     */
    public void callCarFareApiTask() {
        // The progress bar shows the wait message while the car type fares load.
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }

    /**
     * carFareApiTask result class
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);
            // A null or empty car type list opens the non-cancelable retry or go-back dialog, so
            // the screen cannot go on without rates.
            if (carTypeList == null || (carTypeList != null && carTypeList.size() == 0)) {
                showDialog();
            } else {
                // The JSON must be cached before fareCalculator runs, because fareCalculator reads
                // the list back from preferences, not from this response.
                appPreferenceManager.setCarTypeData(json);
                fareCalculator();
            }
        }
    }

    /**
     * method to show the booking confirmation dialog
     */
    private void showDialog(boolean isCancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no),
                getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();
    }

    /**
     * method to show the fare fetch error dialog with retry and go back options
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry),
                getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * method to dismiss dialog
     */
    private void dismissDialog() {
        // Checks for null and for a visible dialog, so it can be called from any dialog button
        // even when nothing is showing.
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * Booking confirmation listener
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            // Sends the already built bookACarModel; bookCar must have filled it earlier.
            callBookACarApi();
        }
    }

    /**
     * Dialog cancel listener
     */
    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }

    }

    private class rechargeNowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The credit screen is opened with LOW_CREDIT_UPDATE, so onActivityResult refreshes
            // the balance when it returns with RESULT_OK.
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent, AppConstants.LOW_CREDIT_UPDATE);
            dismissDialog();
        }
    }

    /**
     * Book a car API call result
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            // A null response does nothing. On SUCCESS the tour id is stored in the
            // application-wide field and in preferences before the non-cancelable success dialog.
            // On ERROR-BUSSINESS the messages are shown and the socket is closed; any other type
            // is ignored.
            if (json != null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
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
     * The buuton click listener for the buttonClick calls.
     */
    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    /**
     * The buuton click listener for the buttonClick calls.
     */
    private class OnCashSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            // 1 means cash and 0 means wallet; the radio buttons are kept exclusive by hand.
            paymentModeSelected = 1;
        }
    }

    /**
     * The buuton click listener for the buttonClick calls.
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
     * selecting pickup
     */
    private class PickupSelectListener implements View.OnClickListener {
        /**
         * Opens the map picker centred on the current pickup with request code 1243; a null pickup
         * latitude sends 0,0 for both coordinates.
         */
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = OperatorConfirmRentalBookingActivity.this.pickUpLatitude;
            currentLong = OperatorConfirmRentalBookingActivity.this.pickUpLongitude;
            if (currentLat == null) {
                currentLong = currentLat = 0D;
            }

            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            activity.startActivityForResult(i, 1243);
        }

    }

    /**
     * selecting destination
     */
    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = OperatorConfirmRentalBookingActivity.this.destinationLat;
            currentLong = OperatorConfirmRentalBookingActivity.this.destinationLong;
            // With no destination yet (null or exactly 0,0) the picker centres on the pickup. If
            // that is also missing or 0,0 the picker does not open.
            if (currentLat == null || (currentLat == 0D && currentLong == 0D)) {
                currentLat = pickUpLatitude;
                currentLong = pickUpLongitude;
            }
            if (currentLat != null && currentLong != null && (currentLat != 0D || currentLong != 0D)) {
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
     * Clik listener for applying promocode
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // An empty or blank code shows a toast and sends no request; otherwise the trimmed
            // code is sent and the keyboard is hidden.
            if (etPromoCode.getText() != null && !etPromoCode.getText().toString().trim().equals("")) {
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim());
                callPromoCodeApi(promoCodeModel);
                hideKeyboard(rltApplyPromoCode);
            } else {
                Toast.makeText(activity, getString(R.string.please_enter_promo_code), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Puts the promo UI back to its entry state and clears the discount, so a later
            // calculateFare does not subtract it again.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            discountAmount = 0D;
            // Falls back to the last route-based fare. It is the package price if calculateFare has not run yet.
            totalFareWithDiscount = totalFareWitoutPromocode;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                    + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            // The star icons are redrawn from the favourite ids, so they match whether each place
            // is currently saved.
            ibtnDestination.setImageResource(destinationLocationId != null && destinationLocationId.length() > 0
                    ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0
                    ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }
    }

    /**
     * promocode api call result
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            // A response counts as valid only when it parses and carries a promo code; anything
            // else shows an invalid-code toast and clears the field. Once a code is accepted the
            // entry row is hidden, so a second code needs removal first.
            if (json != null && activity != null) {
                PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(json, PromoCodeResponseModel.class);
                if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                    promoCodeResponseModel = promoCodeTempModel;
                    rltApplyPromoCode.setVisibility(View.GONE);
                    rltPromoCodeApplied.setVisibility(View.VISIBLE);
                    txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                    otherSymbols.setDecimalSeparator('.');
                    // The "0" pattern rounds the discount to a whole number for display only; the
                    // maths below uses the raw value.
                    DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
                    String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());
                    // mode 2 is a flat discount, otherwise a percentage
                    if (promoCodeTempModel.getMode() == 2) {
                        // Flat mode takes the discount truncated to an int. Example: fare 25 and
                        // discount 5.7 give discountAmount 5 and a fare of 20, then rounding up
                        // leaves 20.
                        discountAmount = (int) promoCodeTempModel.getDiscount();
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name)
                                + decimalFormat.format(Double.parseDouble(amountPromo)) + " "
                                + activity.getResources().getString(R.string.discount));
                    } else {
                        // The cast applies to the product before integer division by 100, so the
                        // discount is rounded down to a whole amount. Example: fare 25 at 15%
                        // gives (int)375.0 = 375, then 375 / 100 = 3, so the fare becomes 22.
                        discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% "
                                + activity.getResources().getString(R.string.discount));
                    }
                    // Floors the fare at zero when a flat discount is larger than the fare.
                    if (totalFareWithDiscount < 0) {
                        totalFareWithDiscount = 0D;
                    }
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                            + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                } else {
                    Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                    etPromoCode.setText("");
                }
            }
        }
    }


    private class addSourceLocationListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // A saved pickup favourite is deleted when its star is tapped. Otherwise a new model
            // is built from the pickup and the add dialog opens; isSource tells
            // AddLocationApiCallResult which row to update.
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

    private class addDestinationLocationListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Mirrors the pickup star for the destination, using destinationAddress and the
            // destination coordinates.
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

    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissDialog();
            // Asks for the car fare list again; on failure CarFareApiCallResult opens this dialog
            // again.
            callCarFareApiTask();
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
     * Public entry that starts the add-favourite request for the given model.
     */
    public void addLocation(AddLocationModel addLocationModel) {
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // On success the row chosen by isSource shows the nickname and address read from the
            // addLocationModel field, that is, the model given to the add dialog, and the new id
            // from the server is kept so the star can later delete it.
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            if (addLocationResponseModel != null) {
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                            + addLocationModel.getFavouriteAddress()));

                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue
                            .setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                                    + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        /**
         * action is "source" for the pickup star; any other value is treated as the destination.
         */
        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                // Shows only the first server message. The id is cleared and the row goes back to
                // the plain place text, so the next star tap adds again.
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

    private void deleteLocationsApiCall(String locationId, String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * TO Call Destination geoFencing api call
     *
     * @param latitude
     * @param longitude
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude) {
        // Skips the request when either coordinate is exactly zero; the progress bar is hidden for
        // this check.
        if (latitude != 0D && longitude != 0D) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel,
                    new DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * isFirstTime makes the first successful destination check load car fares instead of pricing;
     * isValidDestination records the last check result.
     */
    private boolean isFirstTime = true, isValidDestination = true;

    /**
     * Destination gewoFencing api call result
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = new Gson().fromJson(json, MessageModel.class);
            if (messageModel != null) {
                // The first success loads car fares; later ones reset and run the route pricing
                // chain. Any non-success marks the destination invalid, and only ERROR-BUSSINESS
                // also shows its first message.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        isValidDestination = true;
                        callCarFareApiTask();
                    } else {
                        calculateEstimatedCharges();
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
     * The on click listener for the back button
     */
    private class BackPressedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The back arrow and the system back key both return RESULT_OK to the caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void bookingSuccess() {
        // Reached from DialogDelegate after a successful booking; it returns RESULT_OK and closes
        // the screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * SETTING COUNTRY CODE TO SPINNER
     */
    private void setCountryCodeToSpinner() {
        countryList = getResources().getStringArray(R.array.array_country_code);

        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
        // The spinner lists the country code strings as they stand, so
        // getSelectedItem().toString() in bookCar gives the prefix for the phone number.
        spnCountryId.setAdapter(countryCodeAdapter);
    }

    private boolean validateFields() {
        boolean isValid = false;
        // Trimmed values are stored in the passenger fields that bookCar copies into the request,
        // so this must run before the model is built.
        passengerName = etPassengerName.getText().toString().trim();
        passnegerContact = etPassengerContact.getText().toString().trim();
        passnegerEmail = etPassengerEmail.getText().toString().trim();
        ValidationRule validationRule = new ValidationRule();
        // Checks run in order and only the first failure shows a dialog: name present and valid,
        // contact present and at least 7 characters, email present, valid and without spaces.
        if (passengerName.equalsIgnoreCase(("")))
            showDialog(activity.getResources().getString(R.string.msg_first_name_p), "", true);
        else if (!validationRule.isValidFullName(passengerName))
            showDialog(activity.getResources().getString(R.string.invalid_name_p), "", true);
        else if (passnegerContact.equalsIgnoreCase(""))
            showDialog(activity.getResources().getString(R.string.msg_mobile_p), "", true);
        else if (passnegerContact.length() < 7)
            showDialog(activity.getResources().getString(R.string.invalid_mobile_p), "", true);
        else if (passnegerEmail.equalsIgnoreCase(""))
            showDialog(activity.getResources().getString(R.string.msg_email_p), "", true);
        else if (!validationRule.isValidEmail(passnegerEmail))
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
        else if (passnegerEmail.contains(" "))
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
        else
            isValid = true;
        return isValid;
    }

    /**
     * Tracks the self checkbox by hand; chkSelf.setSelected mirrors it after each tap.
     */
    private boolean isSelfSelected = false;

    private class onSelfSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Tapping again clears all three passenger fields, whatever was typed in them.
            if (isSelfSelected) {
                isSelfSelected = false;
                etPassengerContact.setText("");
                etPassengerEmail.setText("");
                etPassengerName.setText("");
            } else {
                isSelfSelected = true;
                etPassengerName.setText(userModel.getFullName());
                etPassengerEmail.setText(userModel.getEmail());
                // Every occurrence of the country code in the stored phone is removed, which is
                // the same text that bookCar adds back from the spinner.
                etPassengerContact.setText(userModel.getPhoneNo().replace(userModel.getPhoneNoCode(), ""));
                // Selects the spinner entry equal to the user's phone code, ignoring case; if
                // several match, the last one wins, and with none the selection stays as it was.
                for (int i = 0; i < countryList.length; i++) {
                    if (countryList[i].equalsIgnoreCase(userModel.getPhoneNoCode())) {
                        spnCountryId.setSelection(i);
                    }
                }
            }
            chkSelf.setSelected(isSelfSelected);
        }
    }


}
