package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.dialogs.FareCalculatorDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.ResultGeoCodeModel;
import com.talleren.model.ChargesModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.operator.OperatorConfirmRentalBookingActivity;
import com.talleren.passenger.ConfirmRentalBookingActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.DateUtils;
import com.talleren.utils.Logger;
import java.util.ArrayList;

/**
 * Rental booking screen. The user picks a pickup and a car type, then steps through the package
 * list and the package details to the booking confirmation.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment {

    /**
     * To store the slidingFragmentActivity
     */
    private SlidingFragmentActivity slidingFragmentActivity;

    /**
     * To store the current latitude
     */
    private Double currentLatitude;

    /**
     * To store the current longitude
     */
    private Double currentLongitude;

    /**
     * To store the car id
     */
    private String carId;

    /**
     * To store the button book now
     */
    private Button btnBookNow;

    /**
     * To store the image button car sedan
     */
    public ImageButton ibtnSedan;

    /**
     * To store the image button car suv
     */
    public ImageButton ibtnSuv;

    /**
     * To store the image button car hatchback
     */
    public ImageButton ibtnHatchBack;

    /**
     * To store the new latitude
     */
    private Double newLatitude;

    /**
     * To store the new longitude
     */
    private Double newLongitude;

    /**
     * To store the driver latitude
     */
    private Double driverLat;

    /**
     * To store the driver longitude
     */
    private Double driverLng;

    /**
     * To store the location of the current user
     */
    private String sourcePlace;

    /**
     * To store the text view of the current location
     */
    private TextView txtAddSource;

    /**
     * To store the car marker list
     */
    private ArrayList<Marker> carMarkerList;

    // Sent to the confirmation screen as text, and reset to 0.0 before each booking.
    private Double currentLatForDestScreen;
    private Double currentLngForDestScreen;
    private boolean isDriverEngaged = false;
    private ArrayList<RentalPackageResponseModel> rentalPackageList;
    private RentalPackageResponseModel rentalPackageResponseModel;

    /**
     * To store the rentalPackageDetailResponseModel
     */
    private RentalPackageDetailResponseModel rentalPackageDetailResponseModel;

    /**
     * To store the LinearLayout lnLayoutPackage
     */
    private LinearLayout lnLayoutPackage;

    /**
     * To store the LinearLayout lnLayoutVehiclePackage
     */
    private LinearLayout lnLayoutVehiclePackage;

    /**
     * To store the RadioButton rbTaxi
     */
    private RadioButton rbTaxi;

    /**
     * To store the RadioButton rbClassic
     */
    private RadioButton rbClassic;

    /**
     * To store the RadioButton rbVip
     */
    private RadioButton rbVip;

    /**
     * To store the Activity
     */
    private Activity activity;

    /**
     * To store whether the package list was viewed
     */
    private boolean isPackageListViewed;

    /**
     * To store whether the package details were viewed
     */
    private boolean isPackageDetailListViewed;

    /**
     * To store the EditText etDateTimeValue
     */
    private EditText etDateTimeValue;

    /**
     * To store the String dateTimeVal
     */
    private String dateTimeVal;

    /**
     * To store TextView txtVehiclePackageName
     */
    private TextView txtVehiclePackageName;

    private boolean canContinueSearching = false;
    private boolean isIgnore;
    private RelativeLayout rltLayoutFareCalculator;
    private FareCalculatorDialog dialogFareCalculator;
    private String userRole;
    // An empty string means no pickup location JSON is attached to the booking.
    private String locationJson = "";
    private int length = 10;

    /**
     * Gets the Reverse geocode Api call result.
     */
    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            // isIgnore is set before the null check, so it is true even when the response cannot
            // be parsed.
            isIgnore = true;
            if (geoCodeModel == null) {
                txtAddSource.setText(getActivity().getResources().getString(R.string.unknown_location));
                return;
            }
            // sourcePlace keeps the text already shown unless a geocode result replaces it.
            sourcePlace = txtAddSource.getText().toString();
            if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                // Only the first geocode result is used.
                sourcePlace = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getFormattedAddress();
                txtAddSource.setText(sourcePlace);
            } else {
                txtAddSource.setText(getActivity().getResources().getString(R.string.unknown_location));
            }
        }
    }

    /**
     * Gets the Geocode Api call result.
     */
    private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            // An unparseable or empty response leaves the previous pickup coordinates unchanged.
            if (geoCodeModel == null || geoCodeModel.getResultGeoCodeList() == null
                    || geoCodeModel.getResultGeoCodeList().isEmpty()) {
                return;
            }
            // The first result's coordinates replace the pickup, and cars are searched only when
            // both values are non-null.
            newLatitude = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getGeoMetryModel().getLocationModel().getLat();
            newLongitude = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getGeoMetryModel().getLocationModel().getLng();
            if (newLongitude != null && newLatitude != null) {
                showNearbyCars(newLatitude, newLongitude, carId);
            }
        }
    }

    /**
     * Menu button listener
     */
    private class MenuButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            slidingFragmentActivity.toggle();

        }
    }

    /**
     * Next button listener: shows the package list, then the package details,
     * then opens the rental booking confirmation.
     */
    private class NextButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Without a network connection the click only shows a dialog, and no step of the
                // booking flow advances.
                if (!isNetworkAvailable(activity)) {
                    showDialog(activity.getString(R.string.internet_connection), "", true);
                    return;
                }
                hideKeyboard(txtAddSource);

                // The pickup text may hold a placeholder rather than an address: empty, the
                // "unknown location" text written by ReverseGeoCodeApiCallResult, or the
                // "searching" text. All three block booking, compared case-insensitively after
                // trimming.
                if (txtAddSource.getText().toString().trim().equalsIgnoreCase("") || txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location)) || txtAddSource.getText().toString().trim().equalsIgnoreCase(activity.getResources().getString(R.string.searching))) {
                    showDialog(activity.getResources().getString(R.string.pickup_unknown), "", true);
                } else {
                    // The Next button walks three steps: package list, package details, booking.
                    // Until isPackageListViewed is set, a click only opens the list, and it does
                    // nothing if rentalPackageList is still null.
                    if (!isPackageListViewed) {
                        // show Rental package list
                        if (rentalPackageList != null) {
                            showPackageInfoList();
                        }
                    } else {
                        // This booking branch is tested before the details branch below. On the
                        // click that first shows the details it is skipped, because
                        // isPackageDetailListViewed is still false. A successful booking returns
                        // so the details branch is never reached.
                        if (isPackageListViewed && isPackageDetailListViewed && rentalPackageResponseModel != null) {
                            if (rbTaxi.isChecked() || rbClassic.isChecked() || rbVip.isChecked()) {
                                // date and time must be entered
                                String dateTime = etDateTimeValue.getText().toString();
                                if (!TextUtils.isEmpty(dateTime)) {
                                    // With no geocoded pickup, the device location is sent as the
                                    // pickup coordinates.
                                    if (newLatitude == null) {
                                        newLatitude = currentLatitude;
                                    }
                                    if (newLongitude == null) {
                                        newLongitude = currentLongitude;
                                    }
                                    sourcePlace = txtAddSource.getText().toString();
                                    // The chained assignment sets both the driver position and the
                                    // position sent to the next screen to 0.0.
                                    currentLatForDestScreen = driverLat = 0.0;
                                    currentLngForDestScreen = driverLng = 0.0;
                                    isDriverEngaged = false;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("pickUpPlace", sourcePlace);
                                    bundle.putString("pickUpLatitude", newLatitude + "");
                                    bundle.putString("pickUpLongitude", newLongitude + "");
                                    bundle.putString("currentLatitude", currentLatForDestScreen + "");
                                    bundle.putString("currentLongitude", currentLngForDestScreen + "");
                                    bundle.putString("carId", carId);
                                    bundle.putDouble("driverLocationLat", driverLat);
                                    bundle.putDouble("driverLocationLng", driverLng);
                                    bundle.putBoolean("isDriverEngaged", isDriverEngaged);
                                    if (isDriverEngaged) {
                                        bundle.putLong("eta", 0);
                                        bundle.putDouble("driverDestLat", 0);
                                        bundle.putDouble("driverDestLng", 0);
                                    }
                                    // locationJson starts as "", so the key is added only once it
                                    // holds a value.
                                    if (locationJson != null && locationJson.length() > 0)
                                        bundle.putString("PickupLocationJson", locationJson);

                                    bundle.putString("rentalTimeLogs", dateTimeVal);
                                    bundle.putString("rentalFareID", rentalPackageDetailResponseModel.getRentalFareDetails().getRentalFareId());
                                    bundle.putString("pickUpTime", etDateTimeValue.getText().toString());
                                    bundle.putString("rentalCharges", rentalPackageDetailResponseModel.getRentalFareDetails().getRentalCharges());

                                    // The whole package detail model is passed as Gson JSON, so
                                    // the next screen gets every field and not just the fare id
                                    // and charges.
                                    bundle.putString("rentalPackageJson", new Gson().toJson(rentalPackageDetailResponseModel));

                                    // resetInputs runs after every value has been copied into the
                                    // bundle, so clearing the inputs does not change what the
                                    // confirmation screen receives.
                                    resetInputs();
                                    // The current tour id is cleared before a new rental booking
                                    // screen opens.
                                    ApplicationController.CURRENT_TOUR_ID = "";
                                    // Roles are matched case-insensitively. Anyone who is neither
                                    // "operator" nor "business owner" gets the passenger
                                    // confirmation screen.
                                    if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                                        Intent intent = new Intent(activity, ConfirmRentalBookingActivity.class);
                                        intent.putExtras(bundle);
                                        // Both confirmation screens use request code 4568, so the
                                        // result arrives under one code whichever role opened it.
                                        activity.startActivityForResult(intent, 4568);
                                    } else {
                                        // open activity to confirm rental booking package
                                        Intent intent = new Intent(activity, OperatorConfirmRentalBookingActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivityForResult(intent, 4568);
                                    }
                                    return;
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.empty_date_time), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // show toast for empty rental choosen
                                Toast.makeText(activity, activity.getString(R.string.empty_rental_car), Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (!isPackageDetailListViewed && rentalPackageResponseModel != null) {
                            // show Rental package details list
                            if (!TextUtils.isEmpty(rentalPackageResponseModel.getRentalHours()) && !TextUtils.isEmpty(rentalPackageResponseModel.getRentalKilometer())) {
                                // The package label is set only when both hours and kilometres are
                                // present, as a duration line followed by a formatted kilometre
                                // line.
                                txtVehiclePackageName.setText(DateUtils.calculateRentalDuration(rentalPackageResponseModel.getRentalHours(), activity) + "\n" +
                                        String.format(activity.getString(R.string.format_hours_km), rentalPackageResponseModel.getRentalKilometer()));
                            }
                            lnLayoutVehiclePackage.setVisibility(View.VISIBLE);
                            lnLayoutPackage.setVisibility(View.GONE);
                            // performClick runs a button's click listener as a tap would, and a
                            // checked RadioButton stays checked when clicked again. Classic is
                            // chosen when neither Classic nor VIP is checked, then whichever of
                            // the two is checked is clicked once more so its handler runs for the
                            // new package. rbTaxi is not considered here.
                            if (!rbClassic.isChecked() && !rbVip.isChecked()) {
                                rbClassic.performClick();
                            }
                            if (rbClassic.isChecked()) {
                                rbClassic.performClick();
                            }
                            if (rbVip.isChecked()) {
                                rbVip.performClick();
                            }
                            isPackageDetailListViewed = true;
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Refresh button listener: shows the nearby cars of the selected car type.
     */
    private class RefreshCarsNearbyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // A refresh does nothing until a car type is selected.
            if (ibtnSedan.isSelected() || ibtnHatchBack.isSelected() || ibtnSuv.isSelected()) {

                // to set car id according to car type selection
                if (carMarkerList != null) {
                    clearCarPins();
                }
                // Car ids are "1" SUV, "2" hatchback and "3" sedan, the same ids the car buttons
                // set. The else branch is reached only when SUV alone is selected.
                carId = "1";
                if (ibtnHatchBack.isSelected()) {
                    carId = "2";
                } else if (ibtnSedan.isSelected()) {
                    carId = "3";
                } else {
                    carId = "1";
                }

                // Only newLatitude is tested; a geocoded pickup takes precedence over the device
                // location.
                if (newLatitude == null) {
                    showNearbyCars(currentLatitude, currentLongitude, carId);
                } else {
                    showNearbyCars(newLatitude, newLongitude, carId);
                }
            }
        }
    }

    /**
     * Sedan button listener: a click shows nearby sedans, a long click opens the fare calculator.
     */
    private class CarSedanButtonListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            Logger.debug("Sedan Button on Click");
            ibtnSedan.setSelected(true);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(false);
            // Each change of car type disables Book Now and shows the reject background before the
            // new search starts.
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
            carId = "3";
            // canContinueSearching is true only while the marker and nearby-car calls below run,
            // and it is false again before resetSearchHandler.
            canContinueSearching = true;
            if (newLatitude == null) {
                setCurrentLocationMarker(currentLatitude, currentLongitude);
                showNearbyCars(currentLatitude, currentLongitude, carId);
            } else {
                setCurrentLocationMarker(newLatitude, newLongitude);
                showNearbyCars(newLatitude, newLongitude, carId);
            }
            canContinueSearching = false;
            resetSearchHandler();
        }

        @Override
        public boolean onLongClick(View v) {
            ibtnSedan.setSelected(true);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(false);
            // The type number 3 matches sedan's carId "3". The calculator is given the device
            // location, not a geocoded pickup. Returning true consumes the long press, so onClick
            // does not also fire.
            dialogFareCalculator = new FareCalculatorDialog((SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator,  3, ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();

            return true;
        }
    }

    /**
     * SUV button listener: a click shows nearby SUVs, a long click opens the fare calculator.
     */
    private class CarSuvButtonListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            Logger.debug("SUV Button on Click");
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(true);
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
            carId = "1";
            canContinueSearching = true;
            if (newLatitude == null) {
                setCurrentLocationMarker(currentLatitude, currentLongitude);
                showNearbyCars(currentLatitude, currentLongitude, carId);
            } else {
                setCurrentLocationMarker(newLatitude, newLongitude);
                showNearbyCars(newLatitude, newLongitude, carId);
            }
            canContinueSearching = false;
            resetSearchHandler();
        }

        @Override
        public boolean onLongClick(View v) {
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(false);
            ibtnSuv.setSelected(true);
            // Type number 1 matches SUV's carId "1".
            dialogFareCalculator = new FareCalculatorDialog((SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator,  1, ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();

            return true;
        }
    }

    /**
     * Hatchback button listener: a click shows nearby hatchbacks, a long click opens the fare calculator.
     */
    private class CarHatchbackButtonListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            Logger.debug("Hatchback Button on Click");
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(true);
            ibtnSuv.setSelected(false);
            btnBookNow.setEnabled(false);
            btnBookNow.setClickable(false);
            btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
            if (carMarkerList != null) {
                clearCarPins();
            }
            carId = "2";
            canContinueSearching = true;
            if (newLatitude == null) {
                setCurrentLocationMarker(currentLatitude, currentLongitude);
                showNearbyCars(currentLatitude, currentLongitude, carId);
            } else {
                setCurrentLocationMarker(newLatitude, newLongitude);
                showNearbyCars(newLatitude, newLongitude, carId);
            }
            canContinueSearching = false;
            resetSearchHandler();

        }

        @Override
        public boolean onLongClick(View v) {
            ibtnSedan.setSelected(false);
            ibtnHatchBack.setSelected(true);
            ibtnSuv.setSelected(false);
            // Type number 2 matches hatchback's carId "2".
            dialogFareCalculator = new FareCalculatorDialog((SlidingFragmentActivity) getActivity(), rltLayoutFareCalculator,  2, ibtnHatchBack, ibtnSedan, ibtnSuv, currentLatitude, currentLongitude);
            dialogFareCalculator.show();
            canContinueSearching = false;
            resetSearchHandler();
            return true;
        }
    }

    /**
     * Cancellation Charges Api CallResult
     */
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // get cancellation model
            ChargesModel chargesModel = responseParser.getChargesModel(result);
            if (chargesModel != null) {
                // Nothing is shown when the charges response cannot be parsed. Otherwise the
                // confirmation dialog carries the "call_cancel_trip" tag.
                showTwoButtonDialog(chargesModel.getMessage(), "call_cancel_trip", true);
            }
        }
    }

    /**
     * Cancel trip button listener.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The charges are fetched first; the confirmation dialog comes from
            // CancellationChargesApiCallResult.
            getCancellationChargesApi();
        }
    }
}
