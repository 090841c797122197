/*
 * Shows the invoice for one rental booking and draws its route on a map. onCreate looks for a
 * "tourId" extra and, if present, requests the invoice; TripInvoiceApiCallResult parses the reply
 * into tripInvoiceModel, copies ids, status, time and coordinates into fields, fills the views
 * through setDataInFields and places pickup and destination pins. It then downloads a per-trip CSV
 * of GPS points, which extractLocationFromFileContent turns into a list that drawRoute renders as
 * a polyline, with boundToMap fitting the camera. The rating, favourite-star and package-info
 * click handlers each do nothing until tripInvoiceModel is set, and the shared isSource flag tells
 * the favourite add/delete result handlers which address to update.
 */
package com.talleren.passenger;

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
import com.talleren.R;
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

public class RentalBookingHistoryInvoiceActivity extends AbstractFragmentActivity {

	/**
	 * Taken from SupportMapFragment.getMap(), which can be null while the map is not ready;
	 * drawRoute polls until it is set, and setMapIcons skips drawing when it is null.
	 */
	private GoogleMap mapRoute;
	private TextView txtTripId, txtDriverName, txtTripStats, txtTripDate, txtTripSource, txtTripDestination, txtTripDistanceValue, txtTripDurationValue, txtPromoCode, txtCredits, txtTotal, txtPromoCodeValue, txtCreditsValue, txtTotalValue, txtNoGpsFound, txtCashStatus, txtTripTotalFareValue, txtAdditionalKmChargesValue, txtBillToCardValue, txtTotalFare, txtAmountCollected, txtEchange, txtEchangeValue, txtAdditionalMinuteChargesValue, txtBasePackageValue, txtServiceTypeValue, txtCarTypeValue, txtDistance;
	private ImageButton ibtnPickup, ibtnDestination;
	private ImageView imgDriver, imgMapOverlay, ibtnPackageInfo;
	private RelativeLayout rltLayoutTripFareStats, rltFareBreakdown, rltLayoutBilledToCard;
	private Activity activity;
	/**
	 * RGB_565 copy of the map snapshot that is handed to ShareFromInvoiceDialog.
	 */
	private Bitmap bitmap;

	/**
	 * pickupLocationId and destinationLocationId hold the favourite-location ids of the two
	 * addresses; null or "" means the address is not a favourite, so the next star tap adds it
	 * instead of deleting it.
	 */
	private String tourId, userTourId, tripStatus, pickupLocationId, destinationLocationId;
	private Long tripDateTime;
	/**
	 * Coordinates come from the invoice response; a zero in any of the four makes setMapIcons and
	 * the drawRoute fallback skip drawing the pins.
	 */
	private double sLat, sLng, dLat, dLng, totalFare, minimumFare;
	private boolean isDriverFav = false;
	/**
	 * "1", "2" or "3" selects both the car type label and the destination pin icon; it stays "0"
	 * until a response is parsed.
	 */
	private String carId = "0";
	private ShareFromInvoiceDialog shareFromInvoiceDialog;
	private TextView txtCancellationFine, txtCancellationFineValue;

	private ScrollView scrInvoiceScreen;
	TripInvoiceModel tripInvoiceModel;
	ApiCallAsyncTask apiCallAsyncTask;
	/**
	 * Maps each drawn marker to its info-window text; it is rebuilt every time markers are drawn
	 * and is read by AddressInfoWindowAdapter.
	 */
	private HashMap<Marker, String> markerHasMap;
	private AddUpdateLocationDialog addUpdateLocationDialog;
	private AddLocationModel addLocationModel;
	/**
	 * Set by the star click listeners just before they start an add or delete request, and read by
	 * both result handlers to choose pickup or destination; a single flag means a result is
	 * applied to whichever side was tapped last.
	 */
	private boolean isSource;
	private NumberFormat formatter;
	/**
	 * Amount collected minus cash to be collected; the change row is shown only when this is
	 * positive.
	 */
	private double eChange;
	private TextView txtCCCharge, txtCCChargeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rental_my_booking_invoice);
		activity = this;
		formatter = ApplicationController.getNumberFormatter();
		initUI();
		setStatusBar();
		setHeaderTypeface();

		if (getIntent().hasExtra("tourId")) {
			this.tourId = getIntent().getStringExtra("tourId");
			callTripInvoiceApi();
		}

	}

	/**
	 * Reads the trip fields straight from intent extras; Long.parseLong throws
	 * NumberFormatException if "tripDateTime" is missing or not numeric.
	 */
	private void getValueFromBundle() {
		this.tourId = getIntent().getStringExtra("tourId");
		this.userTourId = getIntent().getStringExtra("userTourId");
		this.tripStatus = getIntent().getStringExtra("trip_status");
		this.tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
		this.sLat = getIntent().getDoubleExtra("S_LAT", 0);
		this.sLng = getIntent().getDoubleExtra("S_LNG", 0);
		this.dLat = getIntent().getDoubleExtra("D_LAT", 0);
		this.dLng = getIntent().getDoubleExtra("D_LNG", 0);
	}

	private void callTripInvoiceApi() {
		TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
		// The task is kept in apiCallAsyncTask; the delegate receives the raw JSON string once the
		// request completes.
		apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(this.tourId, this.activity, tripInvoiceApiCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			// The error listener is installed only for this parse, so the OK button of an API
			// error dialog closes the screen, and it is cleared afterwards so that later parses
			// through responseParser do not finish the activity.
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			tripInvoiceModel = responseParser.getTripInvoiceModel(json);
			responseParser.setAlertDialogListener(null);

			// A null model leaves every field at its layout default and starts no CSV download.
			if (tripInvoiceModel != null) {
				tourId = tripInvoiceModel.getTourId();
				userTourId = "" + tripInvoiceModel.getUserTourId();
				tripStatus = tripInvoiceModel.getStatus();
				tripDateTime = tripInvoiceModel.getDateTime();
				sLat = tripInvoiceModel.getSourceLatitude();
				sLng = tripInvoiceModel.getSourceLongitude();
				dLat = tripInvoiceModel.getDestinationLatitude();
				dLng = tripInvoiceModel.getDestinationLongitude();

				// Any car type id other than "1" or "2" is shown as VIP with carId "3".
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

				// Pins are placed from the response coordinates right away, before the route CSV
				// arrives.
				setMapIcons();

				Logger.debug("invoicejson" + json);
				// The raw JSON is passed to TripInvoiceModel.updateInvoice keyed by tourId.
				TripInvoiceModel.updateInvoice(tourId, json);
				totalFare = tripInvoiceModel.getTotal();
				minimumFare = tripInvoiceModel.getMinimumFare();
				setDataInFields(tripInvoiceModel);
				setMapIcons();
				// Started last because drawRoute reads tripInvoiceModel, the coordinates and
				// carId, which are all set above.
				loadTripCsv();
			}
		}
	}

	/**
	 * Parses the car type list cached in appPreferenceManager and copies the discount of the entry
	 * whose id matches carId; with several matches the last one wins, and with none discount keeps
	 * its previous value.
	 */
	private void getCarDetails(String carId) {

		String carTypeData = appPreferenceManager.getCarTypeData();
		Logger.debug(carTypeData);
		ArrayList<FareDetailModel> carDetailList = responseParser.getCarTypeList(carTypeData);
		if (carDetailList != null) {
			if (carDetailList != null && (carDetailList.size() != 0))
				for (FareDetailModel cars : carDetailList) {
					if (cars.getCarTypeId().equalsIgnoreCase("" + carId)) {
						this.discount = cars.getDiscount();

					}
				}
		}
	}

	private double discount;

	/**
	 * Fills every invoice view from one parsed model; it expects userTourId, tripDateTime and
	 * tripStatus to be set already, which the result handler does before calling it.
	 */
	private void setDataInFields(TripInvoiceModel tripModel) {
		final String rentalHours = tripModel.getRentalHours();
		final String rentalKM = tripModel.getRentalKilometer();

		getCarDetails(tripModel.getCarTypeId());
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator('.');
		// Two-digit integer format with US symbols and no fraction: 5 shows as "05", 123.6 as
		// "124", and 2.5 as "2" because DecimalFormat rounds half-even.
		DecimalFormat newFormat = new DecimalFormat("00", symbols);

		// Repeats the car-type mapping so carId and the label are also right when this method is
		// called with a different model.
		if (tripModel.getCarTypeId().equalsIgnoreCase("1")) {
			txtCarTypeValue.setText(activity.getResources().getString(R.string.taxi));
			carId = "1";
		} else if (tripModel.getCarTypeId().equalsIgnoreCase("2")) {
			txtCarTypeValue.setText(activity.getResources().getString(R.string.classic));
			carId = "2";
		} else {
			txtCarTypeValue.setText(activity.getResources().getString(R.string.vip));
			carId = "3";
		}

		txtTripSource.setText(tripModel.getSourceAddress());
		txtTripDestination.setText(tripModel.getDestinationAddress());

		// A favourite replaces the plain address with a bold nickname line above the favourite
		// address, and storing its id makes the next star tap delete the favourite.
		if (tripModel.getDestinationFavouriteLocationsModel() != null) {
			ibtnDestination.setImageResource(R.drawable.icon_star_fav);
			destinationLocationId = tripModel.getDestinationFavouriteLocationsModel().getFavouriteLocationsId();

			txtTripDestination.setText(Html.fromHtml("<B>" + tripModel.getDestinationFavouriteLocationsModel().getFavouriteNickname() + "</B><br>"
					+ tripModel.getDestinationFavouriteLocationsModel().getFavouriteAddress()));
		}

		if (tripModel.getPickupFavouriteLocationsModel() != null) {
			ibtnPickup.setImageResource(R.drawable.icon_star_fav);
			pickupLocationId = tripModel.getPickupFavouriteLocationsModel().getFavouriteLocationsId();

			txtTripSource.setText(Html.fromHtml("<B>" + tripModel.getPickupFavouriteLocationsModel().getFavouriteNickname() + "</B><br>"
					+ tripModel.getPickupFavouriteLocationsModel().getFavouriteAddress()));
		}

		txtTripDate.setText(DateUtils.getInstance().getDateFromLong(tripDateTime, "dd-MM-yyyy, hh:mm aa"));
		// userTourId must parse as an int; "7" is shown as the trip-id text followed by "07".
		txtTripId.setText(getResources().getString(R.string.trip_id_msg) + newFormat.format(Integer.parseInt(userTourId)));
		txtDriverName.setText(tripModel.getFirstName() + " " + tripModel.getLastName());

		// The same view is set again further down with the additional-kilometre charges, so that
		// later value is the one displayed.
		txtAdditionalKmChargesValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getWaitingCharges()));

		txtCashStatus.setVisibility(View.GONE);

		if (tripModel.isCallCenterBooking()) {
			txtCCCharge.setVisibility(View.VISIBLE);
			txtCCChargeValue.setVisibility(View.VISIBLE);
			txtCCChargeValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getCallCenterSurcharge()));
		} else {
			txtCCCharge.setVisibility(View.GONE);
			txtCCChargeValue.setVisibility(View.GONE);
		}

		// If the distance string is missing or not a number the view keeps its layout text; 3.456
		// shows as "03.46" followed by the km unit.
		try {
			double tripDistance = Double.parseDouble(tripModel.getDistance());
			txtTripDistanceValue.setText(formatFigureToTwoPlaces(tripDistance) + " " + getString(R.string.km));
		} catch (Exception e) {
		}

		// Parsed outside any try, so the rental charge string has to be numeric for the rest of
		// the view filling to run.
		double rentalPackageCharges = Double.parseDouble((tripModel.getRentalCharges()));

		txtAmountCollected.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getAmountCollected()));
		txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(rentalPackageCharges));
		txtPromoCodeValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getPromoDiscount()));
		txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getUsedCredits()));
		txtTripDurationValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripModel.getDuration()));
		txtAdditionalKmChargesValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getAdditionalKilometerCharges()));
		txtAdditionalMinuteChargesValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getAdditionalMinuteCharges()));

		// Both payment types show the same charges value as the total.
		if (tripModel.getPaymentType() == 0) {
			txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(Double.parseDouble(tripModel.getCharges())));
		} else {
			txtTotalValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(Double.parseDouble(tripModel.getCharges())));
		}

		if (tripModel.isRental()) {
			txtServiceTypeValue.setText(activity.getString(R.string.package_rental));
		} else {
			txtServiceTypeValue.setText(activity.getString(R.string.pick_n_drop));
		}

		// The base package and package distance rows are filled only when both rental hours and
		// rental kilometres are non-empty.
		if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
			txtBasePackageValue.setText(DateUtils.calculateRentalDuration(rentalHours, activity));
			txtDistance.setText(String.format(activity.getString(R.string.format_hours_km), rentalKM));
		}

		// Status is matched case-insensitively; for these two cancellation outcomes the fare
		// breakdown is hidden and the fine is shown instead.
		if (tripStatus.equalsIgnoreCase("cancelled by passenger") || tripStatus.equalsIgnoreCase("passenger unavailable")) {
			rltFareBreakdown.setVisibility(View.GONE);

			txtCancellationFine.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setVisibility(View.VISIBLE);
			txtPromoCode.setVisibility(View.GONE);
			txtPromoCodeValue.setVisibility(View.GONE);
			txtTripTotalFareValue.setVisibility(View.GONE);

			txtTotalFare.setVisibility(View.GONE);

			txtCancellationFineValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getFine()));

			// Sets the text of a view hidden a few steps above, so it only matters if that view is
			// made visible again.
			txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getMinimumFare()));

			// The billed-to-card value is written here, but its row is hidden in initUI.
			txtBillToCardValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(tripModel.getFine()));
			if (tripStatus.equalsIgnoreCase("cancelled by passenger")) {
				txtTripStats.setText(activity.getResources().getString(R.string.you_cancelled_trip_msg));
			} else {
				txtTripStats.setText(activity.getResources().getString(R.string.charges_dueto_absence));
			}
			txtTripStats.setTextColor(Color.BLACK);
			rltLayoutTripFareStats.setVisibility(View.GONE);
		}

		// Example: 50 collected against 42.3 to be collected gives 7.7, which shows as the
		// currency name followed by "08".
		eChange = tripModel.getAmountCollected() - tripModel.getCashToBeCollected();
		if (eChange > 0) {
			txtEchange.setVisibility(View.VISIBLE);
			txtEchangeValue.setVisibility(View.VISIBLE);
			txtEchangeValue.setText(activity.getResources().getString(R.string.currency_name) + newFormat.format(eChange));
		}
		// The photo URL is the server base IP, then the project name, then the relative photo path
		// from the response.
		loadDriverImage(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + tripModel.getPhotoUrl());
	}

	@Override
	public String formatFigureToTwoPlaces(double distance) {
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00.00", symbols);
		return myFormatter.format(distance);
	}

	/**
	 * Same two-digit integer format as in setDataInFields: 7.4 becomes "07".
	 */
	public String formatFigure(double distance) {
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator('.');

		DecimalFormat myFormatter = new DecimalFormat("00", symbols);
		return myFormatter.format(distance);
	}

	private void loadDriverImage(final String imageUrl) {
		// A null or empty URL leaves the layout image in place; otherwise Picasso shows the
		// profile placeholder until the download finishes.
		if (imageUrl == null || imageUrl.equals("")) {
			return;
		}
		String fileName = imageUrl;
		Picasso.with(activity).load(fileName).placeholder(R.drawable.icon_profile).into(imgDriver);
	}

	private String getDirectory() {
		// Prefers the external cache directory and falls back to the internal cache when external
		// storage is unavailable.
		return getExternalCacheDir() == null ? getCacheDir() + "driver_profile" : getExternalCacheDir() + "driver_profile";
	}

	@Override
	public void initUI() {
		// Runs before any of the inherited header views (txtHeader, ibtnRight, ibtnShare,
		// ibtnLocation) are touched below.
		super.initUI();
		// getMap() can return null before the map is ready, which is why mapRoute is null-checked
		// wherever it is used.
		mapRoute = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		txtNotificationCount.setVisibility(View.GONE);
		txtHeader.setText(getResources().getString(R.string.header_booking_invoice));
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
		((ImageView) findViewById(R.id.img_holo_driver_image)).setVisibility(View.VISIBLE);
		txtTripStats.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
		txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);
		rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
		// Hidden from the start; nothing in this activity makes it visible again.
		rltLayoutBilledToCard.setVisibility(View.GONE);
		imgMapOverlay = (ImageView) findViewById(R.id.img_overlap_map);
		scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);
		txtEchangeValue = (TextView) findViewById(R.id.txt_echange_value);
		txtEchange = (TextView) findViewById(R.id.txt_echange);
		// The header share button is hidden, and the right-hand button, showing a star, opens the
		// rating screen.
		ibtnShare.setVisibility(View.GONE);
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setImageResource(R.drawable.icon_star);
		txtAdditionalMinuteChargesValue = (TextView) findViewById(R.id.txt_additional_minute_charges_value);
		txtBasePackageValue = (TextView) findViewById(R.id.txt_base_package_value);
		txtServiceTypeValue = (TextView) findViewById(R.id.txt_service_type_value);
		ibtnPackageInfo = (ImageView) findViewById(R.id.ibtn_package_info);

		txtDistance = (TextView) findViewById(R.id.txt_package_distance_value);
		txtCCCharge = (TextView) findViewById(R.id.txt_cc_charges);
		txtCCChargeValue = (TextView) findViewById(R.id.txt_cc_charges_value);
		// Listeners are attached only after every view they touch has been found.
		setListeners();
		setMapHeight();
	}

	/**
	 * Only converts 35 dp to pixels and logs the result, for example 70 px at density 2.0; no
	 * layout size is changed.
	 */
	private void setMapHeight() {
		final DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		final float scale = dm.density;
		final float scaledWidth = 35.0f * scale;
		final float scaledHeight = 35.0f * scale;

		Logger.debug("Density Scale---> " + scale);
		Logger.debug("Scaled Width---> " + scaledWidth);
		Logger.debug("Scaled Height---> " + scaledHeight);
	}

	private void setListeners() {
		// The transparent overlay above the map receives touches first so it can stop the scroll
		// view from stealing map drags.
		imgMapOverlay.setOnTouchListener(new MapOverlayOntTouchListener());
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setOnClickListener(new RatingButtonOnClickListener());
		ibtnDestination.setOnClickListener(new addDestinationLocationListener());
		ibtnPickup.setOnClickListener(new addSourceLocationListener());
		ibtnPackageInfo.setOnClickListener(new PackageInfoClickListener());
	}

	/**
	 * Stops the scroll view from intercepting touches while the map is being dragged.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private class MapOverlayOntTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// DOWN and MOVE block interception and return false so the event still reaches the map
			// below; UP allows interception again and consumes the event.
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
					return false;
				case MotionEvent.ACTION_UP:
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
	 * @class RatingButtonOnClickListener - OnClickListener implementation for Rating Button
	 */
	private class RatingButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Ignored until the invoice has loaded, because the extras below come from it.
			if (tripInvoiceModel == null) {
				return;
			}
			Intent intent = new Intent(activity, RateTripActivity.class);
			intent.putExtra("tourId", tourId);
			intent.putExtra("IS_RENTAL", tripInvoiceModel.isRental());
			intent.putExtra("userTourId", userTourId);
			// Passes tourId, userTourId, the rental flag and an invoice-flow marker to
			// RateTripActivity.
			intent.putExtra("INVOICE_FLOW", true);
			startActivity(intent);
		}

	}

	private class ShareTripOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Fits the camera to pickup and destination before taking the snapshot that is shared.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
			cropMapAndSave();
		}
	}

	private void startShare() {
		// The snapshot bitmap is handed to the dialog; gravity is set on its window after show().
		shareFromInvoiceDialog = new ShareFromInvoiceDialog(activity, bitmap);
		Window window = shareFromInvoiceDialog.getWindow();
		shareFromInvoiceDialog.show();
		window.setGravity(Gravity.TOP);

	}

	private void cropMapAndSave() {
		// The snapshot arrives asynchronously, so the share dialog is opened from inside the
		// callback.
		mapRoute.snapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				bitmap = snapshot;
				bitmap = convert(bitmap, Bitmap.Config.RGB_565);
				startShare();

			}
		});
	}

	/**
	 * Draws the source bitmap onto a new bitmap of the given config and size; with RGB_565 the
	 * copy has no alpha channel.
	 */
	private Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
		Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas canvas = new Canvas(convertedBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return convertedBitmap;

	}

	private void loadTripCsv() {
		// Local path is CSV_DIR_PATH plus "<tourId>.csv" and the URL is the server IP plus
		// CSV_DOWNLOAD_URL plus the same name; tourId "123" gives "123.csv".
		String csvlocalPath = ApplicationController.CSV_DIR_PATH;
		String fileName = tourId + ".csv";
		csvlocalPath += fileName;
		FileDownloadModel fileDownloadModel = new FileDownloadModel();
		fileDownloadModel.setImageLocalPath(csvlocalPath);
		fileDownloadModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + fileName);
		FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(new CSVDownloadCompleteResult(csvlocalPath), fileDownloadModel, ApplicationController.CSV_DIR_PATH, activity);
		imageLoadAsynkTask.execute(imageLoadAsynkTask);
	}

	/**
	 * Keeps the local path because the completion callback carries no arguments.
	 */
	private class CSVDownloadCompleteResult implements FileLoadAsyncTaskListDelegate {
		private String csvLocalPath;

		public CSVDownloadCompleteResult(String csvLocalPath) {
			this.csvLocalPath = csvLocalPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String imageLocalPath) {
		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {
			Logger.debug("CVS Downloaded");
			// Reads the downloaded file line by line and hands the lines on to be parsed into map
			// points.
			ArrayList<String> csvFile = FileUtils.readFile(csvLocalPath);
			extractLocationFromFileContent(csvFile);
		}
	}

	/**
	 * Parses the CSV lines into points and a bounds builder that covers them, then hands both to
	 * drawRoute.
	 */
	private void extractLocationFromFileContent(ArrayList<String> csvFile) {
		Double lat, lon;
		ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
		LatLng latLng;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		StringTokenizer latLngStringTokenizer;

		// Each line: timestamp,latitude,longitude
		for (String line : csvFile) {
			try {
				latLngStringTokenizer = new StringTokenizer(line, ",");
				// The timestamp is parsed and discarded, so a line whose first field is not
				// numeric is skipped.
				Double.valueOf(latLngStringTokenizer.nextToken()).longValue();
				lat = Double.valueOf(latLngStringTokenizer.nextToken());
				lon = Double.valueOf(latLngStringTokenizer.nextToken());
				latLng = new LatLng(lat, lon);
				latLngList.add(latLng);
				builder.include(latLng);
			} catch (Exception e) {
			}
		}

		drawRoute(latLngList, builder);
	}

	/**
	 * Draws either the recorded route or, if there are too few points, the response pins, and fits
	 * the camera to whichever was drawn.
	 */
	private void drawRoute(ArrayList<LatLng> latLngList, LatLngBounds.Builder builder) {
		
		if (mapRoute == null) {
			// With no map yet, the same list and builder are retried every two seconds until
			// mapRoute is set.
			new Handler().postDelayed(new PostMapDelayed(latLngList, builder), 2000);
			return;
		} else {

			// Clearing removes the pins placed earlier by setMapIcons before the route is drawn.
			mapRoute.clear();
			// Without a loaded invoice the map stays cleared, because the pin labels read
			// addresses from tripInvoiceModel.
			if(tripInvoiceModel!=null){
			// At least three points are needed for the polyline; with fewer the pickup and
			// destination from the response are used instead.
			if (latLngList.size() > 2) {
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.addAll(latLngList);
				polylineOptions.color(Color.RED);
				polylineOptions.width(10);
				mapRoute.addPolyline(polylineOptions);

				markerHasMap = new HashMap<Marker, String>();

				final Marker pickupMarker=mapRoute.addMarker(new MarkerOptions().position(new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude)).icon(BitmapDescriptorFactory
						.fromResource(R.drawable.user_pin)).draggable(false));
				markerHasMap.put(pickupMarker, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
				
				// The destination pin is placed on the last recorded point only if that point is
				// not at zero latitude and longitude.
				if(latLngList.get(latLngList.size() - 1).longitude!=0.0 && latLngList.get(latLngList.size() - 1).latitude!=0.0){
						final Marker destinationMarker = mapRoute.addMarker(new MarkerOptions().position(new LatLng(latLngList.get(latLngList.size() - 1).latitude, latLngList.get(latLngList.size() - 1).longitude)).icon(BitmapDescriptorFactory
								.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));
		
						markerHasMap.put(destinationMarker, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
				}
				mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

				// The first and last points are already in the builder, so including them again
				// leaves the bounds unchanged.
				builder.include(new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude));
				builder.include(new LatLng(latLngList.get(latLngList.size() - 1).latitude, latLngList.get(latLngList.size() - 1).longitude));
				boundToMap(builder);
				txtNoGpsFound.setVisibility(View.GONE);
			} else if (sLat != 0 && sLng != 0 && dLat != 0 && dLng != 0) {
				txtNoGpsFound.setVisibility(View.VISIBLE);
				markerHasMap = new HashMap<Marker, String>();
				
				final Marker pickupMarker=mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat , sLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
				markerHasMap.put(pickupMarker, activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());
				// An empty list, or a last point with non-zero coordinates, allows the destination
				// pin.
				if(latLngList.isEmpty() || (latLngList.get(latLngList.size() - 1).longitude!=0.0 && latLngList.get(latLngList.size() - 1).latitude!=0.0)){
					final Marker destinationMarker=mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng)).icon(BitmapDescriptorFactory
							.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));
					markerHasMap.put(destinationMarker, activity.getResources().getString(R.string.__destination) + tripInvoiceModel.getDestinationAddress());
				}
				mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

				builder.include(new LatLng(sLat, sLng));
				builder.include(new LatLng(dLat, dLng));
				boundToMap(builder);
			}
			// Fits the camera again whenever either branch drew something.
			if (latLngList.size() > 2 || (sLat != 0 && sLng != 0 && dLat != 0 && dLng != 0)) {
				boundToMap(builder);
			}
		}
	}
	}
	/**
	 * Places the pickup pin and a car-type destination pin from the response coordinates; the
	 * marker map is reset but left empty, so these pins get no custom info window.
	 */
	private void setMapIcons() {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (mapRoute != null && sLat != 0 && sLng != 0 && dLat != 0 && dLng != 0) {
			markerHasMap = new HashMap<Marker, String>();

			mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));

			if (carId != null) {
				mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng)).icon(BitmapDescriptorFactory
						.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)).draggable(false));
			}
			mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
		}
	}

	/**
	 * Builds the bounds and animates the camera with 40 dp padding; if that throws, for instance
	 * because the map view has not been laid out yet, it retries with the same builder after two
	 * seconds.
	 */
	private void boundToMap(LatLngBounds.Builder builder) {
		try {
			LatLngBounds bounds = builder.build();
			mapRoute.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) CommonUtils.dpTopx(40, activity)));
		} catch (Exception e) {
			new Handler().postDelayed(new BoundRunnable(builder), 2000);
		}
	}

	/**
	 * Looks up a marker's text in markerHasMap and inflates item_address_map to show it.
	 */
	private class AddressInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		private String address;

		@SuppressLint("InflateParams")
		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null for markers without text leaves the window to getInfoContents, which
			// also returns null.
			View view = null;
			address = markerHasMap.get(marker);
			if (!TextUtils.isEmpty(address)) {
				view = getLayoutInflater().inflate(R.layout.item_address_map, null);
				TextView txtAddress = (TextView) view.findViewById(R.id.txt_address);
				txtAddress.setText(address);
			}
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Forwards results to the share dialog, when one has been created, before the default
		// handling.
		if (shareFromInvoiceDialog != null)
			shareFromInvoiceDialog.afterActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Delayed retry for boundToMap, holding the same builder.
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
	 * Delayed retry for drawRoute, holding the same point list and builder.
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
			drawRoute(latLngList, builder);
		}
	}

	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			// Closes the invoice screen when the user acknowledges an API error.
			finish();
		}
	}

	/**
	 * Toggles the destination favourite: a stored id sends a delete request, otherwise
	 * AddUpdateLocationDialog is opened prefilled with the destination address and coordinates.
	 */
	private class addDestinationLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (tripInvoiceModel == null) {
				return;
			}
			// Set before the network check so the result handlers know this tap concerned the
			// destination.
			isSource = false;

			if (!isNetworkAvailable(activity)) {
				showDialog(getString(R.string.internet_connection), "", true);
			} else {

				if (destinationLocationId != null && destinationLocationId.length() > 0) {
					deleteLocationsApiCall(destinationLocationId);
				} else {
					addLocationModel = new AddLocationModel();
					addLocationModel.setFavouriteAddress(tripInvoiceModel.getDestinationAddress());
					addLocationModel.setFavouriteLatitude(dLat);
					addLocationModel.setFavouriteLongitude(dLng);
					// No place id is available from the invoice, so an empty one is sent.
					addLocationModel.setFavouritePlaceId("");
					addLocationModel.setSource(false);
					addLocationModel.setTourId(tripInvoiceModel.getTourId());
					addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
					addUpdateLocationDialog.show();
				}
			}
		}
	}

	/**
	 * Same toggle for the pickup address, using the source coordinates.
	 */
	private class addSourceLocationListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (tripInvoiceModel == null) {
				return;
			}
			isSource = true;

			if (!isNetworkAvailable(activity)) {
				showDialog(getString(R.string.internet_connection), "", true);
			} else {

				if (pickupLocationId != null && pickupLocationId.length() > 0) {
					deleteLocationsApiCall(pickupLocationId);
				} else {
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
	}

	/**
	 * Opens the package dialog only after the invoice has loaded, since showPackageInfo reads
	 * tripInvoiceModel.
	 */
	private class PackageInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (tripInvoiceModel != null) {
				showPackageInfo();
			}
		}
	}

	/**
	 * On success shows the saved nickname and address from addLocationModel, and stores the new id
	 * so the next tap on that star deletes it.
	 */
	private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
		public AddLocationApiCallResult() {
		}

		@Override
		public void apiCallResult(String json) {
			// parsing logic of json result
			AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
			if (addLocationResponseModel != null) {
				if (isSource) {
					ibtnPickup.setImageResource(R.drawable.icon_star_fav);
					txtTripSource.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
					pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
				} else {
					ibtnDestination.setImageResource(R.drawable.icon_star_fav);
					txtTripDestination.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname() + "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
					destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
				}

			}
		}
	}

	/**
	 * On success shows the first server message, clears the stored id so the next tap adds again,
	 * and swaps in the empty star.
	 */
	private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
		public deleteLocationsApiResult() {
		}

		@Override
		public void apiCallResult(String json) {
			// parsing logic of json result
			MessageModel messageModel = responseParser.getSuccessModel(json);
			if (messageModel != null) {
				Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
				if (isSource) {
					pickupLocationId = "";
					ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
					// A favourite added on this screen has no favourite model in the invoice
					String pickupAddress = tripInvoiceModel.getPickupFavouriteLocationsModel() != null
							? tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress() : tripInvoiceModel.getSourceAddress();
					txtTripSource.setText(Html.fromHtml(pickupAddress));

				} else {
					destinationLocationId = "";
					ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
					String destinationAddress = tripInvoiceModel.getDestinationFavouriteLocationsModel() != null
							? tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteAddress() : tripInvoiceModel.getDestinationAddress();
					txtTripDestination.setText(Html.fromHtml(destinationAddress));
				}
			}
		}
	}

	/**
	 * Public entry point that forwards a filled AddLocationModel to the add request.
	 */
	public void addLocation(AddLocationModel addLocationModel) {
		AddLocationApiTask(addLocationModel);
	}

	private void AddLocationApiTask(AddLocationModel addLocationModel) {

		AddLocationApiCallResult addLocationApiCallResult = new AddLocationApiCallResult();

		ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, addLocationApiCallResult, addLocationModel);
		// The add request shows a progress message while it runs.
		carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
		carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
	}

	private void deleteLocationsApiCall(String locationId) {
		deleteLocationsApiResult deleteLocationsApiResult = new deleteLocationsApiResult();
		// The delete result reads isSource to decide which address row to reset.
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, locationId, deleteLocationsApiResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private void showDialog(String message, String title, boolean backgroundDim) {
		// The third argument is passed to setCancelable, so true lets the dialog be dismissed
		// without pressing OK.
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, title, new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(backgroundDim);
	}

	/**
	 * Callback for CommonInfoDialog; messages from it are ignored.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {

		}

	}

	/**
	 * Copies the rental fields of the loaded invoice into string form for PackageInfoDialog, which
	 * cannot be dismissed without its own controls.
	 */
	public void showPackageInfo() {
		RentalPackageDetailModel rentalPackageDetailModel = new RentalPackageDetailModel();
		RentalPackageDetailResponseModel rentalPackageDetailResponseModel = new RentalPackageDetailResponseModel();
		rentalPackageDetailModel.setRentalAdditionalKilometerCharges("" + tripInvoiceModel.getRentalAdditionalKilometerCharges());
		rentalPackageDetailModel.setRentalAdditionalMinuteCharges("" + tripInvoiceModel.getRentalAdditionalMinuteCharges());
		rentalPackageDetailModel.setRentalHours("" + tripInvoiceModel.getRentalHours());
		rentalPackageDetailModel.setRentalKilometer("" + tripInvoiceModel.getRentalKilometer());
		rentalPackageDetailModel.setRentalCharges("" + tripInvoiceModel.getRentalCharges());
		rentalPackageDetailModel.setCarTypeId("" + tripInvoiceModel.getCarTypeId());
		rentalPackageDetailResponseModel.setRentalFareDetails(rentalPackageDetailModel);
		PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, rentalPackageDetailResponseModel);
		packageInfoDialog.show();
		packageInfoDialog.setCancelable(false);
	}
}
