/*
 * Shows the details of an airport taxi booking, prices it and submits it. onCreate reads the
 * pickup, destination, car type, flight number and time logs from the launching intent and fills
 * the views. It then starts a chain of requests: the airport fee reply triggers a server fare
 * estimate, whose figures initializeFare copies into the shared fare fields. Those same fields are
 * rewritten by the route-based calculateFare path and by promo code apply and remove, and bookCar
 * reads them to build the booking request. A confirmed booking shows an info dialog whose
 * "success" action reaches bookingSuccess, which broadcasts the booking and finishes with
 * RESULT_OK.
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

public class ConfirmAirportBookingActivity extends AbstractFragmentActivity
{
    private TextView txtCarType;
    private TextView txtCarTypeValue;
    private TextView txtPickup;
    private TextView txtPickupValue;
    private TextView txtTime;
    private TextView txtAirportPickupTime;
    private TextView txtDestination;
    private TextView txtDestinationValue;
    private TextView txtEstimatedCharges;
    private TextView txtFlightNo;
    private TextView txtPromoCode;
    private TextView txtPromoCodeValue;
    private TextView txtPromoCodeDiscount;
    private TextView txtWalletBalance;
    private Button btnApplyPromoCode;
    private Button btnConfirm;
    private EditText etPromoCode;

    private Bundle bundle;

    private ImageView imgCarType;

    private LinearLayout lnLayoutDestination;

    private RelativeLayout rltApplyPromoCode;

    private RelativeLayout rltPromoCodeApplied;

    private ImageView imgRemovePromoCode;

    private RadioButton rbtnWallet;

    private RadioButton rbtnCash;

    /**
     * carId is compared as trimmed text with "1", "2" and "3" in setData and is sent unchanged in
     * the estimate and booking requests.
     */
    private String carId;
    private String pickUpPlace;
    private String destinationPlace;
    private String destinationAddress;
    /**
     * These hold favourite-location ids. Null or empty means the point is not a favourite, which
     * decides the star icon and whether a star tap adds or deletes.
     */
    private String pickupLocationId;
    private String destinationLocationId;

    private Double pickUpLatitude;
    private Double pickUpLongitude;
    /**
     * Both default to 0.0 when the intent lacks the extras. getIntentData copies them into
     * destinationLat and destinationLong before any overwrite for an engaged driver.
     */
    private Double driverLat = 0.0;
    private Double driverLng = 0.0;
    private Double destinationLat;
    private Double destinationLong;
    private Double receiverLat;
    private Double receiverLng;

    /**
     * Set only by fareCalculator. In cash mode bookCar requires walletBalance to be at least this
     * value, so while it is 0 that check never blocks.
     */
    private int minimumCashCharge;

    /**
     * Route and rate inputs for calculateFare. distanceInKM is in kilometres and passengerTime in
     * milliseconds when RouteCalculateApiCallResult fills them, while initializeFare overwrites
     * both with whatever the estimate response holds.
     */
    private double distanceDriver = 0;
    private double totalFare;
    private double distanceInKM;
    private double baseFare;
    private double perMileFare;
    private double perMinFare;
    private double minimumFare;
    private double additionalChargePercent;
    private double discountPercent;
    private double driverTime;
    private double passengerTime;

    private Double currentLat;
    private Double currentLong;

    /**
     * Whole currency units, because the credit is cut to an int both when read from preferences
     * and when refreshed from the server.
     */
    private int walletBalance;

    private Double cancellationCharge;

    /**
     * 1 means cash and 0 means wallet, matching the radio listeners. It is sent as the booking's
     * payment type and chooses which balance check bookCar runs.
     */
    private int paymentModeSelected = 1;

    private double totalTimeFare;
    private double totalDistanceFare;
    /**
     * discountAmount is the promo deduction in currency. totalFareWithDiscount is the figure shown
     * and sent as charges; totalFareWitoutPromocode is sent as the total and is restored when a
     * promo code is removed.
     */
    private double discountAmount = 0;
    private double totalFareWithDiscount;
    private double totalFareWitoutPromocode;

    /**
     * Favourite-location JSON from the intent, parsed into FavouriteLocationModel by setData; null
     * or empty means the point is not a favourite.
     */
    private String pickLocationJson;
    private String destLocationJson;

    private View view;

    private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
    private ApiCallAsyncTask bookACarApiCallAsyncTask;

    private Activity activity;
    private PromoCodeResponseModel promoCodeResponseModel;
    private BookACarModel bookACarModel;

    private String distanceStatus = "continue";

    /**
     * Records which side the open add-favourite dialog is for, so that AddLocationApiCallResult
     * updates the pickup or the destination. This assumes one add request in flight at a time.
     */
    private boolean isSource=true;
    private DecimalFormat decimalFormat;

    /**
     * Shared between the star listeners, which fill it and open the dialog, and
     * AddLocationApiCallResult, which reads its nickname and address.
     */
    private AddLocationModel addLocationModel;

    private AddUpdateLocationDialog addUpdateLocationDialog;
    /**
     * One field serves every two-button dialog. Each new dialog replaces the reference, so
     * dismissDialog and cancelDialogListener close only the most recent one.
     */
    private TwoButtonActionDialog twoButtonActionDialog;

    private double durationInMinute;
    private long eta;

    private boolean isDriverEngaged=false;
    private double driverDestLat;
    private double driverDestLng;
    /**
     * Holds the last server estimate. bookCar copies its point-of-reference fields into the
     * booking when it reports one.
     */
    private EstimateFareResponseModel estimateFareResponseModel;
    /**
     * isFirstTime chooses between the fee-and-estimate chain and the route recalculation on a
     * successful geofence reply.
     */
    private boolean isFirstTime = true;
    /**
     * Starts true and is set false by a rejected geofence check, which makes bookCar refuse to
     * book.
     */
    private boolean isValidDestination = true;

    private String airportTimeLogs;
    private String flightNumber = "";
    /**
     * Airport fee from AirportFeeApiCallResult. calculateFare adds it after the promo deduction,
     * while initializeFare uses the server charges without adding it.
     */
    private double airportFee;
    private ImageButton ibtnDestination;
    private ImageButton ibtnPickup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_airport_booking);

        activity = this;
        // US symbols keep '.' as the separator whatever the device locale; with the "00.00"
        // pattern 5.3 formats as "05.30".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("00.00", otherSymbols);

        // Order matters here. initUI finds the views that setListeners and setData use, and
        // getIntentData must fill carId, pickUpPlace and the JSON strings before setData reads
        // them. The airport fee request goes last because its reply starts the estimate.
        initUI();
        setListeners();
        getIntentData();
        setData();
        setStatusBar();
        callAirportFeeApiTask();
    }

    private void setListeners()
    {
        btnApplyPromoCode.setOnClickListener(new ApplyPromoCodeClickListener());
        imgRemovePromoCode.setOnClickListener(new RemovePromoCodeClickListener());
        btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
        rbtnCash.setOnClickListener(new OnCashSelected());
        rbtnWallet.setOnClickListener(new OnCreditsSelected());
        ibtnPickup.setOnClickListener(new addSourceLocationListener());
        ibtnDestination.setOnClickListener(new addDestinationLocationListener());

        // Forces the promo field to upper case. setText re-enters onTextChanged, but the text is
        // then already upper case, so the check fails and the recursion stops after one pass; the
        // cursor is put back at the end.
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newString = s.toString();
                if (!newString.equals(newString.toUpperCase()))
                {
                    etPromoCode.setText(s.toString().toUpperCase());
                    etPromoCode.setSelection(newString.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setData()
    {
        // Any other car id leaves the image and label as the layout defines them.
        if(carId.trim().equals("1"))
        {
            imgCarType.setImageResource(R.drawable.tab_taxi_selected);
            txtCarTypeValue.setText(getString(R.string.taxi));
        }
        else if(carId.trim().equals("2"))
        {
            imgCarType.setImageResource(R.drawable.tab_classic_selected);
            txtCarTypeValue.setText(getString(R.string.classic));
        }
        else if(carId.trim().equals("3"))
        {
            imgCarType.setImageResource(R.drawable.tab_vip_selected);
            txtCarTypeValue.setText(getString(R.string.vip));
        }

        txtPickupValue.setText(pickUpPlace);

        // The cached balance string is truncated toward zero, so "12.9" gives 12; a null or empty
        // value gives 0.
        if(appPreferenceManager.getCreditBalance()!=null && !appPreferenceManager.getCreditBalance().equalsIgnoreCase(""))
        {
            int tempBal = (int) Double.parseDouble(appPreferenceManager.getCreditBalance());
            walletBalance =  tempBal;
        }
        else {
            walletBalance=0;
        }

        // A favourite pickup replaces the plain place text with a bold nickname above the address
        // and fills the star. It also stores the id, so the next star tap deletes rather than
        // adds.
        if(pickLocationJson!=null && pickLocationJson.length()>0)
        {
            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(pickLocationJson,FavouriteLocationModel.class);
            txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                    + addLocationModel.getFavouriteAddress()));
            ibtnPickup.setImageResource(R.drawable.icon_star_fav);
            pickupLocationId = addLocationModel.getFavouriteLocationsId();
        }

        // For a favourite destination only the id and star change; the displayed text stays
        // destinationAddress, set below.
        if(destLocationJson!=null && destLocationJson.length()>0)
        {
            Gson gson = new Gson();
            FavouriteLocationModel addLocationModel = gson.fromJson(destLocationJson,FavouriteLocationModel.class);
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationLocationId = addLocationModel.getFavouriteLocationsId();
        }

        txtWalletBalance.setVisibility(View.VISIBLE);
        txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);

        txtEstimatedCharges.setVisibility(View.VISIBLE);
        // Cash is preselected to match the initial value 1 of paymentModeSelected.
        rbtnCash.setSelected(true);
        rbtnCash.setChecked(true);
        txtDestinationValue.setText(destinationAddress);
        txtAirportPickupTime.setText(airportTimeLogs);
        txtFlightNo.setText(flightNumber);
    }

    /**
     * The pickup coordinates arrive as strings and are parsed, so those extras must be present and
     * numeric. The destination coordinates come from the driverLocation extras and are copied
     * before the engaged-driver branch, which overwrites driverLat and driverLng but not the
     * destination.
     */
    private void getIntentData()
    {
        bundle = getIntent().getExtras();
        pickUpPlace = bundle.getString("pickUpPlace");
        pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
        pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
        driverLat = bundle.getDouble("driverLocationLat",0);
        driverLng = bundle.getDouble("driverLocationLng",0);
        destinationLat = driverLat;
        destinationLong = driverLng;
        currentLat = bundle.getDouble("currentLatForDestScreen",0);
        currentLong = bundle.getDouble("currentLngForDestScreen",0);
        destinationPlace = bundle.getString("destinationPlace");
        destinationAddress = destinationPlace;
        carId = bundle.getString("carId");
        isDriverEngaged = bundle.getBoolean("isDriverEngaged",false);

        if(isDriverEngaged)
        {
            eta = bundle.getLong("eta",0);
            driverLat = bundle.getDouble("driverDestLat",0.0);
            driverLng = bundle.getDouble("driverDestLng",0.0);
        }
        pickLocationJson = bundle.getString("PickupLocationJson");
        destLocationJson = bundle.getString("DestLocationJson");
        flightNumber = bundle.getString("flightNumber");
        airportTimeLogs = bundle.getString("airportTimeLogs");
    }

    @Override
    public void initUI()
    {
        // txtHeader and txtNotificationCount, used below, are inherited fields that are read after
        // the superclass initUI has run.
        super.initUI();
        txtCarType = (TextView)findViewById(R.id.txt_car_type);
        txtCarTypeValue = (TextView)findViewById(R.id.txt_car_type_value);
        txtPickup = (TextView)findViewById(R.id.txt_pickup);
        txtPickupValue = (TextView)findViewById(R.id.txt_pickup_value);
        txtTime = (TextView)findViewById(R.id.txt_time);
        txtAirportPickupTime = (TextView)findViewById(R.id.txt_time_value);
        txtDestination = (TextView)findViewById(R.id.txt_destination);
        txtDestinationValue = (TextView)findViewById(R.id.txt_destination_value);
        txtEstimatedCharges = (TextView)findViewById(R.id.txt_estimated_charges);
        txtPromoCode = (TextView)findViewById(R.id.txt_promo_code);
        imgCarType = (ImageView)findViewById(R.id.img_car_type);
        txtWalletBalance = (TextView)findViewById(R.id.txt_wallet_balance);
        lnLayoutDestination = (LinearLayout)findViewById(R.id.ln_layout_destination);
        rltApplyPromoCode = (RelativeLayout)findViewById(R.id.rlt_apply_promo_code);
        etPromoCode = (EditText)findViewById(R.id.et_promo_code);
        btnApplyPromoCode = (Button)findViewById(R.id.btn_apply);
        rltPromoCodeApplied = (RelativeLayout)findViewById(R.id.rlt_promo_code);
        // The applied-promo row stays hidden until PromoCodeAPIResult accepts a code.
        rltPromoCodeApplied.setVisibility(View.GONE);
        txtPromoCodeValue = (TextView)findViewById(R.id.txt_promo_code_value);
        txtPromoCodeDiscount = (TextView)findViewById(R.id.txt_promo_code_discount);
        imgRemovePromoCode = (ImageView)findViewById(R.id.img_remove_promo_code);
        btnConfirm = (Button)findViewById(R.id.btn_confirm_booking);
        rbtnWallet = (RadioButton)findViewById(R.id.rb_wallet);
        rbtnCash = (RadioButton)findViewById(R.id.rb_cash);
        ibtnPickup = (ImageButton)findViewById(R.id.ibtn_pickup);
        ibtnDestination = (ImageButton)findViewById(R.id.ibtn_destination);

        txtHeader.setText(activity.getResources().getString(R.string.confirm_booking));
        txtNotificationCount.setVisibility(View.GONE);
        // Hidden here, but made visible again by setData, which onCreate runs after initUI.
        txtEstimatedCharges.setVisibility(View.GONE);
        txtFlightNo = (TextView)findViewById(R.id.txt_flight_number);

    }

    /**
     * This method is used to calculate fare.
     */
    private void fareCalculator()
    {
        calculateEstimatedCharges();
        String json = appPreferenceManager.getCarTypeData();
        ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
        if(fareDetailModel!=null && (fareDetailModel==null || fareDetailModel.size()!=0))
        {
            for (FareDetailModel carTypeModel:fareDetailModel)
            {
                // The ids are compared case-insensitively as text. If several entries match, the
                // last one's rates remain; if none match, the earlier values stay.
                if(carTypeModel.getCarTypeId().equalsIgnoreCase(""+ carId))
                {
                    baseFare = carTypeModel.getMinimumFare();
                    perMileFare = carTypeModel.getPerKmFare();
                    perMinFare = carTypeModel.getPerMinuteFare();
                    minimumFare = carTypeModel.getMinimumFare();
                    cancellationCharge = carTypeModel.getCancellationCharges();
                    minimumCashCharge = (int) carTypeModel.getMinimumCashCharge();
                    additionalChargePercent = carTypeModel.getAdditionalCharges();
                    discountPercent = carTypeModel.getDiscount();

                    Logger.debug(carTypeModel.getBaseFare() + ":::" +
                            carTypeModel.getCarTypeId() +":::"+ carTypeModel.getPerKmFare());
                }
            }
        }
    }

    /**
     * Receives a picked pickup point from onActivityResult request 1243 and reprices through the
     * route path; the pickup favourite id is left as it was.
     */
    public void setPickup(Double lat, Double lng, String address)
    {
        pickUpLatitude = lat;
        pickUpLongitude = lng;
        pickUpPlace = address;
        txtPickupValue.setText(pickUpPlace);
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        calculateEstimatedCharges();
    }

    /**
     * This method is used to get the value of places from place picker.
     * @param lat
     * @param lng
     * @param address
     * @param locationJson favourite location as JSON, if one was picked
     */
    public void setDestination(Double lat, Double lng, String address, String locationJson)
    {
        destinationLat = lat;
        destinationLong = lng;
        destinationPlace = address;
        destinationAddress = destinationPlace;
        txtEstimatedCharges.setVisibility(View.VISIBLE);
        ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
        destinationLocationId="";
        if(locationJson!=null && locationJson.length()>0)
        {
            Gson gson = new Gson();
            FavouriteLocationModel favouriteLocationModel = gson.fromJson(locationJson,FavouriteLocationModel.class);
            destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
            ibtnDestination.setImageResource(R.drawable.icon_star_fav);
            destinationAddress = favouriteLocationModel.getFavouriteAddress();
            destinationPlace = destinationAddress;
        }
        calculateEstimatedCharges();
    }

    /**
     * This method is used to calculate estimated charges using google distance calculator api and selected car type fare details.
     */
    private void calculateEstimatedCharges()
    {
        totalFare = 0;
        distanceInKM = 0;
        durationInMinute = 0;
        driverTime = 0;
        passengerTime = 0;
        distanceInKM = 0;
        distanceDriver = 0;
        totalFare = 0;
        distanceStatus = "continue";
        calculateRoute(pickUpLatitude, pickUpLongitude, destinationLat, destinationLong);
    }

    private void calculateRoute(Double calcRouteSrcLat, Double calcRouteSrcLng, Double calcRouteDestLat, Double calcRouteDestLng)
    {
        // The totals stay zero until the reply arrives, so bookCar sees no fare while a route
        // request is pending.
        totalFare = 0;
        totalFareWithDiscount = 0;
        apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest.getDistanceAsyncTask(calcRouteSrcLat,calcRouteSrcLng,calcRouteDestLat,calcRouteDestLng, activity, new RouteCalculateApiCallResult());
        apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
    }

    /**
     * We are calculating fare for confirm booking.
     */
    private void calculateFare()
    {
        totalDistanceFare = distanceInKM*perMileFare;
        totalTimeFare = passengerTime/1000/60*perMinFare;
        totalDistanceFare=totalDistanceFare+additionalChargePercent;
        totalDistanceFare=totalDistanceFare-discountPercent;

        totalTimeFare=totalTimeFare+additionalChargePercent;
        totalTimeFare=totalTimeFare-discountPercent;

        if(totalDistanceFare>totalTimeFare)
        {
            totalFareWithDiscount = totalDistanceFare;
        }
        else
        {
            totalFareWithDiscount = totalTimeFare;
        }

        if(totalFareWithDiscount < baseFare){
            totalFareWithDiscount = baseFare;
        }
        totalFareWithDiscount = CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount);
        // The pre-promo figure is captured before the promo deduction and before airportFee is
        // added, so on this path the total restored on promo removal excludes the fee.
        totalFareWitoutPromocode = totalFareWithDiscount;
        if(discountAmount>0){
            totalFareWithDiscount = totalFareWithDiscount - discountAmount;
        }

        totalFareWithDiscount += airportFee;

        // Discount and fee can't produce a negative charge; anything below zero is shown and
        // booked as 0.
        if(totalFareWithDiscount<0){
            totalFareWithDiscount = 0;
        }
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
    }

    @Override
    public void onResume()
    {
        // Refreshes the wallet balance every time the screen returns to the front, for example
        // after a recharge screen closes.
        super.onResume();
        creditApiCall();
    }

    /**
     * We are checking for all the conditions and displaying an error message if not match.
     */
    private void bookCar()
    {
        if (!isNetworkAvailable(activity))
        {
            showDialog(activity.getString(R.string.internet_connection), "", true);
        }
        else if(pickUpPlace.equalsIgnoreCase(destinationPlace))
        {
            showDialog(getString(R.string.pickup_destination_same_msg),"",true);
        }
        else if(!isValidDestination){
            showDialog(getString(R.string.no_drop_location_error),"",true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0;
            totalFareWitoutPromocode = 0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            destinationLocationId = "";
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtAirportPickupTime.setHint(R.string.dest_enter_req);
        }
        else if(distanceInKM<=0)
        {
            showDialog(getString(R.string.destination_not_found_msg),"",true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0;
            totalFareWitoutPromocode = 0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            destinationLocationId = "";
            ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtAirportPickupTime.setHint(R.string.dest_enter_req);
        }
        else if (((promoCodeResponseModel != null && promoCodeResponseModel.getPromoCodeId()!=null) || (totalFareWithDiscount!=0 && totalFareWitoutPromocode!=0)))
        {
            // Wallet payment needs the balance to cover the whole charge: a balance of 12 with a
            // charge of 15.5 opens the recharge dialog.
            if((walletBalance<totalFareWithDiscount && paymentModeSelected==0))
            {
                showActionDialog(getString(R.string.recharge_msg), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            }

            else if((walletBalance<minimumCashCharge && paymentModeSelected==1))
            {
                showActionDialog(getString(R.string.minimum_amount_msg).replace("minimumamount",activity.getString(R.string.currency_name)+minimumCashCharge), true, getString(R.string.rechrage_now), getString(R.string.cancel), new rechargeNowClickListener(), new cancelDialogListener());
            }
            else
            {
                bookACarModel = new BookACarModel();
                bookACarModel.setCarTypeId(carId);
                bookACarModel.setSourceAddress(pickUpPlace);
                bookACarModel.setsLatitude(""+pickUpLatitude);
                bookACarModel.setsLongitude(""+ pickUpLongitude);
                bookACarModel.setDestinationAddress(destinationAddress);
                bookACarModel.setdLatitude(""+destinationLat);
                bookACarModel.setdLongitude(""+ destinationLong);
                bookACarModel.setPaymentType(paymentModeSelected);

                // The promo fields are set only when the server returned an id for the applied
                // code.
                if(promoCodeResponseModel!=null && promoCodeResponseModel.getPromoCodeId()!=null) {
                    bookACarModel.setPromoCodeApplied(true);
                    bookACarModel.setPromoCodeId(promoCodeResponseModel.getPromoCodeId());
                }

                bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
                bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
                // An exception while formatting ends this block without a message, leaving any
                // later field in it unset.
                String distance="";
                try {
                    bookACarModel.setCharges(CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
                    bookACarModel.setTotal(CommonUtils.getInstance().getRoundOffValue(totalFareWitoutPromocode));
                    distance = formatFigureToTwoPlaces(distanceInKM);
                    bookACarModel.setDistance(""+distance);
                    distance = formatFigureToTwoPlaces(distanceDriver);
                    bookACarModel.setDriverToPickupDistance(distance);
                } catch (Exception e) {
                }

                // The times are cast to long, dropping any fraction.
                bookACarModel.setDriverPickupTime((long) driverTime);
                bookACarModel.setPickupDestinationTime((long) passengerTime);

                bookACarModel.setDistanceFare((double)totalDistanceFare);
                bookACarModel.setTimeFare((double)totalTimeFare);

                // Point-of-reference and return-fare fields are copied only when the last estimate
                // reports a point of reference.
                if (estimateFareResponseModel!=null && estimateFareResponseModel.isPointOfReference()){
                    bookACarModel.setPointOfReference(estimateFareResponseModel.isPointOfReference());
                    bookACarModel.setPointOfReferenceId(estimateFareResponseModel.getPointOfReferenceId());
                    bookACarModel.setDistanceToPointOfReference(estimateFareResponseModel.getDistanceToPointOfReference());
                    bookACarModel.setPointOfReferenceRadius(estimateFareResponseModel.getPointOfReferenceRadius());
                    bookACarModel.setReturnFare(estimateFareResponseModel.getReturnFare());
                    bookACarModel.setReturnFareDistance(estimateFareResponseModel.getReturnFareDistance());
                    bookACarModel.setReturnFareTime(estimateFareResponseModel.getReturnFareTime());
                }

                bookACarModel.setAirportBooking(true);
                bookACarModel.setAirportBookingFlightNumber(flightNumber);
                bookACarModel.setAirportBookingTimeLogs(airportTimeLogs);

                // Cached as the same two-place text that is sent in the request.
                appPreferenceManager.setTripDistance(""+formatFigureToTwoPlaces(distanceInKM));
                callBookACarApi();
            }
        }
        else
        {
            showDialog(getString(R.string.destination_not_found_msg),"",true);
            destinationAddress = "";
            destinationLat = 0.0;
            destinationLong = 0.0;
            totalFareWithDiscount = 0;
            totalFareWitoutPromocode = 0;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
        }
    }

    /**
     * Always gives two decimals and at least two integer digits, with '.' as the separator: 3.5
     * gives "03.50" and 123.4 gives "123.40".
     */
    @Override
    public String formatFigureToTwoPlaces(double value)
    {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        String divPer = myFormatter.format(value);
        return divPer;
    }

    /**
     * Shares the task field with the promo request. The socket is set up when the request is sent,
     * and BookACarApiResult disconnects it on error or empty replies.
     */
    private void callBookACarApi()
    {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarApiTask(
                bookACarModel, activity,  new BookACarApiResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    private void callPromoCodeApi(PromoCodeModel promoCodeModel)
    {
        bookACarApiCallAsyncTask = AsyncTaskForRequest.getPromoCodeApiTask(
                promoCodeModel, activity,  new PromoCodeAPIResult());
        bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
        SocketHelper.getInstance(activity).initSocketHelper();
    }

    /**
     * Broadcasts the new booking as JSON of a DriverLocationModel with status "new", driver
     * coordinates of -1.0 and the pickup coordinates.
     */
    private void sendPassengerBookingBroadcast()
    {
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

    private void sendPassengerRequestInProgressBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.talleren.driver.RequestProcessBroadcastReceiver");
        activity.sendBroadcast(intent);
    }

    /**
     * We are displaying custom dialog.
     * @param message
     * @param action
     * @param cancelable whether the user may dismiss the popup without pressing its button.
     */
    private void showDialog(String message, String action, boolean cancelable)
    {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * Replaces the shared twoButtonActionDialog reference, so later dismiss calls target this
     * dialog.
     */
    private void showActionDialog(String message,boolean cancelable,String okMsg,String cancelMsg, View.OnClickListener okListener,
                                  View.OnClickListener cancelListener)
    {
        twoButtonActionDialog = new TwoButtonActionDialog
                (activity, okMsg, cancelMsg, message, okListener, cancelListener);
        twoButtonActionDialog.show();
        twoButtonActionDialog.setCancelable(cancelable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled: 1234 carries a destination, 1243 a pickup and
        // LOW_CREDIT_UPDATE a finished recharge. Missing coordinates default to 0.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 1234:
                    setDestination(data.getDoubleExtra("latitude", 0),
                            data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"),
                            data.getStringExtra("DestLocationJson"));
                    break;

                case 1243:
                    setPickup(data.getDoubleExtra("latitude", 0),
                            data.getDoubleExtra("longitude", 0), data.getStringExtra("ADDRESS"));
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
     * The reply goes to PassengerRatingApiResult, which parses a credit balance and updates the
     * cache and the label.
     */
    private void creditApiCall(){
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new PassengerRatingApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * On a non-empty car type list the reply is cached and the airport fee request follows;
     * otherwise the retry-or-go-back dialog is shown.
     */
    public void callCarFareApiTask()
    {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getCarFareApiTask(activity, new CarFareApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * First link of the pricing chain: its result stores airportFee and requests the estimate.
     */
    public void callAirportFeeApiTask()
    {
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.getAirportFeeApiTask(activity,
                new AirportFeeApiCallResult());
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * Yes/no booking confirmation; Yes sends the already built bookACarModel through okListener.
     * The dialog is made cancelable whatever the argument.
     */
    private void showDialog(boolean cancelable)
    {
        twoButtonActionDialog = new TwoButtonActionDialog(activity,
                activity.getResources().getString(R.string.yes),getString(R.string.no),
                getString(R.string.confirm_booking_msg),
                new okListener(), new cancelDialogListener());
        twoButtonActionDialog.setCancelable(true);
        twoButtonActionDialog.show();
    }

    /**
     * Non-cancelable, so the user must choose: Retry requests the estimate again, and Go back
     * leaves the screen.
     */
    private void showDialog()
    {
        twoButtonActionDialog = new TwoButtonActionDialog
                (activity, activity.getResources().getString(R.string.retry),getString(R.string.go_back),
                        getString(R.string.fare_fetch_err_msg), new retryListener(), new goBackListener());
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissDialog()
    {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing())
            twoButtonActionDialog.dismiss();

    }

    /**
     * This method is used to add a location as favourite.
     * @param addLocationModel
     */
    public void addLocation(AddLocationModel addLocationModel)
    {
        AddLocationApiTask(addLocationModel);
    }

    private void AddLocationApiTask(AddLocationModel addLocationModel){
        ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
        carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
    }

    /**
     * action is "source" or "destination" and tells deleteLocationsApiResult which id and star to
     * clear.
     */
    private void deleteLocationsApiCall(String locationId, String action)
    {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Asks the server whether the destination is allowed, with no progress bar. The request is
     * sent only when both coordinates are non-zero, so (0.0, 5.0) is skipped; the reply sets
     * isValidDestination.
     */
    private void callDestinationGeoFencingApi(double latitude, double longitude){

        if (latitude!=0.0 && longitude!=0.0){
            DestinationValidateModel destinationValidateModel = new DestinationValidateModel();
            destinationValidateModel.setsLongitude(pickUpLongitude);
            destinationValidateModel.setsLatitude(pickUpLatitude);
            destinationValidateModel.setdLatitude(latitude);
            destinationValidateModel.setdLongitude(longitude);

            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDestinationGeoFencingApi
                    (activity, destinationValidateModel, new DestinationGeoFencingApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    /**
     * Resets the job flags so that the next screen starts with no accepted or started job, then
     * returns RESULT_OK to the caller and closes.
     */
    private void bookingSuccess(){
        SocketHelper.getInstance(activity).initSocketHelper();
        sendPassengerBookingBroadcast();
        ApplicationController.IS_JOB_ACCEPTED = false;
        ApplicationController.IS_JOB_STARTED = false;
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Apply promo code button click listener
     */
    private class ApplyPromoCodeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Blank or whitespace-only input only shows a toast. Otherwise the code is validated by
            // the server, and PromoCodeAPIResult applies its discount to the totals.
            if(etPromoCode.getText()!=null && !etPromoCode.getText().toString().trim().equals(""))
            {
                // The trimmed code is sent, and the keyboard is hidden after the request starts.
                PromoCodeModel promoCodeModel = new PromoCodeModel();
                promoCodeModel.setPromoCode(etPromoCode.getText().toString().trim());
                callPromoCodeApi(promoCodeModel);
                hideKeyboard(rltApplyPromoCode);
            }
            else{
                Toast.makeText(activity, getString(R.string.please_enter_promo_code), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class cancelDialogListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Closes only the most recent two-button dialog, as dismissDialog does.
            if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing()) {
                twoButtonActionDialog.dismiss();
            }
        }
    }

    private class retryListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            dismissDialog();
            // Retries the estimate request, not the car fare request whose failure opened the
            // dialog.
            callEstimateFareApi();
        }
    }

    private class goBackListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            dismissDialog();
            onBackPressed();
        }
    }

    private class okListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            dismissDialog();
            // Sends bookACarModel as it was already built; none of the bookCar checks run again.
            callBookACarApi();
        }
    }

    private class rechargeNowClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Opens the credit screen with LOW_CREDIT_UPDATE, so onActivityResult reloads the
            // balance when it returns OK.
            Intent intent = new Intent(activity, CreditSelectActivity.class);
            startActivityForResult(intent,AppConstants.LOW_CREDIT_UPDATE);
            dismissDialog();
        }
    }

    /**
     * Booking confirm button click.
     */
    private class BookingConfirmOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            bookCar();

        }
    }

    /**
     * Listener for removing applied promo code.
     */
    private class RemovePromoCodeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The code is cleared first so that the new estimate request sends an empty promo
            // code. The pre-promo total is restored at once, and then fresh figures are requested
            // from the server.
            etPromoCode.setText("");
            txtPromoCodeValue.setText("");
            rltPromoCodeApplied.setVisibility(View.GONE);
            rltApplyPromoCode.setVisibility(View.VISIBLE);
            promoCodeResponseModel = null;
            discountAmount = 0;
            totalFareWithDiscount = totalFareWitoutPromocode;
            txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
            ibtnDestination.setImageResource(TextUtils.isEmpty(destinationLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            ibtnPickup.setImageResource(TextUtils.isEmpty(pickupLocationId) ? R.drawable.img_fav_star_empty : R.drawable.icon_star_fav);
            txtAirportPickupTime.setHint(R.string.dest_enter_req);
            callEstimateFareApi();
        }
    }

    /**
     * Listener for destination field.
     */
    private class DestinationSelectListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The map is centred on the current destination, or on the pickup when there is none.
            // If neither gives a point other than (0.0, 0.0), the picker isn't opened; the result
            // comes back under request 1234.
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);

            currentLat = destinationLat; //setting initial destination with the centre of the map when destination activity will be loaded
            currentLong = destinationLong;

            if(currentLat==null || (currentLat==0.0 && currentLong==0.0)){//no destination yet: centre the map on the pickup point
                currentLat = pickUpLatitude;
                currentLong = pickUpLongitude;
            }

            if (currentLat != null && currentLong != null && (currentLat != 0.0 || currentLong != 0.0))
            {
                i.putExtra("IS_DESTINATION", true);
                i.putExtra("latitude", currentLat);
                i.putExtra("longitude", currentLong);
                i.putExtra("pick_up_latitude",pickUpLatitude);
                i.putExtra("pick_up_longitude",pickUpLongitude);
                activity.startActivityForResult(i, 1234);
            }
        }
    }

    /**
     * Pick up select listener
     */
    private class PickupSelectListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // A null pickup opens the map at 0.0, 0.0. IS_DESTINATION is sent as true here as
            // well; the result comes back under request 1243 and goes to setPickup.
            Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
            currentLat = pickUpLatitude;
            currentLong = pickUpLongitude;
            if (currentLat==null)
            {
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
     * Listener for payment selection.
     */
    private class OnCreditsSelected implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {   rbtnWallet.setChecked(true);
            rbtnCash.setChecked(false);
            paymentModeSelected = 0;
        }
    }

    private class OnCashSelected implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {   rbtnCash.setChecked(true);
            rbtnWallet.setChecked(false);
            paymentModeSelected =1;
        }
    }

    public class DialogDelegate implements CommunicationInterface
    {

        @Override
        public void setCommunication(String message)
        {
            // Only "success", trimmed and in any case, completes the booking; any other message
            // does nothing.
            if (message.trim().equalsIgnoreCase("success"))
            {
                bookingSuccess();
            }
        }
    }
    /**
     * API implementation
     */

    /**
     * callBack for Route calculation API
     */
    private class RouteCalculateApiCallResult implements ApiCallAsyncTaskDelegate
    {
        @Override
        public void apiCallResult(String response)
        {
            // Sums every element of the first row, turning metres into kilometres and seconds into
            // milliseconds, so 12,500 m and 900 s add 12.5 km and 900,000 ms. A top-level
            // ZERO_RESULTS or INVALID_REQUEST, or a first element with no status or ZERO_RESULTS,
            // shows an error toast instead. Any parse or index exception ends the callback
            // silently.
            Gson gson = new Gson();
            try {
                DistanceResponseModel responseModel = gson.fromJson(response, DistanceResponseModel.class);
                if(responseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") ||
                        responseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST"))
                {
                    Toast.makeText(activity,activity.getResources().getString(R.string.error_occured),Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (responseModel.getRows().get(0).getElements().get(0).getStatus() != null &&
                            !responseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS"))
                    {
                        for (int i=0;i<responseModel.getRows().get(0).getElements().size();i++)
                        {
                            double distanceInMts = responseModel.getRows().get(0).getElements().get(i).getDistance().getValue();
                            double timeInSec = responseModel.getRows().get(0).getElements().get(i).getDuration().getValue();
                            distanceInKM = distanceInKM+(distanceInMts/1000);
                            passengerTime = passengerTime+(timeInSec*1000);
                        }
                        calculateFare();
                    }
                    else
                    {
                        Toast.makeText(activity,activity.getResources().getString(R.string.error_occured),Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            CreditModel creditModel = gson.fromJson(json,CreditModel.class);
            // A null model, for example from an empty reply, leaves the balance unchanged.
            if(creditModel != null){
                // The balance is rounded down and cached, so a credit of 12.9 becomes 12 here. By
                // contrast, setData truncates the cached string.
                int balTemp = (int) Math.floor(creditModel.getCredit());
                appPreferenceManager.setCreditBalance(""+balTemp);
                walletBalance = balTemp;
                Intent intent = new Intent();
                txtWalletBalance.setText(getString(R.string.currency_name) + walletBalance);

            }
        }
    }


    private class CarFareApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            ArrayList<FareDetailModel> carFareList = responseParser.getCarTypeList(response);

            // Proceeds only for a non-null, non-empty list.
            if(carFareList!=null && (carFareList==null || carFareList.size()!=0)){
                appPreferenceManager.setCarTypeData(response);
                callAirportFeeApiTask();
            }
            else {
                showDialog();
            }
        }
    }

    private class AirportFeeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String response) {
            AirportFeeModel airportFeeModel = responseParser.getAirportFeeModel(response);
            // A null fee model ends the chain here: no estimate is requested and the fare stays
            // unset.
            if (airportFeeModel!=null){
                airportFee = airportFeeModel.getAirportFees();
                callEstimateFareApi();
            }
        }
    }

    private class PromoCodeAPIResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json)
        {
            Gson gson = new Gson();

            if(json!=null && activity!=null) {
                PromoCodeResponseModel promoCodeTempModel = gson.fromJson(json,PromoCodeResponseModel.class);
                // A reply with a non-null promo code counts as valid. totalFareWitoutPromocode is
                // left alone so that removal can restore it.
                if(promoCodeTempModel!=null && promoCodeTempModel.getPromoCode()!=null) {
                    promoCodeResponseModel = promoCodeTempModel;
                    rltApplyPromoCode.setVisibility(View.GONE);
                    rltPromoCodeApplied.setVisibility(View.VISIBLE);
                    txtPromoCodeValue.setText(""+promoCodeResponseModel.getPromoCode());
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                    otherSymbols.setDecimalSeparator('.');
                    // The "0" pattern shows the discount as a whole number, so 5.7 displays as 6.
                    DecimalFormat decimalFormat = new DecimalFormat("0", otherSymbols);
                    String amountPromo = decimalFormat.format(promoCodeTempModel.getDiscount());

                    // Flat mode cuts the discount to an int: a discount of 5.7 with a total of
                    // 23.4 gives 18.4, which is rounded up to 19.
                    if(promoCodeTempModel.getMode()==2){ // 2 for flat amount
                        discountAmount = (int) promoCodeTempModel.getDiscount();
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(activity.getResources().getString(R.string.currency_name)
                                + decimalFormat.format(Double.parseDouble(amountPromo))
                                + " " +activity.getResources().getString(R.string.discount));
                    }
                    else{
                        // Percentage mode: with a total of 23.4 and a discount of 10, (int)(234.0)
                        // is 234, and integer division by 100 gives 2, so 21.4 is rounded up to
                        // 22.
                        discountAmount = (int) (totalFareWithDiscount * promoCodeTempModel.getDiscount())/100;
                        totalFareWithDiscount = totalFareWithDiscount - discountAmount;
                        totalFareWithDiscount = (int) Math.ceil(totalFareWithDiscount);
                        txtPromoCodeDiscount.setText(decimalFormat.format(Double.parseDouble(amountPromo))
                                + "% " +activity.getResources().getString(R.string.discount));
                    }

                    if(totalFareWithDiscount<0)
                        totalFareWithDiscount = 0;
                    txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
                }
                else{
                    // An unknown code clears the input and leaves the totals untouched.
                    Toast.makeText(activity, R.string.invalid_promo_code, Toast.LENGTH_LONG).show();
                    etPromoCode.setText("");
                }
            }
        }
    }

    private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json)
        {
            Gson gson = new Gson();

            // On SUCCESS the tour id is stored statically and in preferences, and a non-cancelable
            // dialog is shown whose "success" action finishes the booking. ERROR-BUSSINESS shows
            // the server messages and disconnects the socket; any other type does nothing.
            if(json!=null) {
                BookingResponseModel messageModel = responseParser.getBookingResponseModel(json);
                if (messageModel == null || messageModel.getType() == null) {
                    // Error replies (and empty ones) parse to null.
                    SocketHelper.getInstance(activity).dissconnectSocket();
                } else if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    ApplicationController.CURRENT_TOUR_ID = messageModel.getTourId();
                    appPreferenceManager.setTourId(messageModel.getTourId());
                    showDialog(messageModel.getMessage(),"success",false);
                }
                else if(messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))
                {
                    showDialog(messageModel.getMessages(),"",true);
                    SocketHelper.getInstance(activity).dissconnectSocket();
                }

            }
        }
    }

    private class addDestinationLocationListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // The star toggles: an existing favourite id is deleted on the server; otherwise the
            // add dialog opens with the destination's address and coordinates, and isSource is set
            // false.
            if(destinationLocationId!=null && destinationLocationId.length()>0)
            {
                deleteLocationsApiCall(destinationLocationId,"destination");
            }
            else {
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

    private class addSourceLocationListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // Same toggle for the pickup, with isSource set true.
            if(pickupLocationId!=null && pickupLocationId.length()>0)
            {
                deleteLocationsApiCall(pickupLocationId,"source");
            }
            else {
                addLocationModel = new AddLocationModel();
                addLocationModel.setFavouriteAddress(pickUpPlace);
                addLocationModel.setFavouriteLatitude(pickUpLatitude);
                addLocationModel.setFavouriteLongitude(pickUpLongitude);
                addLocationModel.setFavouritePlaceId("");
                isSource = true;
                addUpdateLocationDialog = new AddUpdateLocationDialog(activity,"ADD",addLocationModel);
                addUpdateLocationDialog.show();
            }
        }
    }

    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate
    {
        String action;

        deleteLocationsApiResult(String action)
        {
            this.action=action;
        }

        @Override
        public void apiCallResult(String response)
        {
            MessageModel messageModel = responseParser.getSuccessModel(response);
            // On success the first server message is toasted; the source case also restores the
            // plain pickup text in place of the nickname.
            if (messageModel!=null)
            {
                Toast.makeText(activity,messageModel.getMessages()[0],Toast.LENGTH_LONG).show();
                if(action.equalsIgnoreCase("source"))
                {
                    pickupLocationId = "";
                    ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
                    txtPickupValue.setText(pickUpPlace);
                }
                else {
                    destinationLocationId = "";
                    ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
                }
            }
        }
    }

    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            // The nickname and address come from addLocationModel, the object handed to the add
            // dialog. The new favourite id is stored so that the next star tap deletes it.
            if (addLocationResponseModel != null) {
                if (isSource) {
                    ibtnPickup.setImageResource(R.drawable.icon_star_fav);
                    txtPickupValue.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>"
                            + addLocationModel.getFavouriteAddress()));
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
                } else {
                    ibtnDestination.setImageResource(R.drawable.icon_star_fav);
                    Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                    destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
                }
            }
        }
    }

    private class DestinationGeoFencingApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            Gson gson = new Gson();
            MessageModel messageModel = gson.fromJson(json, MessageModel.class);
            // The first success starts the fee-and-estimate chain, and later ones reprice through
            // the route path. Any other type marks the destination invalid, and only
            // ERROR-BUSSINESS shows its first message.
            if (messageModel != null) {
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    if (isFirstTime){
                        isFirstTime = false;
                        isValidDestination = true;
                        callAirportFeeApiTask();
                    }
                    else {
                        calculateEstimatedCharges();
                        isValidDestination = true;
                    }
                }
                else {
                    if (messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                        showDialog(messageModel.getMessages()[0],"",true);
                    }
                    isValidDestination = false;
                }
            }
        }
    }

    /**
     * Booking type "3" is sent. The promo code is taken from the field as typed, and the time logs
     * are sent only when non-empty.
     */
    private void callEstimateFareApi(){
        EstimateFareModel estimateFareModel = new EstimateFareModel();
        estimateFareModel.setsLongitude(pickUpLongitude);
        estimateFareModel.setsLatitude(pickUpLatitude);
        estimateFareModel.setdLatitude(destinationLat);
        estimateFareModel.setdLongitude(destinationLong);
        estimateFareModel.setCarTypeId(carId);
        estimateFareModel.setPromoCode(etPromoCode.getText().toString());
        estimateFareModel.setBookingType("3");
        if (!TextUtils.isEmpty(airportTimeLogs)) {
            estimateFareModel.setAirportBookingTimeLogs(airportTimeLogs);
        }
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity, estimateFareModel, new EstimateFareApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            EstimateFareResponseModel messageModel = responseParser.getEstimateResponse(json);
            // Non-null estimates are kept for the point-of-reference fields in bookCar and are
            // then applied.
            if (messageModel != null) {
                estimateFareResponseModel = messageModel;
                initializeFare(messageModel);
            }
        }
    }

    /**
     * Overwrites every fare field from the server estimate, so the charge shown is the server's;
     * airportFee and discountAmount are not applied here.
     */
    private void initializeFare(EstimateFareResponseModel estimateFareResponseModel){
        totalDistanceFare = estimateFareResponseModel.getDistanceFare();
        distanceInKM = estimateFareResponseModel.getDistance();
        distanceDriver = estimateFareResponseModel.getDriverToPickupDistance();
        totalTimeFare = estimateFareResponseModel.getTimeFare();
        driverTime = estimateFareResponseModel.getDriverPickupTime();
        passengerTime = estimateFareResponseModel.getPickupDestinationTime();
        totalFareWithDiscount = estimateFareResponseModel.getCharges();
        totalFareWitoutPromocode = estimateFareResponseModel.getTotal();
        txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges) + " : " + activity.getResources().getString(R.string.currency_name) + CommonUtils.getInstance().getRoundOffValue(Double.valueOf(totalFareWithDiscount)));
    }
}
