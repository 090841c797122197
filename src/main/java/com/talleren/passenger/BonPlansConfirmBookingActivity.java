/*
 * Confirms and books a ride whose destination comes from a bon plan passed in the launching
 * intent. The pickup, car type, driver position and optional favourite-location JSON also come
 * from the intent extras. onCreate binds the views, reads the extras, fills the labels and asks
 * the server for a fare estimate, and initializeFare stores the reply's distances, times and fares
 * in fields and switches between the promo code row and the bon plan discount row. A second path
 * computes the fare on the device: fareCalculator reads cached car-type rates and chains two route
 * requests (driver to pickup, then pickup to destination) before calculateFare runs. bookCar
 * checks the fare fields written by these paths, the promo handlers and the geofencing result,
 * then copies them into the BookACarModel it sends. A successful booking is broadcast and the app
 * moves to PassengerMenuActivity.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class BonPlansConfirmBookingActivity extends AbstractFragmentActivity {

    private TextView txtCarType;
    private TextView txtCarTypeValue;
    private TextView txtPickup;
    private TextView txtPickupValue;
    private TextView txtDestination;
    private TextView txtDestinationValue;
    private TextView txtEstimatedCharges;
    private ImageView imgCarType;
    private TextView txtWalletBalance;
    private LinearLayout lnLayoutDestination;


    private Activity activity;
    private DecimalFormat decimalFormat;
    /**
     * Wallet balance in whole currency units. Fractions are dropped both when it is read from
     * preferences and when it is refreshed from the server. bookCar compares it with the fare in
     * wallet mode and with minimumCashCharge in cash mode.
     */
    private int walletBalance;

    private String carId;
    /**
     * Payment mode sent with the booking: 1 is cash and 0 is wallet. Cash is the default, which is
     * why setData checks the cash button.
     */
    private int paymentModeSelected = 1;
    /**
     * driverLat and driverLng are the origin of the first route leg and default to 0.0. When the
     * driver is engaged, getIntentData replaces them with the driver's destination coordinates.
     */
    private Double pickUpLatitude, pickUpLongitude, destinationLat, destinationLong, driverLat = 0.0, driverLng = 0.0;
    private Double currentLat, currentLong;
    private Double receiverLat, receiverLng;
    private String pickUpPlace, destinationPlace, destinationAddress;
    /**
     * distanceDriver is the driver-to-pickup distance in kilometres, summed from the first route
     * leg or taken from the estimate response.
     */
    private double totalFare, distanceDriver=0.0;
    private BookACarModel bookACarModel;
    private TwoButtonActionDialog twoButtonActionDialog;
    /**
     * Promo discount in currency units, already converted from a flat or percentage promo.
     * calculateFare subtracts it only after rounding the fare, so both totals keep the pre-promo
     * value in totalFareWithoutPromocode.
     */
    private double discountAmount=0.00;
    private PromoCodeResponseModel promoCodeResponseModel;
    /**
     * Optional JSON extras: favourite pickup, favourite destination and the selected bon plan.
     * Each is parsed only when non-empty.
     */
    private String pickLocationJson;
    private String destLocationJson;
    private String lesBonPlanJson;
    private AddLocationModel addLocationModel;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    /**
     * Request code for CreditSelectActivity. A RESULT_OK coming back with it makes
     * onActivityResult reload the balance.
     */
    private static final int requestCodeForCompleteCredit = 22222;
    private Bundle bundle;
    private Button btnConfirm;
    private double distanceInKM;
    /**
     * Says which route leg the next distance response belongs to. "continue" means driver to
     * pickup, and it becomes "stop" once the pickup-to-destination request has been started.
     */
    private String distanceStatus = "continue";
    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    /**
     * Records whether the favourite being added is the pickup (true) or the destination (false),
     * so AddLocationApiCallResult updates the matching row and star.
     */
    private boolean isSource = true;
    /**
     * Favourite ids. Null or empty means the place is not a favourite, and the star button then
     * offers to add it instead of deleting it.
     */
    private String pickupLocationId;
    private String destinationLocationId;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    private ImageButton ibtnDestination;
    private ImageButton ibtnPickup;
    /**
     * Both travel times are held in milliseconds. The route handler multiplies seconds by 1000,
     * and calculateFare divides back to minutes.
     */
    private double driverTime=0.0;
    private double passengerTime=0.0;
    private double totalTimeFare=0.0;
    private double totalDistanceFare=0.0;
    /**
     * Lower bound for the computed fare in calculateFare. fareCalculator fills it with the car
     * type's minimum fare.
     */
    private double baseFare;
    private double perMileFare;
    private double perMinFare;
    private double minimumFare;
    private Double cancellationCharge;
    private double additionalChargePercent;
    private double discountPercent;
    /**
     * Minimum wallet balance required before a cash booking is accepted, truncated to an int from
     * the car type data.
     */
    private int minimumCashCharge;
    private long eta;
    private boolean isDriverEngaged = false;
    private RadioButton rbtnCash;
    private RadioButton rbtnWallet;
    private double durationInMinute;
    /**
     * Only distinguishes the first successful geofencing reply from later ones. Both branches end
     * up marking the destination valid and re-estimating.
     */
    private boolean isFirstTime = true;
    private View view;
    /**
     * Starts true and is set false by a rejected geofencing reply. bookCar then clears the
     * destination and refuses to book.
     */
    private boolean isValidDestination = true;
    /**
     * Set once the user presses apply. initializeFare uses it to tell a rejected promo code apart
     * from an estimate made without a code.
     */
    private boolean isPromoCodeButtonClicked = false;
    private EditText etPromoCode;
    private Button btnApplyPromoCode;
    private RelativeLayout rltPromoCodeApplied;
    private TextView txtPromoCode;
    private TextView txtPromoCodeValue;
    private TextView txtPromoCodeDiscount;
    private ImageView imgRemovePromoCode;
    private Button btnBonPlanDiscountApply;
    private BonPlansResponseModel bonPlansResponseModel;
    private RelativeLayout rltApplyPromoCode;
    private RelativeLayout rltLesBonPlanDiscount;
    private TextView txtLesBonPlanDiscount;
    private ImageView imgRemoveLesBonPlanDiscount;
    /**
     * Starts true, so the bon plan discount is requested with the first estimate. The apply and
     * remove buttons flip it and re-estimate, and an applied promo code forces it off.
     */
    private boolean isBonPlanDiscountApplied = true;
    /**
     * Fare before any promo discount, used as the booking total. totalFareWithDiscount is the
     * amount actually charged.
     */
    private double totalFareWithoutPromocode;
    private double totalFareWithDiscount;
    private double driverDestLat;
    private double driverDestLng;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bon_plans_confirm_booking);
        activity = this;
        // US symbols keep '.' as the decimal separator whatever the device locale. The pattern
        // pads to two integer and two fraction digits, so 5.5 becomes "05.50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", symbols);
        // initUI must run before getIntentData, because getIntentData already changes the
        // visibility of the promo and bon plan rows. setData must run after getIntentData, because
        // it needs carId and the place names from the extras.
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();

        // The first estimate is requested last because callEstimateFareApi reads the coordinates,
        // carId, the bon plan and the promo text field.
        callEstimateFareApi();

    }

    private void setListeners() {
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        // Only onTextChanged acts. It keeps the promo field in upper case as the user types.
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no action
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String promoText = s.toString();
                // The nested setText fires this callback again, but that text already equals its
                // upper-case form, so it stops after one round. The selection then puts the cursor
                // back at the end.
                if (!promoText.equals(promoText.toUpperCase())) {
                    etPromoCode.setText(s.toString().toUpperCase());
                    etPromoCode.setSelection(promoText.length());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                //no action
            }
        });

        // The bon plan discount buttons only flip isBonPlanDiscountApplied and re-estimate.
        // initializeFare redraws the rows from the server reply.
        imgRemoveLesBonPlanDiscount.setOnClickListener(new RemoveLesBonPlanDiscountClickListener());
        btnBonPlanDiscountApply.setOnClickListener(new ApplyLesBonPlanDiscountClickListener());
    }

    private void setData() {
        // Only car type ids "1", "2" and "3" are mapped. Any other id leaves the icon and label as
        // the layout defines them.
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
        // The stored balance is a decimal string and the cast truncates it, so "12.9" gives 12. A
        // null or empty value counts as 0.
        if (appPreferenceManager.getCreditBalance() != null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase("")) {
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance = tempBal;
        } else {
            walletBalance = 0;
        }
        // A favourite pickup replaces the plain address with the nickname in bold above the
        // address. It also fills the star and keeps the id, so the star button deletes instead of
        // adding.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = (new Gson()).fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + "" + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }
        // The destination favourite is handled the same way. Its address text overrides the bon
        // plan address set in getIntentData.
        if (destLocationJson != null && destLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = (new Gson()).fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + "" + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }

        txtWalletBalance.setVisibility(View.VISIBLE);
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        // Cash is checked to match the default paymentModeSelected of 1.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);


    }

    private void getIntentData() {
        // The activity requires its extras: pickUpLatitude and pickUpLongitude must be numeric
        // strings, and carId must be present, or parsing fails before any view is filled.
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged", false);
        // For an engaged driver, the route origin becomes the driver's destination instead of the
        // driver's current position, and eta is read.
        if (isDriverEngaged) {
            eta = bundle.getLong("eta", 0l);
            driverLat = bundle.getDouble("driverDestLat", 0.0);
            driverLng = bundle.getDouble("driverDestLng", 0.0);
        }
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
        lesBonPlanJson = bundle.getString("lesBonPlanJson");
        if (!TextUtils.isEmpty(lesBonPlanJson)) {
            bonPlansResponseModel = responseParser.getLesBonPlansResponseModel(lesBonPlanJson);
        }

        // Without a parsable bon plan the destination coordinates stay null, and bookCar later
        // refuses the booking with a toast.
        if (bonPlansResponseModel != null) {
            destinationLat = bonPlansResponseModel.getLatitude();
            destinationLong = bonPlansResponseModel.getLongitude();
            // The bon plan address becomes both the displayed place and the address sent with the
            // booking. bookCar compares that place with the pickup to reject identical places.
            destinationAddress = destinationPlace = bonPlansResponseModel.getAddress();
            // A positive bon plan discount hides the promo code input and shows the discount row,
            // built as the minus symbol, the number and the percent text, for example a discount
            // of 10 gives "-" + 10 + that text.
            if (bonPlansResponseModel.getBonDiscount() > 0) {
                rltApplyPromoCode.setVisibility(View.GONE);
                rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                txtLesBonPlanDiscount.setText(activity.getString(R.string.symbol_minus)+bonPlansResponseModel.getBonDiscount()+activity.getResources().getString(R.string.discount_per));

            }
        }

    }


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
        rltPromoCodeApplied.setVisibility(View.GONE);
        txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView) findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView) findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        rbtnWallet = (RadioButton) findViewById(R.id.rb_wallet);
        rbtnCash = (RadioButton) findViewById(R.id.rb_cash);
        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
        // txtHeader and txtNotificationCount are inherited from the base activity and are used
        // here after super.initUI().
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        // Charges stay hidden until setData shows them.
        txtEstimatedCharges.setVisibility(View.GONE);
        rltLesBonPlanDiscount = (RelativeLayout) findViewById(R.id.rlt_les_bon_plan_discount);
        txtLesBonPlanDiscount = (TextView) findViewById(R.id.txt_les_bon_plan_discount);
        imgRemoveLesBonPlanDiscount = (ImageView) findViewById(R.id.img_remove_les_bon_plan_discount);
        btnBonPlanDiscountApply = (Button) findViewById(R.id.btn_bon_plan_discount_apply);

    }


    /**
     * Device-side fare path, reached after a successful car fare response. It starts the route
     * requests and then loads the rates that calculateFare will use for the chosen car type.
     */
    private void fareCalculator() {
        // The route requests are started before the rates are read. Their replies come back
        // through RouteCalculateApiCallResult, which ends in calculateFare.
        calculateEstimatedCharges();
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        // With no cached car types, the rate fields keep whatever values they already held.
        if (fareDetailModel == null || (fareDetailModel != null && fareDetailModel.size() == 0)) {
            return;
        }
        for (FareDetailModel carTypeModel : fareDetailModel) {
            // Entries are matched case-insensitively on the car type id, and if several match, the
            // last one wins. baseFare and minimumFare both take the car type's minimum fare, so
            // that value is the floor in calculateFare.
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

    /**
     * Called from onActivityResult with request code 1243. It replaces the pickup and requests a
     * fresh estimate, and leaves the pickup favourite id and star as they were.
     */
    public void setPickup(Double lat, Double lng, String address) {
        pickUpLatitude = lat;
        pickUpLongitude = lng;
        pickUpPlace = address;
        txtPickupValue.setText(pickUpPlace);
        txtEstimatedCharges.setVisibility(View.VISIBLE);

        callEstimateFareApi();
    }

    /**
     * Called from onActivityResult with request code 1234. It replaces the destination and
     * requests a fresh estimate.
     */
    public void setDestination(Double lat, Double lng, String address, final String locationJson) {

        destinationLat = lat;
        destinationLong = lng;
        destinationPlace = address;
        destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        // The star and id are reset first, so a newly picked plain address is not shown as a
        // favourite. A non-empty locationJson then restores both and takes the favourite's address
        // as the place.
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B>" + "<br>" + "" + favouriteLocationModel.getFavouriteAddress()));
            destinationPlace = favouriteLocationModel.getFavouriteAddress();
            destinationAddress = destinationPlace;

        }
        callEstimateFareApi();

    }


    /**
     * Resets every route accumulator and the leg marker before the first leg, so distances and
     * times from an earlier run are not added twice.
     */
    private void calculateEstimatedCharges() {
        totalFare = 0.0;
        distanceInKM = 0.0;
        durationInMinute = 0.0;
        driverTime = 0;
        passengerTime = 0;
        distanceInKM = 0.0;
        distanceDriver = 0.0;
        totalFare = 0.0;
        distanceStatus = "continue";
        // The first leg runs from the driver position to the pickup. The second leg is started
        // from the route handler once this one answers.
        calculateRoute(driverLat, driverLng, pickUpLatitude, pickUpLongitude);
    }

    /**
     * Zeroes both fare totals before starting the distance request, so bookCar sees no fare until
     * calculateFare or a new estimate sets one.
     */
    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng) {
        totalFare = 0.0;
        totalFareWithDiscount = 0.0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng, calcRouteDestLat, calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * Example with perMileFare 2, perMinFare 0.5, no extra charge or discount and baseFare 12: 3 +
     * 2 km gives 10, and 300000 + 600000 ms is 15 min, which gives 7.5. The larger value, 10, is
     * below 12, so the fare becomes 12.
     */
    private void calculateFare() {

        totalDistanceFare = (distanceInKM + distanceDriver) * perMileFare;
        // Milliseconds are turned into minutes by dividing by 1000 and then by 60.
        totalTimeFare = (driverTime + passengerTime) / 1000.0 / 60.0 * perMinFare;
        // additionalChargePercent is added to and discountPercent subtracted from each fare
        // directly, so 10 with 2 and 1 gives 11.
        totalDistanceFare = totalDistanceFare + additionalChargePercent;
        totalDistanceFare = totalDistanceFare - discountPercent;
        totalTimeFare = totalTimeFare + additionalChargePercent;
        totalTimeFare = totalTimeFare - discountPercent;
        // The larger of the distance-based and time-based fares is charged.
        if (totalDistanceFare > totalTimeFare) {
            totalFareWithDiscount = totalDistanceFare;
        } else {
            totalFareWithDiscount = totalTimeFare;
        }

        if (totalFareWithDiscount < baseFare) {
            totalFareWithDiscount = baseFare;
        }
        // Both totals take the same rounded value here, and only totalFareWithDiscount then loses
        // the promo amount.
        totalFareWithoutPromocode = totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);
        if (discountAmount > 0) {
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }
        // A promo larger than the fare yields a charge of 0 rather than a negative amount.
        if (totalFareWithDiscount < 0) {
            totalFareWithDiscount = 0;
        }
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));


    }


    @Override
    public void onResume() {
        super.onResume();
        // The balance is reloaded every time the screen comes back to the foreground, including
        // after returning from a recharge.
        creditApiCall();
    }

    /**
     * Runs the checks in a fixed order, and the first one that fails shows its message and stops
     * the booking. The checks are: network, same pickup and destination, geofenced destination,
     * positive trip distance, a known fare, wallet or cash balance, and a bon plan. Only when all
     * pass does it build the request.
     */
    private void bookCar() {
        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        } else if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
            showDialog(getString(R.string.pickup_destination_same_msg), "", true);
        } else if (!isValidDestination) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.no_drop_location_error), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0.0;
            totalFareWithoutPromocode = 0.0;

            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        } else if (distanceInKM <= 0) {
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0.0;
            totalFareWithoutPromocode = 0.0;

            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtDestinationValue.setHint(R.string.dest_enter_req);
        } else if ((promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) || (totalFareWithDiscount != 0.0 && totalFareWithoutPromocode != 0.0)) {
            // Wallet mode needs the balance to cover the charged fare, so a balance of 20 against
            // a fare of 25.4 opens the recharge prompt.
            if (walletBalance < totalFareWithDiscount && paymentModeSelected == 0) {
                showActionDialog(getString(R.string.recharge_msg), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            } else if (walletBalance < minimumCashCharge && paymentModeSelected == 1) {
                showActionDialog(getString(R.string.minimum_amount_msg).replace("minimumamount", (activity.getString(R.string.currency_name) + minimumCashCharge)), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            } else if (bonPlansResponseModel == null) {
                displayToastMessage(activity.getResources().getString(R.string.invalid_les_bon_plan_selected));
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
                // The promo flag and id are sent only when the server returned a promo with an id.
                if (promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId() != null) {
                    bookACarModel.setPromoCodeApplied(true);
                    bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
                }
                bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
                String distance = "";
                // The charged and total fares are rounded before sending. Distances go out as
                // "00.00" strings, so 3.456 km becomes "03.46".
                try {
                    bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                    bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue((totalFareWithoutPromocode)));
                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance("" + distance);
                    distance = formatFigureToTwoPlaces(distanceDriver);
                    bookACarModel.setDriverToPickupDistance(distance);
                } catch (Exception e) {
                }
                // Times are sent as whole milliseconds, truncated from the double fields.
                bookACarModel.setDriverPickupTime((long) driverTime);
                bookACarModel.setPickupDestinationTime((long) passengerTime);
                bookACarModel.setDistanceFare(totalDistanceFare);
                bookACarModel.setTimeFare(totalTimeFare);
                // The booking always carries the bon plan id and is marked as a bon plan tour.
                // Whether the discount is requested follows isBonPlanDiscountApplied.
                bookACarModel.setBonPlan(isBonPlanDiscountApplied);
                bookACarModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
                bookACarModel.setBonPlanTour(true);
                // The trip distance is also saved in preferences in the same two-place format
                // before the request starts.
                appPreferenceManager.setTripDistance("" + formatFigureToTwoPlaces(distanceInKM));
                callBookACarApi();
            }
        } else {
            // Reached when no fare is known. It clears the destination and shows a zero charge.
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0.0;
            totalFareWithoutPromocode = 0.0;

            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
        }
    }

    @Override
    public String formatFigureToTwoPlaces(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", symbols);
        return myFormatter.format(value);
    }

    /**
     * The booking task is kept in a field that callPromoCodeApi also reuses. The socket is started
     * alongside the request, and BookACarApiResult disconnects it on a business error.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();

    }

    /**
     * Starts a promo code check whose reply is handled by PromoCodeAPIResult. It also initialises
     * the socket helper.
     */
    private void callPromoCodeApi(PromoCodeModel promoCodeModel) {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(promoCodeModel, activity, new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();

    }

    /**
     * Announces the new booking with a DriverLocationModel serialised to JSON. It carries status
     * "new", the pickup coordinates and -1.0 as the driver coordinates.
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
     * A broadcast with no extras that tells listeners a request is in progress.
     */
    private void sendPassengerRequestInProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * One-button info dialog. DialogDelegate does nothing, so pressing OK only closes it.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();

        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * Two-button dialog. It is kept in twoButtonActionDialog so that dismissDialog and
     * cancelDialogListener can close it later.
     */
    private void showActionDialog(String message, boolean cancelable, String okMsg, String cancelMsg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();

        twoButtonActionDialog.setCancelable(cancelable);
    }

    /**
     * Empty callback for CommonInfoDialog. No action follows the user's confirmation.
     */
    public class DialogDelegate implements CommunicationInterface {


        @Override
        public void setCommunication(String str) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case requestCodeForCompleteCredit:
                    creditApiCall();
                    break;
                case 1234:
                    // The codes match the map pickers: 1234 for the destination and 1243 for the
                    // pickup, each returning coordinates and an address, plus an optional
                    // favourite JSON for the destination.
                    setDestination(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0), data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));
                    break;
                case 1243:
                    setPickup(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0), data.getStringExtra("ADDRESS"));
                    break;
            }


        }

    }

    /**
     * Requests the server credit balance. PassengerRatingApiResult stores it and updates the
     * wallet label.
     */
    private void creditApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Fetches the car type rates. On success CarFareApiCallResult caches them and starts the
     * device-side fare calculation.
     */
    public void callCarFareApiTask() {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Booking confirmation dialog, which can be cancelled. Yes dismisses it and books through
     * okListener, and No only closes it.
     */
    private void showDialog(boolean cancelable) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no), getString(R.string.confirm_booking_msg), new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();

    }


    /**
     * Shown when the car fare list comes back empty. It cannot be cancelled, so the user must
     * retry the estimate or leave the screen.
     */
    private void showDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.retry), getString(R.string.go_back), getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    /**
     * Closes only the most recently created two-button dialog, since every show replaces the
     * field.
     */
    private void dismissDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
            twoButtonActionDialog.dismiss();
        }
    }



    /**
     * Public entry point for saving a favourite location built from the star button's model.
     */
    public void addLocation(AddLocationModel addLocationModel) {

        AddLocationApiTask(addLocationModel);
    }


    /**
     * The reply goes to AddLocationApiCallResult, which uses isSource to decide which row to
     * update.
     */
    private void AddLocationApiTask(AddLocationModel addLocationModel) {

        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }

    /**
     * The action string ("source" or "destination") is carried into the result handler, so it
     * knows which favourite to clear.
     */
    private void deleteLocationsApiCall(String locationId, String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * The request is skipped when either coordinate is exactly 0. The validation runs without a
     * progress bar, and its reply sets isValidDestination.
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude) {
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

    /**
     * Builds the estimate request from the current pickup, destination, car type and promo text.
     * The reply is handled by initializeFare, which replaces all fare fields.
     */
    private void callEstimateFareApi() {
        EstimateFareModel estimateFareModel = new EstimateFareModel();
        estimateFareModel.setsLongitude(pickUpLongitude);
        estimateFareModel.setsLatitude(pickUpLatitude);
        estimateFareModel.setdLatitude(destinationLat);
        estimateFareModel.setdLongitude(destinationLong);
        estimateFareModel.setCarTypeId(carId);
        // The promo code goes to the server as trimmed text, which may be empty. This is how the
        // apply button checks a code.
        estimateFareModel.setPromoCode(etPromoCode.getText().toString().trim());
        estimateFareModel.setBookingType("1");
        // The bon plan id and flag are sent only when a bon plan with a non-empty id was passed
        // in.
        if (bonPlansResponseModel != null && !TextUtils.isEmpty(bonPlansResponseModel.getBonPlanId())) {
            estimateFareModel.setBonPlan(isBonPlanDiscountApplied);
            estimateFareModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
        }

        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);

    }

    /**
     * Yes button of the confirmation dialog. It books with whatever bookACarModel currently holds.
     */
    private class okListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissDialog();
            callBookACarApi();

        }
    }


    /**
     * Leaves the screen after a failed fare fetch.
     */
    private class goBackListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissDialog();
            onBackPressed();

        }
    }

    /**
     * Retries the server estimate after a failed fare fetch.
     */
    private class retryListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissDialog();
            callEstimateFareApi();
        }
    }

    /**
     * An empty or unparsable list shows the retry dialog. Otherwise the raw JSON is cached before
     * fareCalculator runs, because fareCalculator reads the rates back from preferences.
     */
    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(response);
            if (fareDetailModel == null || (fareDetailModel != null && fareDetailModel.size() == 0)) {
                showDialog();
            } else {
                appPreferenceManager.setCarTypeData(response);
                fareCalculator();
            }
        }


    }

    /**
     * Handles the reply to creditApiCall.
     */
    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            // Credit is rounded down, so 12.75 becomes 12. It is stored as an integer string, and a
            // broadcast lets other screens refresh their balance.
            CreditModel creditModel = new Gson().fromJson(response, CreditModel.class);
            if (creditModel != null) {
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

    private class BookingConfirmOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            bookCar();

        }
    }

    /**
     * Opens the credit screen for a result and then closes the prompt. The balance is reloaded in
     * onActivityResult.
     */
    private class rechargeNowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent, requestCodeForCompleteCredit);
            dismissDialog();
        }
    }


    /**
     * Closes the current two-button dialog if it is still showing.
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
     * Applies a checked promo code to the locally held fare and shows the promo row instead of the
     * input.
     */
    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {

        public PromoCodeAPIResult() {

        }

        @Override
        public void apiCallResult(final String response) {
            Gson gson = new Gson();
            // A null reply, or no activity reference, leaves the fare and the views unchanged.
            if (response == null || activity == null) {
                return;
            }
            PromoCodeResponseModel promoCodeTempModel = new Gson().fromJson(response,
                    PromoCodeResponseModel.class);
            if (promoCodeTempModel != null && promoCodeTempModel.getPromoCode() != null) {
                promoCodeResponseModel = promoCodeTempModel;
                rltApplyPromoCode.setVisibility(View.GONE);
                rltPromoCodeApplied.setVisibility(View.VISIBLE);
                txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                symbols.setDecimalSeparator('.');
                DecimalFormat decimalFormat = new DecimalFormat("0", symbols);
                String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());
                // Mode 2 is a flat amount. A 5 discount on 25.4 gives 20.4, which is rounded up to
                // 21. The label shows the discount formatted with no decimals.
                if (promoCodeTempModel.getMode() == 2) {
                    discountAmount = (int) promoCodeTempModel.getDiscount();
                    totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                    totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                    txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
                } else {
                    // Other modes are treated as a percentage, and the int cast followed by
                    // division by 100 truncates the amount. 10 percent of 25.4 gives 254 / 100 =
                    // 2, so the fare becomes 23.4 and is rounded up to 24.
                    discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount()) / 100;
                    totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                    totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                    txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
                }
                if (totalFareWithDiscount < 0) {
                    totalFareWithDiscount = 0;
                }
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            } else {
                // An unknown code shows a toast and empties the input.
                Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                etPromoCode.setText("");
            }
        }
    }

    /**
     * Drops the promo code, restores the promo input and asks the server for a fresh estimate
     * without it.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            // When the bon plan has a discount, its row is shown again. Whether it offers apply or
            // remove follows the current flag.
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
            // The favourite stars are redrawn from the stored ids, and the destination hint is set
            // again.
            ibtnDestination.setImageResource(TextUtils.isEmpty(destinationLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtDestinationValue.setHint(R.string.dest_enter_req);

        }
    }

    /**
     * Handles the booking reply. Reply types other than the two checked here cause no change.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        public BookACarApiResult() {

        }

        @Override
        public void apiCallResult(String response) {
            Gson gson = new Gson();
            if (response == null) {
                return;
            }
            BookingResponseModel messageModel = responseParser.getBookingResponseModel(response);
            // On success a socket is opened, the booking is announced to other components, the job
            // flags are reset and the tour id is stored in both the global field and the
            // preferences before moving to the menu, which is told that the request is in progress.
            if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                SocketHelper.getInstance(activity).initSocketHelper();
                sendPassengerBookingBroadcast();
                sendPassengerRequestInProgressBroadcast();
                ApplicationController.IS_JOB_ACCEPTED = false;
                ApplicationController.IS_JOB_STARTED = false;
                ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                appPreferenceManager.setTourId(messageModel.getTourId());
                Bundle bundle = new Bundle();
                bundle.putBoolean("REQUEST_IN_PROGRESS", true);
                switchToActivity(activity, PassengerMenuActivity.class, bundle);

            } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                showDialog(messageModel.getMessages(), "", true);
                SocketHelper.getInstance(activity).dissconnectSocket();

            }
        }

    }

    /**
     * The cash and wallet buttons are toggled by hand: each listener checks its own button,
     * unchecks the other and sets paymentModeSelected.
     */
    private class OnCashSelected implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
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

    /**
     * Opens the map picker at the current pickup, or at 0,0 when there is none. The reply comes
     * back with request code 1243.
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
     * Opens the map picker for the destination with request code 1234 and passes the pickup
     * coordinates as well.
     */
    private class DestinationSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = destinationLat;
            currentLong = destinationLong;
            // With no destination, or one at exactly 0,0, the picker starts at the pickup instead.
            // If that is also unknown or 0,0, nothing opens.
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
     * Parses a distance matrix style reply and adds its distance and duration to the totals of the
     * current leg.
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = gson.fromJson(response, DistanceResponseModel.class);
                // A top-level status of ZERO_RESULTS or INVALID_REQUEST shows a generic error
                // toast, and no fare is computed.
                if (!responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") && !responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {

                    // The first element's status is checked once. Every element in the first row
                    // is then summed.
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() != null && !responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < responseModel.getRows().get(0).getElements().size(); i++) {

                            double distanceInMts = responseModel.getRows().get(0).getElements().get(i).getDistance().getValue();
                            double timeInSec = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                            // "continue" is the driver-to-pickup leg, otherwise the pickup-to-destination leg
                            if (distanceStatus.equalsIgnoreCase("continue")) {
                                // Seconds become milliseconds and metres become kilometres, so
                                // 2500 m and 300 s add 2.5 km and 300000 ms.
                                driverTime = driverTime + (timeInSec * 1000);
                                distanceDriver = distanceDriver + ((double) distanceInMts / (double) 1000);
                            } else {
                                distanceInKM = distanceInKM + ((double) distanceInMts / (double) 1000);
                                passengerTime = passengerTime + (timeInSec * 1000);
                            }
                        }

                        // After the first leg, the pickup-to-destination request starts only if
                        // all four coordinates are known. The marker turns to "stop" either way,
                        // so the next reply is counted as the second leg and then triggers
                        // calculateFare.
                        if (distanceStatus.equalsIgnoreCase("continue")) {
                            if (pickUpLatitude != null && pickUpLongitude != null && destinationLat != null && destinationLong != null) {
                                calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
                            }
                            distanceStatus = "stop";
                        } else {
                            calculateFare();
                        }

                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Rejects empty input with a toast. Otherwise the code is checked through the estimate
     * request, which reads it from the text field.
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (etPromoCode.getText() == null || etPromoCode.getText().toString().trim().equals("")) {
                Toast.makeText(activity, getString(R.string.please_enter_promo_code), Toast.LENGTH_LONG).show();
            } else {
                // Marks that a code was submitted, so initializeFare can report it as invalid if
                // the server does not apply it.
                isPromoCodeButtonClicked = true;
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim());
                callEstimateFareApi();
                hideKeyboard(rltApplyPromoCode);
            }
        }
    }

    /**
     * Handles the geofencing reply. A null model leaves isValidDestination unchanged.
     */
    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String response) {
            MessageModel messageModel = new Gson().fromJson(response, MessageModel.class);
            if (messageModel != null) {
                // An accepted destination is marked valid and the fare is estimated again.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        isValidDestination = true;
                        callEstimateFareApi();
                    } else {
                        callEstimateFareApi();
                        isValidDestination = true;
                    }

                } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    showDialog(messageModel.getMessages()[0], "", true);
                    isValidDestination = false;
                } else {
                    isValidDestination = false;
                }
            }
        }
    }

    /**
     * An unparsable estimate is ignored, and the previous fare fields stay in place.
     */
    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            EstimateFareResponseModel messageModel;
            messageModel = responseParser.getEstimateResponse(response);
            if (messageModel != null) {
                initializeFare(messageModel);
            }

        }
    }

    /**
     * Replaces every fare, distance and time field with the server's figures and redraws the
     * charge. It then updates either the promo row or the bon plan row.
     */
    private void initializeFare(EstimateFareResponseModel estimateFareResponseModel) {
        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getCharges();
        totalFareWithoutPromocode = estimateFareResponseModel.getTotal();

        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
        // A promo the server accepted turns the bon plan discount off and hides its row, so the
        // two discounts are not combined. The promo's discount is then also taken off the server's
        // charge here.
        if (estimateFareResponseModel.isPromoCodeApplied()) {
            promoCodeResponseModel = estimateFareResponseModel.getPromoCodeModel();
            rltApplyPromoCode.setVisibility(View.GONE);
            rltPromoCodeApplied.setVisibility(View.VISIBLE);
            txtPromoCodeValue.setText("" + promoCodeResponseModel.getPromoCode());
            rltLesBonPlanDiscount.setVisibility(View.GONE);
            isBonPlanDiscountApplied = false;

            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setDecimalSeparator('.');
            DecimalFormat decimalFormat = new DecimalFormat("0", symbols);
            String amountPromo = decimalFormat.format(promoCodeResponseModel.getDiscount());
            // Flat mode: a charge of 30 with a 5 discount becomes 25. Percentage mode truncates,
            // so 10 percent of 30 gives (int) 300 / 100 = 3 and a charge of 27.
            if (promoCodeResponseModel.getMode() == 2) {
                discountAmount = (int) promoCodeResponseModel.getDiscount();
                totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(amountPromo)) + " " + activity.getResources().getString(R.string.discount));
            } else {
                discountAmount = (int) (totalFareWithDiscount * promoCodeResponseModel.getDiscount()) / 100;
                totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo)) + "% " + activity.getResources().getString(R.string.discount));
            }
        } else if (isPromoCodeButtonClicked && !estimateFareResponseModel.isPromoCodeApplied() && !TextUtils.isEmpty(etPromoCode.getText().toString())) {
            etPromoCode.setText("");
            displayToastMessage(activity.getString(R.string.invalid_promo_code));
        } else {
            // With no promo, a bon plan with a positive discount decides the rows. When the
            // discount is off, the apply button and the undiscounted total are shown, and when it
            // is on, the remove icon and the discounted charge are shown.
            if(bonPlansResponseModel != null && bonPlansResponseModel.getBonDiscount()>0) {
                if (!isBonPlanDiscountApplied) {
                    rltApplyPromoCode.setVisibility(View.VISIBLE);
                    rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    imgRemoveLesBonPlanDiscount.setVisibility(View.GONE);
                    btnBonPlanDiscountApply.setVisibility(View.VISIBLE);
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithoutPromocode)));
                } else {
                    rltApplyPromoCode.setVisibility(View.GONE);
                    imgRemoveLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    btnBonPlanDiscountApply.setVisibility(View.GONE);
                    rltLesBonPlanDiscount.setVisibility(View.VISIBLE);
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                }
            }
        }
    }

    /**
     * The star acts as a toggle. A stored id deletes the favourite, and otherwise an add dialog
     * opens for the current destination.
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
                // isSource and addLocationModel are set before the dialog opens, because
                // AddLocationApiCallResult reads both fields when the save reply arrives.
                isSource = false;
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    /**
     * Same toggle for the pickup: it deletes the stored favourite or opens the add dialog for the
     * current pickup.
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
     * On success, fills the star of the side chosen by isSource, shows the nickname from the
     * addLocationModel field and keeps the new id, so the next star press deletes it.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(response);
            if (addLocationResponseModel != null) {
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + "" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B>" + "<br>" + "" + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    /**
     * On success, clears the stored id of the side named by action and shows the plain place text
     * again. Any action other than "source" is treated as the destination.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String response) {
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

    /**
     * Turns the bon plan discount back on and re-estimates. initializeFare then swaps the apply
     * button for the remove icon.
     */
    private class ApplyLesBonPlanDiscountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            isBonPlanDiscountApplied = true;
            callEstimateFareApi();
        }
    }

    /**
     * Turns the bon plan discount off and re-estimates. initializeFare then shows the total
     * without the discount and the apply button.
     */
    private class RemoveLesBonPlanDiscountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            isBonPlanDiscountApplied = false;
            callEstimateFareApi();
        }
    }
}
