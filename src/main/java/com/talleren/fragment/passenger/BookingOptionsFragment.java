/*
 * Shows the passenger's booking options menu. Three tiles switch screens inside the host
 * PassengerMenuActivity, and the fourth opens the bons plans category activity. Creating the view
 * binds the views and listeners, registers a current-booking broadcast receiver on the application
 * context, and fetches the credit balance silently. Each resume runs a driver-location request for
 * roles other than operator and business owner. The location reply and the broadcast follow one
 * rule: a booking whose tour id is non-empty and not "-1" retitles menu item 0 and routes to the
 * rental, airport or book-a-car screen; otherwise the stored tour id is cleared.
 */
package com.talleren.fragment.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.model.CreditModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.BonPlansCategoryActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;

/**
 * User can request for different options available
 */
public class BookingOptionsFragment extends AbstractFragment {

    /* UI Variable Declaration */
    private View fragmentView;
    private RelativeLayout rltLayoutPickNDrop;
    private RelativeLayout rltLayoutAirPortPickup;
    private RelativeLayout rltLayoutRental;
    private RelativeLayout rltLayoutLesBonsPlans;
    private TextView txtLesBonsPlansTitle;
    private TextView txtPicnDropTitle;
    private TextView txtRentalTitle;
    private PassengerCurrentBookingStatusBroadcastReceiver passengerCurrentBookingStatusBroadcastReceiver;
    private IntentFilter passengerCurrentBookingStatusIntentFilter;
    /**
     * Host activity cached in onAttach and used by the listeners and API callbacks; null until the
     * fragment is attached.
     */
    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the container's layout params are not applied to the inflated root.
        View view = inflater.inflate(R.layout.fragment_booking_options, null);

        initView(view);
        setListeners();
        // Registration happens on every view creation and is paired with the unregister in
        // onDestroyView, so the field always holds the receiver that is currently registered.
        registerBroadcastreceiversTripStatus();
        // The credit balance is refreshed once per view creation, not on every resume.
        getCreditApi();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For operator or business owner roles (matched case-insensitively) the stored tour id is
        // cleared and no location request is made. Every other role runs the request on each
        // resume, with a visible progress bar.
        if (appPreferenceManager != null) {
            String role = appPreferenceManager.getUserRole();
            if (role.equalsIgnoreCase("operator") || role.equalsIgnoreCase("business owner")) {
                appPreferenceManager.setTourId("");
            } else {
                callDriverLocationApi();
            }
        }
    }

    /*
      * Intialization of other UI view elements
     */
    private void initView(View view) {

        // Sets up the inherited header, logo and typeface fields that the lines below depend on.
        super.initUI(view);
        fragmentView = view;

        txtHeader.setText(getActivity().getResources().getString(R.string.header_booking_options));
        // The header text is assigned but hidden, so only the app logo shows in the bar.
        txtHeader.setVisibility(View.GONE);
        txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
        ibtnAppLogo.setVisibility(View.VISIBLE);

        rltLayoutPickNDrop = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_pick_n_drop);
        rltLayoutAirPortPickup = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_airport_pick);
        rltLayoutRental = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_rental);
        rltLayoutLesBonsPlans = (RelativeLayout) fragmentView.findViewById(R.id.rlt_layout_les_bons_plans);
        txtLesBonsPlansTitle = (TextView) fragmentView.findViewById(R.id.txt_les_bons_plans_title);
        txtPicnDropTitle = (TextView) fragmentView.findViewById(R.id.txt_pic_n_drop_title);
        txtRentalTitle = (TextView) fragmentView.findViewById(R.id.txt_rental_title);
        // Applies bold style on top of the base class's round typeface for all three tile titles.
        txtLesBonsPlansTitle.setTypeface(typefaceRegularRound, Typeface.BOLD);
        txtPicnDropTitle.setTypeface(typefaceRegularRound, Typeface.BOLD);
        txtRentalTitle.setTypeface(typefaceRegularRound, Typeface.BOLD);
    }

    /*
    * assign listeners to view
    */
    private void setListeners() {
        rltLayoutPickNDrop.setOnClickListener(new PickNDropOnClickListener());
        rltLayoutAirPortPickup.setOnClickListener(new AirportPickUpOnClickListener());
        rltLayoutRental.setOnClickListener(new RentalOnClickListener());
        rltLayoutLesBonsPlans.setOnClickListener(new LesBonsPlansOnClickListener());
    }

    private class PickNDropOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The screen switch is only available when the host is a PassengerMenuActivity; under
            // any other host the click does nothing.
            if ((activity != null) && (activity instanceof PassengerMenuActivity)) {
                ((PassengerMenuActivity) activity).setBookACarFragment();
            }
        }
    }

    private class AirportPickUpOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if ((activity != null) && (activity instanceof PassengerMenuActivity)) {
                ((PassengerMenuActivity) activity).setAirportPickupFragment();
            }
        }
    }

    private class RentalOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if ((activity != null) && (activity instanceof PassengerMenuActivity)) {
                ((PassengerMenuActivity) activity).setRentalFragment();
            }
        }
    }

    private class LesBonsPlansOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Unlike the other tiles, this one has no host-type check; it starts the category
            // activity with no extra data.
            goToActivity(activity, BonPlansCategoryActivity.class, null);
        }
    }

    /*
    get credit api task
    */
    private void getCreditApi() {
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask getCreditApiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, getCreditApiResult);
        // Runs as a silent background fetch, so the options screen is not blocked by a progress
        // dialog.
        getCreditApiCallAsyncTask.setProgressBarVisible(false);
        getCreditApiCallAsyncTask.execute(getCreditApiCallAsyncTask);
    }

    /*
    Get Credit Api call Result class
    */
    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A parse error shows a dialog whose OK button only dismisses it.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            Gson gson = new Gson();
            CreditModel creditModel = gson.fromJson(result, CreditModel.class);
            // Gson returns null for a null or empty body, and the parser shows an error reply; then
            // nothing is stored.
            if (creditModel != null && responseParser.getCreditBalanceModel(result) != null) {
                appPreferenceManager.setCreditDetailsData(result);
                // Rounds up to a whole unit before storing, e.g. a credit of 12.3 becomes 13 and
                // 12.0 stays 12.
                int credit = (int) Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance("" + credit);
                // Only a passenger inside PassengerMenuActivity gets menu item 4 retitled. The
                // title joins the credits label, the currency name and the balance read back from
                // preferences.
                if (activity instanceof PassengerMenuActivity && appPreferenceManager.getUserRole().equalsIgnoreCase("passenger")) {
                    ((PassengerMenuActivity) activity).setMenuTitle(4, activity.getResources().getString(R.string.talleren_credits) + "    " + activity.getResources().getString(R.string.currency_name) + new AppPreferenceManager(activity).getCreditBalance());
                }
            }
        }
    }

    /*
      Ok button Listener class
     */
    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        /**
         * Intentionally empty, so acknowledging an API error leaves the screen as it is.
         */
        @Override
        public void onAlertDialogOkButtonListener() {
        }
    }

    /*
Call Driver Location Api Task
*/
    public void callDriverLocationApi() {
        ApiCallAsyncTask getDriverLocationApiCallAsyncTask = AsyncTaskForRequest.getDriverLocationApi(activity, new DriverLocationApiCallResult());
        // Unlike the credit fetch, this request shows a "please wait" progress bar while it runs.
        getDriverLocationApiCallAsyncTask.setProgressBarVisible(true);
        getDriverLocationApiCallAsyncTask.setProgressBarMessage(activity.getString(R.string.please_wait));
        getDriverLocationApiCallAsyncTask.execute(getDriverLocationApiCallAsyncTask);
    }

    /*
     Get Driver Location Api call Result class
    */
    private class DriverLocationApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            String userRole = appPreferenceManager.getUserRole();
            // The role is checked again when the reply arrives, not only when the request was
            // sent.
            if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(result);
                // Tour ids are trimmed before comparison, so " -1 " also counts as no active
                // booking, as do null and "".
                if (driverLocationModel != null && !TextUtils.isEmpty(driverLocationModel.getTourId()) && !driverLocationModel.getTourId().trim().equalsIgnoreCase("-1")) {
                    handleScreenNavigations(driverLocationModel);
                } else {
                    // With no active booking, the stale tour id is cleared and menu item 0 goes
                    // back to the book-a-car title.
                    appPreferenceManager.setTourId("");
                    if (activity instanceof PassengerMenuActivity) {
                        ((PassengerMenuActivity) activity).setMenuTitle(0, activity.getResources().getString(R.string.book_a_car));
                    }
                }
            }
        }
    }

    private void registerBroadcastreceiversTripStatus() {
        passengerCurrentBookingStatusBroadcastReceiver = new PassengerCurrentBookingStatusBroadcastReceiver();
        // The action string must match the one used by the sender of current-booking broadcasts.
        passengerCurrentBookingStatusIntentFilter = new IntentFilter("com.talleren.driver.PassengerCurrentBookingBrodcast");
        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered on the application context, so it stays active until
            // unregisterBroadcastReceiversTripStatus removes it.
            getActivity().getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(passengerCurrentBookingStatusBroadcastReceiver, passengerCurrentBookingStatusIntentFilter);
        }
    }

    private class PassengerCurrentBookingStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String userRole = appPreferenceManager.getUserRole();
            if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                // Carries the same booking JSON that the driver-location API returns, so it is
                // parsed and checked by the same rules.
                String driverLocationModelData = intent.getStringExtra("PASSENGER_CURRENT_BOOKING_JSON");
                DriverLocationModel driverLocationModel = responseParser.getDriverLocationModel(driverLocationModelData);
                if (driverLocationModel != null && !TextUtils.isEmpty(driverLocationModel.getTourId()) && !driverLocationModel.getTourId().trim().equalsIgnoreCase("-1")) {
                    handleScreenNavigations(driverLocationModel);
                } else {
                    appPreferenceManager.setTourId("");
                    if (activity instanceof PassengerMenuActivity) {
                        ((PassengerMenuActivity) activity).setMenuTitle(0, activity.getResources().getString(R.string.book_a_car));
                    }
                }
            }
        }
    }

    private void unregisterBroadcastReceiversTripStatus() {
        // Must use the same application context the receiver was registered on.
        getActivity().getApplicationContext().unregisterReceiver(passengerCurrentBookingStatusBroadcastReceiver);
    }

    /**
     * Handle Screens Navigations
     */
    private void handleScreenNavigations(DriverLocationModel driverLocationModel) {
        // Menu item 0 shows "current booking" before the routing below picks a screen.
        if (activity instanceof PassengerMenuActivity) {
            ((PassengerMenuActivity) activity).setMenuTitle(0,
                    activity.getResources().getString(
                            R.string.current_booking));
        }

        // Rental is checked first, so a booking flagged as both rental and airport opens the
        // rental screen. Any booking that is neither goes to book-a-car.
        if (driverLocationModel.isRental()) {
            if (activity != null && activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity) activity).setRentalFragment();
            }
        } else if (driverLocationModel.isAirportBooking()) {
            if (activity != null && activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity) activity).setAirportPickupFragment();
            }
        } else {
            if (activity != null && activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity) activity).setBookACarFragment();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps the receiver from acting on a fragment whose view is
        // being torn down.
        unregisterBroadcastReceiversTripStatus();
        super.onDestroyView();
    }
}
