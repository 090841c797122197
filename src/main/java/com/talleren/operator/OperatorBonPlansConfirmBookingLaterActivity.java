/*
 * Lets an operator confirm a "ride later" booking to a bon plan, where the pickup comes from the
 * launching intent and the destination from the bon plan JSON. onCreate reads the extras and fills
 * the screen, then requests the allowed booking time window. Picking a time calls setDateTime,
 * which requests a fare estimate. EstimateFareApiResult and initializeFare store the distance,
 * time and fare figures in fields that bookCar later copies into the booking request. The confirm
 * button runs validateFields and a chain of checks, then sends the booking; a SUCCESS reply shows
 * a dialog whose OK leads to the passenger menu. The star buttons add or remove pickup and
 * destination favourites, and isSource tells the shared add-location callback which row to update.
 */
package com.talleren.operator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.adapter.CountryCodeAdapter;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.OperatorLocationDialog;
import com.talleren.dialogs.RideLaterDateTimeDialog;
import com.talleren.dialogs.TwoButtonActionDialog;
import com.talleren.model.AddLocationModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.model.BookACarModel;
import com.talleren.model.BookingResponseModel;
import com.talleren.model.EstimateFareModel;
import com.talleren.model.EstimateFareResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.MessageModel;
import com.talleren.model.MinMaxTimeModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.FareDialogLocationFromMapActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.socket.SocketHelper;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fields below are shared state between onCreate, the click listeners and the asynchronous API
 * callbacks, which all run on this one activity instance.
 */
public class OperatorBonPlansConfirmBookingLaterActivity extends AbstractFragmentActivity {
    private UserModel userModel;
    private BookACarModel bookACarModel;
    /**
     * Read from the extras with 0 as the default when the launching intent does not supply them.
     */
    private Double driverLat = 0.0, driverLng = 0.0;
    private double distanceDriver = 0.0;
    private Double pickUpLatitude, pickUpLongitude;
    private CheckBox chkSelf;
    /**
     * Mirrors the checkbox's selected state; onSelfSelectListener flips it on each tap and sets
     * the checkbox to match.
     */
    private boolean isSelfSelected = false;
    private EditText etPassengerContact, etPassengerEmail, etPassengerName, etDateTime;
    private Button btnConfirm;
    private TextView txtCarType, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination, txtDestinationValue;
    private ImageView imgCarType;
    private LinearLayout lnLayoutDestination;
    private TextView txtEstimatedCharges, txtChargesMsg;
    /**
     * destinationPlace is compared with pickUpPlace in bookCar and is restored as plain text after
     * a destination favourite is removed. destinationAddress is the value sent in the booking.
     */
    private String distanceStatus = "continue", destinationPlace, pickUpPlace;
    private String carId;
    private double baseFare, minimumFare, perMileFare, perMinFare, additionalChargePercent, discountPercent;
    private Double cancellationCharge;
    private String pickLocationJson, destLocationJson;
    private Activity activity;
    private Double destinationLat, destinationLong, currentLong, currentLat;
    private DecimalFormat decimalFormat;
    private NumberFormat formatter;
    private String destinationLocationId, destinationAddress;
    private String pickupLocationId;
    private Spinner spnCountryId;
    private String[] countryList;
    /**
     * Filled with trimmed input by validateFields just before bookCar reads them, so they always
     * hold the text of the latest confirm attempt.
     */
    private String passengerName, passnegerContact, passnegerEmail;
    private ApiCallAsyncTask bookACarApiCallAsyncTask, apiCallAsyncTaskCalculateRoute;
    private Double receiverLat, receiverLng;
    /**
     * Set by the star listeners before the add dialog opens and read by AddLocationApiCallResult
     * to pick the pickup row (true) or the destination row (false).
     */
    private boolean isSource = true;
    /**
     * AddLocationApiCallResult reads the nickname and address shown in the row from this field,
     * not from the server response.
     */
    private AddLocationModel addLocationModel;
    private OperatorLocationDialog addUpdateLocationDialog;
    private ImageButton ibtnPickup, ibtnDestination;
    /**
     * Server-format pickup time set by setDateTime; while it is empty no estimate is requested and
     * bookCar refuses to book.
     */
    private String dateTimeVal;
    private int paymentModeSelected, minimumCashCharge;
    /**
     * Stays null until MinMaxTimeApiResult parses a reply; the date field ignores taps until then.
     */
    private MinMaxTimeModel minMaxTimeModel;
    private BonPlansResponseModel bonPlansResponseModel;
    private Bundle bundle;
    private TwoButtonActionDialog twoButtonActionDialog;
    /**
     * Filled by initializeFare. distanceInKM stays 0 until an estimate succeeds, which makes
     * bookCar reject the booking as having no destination.
     */
    private double distanceInKM, durationInMinute, driverTime = 0, passengerTime = 0, totalTimeFare = 0, totalDistanceFare = 0, totalFareWithDiscount, totalFare;
    private String lesBonPlanJson;

    /**
     * The call order matters: initUI must find the views before setListeners attaches to them, and
     * getIntentData must set carId, pickUpPlace and destinationAddress before setData reads them.
     * A missing carId extra makes setData throw on trim().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_bon_plans_confirm_booking_later);
        activity = this;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        formatter = ApplicationController.getNumberFormatter();
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        setCountryCodeToSpinner();
        callMinmaxTimeApi();
    }

    private void setListeners() {
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        chkSelf.setOnClickListener(new onSelfSelectListener());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        etDateTime.setOnClickListener(new DateTimeInputListener());
    }

    /**
     * Car ids "1", "2" and "3" map to taxi, classic and VIP; any other id leaves the layout's
     * default image and label.
     */
    private void setData() {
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
        txtDestinationValue.setText(destinationAddress);
        // userModel is parsed here because onSelfSelectListener later copies its name, email and
        // phone into the passenger fields.
        String userModelData = appPreferenceManager.getUserData();
        userModel = new Gson().fromJson(userModelData, UserModel.class);
        // A favourite pickup replaces the plain place name with a bold nickname over its address
        // and fills the star. Its id is stored so that a later tap on the star removes the
        // favourite instead of adding it.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(pickLocationJson, FavouriteLocationModel.class);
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
    }

    /**
     * The pickup coordinates arrive as strings and go through Double.parseDouble, so a missing or
     * non-numeric extra throws. The driver and current positions are doubles that default to 0.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0);
        driverLng = bundle.getDouble("driverLocationLng", 0);
        currentLat = bundle.getDouble("currentLatForDestScreen", 0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0);
        carId = bundle.getString("carId");
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
        lesBonPlanJson = bundle.getString("lesBonPlanJson");
        // Without a bon plan JSON, bonPlansResponseModel stays null, the destination fields stay
        // null, and bookCar refuses to book with the invalid bon plan toast.
        if (!TextUtils.isEmpty(lesBonPlanJson)) {
            bonPlansResponseModel = responseParser.getLesBonPlansResponseModel(lesBonPlanJson);
        }
        // The destination of a bon plan booking is the bon plan's own address
        if (bonPlansResponseModel != null) {
            destinationLat = bonPlansResponseModel.getLatitude();
            destinationLong = bonPlansResponseModel.getLongitude();
            destinationPlace = destinationAddress = bonPlansResponseModel.getAddress();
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
        imgCarType = (ImageView) findViewById(R.id.img_car_type);
        chkSelf = (CheckBox) findViewById(R.id.chk_self);
        chkSelf.setSelected(isSelfSelected);
        lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));

        etPassengerContact = (EditText) findViewById(R.id.et_passenger_number);
        etPassengerEmail = (EditText) findViewById(R.id.et_passenger_email);
        etPassengerName = (EditText) findViewById(R.id.et_passenger_name);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
        etDateTime = (EditText) findViewById(R.id.et_date_time_value);
        txtChargesMsg = (TextView) findViewById(R.id.txt_charges_msg);

        // The estimate views stay hidden until initializeFare makes them visible after the first
        // successful estimate.
        txtNotificationCount.setVisibility(View.GONE);
        txtEstimatedCharges.setVisibility(View.GONE);
        txtChargesMsg.setVisibility(View.GONE);

    }

    private void fareCalculator() {
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel != null) {
            if (fareDetailModel == null | fareDetailModel.size() == 0) {
                return;
            } else {
                for (FareDetailModel carTypeModel : fareDetailModel) {
                    if (carTypeModel.getCarTypeId().equalsIgnoreCase(carId + "")) {

                        baseFare = carTypeModel.getMinimumFare();
                        perMileFare = carTypeModel.getPerKmFare();
                        perMinFare = carTypeModel.getPerMinuteFare();
                        minimumFare = carTypeModel.getMinimumFare();
                        cancellationCharge = carTypeModel.getCancellationCharges();
                        additionalChargePercent = carTypeModel.getAdditionalCharges();
                        discountPercent = carTypeModel.getDiscount();
                        Logger.debug(carTypeModel.getBaseFare() + ":::" + carTypeModel.getCarTypeId() + ":::" + carTypeModel.getPerKmFare());
                    }
                }
            }
        }
    }

    /**
     * Called from onActivityResult for request 1234. The star is emptied and the favourite id
     * cleared first, so picking a non-favourite place drops any earlier favourite. When
     * locationJson is present, the favourite's own address replaces the passed address. No new
     * fare estimate is requested here.
     */
    public void setDestination(Double lat, Double lng, String address, String locationJson) {
        this.destinationLat = lat;
        this.destinationLong = lng;
        this.destinationPlace = address;
        this.destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);

        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B><br>" + favouriteLocationModel.getFavouriteAddress()));
            destinationAddress = destinationPlace = favouriteLocationModel.getFavouriteAddress();
        }
    }

    /**
     * Requests an estimate only after a pickup time is chosen; setDateTime is the only caller. The
     * request is marked ride-later with booking type "1". The bon plan flag and id are added only
     * when the model has a non-empty id.
     */
    private void callEstimateFareApi() {
        if (!TextUtils.isEmpty(dateTimeVal)) {
            EstimateFareModel estimateFareModel = new EstimateFareModel();
            estimateFareModel.setsLongitude(pickUpLongitude);
            estimateFareModel.setsLatitude(pickUpLatitude);
            estimateFareModel.setdLatitude(destinationLat);
            estimateFareModel.setdLongitude(destinationLong);
            estimateFareModel.setCarTypeId(carId);
            estimateFareModel.setPromoCode(null);
            estimateFareModel.setBookingType("1");
            estimateFareModel.setRideLater(true);
            estimateFareModel.setRideLaterPickupTimeLogs(dateTimeVal);
            if (bonPlansResponseModel != null && !TextUtils.isEmpty(bonPlansResponseModel.getBonPlanId())) {
                estimateFareModel.setBonPlan(true);
                estimateFareModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
            }
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * A reply the parser cannot turn into a model is ignored, so the previous figures stay; if the
     * first estimate fails, distanceInKM stays 0 and booking stays blocked.
     */
    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            EstimateFareResponseModel messageModel = responseParser.getEstimateResponse(json);
            if (messageModel != null) {
                initializeFare(messageModel);
            }

        }
    }

    /**
     * The figures stored here are the ones bookCar sends. The estimated charge is shown as the
     * currency name followed by the value rounded by CommonUtils.
     */
    private void initializeFare(EstimateFareResponseModel model) {
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtChargesMsg.setVisibility(View.VISIBLE);
        totalDistanceFare = model.getDistanceFare();
        distanceInKM = model.getDistance();
        distanceDriver = model.getDriverToPickupDistance();
        totalTimeFare = model.getTimeFare();
        driverTime = model.getDriverPickupTime();
        passengerTime = model.getPickupDestinationTime();
        totalFareWithDiscount = model.getCharges();
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
    }

    /**
     * Re-reads the shared number formatter on every resume, so a formatter replaced while the
     * screen was in the background is picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        formatter = ApplicationController.getNumberFormatter();
    }

    private class DestinationSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;


            if (currentLat == null || (currentLat == 0 && currentLong == 0)) {
                currentLong = pickUpLatitude;
                currentLat = pickUpLongitude;
            }

            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            activity.startActivityForResult(i, 1234);
        }
    }

    /**
     * The checks run in this order and stop at the first failure, each with its own message:
     * passenger fields, network, pickup name equal to destination name ignoring case, no time
     * chosen, no estimated distance, no bon plan. Only when all of them pass is the request built
     * and sent.
     */
    private void bookCar() {
        if (validateFields()) {
            if (!isNetworkAvailable(activity)) {
                showDialog(activity.getString(R.string.internet_connection), "", true);
            } else if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
                showDialog(getString(R.string.pickup_destination_same_msg), "", true);
            } else if (TextUtils.isEmpty(dateTimeVal)) {
                showDialog(getString(R.string.please_select_date_time), "", true);
            } else if (distanceInKM <= 0) {
                txtDestinationValue.setText("");
                showDialog(getString(R.string.destination_not_found_msg), "", true);
                destinationAddress = "";
                destinationLat = 0.0;
                destinationLong = 0.0;
                totalFareWithDiscount = 0.0;
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
                destinationLocationId = "";
                // The pickup star is redrawn from pickupLocationId, so a pickup favourite keeps
                // its filled star while the destination is reset.
                ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
                txtDestinationValue.setHint(R.string.dest_enter_req);
            } else if (bonPlansResponseModel == null) {
                displayToastMessage(activity.getResources().getString(R.string.invalid_les_bon_plan_selected));
            } else {
                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                // Coordinates are sent as strings built by concatenation, so 48.5 becomes "48.5".
                bookACarModel.setsLatitude(pickUpLatitude + "");
                bookACarModel.setsLongitude(pickUpLongitude + "");

                bookACarModel.setDestinationAddress(destinationAddress);
                bookACarModel.setdLatitude(destinationLat + "");
                bookACarModel.setdLongitude(destinationLong + "");

                bookACarModel.setpFirstName(passengerName);
                bookACarModel.setpLastName("");
                bookACarModel.setpEmail(passnegerEmail);
                // The phone number is the spinner's selected code string followed directly by the
                // digits typed, with no separator.
                bookACarModel.setpPhone(spnCountryId.getSelectedItem().toString() + passnegerContact);

                bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);

                // The estimated times are truncated to long, so 12.7 becomes 12.
                bookACarModel.setDriverPickupTime((long) driverTime);
                bookACarModel.setPickupDestinationTime((long) passengerTime);

                bookACarModel.setDistanceFare(totalDistanceFare);
                bookACarModel.setTimeFare(totalTimeFare);
                String distance = "";
                // Distances are formatted with formatFigureToTwoPlaces, so a trip of 3.456 km is
                // sent as "03.46" and a driver distance of 0 as "00.00".
                try {
                    bookACarModel.setCharges(totalFareWithDiscount);
                    bookACarModel.setTotal(totalFareWithDiscount);
                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance(distance + "");
                    distance = formatFigureToTwoPlaces(distanceDriver);
                    bookACarModel.setDriverToPickupDistance(distance + "");
                } catch (Exception e) {
                }
                // The stored trip distance is the pickup-to-destination distance.
                appPreferenceManager.setTripDistance(formatFigureToTwoPlaces(distanceInKM) + "");
                bookACarModel.setRideLater(true);
                bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);
                // The bon plan flag is true only for a non-empty id, while the id itself is sent
                // either way.
                bookACarModel.setBonPlan(!TextUtils.isEmpty(bonPlansResponseModel.getBonPlanId()));
                bookACarModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());

                callBookACarApi();
            }
        }
    }

    /**
     * Returns true only when every rule passes; otherwise it shows the message for the first
     * failing rule. The trimmed values are kept in fields for bookCar.
     */
    private boolean validateFields() {
        boolean retVal = false;

        passengerName = etPassengerName.getText().toString().trim();
        passnegerContact = etPassengerContact.getText().toString().trim();
        passnegerEmail = etPassengerEmail.getText().toString().trim();
        ValidationRule rule = new ValidationRule();

        if (passengerName.equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.msg_first_name_p), "", true);
        } else if (!rule.isValidFullName(passengerName)) {
            showDialog(activity.getResources().getString(R.string.invalid_name_p), "", true);
        } else if (passnegerContact.equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.msg_mobile_p), "", true);
        } else if (passnegerContact.length() < 7) {
            showDialog(activity.getResources().getString(R.string.invalid_mobile_p), "", true);
        } else if (passnegerEmail.equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.msg_email_p), "", true);
        } else if (!rule.isValidEmail(passnegerEmail)) {
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
        } else if (passnegerEmail.contains(" ")) {
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * The "00.00" pattern pads to at least two integer digits and always writes two decimals. US
     * symbols with an explicit '.' separator keep the output free of locale commas. For example, 5
     * gives "05.00" and 123.456 gives "123.46".
     */
    @Override
    public String formatFigureToTwoPlaces(double figure) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        String retStr = myFormatter.format(figure);
        return retStr;
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    /**
     * The socket helper is started right after the booking request is launched, while that request
     * is still in flight.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarOperatorApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);

        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * A null reply is ignored. SUCCESS stores the tour id both in ApplicationController and in
     * preferences, then shows a non-cancelable dialog whose "success" action leads to
     * bookingSuccess. ERROR-BUSSINESS shows the server's messages. Any other type shows nothing.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();

            if (json != null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                if ((messageModel.getType()).equalsIgnoreCase("SUCCESS")) {
                    ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                    appPreferenceManager.setTourId(messageModel.getTourId());
                    showDialog(messageModel.getMessage(), "success", false);
                } else if ((messageModel.getType()).equalsIgnoreCase("ERROR-BUSSINESS")) {
                    showDialog(messageModel.getMessages(), "", true);

                }
            }
        }
    }

    /**
     * The action string is handed back through DialogDelegate when the dialog is closed; only
     * "success" triggers navigation.
     */
    private void showDialog(String msg, String action, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), msg, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    private void showActionDialog(String msg, boolean cancelable, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, getString(R.string.ok), getString(R.string.cancel), msg, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    /**
     * Only request 1234 with RESULT_OK is handled. Missing coordinates default to 0, and the
     * address and favourite JSON may be null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    setDestination(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));
                    break;
            }
        }
    }

    /**
     * The action is trimmed and compared ignoring case, so " Success " also leads to
     * bookingSuccess.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String communication) {
            if (communication.trim().equalsIgnoreCase("success")) {
                bookingSuccess();

            }
        }
    }

    /**
     * Public entry point that starts the add-favourite request; AddLocationApiCallResult then
     * updates whichever row isSource points to.
     */
    public void addLocation(final AddLocationModel addLocationModel) {
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel) {

        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * On a parsed reply it fills the star, shows the nickname and address from the shared
     * addLocationModel, toasts the server message and stores the new id. After that, the next tap
     * on the star deletes the favourite.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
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
     * Checking copies the logged-in user's name, email and phone into the passenger fields.
     * Unchecking clears all three fields, including any text typed by hand.
     */
    private class onSelfSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSelfSelected) {
                isSelfSelected = false;
                etPassengerContact.setText("");
                etPassengerEmail.setText("");
                etPassengerName.setText("");
            } else {
                isSelfSelected = true;
                etPassengerName.setText(userModel.getFullName());
                etPassengerEmail.setText(userModel.getEmail());

                // The phone code is stripped from the stored number, so phone "+33612345678" with
                // code "+33" leaves "612345678".
                etPassengerContact.setText(userModel.getPhoneNo().replace(userModel.getPhoneNoCode(), ""));
                // The loop has no break, so if several entries match the code ignoring case, the
                // last one is selected. With no match the spinner keeps its current choice.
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
     * The star works as a toggle: if a favourite id exists it deletes it, otherwise it opens the
     * add dialog prefilled with the pickup address and coordinates and an empty place id.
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
                addUpdateLocationDialog = new OperatorLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }


        }
    }

    /**
     * Works like the pickup toggle, but prefills the dialog with the destination, which may hold
     * nulls or zeros if no destination was set or the route check cleared it.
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
                addUpdateLocationDialog = new OperatorLocationDialog(activity, "ADD", addLocationModel);
                addUpdateLocationDialog.show();
            }

        }
    }

    /**
     * The action string, "source" or "destination", travels with the callback so the reply clears
     * the right row.
     */
    private void deleteLocationsApiCall(String id, String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, id, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * On a parsed reply it toasts the first message, clears the favourite id, empties the star and
     * restores the plain place text. Any action other than "source" is treated as the destination.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {
            MessageModel sucessMessage = responseParser.getSuccessModel(json);
            if (sucessMessage != null) {
                Toast.makeText(activity, sucessMessage.getMessages()[0], Toast.LENGTH_LONG).show();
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
     * countryList is also used by onSelfSelectListener to find the index of the user's code, so it
     * must be loaded before the checkbox is used; onCreate does this.
     */
    private void setCountryCodeToSpinner() {
        countryList = getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(countryCodeAdapter);
    }

    /**
     * Requested once, in onCreate; until the reply is parsed, the date field does nothing.
     */
    private void callMinmaxTimeApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getMinMaxTimeApiTask(activity, new MinMaxTimeApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class MinMaxTimeApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // An HTML page instead of JSON means the server failed
            if (json.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                minMaxTimeModel = responseParser.getMinMaxTimeResponseModel(json);
            }
        }
    }

    /**
     * Public callback that receives two values: the display text goes into the field and the
     * server-format value goes into dateTimeVal. Every new pick requests a fresh estimate.
     */
    public void setDateTime(String dateTime, String dateTimeServer) {
        etDateTime.setText(dateTime);
        dateTimeVal = dateTimeServer;
        callEstimateFareApi();
    }

    /**
     * Opens the picker limited by the fetched time window; taps are ignored until that window is
     * known.
     */
    private class DateTimeInputListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (minMaxTimeModel != null) {
                RideLaterDateTimeDialog dateTimeDialog = new RideLaterDateTimeDialog(activity, minMaxTimeModel);
                dateTimeDialog.show();
            }

        }
    }

    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }

    /**
     * Sends the user to the passenger menu with IS_LES_BON_PLAN_UPCOMING_BOOKING set to true in
     * the bundle.
     */
    private void bookingSuccess() {
        Bundle b = new Bundle();
        b.putBoolean("IS_LES_BON_PLAN_UPCOMING_BOOKING", true);
        switchToActivity(activity, PassengerMenuActivity.class, b);


    }

}
