/*
 * Lets an operator confirm a ride booking on behalf of a passenger. Pickup, destination and car
 * type arrive in the launching intent, and a server fare estimate is requested at once; the
 * operator then enters the passenger's name, phone and email and confirms. onCreate sets up views,
 * listeners and intent data in a fixed order. Each network call is an ApiCallAsyncTask whose inner
 * delegate class writes its result back into the shared fields and views. A new destination is
 * picked on a map screen, comes back through onActivityResult and triggers a fresh estimate. The
 * star buttons add or remove pickup and destination favourites, and a successful booking closes
 * the screen.
 */
package com.talleren.operator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
 * Uses appPreferenceManager, responseParser, isNetworkAvailable and the header views without
 * declaring them, so these come from AbstractFragmentActivity.
 */
public class OperatorConfirmBookingActivity extends AbstractFragmentActivity {

    private Activity activity;
    private DecimalFormat decimalFormat;
    private NumberFormat formatter;


    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    /**
     * Pickup coordinates are parsed from intent strings. Destination coordinates start from the
     * intent, are replaced by map results in setDestination, and are zeroed by bookCar when the
     * estimate reports no distance.
     */
    private Double destinationLat, destinationLong, pickUpLatitude, pickUpLongitude, driverLat = 0.0, driverLng = 0.0;
    private Double currentLat, currentLong;
    private String destinationPlace, pickUpPlace, destinationAddress;
    private boolean isSelfSelected = false;
    /**
     * distanceInKM is the pickup-to-destination distance taken from the estimate response. bookCar
     * refuses to book while it is zero or negative, which includes the time before any estimate
     * has arrived.
     */
    private double distanceInKM, distanceDriver = 0.0;
    private EditText etPassengerName, etPassengerEmail, etPassengerContact;
    private String passengerName, passnegerEmail, passnegerContact, carId, distanceStatus = "continue";
    private Bundle bundle;
    private View view;
    private LinearLayout lnLayoutDestination;
    private TextView txtDestination;
    private TextView txtCarType, txtCarTypeValue;
    private TextView txtPickup, txtPickupValue;
    private TextView txtDestinationValue;
    private TextView txtEstimatedCharges;
    private CheckBox chkSelf;
    private Button btnConfirm;
    private BookACarModel bookACarModel;
    private OperatorLocationDialog addUpdateLocationDialog;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;
    private TwoButtonActionDialog twoButtonActionDialog;
    private UserModel userModel;
    private ImageView imgCarType;
    /**
     * fareCalculator fills the per-unit rates from cached car-type data. The three totals come
     * from the server estimate in initializeFare, and only those totals are sent by bookCar.
     */
    private double baseFare, perMileFare, perMinFare, minimumFare, additionalChargePercent, discountPercent, totalFare, totalFareWithDiscount, totalTimeFare = 0.0, totalDistanceFare = 0.0;
    /**
     * A non-empty id means that location is saved as a favourite, and its star button then removes
     * it; an empty or null id makes the button add it. The two JSON strings come from the intent
     * and each holds a serialized FavouriteLocationModel.
     */
    private String pickupLocationId, destinationLocationId, destLocationJson, pickLocationJson;
    /**
     * Remembers which star button opened the add dialog, so AddLocationApiCallResult updates the
     * matching row when the asynchronous response arrives.
     */
    private boolean isSource = true;
    /**
     * Durations from the estimate in minutes. bookCar casts them to long, which drops the
     * fraction, so 12.9 is sent as 12.
     */
    private double durationInMinute, driverTime = 0.0, passengerTime = 0.0;
    private AddLocationModel addLocationModel;
    private ImageButton ibtnPickup, ibtnDestination;
    private Spinner spnCountryId;
    private int paymentModeSelected,
            minimumCashCharge;
    private Double receiverLat, receiverLng, cancellationCharge;
    /**
     * Filled only by setCountryCodeToSpinner. Its positions match the spinner's items, which is
     * how the self option selects the user's code by index.
     */
    private String[] countryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_corporate_booking);

        activity = this;
        // US symbols keep '.' as the decimal separator whatever the device locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbols);
        formatter = ApplicationController.getNumberFormatter();

        // Views must be found before listeners are attached and before setData writes into them.
        initUI();


        setListeners();

        // Reads carId and the coordinates and fires the fare estimate. It must run before setData,
        // which calls trim on carId and so needs it non-null.
        getIntentData();

        setData();

        setStatusBar();

        // countryList is filled only here, so the self checkbox relies on onCreate having run to
        // the end.
        setCountryCodeToSpinner();

    }

    private void setListeners() {
        lnLayoutDestination.setOnClickListener(new DestinationSelectListener());
        txtDestination.setOnClickListener(new DestinationSelectListener());
        txtDestinationValue.setOnClickListener(new DestinationSelectListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        chkSelf.setOnClickListener(new onSelfSelectListener());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());
    }

    /**
     * Shows the car image and label for ids "1", "2" and "3"; any other id leaves the layout
     * defaults. When the intent carried favourite JSON, the plain pickup or destination text is
     * replaced by a bold nickname above the address, the star is shown filled, and the favourite
     * id is recorded.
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
        String userModelData = appPreferenceManager.getUserData();
        // userModel is read from stored preferences here, and onSelfSelectListener dereferences
        // it. Gson returns null for a null string, so without a stored user the self option cannot
        // fill the fields.
        userModel = new Gson().fromJson(userModelData, UserModel.class);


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
     * Coordinates arrive as strings, so a missing or non-numeric extra makes Double.parseDouble
     * throw. The initial destination is read from the "currentLatitude" and "currentLongitude"
     * extras.
     */
    private void getIntentData() {
        bundle = getIntent().getExtras();

        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat", 0.0);
        driverLng = bundle.getDouble("driverLocationLng", 0.0);
        destinationLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude"));
        destinationLong = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));
        currentLat = bundle.getDouble("currentLatForDestScreen", 0.0);
        currentLong = bundle.getDouble("currentLngForDestScreen", 0.0);
        // destinationAddress is what is shown and sent. destinationPlace is compared with
        // pickUpPlace in bookCar and shown again after a destination favourite is removed.
        destinationAddress = destinationPlace = bundle.getString("destinationPlace");
        carId = bundle.getString("carId");
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");

        // The estimate is requested before any view is filled; its result arrives later through
        // EstimateFareApiResult.
        callEstimateFareApi();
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
        // Mirrors the flag, which starts false, so the checkbox begins unselected.
        chkSelf.setSelected(isSelfSelected);
        lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);
        btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        // The charges line stays hidden until an estimate arrives or a destination is picked.
        txtEstimatedCharges.setVisibility(View.GONE);
        etPassengerContact = (EditText) findViewById(R.id.et_passenger_number);
        etPassengerEmail = (EditText) findViewById(R.id.et_passenger_email);
        etPassengerName = (EditText) findViewById(R.id.et_passenger_name);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);

        ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
    }


    /**
     * Looks up the cached car-type list and copies the rates of the entry whose id matches carId,
     * ignoring case. A missing or empty list returns early and leaves the rates unchanged; if
     * several entries match, the last one wins.
     */
    private void fareCalculator() {

        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if (fareDetailModel == null || (fareDetailModel != null && fareDetailModel.size() == 0)) {
            return;
        }

        for (FareDetailModel carTypeModel : fareDetailModel) {
            if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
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

    /**
     * Applies a destination returned from the map screen. It first resets the favourite id and
     * star to empty. If the returned JSON describes a favourite, it takes that favourite's id, its
     * bold nickname display and its address. It finally requests a new estimate, so the shown
     * charges follow the latest choice.
     */
    public void setDestination(Double latitude, Double longitude, String address, String locationJson) {
        destinationLat = latitude;
        destinationLong = longitude;
        destinationPlace = address;
        destinationAddress = address;
        txtDestinationValue.setText(destinationAddress);
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId = "";

        if (locationJson != null && locationJson.length() > 0) {
            FavouriteLocationModel favouriteLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            txtDestinationValue.setText(Html.fromHtml("<B>" + favouriteLocationModel.getFavouriteNickname() + "</B><br>" + favouriteLocationModel.getFavouriteAddress()));
            destinationAddress = destinationPlace = favouriteLocationModel.getFavouriteAddress();
        }

        callEstimateFareApi();


    }


    /**
     * Builds the estimate request from the current pickup, destination and car type, with no promo
     * code and booking type "1". Each response overwrites the fare fields when it arrives.
     */
    private void callEstimateFareApi() {
        EstimateFareModel estimateFareModel = new EstimateFareModel();
        estimateFareModel.setsLongitude(pickUpLongitude);
        estimateFareModel.setsLatitude(pickUpLatitude);
        estimateFareModel.setdLatitude(destinationLat);
        estimateFareModel.setdLongitude(destinationLong);
        estimateFareModel.setCarTypeId(carId);
        estimateFareModel.setPromoCode(null);
        estimateFareModel.setBookingType("1");
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }


    /**
     * A null parsed response is dropped, so the previous estimate values stay in place.
     */
    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {


            final EstimateFareResponseModel messageModel = responseParser.getEstimateResponse(result);
            if (messageModel != null) {

                initializeFare(messageModel);


            }

        }
    }

    /**
     * Copies the distances, times, fare parts and total into the fields bookCar sends later. It
     * then shows the total, rounded by CommonUtils, after the localized charges label and currency
     * name.
     */
    private void initializeFare(EstimateFareResponseModel estimateFareResponseModel) {

        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getTotal();


        txtEstimatedCharges.setVisibility(View.VISIBLE);
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));


    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the shared number formatter every time the screen returns to the foreground.
        formatter = ApplicationController.getNumberFormatter();
    }

    /**
     * Passenger fields are validated first. Then the checks run in order: network availability,
     * pickup equal to destination (ignoring case), and a non-positive estimated distance. Only
     * when all of them pass is the booking model built and sent.
     */
    private void bookCar() {

        if (!validateFields())
            return;

        if (!isNetworkAvailable(activity)) {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        } else if (pickUpPlace.equalsIgnoreCase(destinationPlace)) {
            showDialog(getString(R.string.pickup_destination_same_msg), "", true);
        } else if (distanceInKM <= 0.0d) {

            // A zero distance means the destination could not be routed. The destination is
            // cleared, the shown charges drop to zero, its favourite state is reset and a hint is
            // shown, so the operator must pick a new one. The pickup star is redrawn from
            // pickupLocationId.
            txtDestinationValue.setText("");
            showDialog(getString(R.string.destination_not_found_msg), "", true);

            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;

            totalFareWithDiscount = 0.0d;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name)
                    + CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            destinationLocationId = "";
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
            // The selected country code string is prepended to the contact number with no
            // separator. This needs the spinner adapter set in setCountryCodeToSpinner.
            String countryPhoneCode = spnCountryId.getSelectedItem().toString();
            bookACarModel.setpPhone(countryPhoneCode + passnegerContact);
            bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
            bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);

            bookACarModel.setDriverPickupTime((long) driverTime);
            bookACarModel.setPickupDestinationTime((long) passengerTime);

            bookACarModel.setDistanceFare(totalDistanceFare);
            bookACarModel.setTimeFare(totalTimeFare);

            String distance = "";
            // Distances are sent as two-decimal strings, for example 7.456 becomes "07.46". An
            // exception here is swallowed and the booking still goes ahead.
            try {
                bookACarModel.setCharges(totalFareWithDiscount);
                bookACarModel.setTotal(totalFareWithDiscount);


                distance = formatFigureToTwoPlaces(distanceInKM);
                bookACarModel.setDistance("" + distance);

                distance = formatFigureToTwoPlaces(distanceDriver);
                bookACarModel.setDriverToPickupDistance("" + distance);
            } catch (Exception e) {
            }


            // The formatted trip distance is stored in preferences before the booking request is
            // sent.
            appPreferenceManager.setTripDistance("" + formatFigureToTwoPlaces(distanceInKM));


            callBookACarApi();

        }
    }

    /**
     * Stores the trimmed inputs in the fields bookCar reads next, then checks them in order and
     * shows only the first failing message. Any contact under 7 characters is rejected, for
     * example "123456". An email containing a space is rejected even when ValidationRule accepts
     * it.
     */
    private boolean validateFields() {
        boolean flag = false;
        passengerName = etPassengerName.getText().toString().trim();
        passnegerContact = etPassengerContact.getText().toString().trim();
        passnegerEmail = etPassengerEmail.getText().toString().trim();

        ValidationRule validationRule = new ValidationRule();

        if (passengerName.equalsIgnoreCase(""))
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
        else if(passnegerEmail.contains(" "))
            showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
        else
            flag = true;

        return flag;
    }

    /**
     * Formats the value with two digits after the decimal point
     *
     * @param valueDouble
     * @return String
     */
    @Override
    public String formatFigureToTwoPlaces(double valueDouble) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');

        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);

        return myFormatter.format(valueDouble);
    }

    /**
     * Also initializes the SocketHelper singleton for this activity right after the booking
     * request is launched, whatever the outcome of that request.
     */
    private void callBookACarApi() {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarOperatorApiTask(bookACarModel, activity, new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }


    /**
     * A null result or an unparseable response is ignored. Type "SUCCESS" closes the screen,
     * "ERROR-BUSSINESS" shows the server message, and any other type does nothing.
     */
    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            Gson gson = new Gson();
            if (result != null) {
                final BookingResponseModel messageModel = responseParser.getBookingResponseModel(result);
                if (messageModel == null)
                    return;

                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {

                    finish();

                } else if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    showDialog(messageModel.getMessages(), "", true);
                }
            }

        }
    }


    /**
     * The info dialogs need a CommunicationInterface, and nothing follows their OK button, so this
     * callback is empty.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String result) {
        }
    }


    /**
     * Opens the map picker at the passenger's current position held in ApplicationController.
     * Since && binds tighter than ||, it falls back to the pickup point when the latitude is null
     * or when both values are 0.0. Request code 1234 is the one onActivityResult handles.
     */
    private class DestinationSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);

            currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
            currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
            if (currentLat == null || currentLat == 0.0 && currentLong == 0.0) {
                currentLong = pickUpLongitude;
                currentLat = pickUpLatitude;
            }

            i.putExtra("IS_DESTINATION", true);
            i.putExtra("latitude", currentLat);
            i.putExtra("longitude", currentLong);
            activity.startActivityForResult(i, 1234);

        }
    }

    private class BookingConfirmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            bookCar();
        }
    }

    /**
     * Shows the heading with an OK button; cancelability is set after show.
     */
    private void showDialog(String heading, String message, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), heading, message, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    private void showActionDialog(String heading, boolean cancelable, View.OnClickListener okClick, View.OnClickListener cancelClick) {
        // Kept in a field so cancelDialogListener can dismiss this dialog later.
        twoButtonActionDialog = new TwoButtonActionDialog(activity, getString(R.string.ok), getString(R.string.cancel), heading, okClick, cancelClick);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    /***
     * Handle process on activities result
     *
     * @param requestCode Request code the other activity was started with
     * @param resultCode  Result code returned by the other activity
     * @param data        Data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1234:
                    double longitude = data
                            .getDoubleExtra("longitude", 0.0);
                    double latitude = data
                            .getDoubleExtra("latitude", 0.0);

                    String location = data.getStringExtra("ADDRESS");
                    String locationJson = data.getStringExtra("DestLocationJson");
                    setDestination(latitude, longitude, location, locationJson);


                    break;
                default:
                    break;
            }
    }

    /**
     * Toggles the self option. Unticking clears all three passenger fields. Ticking fills them
     * from the stored user, removes the stored phone code from the phone number, and selects the
     * spinner row whose string equals that code. The loop does not break, so the last matching row
     * wins.
     */
    private class onSelfSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (isSelfSelected) {
                isSelfSelected = false;
                etPassengerContact.setText("");
                etPassengerEmail.setText("");
                etPassengerName.setText("");

            } else {
                isSelfSelected = true;
                etPassengerName.setText(userModel.getFullName());
                etPassengerEmail.setText(userModel.getEmail());

                etPassengerContact.setText(userModel.getPhoneNo().replace(userModel.getPhoneNoCode(),""));

                for (int i = 0; i < countryList.length; i++) {
                    if (countryList[i].equalsIgnoreCase(userModel.getPhoneNoCode())) {
                        spnCountryId.setSelection(i);
                    }
                }
            }
            chkSelf.setSelected(isSelfSelected);
        }
    }


    private class cancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismisses only a dialog that exists and is showing.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }


    /**
     * Public entry point that takes a filled location model and sends it to the add-location API,
     * with a wait message on the progress bar.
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
     * The displayed nickname and address come from the addLocationModel field set by a star
     * listener, not from the model passed to addLocation. The returned id is stored, so the next
     * tap on the same star deletes the favourite.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {

            final AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(result);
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
     * Acts as a toggle. A saved pickup favourite is deleted with the action "source". Otherwise a
     * model is built from the pickup point with an empty place id, isSource is set, and the dialog
     * opens in "ADD" mode.
     */
    private class addSourceLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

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
     * Same toggle for the destination. The model uses destinationAddress and the destination
     * coordinates, which bookCar may have cleared to "" and 0.0.
     */
    private class addDestinationLocationListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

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
     * The action tag travels inside the result object, so the response knows which row to reset.
     */
    private void deleteLocationsApiCall(String locationId, String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Shows the first server message, so the response must contain at least one. Action "source"
     * resets the pickup row and any other action resets the destination row; each row gets back
     * its plain place text and an empty star.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action = "";

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String result) {

            MessageModel messageModel = responseParser.getSuccessModel(result);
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
     * The same array backs both countryList and the adapter, which keeps their indices aligned.
     */
    private void setCountryCodeToSpinner() {
        countryList = getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
        spnCountryId.setAdapter(countryCodeAdapter);
    }

}
