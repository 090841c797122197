/*
 * Builds a ride-later booking that an operator places for a passenger. It reads the pickup,
 * destination and car type from the launching intent, shows them, and collects the passenger's
 * name, phone and email. Choosing a destination on the map screen (request code 1234) or choosing
 * a pickup date and time sends a fare estimate request. The estimate response fills the distance,
 * time and fare fields that bookCar later copies into the booking request. The min/max time limits
 * are fetched at start, and the date-time dialog opens only after they arrive. The star buttons
 * save or delete pickup and destination as favourites, and a successful booking finishes the
 * screen with RESULT_OK.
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
 * Keeps all booking state in fields shared between the async result handlers and the click
 * listeners, so a field written by one callback is read later by another.
 */
public class OperatorLaterConfirmBookingActivity extends AbstractFragmentActivity {

    private TextView txtCarType, txtCarTypeValue, txtPickup, txtPickupValue, txtDestination, txtDestinationValue,
            txtEstimatedCharges, txtChargesMsg;
    private ImageView imgCarType;
    private CheckBox chkSelf;
    private LinearLayout lnLayoutDestination;
    private Button btnConfirm;
    private Activity activity;
    private Bundle bundle;
    private View view;
    /**
     * The passenger fields are filled by validateFields from the trimmed edit-text contents and
     * then read by bookCar, so they are stale until a confirm click runs validation.
     */
    private String carId, pickUpPlace, destinationPlace, destinationAddress, passengerName, passnegerContact,
            passnegerEmail;
    private String[] countryList;
    /**
     * Pickup and destination coordinates arrive as strings in the intent and are parsed in
     * getIntentData; currentLat/currentLong are later overwritten with the map picker's starting
     * point.
     */
    private Double currentLat, currentLong, driverLat = 0.0, driverLng = 0.0,
        destinationLat, destinationLong, pickUpLatitude, pickUpLongitude;
    /**
     * The rate fields are filled only by fareCalculator, while distanceInKM and distanceDriver
     * come from the estimate response and stay 0 until one arrives.
     */
    private double baseFare, perMileFare, perMinFare, minimumFare, distanceDriver = 0, distanceInKM, totalFare;
    private double additionalChargePercent, discountPercent, totalFareWithDiscount;
    private BookACarModel bookACarModel;
    private Double cancellationCharge;
    private TwoButtonActionDialog twoButtonActionDialog;
    private UserModel userModel;
    private DecimalFormat decimalFormat;
    private NumberFormat formatter;
    /**
     * Toggled by onSelfSelectListener; true means the passenger fields were copied from the
     * logged-in user.
     */
    private boolean isSelfSelected = false;
    private int paymentModeSelected;
    private Double receiverLat, receiverLng;
    /**
     * A non-empty pickupLocationId or destinationLocationId marks that side as a saved favourite,
     * so the star click deletes it instead of adding; after deletion the id becomes an empty
     * string.
     */
    private String distanceStatus = "continue", pickLocationJson, destLocationJson, pickupLocationId, destinationLocationId;
    /**
     * Set by the star listeners just before the add dialog opens, so AddLocationApiCallResult
     * knows whether the saved favourite is the pickup or the destination.
     */
    private boolean isSource = true;
    private EditText etPassengerName, etPassengerContact, etPassengerEmail, etDateTime;
    private Spinner spnCountryId;
    /**
     * Shared between the star listeners and AddLocationApiCallResult, which shows the nickname and
     * address from this same object once the save succeeds.
     */
    private AddLocationModel addLocationModel;
    private OperatorLocationDialog addUpdateLocationDialog;
    private ImageButton ibtnPickup, ibtnDestination;
    /**
     * Server-format pickup time set by setDateTime; while it is empty no estimate is requested and
     * bookCar refuses to book.
     */
    private String dateTimeVal;
    /**
     * Stays null until MinMaxTimeApiResult parses a response, and DateTimeInputListener ignores
     * clicks while it is null.
     */
    private MinMaxTimeModel minMaxTimeModel;
    private int minimumCashCharge;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initUI looks up views, and initUI must run before
        // setListeners attaches handlers to those views.
        setContentView(R.layout.activity_confirm_later_corporate_booking);
        activity = this;
        DecimalFormatSymbols symbolsD = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", symbolsD);
        formatter = ApplicationController.getNumberFormatter();
        initUI();
        setListeners();
        // getIntentData must run before setData, because setData reads carId, pickUpPlace,
        // destinationAddress and the favourite JSON that this call loads.
        getIntentData();
        setData();
        setStatusBar();
        // Fills countryList, which the self-select toggle searches for the user's phone code.
        setCountryCodeToSpinner();
        // The request is asynchronous, so the date field stays unusable until its result arrives.
        callMinmaxTimeApi();

    }

    /*
     * Listeners for all click
     * Here is the list of listeners
     * 1. DestinationSelectListener
     * 2. BookingConfirmOnClickListener
     * 3. onSelfSelectListener
     * 4. addSourceLocationListener
     * 5. addDestinationLocationListener
     * 6. DateTimeInputListener
     * */
    private void setListeners() {

        // Each of the three destination views gets its own listener instance, and all of them open
        // the same map picker.
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());

        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        chkSelf.setOnClickListener(new onSelfSelectListener());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
        etDateTime.setOnClickListener(new DateTimeInputListener());

    }

    private void setData() {

        // Only "1", "2" and "3" (after trimming) set an icon and label; any other id leaves the
        // layout's defaults, and a null carId makes trim throw.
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
        // Loads the logged-in user from stored JSON; onSelfSelectListener reads this model to
        // prefill the passenger fields.
        String userModelData = appPreferenceManager.getUserData();
        userModel = new Gson().fromJson(userModelData, UserModel.class);
        // A pickup favourite replaces the plain address with a bold nickname line above the
        // address, fills the star, and keeps the id so a later star click deletes it.
        if (pickLocationJson != null && pickLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(pickLocationJson, FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                    + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();

        }
        // Same handling as the pickup favourite, applied to the destination side.
        if (destLocationJson != null && destLocationJson.length() > 0) {
            FavouriteLocationModel addLocationModel = new Gson().fromJson(destLocationJson, FavouriteLocationModel.class);
            txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                    + addLocationModel.getFavouriteAddress()));
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }

    }

    private void getIntentData() {

        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        // Missing or non-numeric coordinate strings make parseDouble throw, so the launching
        // intent must supply these extras.
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        // The destination coordinates are read from the "currentLatitude"/"currentLongitude"
        // extras.
        destinationLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude"));
        destinationLong = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        // Both fields start from the same extra; destinationPlace is the plain text restored after
        // a favourite is deleted and compared with pickUpPlace in bookCar.
        destinationAddress = destinationPlace = bundle.getString("destinationPlace");
        carId = bundle.getString("carId");
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");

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
        // setSelected changes the view's selected state, not its checked state;
        // onSelfSelectListener keeps this in step with isSelfSelected.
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

        // The estimate text and its message stay hidden until initializeFare receives a fare.
        txtNotificationCount.setVisibility(View.GONE);
        txtEstimatedCharges.setVisibility(View.GONE);
        txtChargesMsg.setVisibility(View.GONE);

    }

    /**
     * Looks up the stored car-type list and copies the rates of the entry whose id matches carId;
     * the loop does not stop at a match, so the last matching entry wins.
     */
    private void fareCalculator() {

        String str = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareModelValue = responseParser.getCarTypeList(str);
        if (fareModelValue != null) {
            if (fareModelValue == null || fareModelValue.size() != 0) {
                for (FareDetailModel fd : fareModelValue) {
                    if (fd.getCarTypeId().equalsIgnoreCase("" + carId)) {
                        baseFare = fd.getMinimumFare();
                        perMileFare = fd.getPerKmFare();
                        perMinFare = fd.getPerMinuteFare();
                        minimumFare = fd.getMinimumFare();
                        cancellationCharge = fd.getCancellationCharges();
                        additionalChargePercent = fd.getAdditionalCharges();
                        discountPercent = fd.getDiscount();
                        Logger.debug(fd.getBaseFare() + ":::" + fd.getCarTypeId() + ":::" + fd.getPerKmFare());
                    }
                }
            }
        }
    }

    /**
     * Called from onActivityResult with the map picker's result; locationJson is non-empty only
     * when the picked place is a saved favourite.
     */
    public void setDestination(final Double lat, final Double lng, final String address, String locationJson) {

        destinationLat = lat;
        destinationLong = lng;
        destinationPlace = address;
        destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);
        // The star and id are reset first so that a plain location clears any earlier favourite; a
        // favourite JSON then overrides them below.
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";
        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson,
                    FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B><br>"
                    + favouriteLocationModel.getFavouriteAddress()));
            // For a favourite, the stored address becomes the favourite's address, so the booking
            // and the same-place check use that value.
            destinationAddress = destinationPlace = favouriteLocationModel.getFavouriteAddress();

        }
        // Re-estimates the fare for the new destination; the call does nothing until a date and
        // time have been chosen.
        callEstimateFareApi();

    }

    private void callEstimateFareApi() {

        // Without a pickup time nothing is sent, and any earlier estimate values stay in place.
        if (!TextUtils.isEmpty(dateTimeVal)) {
            EstimateFareModel estimateFareModel = new EstimateFareModel();
            estimateFareModel.setsLongitude(pickUpLongitude);
            estimateFareModel.setsLatitude(pickUpLatitude);
            estimateFareModel.setdLatitude(destinationLat);
            estimateFareModel.setdLongitude(destinationLong);
            estimateFareModel.setCarTypeId(carId);
            estimateFareModel.setPromoCode(null);
            estimateFareModel.setBookingType("1");
            // The ride-later flag and the server-format time make the estimate match the later
            // booking, which sets the same two values.
            estimateFareModel.setRideLater(true);
            estimateFareModel.setRideLaterPickupTimeLogs(dateTimeVal);
            ApiCallAsyncTask estimateFareApiTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel,
                    new EstimateFareApiResult());
            // The task is passed to its own execute call, the same pattern every request in this
            // class follows.
            estimateFareApiTask.execute(estimateFareApiTask);
        }

    }

    private double totalTimeFare = 0.0, totalDistanceFare = 0.0;

    /**
     * Copies the server's distances, times and fares into the fields bookCar sends, then shows the
     * charges. The displayed total is the response's charges value rounded by CommonUtils.
     */
    private void initializeFare(final EstimateFareResponseModel estimateFareResponseModel) {

        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtChargesMsg.setVisibility(View.VISIBLE);
        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getCharges();
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) +
                " : " + activity.getResources().getString(R.string.currency_name)
                + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
    }

    @Override
    public void onResume() {

        super.onResume();
        formatter = ApplicationController.getNumberFormatter();
    }

    private double driverTime = 0.0, passengerTime = 0.0;

    /**
     * Checks run in a fixed order: field validation (which shows its own dialog), network, same
     * pickup and destination, pickup time, then distance. Only the first failing check shows a
     * message.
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
                txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) +
                        " : " + activity.getResources().getString(R.string.currency_name)
                        + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
                destinationLocationId = "";
                // The pickup star is redrawn from pickupLocationId so it stays filled only while
                // the pickup is still a favourite.
                ibtnPickup.setImageResource(pickupLocationId != null && pickupLocationId.length() > 0 ? R.drawable.icon_star_fav : R.drawable.img_fav_star_empty);
                txtDestinationValue.setHint(R.string.dest_enter_req);

            } else {
                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                bookACarModel.setsLatitude("" + pickUpLatitude);
                bookACarModel.setsLongitude("" + pickUpLongitude);
                bookACarModel.setDestinationAddress(destinationAddress);
                bookACarModel.setdLatitude("" + destinationLat);
                bookACarModel.setdLongitude("" + destinationLong);
                bookACarModel.setpFirstName(passengerName);
                bookACarModel.setpLastName("");
                bookACarModel.setpEmail(passnegerEmail);
                // The selected country code text is joined directly in front of the contact
                // digits, with no separator.
                bookACarModel.setpPhone(spnCountryId.getSelectedItem().toString() + passnegerContact);
                bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
                // Driver and trip times from the estimate are cut down to whole numbers by the
                // long cast.
                bookACarModel.setDriverPickupTime((long) driverTime);
                bookACarModel.setPickupDestinationTime((long) passengerTime);
                bookACarModel.setDistanceFare(totalDistanceFare);
                bookACarModel.setTimeFare(totalTimeFare);
                String distance = "";
                // Any exception in this block is ignored and the booking is still sent, possibly
                // without the distance fields set.
                try {

                    bookACarModel.setCharges(totalFareWithDiscount);
                    bookACarModel.setTotal(totalFareWithDiscount);
                    // Distances are sent as two-decimal strings from formatFigureToTwoPlaces, for
                    // example 3.456 becomes "03.46".
                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance("" + distance);
                    distance = formatFigureToTwoPlaces(distanceDriver);
                    bookACarModel.setDriverToPickupDistance("" + distance);

                } catch (Exception e) {
                }
                // The same formatted trip distance is kept in preferences, separate from the
                // request.
                appPreferenceManager.setTripDistance("" + formatFigureToTwoPlaces(distanceInKM));
                bookACarModel.setRideLater(true);
                // dateTimeVal is the server-format value from setDateTime, not the text shown in
                // the field.
                bookACarModel.setRideLaterPickupTimeLogs(dateTimeVal);
                callBookACarApi();
            }
        }

    }

    /**
     * Copies the trimmed inputs into the passenger fields, then checks them in order: name
     * present, name valid, phone present, phone at least 7 characters, email present, email valid,
     * email without spaces. Only the first failure shows a dialog.
     */
    private boolean validateFields() {
        boolean isValidate = true;

        passengerName = etPassengerName.getText().toString().trim();
        passnegerContact = etPassengerContact.getText().toString().trim();
        passnegerEmail = etPassengerEmail.getText().toString().trim();
        /*Creating Instance of Validation rules*/
        ValidationRule rules = new ValidationRule();
        if (passengerName.equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.msg_first_name_p), "", true);

            isValidate = false;
        } else if (!rules.isValidFullName(passengerName)) {
            showDialog(activity.getResources().getString(R.string.invalid_name_p), "", true);

            isValidate = false;
        } else if (passnegerContact.equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.msg_mobile_p), "", true);

            isValidate = false;
        } else if (passnegerContact.length() < 7) {
            showDialog(activity.getResources().getString(R.string.invalid_mobile_p), "", true);

            isValidate = false;
        } else if (passnegerEmail.equalsIgnoreCase("")) {
            showDialog(activity.getResources().getString(R.string.msg_email_p), "", true);

            isValidate = false;
        } else if (!rules.isValidEmail(passnegerEmail)) {
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);

            isValidate = false;
        } else if (passnegerEmail.contains(" ")) {
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);

            isValidate = false;
        }

        return isValidate;
    }

    /**
     * Uses Locale.US with a '.' separator so the result does not depend on the device locale. The
     * "00.00" pattern pads to two integer digits and two decimals, so 5.5 gives "05.50" and 123.4
     * gives "123.40".
     */
    @Override
    public String formatFigureToTwoPlaces(double distance) {

        DecimalFormatSymbols symbolsFormat = new DecimalFormatSymbols(Locale.US);
        symbolsFormat.setDecimalSeparator('.');
        DecimalFormat formatterFormat = new DecimalFormat("00.00", symbolsFormat);
        return formatterFormat.format(distance);

    }

    /**
     * The booking request is started and the socket helper is set up at once, without waiting for
     * the booking response.
     */
    private void callBookACarApi() {

        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarOperatorApiTask(bookACarModel, activity,
                new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper socketHelper = SocketHelper.getInstance(activity);
        socketHelper.initSocketHelper();

    }

    /**
     * The action string goes into the dialog together with DialogDelegate, and only the action
     * "success" leads to bookingSuccess; isCallAction is passed to setCancelable.
     */
    private void showDialog(String message, String action, boolean isCallAction) {
        CommonInfoDialog dialog1 = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action,
                new DialogDelegate());
        dialog1.show();
        dialog1.setCancelable(isCallAction);
    }

    private void showActionDialog(String message, boolean isCallable
            , View.OnClickListener okListener, View.OnClickListener cancelListener) {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, getString(R.string.ok), getString(R.string.cancel)
                , message, okListener
                , cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(isCallable);
    }

    private ApiCallAsyncTask bookACarApiCallAsyncTask, apiCallAsyncTaskCalculateRoute;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply with request code 1234, which DestinationSelectListener uses, is
        // handled; missing coordinates default to 0.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 1234:
                    setDestination(data.getDoubleExtra("latitude", 0),
                            data.getDoubleExtra("longitude", 0),
                            data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));

                    break;

            }
        }
    }

    /**
     * The save response is handled by AddLocationApiCallResult, which relies on isSource and
     * addLocationModel having been set by a star listener beforehand.
     */
    public void addLocation(final AddLocationModel addLocationModel) {

        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(final AddLocationModel addLocationModel) {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity,
                new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

    }

    /**
     * The parameter carries either side's id, and the action ("source" or anything else) tells
     * deleteLocationsApiResult which side to reset.
     */
    private void deleteLocationsApiCall(final String pickupLocationId, final String action) {
        ApiCallAsyncTask removelocationAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, pickupLocationId,
                new deleteLocationsApiResult(action));
        removelocationAsyncTask.execute(removelocationAsyncTask);

    }

    private void setCountryCodeToSpinner() {

        // countryList is kept as a field because the self-select toggle searches it to find the
        // spinner position of the user's phone code.
        countryList = getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter adapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(adapter);
    }

    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            // The map starts at the passenger's current position held in ApplicationController.
            // When that is null or exactly 0,0, it falls back to the pickup point.
            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
            if (currentLat == null || (currentLat == 0 && currentLong == 0)) {

                currentLong = pickUpLongitude;
                currentLat = pickUpLatitude;

            }
            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            // Request code 1234 is the one onActivityResult matches to route the result into
            // setDestination.
            activity.startActivityForResult(i, 1234);
        }
    }

    private class onSelfSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Unchecking clears all three passenger fields, including anything typed by hand.
            if (isSelfSelected) {
                isSelfSelected = false;
                etPassengerContact.setText("");
                etPassengerEmail.setText("");
                etPassengerName.setText("");
            } else {
                isSelfSelected = true;
                etPassengerName.setText(userModel.getFullName());
                etPassengerEmail.setText(userModel.getEmail());
                // Removes every occurrence of the phone code from the stored number, so a phone
                // "+15550100" with code "+1" becomes "5550100".
                etPassengerContact.setText(userModel.getPhoneNo().replace(userModel.getPhoneNoCode(), ""));

                // The loop does not break, so the last matching entry is selected; if no entry
                // matches, the spinner keeps its current selection.
                for (int i = 0; i < countryList.length; i++) {
                    if (countryList[i].equalsIgnoreCase(userModel.getPhoneNoCode())) {
                        spnCountryId.setSelection(i);
                    }

                }
            }

            chkSelf.setSelected(isSelfSelected);
        }
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            bookCar();
        }
    }

    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {

            // A response that parses to null is ignored, so the fields keep their previous
            // estimate.
            EstimateFareResponseModel estimateFareResponseModel = responseParser.getEstimateResponse(apiResult);
            if (estimateFareResponseModel != null) {
                initializeFare(estimateFareResponseModel);
            }
        }
    }

    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {

            Gson gson = new Gson();
            // A null result shows nothing. "SUCCESS" stores the tour id both globally and in
            // preferences, then shows a non-cancelable dialog whose "success" action finishes the
            // screen. "ERROR-BUSSINESS" shows the error text, and any other type is ignored.
            if (apiResult != null) {
                BookingResponseModel model = responseParser.getBookingResponseModel(apiResult);
                if (model.getType().equalsIgnoreCase("SUCCESS")) {
                    ApplicationController.CURRENT_TOUR_ID = model.getTourId();
                    appPreferenceManager.setTourId(model.getTourId());
                    showDialog(model.getMessage(), "success", false);

                } else if (model.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    showDialog(model.getMessages(), "", true);
                }
            }
        }
    }

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            // Every info dialog reports back here, and only the "success" action posted after a
            // booking closes the screen.
            if (message.trim().equalsIgnoreCase("success")) {
                bookingSuccess();
            }

        }

    }

    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Dismisses only a dialog that exists and is still showing.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }

    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String apiResult) {

            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(apiResult);
            if (addLocationResponseModel != null) {
                // isSource, set by the star listener that opened the add dialog, decides which
                // side becomes a favourite. The id comes from the response, but the nickname and
                // address shown come from the shared addLocationModel.
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                            + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    txtDestinationValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                            + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action;

        deleteLocationsApiResult(final String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(final String apiResult) {
            MessageModel message = responseParser.getSuccessModel(apiResult);
            if (message != null) {
                // Shows only the first message, then restores the plain address for the deleted
                // side and empties its id so the next star click adds again.
                Toast.makeText(activity, message.getMessages()[0], Toast.LENGTH_LONG).show();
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

    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // The star acts as a toggle: a pickup that is already a favourite is deleted,
            // otherwise the add dialog opens prefilled with the pickup address and coordinates.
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

    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Same toggle for the destination. The prefilled values are the current destination
            // fields, which bookCar may have reset to an empty address and 0,0.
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

    // Min max time api result
    private class MinMaxTimeApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(final String apiResult) {

            // An HTML page in the response is treated as a failure; minMaxTimeModel then stays
            // null and the date picker remains disabled.
            if (apiResult.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                minMaxTimeModel = responseParser.getMinMaxTimeResponseModel(apiResult);
            }
        }
    }

    private void callMinmaxTimeApi() {
        ApiCallAsyncTask minMaxApiTask = AsyncTaskForRequest.getMinMaxTimeApiTask(activity,
                new MinMaxTimeApiResult());
        minMaxApiTask.execute(minMaxApiTask);
    }

    private class DateTimeInputListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks before the time limits have loaded do nothing, so the picker always receives
            // non-null limits.
            if (minMaxTimeModel != null) {
                RideLaterDateTimeDialog dialog = new RideLaterDateTimeDialog(activity, minMaxTimeModel);
                dialog.show();
            }
        }
    }

    /**
     * dateTime is only for display; dateTimeServer is what gets sent to the server. Picking a time
     * or a destination triggers a fare estimate, and the estimate fills in the distance and
     * fare values that bookCar later reads.
     */
    public void setDateTime(String dateTime, String dateTimeServer) {
        etDateTime.setText(dateTime);
        dateTimeVal = dateTimeServer;
        // Re-estimates even when only the time changed, since the estimate request carries the
        // pickup time.
        callEstimateFareApi();
    }



    private void bookingSuccess() {

        // RESULT_OK lets the launching screen know the booking was placed before this one closes.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
