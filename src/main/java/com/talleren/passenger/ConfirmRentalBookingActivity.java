/*
 * Confirms a rental booking: it reads the pickup, car type, rental package, fare and
 * favourite-location details from the launching intent, shows them, and lets the passenger choose
 * a payment mode, apply or remove a promo code, mark or unmark favourite places and submit.
 * Network work goes through AsyncTaskForRequest tasks, and their replies come back to inner
 * callback classes that write into the activity's fields. The fare estimate is two chained route
 * requests, driver to pickup and then pickup to destination. Their distances and times add up in
 * shared fields until calculateFare prices them with the car-type parameters fetched in onCreate.
 * bookCar builds the booking request from those same fields, and a successful reply stores the
 * tour id, broadcasts the new booking and finishes with RESULT_OK.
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
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.AppConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This activity shows the confirm ride screen
 */
public class ConfirmRentalBookingActivity extends AbstractFragmentActivity {
    private Double receiverLng, receiverLat;
    private TextView txtCarType, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination, txtDestinationValue, txtEstimatedCharges,
            txtPromoCode, txtWalletBalance, txtPromoCodeValue, txtPromoCodeDiscount;
    private TextView txtPkgDes, txtAddTime, txtAddCharge, txtPkgDesVal, txtAddTimeVal, txtAddChargeVal;
    private ImageView imgCarType, imgRemovePromoCode;
    private Button btnConfirm, btnApplyPromoCode;
    private RadioButton rbtnWallet, rbtnCash;
    private Activity activity;
    /**
     * Boxed so null can be checked. driverLat and driverLng start at 0.0 and are only changed by
     * getIntentData, and the first route leg starts from them.
     */
    private Double pickUpLatitude, pickUpLongitude, destinationLat, destinationLong, driverLat = 0.0, driverLng = 0.0;
    /**
     * Route totals in kilometres: distanceDriver for the driver-to-pickup leg and distanceInKM for
     * the pickup-to-destination leg. RouteCalculateApiCallResult adds to both, and
     * calculateEstimatedCharges resets them.
     */
    private double distanceDriver = 0, driverDestLat, driverDestLng, distanceInKM, durationInMinute;
    private String carId, pickUpPlace, destinationPlace, destinationAddress;
    private RelativeLayout rltApplyPromoCode;
    private EditText etPromoCode;
    private RelativeLayout rltPromoCodeApplied;
    /**
     * 1 means cash and 0 means wallet. bookCar uses it to choose which balance check applies and
     * sends it as the payment type. It starts at 1 to match the cash button checked in setData.
     */
    private int paymentModeSelected = 1;
    private TwoButtonActionDialog twoButtonActionDialog;
    private ImageButton ibtnDestination, ibtnPickup;
    /**
     * Car-type parameters are filled by fareCalculator from the cached fare list, and
     * calculateFare adds additionalChargePercent and subtracts discountPercent as flat amounts.
     * totalFareWithDiscount is the figure shown and booked; totalFareWitoutPromocode keeps the
     * fare before any promo code so removing a code can restore it.
     */
    private double baseFare, perMileFare, perMinFare, minimumFare, discountPercent, additionalChargePercent,
            discountAmount = 0.0, totalFare, totalFareWithDiscount, totalFareWitoutPromocode;
    /**
     * Tells RouteCalculateApiCallResult which leg a reply belongs to: "continue" while the
     * driver-to-pickup reply is awaited, "stop" for the pickup-to-destination reply.
     */
    private String distanceStatus = "continue";
    private boolean isSource = true;
    private LinearLayout lnLayoutDestination;
    /**
     * Leg durations are in milliseconds, converted from the seconds in each route reply.
     * totalTimeFare and totalDistanceFare keep the last computed fares, and bookCar sends them
     * with the request.
     */
    private double driverTime = 0.0, passengerTime = 0.0, totalTimeFare = 0.0,
            totalDistanceFare = 0.0;
    private Bundle bundle;
    private DecimalFormat decimalFormat;
    /**
     * Whole-number credit: the fraction is dropped both when it is read from preferences and when
     * the credit API replies.
     */
    private int walletBalance;
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute, bookACarApiCallAsyncTask;
    private int minimumCashCharge;
    /**
     * Non-null only while a promo code is applied; bookCar sends its id when one is present.
     */
    private PromoCodeResponseModel promoCodeResponseModel;
    private boolean isDriverEngaged = false;
    private long eta;
    /**
     * Ids of favourite locations. Null or empty means the place is not a favourite, and the star
     * listeners use this to choose between adding and deleting.
     */
    private String pickupLocationId, destinationLocationId;
    private Double cancellationCharge;
    private String pickLocationJson, destLocationJson;
    private AddLocationModel addLocationModel;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    /**
     * isFirstTime decides whether a successful geofencing reply fetches car fares or recalculates
     * the charges; isValidDestination records the result of that check.
     */
    private boolean isFirstTime = true;
    private boolean isValidDestination = true;
    /**
     * Built by bookCar and sent by callBookACarApi; okListener sends the same object again without
     * rebuilding it.
     */
    private RentalBookingRequestModel bookACarModel;
    /**
     * Rental time logs, fare id and the display pick-up time come from the intent; the first two
     * go into the booking request unchanged.
     */
    private String rentalTimeLogs;
    private String rentalFareId;
    private String displayPickUpTime;
    private View view;
    /**
     * rentalPackageJson holds the package shown in the rental fare row; rentalCharges seeds the
     * fare before any route is calculated.
     */
    private String rentalPackageJson,rentalCharges;
    private RelativeLayout rltLayoutRentalFare;
    /**
     * Start point handed to the map picker by the select listeners, which overwrite it on each
     * tap.
     */
    private Double currentLat, currentLong;

    /**
     * activity must be set before initUI, which reads resources through it. initUI runs before
     * setListeners and setData so the views exist. getIntentData runs before setData because
     * setData reads carId, the place names and the JSON extras. The car-fare request comes last;
     * its reply caches the fare list and loads the car-type parameters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_rental_booking);
        activity = this;
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US symbols keep '.' as the decimal separator on any device locale, and the
        // pattern pads to two integer digits, so 5.2 prints as 05.20.
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        callCarFareApiTask();
    }

    /**
     * set all the click listeners to the views
     */
    private void setListeners() {
        // The destination row, its label and its value all open the map picker with request code
        // 1234.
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
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Calling setText here fires this watcher again, but the new text is already upper
            // case, so the check ends the loop; the cursor is then moved to the end. Typing "ab"
            // becomes "AB" with the cursor after B.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String promoText = s.toString();
                if (!promoText.equals(promoText.toUpperCase())) {
                    etPromoCode.setText(s.toString().toUpperCase());
                    etPromoCode.setSelection(promoText.length());
                }
            }
        });
        // ibtnLeft belongs to the base activity; its listener finishes with RESULT_OK, the same
        // result onBackPressed sets.
        ibtnLeft.setOnClickListener(new BackPressedListener());
    }

    /**
     * set the data to the views
     */
    private void setData() {
        // carId must be non-null here. Only "1", "2" and "3", ignoring surrounding spaces, change
        // the car image and label; any other id leaves the layout's defaults.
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
        // The destination row first shows the pick-up time passed in the intent; a favourite
        // destination JSON below or a later setDestination replaces it.
        txtDestinationValue.setText(displayPickUpTime);
        if (appPreferenceManager.getCreditBalance() != null && !(appPreferenceManager.getCreditBalance().equalsIgnoreCase(""))) {
            // The stored balance is a decimal string cast down to an int, so "12.9" gives 12; a
            // missing or empty value gives 0.
            int tempBal = (int) (Double.parseDouble(appPreferenceManager.getCreditBalance()));
            walletBalance = tempBal;

        } else {
            walletBalance = 0;
        }
        // A favourite pickup replaces the plain address with the bold nickname above the address,
        // fills the star and keeps the id, so the star button deletes rather than adds.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" +
                            addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()
            ));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }
        // Same handling for a favourite destination, which replaces the pick-up time shown in that
        // row.
        if (destLocationJson != null && destLocationJson.length() > 0) {
            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" +
                            addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()
            ));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }
        txtWalletBalance.setVisibility(View.VISIBLE);
        // The label shows the whole-number balance read above; PassengerRatingApiResult updates it
        // when the credit API replies.
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
        txtEstimatedCharges.setVisibility(View.GONE);
        // Cash is checked to match the default paymentModeSelected of 1.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);

        // The rental fare row is shown whenever package JSON is present, even if parsing fails;
        // the details are only filled when parsing returns a model.
        if(!TextUtils.isEmpty(rentalPackageJson)){
            rltLayoutRentalFare.setVisibility(View.VISIBLE);
            RentalPackageDetailResponseModel packageDetailResponseModel = responseParser.getRentalPackageDetailResponseModel(rentalPackageJson);
            if(packageDetailResponseModel != null){
                rltLayoutRentalFare.setVisibility(View.VISIBLE);
                setPackageDetails(packageDetailResponseModel);
            }
        }
    }

    /**
     * The description joins the duration text for the rental hours with the formatted kilometre
     * allowance and is left unchanged when either is empty. The package charge and the extra
     * per-kilometre and per-minute charges go through the formatted_fare string.
     * getRentalFareDetails must be non-null.
     */
    private void setPackageDetails(RentalPackageDetailResponseModel packageResponseModel) {
        String rentalHours = packageResponseModel.getRentalFareDetails().getRentalHours();
        String rentalKM = packageResponseModel.getRentalFareDetails().getRentalKilometer();
        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            txtPkgDes.setText(DateUtils.calculateRentalDuration(rentalHours,activity)
                    + "\n" + String.format(activity.getString(R.string.format_hours_km), rentalKM));
        }
        txtPkgDesVal.setText(String.format(activity.getString(R.string.formatted_fare), packageResponseModel.getRentalFareDetails().getRentalCharges()));
        txtAddChargeVal.setText(String.format(activity.getString(R.string.formatted_fare), packageResponseModel.getRentalFareDetails().getRentalAdditionalKilometerCharges()));
        txtAddCharge.setText(R.string.additional_km);
        txtAddTime.setText(R.string.additional_minutes);
        txtAddTimeVal.setText(String.format(activity.getString(R.string.formatted_fare), packageResponseModel.getRentalFareDetails().getRentalAdditionalMinuteCharges()));
    }

    /**
     * get the data passed in the intent
     */
    private void getIntentData() {
        // The extras bundle must be present. A missing pickup or current coordinate string reaches
        // parseDouble as null and throws, so those four extras are required.
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");

        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));

        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);

        // The starting destination comes from the currentLatitude and currentLongitude string
        // extras, not from the pickup or driver keys.
        destinationLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude"));
        destinationLong = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));

        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);

        // destinationAddress and destinationPlace start equal; setDestination keeps them in step,
        // and a favourite destination sets both to the favourite address.
        destinationAddress = destinationPlace = bundle.getString("destinationPlace");
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);
        // For an engaged driver the route starts from the driver's current destination, which
        // replaces the driverLocationLat and driverLocationLng values read above.
        if (isDriverEngaged) {
            eta = bundle.getLong("eta", 0);
            driverLat = bundle.getDouble("driverDestLat", 0.0);
            driverLng = bundle.getDouble("driverDestLng", 0.0);
        }
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
        rentalTimeLogs = bundle.getString("rentalTimeLogs");
        rentalFareId = bundle.getString("rentalFareID");
        displayPickUpTime = bundle.getString("pickUpTime");
        rentalCharges = bundle.getString("rentalCharges");
        rentalPackageJson = bundle.getString("rentalPackageJson");
        // A rental charge becomes both the shown fare and the fare restored when a promo code is
        // removed; "450" sets both to 450.0. A non-numeric value throws, and without it both stay
        // 0.0.
        if(!TextUtils.isEmpty(rentalCharges)){
            totalFareWithDiscount = Double.parseDouble(rentalCharges);
            totalFareWitoutPromocode = totalFareWithDiscount;
        }
    }

    /**
     * initialize the views of this screen
     */
    @Override
    public void initUI() {
        // super.initUI runs first because txtHeader and txtNotificationCount, used at the end, are
        // inherited views.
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
        // The applied-code row starts hidden; PromoCodeAPIResult swaps it with the apply row when
        // a code is accepted.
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
    }

    /**
     * calculate the fare, based on the car type and static data available in the app
     */
    private void fareCalculator() {
        // Reads the fare list cached by CarFareApiCallResult rather than the reply, so it must run
        // after setCarTypeData. Each entry whose car type id matches carId, ignoring case,
        // overwrites the fare fields, so with duplicates the last one wins; with no match the
        // fields keep their old values.
        ArrayList<FareDetailModel> fareDetailModel;
        String json = appPreferenceManager.getCarTypeData();
        fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel != null && fareDetailModel.size() != 0) {
            for (FareDetailModel carTypeModel : fareDetailModel) {
                if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
                    // baseFare and minimumFare are both taken from the minimum fare; calculateFare
                    // uses baseFare as its floor.
                    baseFare = carTypeModel.getMinimumFare();
                    perMileFare = carTypeModel.getPerKmFare();
                    perMinFare = carTypeModel.getPerMinuteFare();
                    minimumFare = carTypeModel.getMinimumFare();
                    cancellationCharge = carTypeModel.getCancellationCharges();
                    // Truncated to an int, so 19.99 becomes 19; bookCar compares it with the
                    // wallet balance for cash bookings.
                    minimumCashCharge = (int) carTypeModel.getMinimumCashCharge();
                    additionalChargePercent = carTypeModel.getAdditionalCharges();
                    discountPercent = carTypeModel.getDiscount();
                    Logger.debug(carTypeModel.getBaseFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());
                }
            }
        }
    }

    /**
     * set the pickup location and recalculate the charges
     *
     * @param lat     pickup latitude
     * @param lng     pickup longitude
     * @param address pickup address
     */
    public void setPickup(final Double lat, final Double lng,
                          String address) {
        // A new pickup changes both legs, so the estimate is hidden and both route requests run
        // again.
        pickUpLatitude = lat;
        pickUpLongitude = lng;
        pickUpPlace = address;
        txtPickupValue.setText(pickUpPlace);
        txtEstimatedCharges.setVisibility(View.GONE);
        calculateEstimatedCharges();
    }

    /**
     * set the destination location and recalculate the charges
     *
     * @param lat          destination latitude
     * @param lng          destination longitude
     * @param address      destination address
     * @param locationJson favourite location json, if the destination is a favourite place
     */
    public void setDestination(final Double lat, final Double lng,
                               final String address, final String locationJson) {
        // Both address fields take the picked address, and the star and id are cleared first, so a
        // non-favourite pick drops any earlier favourite; a favourite JSON then sets them again.
        destinationLat = lat;
        destinationLong = lng;
        destinationPlace = address;
        destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);
        txtEstimatedCharges.setVisibility(View.GONE);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        if (locationJson != null && locationJson.length() > 0) {
            Gson gson = new Gson();
            FavouriteLocationModel favouriteLocationModel = gson.fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" +
                            favouriteLocationModel.getFavouriteNickname() + "</B><br>" + favouriteLocationModel.getFavouriteAddress()
            ));
            destinationAddress = favouriteLocationModel.getFavouriteAddress();
            destinationPlace = favouriteLocationModel.getFavouriteAddress();
        }
        calculateEstimatedCharges();
    }

    /**
     * reset the route values and call the google api for fare calculation, starting with the driver to pickup route
     */
    private void calculateEstimatedCharges() {

        // Every accumulator is zeroed and the status set to "continue" before the first request,
        // because RouteCalculateApiCallResult adds to these fields and uses the status to tell the
        // legs apart.
        totalFare = 0.0;
        distanceInKM = 0.0;
        durationInMinute = 0.0;
        driverTime = 0.0;
        passengerTime = 0.0;
        distanceInKM = 0;
        distanceDriver = 0;
        totalFare = 0;
        distanceStatus = "continue";
        // The first leg runs from the driver position, 0.0, 0.0 when the intent gave none, to the
        // pickup; its reply starts the second leg.
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    /**
     * @param calcRouteSrcLat  Source latitude
     * @param calcRouteSrcLng  Source long
     * @param calcRouteDestLat Destination lat
     * @param calcRouteDestLng Destination long
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        // The fare fields are zeroed on each leg, so until calculateFare runs after the second
        // reply the shown and booked fare is 0.0.
        totalFare = 0.0;
        totalFareWithDiscount = 0.0;

        // Each reply goes to a new RouteCalculateApiCallResult, and only the latest task is kept
        // in apiCallAsyncTaskCalculateRoute.
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(
                calcRouteSrcLat,
                calcRouteSrcLng,
                calcRouteDestLat,
                calcRouteDestLng,
                activity, new ConfirmRentalBookingActivity.RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);

    }

    /**
     * calculate the fare as per the fare parameters
     */
    private void calculateFare() {
        // The distance fare covers both legs: a 3 km driver leg plus a 12 km trip at 1.5 per km
        // gives 22.5.
        totalDistanceFare = (distanceInKM + distanceDriver) * perMileFare;
        // Times are in milliseconds, so dividing by 1000 and by 60 gives minutes: 300000 ms plus
        // 900000 ms is 20 minutes, which at 2 per minute gives 40.
        totalTimeFare = ((driverTime + passengerTime) / 1000) / 60 * perMinFare;
        // Both amounts are applied equally to the distance and time fares, so they never change
        // which of the two is larger.
        totalDistanceFare = totalDistanceFare + additionalChargePercent;
        totalDistanceFare = totalDistanceFare - discountPercent;

        totalTimeFare = totalTimeFare + additionalChargePercent;
        totalTimeFare = totalTimeFare - discountPercent;

        // The larger fare is taken: 22.5 against 40 gives 40.
        if (totalDistanceFare > totalTimeFare) {
            totalFareWithDiscount = totalDistanceFare;

        } else {
            totalFareWithDiscount = totalTimeFare;

        }


        // baseFare is the floor: with a base of 50, the 40 above becomes 50.
        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;

        }
        // Rounded through CommonUtils before being saved as the fare without a promo code.
        totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);
        // The rounded fare is stored before the promo code is subtracted, so removing a code can
        // restore it. Until this method has run once, it holds the rental charge from the intent, if any.
        totalFareWitoutPromocode = totalFareWithDiscount;
        // applying promo code discount
        if (discountAmount > 0) {
            // discountAmount holds the figure computed when the code was accepted, so a
            // recalculation after a route change subtracts that same amount instead of working out
            // the percentage again.
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }
        // the final amount never goes below 0
        if (totalFareWithDiscount < 0) {
            totalFareWithDiscount = 0;
        }
        // Only the label text is updated; its visibility is left as it is.
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " +
                activity.getResources().getString(R.string.currency_name) +
                CommonUtils.getInstance()
                        .getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
    }

    /**
     * call the api to get credit balance of passenger
     */
    @Override
    public void onResume() {
        // Credit is fetched on every resume, so the wallet label and the balance checks in bookCar
        // follow recharges made on other screens.
        super.onResume();
        creditApiCall();

    }

    /*
    check if the balance is sufficient to book a car, else suggest him to select a cash payment or recharge wallet
     */
    private void bookCar() {

        // Checks run in order. The network comes first. Wallet mode then compares the whole-number
        // balance with the fare, so a balance of 12 against a fare of 40 prompts a recharge. Cash
        // mode requires a balance of at least minimumCashCharge. The request is only built and
        // sent when every check passes.
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        } else if (walletBalance < totalFareWithDiscount && paymentModeSelected == 0) {
            showActionDialog(getString(R.string.recharge_msg), true, getString(R.string.rechrage_now), getString(R.string.cancel),
                    new ConfirmRentalBookingActivity.rechargeNowClickListener(), new ConfirmRentalBookingActivity.cancelDialogListener());
        } else if (walletBalance < minimumCashCharge && paymentModeSelected == 1) {
            // The word minimumamount in the message is replaced with the currency name followed by
            // the charge, for example a charge of 20.
            showActionDialog(getString(R.string.minimum_amount_msg).replace("minimumamount", activity.getString(R.string.currency_name) + minimumCashCharge), true, getString(R.string.rechrage_now), getString(R.string.cancel),
                    new ConfirmRentalBookingActivity.rechargeNowClickListener(), new ConfirmRentalBookingActivity.cancelDialogListener());
        } else {

            // The request carries no destination: the coordinates become 0.0 and the address
            // empty. These fields stay cleared afterwards, so the destination star and map picker
            // see the cleared values.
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
            // A promo code is flagged only when the accepted code has an id.
            if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) {
                bookACarModel.setPromoCodeApplied(true);
                bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
            }
            bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
            bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
            String distance = "";
            try {
                // Charges and total both carry the rounded fare after any promo discount. An
                // exception in this block is caught and ignored, so distance can stay an empty
                // string for both the request and the stored trip distance.
                bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));

                // distance keeps the pickup-to-destination distance, and that is the value stored
                // as the trip distance below.
                distance = formatFigureToTwoPlaces(distanceInKM);
                bookACarModel.setDistance("" + distance);


                // The driver leg is formatted the same way, so 2.5 km becomes 02.50.
                bookACarModel.setDriverToPickupDistance(formatFigureToTwoPlaces((double) distanceDriver));
            } catch (Exception ex) {

            }
            // Leg times are sent in milliseconds, cut down to long.
            bookACarModel.setDriverPickupTime((long) driverTime);
            bookACarModel.setPickupDestinationTime((long) passengerTime);

            bookACarModel.setDistanceFare(totalDistanceFare);
            bookACarModel.setTimeFare(totalTimeFare);

            // Marks the request as a rental and attaches the fare id and time logs from the
            // intent.
            bookACarModel.setRental(true);
            bookACarModel.setRentalFareId(rentalFareId);
            bookACarModel.setRentalTimeLogs(rentalTimeLogs);

            // The trip distance is saved before the request is sent, so it is stored whatever the
            // booking reply is.
            appPreferenceManager.setTripDistance("" + distance);
            callBookACarApi();
        }
    }

    /**
     * Format the distance into 2 numeric digits after the point(.)
     *
     * @param distance value to format
     */
    @Override
    public String formatFigureToTwoPlaces(double distance) {
        // The pattern gives at least two integer digits and exactly two decimals with '.' as
        // separator: 5.2 gives 05.20 and 123.456 gives 123.46.
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        return myFormatter.format(distance);
    }

    /**
     * call the api to book a car with all passenger and destination details
     */
    private void callBookACarApi() {
        // BookACarApiResult handles the reply. The socket is set up right after the request
        // starts, and error replies disconnect it.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getRentalBookACarApiTask(bookACarModel, activity, new ConfirmRentalBookingActivity.BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * check if a promo code exists or not
     *
     * @param promoCodeModel promo code to check
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        // Kept in bookACarApiCallAsyncTask, the same field the booking call uses, so that field
        // holds whichever task started last; the socket is set up here too.
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new ConfirmRentalBookingActivity.PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * send the broadcast that a passenger has booked a car
     */
    private void sendPassengerBookingBroadcast() {
        // The broadcast carries a JSON DriverLocationModel with the pickup as source coordinates,
        // driver coordinates of -1.0 and status "new".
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
     * send the broadcast that a passenger has booked a car and request is in progress
     */
    private void sendPassengerRequestInProgressBroadcast() {
        // An action-only broadcast with no extras.
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * The action string goes to the dialog together with a DialogDelegate, which finishes the
     * booking when it gets back "success".
     */
    private void showDialog(String message, final String action, final boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new ConfirmRentalBookingActivity.DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * show an alert with two action buttons to the passenger
     *
     * @param message        message to show
     * @param cancelable     whether the dialog can be cancelled
     * @param okMsg          text of the ok button
     * @param cancelMsg      text of the cancel button
     * @param okListener     listener of the ok button
     * @param cancelListener listener of the cancel button
     */
    private void showActionDialog(String message, boolean cancelable, String
            okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // Each call replaces twoButtonActionDialog, the dialog that dismissDialog and
        // cancelDialogListener close.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    /*
    handle the results of the location selection and recharge screens
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled. 1234 and 1243 are the request codes of the
        // destination and pickup map pickers, and missing coordinates default to 0. A finished
        // recharge refreshes the balance.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    setDestination(data.getDoubleExtra("latitude", 0),
                            data.getDoubleExtra("longitude", 0),
                            data.getStringExtra("ADDRESS"),
                            data.getStringExtra("DestLocationJson"));
                    break;
                case 1243:
                    setPickup(data.getDoubleExtra("latitude", 0),
                            data.getDoubleExtra("longitude", 0),
                            data.getStringExtra("ADDRESS"));
                    break;

                case AppConstants.LOW_CREDIT_UPDATE:
                    creditApiCall();
                    break;
            }
        }
    }

    /**
     * call the api to get the latest credit balance of passenger
     */
    private void creditApiCall() {
        // PassengerRatingApiResult takes the reply and updates walletBalance, the stored credit
        // and the label.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new ConfirmRentalBookingActivity.PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * call the api to get parameters of a car type
     */
    public void callCarFareApiTask() {
        // CarFareApiCallResult caches the reply and loads the car-type parameters, or offers retry
        // and go back when the list is null or empty.
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new ConfirmRentalBookingActivity.CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }

    /**
     * show the confirm booking alert; the dialog is always cancelable
     *
     * @param cancelable unused
     */
    private void showDialog(boolean cancelable) {
        // The yes button sends the bookACarModel already built, through okListener, so bookCar
        // must have run first.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity
                .getResources().getString(R.string.yes), getString(R.string.no),
                getString(R.string.confirm_booking_msg), new okListener(),
                new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();
    }

    /**
     * show options for retry or go back when exception occurs or data not fetched
     */
    private void showDialog() {
        // Not cancelable, so the passenger has to choose retry, which fetches the car fares again,
        // or go back.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity
                .getResources().getString(R.string.retry), getString(R.string.go_back),
                getString(R.string.fare_fetch_err_msg), new retryListener(),
                new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();


    }

    /**
     * dismiss the alert dialog
     */
    private void dismissDialog() {
        // Does nothing when no dialog was created or it is already closed.
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }

    /**
     * call the add location api to add a source or destination to favourite place
     *
     * @param addLocationModel location to add
     */
    public void addLocation(AddLocationModel addLocationModel) {
        // AddLocationApiCallResult handles the reply, reading isSource and addLocationModel as set
        // by the star listener that opened the dialog; a wait message is shown while the request
        // runs.
        AddLocationApiTask(addLocationModel);
    }

    /**
     * call the location api to add fav locations
     *
     * @param addLocatonModel location to add
     */
    private void AddLocationApiTask(AddLocationModel addLocatonModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new ConfirmRentalBookingActivity.AddLocationApiCallResult(), addLocatonModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * call the api to remove blocked locations / favourite locations of the user
     *
     * @param locationId id of the location to remove
     * @param action     "source" or "destination"
     */
    private void deleteLocationsApiCall(String locationId, String action) {
        // The action goes into the result handler so it knows whether to clear the pickup or the
        // destination favourite.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new ConfirmRentalBookingActivity.deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * call the geofencing api to check if a particular destination is a blocked location
     *
     * @param latitude  destination latitude
     * @param longitude destination longitude
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude) {
        // Runs only when neither coordinate is 0.0; the pickup is sent as the source and the
        // progress bar is hidden.
        if (latitude != 0.0 && longitude != 0.0) {
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi(activity, destinationValidateModel, new ConfirmRentalBookingActivity.DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before closing so the caller receives it on back too.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Reached through DialogDelegate after a successful booking reply; the global job flags are
     * cleared so the new booking starts with no accepted or started job.
     */
    private void bookingSuccess() {
        SocketHelper.getInstance(activity).initSocketHelper();
        sendPassengerBookingBroadcast();
        ApplicationController.IS_JOB_ACCEPTED = false;
        ApplicationController.IS_JOB_STARTED = false;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * call back for alert dialog action
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {
            // Any other message, including the empty action used for errors, is ignored.
            if (message.trim().equalsIgnoreCase("success")) {
                bookingSuccess();
            }
        }
    }

    /**
     * handle the click event on the back button of the activity
     */
    private class BackPressedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * call back for credit api
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // A null credit model leaves the balance, the stored credit and the label as they
            // were.
            CreditModel creditModel = new Gson().fromJson(json, CreditModel.class);
            if (creditModel != null) {
                // Credit is rounded down to a whole amount, for example 12.75 becomes 12. It is
                // stored as a string, which setData parses on the next launch.
                int balTemp = (int) (Math.floor(creditModel.getCredit()));
                appPreferenceManager.setCreditBalance("" + balTemp);
                walletBalance = balTemp;
                Intent intent = new Intent();
                txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
                // Listeners for EvoucherCreditUpdate are told that the credit changed.
                intent.setAction("com.talleren.driver.EvoucherCreditUpdate");
                sendBroadcast(intent);
            }

        }
    }

    /**
     * call back for book a car api
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();
            // A null reply does nothing. A type other than SUCCESS or ERROR-BUSSINESS shows
            // nothing and leaves the socket connected.
            if (json != null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                if (messageModel == null || messageModel.getType() == null) {
                    // Error replies (and empty ones) parse to null.
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    // The tour id is kept both in memory and in preferences; the dialog's
                    // "success" action then leads to bookingSuccess.
                    ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                    appPreferenceManager.setTourId(messageModel.getTourId());
                    showDialog(messageModel.getMessage(), "success", false);
                } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    // Business errors show the server messages in a cancelable dialog and
                    // disconnect the socket.
                    showDialog(messageModel.getMessages(), "", true);
                    SocketHelper.getInstance(activity).dissconnectSocket();
                }

            }

        }
    }

    /**
     * call back for route calculation
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();

            try {

                // A failed parse, empty rows or a missing distance throw and end in the catch with
                // the error toast, leaving distanceStatus unchanged.
                DistanceResponseModel responseModel = gson.fromJson(json, DistanceResponseModel.class);
                // A failure for the whole request shows a toast and stops, so no fare is
                // calculated.
                if (responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") || responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    // no route found, show an error message
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();

                } else {
                    // Only the first element's status is checked. On failure the handler returns
                    // and the second leg is never started.
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() == null ||
                            responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                        return;
                    }


                    // Metres become kilometres and seconds become milliseconds: an element of 2500
                    // m and 420 s adds 2.5 km and 420000 ms to whichever leg distanceStatus
                    // selects.
                    for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {
                        double distanceInMts = responseModel.getRows().get(0).getElements().get(i).getDistance().getValue();
                        double timeInSec = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();

                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            driverTime = driverTime + (timeInSec * 1000);
                            distanceDriver = distanceDriver + (distanceInMts / 1000);
                        } else {
                            distanceInKM = (distanceInKM + (distanceInMts / 1000));
                            passengerTime = (passengerTime + (timeInSec * 1000));
                        }

                    }
                    // After the driver leg the pickup-to-destination request starts and the status
                    // flips to "stop", so that request's reply, handled by this same class, is
                    // summed as the passenger leg and priced by calculateFare. If any pickup or
                    // destination coordinate is null, the second request is skipped and no fare is
                    // computed.
                    if (distanceStatus.equalsIgnoreCase("continue")) {
                        if (pickUpLatitude != null && pickUpLongitude != null && destinationLat != null && destinationLong != null) {
                            calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
                        }
                        distanceStatus = "stop";
                    } else {
                        calculateFare();
                    }
                }

            } catch (Exception ex) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * handles online payment mode selection
     */
    private class OnCreditsSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // In wallet mode bookCar requires the balance to cover the full fare.
            rbtnWallet.setChecked(true);
            rbtnCash.setChecked(false);
            paymentModeSelected = 0;
        }
    }

    /**
     * handles cash payment mode selection
     */
    private class OnCashSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // In cash mode bookCar requires the balance to reach minimumCashCharge.
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            paymentModeSelected = 1;
        }
    }

    /**
     * call back for promo code check api
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {

            Gson gson = new Gson();
            if (json != null && activity != null) {
                PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(json, PromoCodeResponseModel.class);
                // A reply counts as valid only when it carries a promo code; otherwise the input
                // is cleared and a toast shown.
                if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                    promoCodeResponseModel = promoCodeTempModel;
                    // An accepted code hides the apply row, so another code can only be applied
                    // after RemovePromoCodeClickListener brings the row back and restores the
                    // fare.
                    rltApplyPromoCode.setVisibility(View.GONE);
                    rltPromoCodeApplied.setVisibility(View.VISIBLE);
                    txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                    otherSymbols.setDecimalSeparator('.');
                    // This local "0" format hides the field of the same name and rounds the
                    // discount to a whole number for display, so 12.4 shows as 12.
                    DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
                    String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());


                    // if mode == 2 then its flat rs off -> discountAmount = promoCodeTempModel.discount
                    // else its  % off - discountAmount = (totalFareWithDiscount * promoCodeTempModel.discount)/100;
                    if (promoCodeTempModel.getMode() == 2) {
                        // Flat mode: the discount is cut to an int and subtracted, then the fare
                        // is rounded up, so 40.5 minus 15 gives 25.5, which becomes 26.
                        discountAmount = (int) promoCodeTempModel.getDiscount();
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
                    } else {
                        // Percent mode: the product is cast to int before dividing, so the
                        // division is whole-number. A fare of 45 at 10% gives 450 / 100 = 4, and
                        // the fare becomes 41.
                        discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText("" + decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
                    }
                    // A discount larger than the fare gives 0, not a negative total.
                    if (totalFareWithDiscount < 0) {
                        totalFareWithDiscount = 0;
                    }
                    // change total amount
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                            + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                } else {
                    Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                    etPromoCode.setText("");
                }

            }

        }
    }

    /**
     * click listener for promo code apply
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Blank or whitespace-only input shows a prompt instead of calling the API; otherwise
            // the trimmed code is sent and the keyboard hidden.
            if (etPromoCode.getText() != null && !(etPromoCode.getText().toString().trim()).equals("")) {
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
     * click listener  for promo code remove from fare
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing promoCodeResponseModel and discountAmount means bookCar sends no code and
            // later recalculations subtract nothing.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            discountAmount = 0;
            // Restores the fare saved before the promo code was subtracted. This is the rental
            // charge from the intent, if any, when calculateFare has never run.
            totalFareWithDiscount = totalFareWitoutPromocode;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                    + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));

            // Removing a code also resets both favourite stars to match the saved favourite ids
            // and restores the destination hint.
            ibtnDestination.setImageResource(TextUtils.isEmpty(destinationLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        }
    }

    /**
     * click listener for confirm ride
     */
    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    /**
     * click listener for recharge now when balance is less
     */
    private class rechargeNowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Started with LOW_CREDIT_UPDATE so that an OK result refreshes the balance through
            // onActivityResult.
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent, AppConstants.LOW_CREDIT_UPDATE);

            dismissDialog();

        }
    }

    /**
     * click listener for cancelling the booking when balance is less
     */
    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the current two-button dialog and does nothing else.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }

    /**
     * click listener on click of add source location button
     */
    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A stored id means the pickup is already a favourite, so the star deletes it;
            // otherwise the pickup is offered for saving. isSource tells AddLocationApiCallResult
            // which side the reply belongs to.
            if (pickupLocationId != null && pickupLocationId.length() > 0) {
                deleteLocationsApiCall(pickupLocationId, "source");

            } else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(pickUpPlace);
                addLocationModel.setFavouriteLatitude(pickUpLatitude);
                addLocationModel.setFavouriteLongitude(pickUpLongitude);
                addLocationModel.setFavouritePlaceId("");
                isSource = true;
                // Passing arguments to the Dialog
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    /**
     * click listener on click of add destination location button
     */
    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same toggle for the destination. The saved address and coordinates come from
            // destinationAddress, destinationLat and destinationLong, which bookCar clears.
            if (destinationLocationId != null && destinationLocationId.length() > 0) {
                deleteLocationsApiCall(destinationLocationId, "destination");

            } else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(destinationAddress);
                addLocationModel.setFavouriteLatitude(destinationLat);
                addLocationModel.setFavouriteLongitude(destinationLong);
                addLocationModel.setFavouritePlaceId("");
                isSource = false;
                // Passing arguments to the Dialog
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }

        }
    }

    /**
     * listener for when a pickup address is selected
     */
    private class PickupSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the map picker at the pickup, or at 0.0, 0.0 when none is set; the picked
            // place comes back with request code 1243 to setPickup.
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = pickUpLatitude;
            currentLong = pickUpLongitude;
            if (currentLat == null) {
                currentLat = 0.0;
                currentLong = 0.0;
            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);

            activity.startActivityForResult(i, 1243);

        }
    }

    /**
     * listener for when a destination is selected
     */
    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            // Starts at the destination and falls back to the pickup when the destination is null
            // or 0.0, 0.0, so destination 0.0, 0.0 with pickup 12.9, 77.6 opens at the pickup.
            // When both are unset the picker is not opened.
            currentLat = destinationLat;
            currentLong = destinationLong;
            if (currentLat == null ||(currentLat == 0.0 && currentLong == 0.0)){
                currentLat = pickUpLatitude;
                currentLong = pickUpLongitude;
            }
            if(currentLat != null && currentLong != null && ( currentLat != 0.0 || currentLong != 0.0)) {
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
     * click listener for retrying to get fare data
     */
    private class retryListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the error dialog before fetching the car fares again.
            dismissDialog();
            callCarFareApiTask();
        }
    }

    /**
     * click listener for going back when fare data is not fetched
     */
    private class goBackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Goes back through onBackPressed, so the caller still receives RESULT_OK.
            dismissDialog();
            onBackPressed();
        }
    }

    /**
     * click listener for when ride is confirmed, books the car
     */
    private class okListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the confirmation dialog, then sends the request bookCar already built.
            dismissDialog();
            callBookACarApi();
        }
    }

    /**
     * callback for adding a location to favourite places
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {

            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);

            // A null parsed reply leaves the star and label unchanged. The label is rebuilt from
            // addLocationModel, the object the star listener gave the dialog, and the returned id
            // makes the next star tap delete.
            if (addLocationResponseModel != null) {
                if (isSource) { // if source is being added to favourite places
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" +
                                    addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()
                    ));

                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();

                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue.setText(Html.fromHtml("<B>" +
                                    addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()
                    ));

                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    /**
     * call back for deleting the fav location as per the flag passed
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        /**
         * @param action "source" or "destination"
         */
        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {

            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                // Only the first server message is shown. Any action other than "source" is
                // treated as the destination. The cleared id makes the star add again, and the
                // label goes back to the plain place name.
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
     * call back for car params
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            ArrayList<FareDetailModel> carTypeList = responseParser.getCarTypeList(json);

            // A null list and an empty list both lead to the retry and go-back dialog. The reply
            // is cached before fareCalculator runs, because fareCalculator reads the cached copy.
            if (carTypeList != null) {
                if ((carTypeList != null && carTypeList.size() == 0)) {
                    showDialog();
                } else {
                    appPreferenceManager.setCarTypeData(json);
                    fareCalculator();
                }
            } else {
                showDialog();
            }
        }
    }

    /**
     * call back for destinations blocked locations / geo fencing check
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // SUCCESS marks the destination valid: the first time it fetches car fares, and later
            // times it recalculates the route charges. Any other type marks it invalid, and a
            // business error also shows the first message.
            MessageModel messageModel = new Gson().fromJson(json, MessageModel.class);
            if (messageModel != null) {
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
}
