/*
 * Shows the invoice of an airport booking from the driver's side: the passenger's name, fares,
 * fees, cash change and a map of the trip. onCreate reads the trip from the intent extras. When a
 * tourId extra is present it requests the invoice, and TripInvoiceApiCallResult parses the reply,
 * overwrites the trip fields with server values, places map markers and fills the views through
 * setDataInFields. A route can be drawn from a downloaded CSV of GPS points; drawRoute and
 * boundToMap repost themselves on a Handler every 2 seconds while the map or its layout is not
 * ready. The star buttons add or delete favourite pickup and destination locations, sharing
 * isSource, addLocationModel and the two location ids with the API callbacks.
 */
package com.talleren.driver;

import com.talleren.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.AddUpdateLocationDialog;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.ShareFromInvoiceDialog;
import com.talleren.filedownload.FileDownloadModel;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.filedownload.FileLoadAsynkTask;
import com.talleren.model.AddLocationModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.MessageModel;
import com.talleren.model.TripInvoiceModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.RateTripActivity;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.FileUtils;
import com.talleren.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

@SuppressLint("DefaultLocale")
public class AirportDriverInvoiceActivity extends AbstractFragmentActivity {

	private String tourId;
	private String userTourId;
	private String tripStatus;
	/**
	 * Trip time as a long parsed from the intent extra, later replaced by the invoice's
	 * getDateTime; DateUtils formats it for the date label.
	 */
	private Long tripDateTime;

	private TextView txtTripId;
	private TextView txtDriverName;
	private TextView txtDriver;
	private TextView txtTripDate;
	private RelativeLayout rltFareBreakdown;
	private TextView txtTripSource;
	private TextView txtTripDestination;

	private ImageButton ibtnPickup;
	private ImageButton ibtnDestination;

	private TextView txtTripDistanceValue;
	private TextView txtAirportWaitingTime;
	private TextView txtFlightNumber;
	private TextView txtTripDurationValue;
	private TextView txtCarTypeValue;
	private TextView txtAirportFee;
	private TextView txtTripStats;
	private TextView txtTotalFare;
	private TextView txtTripTotalFareValue;
	private TextView txtPromoCode;
	private TextView txtPromoCodeValue;
	private TextView txtCredits;
	private TextView txtCreditsValue;
	private TextView txtCashStatus;
	private TextView txtAmountCollected;
	private TextView txtEchangeValue;
	private TextView txtEchange;
	private TextView txtCCChargeValue;
	private TextView txtCCCharge;

	private ImageView imgDriver;
	private Bitmap bitmap;
	private ImageView imgMapOverlay;

	private GoogleMap mapRoute;

	ApiCallAsyncTask apiCallAsyncTask;
	private TextView txtNoGpsFound;

	private TextView txtTotal;
	private TextView txtTotalValue;

	private RelativeLayout rltLayoutTripFareStats;
	private TextView txtCancellationFine;
	private TextView txtCancellationFineValue;

	private RelativeLayout rltLayoutBilledToCard;
	private TextView txtBillToCardValue;
	private ScrollView scrInvoiceScreen;

	private double totalFare;
	private double minimumFare;
	/**
	 * Cash handed back to the passenger: amount collected minus cash to be collected. It is only
	 * shown when positive.
	 */
	private double eChange;
	private NumberFormat formatter;

	/**
	 * Car type code "1", "2" or "3", set from the invoice's car type id. It picks the destination
	 * pin (taxi, classic or VIP) in drawRoute and setMapIcons; it stays "0" until the invoice
	 * arrives, which gives the VIP pin.
	 */
	private String carId = "0";
	/**
	 * Id of the saved favourite for the pickup. Non-empty means the star is on, so the next tap
	 * deletes it; an empty string or null means the next tap adds one.
	 */
	private String pickupLocationId;
	private String destinationLocationId;
	/**
	 * Maps each marker on the map to the text its info window shows. It is rebuilt every time
	 * markers are re-added after mapRoute.clear().
	 */
	private HashMap<Marker, String> markerHasMap;
	/**
	 * Pickup and destination coordinates. A value of 0 is treated as missing: markers and bounds
	 * are only placed when all four are non-zero.
	 */
	private double sLat;
	private double sLng;
	private double dLat;
	private double dLng;
	private TextView txtServiceTypeValue;
	private TextView txtWaitingCharges;

	private boolean isDriverFav = false;
	private ShareFromInvoiceDialog shareFromInvoiceDialog;
	private AddUpdateLocationDialog addUpdateLocationDialog;
	private Activity activity;
	/**
	 * Discount of the matching car type from the cached car type list, filled by getCarDetails.
	 */
	private double discount;
	private String passengerFirstName;
	private String passengerLastName;
	/**
	 * Tells the shared add and delete callbacks which side the request was for. The click
	 * listeners set it before starting a request, so a second tap before a reply arrives changes
	 * which star the reply updates.
	 */
	private boolean isSource;
	/**
	 * Model built by the last add click. AddLocationApiCallResult reads its nickname and address
	 * when the reply comes, so it must still be the model that was sent.
	 */
	private AddLocationModel addLocationModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airport_invoice);
		activity = this;

		formatter = ApplicationController.getNumberFormatter();

		// initUI must run first: it looks up every view and the map that the later steps and the
		// invoice callback write to.
		initUI();

		setStatusBar();

		setHeaderTypeface();

		getValueFromBundle();

		// The invoice request is only made when a tourId extra exists; without it the screen keeps
		// only the values read from the bundle.
		if (getIntent().hasExtra("tourId")) {
			tourId = getIntent().getStringExtra("tourId");
			callTripInvoiceApi();
		}
	}

	/**
	 * This will get all values from previous activity bundle
	 */
	private void getValueFromBundle() {
		tourId = getIntent().getStringExtra("tourId");
		userTourId = getIntent().getStringExtra("userTourId");
		tripStatus = getIntent().getStringExtra("trip_status");
		// Requires a tripDateTime extra holding a decimal number. A missing or non-numeric value
		// makes parseLong throw, and creation fails.
		tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
		// Missing coordinate extras default to 0, which the map code treats as "no coordinate".
		sLat = getIntent().getDoubleExtra("S_LAT", 0);
		sLng = getIntent().getDoubleExtra("S_LNG", 0);

		dLat = getIntent().getDoubleExtra("D_LAT", 0);
		dLng = getIntent().getDoubleExtra("D_LNG", 0);
		passengerFirstName = getIntent().getStringExtra("PASSENGER_FIRST_NAME");
		passengerLastName = getIntent().getStringExtra("PASSENGER_LAST_NAME");
	}

	/**
	 * Parsed invoice, null until TripInvoiceApiCallResult succeeds. The click listeners and
	 * drawRoute check it for null before using it.
	 */
	TripInvoiceModel tripInvoiceModel;

	private void callTripInvoiceApi() {
		TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
		// The request runs asynchronously, and TripInvoiceApiCallResult receives the raw response
		// string.
		apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId, activity, tripInvoiceApiCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private void getCarDetails(String type) {
		// Reads the cached car type JSON from preferences and parses it into a list, then keeps
		// the discount of the entry whose id equals type, ignoring case. If several entries match,
		// the last one wins; if none match, discount keeps its old value.
		String json = appPreferenceManager.getCarTypeData();
		Logger.debug(json);
		ArrayList<FareDetailModel> fareDetailModel = responseParser.getCarTypeList(json);
		if (fareDetailModel != null && (fareDetailModel == null || fareDetailModel.size() != 0)) {
			for (FareDetailModel carTypeModel : fareDetailModel) {
				if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + type)) {
					discount = carTypeModel.getDiscount();

				}
			}
		}
	}

	/**
	 * This will set data into the feild coming from backend
	 */
	private void setDataInFields(TripInvoiceModel tripInvoiceModel) {
		getCarDetails(tripInvoiceModel.getCarTypeId());

		// Pattern "00" with US symbols prints at least two integer digits and no decimals,
		// rounding half-even; for example 7.6 becomes "08", 123.4 becomes "123" and 2.5 becomes
		// "02".
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("00", otherSymbols);

		// Id "1" maps to taxi and "2" to classic; any other id, including unknown ones, maps to
		// VIP with carId "3".
		if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
			txtCarTypeValue.setText(activity.getResources().getString(R.string.taxi));
			carId = "1";
		} else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
			txtCarTypeValue.setText(activity.getResources().getString(R.string.classic));
			carId = "2";
		} else {
			txtCarTypeValue.setText(activity.getResources().getString(R.string.vip));
			carId = "3";
		}

		txtTripSource.setText(tripInvoiceModel.getSourceAddress());
		txtTripDestination.setText(tripInvoiceModel.getDestinationAddress());

		// A saved favourite replaces the plain address with its nickname in bold above its own
		// address, lights the star and keeps the favourite id so the next tap deletes it.
		if (tripInvoiceModel.getDestinationFavouriteLocationsModel() != null) {
			ibtnDestination.setImageResource(R.drawable.icon_star_fav);

			destinationLocationId = tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteLocationsId();

			txtTripDestination.setText(Html.fromHtml("<B>" + tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteNickname() + "</B><br>"
					+ tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteAddress()));
		}

		if (tripInvoiceModel.getPickupFavouriteLocationsModel() != null) {

			ibtnPickup.setImageResource(R.drawable.icon_star_fav);
			pickupLocationId = tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteLocationsId();
			txtTripSource.setText(Html.fromHtml("<B>" + tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteNickname() + "</B><br>"
					+ tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress()));
		}

		// The call-centre surcharge row is shown only for call-centre bookings; initUI makes it
		// visible first, and this decides the final state.
		if (tripInvoiceModel.isCallCenterBooking()) {
			txtCCCharge.setVisibility(View.VISIBLE);
			txtCCChargeValue.setVisibility(View.VISIBLE);
			txtCCChargeValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getCallCenterSurcharge()));
		} else {
			txtCCCharge.setVisibility(View.GONE);
			txtCCChargeValue.setVisibility(View.GONE);
		}

		// Date String
		txtTripDate.setText(DateUtils.getInstance().getDateFromLong(tripDateTime, "dd-MM-yyyy, hh:mm aa"));
		// The user tour id must parse as an int; "5" is shown as "05" after the trip id label.
		txtTripId.setText(getResources().getString(R.string.trip_id_msg) + df.format(Integer.parseInt(userTourId)));

		txtDriverName.setText(passengerFirstName + " " + passengerLastName);

		txtWaitingCharges.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getWaitingCharges()));
		txtAirportFee.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getAirportFees()));
		txtFlightNumber.setText(tripInvoiceModel.getAirportBookingFlightNumber() + "");
		// The airport waiting time goes through the same duration formatter as the trip duration.
		txtAirportWaitingTime.setText(DateUtils.calculateTripDurationForInvoice(tripInvoiceModel.getAirportWaitingTime()) + "");
		txtCashStatus.setVisibility(View.GONE);
		txtServiceTypeValue.setText(activity.getString(R.string.airport_booking));

		// If the distance string is not a number, the exception is swallowed and the distance
		// label keeps its layout text.
		try {
			double distance = Double.parseDouble(tripInvoiceModel.getDistance());
			txtTripDistanceValue.setText(formatFigureToTwoPlaces(distance) + " " + getString(R.string.km));
		} catch (Exception e) {
		}

		txtAmountCollected.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getAmountCollected()));
		txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getTotal()));
		txtPromoCodeValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getPromoDiscount()));
		txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getUsedCredits()));

		txtTripDurationValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getDuration()));

		// Both payment types show the charges string parsed as a double, so getCharges must hold a
		// numeric string or parseDouble throws.
		if (tripInvoiceModel.getPaymentType() == 0) {
			txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(Double.parseDouble(tripInvoiceModel.getCharges())));
		} else {
			txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(Double.parseDouble(tripInvoiceModel.getCharges())));
		}

		// Both cancellation statuses, matched ignoring case, hide the fare breakdown, promo and
		// total fare rows and show the fine instead. The status text and its black colour depend
		// on which of the two it was.
		if (tripStatus.equalsIgnoreCase("cancelled by passenger") || tripStatus.equalsIgnoreCase("passenger unavailable")) {
			rltFareBreakdown.setVisibility(View.GONE);
			txtCancellationFine.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setVisibility(View.VISIBLE);
			txtPromoCode.setVisibility(View.GONE);
			txtPromoCodeValue.setVisibility(View.GONE);

			txtTripTotalFareValue.setVisibility(View.GONE);
			txtTotalFare.setVisibility(View.GONE);

			txtCancellationFineValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getFine()));
			txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getMinimumFare()));
			txtBillToCardValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(tripInvoiceModel.getFine()));

			if (tripStatus.equalsIgnoreCase("cancelled by passenger")) {
				txtTripStats.setText(activity.getResources().getString(R.string.you_cancelled_trip_msg));
			} else {
				txtTripStats.setText(activity.getResources().getString(R.string.charges_dueto_absence));
			}
			txtTripStats.setTextColor(0xff000000);
			rltLayoutTripFareStats.setVisibility(View.GONE);
		}

		// Worked example: collected 50 and due 42.5 gives 7.5, shown as "08" by the half-even "00"
		// format; zero or a negative value leaves the change row as the layout set it.
		eChange = tripInvoiceModel.getAmountCollected() - tripInvoiceModel.getCashToBeCollected();

		if (eChange > 0) {
			txtEchange.setVisibility(View.VISIBLE);
			txtEchangeValue.setVisibility(View.VISIBLE);

			txtEchangeValue.setText(activity.getResources().getString(R.string.currency_name) + df.format(eChange));
		}

		// The photo path from the invoice is appended to the server base address and project name
		// before loading.
		loadDriverImage(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + tripInvoiceModel.getPhotoUrl());
	}

	/**
	 * Formats with at least two integer digits and exactly two decimals, using US symbols so the
	 * separator is a dot in any locale. For example, 3.456 gives "03.46" and 12.3 gives "12.30".
	 */
	@Override
	public String formatFigureToTwoPlaces(double figure) {

		Locale.getDefault();

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');

		DecimalFormat formatter = new DecimalFormat("00.00", otherSymbols);

		String returnValue = formatter.format(figure);

		return returnValue;
	}
	/**
	 * Same as formatFigureToTwoPlaces but with no decimals: 9.4 gives "09".
	 */
	public String formatFigure(double figure) {

		Locale.getDefault();

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');

		DecimalFormat formatter = new DecimalFormat("00", otherSymbols);

		String returnValue = formatter.format(figure);

		return returnValue;
	}

	/**
	 * This method will load driver image into the IMageView from specified url
	 * 
	 * @param str
	 */
	private void loadDriverImage(String str) {
		// Null or empty paths are ignored. Otherwise Picasso loads the URL asynchronously, showing
		// the profile icon until it arrives.
		if (str != null && !str.equals("")) {
			String imageName = str;

			Picasso.with(activity).load(imageName).placeholder(R.drawable.icon_profile).into(imgDriver);
		}
	}

	/**
	 * Uses the external cache directory when getExternalCacheDir returns a value, otherwise the
	 * internal cache directory, and appends "driver_profile" to its path.
	 */
	private String getDirectory() {
		if (getExternalCacheDir() == null) {
			return getCacheDir() + "driver_profile";
		}
		return getExternalCacheDir() + "driver_profile";
	}

	@Override
	public void initUI() {
		super.initUI();

		SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		// getMap can return null while the map is not ready, which is why drawRoute and
		// setMapIcons check mapRoute for null.
		mapRoute = fragment.getMap();

		txtNotificationCount.setVisibility(View.GONE);
		txtHeader.setText(getResources().getString(R.string.header_my_job_history));

		// Text View Finding ID's
		txtTripId = (TextView) findViewById(R.id.txt_trip_id);

		// Drivers Name
		txtDriverName = (TextView) findViewById(R.id.txt_driver_name);

		txtDriver = (TextView) findViewById(R.id.txt_driver);
		txtDriver.setText(getString(R.string.passenger));

		// Trip Date And Time
		txtTripDate = (TextView) findViewById(R.id.txt_trip_date);

		// Trip Source
		txtTripSource = (TextView) findViewById(R.id.txt_pickup_address);

		// Trip Destination
		txtTripDestination = (TextView) findViewById(R.id.txt_destination_address);

		// Trip Distance
		txtTripDistanceValue = (TextView) findViewById(R.id.txt_distance_value);

		// Trip Duration
		txtTripDurationValue = (TextView) findViewById(R.id.txt_duration_value);

		txtTotalFare = (TextView) findViewById(R.id.txt_total_fare);

		// Car Type TextView
		txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);

		// Total Fare Base Fare Surge
		rltFareBreakdown = (RelativeLayout) findViewById(R.id.rlt_fare_breakdown);

		// Cash Collected Status
		txtCashStatus = (TextView) findViewById(R.id.txt_cash_status);

		// Trips Total Fare
		txtTripTotalFareValue = (TextView) findViewById(R.id.txt_total_fare_value);

		// WaiTing Time
		txtWaitingCharges = (TextView) findViewById(R.id.txt_waiting_charges_value);

		// BILL TO CARD
		txtBillToCardValue = (TextView) findViewById(R.id.txt_billed_to_card_value);

		// TRIP STATS CANCELLED
		txtTripStats = (TextView) findViewById(R.id.txt_trip_stats);

		// Promo Code
		txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);

		// Promo Code Value
		txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);

		// Credits
		txtCredits = (TextView) findViewById(R.id.txt_credits);

		// Credits Amount
		txtCreditsValue = (TextView) findViewById(R.id.txt_credits_value);

		// Pay Value
		txtTotal = (TextView) findViewById(R.id.txt_pay);

		// Pay Amount
		txtTotalValue = (TextView) findViewById(R.id.txt_pay_value);

		// Pick up Fav Button
		ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);

		// Destination Fav Button
		ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);

		// ibtnLocation and the other header buttons come from AbstractFragmentActivity; this
		// screen hides the location and share buttons and turns the right one into a star.
		ibtnLocation.setVisibility(View.GONE);

		// Amount Collected
		txtAmountCollected = (TextView) findViewById(R.id.txt_amount_col_value);
		txtAmountCollected.setTypeface(typefaceRegularRound, Typeface.BOLD);

		txtNoGpsFound = (TextView) findViewById(R.id.txt_no_gps_found);

		rltLayoutTripFareStats = (RelativeLayout) findViewById(R.id.rlt_layout_fare_breakdown);

		// Drivers Image
		imgDriver = (ImageView) findViewById(R.id.img_driver_image);

		// Makes the image view with id img_holo_driver_image visible; initUI only shows it here.
		ImageView imgHoloDriver = (ImageView) findViewById(R.id.img_holo_driver_image);
		imgHoloDriver.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.txt_trip_stats)).setTypeface(typefaceRegularRound, Typeface.BOLD);

		txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
		txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);
		rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
		// The billed-to-card row starts hidden, and setDataInFields never shows it.
		rltLayoutBilledToCard.setVisibility(View.GONE);

		imgMapOverlay = (ImageView) findViewById(R.id.img_overlap_map);
		scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);

		txtEchangeValue = (TextView) findViewById(R.id.txt_echange_value);
		txtEchange = (TextView) findViewById(R.id.txt_echange);

		ibtnShare.setVisibility(View.GONE);

		// The right header button opens the rating screen once the invoice has loaded, through
		// RatingButtonOnClickListener.
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setImageResource(R.drawable.icon_star);

		txtServiceTypeValue = (TextView) findViewById(R.id.txt_service_type_value);
		txtAirportFee = (TextView) findViewById(R.id.txt_airport_fee_value);
		txtFlightNumber = (TextView) findViewById(R.id.txt_flight_number);
		txtAirportWaitingTime = (TextView) findViewById(R.id.txt_airport_waiting_value);
		txtCCCharge = (TextView) findViewById(R.id.txt_cc_charges);
		txtCCChargeValue = (TextView) findViewById(R.id.txt_cc_charges_value);
		// Shown by default; setDataInFields hides both views again for bookings that are not from
		// the call centre.
		txtCCCharge.setVisibility(View.VISIBLE);
		txtCCChargeValue.setVisibility(View.VISIBLE);

		// Listeners are attached only after the buttons and overlay have been looked up above.
		setListeners();

		setMapHeight();
	}

	/**
	 * Reads the display density and logs 35 times it twice. For example, density 2.0 logs 70.0 as
	 * both the width and the height.
	 */
	private void setMapHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		float density = dm.density;
		float densityDpi = 35F * density;
		float scaledDensity = 35F * density;

		Logger.debug("Density Scale---> " + density);
		Logger.debug("Scaled Width---> " + densityDpi);
		Logger.debug("Scaled Height---> " + scaledDensity);

	}

	/**
	 * The overlay lets the map scroll inside the ScrollView, the right button opens rating and the
	 * two stars toggle favourites.
	 */
	private void setListeners() {
		imgMapOverlay.setOnTouchListener(new MapOverlayOntTouchListener());
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setOnClickListener(new RatingButtonOnClickListener());
		ibtnDestination.setOnClickListener(new addDestinationLocationListener());
		ibtnPickup.setOnClickListener(new addSourceLocationListener());
	}

	/**
	 * Shows the share dialog with the bitmap last produced by cropMapAndSave, so bitmap must be
	 * set before this is called.
	 */
	private void startShare() {
		shareFromInvoiceDialog = new ShareFromInvoiceDialog(activity, bitmap);
		Window window = shareFromInvoiceDialog.getWindow();
		shareFromInvoiceDialog.show();
		// Gravity is set on the dialog's window after show(), which places the dialog at the top
		// of the screen.
		window.setGravity(Gravity.TOP);
	}

	/**
	 * This will take a snapshot of the map and open the share dialog with it
	 */
	private void cropMapAndSave() {
		// The snapshot is taken asynchronously; the share dialog opens only from inside the
		// callback, once the bitmap exists.
		mapRoute.snapshot(new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap map) {
				bitmap = map;
				// Converts the snapshot to RGB_565 before sharing.
				bitmap = convert(bitmap, Bitmap.Config.RGB_565);
				startShare();
			}

		});
	}

	/**
	 * Draws the source onto a new bitmap of the same size in the given config. RGB_565 has no
	 * alpha channel, so transparent pixels come out black on the new, zero-filled bitmap.
	 */
	private Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
		Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas canvas = new Canvas(convertedBitmap);
		Paint paint = new android.graphics.Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return convertedBitmap;
	}

	/**
	 * This method will load trip csv from server and draw path into map
	 */
	private void loadTripCsv() {
		// The CSV is named after tourId, downloaded from the server's CSV path into
		// ApplicationController.CSV_DIR_PATH, and parsed by CSVDownloadCompleteResult when the
		// download completes.
		String dir = ApplicationController.CSV_DIR_PATH;
		String csvFileName = tourId + ".csv";
		String csvLocalPath = dir + csvFileName;
		FileDownloadModel fileLoadModel = new FileDownloadModel();
		fileLoadModel.setImageLocalPath(csvLocalPath);
		fileLoadModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + csvFileName);
		// The result delegate keeps the local path, because its completion callback receives no
		// path.
		FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(new CSVDownloadCompleteResult(csvLocalPath), fileLoadModel, dir, activity);
		imageLoadAsynkTask.execute(imageLoadAsynkTask);
	}

	/**
	 * Builds the point list and bounds together. A line such as "100,1.5,2.5" adds LatLng(1.5,
	 * 2.5); lines with fewer than three tokens or non-numeric values throw and are skipped.
	 */
	private void extractLocationFromFileContent(ArrayList<String> csvFile) {
		ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (String str : csvFile) {
			try {
				StringTokenizer latLngStringTokenizer = new StringTokenizer(str, ",");
				// Each line is "timestamp,latitude,longitude"; the timestamp is skipped
				Double.valueOf(latLngStringTokenizer.nextToken()).longValue();
				Double lat = Double.valueOf(latLngStringTokenizer.nextToken());
				Double lng = Double.valueOf(latLngStringTokenizer.nextToken());
				LatLng latLng = new LatLng(lat, lng);
				latLngList.add(latLng);
				builder.include(latLng);

			} catch (Exception ex) {
			}
		}
		// All valid points are passed on even if there are none; drawRoute decides between a route
		// and the plain trip markers.
		drawRoute(latLngList, builder);
	}

	/**
	 * Draws the recorded route, or falls back to pickup and destination markers. If mapRoute is
	 * still null it schedules itself again after 2 seconds with the same list and builder.
	 */
	private void drawRoute(ArrayList<LatLng> latLngList, LatLngBounds.Builder builder) {

		if (mapRoute == null) {
			new Handler().postDelayed(new PostMapDelayed(latLngList, builder), 2000);
			return;
		} else {
			// Clears every earlier polyline and marker, so the markers from setMapIcons are
			// replaced here.
			mapRoute.clear();
			// Nothing is drawn before the invoice has loaded, because the marker texts come from
			// its addresses.
			if (tripInvoiceModel != null) {
				// A route needs more than two points; with two or fewer the map falls back to the
				// trip coordinates from the invoice or intent.
				if (latLngList.size() > 2) {
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.addAll(latLngList);
					polylineOptions.color(Color.RED);
					polylineOptions.width(10f);
					mapRoute.addPolyline(polylineOptions);

					markerHasMap = new HashMap<Marker, String>();
					Marker sourceMarker = mapRoute.addMarker(new MarkerOptions().position(new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
					markerHasMap.put(sourceMarker, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
					// The last point gets the car type pin unless its latitude or longitude is
					// exactly 0.
					if (latLngList.get(latLngList.size() - 1).longitude != 0 && latLngList.get(latLngList.size() - 1).latitude != 0) {
						Marker destinationMarker = mapRoute.addMarker(new MarkerOptions()
								.position(new LatLng(latLngList.get(latLngList.size() - 1).latitude, latLngList.get(latLngList.size() - 1).longitude))
								.icon(BitmapDescriptorFactory.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
										: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));

						markerHasMap.put(destinationMarker, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
					}
					mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

					// The first and last points are already in the builder from parsing; adding
					// them again keeps the bounds the same.
					builder.include(new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude));
					builder.include(new LatLng(latLngList.get(latLngList.size() - 1).latitude, latLngList.get(latLngList.size() - 1).longitude));
					boundToMap(builder);
					txtNoGpsFound.setVisibility(View.GONE);
				} else {
					// The fallback shows the "no GPS" label and the two trip markers, but only
					// when all four coordinates are non-zero.
					if (sLat != 0.0 && sLng != 0.0 && dLat != 0.0 && dLng != 0.0) {
						txtNoGpsFound.setVisibility(View.VISIBLE);
						markerHasMap = new HashMap<Marker, String>();
						Marker sourceMarker = mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin))
								.draggable(false));
						markerHasMap.put(sourceMarker, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
						if (latLngList.get(latLngList.size() - 1).longitude != 0 && latLngList.get(latLngList.size() - 1).latitude != 0) {
							Marker destinationMarker = mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng))
									.icon(BitmapDescriptorFactory.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
											: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip))
									.draggable(false));
							markerHasMap.put(destinationMarker, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
						}
						mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
						builder.include(new LatLng(sLat, sLng));
						builder.include(new LatLng(dLat, dLng));
						boundToMap(builder);
					}
				}
				// Fits the camera again whenever a route or the fallback markers were drawn.
				if (latLngList.size() > 2 || (sLat != 0.0 && sLng != 0.0 && dLat != 0.0 && dLng != 0.0)) {
					boundToMap(builder);
				}
			}
		}
	}
	/**
	 * Places pickup and destination markers from the trip coordinates, clearing earlier ones. Once
	 * the invoice has loaded, each is put in markerHasMap with its address for the info window.
	 */
	private void setMapIcons() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// Does nothing while the map is missing or any coordinate is 0. Markers are still placed
		// before the invoice loads, but without info window texts.
		if (mapRoute != null && sLat != 0.0 && sLng != 0.0 && dLat != 0.0 && dLng != 0.0) {
			mapRoute.clear();
			markerHasMap = new HashMap<Marker, String>();

			Marker sourceMarker = mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
			if (tripInvoiceModel != null) {
				markerHasMap.put(sourceMarker, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
			}
			// carId starts at "0" and is never set to null by the code shown, so a destination
			// marker is added on every call, with the VIP pin until the invoice sets the type.
			if (carId != null) {
				Marker destinationMarker = mapRoute.addMarker(new MarkerOptions()
						.position(new LatLng(dLat, dLng))
						.icon(BitmapDescriptorFactory.fromResource(carId
								.equalsIgnoreCase("1") ? R.drawable.pin_taxi : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
										: R.drawable.pin_vip)).draggable(false));
				if (tripInvoiceModel != null) {
					markerHasMap.put(destinationMarker, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
				}
			}
			mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
		}

	}

	/**
	 * Fits the camera to the builder's points with padding from CommonUtils.dpTopx(40, activity).
	 * Building with no points, or animating before the map has been laid out, throws.
	 */
	private void boundToMap(LatLngBounds.Builder builder) {
		try {
			LatLngBounds bounds = builder.build();
			mapRoute.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) CommonUtils.dpTopx(40, activity)));
		} catch (Exception e) {
			// Each failure posts another attempt 2 seconds later with the same builder, so the
			// retries continue until one succeeds.
			new Handler().postDelayed(new BoundRunnable(builder), 2000);
		}
	}

	/**
	 * The share dialog needs the results of activities it starts, so they are forwarded to it when
	 * it exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This is require for ShareFromInvoiceDialog

		if (shareFromInvoiceDialog != null)

			shareFromInvoiceDialog.afterActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Puts a downloaded profile image into imgDriver; the path comes from the constructor.
	 */
	private class DriverProfileImageResult implements FileLoadAsyncTaskListDelegate {

		private String imageLocalPath;

		public DriverProfileImageResult(String mapLocalPath) {
			this.imageLocalPath = mapLocalPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String localImagePath) {
			// Decodes the file at the constructor path, sampled for a 200 by 200 target, and
			// ignores the callback argument.
			imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(imageLocalPath, 200, 200));
		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {

		}
	}

	/**
	 * This will deal with failur of api use interface.
	 */
	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			// Closes the invoice screen when the user confirms an API error dialog.
			finish();
		}
	}

	/**
	 * This will deal with response of trip invoice ApI.
	 */
	private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String str) {

			// The listener is set only while parsing, so an error dialog raised by this parse
			// closes the screen on OK. It is then cleared so later parses do not inherit it.
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			tripInvoiceModel = responseParser.getTripInvoiceModel(str);
			responseParser.setAlertDialogListener(null);

			// A null model, such as after a failed parse, leaves the screen and every field
			// unchanged.
			if (tripInvoiceModel != null) {
				tourId = tripInvoiceModel.getTourId();
				userTourId = tripInvoiceModel.getUserTourId() + "";
				tripStatus = tripInvoiceModel.getStatus();
				tripDateTime = tripInvoiceModel.getDateTime();
				sLat = tripInvoiceModel.getSourceLatitude();
				sLng = tripInvoiceModel.getSourceLongitude();
				dLat = tripInvoiceModel.getDestinationLatitude();
				dLng = tripInvoiceModel.getDestinationLongitude();
				// carId is set here before setMapIcons so the first markers get the right pin;
				// setDataInFields sets the same value again.
				if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
					txtCarTypeValue.setText(activity.getResources().getString(R.string.taxi));
					carId = "1";
				} else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
					txtCarTypeValue.setText(activity.getResources().getString(R.string.classic));
					carId = "2";
				} else {
					txtCarTypeValue.setText(activity.getResources().getString(R.string.vip));
					carId = "3";
				}

				// Markers are placed with the server coordinates before the views are filled;
				// setMapIcons runs again after setDataInFields, clearing the map and rebuilding
				// the markers.
				setMapIcons();
				Logger.debug("invoicejson" + str);

				// Passes the tour id and the raw invoice JSON to TripInvoiceModel.updateInvoice.
				TripInvoiceModel.updateInvoice(tourId, str);

				totalFare = tripInvoiceModel.getTotal();
				minimumFare = tripInvoiceModel.getMinimumFare();
				setDataInFields(tripInvoiceModel);
				setMapIcons();
			}
		}
	}

	/**
	 * This will deal with result of file loading
	 */
	private class CSVDownloadCompleteResult implements FileLoadAsyncTaskListDelegate {

		private String csvLocalPath;

		public CSVDownloadCompleteResult(String csvLocalPath) {
			this.csvLocalPath = csvLocalPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String localDirectoryPath) {
		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {
			Logger.debug("CVS Downloaded");
			// Reads the downloaded file line by line and turns it into map points.
			ArrayList<String> csvFile = FileUtils.readFile(csvLocalPath);
			extractLocationFromFileContent(csvFile);
		}
	}

	/**
	 * This will draw the route again once the map is available
	 */
	private class PostMapDelayed implements Runnable {

		private ArrayList<LatLng> latLngList;
		private LatLngBounds.Builder builder;

		public PostMapDelayed(ArrayList<LatLng> latLngList, LatLngBounds.Builder builder) {
			this.latLngList = latLngList;
			this.builder = builder;
		}

		@Override
		public void run() {
			// Retries with the same points; it keeps posting itself until the map is available.
			drawRoute(latLngList, builder);
		}
	}

	/**
	 * Lets the map receive touches inside the scroll view
	 */
	@SuppressLint("ClickableViewAccessibility")
	private class MapOverlayOntTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Down and move events return false so they reach the map under the transparent
			// overlay, while the ScrollView is told not to steal them.
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				// Disable touch on transparent view
				return false;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(false);
				// Lifting the finger gives scrolling back to the ScrollView and consumes the
				// event.
				return true;

			case MotionEvent.ACTION_MOVE:
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				return false;

			default:
				// Other actions, such as cancel, are consumed without changing the ScrollView's
				// interception.
				return true;
			}
		}
	}

	/**
	 * Opens the rating screen for this trip
	 */
	private class RatingButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Taps before the invoice has loaded are ignored, since the rental flag comes from it.
			if (tripInvoiceModel == null) {
				return;
			}
			Intent intent = new Intent(activity, RateTripActivity.class);
			intent.putExtra("tourId", tourId);
			intent.putExtra("userTourId", userTourId);
			// INVOICE_FLOW marks that the rating screen was opened from an invoice.
			intent.putExtra("IS_RENTAL", tripInvoiceModel.isRental());
			intent.putExtra("INVOICE_FLOW", true);
			startActivity(intent);
		}
	}

	/**
	 * Fits the map to the trip and shares a snapshot of it
	 */
	private class ShareTripOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Fits the camera to the trip, then takes the snapshot. The camera animates, so the
			// snapshot may capture the map before the animation ends.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
			cropMapAndSave();
		}
	}

	/**
	 * This class will show map address above the marker whenever marker will be
	 * clicked from map
	 */
	private class AddressInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private String address;

		@SuppressLint("InflateParams")
		@Override
		public View getInfoWindow(Marker marker) {
			View view = null;
			// Markers without an entry, or with an empty address, get null here, and so does
			// getInfoContents, so the map shows its default info window for them.
			address = markerHasMap.get(marker);
			if (!TextUtils.isEmpty(address)) {
				view = getLayoutInflater().inflate(R.layout.item_address_map, null);
				TextView txtAddress = (TextView) view.findViewById(R.id.txt_address);
				txtAddress.setText(address);
			}
			// A non-null view replaces the whole info window frame with the address layout.
			return view;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Returning null leaves the default window contents in use whenever getInfoWindow also
			// returned null.
			return null;
		}
	}

	/**
	 * This will adjust bound to latlong
	 */
	private class BoundRunnable implements Runnable {

		private LatLngBounds.Builder builder;

		public BoundRunnable(LatLngBounds.Builder builder) {
			this.builder = builder;
		}

		@Override
		public void run() {
			// Runs boundToMap again, which reposts this task if it fails.
			boundToMap(builder);
		}
	}

	/**
	 * Add Location
	 */
	public void addLocation(AddLocationModel addLocationModel) {
		// Public entry for starting the add request with a filled model; the result is handled by
		// AddLocationApiCallResult.
		AddLocationApiTask(addLocationModel);
	}

	/*
	 * REST API for add location
	 */
	private void AddLocationApiTask(AddLocationModel addLocationModel) {
		// Shows the wait message as progress text while the request runs.
		ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
		carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
		carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
	}

	/*
	 * Rest API call for deleting location
	 */
	private void deleteLocationsApiCall(String locationId) {
		// The reply goes to deleteLocationsApiResult, which uses isSource to decide which star to
		// clear.
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult());
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String str) {

			// If parsing gives null, neither star nor any id changes.
			AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(str);

			if (addLocationResponseModel != null) {
				// The star, address text and id are updated for the side given by isSource; the
				// returned id makes the next tap on that star delete.
				if (isSource) {
					ibtnPickup.setImageResource(R.drawable.icon_star_fav);
					txtTripSource.setText(
							Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
					pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
				} else {

					ibtnDestination.setImageResource(R.drawable.icon_star_fav);

					txtTripDestination.setText(
							Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
					destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
				}

			}

		}
	}

	private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String str) {

			MessageModel messageModel = responseParser.getSuccessModel(str);

			if (messageModel != null) {
				// Shows the first server message, so the response needs at least one message.
				Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();

				if (isSource) {
					// Clearing the id to an empty string makes the next tap on this star add
					// again.
					pickupLocationId = "";
					ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);

					// After deletion the text keeps the favourite's address without its bold
					// nickname, or the plain trip address when the invoice had no favourite.
					if (tripInvoiceModel.getPickupFavouriteLocationsModel() != null) {
						txtTripSource.setText(Html.fromHtml(tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress()));
					} else {
						txtTripSource.setText(tripInvoiceModel.getSourceAddress());
					}
				} else {

					destinationLocationId = "";
					ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
					if (tripInvoiceModel.getDestinationFavouriteLocationsModel() != null) {
						txtTripDestination.setText(Html.fromHtml(tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteAddress()));
					} else {
						txtTripDestination.setText(tripInvoiceModel.getDestinationAddress());
					}
				}

			}

		}
	}

	/**
	 * Shows a one-button info dialog with the given message and title; DialogDelegate ignores the
	 * answer.
	 */
	private void showDialog(String con, String tital, boolean Cancelable) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), con, tital, new DialogDelegate());
		commonInfoDialog.show();
		// Cancelable is applied after show(), which still affects the dialog while it is open.
		commonInfoDialog.setCancelable(Cancelable);
	}

	public class DialogDelegate implements CommunicationInterface {

		/**
		 * Left empty: the info dialog's answer does not change anything.
		 */
		@Override
		public void setCommunication(String yesOrNo) {

		}
	}

	/*
	 * Onclick Eventlisteners for favorite adding and removing pick up and
	 * destination
	 */
	private class addSourceLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (tripInvoiceModel == null) {
				return;
			}

			// Set before any request so the add or delete reply updates the pickup star.
			isSource = true;

			if (!isNetworkAvailable(activity)) {
				showDialog(getString(R.string.internet_connection), "", true);

			} else {
				// A stored id means the pickup is already a favourite, so the tap deletes it
				// without asking for a name.
				if (pickupLocationId != null && pickupLocationId.length() > 0) {
					deleteLocationsApiCall(pickupLocationId);
				} else {

					// The new favourite uses the invoice's pickup address, the current coordinates
					// and an empty place id; the dialog opened below gets this model.
					addLocationModel = new AddLocationModel();
					addLocationModel.setFavouriteAddress(tripInvoiceModel.getSourceAddress());
					addLocationModel.setFavouriteLatitude(sLat);
					addLocationModel.setFavouriteLongitude(sLng);
					addLocationModel.setFavouritePlaceId("");
					addLocationModel.setSource(true);
					addLocationModel.setTourId(tripInvoiceModel.getTourId());

					// The dialog opens in "ADD" mode; the add request is started through
					// addLocation.
					addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);

					addUpdateLocationDialog.show();

				}
			}
		}

	}

	private class addDestinationLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (tripInvoiceModel == null) {
				return;
			}
			// Set before any request so the add or delete reply updates the destination star.
			isSource = false;

			if (!isNetworkAvailable(activity)) {
				showDialog(getString(R.string.internet_connection), "", true);

			} else {
				// Same toggle as the pickup: delete when an id is stored, otherwise build a model
				// from the destination and open the add dialog.
				if (destinationLocationId != null && destinationLocationId.length() > 0) {
					deleteLocationsApiCall(destinationLocationId);
				} else {

					addLocationModel = new AddLocationModel();
					addLocationModel.setFavouriteAddress(tripInvoiceModel.getDestinationAddress());
					addLocationModel.setFavouriteLatitude(dLat);
					addLocationModel.setFavouriteLongitude(dLng);
					addLocationModel.setFavouritePlaceId("");
					addLocationModel.setSource(false);
					addLocationModel.setTourId(tripInvoiceModel.getTourId());

					addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);

					addUpdateLocationDialog.show();
				}
			}
		}
	}
}
