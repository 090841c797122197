/*
 * Shows the invoice of one past rental or pick-and-drop job. It reads trip details from the
 * launching intent, then fills the screen from invoice JSON that either came with the intent
 * (offline) or is fetched by tour id. The parsed TripInvoiceModel replaces the intent's ids,
 * status and coordinates, and drives the text fields, the car-type pin and the pickup and
 * destination markers, whose addresses show in custom info windows. Until that model is set, the
 * rating, favourite and package-info taps do nothing. Favourite stars toggle between opening an
 * add dialog and a delete request, and the result callbacks update the stars, texts and stored
 * favourite ids.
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
import android.view.LayoutInflater;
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
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.dialogs.ShareFromInvoiceDialog;
import com.talleren.filedownload.FileDownloadModel;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.filedownload.FileLoadAsynkTask;
import com.talleren.model.AddLocationModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.MessageModel;
import com.talleren.model.RentalPackageDetailModel;
import com.talleren.model.RentalPackageDetailResponseModel;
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

public class RentalJobHistoryInvoiceActivity extends AbstractFragmentActivity {
	/**
	 * Starts as the "tourId" extra and is replaced by the invoice's tour id. It is the key for the
	 * invoice request, the rating screen and the CSV file name.
	 */
	private String tourId;
	/**
	 * The four coordinates default to 0 when an extra is absent. The map code treats any zero
	 * among them as "no coordinates" and draws no pins from them.
	 */
	private double dLat;
	private double dLng;
	private double sLat;
	private double sLng;
	/**
	 * Read from a string extra, so the launcher must pass it as decimal digits, or Long.parseLong
	 * throws while the screen is created.
	 */
	private Long tripDateTime;
	private double totalFare;
	private Activity activity;
	private ScrollView scrInvoiceScreen;
	private RelativeLayout rltFareBreakdown;
	private RelativeLayout rltLayoutBilledToCard;
	private boolean isDriverFav = false;
	/**
	 * Amount collected minus cash to be collected. For example, 120 collected against 100 due
	 * gives 20, which is shown as change. Zero or a negative result leaves the change row in its
	 * layout state.
	 */
	private double eChange;
	/**
	 * Holds the map snapshot after it is copied to RGB_565. It is handed to the share dialog.
	 */
	private Bitmap bitmap;
	/**
	 * "0" matches neither "1" nor "2" in the pin choice, so pins drawn before the invoice loads
	 * use the VIP pin. After that it holds "1", "2" or "3".
	 */
	private String carId = "0";
	/** this field contains the user tour id */
	private String userTourId;
	private String passengerFirstName;
	private String passengerLastName;
	private double minimumFare;
	private ShareFromInvoiceDialog shareFromInvoiceDialog;
	private double discount;
	private RelativeLayout rltLayoutTripFareStats;
	private String tripStatus;
	/**
	 * Stays null until an invoice parse succeeds. Click listeners and the map code check it before
	 * reading trip data.
	 */
	TripInvoiceModel tripInvoiceModel;
	ApiCallAsyncTask apiCallAsyncTask;
	/**
	 * Maps each marker on the map to the text its info window shows. It is replaced with a fresh
	 * map each time pins are redrawn, so entries for cleared markers are dropped.
	 */
	private HashMap<Marker, String> markerHasMap;
	private NumberFormat formatter;
	/**
	 * Null or empty means the destination is not a favourite, so a tap on the star adds it. A
	 * non-empty id means a tap deletes it.
	 */
	private String destinationLocationId;
	/**
	 * Same rule as the destination id, applied to the pickup star.
	 */
	private String pickupLocationId;
	/**
	 * Records which favourite star was tapped last. The add and delete callbacks copy it when their
	 * request starts, so a second tap before a response arrives does not redirect that response.
	 */
	private boolean isSource;

	private TextView txtNoGpsFound, txtTripDate, txtTripId, txtTripStats,
			txtTripSource, txtTripDestination,
			txtDriverName, txtTripDistanceValue, txtTripDurationValue,
			txtCarTypeValue, txtCashStatus, txtAmountCollected,
			txtAdditionalKmChargesValue, txtAdditionalMinuteChargesValue,
			txtBillToCardValue,
			txtTripTotalFareValue, txtPromoCodeValue, txtCreditsValue, txtTotalValue,
			txtTotal, txtCredits, txtPromoCode, txtCancellationFine,
			txtCancellationFineValue, txtEchangeValue, txtEchange, txtTotalFare,
			txtBasePackageValue, txtServiceTypeValue, txtDistance,
			txtCCChargeValue, txtCCCharge;
	private ImageButton ibtnPickup, ibtnDestination;
	private GoogleMap mapRoute;
	private ImageView imgDriver, imgMapOverlay;
	private ImageView ibtnPackageInfo;

	/**
	 * The order matters here. initUI binds the views and the map, getValueFromBundle then fills
	 * the coordinates, and only after that can setMapIcons place pins or the invoice be shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rental_job_invoice_activity);
		activity = RentalJobHistoryInvoiceActivity.this;
		formatter = ApplicationController.getNumberFormatter();
		initUI();
		getValueFromBundle();
		setHeaderTypeface();
		// Offline launches carry the invoice JSON in "TRIP_INVOICE_DATA". It is fed straight into
		// the same delegate that handles the network reply, so both paths fill the screen the same
		// way.
		if (getIntent().getBooleanExtra("IS_OFFLINE", false)) {
			TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
			tripInvoiceApiCallResult.apiCallResult(getIntent().getStringExtra(
					"TRIP_INVOICE_DATA"));
			setMapIcons();
		} else {
			// The request runs asynchronously. The setMapIcons call right after it pins the intent
			// coordinates without address text while the reply is pending.
			callTripInvoiceApi();
			setMapIcons();
		}
		setStatusBar();
	}

	/**
	 * Get Value From Bundle
	 */
	private void getValueFromBundle() {
		tourId = getIntent().getStringExtra("tourId");
		userTourId = getIntent().getStringExtra("userTourId");
		tripDateTime = Long.parseLong(getIntent()
				.getStringExtra("tripDateTime"));
		tripStatus = getIntent().getStringExtra("trip_status");
		// The status is compared with equalsIgnoreCase in setDataInFields, so a missing extra
		// becomes "" instead of null.
		if (tripStatus == null)
			tripStatus = "";
		passengerFirstName = getIntent().getStringExtra("PASSENGER_FIRST_NAME");
		passengerLastName = getIntent().getStringExtra("PASSENGER_LAST_NAME");
		sLat = getIntent().getDoubleExtra("S_LAT", 0);
		sLng = getIntent().getDoubleExtra("S_LNG", 0);
		dLat = getIntent().getDoubleExtra("D_LAT", 0);
		dLng = getIntent().getDoubleExtra("D_LNG", 0);
	}

	/**
	 * Starts the invoice request for the current tourId. TripInvoiceApiCallResult receives the
	 * JSON.
	 */
	private void callTripInvoiceApi() {
		TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
		apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(
				tourId, activity, tripInvoiceApiCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	/**
	 * Receives invoice JSON, from the network or the offline extra. It parses the JSON, syncs the
	 * trip fields with the model, fills the screen and redraws the pins.
	 */
	private class TripInvoiceApiCallResult implements
			ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String json) {
			// While parsing, an error dialog's OK button closes this screen. The listener is
			// cleared right after, so later parses elsewhere do not inherit it.
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			tripInvoiceModel = responseParser
					.getTripInvoiceModel(json);
			responseParser.setAlertDialogListener(null);
			// When parsing fails the model stays null. The screen then keeps the intent values and
			// the listeners keep ignoring taps.
			if (tripInvoiceModel != null) {
				tourId = tripInvoiceModel.getTourId();
				// Concatenating with "" turns the user tour id into the string form that
				// setDataInFields parses with Integer.parseInt.
				userTourId = ""
						+ tripInvoiceModel.getUserTourId();
				tripStatus = tripInvoiceModel.getStatus();
				tripDateTime = tripInvoiceModel.getDateTime();
				sLat = tripInvoiceModel.getSourceLatitude();
				sLng = tripInvoiceModel.getSourceLongitude();
				dLat = tripInvoiceModel.getDestinationLatitude();
				dLng = tripInvoiceModel.getDestinationLongitude();

				// Car type "1" maps to taxi, "2" to classic, and any other id to VIP with carId
				// "3". For example, "5" shows VIP and uses the VIP pin.
				if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
					txtCarTypeValue.setText(activity.getResources().getString(
							R.string.taxi));
					carId = "1";
				} else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
					txtCarTypeValue.setText(activity.getResources().getString(
							R.string.classic));
					carId = "2";
				} else {
					txtCarTypeValue.setText(activity.getResources().getString(
							R.string.vip));
					carId = "3";
				}
				// setMapIcons clears the map before adding markers, so the calls in onCreate and
				// below leave a single set of pins.
				setMapIcons();

				Logger.debug("invoicejson" + json);
				// Passes the raw JSON, keyed by tour id, to TripInvoiceModel.updateInvoice.
				TripInvoiceModel.updateInvoice(tourId, json);
				totalFare = tripInvoiceModel.getTotal();
				minimumFare = tripInvoiceModel.getMinimumFare();
				// Fills the texts first. The following setMapIcons then attaches address text from
				// the now-set model to the new markers.
				setDataInFields(tripInvoiceModel);
				setMapIcons();
			}
		}
	}

	/**
	 * Parses the cached car-type JSON from preferences and copies the discount of the entry whose
	 * id matches. If ids repeat, the last match wins. With no match, or an empty or unparsable
	 * list, discount keeps its previous value.
	 */
	private void getCarDetails(String carTypeId) {
		String carTypeDetailJson = appPreferenceManager.getCarTypeData();
		Logger.debug(carTypeDetailJson);
		ArrayList<FareDetailModel> fareModel = responseParser
				.getCarTypeList(carTypeDetailJson);
		if (fareModel != null && fareModel.size() != 0) {
			for (FareDetailModel carTypeModel : fareModel) {
				if (carTypeModel.getCarTypeId().equalsIgnoreCase(
						"" + carTypeId)) {
					discount = carTypeModel.getDiscount();
				}
			}
		}
	}

	/**
	 * Writes every invoice value into the views. Money amounts use the "00" pattern below, and the
	 * cancellation branch then overrides the total with the fine.
	 */
	private void setDataInFields(TripInvoiceModel tripModel) {
		String rentalHour = tripModel.getRentalHours();
		String rentalKm = tripModel.getRentalKilometer();
		getCarDetails(tripModel.getCarTypeId());
		// US symbols with '.' as the separator keep the output the same whatever the device
		// locale.
		DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols(
				Locale.US);

		decimalFormatSymbol.setDecimalSeparator('.');

		// The pattern "00" rounds to a whole number with at least two digits. For example, 7.6
		// shows as "08" and 123.4 as "123".
		DecimalFormat mDecimalFormatter = new DecimalFormat("00",
				decimalFormatSymbol);
		// This is the same id-to-car-type mapping as the invoice callback, so carId is set
		// whichever path reaches this method.
		if (tripModel.getCarTypeId().equalsIgnoreCase("1")) {
			txtCarTypeValue.setText(activity.getResources().getString(
					R.string.taxi));
			carId = "1";
		} else if (tripModel.getCarTypeId().equalsIgnoreCase("2")) {
			txtCarTypeValue.setText(activity.getResources().getString(
					R.string.classic));
			carId = "2";
		} else {
			txtCarTypeValue.setText(activity.getResources().getString(
					R.string.vip));
			carId = "3";
		}

		txtTripSource.setText(tripModel.getSourceAddress());
		txtTripDestination.setText(tripModel.getDestinationAddress());
		// A favourite location model switches the star to filled, stores its id so the next tap
		// deletes it, and shows the nickname in bold above the saved address.
		if (null != tripModel.getDestinationFavouriteLocationsModel()) {
			ibtnDestination.setImageResource(R.drawable.icon_star_fav);
			destinationLocationId = tripModel.getDestinationFavouriteLocationsModel().getFavouriteLocationsId();
			txtTripDestination.setText(Html
					.fromHtml("<B>"
							+ tripModel.getDestinationFavouriteLocationsModel().getFavouriteNickname()
							+ "</B><br>"
							+ tripModel.getDestinationFavouriteLocationsModel()
									.getFavouriteAddress()));
		}
		if (null != tripModel.getPickupFavouriteLocationsModel()) {
			ibtnPickup.setImageResource(R.drawable.icon_star_fav);
			pickupLocationId = tripModel.getPickupFavouriteLocationsModel().getFavouriteLocationsId();
			txtTripSource.setText(Html.fromHtml("<B>"
					+ tripModel.getPickupFavouriteLocationsModel()
							.getFavouriteNickname()
					+ "</B><br>"
					+ tripModel.getPickupFavouriteLocationsModel()
							.getFavouriteAddress()));
		}
		// The call-centre surcharge row is shown only for call-centre bookings and hidden
		// otherwise.
		if (tripModel.isCallCenterBooking()) {
			txtCCCharge.setVisibility(View.VISIBLE);
			txtCCChargeValue.setVisibility(View.VISIBLE);
			txtCCChargeValue
					.setText(activity.getResources()
							.getString(R.string.currency_name)
							+ mDecimalFormatter.format(tripModel
									.getCallCenterSurcharge()));
		} else {
			txtCCCharge.setVisibility(View.GONE);
			txtCCChargeValue.setVisibility(View.GONE);
		}
		// Formats the trip time as day-month-year and 12-hour time with an AM/PM marker.
		txtTripDate.setText(DateUtils.getInstance().getDateFromLong(
				tripDateTime, "dd-MM-yyyy, hh:mm aa"));
		// The user tour id must be an integer string, or parseInt throws. Under the "00" pattern,
		// "7" shows as "07".
		txtTripId.setText(getResources().getString(R.string.trip_id_msg)
				+ mDecimalFormatter.format(Integer.parseInt(userTourId)));

		txtDriverName.setText(passengerFirstName + " " + passengerLastName);

		txtAdditionalKmChargesValue
				.setText(activity.getResources()
						.getString(R.string.currency_name)
						+ mDecimalFormatter.format(tripModel.getWaitingCharges()));

		txtCashStatus.setVisibility(View.GONE);

		// A distance that is missing or not numeric is caught here, and the distance text keeps
		// its previous value. For example, 3.456 shows as "03.46" followed by the km label.
		try {
			double mActualDistance = Double
					.parseDouble(tripModel.getDistance());
			txtTripDistanceValue.setText(formatFigureToTwoPlaces(mActualDistance) + " " + getString(R.string.km));
		} catch (Exception e) {

		}

		// The rental charges string is parsed without a guard, so it must be numeric. It is shown
		// as the trip fare.
		double amountFromCardAsDiscount = Double.parseDouble(tripModel
				.getRentalCharges());
		txtAmountCollected
				.setText(activity.getResources().getString(R.string.currency_name)
						+ mDecimalFormatter.format(tripModel.getAmountCollected()));
		txtTripTotalFareValue
				.setText(activity.getResources().getString(R.string.currency_name)
						+ mDecimalFormatter.format(amountFromCardAsDiscount));
		txtPromoCodeValue
				.setText(activity.getResources().getString(R.string.currency_name)
						+ mDecimalFormatter.format(tripModel.getPromoDiscount()));
		txtCreditsValue.setText(activity.getResources().getString(
				R.string.currency_name)
				+ mDecimalFormatter.format(tripModel.getUsedCredits()));
		// The duration is truncated to a long before DateUtils formats it.
		txtTripDurationValue.setText(DateUtils
				.calculateTripDurationForInvoice((long) tripModel.getDuration()));
		txtAdditionalKmChargesValue
				.setText(activity.getResources().getString(R.string.currency_name)
						+ mDecimalFormatter.format(tripModel
								.getAdditionalKilometerCharges()));
		txtAdditionalMinuteChargesValue
				.setText(activity
						.getResources()
						.getString(R.string.currency_name)
						+ mDecimalFormatter.format(tripModel
								.getAdditionalMinuteCharges()));

		// Both payment types show the parsed charges string as the total.
		if (tripModel.getPaymentType() == 0) {
			txtTotalValue.setText(activity.getResources().getString(
					R.string.currency_name)
					+ mDecimalFormatter.format(Double.parseDouble(tripModel
							.getCharges())));
		} else {
			txtTotalValue.setText(activity.getResources().getString(
					R.string.currency_name)
					+ mDecimalFormatter.format(Double.parseDouble(tripModel
							.getCharges())));
		}
		
		if(tripModel.isRental()){
			txtServiceTypeValue.setText(activity.getString(R.string.package_rental));
		}else{
			txtServiceTypeValue.setText(activity.getString(R.string.pick_n_drop));
		}
		
		
		
		// The base package and its hours-and-km text are filled only when both rental values are
		// non-empty. Otherwise those views keep their layout text.
		if(!TextUtils.isEmpty(rentalHour) && !TextUtils.isEmpty(rentalKm)){
			txtBasePackageValue.setText(DateUtils.calculateRentalDuration(rentalHour, activity));
			txtDistance.setText(String.format(activity.getString(R.string.format_hours_km), rentalKm));
		}
		

		// For a passenger cancellation or no-show, the fare breakdown is hidden and the fine is
		// shown both as the fine row and as the total fare. The status message differs between the
		// two cases.
		if (tripStatus.equalsIgnoreCase("cancelled by passenger")|| tripStatus.equalsIgnoreCase("passenger unavailable")) {
			rltFareBreakdown.setVisibility(View.GONE);
			txtCancellationFineValue.setText(activity.getResources()
					.getString(R.string.currency_name)
					+ mDecimalFormatter.format(tripModel.getFine()));
			txtTripTotalFareValue
					.setText(activity.getResources()
							.getString(R.string.currency_name)
							+ mDecimalFormatter.format(tripModel.getFine()));
			if (tripStatus
					.equalsIgnoreCase("cancelled by passenger")) {
				txtTripStats.setText(activity.getResources().getString(
						R.string.passenger_cancelled_trip_msg));
			} else {
				txtTripStats.setText(activity.getResources().getString(
						R.string.charges_dueto_absence));
			}
			txtCancellationFine.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setVisibility(View.VISIBLE);
			rltLayoutTripFareStats.setVisibility(View.GONE);
		}
		eChange = tripModel.getAmountCollected()
				- tripModel.getCashToBeCollected();
		if (eChange > 0) {
			txtEchange.setVisibility(View.VISIBLE);
			txtEchangeValue.setVisibility(View.VISIBLE);
			txtEchangeValue.setText(activity.getResources().getString(
					R.string.currency_name)
					+ mDecimalFormatter.format(eChange));
		}
		// The photo path from the invoice is appended to the server base address and project name.
		loadDriverImage(AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.SERVER_BASE_PROJECT_NAME
				+ tripModel.getPhotoUrl());
	}

	/**
	 * Uses the "00.00" pattern with US symbols, so it always gives two decimals and at least two
	 * integer digits with a '.' separator. For example, 3.456 gives "03.46" and 12.5 gives
	 * "12.50".
	 */
	@Override
	public String formatFigureToTwoPlaces(double figure) {
		Locale currentLocale = Locale.getDefault();
		DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols(
				Locale.US);
		decimalFormatSymbol.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00.00",
				decimalFormatSymbol);
		String output = myFormatter.format(figure);
		return output;
	}

	/**
	 * Uses the same locale-independent symbols with the "00" pattern, so the value is rounded
	 * half-even to a whole number. For example, 12.5 gives "12" and 13.5 gives "14".
	 */
	public String formatFigure(double figure) {
		Locale currentLocale = Locale.getDefault();
		DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols(
				Locale.US);
		decimalFormatSymbol.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00", decimalFormatSymbol);
		String output = myFormatter.format(figure);
		return output;
	}

	/**
	 * This method loads the Driver making an asynchronous request to the server
	 */
	private void loadDriverImage(String imageServerPath) {
		// An empty or null path leaves the view unchanged. Otherwise Picasso shows the profile
		// placeholder until the download finishes.
		if (imageServerPath != null && !imageServerPath.equals("")) {
			String localPath = imageServerPath;
			Picasso.with(activity).load(localPath)
					.placeholder(R.drawable.icon_profile).into(imgDriver);
		}

	}

	/**
	 * Returns directory path
	 * 
	 * @return <code>String</code> path string
	 */
	private String getDirectory() {
		// Prefers the external cache directory and falls back to the internal cache.
		// "driver_profile" is appended to the directory's string form.
		return (getExternalCacheDir() == null) ? (getCacheDir() + "driver_profile")
				: (getExternalCacheDir() + "driver_profile");
	}

	@Override
	public void initUI() {
		super.initUI();
		// getMap may return null while the map fragment is not ready. setMapIcons then skips
		// drawing, and drawRoute re-posts itself until the map exists.
		mapRoute = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		txtNotificationCount.setVisibility(View.GONE);
		txtHeader.setText(getResources().getString(R.string.header_my_job_history));
		txtTripId = (TextView) findViewById(R.id.txt_trip_id);
		txtDriverName = (TextView) findViewById(R.id.txt_driver_name);
		txtTripDate = (TextView) findViewById(R.id.txt_trip_date);
		txtTripSource = (TextView) findViewById(R.id.txt_pickup_address);
		txtTripDestination = (TextView) findViewById(R.id.txt_destination_address);
		txtTripDistanceValue = (TextView) findViewById(R.id.txt_distance_value);
		txtTripDurationValue = (TextView) findViewById(R.id.txt_duration_value);
		txtTotalFare = (TextView) findViewById(R.id.txt_total_fare);
		txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
		rltFareBreakdown = (RelativeLayout) findViewById(R.id.rlt_fare_breakdown);
		txtCashStatus = (TextView) findViewById(R.id.txt_cash_status);
		txtTripTotalFareValue = (TextView) findViewById(R.id.txt_total_fare_value);
		txtAdditionalKmChargesValue = (TextView) findViewById(R.id.txt_additional_km_charges_value);
		txtBillToCardValue = (TextView) findViewById(R.id.txt_billed_to_card_value);
		txtTripStats = (TextView) findViewById(R.id.txt_trip_stats);
		txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
		txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
		txtCredits = (TextView) findViewById(R.id.txt_credits);
		txtCreditsValue = (TextView) findViewById(R.id.txt_credits_value);
		txtTotal = (TextView) findViewById(R.id.txt_pay);
		txtTotalValue = (TextView) findViewById(R.id.txt_pay_value);
		ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
		ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);
		ibtnLocation.setVisibility(View.GONE);

		txtAmountCollected = (TextView) findViewById(R.id.txt_amount_col_value);
		txtAmountCollected.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtNoGpsFound = (TextView) findViewById(R.id.txt_no_gps_found);
		rltLayoutTripFareStats = (RelativeLayout) findViewById(R.id.rlt_layout_fare_breakdown);

		imgDriver = (ImageView) findViewById(R.id.img_driver_image);
		((ImageView) findViewById(R.id.img_holo_driver_image))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txt_trip_stats)).setTypeface(
				typefaceRegularRound, Typeface.BOLD);

		// this field id linked to the value of cancellation Fine which will be
		// shown when a trip is cancelled by a passenger
		txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
		txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);
		rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);

		rltLayoutBilledToCard.setVisibility(View.GONE);

		imgMapOverlay = (ImageView) findViewById(R.id.img_overlap_map);
		scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);
		txtEchangeValue = (TextView) findViewById(R.id.txt_echange_value);
		txtEchange = (TextView) findViewById(R.id.txt_echange);

		ibtnShare.setVisibility(View.GONE);

		// The header's right button becomes a star that opens the rating screen (see
		// setListeners).
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight
				.setImageResource(R.drawable.icon_star);
		
		txtAdditionalMinuteChargesValue = (TextView) findViewById(R.id.txt_additional_minute_charges_value);
		txtBasePackageValue = (TextView) findViewById(R.id.txt_base_package_value);
		txtServiceTypeValue = (TextView) findViewById(R.id.txt_service_type_value);
		ibtnPackageInfo = (ImageView) findViewById(R.id.ibtn_package_info);
		txtDistance = (TextView) findViewById(R.id.txt_package_distance_value);
		txtCCCharge = (TextView) findViewById(R.id.txt_cc_charges);
		txtCCChargeValue = (TextView) findViewById(R.id.txt_cc_charges_value);
		// This must come after every findViewById above, because it attaches listeners to the
		// overlay, the star buttons and the package-info view.
		setListeners();

		setMapHeight();

	}

	/**
	 * Computes 35 dp in pixels for both sides and only logs the result. For example, a density of
	 * 2.0 gives 70 px.
	 */
	private void setMapHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		float density = displaymetrics.density;
		float scaleWidth = 35.0F * density;
		float scaleHeight = 35.0F * density;
		Logger.debug("Density Scale---> " + density);
		Logger.debug("Scaled Width---> " + scaleWidth);
		Logger.debug("Scaled Height---> " + scaleHeight);
	}

	/**
	 * Wires the map overlay, the header star, both favourite stars and the package-info button.
	 */
	private void setListeners() {
		imgMapOverlay.setOnTouchListener(new MapOverlayOntTouchListener());
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setOnClickListener(new RatingButtonOnClickListener());
		ibtnDestination.setOnClickListener(new addDestinationLocationListener());
		ibtnPickup.setOnClickListener(new addSourceLocationListener());
		ibtnPackageInfo.setOnClickListener(new PackageInfoClickListener());
	}

	/**
	 * This class calls the rating screen
	 */
	private class RatingButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The rating screen needs isRental from the invoice, so taps before it loads are
			// ignored.
			if (tripInvoiceModel == null) {
				return;
			}
			Intent mRunRideIntent = new Intent(activity, RateTripActivity.class);
			mRunRideIntent.putExtra("tourId", tourId);
			mRunRideIntent.putExtra("IS_RENTAL", tripInvoiceModel.isRental());
			mRunRideIntent.putExtra("userTourId", userTourId);
			// INVOICE_FLOW tells RateTripActivity that it was opened from an invoice.
			mRunRideIntent.putExtra("INVOICE_FLOW", true);
			activity.startActivity(mRunRideIntent);

		}
	}

	/**
	 * Fits the camera to the pickup and destination points, then starts the snapshot that leads to
	 * the share dialog.
	 */
	private class ShareTripOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
			cropMapAndSave();
		}
	}

	/* This method shares the trip */
	private void startShare() {
		// The share dialog receives the converted snapshot. Its window is fetched before show, and
		// the top gravity is applied after.
		shareFromInvoiceDialog = new ShareFromInvoiceDialog(activity, bitmap);
		Window window = shareFromInvoiceDialog.getWindow();
		shareFromInvoiceDialog.show();
		window.setGravity(Gravity.TOP);
	}

	private void cropMapAndSave() {
		// The snapshot arrives asynchronously. Only inside the callback is the bitmap converted
		// and the share dialog opened.
		mapRoute.snapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				bitmap = snapshot;
				bitmap = convert(bitmap, Bitmap.Config.RGB_565);
				startShare();
			}
		});
	}

	// copies the bitmap into a new bitmap with the given config
	private Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
		// Draws the source at the origin onto a new bitmap of the same size in the given config.
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), config);
		Canvas canvas = new Canvas(convertedBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return convertedBitmap;
	}

	/**
	 * Builds the local CSV path and download URL from the tour id. For example, tour "42" becomes
	 * "42.csv" under CSV_DIR_PATH. It then starts the download, whose completion parses the file
	 * into a route.
	 */
	private void loadTripCsv() {

		String CSV_BASE_PATH = ApplicationController.CSV_DIR_PATH;
		String csvFileName = tourId + ".csv";
		String CSVlocalPath = CSV_BASE_PATH + csvFileName;

		FileDownloadModel imageModel = new FileDownloadModel();
		imageModel.setImageLocalPath(CSVlocalPath);
		imageModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.CSV_DOWNLOAD_URL + csvFileName);
		FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(
				new CSVDownloadCompleteResult(CSVlocalPath), imageModel,
				CSV_BASE_PATH, activity);
		imageLoadAsynkTask.execute(imageLoadAsynkTask);

	}

	/**
	 * Remembers where the CSV was saved, so the completion callback can read it back line by line.
	 */
	private class CSVDownloadCompleteResult implements
			FileLoadAsyncTaskListDelegate {

		private String csvLocalPath;

		public CSVDownloadCompleteResult(String path) {
			csvLocalPath = path;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String document) {

		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {
			Logger.debug("CVS Downloaded");
			ArrayList<String> csvFile = FileUtils.readFile(csvLocalPath);
			extractLocationFromFileContent(csvFile);
		}
	}

	/**
	 * Each line is read as "timestamp,latitude,longitude". For example, "1500.0,12.97,77.59"
	 * yields LatLng(12.97, 77.59). Lines with fewer than three tokens or non-numeric values throw
	 * and are skipped. Each kept point is added both to the list and to the camera bounds.
	 */
	private void extractLocationFromFileContent(ArrayList<String> csvFile) {

		ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (String locationString : csvFile) {
			try {
				StringTokenizer latLngStringTokenizer = new StringTokenizer(
						locationString, ",");
				Double dTimestamp = Double.valueOf(latLngStringTokenizer
						.nextToken());
				long timestamp = dTimestamp.longValue();
				Double lat = Double.valueOf(latLngStringTokenizer.nextToken());
				Double lng = Double.valueOf(latLngStringTokenizer.nextToken());
				LatLng latLng = new LatLng(lat, lng);
				latLngList.add(latLng);
				builder.include(latLng);
			} catch (Exception e) {

			}
		}
		drawRoute(latLngList, builder);
	}

	/**
	 * This function draws the polyline by taking all the points taken by the
	 * driver
	 * 
	 * @param latLngList
	 *            list
	 * @param builder
	 *            latlng
	 */
	private void drawRoute(ArrayList<LatLng> latLngList,
			LatLngBounds.Builder builder) {
		if (mapRoute == null) {
			// Keep on trying to draw route after 2 seconds till
			// the map fragment loads
			Handler handle = new Handler();
			handle.postDelayed(new PostMapDelayed(latLngList, builder), 2000);
		} else {
			// Clears earlier pins and lines before drawing, so repeated calls leave a single
			// route.
			mapRoute.clear();
			if (null != tripInvoiceModel) {
				// Three or more GPS points draw a red polyline, put the pickup pin on the first
				// point and the car-type pin on the last, and hide the "no GPS" message.
				if (latLngList.size() > 2) {
					PolylineOptions options = new PolylineOptions();
					options.addAll(latLngList);
					options.color(Color.RED);
					options.width(10);
					mapRoute.addPolyline(options);
					markerHasMap = new HashMap<Marker, String>();
					Marker pickUpMarker = mapRoute
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(latLngList.get(0).latitude, 
													latLngList.get(0).longitude))
											.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.user_pin))
									.draggable(false));
					markerHasMap.put(pickUpMarker, activity.getResources()
							.getString(R.string.__pickup)
							+ tripInvoiceModel.getSourceAddress());
					// A last point with a zero latitude or longitude gets no destination pin.
					if (latLngList.get(latLngList.size() - 1).longitude != 0
							&& latLngList.get(latLngList.size() - 1).latitude != 0) {
						Marker destination = mapRoute
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(
														latLngList
																.get(latLngList
																		.size() - 1).latitude,
														latLngList
																.get(latLngList
																		.size() - 1).longitude))
										.icon(BitmapDescriptorFactory
												.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
														: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
																: R.drawable.pin_vip))
										.draggable(false));
						markerHasMap.put(destination, activity.getResources()
								.getString(R.string.__destination)
								+ tripInvoiceModel.getDestinationAddress());
					}
					// for info window for Address when user taps on marker
					mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
					// Now set the bounds to LatLng list and use animate camera
					// function to move camera to particular location
					builder.include(new LatLng(latLngList.get(0).latitude,
							latLngList.get(0).longitude));
					builder.include(new LatLng(latLngList
							.get(latLngList.size() - 1).latitude, latLngList
							.get(latLngList.size() - 1).longitude));
					boundToMap(builder);
					txtNoGpsFound.setVisibility(View.GONE);
				} else if (sLat != 0.0 && sLng != 0.0 && dLat != 0.0
						&& dLng != 0.0) {
					txtNoGpsFound.setVisibility(View.VISIBLE);
					markerHasMap = new HashMap<Marker, String>();
					Marker pickUpMarker = mapRoute
							.addMarker(new MarkerOptions()
									.position(new LatLng(sLat, sLng))
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.user_pin))
									.draggable(false));
					markerHasMap.put(pickUpMarker, activity.getResources()
							.getString(R.string.__pickup)
							+ tripInvoiceModel.getSourceAddress());
					if (latLngList.get(latLngList.size() - 1).longitude != 0
							&& latLngList.get(latLngList.size() - 1).latitude != 0) {
						Marker destination = mapRoute
								.addMarker(new MarkerOptions()
										.position(new LatLng(dLat, dLng))
										.icon(BitmapDescriptorFactory
												.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
														: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
																: R.drawable.pin_vip))
										.draggable(false));
						markerHasMap.put(destination, activity.getResources()
								.getString(R.string.__destination)
								+ tripInvoiceModel.getDestinationAddress());
					}
					// for info window for Address when user taps on marker
					mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
					builder.include(new LatLng(sLat, sLng));
					builder.include(new LatLng(dLat, dLng));
					boundToMap(builder);
				}
				// This runs only when a branch above added points to the builder.
				if (latLngList.size() > 2 || (sLat != 0.0 && sLng != 0.0 && dLat != 0.0 && dLng != 0.0)) {
					boundToMap(builder);
				}
			}
		}
	}

	/**
	 * This is called when user is on map Fragment, but some error occurred
	 * while fetching gps records
	 */
	private void setMapIcons() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (mapRoute != null && sLat != 0.0 && sLng != 0.0 && dLat != 0.0 && dLng != 0.0) {
			// Earlier pins are cleared, and each marker is stored with its address once the
			// invoice has loaded.
			mapRoute.clear();
			markerHasMap = new HashMap<Marker, String>();
			Marker pickUpMarker = mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat,
					sLng)).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.user_pin))
					.draggable(false));
			if (tripInvoiceModel != null) {
				markerHasMap.put(pickUpMarker, activity.getResources()
						.getString(R.string.__pickup)
						+ tripInvoiceModel.getSourceAddress());
			}
			if (carId != null) {
				Marker destination = mapRoute.addMarker(new MarkerOptions()
						.position(new LatLng(dLat, dLng))
						.icon(BitmapDescriptorFactory
								.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
										: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
												: R.drawable.pin_vip))
						.draggable(false));
				if (tripInvoiceModel != null) {
					markerHasMap.put(destination, activity.getResources()
							.getString(R.string.__destination)
							+ tripInvoiceModel.getDestinationAddress());
				}
			}
			mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
		}
	}

	/**
	 * Moves the camera to the bounds with 40 dp of padding. Building throws if the builder has no
	 * points, and the camera update throws if the map has not been laid out yet.
	 */
	private void boundToMap(LatLngBounds.Builder builder) {
		try {
			LatLngBounds bounds = builder.build();
			mapRoute.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					(int) CommonUtils.dpTopx(40, activity)));
		} catch (Exception e) {
			// The bounds could not be applied yet, so retry after a delay
			new Handler().postDelayed(new BoundRunnable(builder), 2000);
		}
	}

	/**
	 * Holds the builder so the delayed retry can call boundToMap again.
	 */
	private class BoundRunnable implements Runnable {

		private LatLngBounds.Builder builder;

		public BoundRunnable(LatLngBounds.Builder builder) {
			this.builder = builder;
		}

		@Override
		public void run() {
			boundToMap(builder);
		}
	}

	/**
	 * Carries the route points and bounds into the delayed drawRoute call used while the map is
	 * still null.
	 */
	private class PostMapDelayed implements Runnable {

		private ArrayList<LatLng> latLngList;
		private LatLngBounds.Builder builder;

		public PostMapDelayed(ArrayList<LatLng> list, LatLngBounds.Builder builder) {
			latLngList = list;
			this.builder = builder;
		}

		@Override
		public void run() {
			drawRoute(latLngList, builder);
		}
	}

	/**
	 * Supplies the whole info window for a marker from markerHasMap. getInfoContents returns null,
	 * because the full window is built here.
	 */
	private class AddressInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private String address;

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getInfoWindow(Marker marker) {
			View v = null;
			address = markerHasMap.get(marker);
			// A marker with no stored text returns null, so no custom address window is built for
			// it.
			if (!TextUtils.isEmpty(address)) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.item_address_map, null);
				TextView txtAddress = (TextView) v
						.findViewById(R.id.txt_address);
				txtAddress.setText(address);
			}
			return v;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The share dialog is null until a share starts. Once it exists, it gets each result
		// before the base class handles it.
		if (null != shareFromInvoiceDialog) {
			shareFromInvoiceDialog.afterActivityResult(requestCode, resultCode,
					data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Lets map gestures work inside the scroll view. On down and move, the scroll view is told not
	 * to intercept, and returning false passes the event to the map beneath. On up, scrolling is
	 * allowed again and the event is consumed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private class MapOverlayOntTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				// Disable touch on transparent view
				return false;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(false);
				return true;

			case MotionEvent.ACTION_MOVE:
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				return false;

			default:
				return true;
			}
		}
	}

	/**
	 * Attached only while invoice JSON is parsed, so acknowledging a parse error closes the
	 * screen.
	 */
	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			finish();

		}

	}

	/**
	 * Decodes the downloaded image at the saved path, sampled for 200x200, into the driver image
	 * view on each progress update.
	 */
	private class DriverProfileImageResult implements FileLoadAsyncTaskListDelegate {

		private String imageLocalPath;

		public DriverProfileImageResult(String localPath) {
			imageLocalPath = localPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String document) {
			imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(
					imageLocalPath, 200, 200));
		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {

		}
	}

	/**
	 * isSource is set before the network check, so the later add or delete callback knows it was
	 * the pickup star. An existing favourite id triggers a delete. Otherwise, once the invoice has
	 * loaded, the add dialog opens with the pickup address, coordinates, an empty place id and the
	 * tour id.
	 */
	private class addSourceLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			isSource = true;
			if (!isNetworkAvailable(activity)) {
				showDialog(getString(R.string.internet_connection), "", true);
				return;
			}

			if (null != pickupLocationId && pickupLocationId.length() > 0) {
				deleteLocationsApiCall(pickupLocationId);
			} else if (tripInvoiceModel != null) {
				addLocationModel = new AddLocationModel();
				addLocationModel.setFavouriteAddress(tripInvoiceModel.getSourceAddress());
				addLocationModel.setFavouriteLatitude(sLat);
				addLocationModel.setFavouriteLongitude(sLng);
				addLocationModel.setFavouritePlaceId("");
				addLocationModel.setSource(true);
				addLocationModel.setTourId(tripInvoiceModel.getTourId());
				addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
				addUpdateLocationDialog.show();
			}
		}
	}

	/**
	 * Mirrors the pickup listener for the destination, setting isSource to false and using the
	 * destination address and coordinates.
	 */
	private class addDestinationLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			isSource = false;
			if (!isNetworkAvailable(activity)) {
				showDialog(getString(R.string.internet_connection), "", true);
				return;
			}
			if (null != destinationLocationId && destinationLocationId.length() > 0) {
				deleteLocationsApiCall(destinationLocationId);
			} else if (tripInvoiceModel != null) {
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
	
	/**
	 * Public entry that starts the add-favourite request for the given model.
	 */
	public void addLocation(AddLocationModel model) {
		AddLocationApiTask(model);
	}

	/**
	 * This method calls the AddLocationApi
	 */
	private void AddLocationApiTask(AddLocationModel model) {
		// Captures isSource now, so the result updates the star that started this request.
		AddLocationApiCallResult addLocationApiCallResult = new AddLocationApiCallResult(isSource);
		ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest
				.addLocationApiTask(activity, addLocationApiCallResult, model);
		carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
		carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
	}

	/**
	 * On a parsed reply, fills the matching star, shows the nickname and address, and stores the
	 * new favourite id so the next tap on that star deletes it. A null parse result changes
	 * nothing.
	 */
	private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

		private final boolean isSource;

		AddLocationApiCallResult(boolean isSource) {
			this.isSource = isSource;
		}

		@Override
		public void apiCallResult(String result) {
			AddLocationResponseModel responseModel = responseParser
					.getAddLocationResponseModel(result);
			if (null != responseModel) {
				if (isSource) {
					ibtnPickup.setImageResource(R.drawable.icon_star_fav);
					// The text comes from the addLocationModel field, the object the listener
					// built and passed to the dialog, not from the model argument of
					// AddLocationApiTask.
					txtTripSource.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, responseModel.getMessage(), Toast.LENGTH_LONG).show();
					pickupLocationId = responseModel.getFavouriteLocationsId();
				}else{
					ibtnDestination.setImageResource(R.drawable.icon_star_fav);
					txtTripDestination.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, responseModel.getMessage(), Toast.LENGTH_LONG).show();
					destinationLocationId = responseModel.getFavouriteLocationsId();
				}
				
			}
		}
	}

	private AddLocationModel addLocationModel;
	private AddUpdateLocationDialog addUpdateLocationDialog;

	/**
	 * Empty callback that CommonInfoDialog requires, so closing the info dialog triggers nothing
	 * here.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String status) {

		}
	}
	
	/**
	 * On a parsed reply, shows the first message, clears the stored id to "" so the next tap adds
	 * again, empties the star and restores the address text. Favourite ids become non-empty only
	 * after the invoice has loaded, so tripInvoiceModel is set here.
	 */
	private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {

		private final boolean isSource;

		deleteLocationsApiResult(boolean isSource) {
			this.isSource = isSource;
		}

		@Override
		public void apiCallResult(String result) {
			MessageModel model = responseParser.getSuccessModel(result);
			if (null != model) {
				Toast.makeText(activity, model.getMessages()[0],Toast.LENGTH_LONG).show();
				if (isSource) {
					pickupLocationId = "";
					ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
					// the favourite may have been added on this screen, without a favourite model
					txtTripSource.setText(null != tripInvoiceModel.getPickupFavouriteLocationsModel()
							? Html.fromHtml(tripInvoiceModel
									.getPickupFavouriteLocationsModel()
									.getFavouriteAddress())
							: tripInvoiceModel.getSourceAddress());
				} else {
					destinationLocationId = "";
					ibtnDestination
							.setImageResource(R.drawable.img_fav_star_empty);
					txtTripDestination.setText(null != tripInvoiceModel.getDestinationFavouriteLocationsModel()
							? Html.fromHtml(tripInvoiceModel
									.getDestinationFavouriteLocationsModel()
									.getFavouriteAddress())
							: tripInvoiceModel.getDestinationAddress());
				}
			}
		}
	}
	
	/**
	 * The result delegate is created with the current isSource, tying the reply to the star that
	 * was tapped.
	 */
	private void deleteLocationsApiCall(String locationId) {
		ApiCallAsyncTask apiTask = AsyncTaskForRequest
				.removeLocationsApiTask(activity, locationId, new deleteLocationsApiResult(isSource));
		apiTask.execute(apiTask);
	}
	
	/**
	 * Callers pass an empty title. Cancelability is applied after show.
	 */
	private void showDialog(String dialogMessage, String title, boolean isCancelable) {
		CommonInfoDialog dialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
				dialogMessage, title, new DialogDelegate());
		dialog.show();
		dialog.setCancelable(isCancelable);
	}
	
	private class PackageInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Package details come from the invoice, so taps before it loads are ignored.
			if (tripInvoiceModel != null) {
				showPackageInfo();
			}
		}
	}

	/**
	 * Copies the invoice's rental package values into a RentalPackageDetailModel as strings, wraps
	 * it in a response model, and shows it in PackageInfoDialog. setCancelable(false) stops the
	 * back key from dismissing it.
	 */
	public void showPackageInfo() {
		RentalPackageDetailModel rentalDetails = new RentalPackageDetailModel();
		RentalPackageDetailResponseModel responseModel = new RentalPackageDetailResponseModel();
		
		rentalDetails.setRentalAdditionalKilometerCharges(tripInvoiceModel.getRentalAdditionalKilometerCharges()+"");
		rentalDetails.setRentalAdditionalMinuteCharges(tripInvoiceModel.getRentalAdditionalMinuteCharges()+"");
		rentalDetails.setRentalHours(tripInvoiceModel.getRentalHours()+"");
		rentalDetails.setRentalKilometer(tripInvoiceModel.getRentalKilometer()+"");
		rentalDetails.setRentalCharges(tripInvoiceModel.getRentalCharges()+"");
		rentalDetails.setCarTypeId(tripInvoiceModel.getCarTypeId()+"");
		
		responseModel.setRentalFareDetails(rentalDetails);
		PackageInfoDialog rentalPackageInfoDialog = new PackageInfoDialog(activity, responseModel);
		rentalPackageInfoDialog.show();		
		rentalPackageInfoDialog.setCancelable(false);
	}
}
