/*
 * Runs a fare-estimate panel that sits inside the host activity's layout rather than in a separate
 * window. show() binds the child views, fills the rate rows from car type data kept in
 * preferences, and attaches the click handlers. Pickup and destination are chosen on a map screen
 * opened with request code 1234. The chosen place comes back through setLatLngDataToFareDialog,
 * which stores its coordinates in fields. Calculate Fare checks both addresses and sends them with
 * the car type to an estimate request, and the callback writes the total fare and distance. A
 * second path, calculateRoute, fetches a distance and prices the trip locally from the rates that
 * setViews stored, rounding up to a multiple of 10; show() must run before any method that touches
 * the text views, because initLayout is where they are bound.
 */
package com.talleren.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.model.EstimateFareModel;
import com.talleren.model.EstimateFareResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.models.ElementModel;
import com.talleren.models.RowsModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.FareDialogLocationFromMapActivity;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class FareCalculatorDialog {
	/**
	 * CLASSIC, TAXI and VIP are the values compared against type. type is also sent as the car
	 * type id and matched as a decimal string against each FareDetailModel id, so 2 matches "2".
	 */
	public static final int CLASSIC = 2;
	private View view;
	private RelativeLayout rltLayoutRoot;
	private TextView txtHeading, txtBaseFare, txtBaseFareValue, txtPerKm,
			txtPerKmValue, txtPerMin, txtPerMinValue, txtMinFare,
			txtAdditionalChargesValue, txtDiscountValue, txtDestinationHead,
			txtPickUpHead, txtDestination, txtPickUp, txtTotalFare,
			txtTotalDistance;
	private ImageView imgDownArrowHatchback, imgDownArrowSedan, imgDownArrowSuv;
	private ImageView ibtnCarHatchBack;
	private ImageView ibtnCarSedan;
	private ImageView ibtnCarSuv;
	private Button ibtnCancel, ibtnCalculateFare;
	/**
	 * Chooses the heading text, which car type's rates setViews loads, and the car type id sent
	 * with the estimate request.
	 */
	private int type;
	public static final int TAXI = 1;
	public static final int VIP = 3;
	private Typeface typeFaceMyriad;
	/**
	 * distanceInMiles holds kilometres, because the route callback divides metre values by 1000
	 * and adds them here. calculateRoute resets it to 0 before each request.
	 */
	private double distanceInMiles, distanceInMts;
	private ApiCallAsyncTask apiCallAsyncTaskCalculateRoute;
	private SlidingFragmentActivity activity;
	private String destination, pickUpLocation;
	/**
	 * These stay null until a location is picked. The calculate button only sends them once both
	 * address texts are non-empty, and setLatLngDataToFareDialog sets each text together with its
	 * coordinates.
	 */
	private Double destinationLat, destinationLng, pickUpLat, pickUpLng;
	private AppPreferenceManager appPreferenceManager;
	private ResponseParser responseParser;
	/**
	 * The rate fields below are filled by setViews from the matching car type, and the route
	 * callback combines them into a fare.
	 */
	private double baseFare;
	private double perMileFare;
	private double perMinFare;
	private double cancellationCharge;
	private double minimumFare;
	private double totalFare;
	private double discountPercent;
	private double additionalChargePercent;
	private double totalFareWithAdditionalCharge;
	private double totalFareWithDiscount;
	/**
	 * With the "00" pattern a whole number is padded to at least two digits and has no fraction,
	 * so 7.4 gives "07" and 123.6 gives "124". With the "#0" pattern, 7.4 gives "7".
	 */
	private DecimalFormat decimalFormat;
	private DecimalFormat decimalFormatForConstants;
	private Double currentLatitude;
	private Double currentLongitude;

	/**
	 * Only stores references; no view lookups happen until show(). The three car image buttons are
	 * used by CarTypeOnItemClickListener.
	 */
	public FareCalculatorDialog(SlidingFragmentActivity activity, View view,
			int type, ImageView ibtnCarHatchBack, ImageView ibtnCarSedan,
			ImageView ibtnCarSuv, Double currentLatitude, Double currentLongitude) {
		this.activity = activity;
		this.view = view;
		this.type = type;
		appPreferenceManager = new AppPreferenceManager(activity);
		responseParser = new ResponseParser(activity);
		this.ibtnCarHatchBack = ibtnCarHatchBack;
		this.ibtnCarSedan = ibtnCarSedan;
		this.ibtnCarSuv = ibtnCarSuv;
		this.currentLatitude = currentLatitude;
		this.currentLongitude = currentLongitude;

	}

	/**
	 * Each call binds the views again, reloads the rates from preferences and attaches fresh
	 * listeners, then shows the panel.
	 */
	public void show() {
		initLayout(view);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Only hides the panel, so the stored coordinates and rates stay in the fields for the next
	 * show().
	 */
	public void dismiss() {
		view.setVisibility(View.GONE);
	}

	private void initLayout(final View view) {
		// US symbols with '.' keep the decimal separator a period whatever the device locale is.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator('.');
		// Decimal Format
		decimalFormat = new DecimalFormat("00", symbols);
		decimalFormatForConstants = new DecimalFormat("#0", symbols);

		// The root is looked up on the activity rather than on the passed view, and every TextView
		// under it gets the font from setAllTypeface.
		rltLayoutRoot = (RelativeLayout) activity
				.findViewById(R.id.rlt_layout_dialog_fare_calculator);
		setAllTypeface(rltLayoutRoot);

		txtHeading = (TextView) view
				.findViewById(R.id.txt_fare_calculator_heading);
		imgDownArrowHatchback = (ImageView) view
				.findViewById(R.id.img_down_arrow_hatchback);
		imgDownArrowSedan = (ImageView) view
				.findViewById(R.id.img_down_arrow_sedan);
		imgDownArrowSuv = (ImageView) view
				.findViewById(R.id.img_down_arrow_suv);

		ibtnCancel = (Button) view.findViewById(R.id.ibtn_cancel);
		ibtnCalculateFare = (Button) view.findViewById(R.id.ibtn_calculate_fare);

		txtBaseFare = (TextView) view.findViewById(R.id.txt_base_fare);
		txtPickUpHead = (TextView) view.findViewById(R.id.txt_pickup);
		txtDestinationHead = (TextView) view.findViewById(R.id.txt_destination);
		txtBaseFareValue = (TextView) view.findViewById(R.id.txt_base_fare_value);
		txtPerKm = (TextView) view.findViewById(R.id.txt_per_km);
		txtPerKmValue = (TextView) view.findViewById(R.id.txt_per_km_value);
		txtPerMin = (TextView) view.findViewById(R.id.txt_per_min);
		txtPerMinValue = (TextView) view.findViewById(R.id.txt_per_min_value);
		txtMinFare = (TextView) view.findViewById(R.id.txt_min_fare);
		txtAdditionalChargesValue = (TextView) view
				.findViewById(R.id.txt_additional_value);
		txtDiscountValue = (TextView) view.findViewById(R.id.txt_discounts_value);
		txtDestination = (TextView) view.findViewById(R.id.txt_destination_value);
		txtPickUp = (TextView) view.findViewById(R.id.txt_pickup_value);
		txtTotalFare = (TextView) view.findViewById(R.id.txt_charges_value);
		// Placeholder fare text shown before any estimate; the cancel handler restores the same
		// text.
		txtTotalFare.setText(activity.getResources().getString(R.string.total_fare)
				+ " : " + activity.getResources().getString(R.string.currency_name)
				+ " 0.0" + " (Approx.)");
		txtTotalDistance = (TextView) view.findViewById(R.id.txt_distance_value);

		setViews();
		setListeners(view);
		setTypeFace();
	}

	private void setTypeFace() {
		// Both fonts are loaded through the activity's createTypeFace by asset file name. The
		// heading gets one font and the rate and result texts get the other.
		Typeface typeface = activity.createTypeFace("VarelaRound-Regular.ttf");
		Typeface typefaceGeosans = activity
				.createTypeFace("Varela-Regular.ttf");

		txtHeading.setTypeface(typefaceGeosans);
		txtBaseFare.setTypeface(typeface);
		txtBaseFareValue.setTypeface(typeface);
		txtPerKm.setTypeface(typeface);
		txtPerKmValue.setTypeface(typeface);
		txtPerMin.setTypeface(typeface);
		txtPerMinValue.setTypeface(typeface);
		txtMinFare.setTypeface(typeface);
		txtDestination.setTypeface(typeface);
		txtPickUp.setTypeface(typeface);
		txtTotalFare.setTypeface(typeface);
		txtTotalDistance.setTypeface(typeface);
	}

	private void setViews() {
		// CLASSIC and TAXI get their own heading, and any other type value falls through to the
		// VIP heading.
		txtHeading
				.setText((type == CLASSIC) ? activity.getResources().getString(
						R.string.fare_calculator_for_classic)
						: ((type == TAXI) ? activity.getResources().getString(
								R.string.fare_calculator_for_taxi) : activity
								.getResources().getString(
										R.string.fare_calculator_for_vip)));
		imgDownArrowHatchback.setVisibility(type == CLASSIC ? View.VISIBLE
				: View.GONE);
		imgDownArrowSedan.setVisibility(type == TAXI ? View.VISIBLE : View.GONE);
		imgDownArrowSuv.setVisibility(type == VIP ? View.VISIBLE : View.GONE);

		imgDownArrowSuv.setVisibility(View.GONE);
		imgDownArrowSedan.setVisibility(View.GONE);
		imgDownArrowHatchback.setVisibility(View.GONE);

		Logger.debug("Check data availability");
		// The car type data is stored as a string and parsed into a list. If the list is null or
		// empty, the rate fields keep their earlier values (0 on the first show) and the value
		// texts are not changed.
		String carTypeDetails = appPreferenceManager.getCarTypeData();
		Logger.debug(carTypeDetails);
		ArrayList<FareDetailModel> carTypeModel = responseParser
				.getCarTypeList(carTypeDetails);
		if (carTypeModel != null && !(carTypeModel.size() == 0)) {
			for (FareDetailModel item : carTypeModel) {
				// Matching ignores case and compares against type as a string. Every matching item
				// overwrites the rates, so the last match wins. baseFare and minimumFare both come
				// from getMinimumFare, so the floor applied in the route callback equals the
				// displayed minimum fare.
				if ((item.getCarTypeId()).equalsIgnoreCase(type + "")) {
					baseFare = item.getMinimumFare();
					perMileFare = item.getPerKmFare();
					perMinFare = item.getPerMinuteFare();
					minimumFare = item.getMinimumFare();
					cancellationCharge = item.getCancellationCharges();
					additionalChargePercent = item.getAdditionalCharges();
					discountPercent = item.getDiscount();
					txtBaseFareValue.setText(activity.getResources().getString(
							R.string.currency_name)
							+ "" + decimalFormatForConstants.format(minimumFare));
					txtPerKmValue.setText(activity.getResources().getString(
							R.string.currency_name)
							+ ""
							+ decimalFormatForConstants.format(perMileFare));
					txtPerMinValue.setText(activity.getResources().getString(
							R.string.currency_name)
							+ ""
							+ decimalFormatForConstants
									.format(perMinFare));
					// Additional charges and discount are shown with the currency prefix. The
					// route callback adds and subtracts them as flat amounts.
					txtAdditionalChargesValue.setText(activity.getResources()
							.getString(R.string.currency_name)
							+ ""
							+ decimalFormatForConstants
									.format(additionalChargePercent));
					txtDiscountValue.setText(activity.getResources().getString(
							R.string.currency_name)
							+ ""
							+ decimalFormatForConstants.format(discountPercent));
					Logger.debug(item.getBaseFare() + ":::" + item.getCarTypeId()
							+ ":::" + item.getPerKmFare());
				}
			}
		}
	}

	/**
	 * The "00.00" pattern gives at least two integer digits and exactly two decimals, so 3.456
	 * gives "03.46" and 12.3 gives "12.30".
	 */
	public String formatFigureToTwoPlacesDis(double number) {
		Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator('.');
		DecimalFormat myFormatter = new DecimalFormat("00.00", symbols);
		String distanceInMiles = myFormatter.format(number);
		return distanceInMiles;

	}

	/**
	 * The value text and its heading open the same picker, so tapping either label works. Setting
	 * a listener on the root makes it clickable, so taps on the panel background are consumed
	 * rather than reaching the views behind it.
	 */
	private void setListeners(final View view) {
		ibtnCancel.setOnClickListener(new CancelButtonOnClickListener());
		ibtnCalculateFare
				.setOnClickListener(new CalculateFareButtonOnClickListener());
		view.setOnClickListener(new DialogOnClickListener());
		txtDestination.setOnClickListener(new GetDestinationOnClickListener());
		txtDestinationHead.setOnClickListener(new GetDestinationOnClickListener());
		txtPickUp.setOnClickListener(new GetPickUpLocationOnClickListener());
		txtPickUpHead.setOnClickListener(new GetPickUpLocationOnClickListener());
	}

	private class CarTypeOnItemClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// which values 0, 1 and 2 map to long clicks on the hatchback, sedan and SUV buttons;
			// any other value does nothing.
			switch (which) {
			case 0:
				ibtnCarHatchBack.performLongClick();
				break;
			case 1:
				ibtnCarSedan.performLongClick();
				break;
			case 2:
				ibtnCarSuv.performLongClick();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Cancel Button on Click Listener class.
	 */
	private class CancelButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clears both addresses and the distance and restores the placeholder fare, then hides
			// the panel. The stored coordinates remain, but because the texts are empty, the
			// calculate button asks for new picks.
			txtDestination.setText("");
			txtPickUp.setText("");
			txtTotalFare.setText(activity.getResources().getString(
					R.string.total_fare)
					+ " : "
					+ activity.getResources().getString(R.string.currency_name)
					+ " 0.0" + " (Approx.)");
			txtTotalDistance.setText("");
			dismiss();
		}
	}

	/**
	 * Calculate Fare Button on Click Listener class.
	 */
	private class CalculateFareButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The checks run in order: empty pickup, then empty destination, then the same address
			// text ignoring case. Each failure shows a message, and only when all three pass is
			// the estimate requested; the comparison uses the text, not the coordinates.
			if (txtPickUp.getText().toString().equalsIgnoreCase("")) {
				showDialog(activity.getResources().getString(
						R.string.select_pickup));
			} else if (txtDestination.getText().toString()
					.equalsIgnoreCase("")) {
				showDialog(activity.getResources().getString(
						R.string.select_destination));
			} else if (txtPickUp.getText().toString()
					.equalsIgnoreCase(txtDestination.getText().toString())) {
				showDialog(activity.getResources().getString(
						R.string.pickup_destination_same));
			} else {
				callEstimateFareApi();
			}
		}
	}

	/**
	 * Dialog On Click Listener class.
	 */
	private class DialogOnClickListener implements View.OnClickListener {

		/**
		 * An empty handler; its only effect is making the root clickable.
		 */
		@Override
		public void onClick(View v) {

		}
	}

	public class DialogDelegate implements CommunicationInterface {

		/**
		 * Passed to CommonInfoDialog as its delegate; the callback does nothing with the data.
		 */
		@Override
		public void setCommunication(String data) {

		}
	}

	// Sets font to all View in Layout
	private void setAllTypeface(View v) {
		// Recurses into every ViewGroup that has children and sets typeFaceMyriad on each TextView
		// leaf, which includes Buttons because they are TextView subclasses. A ViewGroup with no
		// children falls to the else branch and, not being a TextView, is skipped.
		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {

				setAllTypeface(((ViewGroup) v).getChildAt(i));
			}
		} else if (v instanceof TextView) {
			((TextView) v).setTypeface(typeFaceMyriad);
		}
	}

	// Sets the chosen location as pickup or destination
	public void setLatLngDataToFareDialog(Double latitude, Double longitude,
			String address, boolean isDestination) {
		// Any new pick clears the distance and cuts the fare text back to its label, so an earlier
		// estimate is not shown against changed locations.
		txtTotalDistance.setText("");
		txtTotalFare.setText("Total Fare : ");
		if (isDestination) {
			Logger.debug("destination...." + address);
			Logger.debug("destLat...." + latitude);
			Logger.debug("destLng...." + longitude);

			destinationLat = latitude;
			destinationLng = longitude;
			destination = address;
			txtDestination.setText(destination);
		} else {
			Logger.debug("pickup...." + address);
			pickUpLocation = address;
			pickUpLat = latitude;
			pickUpLng = longitude;
			txtPickUp.setText(pickUpLocation);
		}
	}

	// Getting the Distance between Source and Destination Locations
	private void calculateRoute(Double calcRouteSrcLat,
			Double calcRouteSrcLng, Double calcRouteDestLat,
			Double calcRouteDestLng) {
		// The accumulators are reset before the request because the callback adds onto
		// distanceInMiles instead of assigning it.
		distanceInMiles = 0.0;
		totalFare = 0.0;
		totalFareWithDiscount = 0.0;
		apiCallAsyncTaskCalculateRoute = AsyncTaskForRequest
				.getDistanceAsyncTask(calcRouteSrcLat, calcRouteSrcLng,
						calcRouteDestLat, calcRouteDestLng, activity,
						new RouteCalculateApiCallResult());
		apiCallAsyncTaskCalculateRoute.execute(apiCallAsyncTaskCalculateRoute);
	}

	private void callEstimateFareApi() {
		// The request uses pickup as source and destination as target, the type as a string id, no
		// promo code and booking type "1".
		EstimateFareModel model = new EstimateFareModel();
		model.setsLatitude(pickUpLat);
		model.setsLongitude(pickUpLng);
		model.setdLatitude(destinationLat);
		model.setdLongitude(destinationLng);
		model.setCarTypeId(type + "");
		model.setPromoCode(null);
		model.setBookingType("1");
		ApiCallAsyncTask asyncTask = AsyncTaskForRequest.getEstimateFare(
				activity, model, new EstimateFareApiResult());
		asyncTask.execute(asyncTask);

	}

	private class EstimateFareApiResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// When the parser returns null, both result texts stay as they were. For example,
			// charges of 85.4 are shown as "85" by the "00" format, and a distance of 3.456 is
			// shown as "03.46 km".
			EstimateFareResponseModel fareResponse = responseParser
					.getEstimateResponse(result);
			if (fareResponse != null) {
				txtTotalFare.setText(activity.getResources().getString(
						R.string.total_fare)
						+ " : "
						+ activity.getResources().getString(
								R.string.currency_name)
						+ decimalFormat.format(fareResponse.getCharges())
						+ " (Approx.)");
				txtTotalFare.setVisibility(View.VISIBLE);
				txtTotalDistance.setText(formatFigureToTwoPlacesDis(fareResponse.getDistance())
						+ " km");
			}
		}

	}

	// Route Calculate API Call
	private class RouteCalculateApiCallResult implements
			ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			// The result is parsed with Gson as a distance response. A top-level status of
			// ZERO_RESULTS or INVALID_REQUEST shows the error toast and leaves the texts
			// unchanged.
			Gson gson = new Gson();
			try {
				DistanceResponseModel distanceResponse = gson.fromJson(result,
						DistanceResponseModel.class);
				if (distanceResponse.getStatus().equalsIgnoreCase(
						"ZERO_RESULTS")
						|| distanceResponse.getStatus().equalsIgnoreCase(
								"INVALID_REQUEST")) {
					Toast.makeText(activity,
							activity.getResources().getString(R.string.error_occured),
							Toast.LENGTH_LONG).show();
				} else {

					// The first element of the first row must have a status other than null or
					// ZERO_RESULTS before any distance is read.
					if (distanceResponse.getRows().get(0).getElements().get(0)
							.getStatus() == null
							|| distanceResponse.getRows().get(0).getElements()
									.get(0).getStatus()
									.equalsIgnoreCase("ZERO_RESULTS")) {
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.error_occured),
								Toast.LENGTH_LONG).show();
					} else {
						// The loop runs once per element of the first row, and each pass adds the
						// first element's metres divided by 1000. With one element, 12500 m gives
						// 12.5.
						for (int i = 0; i < distanceResponse.getRows().get(0)
								.getElements().size(); i++) {
							double distanceInMeter = distanceResponse.getRows()
									.get(0).getElements().get(0).getDistance()
									.getValue();
							distanceInMiles = distanceInMiles + distanceInMeter
									/ 1000;

						}
						// The fare is km times the per-unit rate, plus additional charges, minus
						// discount, and never below baseFare. For example, 12.5 km at 10 gives
						// 125, plus 20 is 145, minus 5 is 140.
						totalFare = (distanceInMiles * perMileFare);
						totalFare = totalFare + additionalChargePercent;
						totalFareWithDiscount = totalFare - discountPercent;
						if (totalFareWithDiscount < baseFare) {
							totalFareWithDiscount = baseFare;
						}

						// Round the fare up to the next multiple of 10
						int num = (int) totalFareWithDiscount;
						int resultNum;
						int rem = num % 10;
						if (rem == 0)
							resultNum = num;
						else {
							resultNum = num - rem + 10;
						}

						totalFareWithDiscount = resultNum;
						txtTotalFare.setText(activity.getResources().getString(
								R.string.total_fare)
								+ " : "
								+ activity.getResources().getString(
										R.string.currency_name)
								+ decimalFormat.format(totalFareWithDiscount)
								+ " (Approx.)");
						txtTotalFare.setVisibility(View.VISIBLE);
						txtTotalDistance.setText(formatFigureToTwoPlacesDis(distanceInMiles)
								+ " km");
					}

				}
			} catch (Exception e) {

			}
		}
	}

	private void showDialog(String message) {
		// Shows a message with a single OK button. The dialog is made cancelable after it is
		// shown, so back or an outside tap also closes it.
		CommonInfoDialog dialog = new CommonInfoDialog(activity, activity
				.getResources().getString(R.string.ok), message, "",
				new DialogDelegate());
		dialog.show();
		dialog.setCancelable(true);
	}

	// Get Pick Up Location on Click event. It opens the location picker map
	private class GetPickUpLocationOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(activity,
					FareDialogLocationFromMapActivity.class);
			// IS_DESTINATION tells the picker which field to fill, and the current location is its
			// starting point. The picked place reaches this panel only through
			// setLatLngDataToFareDialog.
			i.putExtra("IS_DESTINATION", false);
			i.putExtra("latitude", currentLatitude);
			i.putExtra("longitude", currentLongitude);
			activity.startActivityForResult(i, 1234);
		}
	}

	// Get Destination Location on Click event. It opens the location picker map
	private class GetDestinationOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(activity,
					FareDialogLocationFromMapActivity.class);
			// Same picker and request code 1234 as the pickup listener; only the flag is true
			// here, so the result is treated as the destination.
			i.putExtra("IS_DESTINATION", true);
			i.putExtra("latitude", currentLatitude);
			i.putExtra("longitude", currentLongitude);

			activity.startActivityForResult(i, 1234);
		}
	}

}
