/*
 * Confirms an operator's booking of a ride to a fixed "bon plan" destination and posts it to the
 * booking API. onCreate runs initUI, setListeners, getIntentData, setData and
 * setCountryCodeToSpinner in that order. getIntentData reads the pickup, car type and favourite
 * JSON extras, lets a parsed bon plan override the destination, and asks the server for a fare
 * estimate; EstimateFareApiResult then stores the fare and distance fields that bookCar later
 * sends. The confirm button runs validateFields and several checks, then builds a BookACarModel; a
 * SUCCESS reply opens PassengerMenuActivity. The star buttons add or remove a favourite pickup or
 * destination, and the shared isSource flag and location id fields decide which side each API
 * result updates.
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

/** this activity represents to confirm booking of fixed destination */
public class OperatorBonPlansConfirmBookingActivity extends AbstractFragmentActivity{
	private View view;
	private Activity activity;
	private TextView txtCarType, txtCarTypeValue, txtEstimatedCharges,
			txtDestination, txtDestinationValue, txtPickup, txtPickupValue;
	private Button btnConfirm;
	private ImageView imgCarType;
	private EditText etPassengerName, etPassengerContact, etPassengerEmail;
	private Bundle bundle;
	private String carId;
	/**
	 * Coordinates held as boxed Doubles; the destination ones start from the intent, may be
	 * replaced by the bon plan or the map picker, and are zeroed when the estimate reports no
	 * distance. The driver values stay 0.0 when their extras are absent.
	 */
	private Double pickUpLatitude, pickUpLongitude, destinationLat, destinationLong, currentLat, currentLong, driverLat=0.0,
			driverLng=0.0 ;
	private Double receiverLat,receiverLng;
	private String pickUpPlace, destinationPlace, passengerName, destinationAddress,passnegerContact,passnegerEmail;
	private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute,bookACarApiCallAsyncTask;
	/**
	 * totalFareWithDiscount and distanceInKM are set from the estimate response; bookCar refuses
	 * to book while distanceInKM is zero or less. The per-unit fares are filled only by
	 * fareCalculator from the cached car type list.
	 */
	private double totalFare,totalFareWithDiscount, distanceInKM, baseFare, minimumFare, perMileFare, perMinFare;
	private double distanceDriver=0.0;
	private double additionalChargePercent, discountPercent;
	private DecimalFormat decimalFormat;
	private NumberFormat formatter;
	private CheckBox chkSelf;
	private boolean isSelfSelected = false;
	private UserModel userModel;
	private LinearLayout lnLayoutDestination;
	private BookACarModel bookACarModel;
	private String distanceStatus = "continue";
	private TwoButtonActionDialog twoButtonActionDialog;
	private ImageButton ibtnPickup, ibtnDestination;
	private AddLocationModel addLocationModel;
	/**
	 * Tells AddLocationApiCallResult which row a new favourite belongs to: true for pickup, false
	 * for destination. It is set just before the add dialog is shown.
	 */
	private boolean isSource=true;
	private OperatorLocationDialog addUpdateLocationDialog;
	/**
	 * Favourite ids of the current pickup and destination; null or empty means the place is not a
	 * favourite, and a non-empty id makes the star button delete instead of add.
	 */
	private String destinationLocationId, pickupLocationId;
	private Spinner spnCountryId;
	private String[] countryList;
	/**
	 * Raw JSON extras: favourite pickup, favourite destination and the selected bon plan.
	 */
	private String pickLocationJson,destLocationJson,lesBonPlanJson;
	private int paymentModeSelected;
	private int minimumCashCharge;
	/**
	 * Time parts of the estimate; driverTime and passengerTime are cast to long when booking, so
	 * 12.7 becomes 12.
	 */
	private double durationInMinute, driverTime=0.0, passengerTime=0.0, totalTimeFare=0.0,totalDistanceFare=0.0;
	private BonPlansResponseModel bonPlansResponseModel;
	private Double cancellationCharge;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operator_bon_plans_confirm_booking);
		activity = this;
		// US symbols keep the decimal separator a dot on any device locale.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		decimalFormat = new DecimalFormat("00.00", otherSymbols);
		formatter = ApplicationController.getNumberFormatter();
		// Views must exist before setData and the fare callback write to them, and setData needs
		// the fields that getIntentData fills, so this order is required.
		initUI();
		setListeners();
		getIntentData();
		setData();
		setStatusBar();
		// Fills countryList, which the "self" checkbox scans to select the user's country code.
		setCountryCodeToSpinner();
	}

	private void setListeners() {
		btnConfirm.setOnClickListener(new BookingConfirmOnClickListener());
		chkSelf.setOnClickListener(new onSelfSelectListener());
		ibtnPickup.setOnClickListener(new addSourceLocationListener());
		ibtnDestination.setOnClickListener(new addDestinationLocationListener());
	}

	private void setData() {
		Gson gson;
		// Car type ids "1", "2" and "3" map to taxi, classic and VIP; any other id leaves the
		// layout's default icon and label.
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
		// Plain addresses shown first; a favourite JSON below replaces each with the nickname in
		// bold above the address.
		txtPickupValue.setText(pickUpPlace);
		txtDestinationValue.setText(destinationAddress);
		String userModelData = appPreferenceManager.getUserData();
		gson = new Gson();
		// The logged-in user, kept for the "self" checkbox to copy name, email and phone into the
		// form.
		userModel = gson.fromJson(userModelData, UserModel.class);
		// A favourite pickup fills the star and keeps its id, so the next tap on the star removes
		// it instead of adding it.
		if (pickLocationJson != null && pickLocationJson.length() > 0) {
			FavouriteLocationModel addLocationModel = gson.fromJson(
					pickLocationJson, FavouriteLocationModel.class);
			txtPickupValue
					.setText(Html.fromHtml("<B>"
							+ addLocationModel.getFavouriteNickname()
							+ "</B><br>"
							+ addLocationModel.getFavouriteAddress()));
			ibtnPickup.setImageResource(R.drawable.icon_star_fav);
			pickupLocationId = addLocationModel.getFavouriteLocationsId();
		}
		if (destLocationJson != null && destLocationJson.length() > 0) {
			FavouriteLocationModel addLocationModel = gson.fromJson(
					destLocationJson, FavouriteLocationModel.class);
			txtDestinationValue.setText(Html
					.fromHtml("<B>" + addLocationModel.getFavouriteNickname()
							+ "</B><br>"
							+ addLocationModel.getFavouriteAddress()));
			ibtnDestination.setImageResource(R.drawable.icon_star_fav);
			destinationLocationId = addLocationModel.getFavouriteLocationsId();
		}
		
	}

	private void getIntentData() {
		bundle = getIntent().getExtras();
		pickUpPlace = bundle.getString("pickUpPlace");
		// Pickup coordinates arrive as strings, so a missing or non-numeric extra makes
		// parseDouble throw here.
		pickUpLatitude = Double.parseDouble(bundle.getString("pickUpLatitude"));
		pickUpLongitude = Double.parseDouble(bundle.getString("pickUpLongitude"));
		driverLat=bundle.getDouble("driverLocationLat",0.0);
		driverLng=bundle.getDouble("driverLocationLng",0.0);
		// The initial destination is read from the "currentLatitude"/"currentLongitude" extras.
		destinationLat = Double.parseDouble(getIntent().getStringExtra("currentLatitude"));
		destinationLong = Double.parseDouble(getIntent().getStringExtra("currentLongitude"));
		currentLat = bundle.getDouble("currentLatForDestScreen",0.0);
		currentLong = bundle.getDouble("currentLngForDestScreen",0.0);
		destinationAddress = bundle.getString("destinationPlace");
		destinationPlace = bundle.getString("destinationPlace");
		carId = bundle.getString("carId");
		pickLocationJson = bundle.getString("PickupLocationJson");
		destLocationJson = bundle.getString("DestLocationJson");
		lesBonPlanJson = bundle.getString("lesBonPlanJson");
		// The bon plan is parsed only when its JSON is non-empty; when parsing yields a model, its
		// coordinates and address replace the destination read above.
		if (!TextUtils.isEmpty(lesBonPlanJson)) {
			bonPlansResponseModel = responseParser.getLesBonPlansResponseModel(lesBonPlanJson);
		}
		
		if (bonPlansResponseModel != null){
			destinationLat = bonPlansResponseModel.getLatitude();
			destinationLong = bonPlansResponseModel.getLongitude();
			destinationAddress = bonPlansResponseModel.getAddress();
			destinationPlace = bonPlansResponseModel.getAddress();
		}
		
		// Runs last so the estimate uses the final destination, including any bon plan override.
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
		// Keeps the checkbox's selected state in step with isSelfSelected, which starts false.
		chkSelf.setSelected(isSelfSelected);
		lnLayoutDestination = (LinearLayout) findViewById(R.id.ln_layout_destination);
		btnConfirm = (Button) findViewById(R.id.btn_confirm_booking);
		txtHeader.setText(activity.getResources().getString(
				R.string.confirm_booking));
		txtNotificationCount.setVisibility(View.GONE);
		// Charges stay hidden until initializeFare receives an estimate.
		txtEstimatedCharges.setVisibility(View.GONE);
		etPassengerContact = (EditText) findViewById(R.id.et_passenger_number);
		etPassengerEmail = (EditText) findViewById(R.id.et_passenger_email);
		etPassengerName = (EditText) findViewById(R.id.et_passenger_name);
		spnCountryId = (Spinner) findViewById(R.id.spn_country_id);

		ibtnPickup = (ImageButton) findViewById(R.id.ibtn_pickup);
		ibtnDestination = (ImageButton) findViewById(R.id.ibtn_destination);

	}

	/** this method loads the fare details of the selected car type */
	private void fareCalculator() {
		String json = appPreferenceManager.getCarTypeData();
		ArrayList<FareDetailModel> fareDetailModel = responseParser
				.getCarTypeList(json);
		// A null or empty car type list leaves every fare field unchanged.
		if (fareDetailModel != null
				&& (fareDetailModel == null || fareDetailModel.size() != 0)) {
			for (FareDetailModel carTypeModel : fareDetailModel) {
				// Matches the car type id case-insensitively; if several entries match, the last
				// one's values are kept.
				if (carTypeModel.getCarTypeId().equalsIgnoreCase("" + carId)) {
					baseFare = carTypeModel.getMinimumFare();
					perMileFare = carTypeModel.getPerKmFare();
					perMinFare = carTypeModel.getPerMinuteFare();
					minimumFare = carTypeModel.getMinimumFare();
					cancellationCharge = carTypeModel.getCancellationCharges();
					additionalChargePercent = carTypeModel.getAdditionalCharges();
					discountPercent = carTypeModel.getDiscount();
					Logger.debug(carTypeModel.getBaseFare() + ":::"
							+ carTypeModel.getCarTypeId() + ":::"
							+ carTypeModel.getPerKmFare());
				}
			}
		}
	}

	/**
	 * Applies a destination picked on the map. Favourite state is reset first (empty star, empty
	 * id) and restored only when a favourite JSON comes with it, in which case the favourite's
	 * address replaces the given one. A new estimate is requested each time.
	 */
	public void setDestination(Double lat, Double lng, String address, String locationJson) {
		destinationLat = lat;
		destinationLong = lng;
		destinationPlace = address;
		destinationAddress = address;
		txtDestinationValue.setText(destinationAddress);
		txtEstimatedCharges.setVisibility(View.VISIBLE);
		ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
		destinationLocationId ="";
		if (locationJson !=null && locationJson.length()>0) {
			Gson gson = new Gson();
			FavouriteLocationModel  favouriteLocationModel = gson.fromJson(locationJson, FavouriteLocationModel.class);
			destinationLocationId = favouriteLocationModel.getFavouriteLocationsId();
			ibtnDestination.setImageResource(R.drawable.icon_star_fav);
			txtDestinationValue.setText(Html.fromHtml("<B>"+
					favouriteLocationModel.getFavouriteNickname()+"</B><br>"+
					favouriteLocationModel.getFavouriteAddress()));
			destinationAddress = favouriteLocationModel.getFavouriteAddress();
			destinationPlace = favouriteLocationModel.getFavouriteAddress();
		}
		callEstimateFareApi();
	}

	/**
	 * Builds the estimate request from the current pickup, destination and car type with booking
	 * type "1" and no promo code; the bon plan flag and id are added only when the plan has a
	 * non-empty id.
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
		if (bonPlansResponseModel!=null && !TextUtils.isEmpty(bonPlansResponseModel.getBonPlanId())) {
			estimateFareModel.setBonPlan(true);
			estimateFareModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
			
		}
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEstimateFare(activity,
				estimateFareModel, new EstimateFareApiResult());
		// The task is passed to its own execute, as every API call in this activity does.
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String json) {
			// When parsing returns null, the fare fields and the shown charges keep their previous
			// values.
			EstimateFareResponseModel estimateFareResponseModel = responseParser.getEstimateResponse(json);
			if (estimateFareResponseModel != null) {
				initializeFare(estimateFareResponseModel);
			}
		}
	}

	/**
	 * Copies the server's breakdown into fields that bookCar sends back unchanged. The server
	 * total is both the displayed charge (rounded by CommonUtils) and the booked amount.
	 */
	private void initializeFare(EstimateFareResponseModel estimateFareResponseModel) {
		totalDistanceFare=estimateFareResponseModel.getDistanceFare();
		distanceInKM = estimateFareResponseModel.getDistance();
		distanceDriver=estimateFareResponseModel.getDriverToPickupDistance();
		totalTimeFare=estimateFareResponseModel.getTimeFare();
		driverTime=estimateFareResponseModel.getDriverPickupTime();
		passengerTime=estimateFareResponseModel.getPickupDestinationTime();
		totalFareWithDiscount = estimateFareResponseModel.getTotal();
		txtEstimatedCharges.setVisibility(View.VISIBLE);
		txtEstimatedCharges
				.setText(activity.getResources().getString(R.string.charges)
						+ " : "
						+ activity.getResources().getString(R.string.currency_name)
						+ CommonUtils.getInstance().getRoundOffValue(
								totalFareWithDiscount));
	}


	private class BookingConfirmOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			bookCar();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared number formatter is fetched again each time the activity comes back to the
		// foreground.
		formatter = ApplicationController.getNumberFormatter();
	}

	/** this method validates the data and calls API */
	private void bookCar() {
		// Checks run in order and the first failure stops the booking: form fields, network,
		// pickup text equal to destination text (ignoring case), no route distance, and a missing
		// bon plan.
		if (validateFields()) {
			if (!isNetworkAvailable(activity)) {
				showDialog(activity
						.getString(R.string.internet_connection), "", true);
			}  else if(pickUpPlace.equalsIgnoreCase(destinationPlace)){
				showDialog(getString(R.string.pickup_destination_same_msg), "", true);
			}else if (distanceInKM <=0) {
				txtDestinationValue.setText("");
				showDialog(getString(R.string.destination_not_found_msg), "", true);
				destinationAddress = "";
				destinationLat=0.0;
				destinationLong=0.0;
				totalFareWithDiscount=0.0;
				txtEstimatedCharges.setText(activity.getResources().getString(R.string.charges)	+ " : "
								+ activity.getResources().getString(R.string.currency_name)
								+ CommonUtils.getInstance().getRoundOffValue(totalFareWithDiscount));
				ibtnDestination.setImageResource(R.drawable.img_fav_star_empty);
				ibtnPickup.setImageResource(R.drawable.img_fav_star_empty);
				txtDestinationValue.setHint(R.string.dest_enter_req);
			}else if(bonPlansResponseModel == null) {
				displayToastMessage(activity.getResources().getString(R.string.invalid_les_bon_plan_selected));
			}else{
				
				bookACarModel = new BookACarModel();
				bookACarModel.setCarTypeId(carId);
				bookACarModel.setSourceAddress(pickUpPlace);
				bookACarModel.setsLatitude(pickUpLatitude + "");
				bookACarModel.setsLongitude(pickUpLongitude + "");
				bookACarModel.setDestinationAddress(destinationAddress);
				bookACarModel.setdLatitude(destinationLat + "");
				bookACarModel.setdLongitude(destinationLong + "");
				bookACarModel.setpFirstName(passengerName);
				bookACarModel.setpLastName("");
				bookACarModel.setpEmail(passnegerEmail);
				// Phone is the selected country code followed by the typed number with no
				// separator.
				bookACarModel.setpPhone(spnCountryId.getSelectedItem().toString() +passnegerContact);
				bookACarModel.setDestinationFavouriteLocationsId(destinationLocationId);
				bookACarModel.setPickupFavouriteLocationsId(pickupLocationId);
				bookACarModel.setDriverPickupTime((long)driverTime);
	    		bookACarModel.setPickupDestinationTime((long)passengerTime);
	    		bookACarModel.setDistanceFare(totalDistanceFare);
	    		bookACarModel.setTimeFare(totalTimeFare);
				String distance="";
				
				// Distances are sent as "00.00" strings, e.g. 3.456 km becomes "03.46" and 0
				// becomes "00.00".
				try {
					bookACarModel.setCharges(totalFareWithDiscount);
					bookACarModel.setTotal(totalFareWithDiscount);
					distance = formatFigureToTwoPlaces(distanceInKM);
	    			bookACarModel.setDistance(distance + "");
	    			distance=formatFigureToTwoPlaces(distanceDriver);
	    			bookACarModel.setDriverToPickupDistance(distance+"");
				} catch (Exception e) {
				}
				
				// The bon plan flag is true only when the plan id is non-empty; the id itself is
				// sent either way.
				bookACarModel.setBonPlan(!TextUtils.isEmpty(bonPlansResponseModel.getBonPlanId()));
				bookACarModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
				// The stored trip distance is the pickup-to-destination distance.
				appPreferenceManager.setTripDistance("" + formatFigureToTwoPlaces(distanceInKM));
				callBookACarApi();
			}
		}

	}

	/** this method validates the fields */
	private boolean validateFields() {
		// Inputs are trimmed before checking and kept in fields for bookCar.
		passengerName = etPassengerName.getText().toString().trim();
		passnegerContact = etPassengerContact.getText().toString().trim();
		passnegerEmail = etPassengerEmail.getText().toString().trim();
		ValidationRule validationRule = new ValidationRule();
		// The first failing rule shows its message and returns false: name empty or invalid,
		// contact empty or shorter than 7 characters, email empty, invalid or containing a space.
		if (passengerName.equalsIgnoreCase("")) {
			showDialog(activity.getResources().getString(R.string.msg_first_name_p), "", true);
			return false;
		} else if (!validationRule.isValidFullName(passengerName)) {
			showDialog(activity.getResources().getString(R.string.invalid_name_p), "", true);
			return false;
		}  else if (passnegerContact.equalsIgnoreCase("")) {
			showDialog(activity.getResources().getString(R.string.msg_mobile_p), "", true);
			return false;
		}else if (passnegerContact.length()<7) {
			showDialog(activity.getResources().getString(R.string.invalid_mobile_p), "", true);
			return false;
		}else if (passnegerEmail.equalsIgnoreCase("")) {
			showDialog(activity.getResources().getString(R.string.msg_email_p), "", true);
			return false;
		} else if (!validationRule.isValidEmail(passnegerEmail)) {
			showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
			return false;
		} else if (passnegerEmail.contains(" ")) {
			showDialog(activity.getResources().getString(R.string.invalid_email), "", true);
			return false;
		}
		return true;
	}

	/** this method converts figures to two places after decimal point */
	@Override
	public String formatFigureToTwoPlaces(double figure) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		otherSymbols.setDecimalSeparator('.');
		// Pattern "00.00" gives at least two integer digits and exactly two decimals, e.g. 5
		// becomes "05.00" and 123.456 becomes "123.46".
		DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
		return myFormatter.format(figure);
	}

	private void callBookACarApi() {
		bookACarApiCallAsyncTask = AsyncTaskForRequest.getBookACarOperatorApiTask(bookACarModel, activity,new BookACarApiResult());
		bookACarApiCallAsyncTask.execute(bookACarApiCallAsyncTask);
		// The socket helper is started right after the booking request is launched, before its
		// result comes back.
		SocketHelper.getInstance(activity).initSocketHelper();
	}

	private class BookACarApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String json) {
			Gson gson = new Gson();
			// A null response is ignored. SUCCESS opens the passenger menu, ERROR-BUSSINESS shows
			// the server messages, and any other type gives no feedback.
			if (json != null) {
				BookingResponseModel messageModel = responseParser
						.getBookingResponseModel(json);
				if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
					switchToActivity(activity, PassengerMenuActivity.class,
							null);
				} else if (messageModel.getType().equalsIgnoreCase(
						"ERROR-BUSSINESS")) {
					showDialog(messageModel.getMessages(), "", true);
				}
			}

		}
	}

	/**
	 * Delegate for the info dialogs; it takes no action on the call it receives.
	 */
	public class DialogDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String call) {
		}
	}

	private void showDialog(String message, String title, boolean flag) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
				activity.getResources().getString(R.string.ok),
				message, title, new DialogDelegate());
		commonInfoDialog.show();
		// Cancelable is set after show, so whether back or an outside tap closes the dialog
		// follows the flag.
		commonInfoDialog.setCancelable(flag);
	}

	private void showActionDialog(String message, boolean cancelable,
			View.OnClickListener oklistener, View.OnClickListener cancelListioner) {
		twoButtonActionDialog = new TwoButtonActionDialog(activity, getString(R.string.ok),
				getString(R.string.cancel), message, oklistener, cancelListioner);
		twoButtonActionDialog.show();
		twoButtonActionDialog.setCancelable(cancelable);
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
	
	/**
	 * Opens the map picker with request code 1234, centred on the passenger's stored position; if
	 * that is null or exactly 0,0 the pickup point is used instead. onActivityResult handles the
	 * result.
	 */
	private class DestinationSelectListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent i = new Intent(activity, FareDialogLocationFromMapActivity.class);
			currentLat = ApplicationController.PASSENGER_CURRENT_LAT;
			currentLong = ApplicationController.PASSENGER_CURRENT_LNG;
			if (currentLat == null || (currentLat == 0 && currentLong == 0)) {
				currentLat = pickUpLatitude;
				currentLong = pickUpLongitude;
			}
			i.putExtra("IS_DESTINATION", true);
			i.putExtra("latitude", currentLat);
			i.putExtra("longitude", currentLong);
			activity.startActivityForResult(i, 1234);
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled; cancelled pickers change nothing.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case 1234:
				// Missing coordinates default to 0.0, which the next estimate then uses.
				setDestination(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0), data.getStringExtra("ADDRESS"), data.getStringExtra("DestLocationJson"));
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Toggles between filling the form with the logged-in user's data and clearing it. The phone
	 * is stored with its country code, so that code is removed from the number, e.g. phone
	 * "+33612345678" with code "+33" gives "612345678", and the matching spinner entry is
	 * selected.
	 */
	private class onSelfSelectListener implements View.OnClickListener{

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
				etPassengerContact.setText(userModel.getPhoneNo().replace(
						userModel.getPhoneNoCode(), ""));
				for (int i = 0; i < countryList.length; i++) {
					if (countryList[i]
							.equalsIgnoreCase(userModel.getPhoneNoCode())) {
						spnCountryId.setSelection(i);
					}
				}
			}
			chkSelf.setSelected(isSelfSelected);
		}
	}
	
	private class addSourceLocationListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The star acts as a toggle: a saved favourite id deletes it, otherwise the add dialog
			// opens with the pickup address, coordinates and an empty place id.
			if (pickupLocationId != null && pickupLocationId.length() > 0) {
				deleteLocationsApiCall(pickupLocationId, "source");
			} else {
				addLocationModel = new AddLocationModel();
				addLocationModel.setFavouriteAddress(pickUpPlace);
				addLocationModel.setFavouriteLatitude(pickUpLatitude);
				addLocationModel.setFavouriteLongitude(pickUpLongitude);
				addLocationModel.setFavouritePlaceId("");
				isSource = true;
				addUpdateLocationDialog = new OperatorLocationDialog(activity,
						"ADD", addLocationModel);
				addUpdateLocationDialog.show();
			}
		}
	}
	
	private class addDestinationLocationListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Same toggle as the pickup star, using the current destination values.
			if (destinationLocationId != null && destinationLocationId.length() > 0) {
				deleteLocationsApiCall(destinationLocationId, "destination");
			}else {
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
	 * Public entry that sends a location model to the add-location API.
	 */
	public void addLocation(AddLocationModel addLocationModel) {
		AddLocationApiTask(addLocationModel);
	}

	private void AddLocationApiTask(AddLocationModel addLocationModel) {
		ApiCallAsyncTask carFareApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity,
				new AddLocationApiCallResult(), addLocationModel);
		// The request shows a progress message while it runs.
		carFareApiCallAsyncTask.setProgressBarMessage(getString(R.string.wait));
		carFareApiCallAsyncTask.execute(carFareApiCallAsyncTask);
	}

	private class AddLocationApiCallResult implements
			ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
			if (addLocationResponseModel != null) {
				// Display text is built from the addLocationModel field, the object given to the
				// dialog, while the new id comes from the response; isSource picks the row.
				if (isSource) {
					
					ibtnPickup.setImageResource(R.drawable.icon_star_fav);
					txtPickupValue.setText(Html.fromHtml("<B>"
							+ addLocationModel.getFavouriteNickname()
							+ "</B><br>"
							+ addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity,
							addLocationResponseModel.getMessage(),
							Toast.LENGTH_LONG).show();
					pickupLocationId = addLocationResponseModel.getFavouriteLocationsId();
				} else {
					ibtnDestination.setImageResource(R.drawable.icon_star_fav);
					txtDestinationValue
							.setText(Html.fromHtml("<B>"
									+ addLocationModel.getFavouriteNickname()
									+ "</B><br>"
									+ addLocationModel.getFavouriteAddress()));
					Toast.makeText(activity,
							addLocationResponseModel.getMessage(),
							Toast.LENGTH_LONG).show();
					destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
				}
			}
		}
	}
	
	/**
	 * action is "source" or "destination" and tells the result which row to reset.
	 */
	private void deleteLocationsApiCall(String locationId, String action) {
		ApiCallAsyncTask callAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(
						activity, locationId,new deleteLocationsApiResult(action));
		callAsyncTask.execute(callAsyncTask);
	}
	
	private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
		String action;

		deleteLocationsApiResult(String action) {
			this.action = action;
		}

		@Override
		public void apiCallResult(String json) {
			MessageModel messageModel = responseParser.getSuccessModel(json);
			if (messageModel != null) {
				Toast.makeText(activity, messageModel.getMessages()[0],
						Toast.LENGTH_LONG).show();
				// Any action other than "source" resets the destination. The label goes back to
				// the plain address and the id to empty, so the star adds again.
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
	
	private void setCountryCodeToSpinner() {
		// Country codes come from a string array resource; their order sets the spinner indexes
		// used by the self checkbox.
		countryList = getResources().getStringArray(R.array.array_country_code);
		CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
		spnCountryId.setAdapter(countryCodeAdapter);
	}

}
