/*
 * Shows the invoice for one airport trip and lets the passenger mark its pickup and destination as
 * favourites. onCreate reads a tour id from the launching Intent and requests the invoice. The
 * result handler copies coordinates, status, date and car type into fields, fills the text views,
 * places pickup and destination markers, and then downloads the trip's GPS track as a CSV file.
 * When that download completes, the rows become a red polyline, and the camera is fitted to its
 * bounds; posted runnables retry after two seconds while the map or its bounds are not ready. The
 * star buttons add or remove a favourite through separate API calls, and the shared isSource flag
 * tells each result handler which side to update.
 */
package com.talleren.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

/** Trip Invoice for airport bookings **/

public class AirportPassengerInvoiceActivity extends AbstractFragmentActivity {
	// Variable for UI use in Screen
	private Activity activity;
	private TextView txtTripId;
	private TextView txtDriverName;
	private TextView txtTripDate;
	private TextView txtFlightNumber;
	private TextView txtAirportWaitingTime;
	private TextView txtPromoCode;
	private TextView txtPromoCodeValue;
	private TextView txtCredits;
	private TextView txtCreditsValue;
	private TextView txtNoGpsFound;
	private TextView txtTripStats;
	private TextView txtTripSource;
	private TextView txtTripDestination;
	private TextView txtTripDistanceValue;
	private TextView txtTripDurationValue;
	private TextView txtTripTotalFareValue;
	private TextView txtCarTypeValue;
	private TextView txtWaitingCharges;
	private TextView txtCashStatus;
	private TextView txtCCCharge;
	private TextView txtCCChargeValue;
	private TextView txtServiceTypeValue;
	private TextView txtAmountCollected;
	private TextView txtAirportFee;
	private TextView txtTotal;
	private TextView txtTotalValue;
	private TextView txtTotalFare;
	private TextView txtEchange;
	private TextView txtEchangeValue;
	private TextView txtBillToCardValue;
	private TextView txtCancellationFineValue;
	private TextView txtCancellationFine;
	private RelativeLayout rltFareBreakdown;
	private RelativeLayout rltLayoutTripFareStats;
	private RelativeLayout rltLayoutBilledToCard;
	private ImageView imgDriver;
	private ImageView imgMapOverlay;
	private ScrollView scrInvoiceScreen;
	private ImageButton ibtnDestination;
	private ImageButton ibtnPickup;
	/**
	 * Parsed invoice; null until the invoice request succeeds, and every click listener returns
	 * early while it is null.
	 */
	TripInvoiceModel tripInvoiceModel;

	ApiCallAsyncTask apiCallAsyncTask;
	private GoogleMap mapRoute;
	// Variable for activity use
	private String tourId;
	private String userTourId;
	private String tripStatus;
	/**
	 * Server id of the destination favourite; null or empty means not a favourite, so a star tap
	 * adds one, otherwise it deletes this id.
	 */
	private String destinationLocationId;
	private String pickupLocationId;
	/**
	 * "0" until the invoice arrives, then "1", "2" or "3"; drawRoute and setMapIcons use it to
	 * pick the destination pin drawable.
	 */
	private String carId = "0";
	private Long tripDateTime;
	/**
	 * Pickup and destination coordinates; the map code treats a value of exactly 0.00 as missing
	 * and then skips the booked-location markers.
	 */
	private double sLat;
	private double sLng;
	private double dLat;
	private double dLng;
	/**
	 * Set by getCarDetails from the cached car type list and left at 0 when no entry matches.
	 */
	private double discount = 0;
	private double minimumFare = 0;
	private double eChange = 0.00;
	private double totalFare = 0.00;
	/**
	 * Set by the star click listeners before their request starts and read by the add and delete
	 * result handlers to decide which address row to update.
	 */
	private boolean isSource;
	private boolean isDriverFav = false;
	private Bitmap bitmap;
	private NumberFormat formatter;
	private AddLocationModel addLocationModel;
	private AddUpdateLocationDialog addUpdateLocationDialog;
	private ShareFromInvoiceDialog shareFromInvoiceDialog;
	/**
	 * Maps each marker to the text its info window shows; rebuilt on every draw and read by
	 * AddressInfoWindowAdapter.
	 */
	private HashMap<Marker, String> markerHasMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initUI must run before the invoice request, because the result handler writes straight
		// into the views found there; without a "tourId" extra no request is made and the screen
		// keeps its layout defaults.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airport_invoice);
		activity = this;
		formatter = ApplicationController.getNumberFormatter();
		initUI();
		setStatusBar();
		setHeaderTypeface();
		if (getIntent().hasExtra("tourId")) {
			tourId = getIntent().getStringExtra("tourId");
			callTripInvoiceApi();
		}
	}

	// Getting all pass value from previous Activity
	private void getValueFromBundle() {
		// Reads the trip details from Intent extras; Long.parseLong throws NumberFormatException
		// when "tripDateTime" is absent or not a whole number, and missing coordinates default to
		// 0.00, which the map code treats as missing.
		tourId = getIntent().getStringExtra("tourId");
		userTourId = getIntent().getStringExtra("userTourId");
		tripStatus = getIntent().getStringExtra("trip_status");
		tripDateTime = Long.parseLong(getIntent().getStringExtra("tripDateTime"));
		sLat = getIntent().getDoubleExtra("S_LAT", 0.00);
		sLng = getIntent().getDoubleExtra("S_LNG", 0.00);
		dLat = getIntent().getDoubleExtra("D_LAT", 0.00);
		dLng = getIntent().getDoubleExtra("D_LNG", 0.00);
	}

	private void callTripInvoiceApi() {
		// The response is delivered to TripInvoiceApiCallResult, which fills the screen.
		TripInvoiceApiCallResult tripInvoiceApiCallResult = new TripInvoiceApiCallResult();
		apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(tourId, activity, tripInvoiceApiCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private void getCarDetails(String type) {
		// Parses the car type list cached in preferences and takes the discount of the entry whose
		// id matches, ignoring case; if several match, the last one wins, and a null or empty list
		// leaves discount unchanged.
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

	// Set the Value from model to UI Fields
	private void setDataInFields(TripInvoiceModel tripInvoiceModel) {
		// Expects tripDateTime, userTourId and tripStatus to be set already, because they are read
		// below with parseInt and equalsIgnoreCase; the invoice result handler assigns them before
		// calling this method.
		getCarDetails(tripInvoiceModel.getCarTypeId());
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		// Pattern "00" rounds to a whole number with at least two digits and a dot separator,
		// whatever the device locale: 7.6 gives "08", 123.4 gives "123", and with the default
		// half-even rounding 2.5 gives "02".
		DecimalFormat decimalFormat = new DecimalFormat("00", otherSymbols);

		// Any car type id other than "1" or "2" is shown as VIP and stored as carId "3".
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
		// A favourite replaces the plain address with its nickname in bold over its saved address.
		// Storing its id makes the next star tap delete it instead of adding it.
		if(tripInvoiceModel.getDestinationFavouriteLocationsModel() != null){
			ibtnDestination.setImageResource(R.drawable.icon_star_fav);
			destinationLocationId = tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteLocationsId();
			txtTripDestination.setText(Html.fromHtml("<B>" + tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteNickname()
					+ "</B><br>" + tripInvoiceModel.getDestinationFavouriteLocationsModel().getFavouriteAddress()));
		}
		if(tripInvoiceModel.getPickupFavouriteLocationsModel() != null){
			ibtnPickup.setImageResource(R.drawable.icon_star_fav);
			pickupLocationId = tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteLocationsId();
			txtTripSource.setText(Html.fromHtml("<B>" + tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteNickname()
					+ "</B><br>" + tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress()));
		}

		// The call-centre surcharge row is shown only for bookings made through the call centre;
		// otherwise both of its views are removed from the layout.
		if(tripInvoiceModel.isCallCenterBooking()){
			txtCCCharge.setVisibility(View.VISIBLE);
			txtCCChargeValue.setVisibility(View.VISIBLE);
			txtCCChargeValue.setText( activity.getResources().getString(R.string.currency_name) + decimalFormat.format( tripInvoiceModel.getCallCenterSurcharge()));
		}else{
			txtCCCharge.setVisibility(View.GONE);
			txtCCChargeValue.setVisibility(View.GONE);
		}

		txtTripDate.setText(DateUtils.getInstance().getDateFromLong(tripDateTime, "dd-MM-yyyy, hh:mm aa"));
		// The user-facing trip number is padded to two digits, so "7" is shown as "07"; a
		// non-numeric userTourId throws NumberFormatException.
		txtTripId.setText(getResources().getString(R.string.trip_id_msg) + decimalFormat.format(Integer.parseInt(userTourId)));
		txtDriverName.setText(tripInvoiceModel.getFirstName() + " " + tripInvoiceModel.getLastName());
		txtWaitingCharges.setText(activity.getResources().getString(R.string.currency_name)
				+ decimalFormat.format(tripInvoiceModel.getWaitingCharges()));
		txtAirportFee.setText(activity.getResources().getString(R.string.currency_name) +
				decimalFormat.format(tripInvoiceModel.getAirportFees()));
		txtFlightNumber.setText(tripInvoiceModel.getAirportBookingFlightNumber()+"");
		txtAirportWaitingTime.setText(DateUtils.calculateTripDurationForInvoice(tripInvoiceModel.getAirportWaitingTime())+"");
		txtCashStatus.setVisibility(View.GONE);
			txtServiceTypeValue.setText(activity.getString(R.string.airport_booking));
		// If the distance is null or not numeric, the exception is swallowed and the distance view
		// keeps its layout text; a value of "5.2" is shown as "05.20" followed by the km label.
		try {
			double distance = Double.parseDouble(tripInvoiceModel.getDistance());
			txtTripDistanceValue.setText(formatFigureToTwoPlaces(distance) + " " + getString(R.string.km));
		} catch (Exception e) {
		}
		txtAmountCollected.setText(activity.getResources().getString(R.string.currency_name)
				+ decimalFormat.format(tripInvoiceModel.getAmountCollected()));
		txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name)
				+ decimalFormat.format(tripInvoiceModel.getTotal()));
		txtPromoCodeValue.setText(activity.getResources().getString(R.string.currency_name)
				+ decimalFormat.format(tripInvoiceModel.getPromoDiscount()));
		txtCreditsValue.setText(activity.getResources().getString(R.string.currency_name)
				+ decimalFormat.format(tripInvoiceModel.getUsedCredits()));
		txtTripDurationValue.setText(DateUtils.calculateTripDurationForInvoice((long) tripInvoiceModel.getDuration()));
		if (tripInvoiceModel.getPaymentType() == 0) {
			txtTotalValue.setText(activity.getResources().getString(R.string.currency_name)
					+ decimalFormat.format(Double.parseDouble(tripInvoiceModel.getCharges())));
		} else {
			txtTotalValue.setText(activity.getResources().getString(R.string.currency_name)

					+ decimalFormat.format(Double.parseDouble(tripInvoiceModel.getCharges())));
		}
		// For a passenger cancellation or a no-show, the fare breakdown, promo rows and total fare
		// are hidden, and the fine is shown as both the cancellation charge and the amount billed
		// to card.
		if (tripStatus.equalsIgnoreCase("cancelled by passenger")
				|| tripStatus.equalsIgnoreCase("passenger unavailable")) {
			rltFareBreakdown.setVisibility(View.GONE);
			txtCancellationFine.setVisibility(View.VISIBLE);
			txtCancellationFineValue.setVisibility(View.VISIBLE);
			txtPromoCode.setVisibility(View.GONE);
			txtPromoCodeValue.setVisibility(View.GONE);
			txtTripTotalFareValue.setVisibility(View.GONE);
			txtTotalFare.setVisibility(View.GONE);
			txtCancellationFineValue.setText(activity.getResources().getString(R.string.currency_name)
					+ decimalFormat.format(tripInvoiceModel.getFine()));
			txtTripTotalFareValue.setText(activity.getResources().getString(R.string.currency_name)
					+ decimalFormat.format(tripInvoiceModel.getMinimumFare()));
			txtBillToCardValue.setText(activity.getResources().getString(R.string.currency_name)
					+ decimalFormat.format(tripInvoiceModel.getFine()));

			if (tripStatus.equalsIgnoreCase("cancelled by passenger")) {
				txtTripStats.setText(activity.getResources().getString(R.string.you_cancelled_trip_msg));
			} else {
				txtTripStats.setText(activity.getResources().getString(R.string.charges_dueto_absence));
			}
			txtTripStats.setTextColor(Color.BLACK);
			rltLayoutTripFareStats.setVisibility(View.GONE);
		}
		// Change owed to the passenger is the cash collected minus the cash due; for example, 50
		// collected against 42 due gives 8, shown as "08". For zero or a negative result the two
		// change views keep their layout visibility.
		eChange = tripInvoiceModel.getAmountCollected() - tripInvoiceModel.getCashToBeCollected();
		if (eChange > 0) {
			txtEchange.setVisibility(View.VISIBLE);
			txtEchangeValue.setVisibility(View.VISIBLE);
			txtEchangeValue.setText(activity.getResources().getString(R.string.currency_name)
					+ decimalFormat.format(eChange));
		}
		// The photo URL is the server base address, the project name and the relative path from
		// the invoice, joined with no separator added.
		loadDriverImage(AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.SERVER_BASE_PROJECT_NAME + tripInvoiceModel.getPhotoUrl());
	}

	@Override
	public String formatFigureToTwoPlaces(double figure) {
		// Pattern "00.00" always prints two decimals and at least two integer digits with a dot
		// separator: 5.2 gives "05.20", and 123.456 gives "123.46".
		Locale current = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
		return myFormatter.format(figure);
	}

	/*
	 * formate figure
	 */
	public String formatFigure(double figure) {
		// Same as formatFigureToTwoPlaces but rounds to a whole number, so 9.7 gives "10" and 3
		// gives "03".
		Locale current = Locale.getDefault();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
		return myFormatter.format(figure);
	}

	// load the Driver Image From Server
	private void loadDriverImage(String imagePath) {
		// Picasso loads the image asynchronously into imgDriver and shows the profile icon while
		// it loads; a null or empty path leaves the view unchanged.
		if (imagePath != null && !imagePath.equals("")) {
			// Load Image Using Picasso
			String imageName = imagePath;
			Picasso.with(activity).load(imageName).placeholder(R.drawable.icon_profile).into(imgDriver);
		}
	}

	// Get the local Directory where driver Image store.
	private String getDirectory() {
		// Uses the external cache directory when the platform returns one, and falls back to the
		// internal cache when getExternalCacheDir is null, for example when external storage is
		// unmounted.
		return getExternalCacheDir() == null ? getCacheDir() + "driver_profile" : getExternalCacheDir()
				+ "driver_profile";
	}

	// Initialise His User interface Element.
	@Override
	public void initUI() {
		// super.initUI sets up the inherited header views (txtHeader, ibtnRight, ibtnShare,
		// ibtnLocation and the typefaces) that are used below, so it has to come first.
		super.initUI();
		// getMap can return null if the map is not ready yet; drawRoute handles that by re-posting
		// itself, and the other map methods check for null or run only after drawRoute.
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
		txtWaitingCharges = (TextView) findViewById(R.id.txt_waiting_charges_value);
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
		txtAmountCollected.setTypeface(typefaceRegularRound, 1);
		txtNoGpsFound = (TextView) findViewById(R.id.txt_no_gps_found);
		rltLayoutTripFareStats = (RelativeLayout) findViewById(R.id.rlt_layout_fare_breakdown);
		imgDriver = (ImageView) findViewById(R.id.img_driver_image);
		((ImageView) findViewById(R.id.img_holo_driver_image)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txt_trip_stats)).setTypeface(typefaceRegularRound, 1);
		txtCancellationFine = (TextView) findViewById(R.id.txt_cancellation_fine);
		txtCancellationFineValue = (TextView) findViewById(R.id.txt_cancellation_fine_value);
		rltLayoutBilledToCard = (RelativeLayout) findViewById(R.id.rlt_layout_invoice_billed_to_card);
		rltLayoutBilledToCard.setVisibility(View.GONE);
		imgMapOverlay = (ImageView) findViewById(R.id.img_overlap_map);
		scrInvoiceScreen = (ScrollView) findViewById(R.id.scr_booking_invoice);
		txtEchangeValue = (TextView) findViewById(R.id.txt_echange_value);
		txtEchange = (TextView) findViewById(R.id.txt_echange);
		ibtnShare.setVisibility(View.GONE);
		ibtnRight.setVisibility(View.VISIBLE);
		ibtnRight.setImageResource(R.drawable.icon_star);
		txtServiceTypeValue = (TextView) findViewById(R.id.txt_service_type_value);
		txtAirportFee = (TextView) findViewById(R.id.txt_airport_fee_value);
		txtFlightNumber = (TextView) findViewById(R.id.txt_flight_number);
		txtAirportWaitingTime = (TextView) findViewById(R.id.txt_airport_waiting_value);
		txtCCCharge =  (TextView) findViewById(R.id.txt_cc_charges);
		txtCCChargeValue = (TextView) findViewById(R.id.txt_cc_charges_value);
		// Listeners are attached only after every view they use has been looked up above.
		setListeners();
		setMapHeight();
	}

	private void setMapHeight() {
		// Converts 35 dp to pixels and only logs the result; at a density of 2.0 both sizes log as
		// 70.0.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		float scaledWidth = 35 * dm.density;
		float scaledHeight = 35 * dm.density;
		Logger.debug("Density Scale---> " + density);
		Logger.debug("Scaled Width---> " + scaledWidth);
		Logger.debug("Scaled Height---> " + scaledHeight);
	}

	private void setListeners() {
		imgMapOverlay.setOnTouchListener(new MapOverlayOntTouchListener());
		ibtnRight.setVisibility(View.VISIBLE);
		// The header's right button, showing a star icon, opens the rating screen.
		ibtnRight.setOnClickListener(new RatingButtonOnClickListener());
		ibtnDestination.setOnClickListener(new addDestinationLocationListener());
		ibtnPickup.setOnClickListener(new addSourceLocationListener());
	}

	// Shows the share dialog with the map snapshot
	private void startShare() {
		// The dialog is created with the snapshot held in the bitmap field, so it must run only
		// after cropMapAndSave has stored it; the gravity is applied to the dialog window after
		// show.
		shareFromInvoiceDialog = new ShareFromInvoiceDialog(activity, bitmap);
		Window window = shareFromInvoiceDialog.getWindow();
		shareFromInvoiceDialog.show();
		window.setGravity(Gravity.TOP);
	}

	// Method used to crop Map Using Snapshot
	private void cropMapAndSave() {
		// The snapshot is taken asynchronously, and the share dialog opens only from inside the
		// callback once the bitmap exists.
		mapRoute.snapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				bitmap = snapshot;
				bitmap = convert(bitmap, Bitmap.Config.RGB_565);
				startShare();
			}
		});
	}

	private Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
		// Redraws the source bitmap at the origin onto a new bitmap of the same size in the
		// requested config; with RGB_565 the alpha channel is dropped and each pixel takes two
		// bytes.
		Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas canvas = new Canvas(convertedBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return convertedBitmap;
	}

	private void loadTripCsv() {
		// The local file and the download URL share the name tourId + ".csv";
		// CSVDownloadCompleteResult reads that same local path once the download finishes.
		String path = ApplicationController.CSV_DIR_PATH;
		String csvFileName = tourId + ".csv";
		String csvLocalPath = path + csvFileName;
		FileDownloadModel imageLoadModel = new FileDownloadModel();
		imageLoadModel.setImageLocalPath(csvLocalPath);
		imageLoadModel.setImageUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_DOWNLOAD_URL + csvFileName);
		FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(new CSVDownloadCompleteResult(csvLocalPath),
				imageLoadModel, path, activity);
		imageLoadAsynkTask.execute(imageLoadAsynkTask);
	}

	private void extractLocationFromFileContent(ArrayList<String> csvFile) {
		// Each line is expected to be "timestamp,latitude,longitude", for example
		// "12,24.86,67.01", which becomes LatLng(24.86, 67.01). Extra tokens are ignored, and a
		// line with fewer tokens or a non-numeric value throws and is skipped, so a malformed
		// track just yields fewer points.
		ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng latLng;
		for (String eachLine : csvFile) {
			try {
				StringTokenizer latLngStringTokenizer = new StringTokenizer(eachLine, ",");
				// Getting the latitude and longitude from the CSV file
				// and adding into a list
				Double timeStamp = Double.valueOf(latLngStringTokenizer.nextToken());
				// The timestamp token is parsed only so that a bad first column rejects the line;
				// its value is not used.
				Double latDouble = Double.valueOf(latLngStringTokenizer.nextToken());
				Double lngDouble = Double.valueOf(latLngStringTokenizer.nextToken());
				latLng = new LatLng(latDouble, lngDouble);
				latLngList.add(new LatLng(latDouble, lngDouble));
				builder.include(latLng);
			} catch (Exception e) {
				/**
				 * when the format of any of the location latitudes or longitude
				 * is corrupted it catches the exception and continues the
				 * application
				 */
			}
		}
		// The builder already holds every parsed point, so drawRoute only adds the endpoints again
		// before fitting the camera.
		drawRoute(latLngList, builder);
	}

	private void drawRoute(ArrayList<LatLng> latLngList, LatLngBounds.Builder builder) {
		// While the map is still null, the same list and builder are re-posted every two seconds
		// until a map is available.
		if(mapRoute == null) {
			new Handler().postDelayed(new PostMapDelayed(latLngList, builder), 2000);
		}
		else {
			// Clearing removes the markers placed earlier by setMapIcons, so the pins are redrawn
			// from the track or from the booked coordinates.
			mapRoute.clear();
			if (tripInvoiceModel != null) {
				PolylineOptions polylineOptions;
				// More than two GPS points count as a real track: a polyline plus a pickup pin on
				// the first point and a car pin on the last. With two or fewer points, the booked
				// pickup and destination are drawn instead, and only when all four coordinates are
				// non-zero.
				if (latLngList.size() > 2) {
					polylineOptions = new PolylineOptions();
					polylineOptions.addAll(latLngList);
					polylineOptions.color(Color.RED);
					polylineOptions.width(10);
					mapRoute.addPolyline(polylineOptions);
					markerHasMap = new HashMap<Marker, String>();
					Marker source = mapRoute.addMarker(new MarkerOptions()
							.position(new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
					markerHasMap.put(source,
							activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());

					// The destination pin is skipped when the last track point has a zero latitude
					// or longitude, so that no pin is drawn at a missing coordinate.
					if (latLngList.get(latLngList.size() - 1).longitude == 0
							|| latLngList.get(latLngList.size() - 1).latitude == 0) {
					} else {
						Marker destination = mapRoute.addMarker(new MarkerOptions()
								.position(new LatLng(latLngList.get(latLngList.size() - 1).latitude,
										latLngList.get(latLngList.size() - 1).longitude))
								.icon(BitmapDescriptorFactory
										.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : (carId
												.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)))
								.draggable(false));
						markerHasMap.put(destination, activity.getResources().getString(R.string.__destination)
								+ tripInvoiceModel.getDestinationAddress());
					}
					mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
					builder.include(new LatLng(latLngList.get(0).latitude, latLngList.get(0).longitude));
					builder.include(new LatLng(latLngList.get(latLngList.size() - 1).latitude,
							latLngList.get(latLngList.size() - 1).longitude));
					boundToMap(builder);
					txtNoGpsFound.setVisibility(View.GONE);
				} else {
					// Fallback for a missing track: the "no GPS" label is shown and the pins go on
					// the booked coordinates.
					if (sLat != 0.00 && sLng != 0.00 && dLat != 0.00 && dLng != 0.00) {
						txtNoGpsFound.setVisibility(View.VISIBLE);
						markerHasMap = new HashMap<Marker, String>();
						Marker source = mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
						markerHasMap.put(source,
								activity.getResources().getString(R.string.__pickup) + tripInvoiceModel.getSourceAddress());

						// Here the destination pin is skipped only when the list is non-empty and
						// its last point has a zero coordinate; with an empty list the pin is
						// always drawn.
						if (!latLngList.isEmpty() && (latLngList.get(latLngList.size() - 1).longitude == 0
								|| latLngList.get(latLngList.size() - 1).latitude == 0)) {
						} else {
							Marker destination = mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng))
									.icon(BitmapDescriptorFactory.fromResource(
											carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi : (carId.equalsIgnoreCase("2")
													? R.drawable.pin_classic : R.drawable.pin_vip)))
									.draggable(false));
							markerHasMap.put(destination, activity.getResources().getString(R.string.__destination)
									+ tripInvoiceModel.getDestinationAddress());
						}
						mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
						builder.include(new LatLng(sLat, sLng));
						builder.include(new LatLng(dLat, dLng));
						boundToMap(builder);
					}
				}
				// The builder is bounded again only when a branch above added points to it.
				if (latLngList.size() > 2 || (sLat != 0.00 && sLng != 0.00 && dLat != 0.00 && dLng != 0.00)) {
					boundToMap(builder);
				}
			}
		}
	}

	private void setMapIcons() {
		// Places pickup and destination pins from the booked coordinates right after the invoice
		// arrives, before the track is downloaded. markerHasMap is replaced with an empty map
		// here, so these pins get no custom info window text.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (mapRoute != null && sLat != 0.00 && sLng != 0.00 && dLat != 0.00 && dLng != 0.00) {
			markerHasMap = new HashMap<Marker, String>();
			mapRoute.addMarker(new MarkerOptions().position(new LatLng(sLat, sLng))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin)).draggable(false));
			if (carId != null) {
				mapRoute.addMarker(new MarkerOptions().position(new LatLng(dLat, dLng))
						.icon(BitmapDescriptorFactory.fromResource(carId.equalsIgnoreCase("1") ? R.drawable.pin_taxi
								: (carId.equalsIgnoreCase("2") ? R.drawable.pin_classic : R.drawable.pin_vip)))
						.draggable(false));
			}
			mapRoute.setInfoWindowAdapter(new AddressInfoWindowAdapter());
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
		}
	}

	/**
	 * Builds the marker popup from markerHasMap; returning null from both methods leaves the Maps
	 * library to use its default window.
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
			View view = null;
			// A marker with no entry, or with empty text, yields null and so falls back to
			// getInfoContents.
			address = markerHasMap.get(marker);
			if (!TextUtils.isEmpty(address)) {
				view = getLayoutInflater().inflate(R.layout.item_address_map, null);
				TextView txtAddress = (TextView) view.findViewById(R.id.txt_address);
				txtAddress.setText(address);
			}
			return view;
		}
	}

	@SuppressWarnings("deprecation")
	private void boundToMap(LatLngBounds.Builder builder) {
		try {
			LatLngBounds bounds = builder.build();
			// The padding is 40 dp converted to pixels, so the route stays clear of the map edges.
			mapRoute.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					(int) CommonUtils.dpTopx(40, activity)));
		} catch (Exception e) {
			new Handler().postDelayed(new BoundRunnable(builder), 2000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results, such as a return from a share target, to the share dialog while one
		// exists, before normal activity handling.
		if (shareFromInvoiceDialog != null) {
			shareFromInvoiceDialog.afterActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Download callback for the trip CSV: progress updates are ignored, and on completion the file
	 * at the stored path is read and drawn.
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
			ArrayList<String> csvFile = FileUtils.readFile(csvLocalPath);
			extractLocationFromFileContent(csvFile);
		}
	}

	/**
	 * Retries boundToMap with the same builder; posted when building or animating the bounds
	 * failed.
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
	 * Retries drawRoute with the same points; posted while the map is still null.
	 */
	private class PostMapDelayed implements Runnable {
		private ArrayList<LatLng> latLngList;
		private LatLngBounds.Builder builder;

		public PostMapDelayed(ArrayList<LatLng> latLngList, LatLngBounds.Builder builder) {
			this.latLngList =latLngList;
			this.builder = builder;
		}

		@Override
		public void run() {
			drawRoute(latLngList, builder);
		}
	}

	/**
	 * Keeps the enclosing ScrollView from taking over drag gestures aimed at the map under this
	 * overlay image. On down and move it blocks interception and returns false, so the events
	 * reach the map; on up it allows interception again and consumes the event.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private class MapOverlayOntTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handler = false;
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// disable scrollview touch
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				// enable scrollview touch
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(false);
				handler = true;
				break;
			case MotionEvent.ACTION_MOVE:
				scrInvoiceScreen.requestDisallowInterceptTouchEvent(true);
				break;
			default:
				handler = true;
				break;
			}

			return handler;
		}
	}

	private class ShareTripOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Fits the camera to the booked pickup and destination before taking the snapshot that
			// is shared.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(sLat, sLng));
			builder.include(new LatLng(dLat, dLng));
			boundToMap(builder);
			cropMapAndSave();
		}
	}

	private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// The error listener is set only while this response is parsed, so the OK button of a
			// parse-error dialog closes the screen; clearing it afterwards keeps later parses from
			// finishing the activity.
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			tripInvoiceModel = responseParser.getTripInvoiceModel(result);
			responseParser.setAlertDialogListener(null);
			if (tripInvoiceModel != null) {
				// These fields must be copied before setDataInFields, setMapIcons and loadTripCsv
				// run, because all three read them instead of the model.
				tourId = tripInvoiceModel.getTourId();
				userTourId = "" + tripInvoiceModel.getUserTourId();
				tripStatus = tripInvoiceModel.getStatus();
				tripDateTime = tripInvoiceModel.getDateTime();
				sLat = tripInvoiceModel.getSourceLatitude();
				sLng = tripInvoiceModel.getSourceLongitude();
				dLat = tripInvoiceModel.getDestinationLatitude();
				dLng = tripInvoiceModel.getDestinationLongitude();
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
				setMapIcons();
				
				Logger.debug("invoicejson" + result);
				// The raw response JSON is stored under this tour id.
				TripInvoiceModel.updateInvoice(tourId, result);
				
				totalFare = tripInvoiceModel.getTotal();
				minimumFare = tripInvoiceModel.getMinimumFare();
				setDataInFields(tripInvoiceModel);
				setMapIcons();
				// Starts the CSV download last; its completion replaces the booked-coordinate pins
				// with the GPS track.
				loadTripCsv();
			}
		}
	}

	/**
	 * Download callback for a driver photo: on each update it decodes the stored file, sampled for
	 * a 200 by 200 target, into the driver image view.
	 */
	private class DriverProfileImageResult implements FileLoadAsyncTaskListDelegate {
		private String imageLocalPath;

		public DriverProfileImageResult(String imageLocalPath) {
			this.imageLocalPath = imageLocalPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String imagePath) {
			imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(imageLocalPath, 200, 200));
		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {

		}
	}

	/**
	 * OK handler for API error dialogs; closing the activity leaves no half-filled invoice on
	 * screen.
	 */
	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {
			finish();
		}
	}

	private class RatingButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Needs the loaded invoice for the rental flag; the rating screen receives the tour
			// ids and an invoice-flow marker.
			if (tripInvoiceModel == null) {
				return;
			}
			Intent intent;
			intent = new Intent(activity, RateTripActivity.class);
			intent.putExtra("tourId", tourId);
			intent.putExtra("userTourId", userTourId);
			intent.putExtra("IS_RENTAL",tripInvoiceModel.isRental());
			intent.putExtra("INVOICE_FLOW",true);
			startActivity(intent);
		}

	}

	private class addDestinationLocationListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (tripInvoiceModel == null) {
				return;
			}
			// isSource is set before the network check so that whichever add or delete result
			// arrives next updates the destination row.
			isSource=false;
			if(!isNetworkAvailable(activity)){
				showDialog(getString(R.string.internet_connection), "", true);
			} else {
				// Works as a toggle: an existing favourite id is deleted; otherwise the add dialog
				// opens, pre-filled with the destination address, coordinates and tour id, and
				// with an empty place id.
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

	private class addSourceLocationListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (tripInvoiceModel == null) {
				return;
			}
			// Same toggle as for the destination, but for the pickup side, using the booked pickup
			// coordinates.
			isSource=true;
			if(!isNetworkAvailable(activity)){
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
	 * Public entry point that sends the given favourite to the add-location API.
	 */
	public void addLocation(AddLocationModel addLocationModel) {
		AddLocationApiTask(addLocationModel);
	}

	private void AddLocationApiTask(AddLocationModel addLocationModel) {
		// Runs with a "wait" progress message; AddLocationApiCallResult handles the response.
		ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity,
				new AddLocationApiCallResult(), addLocationModel);
		carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
		carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);

	}

	private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String addLocationResult) {
			// Updates the side chosen by isSource, showing the nickname and address from the
			// addLocationModel field set when the dialog was opened; the returned id is stored so
			// that the next star tap deletes it.
			AddLocationResponseModel addLocationResponseModel = responseParser
					.getAddLocationResponseModel(addLocationResult);
			if (addLocationResponseModel != null) {
				if (isSource) {
					ibtnPickup.setImageResource(R.drawable.icon_star_fav);
					txtTripSource.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname()
							+ "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
					pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
				} else {
					ibtnDestination.setImageResource(R.drawable.icon_star_fav);
					txtTripDestination.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname()
							+ "</B><br>" + addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity, addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
					destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();

				}
			}
		}
	}

	/*
	 * Delegate for the info dialog; the result is ignored
	 */
	public class DialogDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String value) {
		}

	}

	private void deleteLocationsApiCall(String favouriteLocationId) {
		// The same callback handles both sides; it reads isSource to choose which one to reset.
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity,
				 favouriteLocationId, new deleteLocationsApiResult());
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String result) {
			// On success the stored id is cleared to "", so the next tap adds again. The address
			// text goes back to the invoice favourite's plain address if the invoice had one,
			// otherwise to the booked address. The toast shows the first message, so the parsed
			// model needs at least one.
			MessageModel messageModel = responseParser.getSuccessModel(result);
			if (messageModel != null) {
				Toast.makeText(activity, messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
				if(isSource){
					pickupLocationId = "";
					ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
					if (tripInvoiceModel.getPickupFavouriteLocationsModel() != null) {
						txtTripSource.setText(Html.fromHtml(tripInvoiceModel.getPickupFavouriteLocationsModel().getFavouriteAddress()));
					} else {
						txtTripSource.setText(tripInvoiceModel.getSourceAddress());
					}
				}else{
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

	private void showDialog(String message, String status, boolean isCancelable) {
		// Info dialog with a single OK button; DialogDelegate ignores its result, and the dialog's
		// cancelability is set after it is shown.
		CommonInfoDialog commonLoginDialog = new CommonInfoDialog(activity, activity.getResources().getString(
				R.string.ok), message, status, new DialogDelegate());
		commonLoginDialog.show();
		commonLoginDialog.setCancelable(isCancelable);
	}
}
