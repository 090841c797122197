/*
 * Shows an airport booking that an operator makes for a passenger, gets its fare from the server,
 * and sends the booking. onCreate fills the views from the launching extras, then asks for the
 * airport fee. That reply stores the fee and requests an estimate, and EstimateFareApiResult
 * copies the server's fare figures into the shared fare fields. Promo code apply and remove change
 * those fields on screen and can request a fresh estimate. The confirm button checks the passenger
 * details and packs the same fare fields into a BookACarModel. A booking reply of type SUCCESS
 * shows a dialog whose "success" action closes the screen with RESULT_OK.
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
import com.talleren.model.AirportFeeModel;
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
import com.talleren.model.UserModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.models.ElementModel;
import com.talleren.models.RowsModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.CreditSelectActivity;
import com.talleren.passenger.FareDialogLocationFromMapActivity;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;
import com.talleren.utils.AppConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Confirms an airport booking made by an operator for a passenger.
 * The fare shown to the user is fetched from the Estimate Fare API.
 */

public class OperatorConfirmAirportBookingActivity extends AbstractFragmentActivity {

    private TextView txtCarType, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination, txtDestinationValue, txtTime, txtTimeValue, txtEstimatedCharges, txtPromoCode, txtWalletBalance, txtPromoCodeValue, txtPromoCodeDiscount;

    private EditText etPromoCode;
    private RadioButton rbtnWallet, rbtnCash;
    private Button btnApplyPromoCode, btnConfirm;
    private ImageView imgCarType, imgRemovePromoCode;
    private LinearLayout lnLayoutDestination;
    private RelativeLayout rltApplyPromoCode, rltPromoCodeApplied;

    private Bundle bundle;
    private Activity activity;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    private DecimalFormat decimalFormat;
    private View view;
    private Double pickUpLatitude, pickUpLongitude, receiverLat, receiverLng;
    private String pickUpPlace;
    private Double destinationLat, destinationLong;
    private String destinationPlace;
    private String carId;
    private TwoButtonActionDialog twoButtonActionDialog;
    private BookACarModel bookACarModel;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;

    /**
     * discountAmount holds the promo discount that PromoCodeAPIResult last applied. calculateFare
     * subtracts it when it is above zero, and the remove listener sets it back to 0.
     */
    private double totalFare, discountAmount, driverDestLat, driverDestLng;

    private PromoCodeResponseModel promoCodeResponseModel;

    /**
     * Whole-number wallet balance. setData truncates the stored preference string into it, and
     * PassengerRatingApiResult sets it from the rounded-up credit reply.
     */
    private int walletBalance;

    /*start fare calculation variables*/
    private double baseFare, perMinFare, perMileFare, discountPercent, additionalChargePercent;
    private int minimumCashCharge;
    private double minimumFare;
    private Double cancellationCharge;
    private ImageButton ibtnPickup, ibtnDestination;
    /**
     * Start point of the first route leg (driver to pickup) in calculateEstimatedCharges. Both
     * parts default to 0.0 when the extras are absent.
     */
    private Double driverLat = 0.0, driverLng = 0.0;
    private double distanceDriver = 0.0;
    // 1 (cash) matches the Cash radio that setData checks.
    private int paymentModeSelected = 1;
    private String displayPickUpTime;
    private double distanceInKM;
    private double durationInMinute;
    /**
     * Tells RouteCalculateApiCallResult which leg a distance reply belongs to. "continue" adds the
     * reply to the driver-to-pickup totals and starts the second leg. Any other value ("stop")
     * adds it to the pickup-to-destination totals and computes the fare.
     */
    private String distanceStatus = "continue";
    /**
     * Set by the two add-favourite listeners before their dialog opens, so that
     * AddLocationApiCallResult knows whether to update the pickup row or the destination row.
     */
    private boolean isSource = true;
    /**
     * Shared by the add listeners and AddLocationApiCallResult, which reads its nickname and
     * address to relabel the row once the server confirms the add.
     */
    private AddLocationModel addLocationModel;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    /**
     * A non-empty id marks the location as a favourite. The star button then deletes the favourite
     * instead of adding one, and the id is sent with the booking.
     */
    private String pickupLocationId, destinationLocationId;
    /**
     * driverTime and passengerTime are in milliseconds: the route reply multiplies seconds by
     * 1000, and calculateFare divides by 1000 and 60 to get minutes. airportFee defaults to 0
     * until AirportFeeApiCallResult sets it.
     */
    private double driverTime = 0, passengerTime = 0, totalTimeFare = 0, totalDistanceFare = 0, airportFee;
    private boolean isDriverEngaged = false;
    private boolean isFirstTime = true, isValidDestination = true, isSelfSelected = false;
    private CheckBox chkSelf;
    private String pickLocationJson, destLocationJson;
    /**
     * Read only when the extras say the driver is engaged; otherwise it stays 0.
     */
    private long eta;
    private String destinationAddress;

    private Double currentLat, currentLong;
    private String rentalPackageJson, rentalCharges, rentalFareId, rentalTimeLogs;
    /**
     * Holds the latest non-null estimate reply. bookCar copies the point-of-reference and
     * return-fare fields from it into the booking.
     */
    private EstimateFareResponseModel estimateFareResponseModel;

    private String passengerName, passnegerContact, passnegerEmail;
    private String[] countryList;
    private Spinner spnCountryId;
    private EditText etPassengerName, etPassengerContact, etPassengerEmail;
    private UserModel userModel;
    private String flightNumber, airportTimeLogs;
    /**
     * The amount shown as charges and sent as the booking's charges. The estimate reply sets it,
     * and the promo result, promo removal and calculateFare change it.
     */
    private double totalFareWithDiscount;
    /**
     * Fare before any promo code. The remove-promo listener restores totalFareWithDiscount from
     * it.
     */
    private double totalFareWitoutPromocode;
    private TextView txtFlightNo, txtAirportPickupTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_airport_confirm_booking);
        activity = OperatorConfirmAirportBookingActivity.this;
        // Locale.US keeps the decimal separator a dot whatever the device locale. The "00.00"
        // pattern pads to two integer digits, so 5.5 is formatted as "05.50".
        DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbol);
        // The order matters. initUI must assign the views before setListeners and setData use
        // them, and getIntentData must fill carId, the places and the JSON strings before setData
        // reads them.
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        // Starts the fare chain: the airport fee reply stores the fee and then requests the
        // estimate, which fills in the charges label.
        callAirportFeeApiTask();
        // Also fills countryList, which the self checkbox needs to find the user's country code
        // index.
        setCountryCodeToSpinner();
    }

    /**
     * This method is used to set listeners
     */
    private void setListeners() {
        // These three views all open the same destination map picker.
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        // Each star button toggles its location: it deletes a favourite that has an id, or opens
        // the add dialog when there is none.
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forces the promo text to upper case. The setText call fires this method again,
                // but the text is already upper case then, so it does not loop. The cursor is put
                // back at the end of the original length.
                String copyStr = s.toString();
                if (!(copyStr.equals(copyStr.toUpperCase()))) {
                    etPromoCode.setText(s.toString().toUpperCase());
                    etPromoCode.setSelection(copyStr.length());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // ibtnLeft, txtHeader and txtNotificationCount are not declared here, so they are
        // inherited from AbstractFragmentActivity.
        ibtnLeft.setOnClickListener(new BackPressedListener());
        chkSelf.setOnClickListener(new onSelfSelectListener());
    }

    /**
     * This method is used to set data of all views
     */
    private void setData() {
        /**
         * if car id is one so value of text view is Taxi
         * if car id is two so value of text view is Classic
         * if car id is three so value of text view is VIP
         */
        if ((carId.trim()).equals("1")) {
            imgCarType.setImageResource(R.drawable.tab_taxi_selected);
            txtCarTypeValue.setText(getString(R.string.taxi));
        } else if ((carId.trim()).equals("2")) {
            imgCarType.setImageResource(R.drawable.tab_classic_selected);
            txtCarTypeValue.setText(getString(R.string.classic));
        } else if ((carId.trim()).equals("3")) {
            imgCarType.setImageResource(R.drawable.tab_vip_selected);
            txtCarTypeValue.setText(getString(R.string.vip));
        }

        txtPickupValue.setText(pickUpPlace);
        txtTimeValue.setText(displayPickUpTime);
        txtDestinationValue.setText(destinationPlace);

        /**
         * returns wallet balance of passenger
         */
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            walletBalance = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
        } else
            walletBalance = 0;

        // When the pickup came from a favourite, its JSON replaces the plain place text with a
        // bold nickname above the address. It also records the id, so the star button deletes that
        // favourite instead of adding one.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }

        if (destLocationJson != null && destLocationJson.length() > 0) {
            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }

        txtWalletBalance.setVisibility(View.VISIBLE);
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
        txtEstimatedCharges.setVisibility(View.GONE);
        // Checks Cash by default, to agree with the initial paymentModeSelected value of 1.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        String userModelData = appPreferenceManager.getUserData();
        // The logged-in user's data, which the self checkbox copies into the passenger fields.
        userModel = new Gson().fromJson(userModelData, UserModel.class);
        // The airport time string replaces the pickup time text set earlier in this method.
        txtTimeValue.setText(airportTimeLogs);
        txtFlightNo.setText(flightNumber);
    }

    /**
     * This method is used to get intent data
     */
    private void getIntentData() {
        // The extras must be present: a missing bundle, or a missing or non-numeric pickup
        // coordinate string, makes the parse calls below throw.
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.000);
        driverLng = bundle.getDouble("driverLocationLng", 0.000);
        destinationLat = bundle.getDouble("driverLocationLat", 0.000);
        destinationLong = bundle.getDouble("driverLocationLng", 0.000);
        currentLat = bundle.getDouble("currentLatForDestScreen",0.00);
        currentLong = bundle.getDouble("currentLngForDestScreen",0.00);
        destinationPlace = bundle.getString("destinationPlace");
        destinationAddress = destinationPlace;
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);
        // For an engaged driver, the driver's destination replaces the driver's position, so the
        // first route leg starts where the driver ends the current trip.
        if (isDriverEngaged) {
            eta = bundle.getLong("eta", 0);
            driverLat = bundle.getDouble("driverDestLat", 0.000);
            driverLng = bundle.getDouble("driverDestLng", 0.000);
        }

        // These hold favourite location JSON for the pickup and destination, or null. setData uses
        // them to show nicknames and ids.
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
        flightNumber = bundle.getString("flightNumber");
        airportTimeLogs = bundle.getString("airportTimeLogs");
    }

    /**
     * This method is used to initialize UI controls
     */
    @Override
    public void initUI() {
        // The base class is called first, because the header and notification views used below
        // come from it.
        super.initUI();

        txtCarType = (TextView) findViewById(R.id.txt_car_type);
        txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);

        txtPickup = (TextView) findViewById(R.id.txt_pickup);
        txtPickupValue = (TextView) findViewById(R.id.txt_pickup_value);

        txtDestination = (TextView) findViewById(R.id.txt_destination);
        txtDestinationValue = (TextView) findViewById(R.id.txt_destination_value);

        txtTime = (TextView) findViewById(R.id.txt_time);
        txtTimeValue = (TextView) findViewById(R.id.txt_time_value);

        txtEstimatedCharges = (TextView) findViewById(R.id.txt_estimated_charges);

        txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);

        imgCarType = (ImageView) findViewById(R.id.img_car_type);

        txtWalletBalance = (TextView) findViewById(R.id.txt_wallet_balance);

        lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);

        rltApplyPromoCode = (RelativeLayout) findViewById(R.id.rlt_apply_promo_code);
        etPromoCode = (EditText) findViewById(R.id.et_promo_code);
        btnApplyPromoCode = (Button) findViewById(R.id.btn_apply);

        rltPromoCodeApplied = (RelativeLayout) findViewById(R.id.rlt_promo_code);
        // Hidden until PromoCodeAPIResult accepts a code. The apply panel is shown in its place
        // until then.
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
        txtEstimatedCharges.setVisibility(View.GONE);

        chkSelf = (CheckBox) findViewById(R.id.chk_self);
        // isSelfSelected starts false, so the checkbox starts unselected and the passenger fields
        // start empty.
        chkSelf.setSelected(isSelfSelected);
        txtEstimatedCharges.setVisibility(View.GONE);
        etPassengerContact = (EditText) findViewById(R.id.et_passenger_number);
        etPassengerEmail = (EditText) findViewById(R.id.et_passenger_email);
        etPassengerName = (EditText) findViewById(R.id.et_passenger_name);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        txtFlightNo = (TextView) findViewById(R.id.txt_flight_number);
    }

    /**
     * Reads the CarTypesList data saved in shared preferences and sets base fare, minimum fare,
     * per minute and per mile fare of the selected car type. Then the Estimate Fare API is called.
     */
    private void fareCalculator() {
        // parsing car type list and parsing for car types i.e. taxi, classic....
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel != null) {
            if (fareDetailModel != null && fareDetailModel.size() == 0) {
                return;
            } else {
                for (FareDetailModel carTypeModel : fareDetailModel) {
                    // Compares the ids case-insensitively. Each matching entry overwrites the rate
                    // fields and starts one estimate request.
                    if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                        // baseFare is taken from the minimum fare, so it works as the floor that
                        // calculateFare applies.
                        baseFare = carTypeModel.getMinimumFare();
                        perMileFare = carTypeModel.getPerKmFare();
                        perMinFare = carTypeModel.getPerMinuteFare();
                        minimumFare = carTypeModel.getMinimumFare();
                        cancellationCharge = carTypeModel.getCancellationCharges();
                        minimumCashCharge = (int) carTypeModel.getMinimumCashCharge();
                        additionalChargePercent = carTypeModel.getAdditionalCharges();
                        discountPercent = carTypeModel.getDiscount();
                        Logger.debug(carTypeModel.getBaseFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());
                        callEstimateFareApi();
                    }
                }
            }
        }
    }

    /**
     * Set pick up latitude, longitude and place
     *
     * @param pickUpLatitude  = pick up latitude
     * @param pickUpLongitude = pick up longitude
     * @param pickUpPlace     = pick up place
     */
    public void setPickup(Double pickUpLatitude, Double pickUpLongitude, String pickUpPlace) {
        this.pickUpLatitude = pickUpLatitude;
        this.pickUpLongitude = pickUpLongitude;
        this.pickUpPlace = pickUpPlace;
        txtPickupValue.setText(this.pickUpPlace);
        txtEstimatedCharges.setVisibility(View.GONE);
        callEstimateFareApi();
    }

    /**
     * Set destination latitude, longitude and place
     *
     * @param destinationLat  = destination latitude
     * @param destinationLong = destination longitude
     * @param destinationPlace= destination place
     */
    public void setDestination(Double destinationLat, Double destinationLong, String destinationPlace, String destinationLocationJson) {
        this.destinationLat = destinationLat;
        this.destinationLong = destinationLong;
        this.destinationPlace = destinationPlace;
        destinationAddress =  this.destinationPlace;
        txtDestinationValue.setText(destinationAddress);
        txtEstimatedCharges.setVisibility(View.GONE);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        // With favourite JSON, the destination becomes that favourite again: its id is kept, the
        // star is filled, and its address replaces both destinationPlace and destinationAddress.
        if (destinationLocationJson != null && destinationLocationJson.length() > 0) {
            Gson gson = new Gson();
            FavouriteLocationModel favouriteLocationModel = gson.fromJson(destinationLocationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B><br>" + favouriteLocationModel.getFavouriteAddress()));
            destinationAddress = this.destinationPlace = favouriteLocationModel.getFavouriteAddress();
        }
        // The estimate reply then updates every fare field and the charges label.
        callEstimateFareApi();
    }

    /**
     * This method is used to calculate estimated fare from source address to destination address
     */
    private void calculateEstimatedCharges() {
        // Clears the fare and route totals and sets distanceStatus to "continue". The first
        // distance reply is then added to the driver-to-pickup totals, and that reply starts the
        // pickup-to-destination leg.
        totalFare = 0.0;
        distanceInKM = 0.0;
        durationInMinute = 0.0;
        driverTime = 0.0;
        passengerTime = 0.0;
        distanceInKM = 0.0;
        distanceDriver = 0.0;
        totalFare = 0.0;
        distanceStatus = "continue";
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    /**
     * This method is used to calculate distance between source address and destination address
     *
     * @param calcRouteSrcLat  = route source latitude
     * @param calcRouteSrcLng  = route source Longitude
     * @param calcRouteDestLat = route destination latitude
     * @param calcRouteDestLng = route destination longitude
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        // Both totals are cleared before the request, so the old charges stay on screen but the
        // fields stay at 0 until calculateFare runs.
        totalFare = 0.0;
        totalFareWithDiscount = 0.0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * This method is used to calculate total fare using base fare, distance, duration, additional charges, discount and airport fee
     */
    private void calculateFare() {
        // A worked example: 10 km at rate 2 gives a distance fare of 20, and 900000 ms (15 min) at
        // rate 1 gives a time fare of 15. Adding 3 and subtracting 1 gives 22 and 17; the larger,
        // 22, wins.
        totalDistanceFare = distanceInKM * perMileFare;
        totalTimeFare = ((passengerTime / 1000) / 60) * perMinFare;//time in minute

        // additionalChargePercent and discountPercent are added and subtracted here as flat
        // amounts, not as percentages.
        totalDistanceFare = totalDistanceFare + additionalChargePercent;
        totalDistanceFare = totalDistanceFare - discountPercent;

        totalTimeFare = totalTimeFare + additionalChargePercent;
        totalTimeFare = totalTimeFare - discountPercent;

        if (totalDistanceFare > totalTimeFare)
            totalFareWithDiscount = totalDistanceFare;
        else
            totalFareWithDiscount = totalTimeFare;

        // The minimum fare is a floor: if baseFare is 25, the 22 from the example becomes 25.
        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;
        }
        totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);
        // The amount is saved before the promo discount, so that removing the promo can restore
        // it.
        totalFareWitoutPromocode = totalFareWithDiscount;
        // Continuing the example, a promo discount of 5 turns 25 into 20. The result is clamped at
        // 0, and an airport fee of 4 is then added, showing 24.
        if (discountAmount > 0)
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;

        if (totalFareWithDiscount < 0)
            totalFareWithDiscount = 0;
        totalFareWithDiscount += airportFee;
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
    }

    @Override
    public void onResume() {
        // Refreshes the wallet balance each time the screen comes back, including after the credit
        // top-up screen returns.
        super.onResume();
        creditApiCall();
    }

    /**
     * Validations to be checked are as follow :
     * 1) Network should be available
     * 2) Source and destination should not be same.
     * 3) All parameters are sent for book a car in model class
     * 4)After successful book a car , destroy this activity.
     */
    private void bookCar() {
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        } else {
            // validateFields also stores the trimmed passenger name, contact and email in the
            // fields read below.
            if (validateFields()) {
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                } else if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
                    showDialog(getString(R.string.pickup_destination_same_msg), "", true);
                } else {
                    bookACarModel = new BookACarModel();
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
                    // Declared outside the try so that the last value formatted, the trip
                    // distance, is saved to preferences below. If formatting throws, the remaining
                    // fields in the try are left unset.
                    String distance = "";
                    try {
                        bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                        // Total leaves out the airport fee: charges of 24 with a fee of 4 send a
                        // total of 20.
                        bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount - airportFee));
                        distance = formatFigureToTwoPlaces(distanceDriver);
                        bookACarModel.setDriverToPickupDistance("" + distance);
                        distance = formatFigureToTwoPlaces(distanceInKM);
                        bookACarModel.setDistance("" + distance);
                    } catch (Exception e) {
                    }
                    // Point-of-reference and return-fare data is copied only when the latest
                    // estimate reply exists and flags a point of reference.
                    if (estimateFareResponseModel != null)
                        if (estimateFareResponseModel.isPointOfReference()) {
                            bookACarModel.setPointOfReference(estimateFareResponseModel.isPointOfReference());
                            bookACarModel.setPointOfReferenceId(estimateFareResponseModel.getPointOfReferenceId());
                            bookACarModel.setDistanceToPointOfReference(estimateFareResponseModel.getDistanceToPointOfReference());
                            bookACarModel.setPointOfReferenceRadius(estimateFareResponseModel.getPointOfReferenceRadius());
                            bookACarModel.setReturnFare(estimateFareResponseModel.getReturnFare());
                            bookACarModel.setReturnFareDistance(estimateFareResponseModel.getReturnFareDistance());
                            bookACarModel.setReturnFareTime(estimateFareResponseModel.getReturnFareTime());
                        }
                    // The times are in milliseconds, and the cast drops any fraction.
                    bookACarModel.setDriverPickupTime((long) driverTime);
                    bookACarModel.setPickupDestinationTime((long) passengerTime);
                    bookACarModel.setDistanceFare(totalDistanceFare);
                    bookACarModel.setTimeFare(totalTimeFare);

                    bookACarModel.setpFirstName(passengerName);
                    bookACarModel.setpLastName("");
                    bookACarModel.setpEmail(passnegerEmail);
                    // The phone number is the selected spinner text with the typed number appended
                    // directly after it, with no separator.
                    bookACarModel.setpPhone(spnCountryId.getSelectedItem().toString()+passnegerContact);
                    bookACarModel.setAirportBooking(true);
                    bookACarModel.setAirportBookingFlightNumber(flightNumber);
                    bookACarModel.setAirportBookingTimeLogs(airportTimeLogs);
                    /**
                     * save trip distance in preferences
                     */
                    appPreferenceManager.setTripDistance("" + distance);
                    callBookACarApi();
                }
            }
        }
    }

    /**
     * This method is used to format the value with two decimal places
     *
     * @param value = the value which need to be formatted to 2 decimal places
     * @return formatted value
     */
    @Override
    public String formatFigureToTwoPlaces(double value) {
        // Uses the same US pattern as the field: 3.456 gives "03.46" and 123.4 gives "123.40".
        // Values below 10 always get a leading zero.
        DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols(Locale.US);
        otherSymbol.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbol);
        return myFormatter.format(value);
    }

    /**
     * Call Airport Fee API task to get the airport fee.
     */
    public void callAirportFeeApiTask() {
        // First request of the screen. Its result stores the airport fee and then requests the
        // fare estimate.
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getAirportFeeApiTask(activity, new AirportFeeApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * This is call Ride now service used for send all data to webservice
     */
    private void callBookACarApi() {
        // The socket is started after the booking request is sent. BookACarApiResult disconnects
        // it when the reply is an error or does not parse.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * This is call PromoCodeAPIResult for get discount details
     *
     * @param promoCodeModel contains Promo code data.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        // Reuses the bookACarApiCallAsyncTask field for the promo request, so that field holds
        // whichever of the two requests was started last.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * This method is used to send Booking request to the driver.
     */
    private void sendPassengerBookingBroadcast() {
        // Packs the pickup into a DriverLocationModel with -1.0 as the driver coordinates and
        // status "new", and sends it as a JSON extra on the named broadcast action.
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
     * This method is used to send broadcast that request is in progress and keep waiting for response
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * This is call showDialog for show some information to the user
     *
     * @param message    = Used for display message
     * @param action     = Used for set value Success to Verify or some other
     * @param cancelable = Used for set value that dialog is cancelable or not
     */
    private void showDialog(String message, String action, boolean cancelable) {
        // The action string comes back through DialogDelegate. "success" closes the screen, and an
        // empty action does nothing.
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * This is call showDialog for show some information to the user
     *
     * @param message    = Used for display message
     * @param cancelable = Used for set value that dialog is cancelable or not
     * @param okMsg      = Used for set Ok message
     * @param cancelMsg  = Used for set cancel message
     * @param okListener = Used for set listener for ok message
     */
    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers change nothing. A missing coordinate in the result defaults to 0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    this.setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));
                    break;
                case 1243:
                    this.setPickup(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
                    break;
                // Request code used by rechargeNowClickListener. Returning from a top-up refetches
                // the balance.
                case AppConstants.LOW_CREDIT_UPDATE:
                    creditApiCall();
                    break;
            }
        }
    }

    /**
     * This Method is used to Call PassengerRatingApiResult for set credit api response to text view
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);

    }
    /**
     * Call Car Fare API task to fetch the CarTypesList data.
     */
    public void callCarFareApiTask() {
        // On a non-empty reply, CarFareApiCallResult caches the car types and restarts the
        // fee-then-estimate chain.
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Show dialog for confirmation of Action
     *
     * @param cancelable = not used, the dialog is always cancelable
     */
    private void showDialog(boolean cancelable) {
        // The Yes button goes to okListener, which books directly without running validateFields.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();
    }

    /**
     * Show Dialog for handle error case when fare fetching response is not received or error in response
     * Provide options to retry or go back to previous screen.
     */
    private void showDialog() {
        // Not cancelable, so the user must choose Retry, which requests the estimate again, or Go
        // back, which leaves the screen.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * Dismiss Dialog if currently showing
     */
    private void dismissDialog() {
        // Dismisses only the dialog in twoButtonActionDialog, which is the last one created.
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing())
            twoButtonActionDialog.dismiss();
    }

    /**
     * This method is called when clicked on add to pin favourite Button
     *
     * @param addLocationModel = Used to get Model from Dialog
     */
    public void addLocation(AddLocationModel addLocationModel) {
        // Public entry point that sends the add request for the given model. The result is applied
        // to pickup or destination according to isSource.
        AddLocationApiTask(addLocationModel);
    }

    /**
     * Call Add Location API task to add Location to the favourites
     *
     * @param addLocationModel = Used for send data to webservice
     */
    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * This Method is used to Call deleteLocationsApiResult for remove pin from current location
     *
     * @param favouriteLocationId = Used to get Remove id of location in webservice
     */
    private void deleteLocationsApiCall(String favouriteLocationId, String action) {
        // The action string ("source" or anything else) tells deleteLocationsApiResult which row
        // to reset.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, favouriteLocationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * This call is used for set destination lat and long to geo fencing API
     *
     * @param latitude  = Destination latitude
     * @param longitude = Destination longitude value
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude) {
        // Nothing is sent if either coordinate is exactly 0; both must be non-zero.
        if (latitude != 0 && longitude != 0) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel, new DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even when the user simply goes back, so the caller cannot tell a back
        // press from a booking by the result code.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * This method display booking is sent to driver successfully.
     */
    private void bookingSuccess() {
        // Reached from DialogDelegate once the success dialog returns its "success" action.
        setResult(RESULT_OK);
        finish();
    }
    private void setCountryCodeToSpinner() {
        // The same array is searched by the self checkbox, so spinner positions match countryList
        // indexes.
        countryList = getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter adapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(adapter);
    }
    /**
     * For client-side validations for name, telephone number and email address.
     *
     * @return = returns true or false
     */
    private boolean validateFields() {
        // The checks run in order, and the first failure shows its message and stops. Only a
        // passenger who passes all of them returns true.
        boolean isValidate = false;
        passengerName = etPassengerName.getText().toString().trim();
        passnegerContact = etPassengerContact.getText().toString().trim();
        passnegerEmail = etPassengerEmail.getText().toString().trim();

            ValidationRule validationRule = new ValidationRule();

            if (passengerName.equalsIgnoreCase("")) {
                showDialog(activity.getResources().getString(R.string.msg_first_name_p), "", true);
            } else if (!validationRule.isValidFullName(passengerName)) {
                showDialog(activity.getResources().getString(R.string.invalid_name_p), "", true);
            } else if (passnegerContact.equalsIgnoreCase("")) {
                showDialog(activity.getResources().getString(R.string.msg_mobile_p), "", true);
            } else if (passnegerContact.length() < 7) {
                showDialog(activity.getResources().getString(R.string.invalid_mobile_p), "", true);
            } else if (passnegerEmail.equalsIgnoreCase("")) {
                showDialog(activity.getResources().getString(R.string.msg_email_p), "", true);
            } else if (!validationRule.isValidEmail(passnegerEmail)) {
                showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
            } else if (passnegerEmail.contains(" ")) {
                showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
            } else {
                isValidate = true;
            }

        return isValidate;
    }

    /**
     * This Method is used to Call API to get Estimate Fare for booking request
     */
    private void callEstimateFareApi() {
        EstimateFareModel estimateFareModel = new EstimateFareModel();
        estimateFareModel.setsLongitude(pickUpLongitude);
        estimateFareModel.setsLatitude(pickUpLatitude);
        estimateFareModel.setdLatitude(destinationLat);
        estimateFareModel.setdLongitude(destinationLong);
        estimateFareModel.setCarTypeId(carId);
        // The promo text is sent as typed, so the server's estimate can include the code even
        // before it is applied here.
        estimateFareModel.setPromoCode(etPromoCode.getText().toString());
        estimateFareModel.setBookingType("3");
        // The airport time is sent only when it is non-empty.
        if(!TextUtils.isEmpty(airportTimeLogs)){
            estimateFareModel.setAirportBookingTimeLogs(airportTimeLogs);
        }
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new  EstimateFareApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }
    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            // A reply that does not parse leaves the previous estimate and the charges label
            // unchanged.
            EstimateFareResponseModel messageModel = responseParser.getEstimateResponse(response);
            if (messageModel != null) {
                estimateFareResponseModel = messageModel;
                initializeFare(messageModel);
            }
        }
    }
    /**
     * This Method is used to set the fare values from the Estimate Fare response and show the charges
     */
    private void initializeFare(EstimateFareResponseModel estimateFareResponseModel) {
        // The server's figures replace the local ones. Charges becomes the shown and booked
        // amount, and total becomes the restore value for promo removal.
        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getCharges();
        totalFareWitoutPromocode =estimateFareResponseModel.getTotal();
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
    }
    /**
     * CarFareApiCallResult = parse car type list,  carFareApiCallAsyncTask response and save in shared preferences
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            // A null or empty car type list shows the retry dialog. Otherwise the raw reply is
            // cached for fareCalculator and the fee chain restarts.
            ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(response);
            if (fareDetailModel != null) {
                if (fareDetailModel != null && fareDetailModel.size() == 0) {
                    showDialog();
                } else {
                    appPreferenceManager.setCarTypeData(response);
                    callAirportFeeApiTask();

                }
            } else {
                showDialog();
            }
        }
    }

    /**
     * onSelfSelectListener = fills or clears the passenger details with the logged in user's data
     */
    private class onSelfSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A toggle: the first click fills the passenger fields from the logged-in user, and
            // the next click clears them.
            if (isSelfSelected) {
                isSelfSelected = false;
                etPassengerContact.setText("");
                etPassengerEmail.setText("");
                etPassengerName.setText("");
            } else {
                isSelfSelected = true;
                etPassengerName.setText(userModel.getFullName());
                etPassengerEmail.setText(userModel.getEmail());
                // Every occurrence of the country code is removed from the stored phone. For
                // example, code "+1" with phone "+15551234" becomes "5551234".
                etPassengerContact.setText(userModel.getPhoneNo().replace(userModel.getPhoneNoCode(),""));
                // The loop does not stop at a match, so if the code appears more than once the
                // last match is selected.
                for (int i = 0; i < countryList.length; i++) {
                   if (countryList[i].equalsIgnoreCase(userModel.getPhoneNoCode())) {
                        spnCountryId.setSelection(i);
                    }
                }
            }
            chkSelf.setSelected(isSelfSelected);
        }
    }

    /**
     * PassengerRatingApiResult = used to show wallet balance of passenger
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            // The reply is parsed twice. The check needs both the Gson parse and responseParser to
            // give a non-null model.
            CreditModel creditModel = new Gson().fromJson(response, CreditModel.class);
            if (creditModel != null && responseParser.getCreditBalanceModel(response) != null) {
                // Rounds up: a credit of 12.2 is stored and shown as 13. The broadcast then tells
                // other listeners that credit has changed.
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

    /**
     * retryListener = perform operation when retry functionality is done
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismissDialog();
            // Closes the error dialog and repeats the estimate request.
            callEstimateFareApi();
        }
    }

    /**
     * goBackListener = Used for back to previous screen
     */
    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismissDialog();
            onBackPressed();
        }
    }

    /**
     * okListener = used when click on ok button and book a taxi.
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismissDialog();
            // Sends the already built bookACarModel again without checking the fields.
            callBookACarApi();
        }
    }

    /**
     * rechargeNowClickListener = opens the credit top up screen
     */
    private class rechargeNowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The result returns under LOW_CREDIT_UPDATE, which onActivityResult handles by
            // refetching the balance.
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent, AppConstants.LOW_CREDIT_UPDATE);
            dismissDialog();
        }
    }

    /**
     * cancelDialogListener = performed cancel operation
     */
    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing())
                twoButtonActionDialog.dismiss();
        }
    }

    /**
     * AirportFeeApiCallResult = saves the airport fee and fetches the estimated fare
     */
    private class AirportFeeApiCallResult implements ApiCallAsyncTaskDelegate{
        @Override
        public void apiCallResult(String response) {
            // If the reply does not parse, no estimate is requested and airportFee stays as it
            // was.
            AirportFeeModel airportFeeModel = responseParser.getAirportFeeModel(response);
            if(airportFeeModel!=null){
                airportFee = airportFeeModel.getAirportFees();
                callEstimateFareApi();
            }
        }
    }
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            Gson gson = new Gson();
            // A null reply does nothing. A reply type other than the two handled here also leaves
            // the socket connected and shows nothing.
            if (response != null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(response);
                if (messageModel == null || messageModel.getType() == null) {
                    // Error replies (and empty ones) parse to null.
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    // The tour id is kept both in the static holder and in preferences. The dialog
                    // is not cancelable, so the user must press OK, which finishes the screen.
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

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            // Only the "success" action closes the screen. An empty action from the error and
            // validation dialogs just dismisses them.
            if (message.trim().equalsIgnoreCase("success")) {
                bookingSuccess();
            }
        }
    }

    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            Gson gson = new Gson();
            if (response != null && activity != null) {
                // A reply whose promo code is null counts as invalid. It shows a toast and clears
                // the text, which the watcher leaves empty.
                PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(response, PromoCodeResponseModel.class);
                if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {

                    promoCodeResponseModel = promoCodeTempModel;
                    rltApplyPromoCode.setVisibility(View.GONE);
                    rltPromoCodeApplied.setVisibility(View.VISIBLE);
                    txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
                    DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols(Locale.US);
                    otherSymbol.setDecimalSeparator('.');
                    // The "0" pattern shows the discount as a whole number.
                    DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbol);
                    String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());
                    if (promoCodeTempModel.getMode() == 2) {    // for fixed amount
                        // Fixed mode: the discount is cut to an int first. A fare of 24.5 with a
                        // discount of 5 gives 19.5, which is rounded up to 20.
                        discountAmount = (int) promoCodeTempModel.getDiscount();
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
                    } else {    // for percentage value
                        // Percentage mode uses integer division. A fare of 33 at 15% gives 495 /
                        // 100 = 4, not 4.95, so 33 - 4 = 29.
                        discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
                    }
                    // if discount is more then total fare then set it to 0
                    if (totalFareWithDiscount < 0)
                        totalFareWithDiscount = 0;

                    // Only the label is refreshed; no new estimate is requested after applying the
                    // code.
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));

                } else {
                    Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                    etPromoCode.setText("");
                }
            }
        }
    }

    /**
     * This method is used to find the estimated charges between source and destination
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            Gson gson = new Gson();
            try {
                // A reply that does not parse, or has empty rows or elements, throws inside this
                // try and is dropped with no message.
                DistanceResponseModel distanceResponseModel = gson.fromJson(response, DistanceResponseModel.class);
                if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else if ((distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() == null) || distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    // All elements of the first row are summed. Seconds become milliseconds and
                    // metres become kilometres; for example, 2500 m and 300 s add 2.5 km and
                    // 300000 ms.
                    for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {
                        double distanceInMts = distanceResponseModel.getRows().get(0).getElements().get(i).getDistance().getValue();
                        double timeInSec = distanceResponseModel.getRows().get(0).getElements().get(i).getDuration().getValue();

                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            driverTime = driverTime + (timeInSec * 1000);
                            distanceDriver = distanceDriver + (distanceInMts / 1000);
                        } else {
                            distanceInKM = distanceInKM + distanceInMts / 1000;
                            passengerTime = passengerTime + timeInSec * 1000;
                        }
                    }
                    if (distanceStatus.equalsIgnoreCase("continue")) {
                        // The second leg is requested only when all four coordinates exist. The
                        // status flips to "stop" after the request starts, which is safe because
                        // the reply arrives in a later callback.
                        if (pickUpLatitude != null && pickUpLongitude != null && destinationLat != null && destinationLong != null)
                            calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
                        distanceStatus = "stop";
                    } else {
                        calculateFare();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * ApplyPromoCodeClickListener = Used to apply promocode which is given by user
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Whitespace-only input counts as empty and shows the toast instead of calling the
            // server.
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

    /**
     * BookingConfirmOnClickListener Used to book taxi from source to destination when click on confirm button
     */
    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    /**
     * RemovePromoCodeClickListener is used to remove promo code.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing the text also clears the promo that callEstimateFareApi sends.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            discountAmount = 0;
            // The charges label shows the restored fare at once, before the new estimate arrives
            // and overwrites it.
            totalFareWithDiscount = totalFareWitoutPromocode;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
            // The stars are reset from the current favourite ids: a non-empty id gives a filled
            // star.
            ibtnDestination.setImageResource(destinationLocationId != null && destinationLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
            txtDestinationValue.setHint(R.string.dest_enter_req);
            callEstimateFareApi();
        }
    }

    /**
     * OnCashSelected = Used when cash option selected
     */
    private class OnCashSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The radios are toggled by hand, so the checked state and paymentModeSelected always
            // change together.
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            paymentModeSelected = 1;
        }
    }

    /**
     * OnCreditsSelected = Used when Credit option selected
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
     * PickupSelectListener is used to show map for pickup source
     */
    private class PickupSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A null pickup falls back to 0,0. The picker result comes back under request code
            // 1243, which setPickup handles.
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
     * BackPressedListener = Used to close this screen
     */
    private class BackPressedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes with RESULT_OK, the same result as onBackPressed.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * DestinationSelectListener is used to show map for destination source
     */
    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            //Setting the destination lat long for dragging the map to selected lat long
            currentLat = destinationLat;
            currentLong = destinationLong;
            if ((currentLat == null) || (currentLat == 0 && currentLong == 0)) {
                currentLat = pickUpLatitude;
                currentLong = pickUpLongitude;
            }
            // The picker opens only with a usable centre: for example, with no destination and a
            // pickup at 0,0 the click does nothing.
            if (currentLat != null && currentLong != null && (currentLat !=0 || currentLong!= 0)) {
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
     * AddLocationApiCallResult = marks the added source or destination as favourite
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            // A reply that does not parse leaves the star and label unchanged. The row is picked
            // by isSource, which the listener set before opening the dialog.
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(response);
            if (addLocationResponseModel != null) {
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

    /**
     * addSourceLocationListener = add location to source
     */
    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With an id, the click removes the favourite. Otherwise it prepares a model from the
            // pickup and opens the add dialog, which can call addLocation.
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
     * addDestinationLocationListener - add favorite location to destination
     */
    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The same toggle for the destination, using destinationAddress and the destination
            // coordinates.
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
     * DestinationGeoFencingApiCallResult = validates the destination and fetches the estimated fare
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            // Both SUCCESS branches request an estimate and mark the destination valid;
            // isFirstTime only records that the first success has happened.
            MessageModel messageModel = (new Gson()).fromJson(response, MessageModel.class);
            if (messageModel != null) {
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
                    // Business errors show the first message. Any non-SUCCESS type marks the
                    // destination invalid.
                    if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))
                        showDialog(messageModel.getMessages()[0], "", true);
                    isValidDestination = false;
                }
            }
        }
    }

    /**
     * deleteLocationsApiResult = Used to remove selected location
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String response) {
            // On a parsed reply, the first message is shown, the id is cleared, the star is
            // emptied and the plain place text replaces the favourite nickname.
            MessageModel messageModel = responseParser.getSuccessModel(response);
            if (messageModel != null) {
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

}
