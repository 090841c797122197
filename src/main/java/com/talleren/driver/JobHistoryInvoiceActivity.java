/*
 * Shows a driver's invoice for one past trip: the passenger, car and service type, fares,
 * cancellation fine, change owed and a map of the trip. onCreate reads trip identifiers and
 * pickup/drop coordinates from the launching Intent. It then gets the invoice JSON from the Intent
 * (offline), from a per-trip cache or from an asynchronous API call, and TripInvoiceApiCallResult
 * parses it into tripInvoiceModel, caches it and fills the views. The map code shares carId,
 * markerHasMap and tripInvoiceModel: setMapIcons pins the Intent coordinates, while drawRoute
 * draws a red polyline from parsed CSV track rows and falls back to those pins when there are too
 * few points. Route drawing and camera fitting retry on two-second Handler posts until they
 * succeed.
 */
package com.talleren.driver;

import com.talleren.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import com.talleren.application.ApplicationController;
import com.talleren.filedownload.FileDownloadModel;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.filedownload.FileLoadAsynkTask;
import com.talleren.model.FareDetailModel;
import com.talleren.model.TripInvoiceModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.DateUtils;
import com.talleren.utils.FileUtils;
import com.talleren.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class JobHistoryInvoiceActivity extends AbstractFragmentActivity {

	// This instance, kept as the Context that inner classes use for resources, inflation and
	// starting activities.
	private Activity activity;

	private RelativeLayout rltFareBreakdown, rltLayoutBilledToCard,
			rltLayoutTripFareStats;
	private ScrollView scrInvoiceScreen;

	private TextView txtTripId, txtDriverName, txtTripDate, txtAmountCollected,
			txtTripSource, txtTripDestination, txtTripDistanceValue,
			txtTripTotalFareValue, txtPromoCode, txtPromoCodeValue,
			txtCredits, txtCreditsValue, txtTotal, txtTotalValue,
			txtWaitingCharges, txtTripDurationValue, txtCancellationFine,
			txtCancellationFineValue, txtTripStats, txtNoGpsFound;

	private TextView txtCashStatus, txtCarTypeValue, txtEchange,
			txtEchangeValue, txtServiceTypeValue;

	private TextView txtCCCharge, txtCCChargeValue;

	private ImageView imgDriver;

	// tripStatus is never null after getValueFromBundle, so the equalsIgnoreCase checks in
	// setDataInFields cannot throw on it.
	private String tourId, tripStatus;

	private ApiCallAsyncTask apiCallAsyncTask;

	// minimumFare and totalFare hold values rounded to whole units by the "00" format; eChange is
	// the change owed computed in setDataInFields.
	private double minimumFare, totalFare, eChange;

	// Pickup (s) and drop (d) coordinates from the Intent; 0.0, the default when an extra is
	// absent, is treated as a missing coordinate by setMapIcons and drawRoute.
	private double sLat, sLng, dLat, dLng;

	// Car type code that picks the destination pin: "1" taxi, "2" classic, any other value VIP. It
	// starts at "1", so pins drawn before the invoice is parsed use the taxi drawable.
	private String carId = "1";

	private double discount;

	// map stuffs
	private GoogleMap mapRoute;
	// Maps each marker to the text AddressInfoWindowAdapter shows for it; rebuilt whenever markers
	// are redrawn after mapRoute.clear().
	private HashMap<Marker, String> markerHasMap;
	private ImageView imgMapOverlay;
	// Null until a response parses; drawRoute draws nothing while it is null.
	private TripInvoiceModel tripInvoiceModel;
	private String userTourId;

	// Epoch value parsed from a string extra, formatted into the trip date line.
	private Long tripDateTime;
	private String passengerFirstName;
	private String passengerLastName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_job_invoice);
		activity = this;

		// initUI runs first because apiCallResult and setDataInFields write into the views it
		// looks up, and setMapIcons needs mapRoute.
		initUI();
		getValueFromBundle();
		setHeaderTypeface();
		// In offline mode the Intent's invoice JSON is parsed synchronously. The Intent
		// coordinates are pinned here only when parsing yields no model, since a successful parse
		// already calls setMapIcons.
		if (getIntent().getBooleanExtra("IS_OFFLINE", false)) {
			new TripInvoiceApiCallResult().apiCallResult(getIntent().getStringExtra("TRIP_INVOICE_DATA"));
			if (tripInvoiceModel == null) {
				setMapIcons();
			}
		} else {
			// A cached invoice is parsed synchronously inside callTripInvoiceApi, which has then
			// already pinned the map; this call clears and redraws the same markers. For a network
			// call it pins the Intent coordinates before the response arrives.
			callTripInvoiceApi();
			setMapIcons();
		}

		setStatusBar();
	}

	private void getValueFromBundle() {
		tourId = getIntent().getStringExtra("tourId");
		userTourId = getIntent().getStringExtra("userTourId");
		// Long.parseLong throws NumberFormatException if the tripDateTime extra is missing or not
		// a whole number, so it must always be passed as a string of digits.
		tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
		tripStatus = getIntent().getStringExtra("trip_status");
		// The empty-string default matches neither cancellation status in setDataInFields.
		if (tripStatus == null) {
			tripStatus = "";
		}

		passengerFirstName = getIntent().getStringExtra("PASSENGER_FIRST_NAME");
		passengerLastName = getIntent().getStringExtra("PASSENGER_LAST_NAME");

		sLat = getIntent().getDoubleExtra("S_LAT", 0.0);
		sLng = getIntent().getDoubleExtra("S_LNG", 0.0);
		dLat = getIntent().getDoubleExtra("D_LAT", 0.0);
		dLng = getIntent().getDoubleExtra("D_LNG", 0.0);
	}

	@Override
	public void initUI() {
		super.initUI();

		// getMap() can return null while the map fragment is not ready; drawRoute retries in that
		// case and setMapIcons skips drawing.
		mapRoute = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		txtHeader.setText(getResources().getString(R.string.menu_job_history));
		txtNotificationCount.setVisibility(View.GONE);
		ibtnRight.setImageResource(R.drawable.icon_star);
		ibtnRight.setVisibility(View.VISIBLE);

		txtTripId = (TextView) findViewById(R.id.txt_trip_id);
		txtDriverName = (TextView) findViewById(R.id.txt_driver_name);
		txtTripDate = (TextView) findViewById(R.id.txt_trip_date);

		txtTripSource = (TextView) findViewById(R.id.txt_pickup_address);
		txtTripDestination = (TextView) findViewById(R.id.txt_destination_address);
		txtTripDistanceValue = (TextView) findViewById(R.id.txt_distance_value);
		txtTripDurationValue = (TextView) findViewById(R.id.txt_duration_value);
		txtTripTotalFareValue = (TextView) findViewById(R.id.txt_total_fare_value);
		rltFareBreakdown = (RelativeLayout) findViewById(R.id.rlt_fare_breakdown);

		txtPromoCode = (TextView) findViewById(R.id.txt_promo_code);
		txtPromoCodeValue = (TextView) findViewById(R.id.txt_promo_code_value);
		txtCredits = (TextView) findViewById(R.id.txt_credits);
		txtCreditsValue = (TextView) findViewById(R.id.txt_credits_value);
		txtTotal = (TextView) findViewById(R.id.txt_pay);
		txtTotalValue = (TextView) findViewById(R.id.txt_pay_value);
		txtWaitingCharges = (TextView) findViewById(R.id.txt_waiting_charges_value);
		txtAmountCollected = (TextView) findViewById(R.id.txt_amount_col_value);
		txtAmountCollected
				.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);
		txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
		txtTripStats = (TextView) findViewById(R.id.txt_trip_stats);
		txtCarTypeValue = (TextView) findViewById(R.id.txt_car_type_value);
		txtNoGpsFound = (TextView) findViewById(R.id.txt_no_gps_found);

		imgDriver = (ImageView) findViewById(R.id.img_driver_image);
		imgDriver.setVisibility(View.INVISIBLE);
		imgMapOverlay = (ImageView) findViewById(R.id.img_overlap_map);
		scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);

		((ImageView) findViewById(R.id.img_holo_driver_image))
				.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.txt_driver)).setText(activity
				.getResources().getString(R.string.passenger));

		txtCashStatus = (TextView) findViewById(R.id.txt_cash_status);
		rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
		rltLayoutBilledToCard.setVisibility(View.GONE);

		rltLayoutTripFareStats = (RelativeLayout) findViewById(R.id.rlt_layout_fare_breakdown);
		txtEchangeValue = (TextView) findViewById(R.id.txt_echange_value);
		txtEchange = (TextView) findViewById(R.id.txt_echange);

		txtServiceTypeValue = (TextView) findViewById(R.id.txt_service_type_value);
		txtCCCharge = (TextView) findViewById(R.id.txt_cc_charges);
		txtCCChargeValue = (TextView) findViewById(R.id.txt_cc_charges_value);
		// The credit-card charge row stays hidden; nothing later in this class shows it.
		txtCCCharge.setVisibility(View.GONE);
		txtCCChargeValue.setVisibility(View.GONE);
		// Listeners are attached last because they need imgMapOverlay and scrInvoiceScreen, which
		// are looked up above.
		setListeners();
	}

	private void setListeners() {
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setOnClickListener(new RatingButtonOnClickListener());
		imgMapOverlay.setOnTouchListener(new MapOverlayOntTouchListener());
	}

	private void callTripInvoiceApi() {
		TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
		// Invoices are cached per tourId. apiCallResult writes each parsed response back with
		// updateInvoice, so reopening the same trip skips the network call.
		String invoiceJson = TripInvoiceModel.getInvoiceJson(tourId);
		if (invoiceJson == null) {
			apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId, activity, tripInvoiceApiCallResult);
			apiCallAsyncTask.execute(apiCallAsyncTask);
		} else {
			tripInvoiceApiCallResult.apiCallResult(invoiceJson);
		}
	}

	// Scans the car-type list cached in preferences for the trip's id and copies its discount.
	// When several entries match, the last one wins; a null or empty list leaves discount
	// unchanged. Concatenating with "" turns a null type into the text "null".
	private void getCarDetails(String type) {
		String json = appPreferenceManager.getCarTypeData();
		Logger.debug(json);
		ArrayList<FareDetailModel> fareDetailModel = responseParser
				.getCarTypeList(json);
		if (fareDetailModel == null
				|| (fareDetailModel != null && fareDetailModel.size() == 0)) {

		} else {
			for (FareDetailModel carTypeModel : fareDetailModel) {
				if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + type)) {
					discount = carTypeModel.getDiscount();
				}
			}
		}
	}
	
	private void setDataInFields(TripInvoiceModel tripInvoiceModel) {
		getCarDetails(tripInvoiceModel.getCarTypeId());
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		// Pattern "00" prints no decimals and at least two integer digits, with US symbols so the
		// output does not depend on the device locale: 7.6 gives "08", 5 gives "05" and 123.4
		// gives "123".
		DecimalFormat decimalFormat = new DecimalFormat("00", otherSymbols);

		// Same id-to-label mapping as apiCallResult; ids other than "1" and "2" fall into VIP with
		// carId "3".
		if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
			txtCarTypeValue.setText(activity.getResources()
					.getString(R.string.taxi));
			carId = "1";
		} else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("2")) {
			txtCarTypeValue.setText(activity.getResources()
					.getString(R.string.classic));
			carId = "2";
		} else {
			txtCarTypeValue
					.setText(activity.getResources().getString(R.string.vip));
			carId = "3";
		}

		txtAmountCollected
				.setText(activity.getResources().getString(R.string.currency_name)
						+ decimalFormat.format(tripInvoiceModel.getAmountCollected()));

		txtTripDate.setText(DateUtils.getInstance().getDateFromLong(
				tripDateTime, "dd-MM-yyyy, hh:mm aa"));
		// userTourId must be an integer string or parseInt throws; a value of 7 prints as "07".
		txtTripId.setText(getResources().getString(R.string.trip_id_msg)
				+ decimalFormat.format(Integer.parseInt(userTourId)));

		// A missing name extra prints as the text "null".
		txtDriverName.setText(passengerFirstName + " " + passengerLastName);

		txtWaitingCharges
				.setText(activity.getResources().getString(R.string.currency_name)
						+ decimalFormat.format(tripInvoiceModel.getWaitingCharges()));

		txtPromoCodeValue
				.setText(activity.getResources().getString(R.string.currency_name)
						+ decimalFormat.format(tripInvoiceModel.getPromoDiscount()));
		txtCreditsValue
				.setText(activity.getResources().getString(R.string.currency_name)
						+ decimalFormat.format(tripInvoiceModel.getUsedCredits()));

		txtCashStatus.setVisibility(View.GONE);

		txtTripSource.setText(tripInvoiceModel.getSourceAddress());
		txtTripDestination.setText(tripInvoiceModel.getDestinationAddress());
		// A distance that fails to parse leaves the distance view unchanged instead of stopping
		// the rest of the invoice from being filled.
		double distance = 0;
		try {
			distance = Double.parseDouble(tripInvoiceModel.getDistance());
			txtTripDistanceValue.setText(formatFigureToTwoPlaces(distance)
					+ " km");
		} catch (Exception e) {

		}

		// The duration is cast to long first, so any fractional part is dropped before DateUtils
		// formats it.
		txtTripDurationValue.setText(DateUtils
				.calculateTripDurationForInvoice((long) tripInvoiceModel.getDuration()));
        txtTripTotalFareValue
                .setText(activity.getResources().getString(R.string.currency_name)
                        + decimalFormat.format(tripInvoiceModel.getTotal()));
		if (tripInvoiceModel.getPaymentType() == 0) {
            txtTotalValue.setText(activity.getResources().getString(R.string.currency_name)
                    + decimalFormat.format(Double.parseDouble(tripInvoiceModel.getCharges())));
		} else {
            txtTotalValue.setText(activity.getResources().getString(R.string.currency_name)
                    + decimalFormat.format(Double.parseDouble(tripInvoiceModel.getCharges())));
		}

		if (tripInvoiceModel.isRental()) {
			txtServiceTypeValue.setText(activity
					.getString(R.string.package_rental));
		} else {
			txtServiceTypeValue
					.setText(activity.getString(R.string.pick_n_drop));
		}

		// Formatting and parsing back rounds to whole units, e.g. a minimum fare of 49.6 becomes
		// 50.0. Parsing is locale-independent because the format uses '.' and no grouping.
		minimumFare = Double.parseDouble(decimalFormat.format(tripInvoiceModel.getMinimumFare()));
		totalFare = Double.parseDouble(decimalFormat.format(Double.parseDouble(tripInvoiceModel.getCharges())));

		// For a passenger cancellation or no-show the invoice shows only the fine: the breakdown
		// and trip fare stats are hidden, and the total fare text set above is overwritten with
		// the fine.
		if (tripStatus.equalsIgnoreCase("cancelled by passenger")
				|| tripStatus.equalsIgnoreCase("passenger unavailable")) {
			rltFareBreakdown.setVisibility(View.GONE);
			txtCancellationFineValue
					.setText(activity.getResources().getString(R.string.currency_name)
							+ decimalFormat.format(tripInvoiceModel.getFine()));
			txtTripTotalFareValue
					.setText(activity.getResources().getString(R.string.currency_name)
							+ decimalFormat.format(tripInvoiceModel.getFine()));
			if (tripStatus.equalsIgnoreCase("cancelled by passenger")) {
				txtTripStats
						.setText(activity
								.getResources()
								.getString(R.string.passenger_cancelled_trip_msg));
			} else {
				txtTripStats.setText(activity.getResources().getString(
						R.string.charges_dueto_absence));
			}

			txtCancellationFine.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setVisibility(View.VISIBLE);

			rltLayoutTripFareStats.setVisibility(View.GONE);
		}

		// Change owed is the amount collected minus the cash due, e.g. 500 - 430 = 70, shown as
		// the currency name followed by "70". The rows are shown only when this is positive;
		// otherwise they keep their layout visibility.
		eChange = tripInvoiceModel.getAmountCollected()
				- (tripInvoiceModel.getCashToBeCollected());

		if (eChange > 0) {
			txtEchange.setVisibility(View.VISIBLE);
			txtEchangeValue.setVisibility(View.VISIBLE);
			txtEchangeValue
					.setText(activity.getResources().getString(R.string.currency_name)
							+ decimalFormat.format(eChange));
		}
	}

	private void loadDriverImage(String driverImageUrl) {
		if (driverImageUrl != null && !driverImageUrl.equals("")) {
			String imageName = driverImageUrl;
			Picasso.with(activity).load(imageName)
					.placeholder(R.drawable.icon_profile).into(imgDriver);
		}
	}

	// Two decimals and at least two integer digits, with '.' as separator whatever the device
	// locale: 3.456 gives "03.46" and 12.1 gives "12.10". Used for the distance in km.
	@Override
	public String formatFigureToTwoPlaces(double value) {
		Locale deviceLocale = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		final DecimalFormat myFormatter = new DecimalFormat("00.00",
				otherSymbols);
		return myFormatter.format(value);
	}

	private void loadTripCsv() {
		String csvDirPath = ApplicationController.CSV_DIR_PATH;
		String csvFileName = tourId + ".csv";
		String csvLocalPath = csvDirPath + csvFileName;

		FileDownloadModel fileDownloadModel = new FileDownloadModel();
		fileDownloadModel.setImageLocalPath(csvLocalPath);
		fileDownloadModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.CSV_DOWNLOAD_URL + csvFileName);

		FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(
				new CSVDownloadComplereResult(csvLocalPath), fileDownloadModel,
				csvDirPath, activity);
		imageLoadAsynkTask.execute(imageLoadAsynkTask);
	}

	// Turns track rows into map points and a bounds builder; a row "1000,12.5,77.25" adds
	// LatLng(12.5, 77.25). A row with fewer than three tokens or a non-numeric field throws inside
	// the try and is dropped, so one bad line does not stop the rest.
	private void extractLocationFromFileContent(ArrayList<String> contentList) {

		ArrayList<LatLng> latLngList = new ArrayList<LatLng>();

		Builder builder = new LatLngBounds.Builder();
		for (String row : contentList) {
			try {
				// each row: timestamp,latitude,longitude
				StringTokenizer tokenBreak = new StringTokenizer(row, ",");
				Double date = Double.valueOf(tokenBreak.nextToken());
				long rowDate = date.longValue();

				Double latitude = Double.valueOf(tokenBreak.nextToken());
				Double longitude = Double.valueOf(tokenBreak.nextToken());

				LatLng latLng = new LatLng(latitude, longitude);
				latLngList.add(latLng);
				builder.include(latLng);
			} catch (Exception e) {

			}
		}

		drawRoute(latLngList, builder);
	}

	// Draws the recorded route once both the map and the invoice exist. With a null map it
	// re-posts itself every two seconds with the same list and builder until the map is available.
	private void drawRoute(ArrayList<LatLng> latLngList, Builder builder) {
		if (mapRoute == null) {
			new Handler().postDelayed(new PostMapDelayed(latLngList, builder),
					2 * 1000);
		} else {
			mapRoute.clear();
			if (tripInvoiceModel != null) {
				// More than two points counts as a usable GPS track; otherwise the pickup and drop
				// coordinates from the Intent are pinned instead.
				if (latLngList.size() > 2) {
					// add polyline
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.addAll(latLngList);
					polylineOptions.color(Color.RED);
					polylineOptions.width(10);
					mapRoute.addPolyline(polylineOptions);

					// A new map is needed because clear() above removed the markers the old keys
					// referred to.
					markerHasMap = new HashMap<Marker, String>();
					final Marker marker = mapRoute
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(latLngList.get(0).latitude,
													latLngList.get(0).longitude))
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.user_pin))
									.draggable(false));
					// Only markers put in this map get the custom info window; their text is the
					// pickup label followed by the source address.
					markerHasMap.put(
							marker,
							activity.getResources()
									.getString(R.string.__pickup)
									+ tripInvoiceModel.getSourceAddress());

					// add end location marker
					if (latLngList.get(latLngList.size() - 1).longitude != 0.0
							&& latLngList.get(latLngList.size() - 1).latitude != 0.0) {
						// Reached only when the last point has non-zero latitude and longitude,
						// zero being treated as a missing fix. The pin drawable follows carId.
						final Marker endMarker = mapRoute
								.addMarker(new MarkerOptions()
										.position(
												new LatLng(
														latLngList.get(
																latLngList.size() - 1).latitude,
														latLngList
																.get(latLngList.size() - 1).longitude))
										.icon(BitmapDescriptorFactory
												.fromResource(carId
														.equalsIgnoreCase("1") ? R.drawable.pin_taxi
														: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
																: R.drawable.pin_vip))
										.draggable(false));
						markerHasMap.put(
								endMarker,
								activity.getResources().getString(
										R.string.__destination)
										+ tripInvoiceModel
												.getDestinationAddress());
					}

					mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

					// add bounds
					builder.include(new LatLng(latLngList.get(0).latitude,
							latLngList.get(0).longitude));
					// The builder already holds every track point from extraction. Adding both
					// ends again keeps the start and end markers inside the fitted view.
					builder.include(new LatLng(latLngList.get(
							latLngList.size() - 1).latitude, latLngList.get(
							latLngList.size() - 1).longitude));

					boundToMap(builder);
					// The no-GPS notice is hidden once a real track is drawn.
					txtNoGpsFound.setVisibility(View.GONE);
				} else {
					// This fallback needs all four Intent coordinates to be non-zero; otherwise
					// the map stays cleared and empty.
					if (sLat != 0.0 && sLng != 0.0 && dLat != 0.0
							&& dLng != 0.0) {
						txtNoGpsFound.setVisibility(View.VISIBLE);
						// The fallback markers are not added to markerHasMap, so the adapter set
						// below finds no text for them.
						markerHasMap = new HashMap<Marker, String>();
						mapRoute.addMarker(new MarkerOptions()
								.position(new LatLng(sLat, sLng))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.user_pin))
								.draggable(false));

						// add end location marker
						if (latLngList.get(latLngList.size() - 1).longitude != 0.0
								&& latLngList.get(latLngList.size() - 1).latitude != 0.0) {
							mapRoute.addMarker(new MarkerOptions()
									.position(new LatLng(dLat, dLng))
									.icon(BitmapDescriptorFactory
											.fromResource(carId
													.equalsIgnoreCase("1") ? R.drawable.pin_taxi
													: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
															: R.drawable.pin_vip))
									.draggable(false));
						}

						mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

						// add bounds
						builder.include(new LatLng(sLat, sLng));
						builder.include(new LatLng(dLat, dLng));

						boundToMap(builder);
					}
				}
			}
		}
	}

	// Pins the pickup with the user pin and the drop with the car-type pin, then fits the camera
	// around both. It does nothing while the map is null or any coordinate is 0.0. Its markers are
	// not entered in markerHasMap.
	private void setMapIcons() {
		Builder builder = new LatLngBounds.Builder();
		if (mapRoute != null && sLat != 0.0 && sLng != 0.0 && dLat != 0.0 && dLng != 0.0) {
			mapRoute.clear();
			markerHasMap = new HashMap<Marker, String>();
			mapRoute.addMarker(new MarkerOptions()
					.position(new LatLng(sLat, sLng))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.user_pin))
					.draggable(false));

			// add end location marker
			if (carId != null) {
				mapRoute.addMarker(new MarkerOptions()
						.position(new LatLng(dLat, dLng))
						.icon(BitmapDescriptorFactory.fromResource(carId
								.equalsIgnoreCase("1") ? R.drawable.pin_taxi
								: carId.equalsIgnoreCase("2") ? R.drawable.pin_classic
										: R.drawable.pin_vip))
						.draggable(false));
			}

			mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());

			// add bounds
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));

			boundToMap(builder);
		}
	}

	// Fits the camera to the builder's points with 40 dp of padding converted to pixels. build()
	// also throws when no point was included, and that lands in the same two-second retry with the
	// same builder.
	private void boundToMap(Builder builder) {
		try {
			LatLngBounds bounds = builder.build();
			mapRoute.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					(int) CommonUtils.dpTopx(40, activity)));
		} catch (Exception e) {
			// map not laid out yet, retry later
			new Handler().postDelayed(new BoundRunnable(builder), 2 * 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handles the asynchronous API reply and is also called directly with cached or Intent JSON. A
	// null parse result leaves every view and field as it was.
	private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String response) {
			tripInvoiceModel = responseParser
					.getTripInvoiceModel(response);
			if (tripInvoiceModel != null) {
				// carId is set before setMapIcons so the drop pin matches this trip's car type;
				// setDataInFields repeats the same mapping.
				if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase("1")) {
					txtCarTypeValue.setText(activity.getResources().getString(
							R.string.taxi));
					carId = "1";
				} else if (tripInvoiceModel.getCarTypeId().equalsIgnoreCase(
						"2")) {
					txtCarTypeValue.setText(activity.getResources().getString(
							R.string.classic));
					carId = "2";
				} else {
					txtCarTypeValue.setText(activity.getResources().getString(
							R.string.vip));
					carId = "3";
				}

				setMapIcons();
				// Caching the raw response here lets callTripInvoiceApi skip the network for this
				// tourId next time.
				TripInvoiceModel.updateInvoice(tourId, response);
				setDataInFields(tripInvoiceModel);
			}
		}
	}

	// Completion callback for a CSV download: it keeps the local file path and, when the task
	// completes, reads the file into a list of rows and passes them to
	// extractLocationFromFileContent, which draws the route. Progress updates are ignored.
	private class CSVDownloadComplereResult implements
			FileLoadAsyncTaskListDelegate {

		private String csvLocalPath;

		public CSVDownloadComplereResult(String csvLocalPath) {
			this.csvLocalPath = csvLocalPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String filePath) {
		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {
			Logger.debug("CVS Downloaded");
			ArrayList<String> fileContentList = FileUtils
					.readFile(csvLocalPath);
			extractLocationFromFileContent(fileContentList);
		}

	}

	// The header star button opens RatePassengerActivity for this trip, passing both tourId and
	// userTourId.
	private class RatingButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity,
					RatePassengerActivity.class);
			intent.putExtra("tourId", tourId);
			intent.putExtra("userTourId", userTourId);
			startActivity(intent);
		}

	}

	// Lets a drag that starts on the map overlay move the map instead of scrolling the invoice.
	private class MapOverlayOntTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// DOWN and MOVE return false, leaving the event unconsumed so it can reach the view
			// beneath the overlay. UP and every other action return true and are consumed.
			boolean flag = false;
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(false);
				flag = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// Requested again on each move, so the ScrollView cannot take over a drag that
				// started on the map.
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				break;

			default:
				flag = true;
				break;
			}

			return flag;
		}

	}

	// Holds the route points and bounds so drawRoute can be retried later with exactly the same
	// data.
	private class PostMapDelayed implements Runnable {

		private ArrayList<LatLng> latLngList;
		private Builder builder;

		public PostMapDelayed(ArrayList<LatLng> latLngList, Builder builder) {
			this.latLngList = latLngList;
			this.builder = builder;
		}

		@Override
		public void run() {
			drawRoute(latLngList, builder);
		}
	}

	// Holds a bounds builder so boundToMap can be retried after the map has had time to lay out.
	private class BoundRunnable implements Runnable {

		private Builder builder;

		public BoundRunnable(Builder builder) {
			this.builder = builder;
		}

		@Override
		public void run() {
			boundToMap(builder);
		}
	}

	// Supplies a custom info window only for markers registered in markerHasMap.
	private class AddressInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private String address;

		public AddressInfoWindowAdapter() {

		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// For an unregistered marker or empty text this returns null, which hands over to
			// getInfoContents; that also returns null, leaving the map's default behaviour.
			View view = null;
			address = markerHasMap.get(marker);
			if (address != null && (address != null && !address.equals(""))) {
				view = getLayoutInflater()
						.inflate(R.layout.item_address_map, null);

				TextView txtAddress = (TextView) view
						.findViewById(R.id.txt_address);
				txtAddress.setText(address);
			}

			return view;
		}

	}
}
