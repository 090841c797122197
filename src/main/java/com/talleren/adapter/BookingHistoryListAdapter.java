/*
 * Binds a list of TourDetailModel bookings to the rows of a booking history list and runs the
 * cancel and call actions from each row. getView reuses rows through a ViewHolder and fills the
 * common fields. A chain of status checks then sets which buttons, labels and charges show, and
 * the queued, rental and airport flags override that. Cancelling a row goes in this order: the
 * button stores selectedPosition, a charges request starts, CancellationChargesApiCallResult shows
 * a yes/no dialog with the returned message, and TwoButtonDialog hands the stored position to
 * cancelTripDelegate. selectedPosition is the shared state that carries the row through these
 * steps, and each step reads it when its object is built.
 */
package com.talleren.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.fragment.passenger.BookingHistoryListFragment;
import com.talleren.model.ChargesModel;
import com.talleren.model.RentalPackageDetailModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.permissions.AppPermission;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class BookingHistoryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list reference is kept as is, so getCount, getItem and getView always read its
     * current contents; changes to it appear once notifyDataSetChanged is called.
     */
    private List<TourDetailModel> passengerBookingHistoryList;
    private BookingHistoryListFragment.CancelTripDelegate cancelTripDelegate;
    private Activity activity;
    private Typeface typeFaceGeosansLight, typeFaceMyriad;
    private NumberFormat formatter;
    private final UserModel userModel;
    /**
     * Written by the cancel buttons and read when the result and dialog objects are built; those
     * objects copy it into their own final field so that a later tap on another row cannot change
     * which booking they cancel.
     */
    int selectedPosition;
    private ResponseParser responseParser;
    private DialogDelegate dialogDelegate;
    private DialogCommunicationDelegate dialogCommunicationDelegate;


    /**
     * On the flag "CANCEL_TRIP" (any case), passes the current selectedPosition to
     * cancelTripDelegate; the list is refreshed for every flag, matching or not.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String flag) {
            if (flag.equalsIgnoreCase("CANCEL_TRIP")) {
                cancelTripDelegate.cancelTripDelegate(selectedPosition);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing on any flag; the missing-driver-number info dialog gets this, so closing that
     * dialog triggers no action.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String flag) {

        }
    }

    /**
     * The activity is cast to SlidingFragmentActivity to load the row font, so any other Activity
     * type throws ClassCastException here.
     */
    public BookingHistoryListAdapter(Activity activity,
                                     List<TourDetailModel> passengerBookingHistoryList,
                                     BookingHistoryListFragment.CancelTripDelegate cancelTripDelegate) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.passengerBookingHistoryList = passengerBookingHistoryList;
        this.cancelTripDelegate = cancelTripDelegate;

        this.dialogCommunicationDelegate = new DialogCommunicationDelegate();
        this.typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
        responseParser = new ResponseParser(activity);
        dialogDelegate = new DialogDelegate();
        Gson gson = new Gson();

        //Getting user data from preference
        userModel = gson.fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class);
        // This one formatter is used both for the trip id and for every charges value shown in a
        // row.
        formatter = ApplicationController.getNumberFormatter();
    }

    public int getCount() {
        return passengerBookingHistoryList.size();
    }

    public Object getItem(int position) {
        return passengerBookingHistoryList.get(position);
    }

    /**
     * The row position is used as the id, so ids shift whenever items are added to or removed from
     * the list.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The order of steps matters because later steps overwrite visibility set by earlier ones:
     * base fields, then the status chain, then the queued override, then the rental/airport/plain
     * booking type, and last the click listeners.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // This holder is used only when a new row is inflated; for a recycled row it is replaced
        // by the one stored in the view's tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_my_booking_history_list, null);
            // Fonts are applied only on fresh inflation; recycled rows keep what was set here.
            setAllTypeface(convertView);
            holder.txtTripId = (TextView) convertView.findViewById(R.id.txt_trip_id_value);
            holder.txtDateAndTime = (TextView) convertView.findViewById(R.id.txt_datetime_value);
            holder.txtDriverName = (TextView) convertView.findViewById(R.id.txt_driver_name);
            holder.txtDriverNoValue = (TextView) convertView.findViewById(R.id.txt_driver_no_value);
            holder.txtPickUp = (TextView) convertView.findViewById(R.id.txt_pickup_value);
            holder.txtDestination = (TextView) convertView.findViewById(R.id.txt_destination_value);
            holder.txtCancelled = (TextView) convertView.findViewById(R.id.txt_status_cancel);
            holder.txtChargesValue = (TextView) convertView.findViewById(R.id.txt_charges_value);
            holder.txtCharges = (TextView) convertView.findViewById(R.id.txt_charges);
            holder.btnCancelTrip = (Button) convertView.findViewById(R.id.btn_cancle_trip);
            holder.btnCallDriver = (Button) convertView.findViewById(R.id.btn_call_driver);
            holder.rltLayoutBookingHistoryButtons = (LinearLayout) convertView.findViewById(R.id.rlt_layout_booking_history_buttons);
            holder.txtPaymentType = (TextView) convertView.findViewById(R.id.txt_payment_type);

            holder.ibtnPackageInfo = (ImageView) convertView.findViewById(R.id.ibtn_package_info);
            holder.txtBookingType = (TextView) convertView.findViewById(R.id.txt_booking_type);
            holder.txtPackage = (TextView) convertView.findViewById(R.id.txt_package);
            holder.txtPackageValue = (TextView) convertView.findViewById(R.id.txt_package_value);
            holder.txtDistance = (TextView) convertView.findViewById(R.id.txt_distance_value);
            // Buttons are TextViews, so setAllTypeface already gave them the Myriad face; setting
            // this face afterwards makes the two buttons differ from the rest of the row.
            typeFaceGeosansLight = Typeface.createFromAsset(activity.getApplicationContext()
                    .getAssets(), "Varela-Regular.ttf");

            holder.btnCallDriver.setTypeface(typeFaceGeosansLight);
            holder.btnCancelTrip.setTypeface(typeFaceGeosansLight);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TourDetailModel bookingHistoryModel = passengerBookingHistoryList.get(position);
        // Colors are reset on every bind because an earlier binding of a recycled row may have
        // turned pickup or destination red for a changed location.
        holder.txtPickUp.setTextColor(Color.BLACK);
        holder.txtDestination.setTextColor(Color.BLACK);

        // The user tour id must be a numeric string; null or non-numeric text throws
        // NumberFormatException before anything else in the row is filled.
        holder.txtTripId.setText(formatter.format(Integer.parseInt(bookingHistoryModel.getUserTourId())));


        //Setting trip data to list view accordingly.
        holder.txtDateAndTime.setText(bookingHistoryModel.getDateTime() != null &&
                (bookingHistoryModel.getDateTime() == null || !bookingHistoryModel.getDateTime().equals("") &&
                        !bookingHistoryModel.getDateTime().equals("null")) ? DateUtils.getInstance()
                .getDateFromLong(Long.valueOf(bookingHistoryModel.getDateTime())
                        , "dd-MM-yyyy, hh:mm aa") : "----");


        // A driver name is shown only if both parts are present; if either is null or the literal
        // "null", the row shows "----".
        if (bookingHistoryModel.getFirstName() != null && !bookingHistoryModel.getFirstName().equalsIgnoreCase("null")
                && bookingHistoryModel.getLastName() != null && !bookingHistoryModel.getLastName().equalsIgnoreCase("null"))
            holder.txtDriverName.setText(bookingHistoryModel.getFirstName() + " " + bookingHistoryModel.getLastName());
        else
            holder.txtDriverName.setText("----");


        // Negative charges are clamped for the default display: "-5" becomes 0.0 and shows as the
        // currency name followed by the formatted 0. Null or non-numeric charges throw here.
        Double finalAmount = Double.valueOf(bookingHistoryModel.getCharges());
        if (finalAmount < 0) finalAmount = 0.00;

        //setting payment type
        if (bookingHistoryModel.getPaymentType() == 0) {
            holder.txtPaymentType.setText(activity.getString(R.string.credits_));
        } else {
            holder.txtPaymentType.setText(activity.getString(R.string.cash_));
        }
        holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(finalAmount));

        try {
            holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(finalAmount));
        } catch (Exception ignored) {
            holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(finalAmount));
        }

        if (!TextUtils.isEmpty(passengerBookingHistoryList.get(position).getPhone())) {
            holder.txtDriverNoValue.setText(passengerBookingHistoryList.get(position).getPhone());
        } else {
            holder.txtDriverNoValue.setText(activity.getString(R.string.blank_space));
        }


        holder.txtPickUp.setText(bookingHistoryModel.getSourceAddress());
        if (!TextUtils.isEmpty(bookingHistoryModel.getDestinationAddress())) {
            holder.txtDestination.setText(bookingHistoryModel.getDestinationAddress());
        } else {
            holder.txtDestination.setText(activity.getString(R.string.blank_space));
        }
        // Charges and payment type are made visible again before the status chain, since a
        // recycled row may carry them hidden; each branch below hides what it does not want.
        holder.txtCharges.setVisibility(View.VISIBLE);
        holder.txtChargesValue.setVisibility(View.VISIBLE);
        holder.txtPaymentType.setVisibility(View.VISIBLE);
        //Binding different booking data to list items according to different status of booking.
        if (bookingHistoryModel.getStatus().equalsIgnoreCase("rl-accepted") ||
                bookingHistoryModel.getStatus().equalsIgnoreCase("rl-assigned") ||
                bookingHistoryModel.getStatus().equalsIgnoreCase("rl-new")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
            holder.btnCallDriver.setVisibility(View.GONE);
            holder.btnCancelTrip.setVisibility(View.VISIBLE);
            holder.txtCancelled.setVisibility(View.GONE);
            holder.btnCancelTrip.setOnClickListener(new CancelRentalTripOnClickListener(position, holder.rltLayoutBookingHistoryButtons));
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("pending") ||
                (bookingHistoryModel.getStatus().equalsIgnoreCase("new")) ||
                (bookingHistoryModel.getStatus().equalsIgnoreCase("assigned"))) {
            holder.txtDriverName.setText(" ---- ");
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
            holder.btnCallDriver.setVisibility(View.GONE);
            holder.btnCancelTrip.setVisibility(View.VISIBLE);
            holder.txtCancelled.setVisibility(View.GONE);
            holder.txtCharges.setVisibility(View.GONE);
            holder.txtChargesValue.setVisibility(View.GONE);
            holder.txtPaymentType.setVisibility(View.GONE);
            holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder.rltLayoutBookingHistoryButtons));
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("accepted")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
            holder.btnCallDriver.setVisibility(View.VISIBLE);
            holder.btnCancelTrip.setVisibility(View.VISIBLE);
            holder.txtCancelled.setVisibility(View.GONE);
            // Charges are re-set here from the raw value without clamping, so "-5" shows as a
            // negative amount in this state, unlike the clamped value set earlier.
            holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(Double.parseDouble(bookingHistoryModel.getCharges())));
            holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder.rltLayoutBookingHistoryButtons));
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("arrived & waiting")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
            holder.btnCallDriver.setVisibility(View.VISIBLE);
            holder.btnCancelTrip.setVisibility(View.VISIBLE);
            holder.txtCancelled.setVisibility(View.GONE);
            holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(Double.parseDouble(bookingHistoryModel.getCharges())));
            holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder.rltLayoutBookingHistoryButtons));
            // When the pickup changed, its address is replaced by a notice in red; the reset at
            // the top of getView clears the red on the next binding.
            if (bookingHistoryModel.isSourceChanged()) {
                holder.txtPickUp.setText(activity.getString(R.string.drive_new_pickup_location_history));
                holder.txtPickUp.setTextColor(Color.RED);
            }
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by driver")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.driver_cancel));


            // A driver-cancelled booking shows charges only when it has an invoice and its charges
            // are above zero; for example, "0" with an invoice hides all three charge views.
            if (bookingHistoryModel.isInvoice() && Double.parseDouble(bookingHistoryModel.getCharges()) > 0) {
                holder.txtCharges.setVisibility(View.VISIBLE);
                holder.txtChargesValue.setVisibility(View.VISIBLE);
                holder.txtPaymentType.setVisibility(View.VISIBLE);
            } else {
                holder.txtCharges.setVisibility(View.GONE);
                holder.txtChargesValue.setVisibility(View.GONE);
                holder.txtPaymentType.setVisibility(View.GONE);
            }

        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger") && bookingHistoryModel.isInvoice()) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.you_cancel));
            holder.txtCharges.setVisibility(View.VISIBLE);
            holder.txtChargesValue.setVisibility(View.VISIBLE);
            holder.txtPaymentType.setVisibility(View.VISIBLE);
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.you_cancel));
            holder.txtCharges.setVisibility(View.VISIBLE);
            holder.txtChargesValue.setVisibility(View.VISIBLE);
            holder.txtPaymentType.setVisibility(View.VISIBLE);
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("expired")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.booking_expired));
            holder.txtCharges.setVisibility(View.GONE);
            holder.txtChargesValue.setVisibility(View.GONE);
            holder.txtPaymentType.setVisibility(View.GONE);
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("started")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.trip_progress));
            holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(Double.parseDouble(bookingHistoryModel.getCharges())));
            // A changed destination is replaced by a red notice, the same way a changed pickup is
            // handled for the arrived and on-the-way statuses.
            if (bookingHistoryModel.isDestinationChanged()) {
                holder.txtDestination.setText(activity.getString(R.string.drive_new_dest_location_history));
                holder.txtDestination.setTextColor(Color.RED);
            }
        } else if (bookingHistoryModel.getStatus().equalsIgnoreCase("on the way")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.on_the_way_trip));
            holder.txtChargesValue.setText(activity.getResources().getString(R.string.currency_name) + formatter.format(Double.parseDouble(bookingHistoryModel.getCharges())));
            if (bookingHistoryModel.isSourceChanged()) {
                holder.txtPickUp.setText(activity.getString(R.string.drive_new_pickup_location_history));
                holder.txtPickUp.setTextColor(Color.RED);
            }
        } else if(bookingHistoryModel.getStatus().equalsIgnoreCase("ended")){
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.tap_invoice));
            holder.txtCharges.setVisibility(View.VISIBLE);
            holder.txtChargesValue.setVisibility(View.VISIBLE);
            holder.txtPaymentType.setVisibility(View.VISIBLE);
        }else if (bookingHistoryModel.getStatus().equalsIgnoreCase("passenger unavailable")) {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.setText(activity.getResources().getString(R.string.cancel_your_absence));
            holder.txtCharges.setVisibility(View.VISIBLE);
            holder.txtChargesValue.setVisibility(View.VISIBLE);
            holder.txtPaymentType.setVisibility(View.GONE);
        } else {
            holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
            holder.txtCancelled.setVisibility(View.GONE);
            holder.txtCharges.setVisibility(View.GONE);
            holder.txtChargesValue.setVisibility(View.GONE);
            holder.txtPaymentType.setVisibility(View.GONE);
        }


        // Runs after the status chain, so a queued booking never shows the call button or a
        // number, whatever its status.
        if (bookingHistoryModel.isQueued()) {
            holder.btnCallDriver.setVisibility(View.GONE);
            holder.txtDriverNoValue.setText(activity.getResources().getString(R.string.blank_space));
        }


        // Rental overrides the status chain and always hides charges. Package value and distance
        // are set only when both hours and kilometres are non-empty.
        if (bookingHistoryModel.isRental()) {
            holder.txtChargesValue.setVisibility(View.GONE);
            holder.txtCharges.setVisibility(View.GONE);
            holder.txtPaymentType.setVisibility(View.GONE);
            holder.ibtnPackageInfo.setVisibility(View.VISIBLE);
            holder.txtBookingType.setVisibility(View.VISIBLE);
            holder.txtPackage.setVisibility(View.VISIBLE);
            holder.txtPackageValue.setVisibility(View.VISIBLE);
            holder.txtPackage.setText(activity.getString(R.string.title_package));
            holder.txtBookingType.setText("(" + activity.getString(R.string.package_rental) + ")");
            String rentalHours = bookingHistoryModel.getRentalHours();
            String rentalKM = bookingHistoryModel.getRentalKilometer();
            if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
                holder.txtPackageValue.setText(DateUtils.calculateRentalDuration(rentalHours, activity));
                holder.txtDistance.setVisibility(View.VISIBLE);
                holder.txtDistance.setText(String.format(activity.getString(R.string.format_hours_km), rentalKM));
            }
        } else if (bookingHistoryModel.isAirportBooking()) {
            holder.txtBookingType.setVisibility(View.VISIBLE);
            holder.txtBookingType.setText("(" + activity.getString(R.string.airport_booking) + ")");
            holder.txtDistance.setVisibility(View.GONE);
            holder.ibtnPackageInfo.setVisibility(View.GONE);
            holder.txtPackage.setVisibility(View.INVISIBLE);
            holder.txtPackageValue.setVisibility(View.INVISIBLE);
        } else {
            holder.ibtnPackageInfo.setVisibility(View.GONE);
            holder.txtDistance.setVisibility(View.GONE);
            holder.txtBookingType.setVisibility(View.GONE);
            holder.txtPackage.setVisibility(View.INVISIBLE);
            holder.txtPackageValue.setVisibility(View.INVISIBLE);
        }

        // Listeners are rebound on every call with the current item, so a recycled row never dials
        // or shows details for the booking it showed before. The call listener is set even when
        // the button is hidden.
        holder.btnCallDriver.setOnClickListener(new CallDriverOnClickListener(bookingHistoryModel.getPhone()));
        holder.ibtnPackageInfo.setOnClickListener(new PackageInfoClickListener(bookingHistoryModel));
        return convertView;
    }

    /**
     * Formats with at least two integer digits and exactly two decimals, using '.' whatever the
     * device locale; for example 5.5 gives "05.50" and 123.456 gives "123.46".
     */
    public String formatFigureToTwoPlaces(double value) {
        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("00.00", otherSymbols);
        return myFormatter.format(value);
    }

    /**
     * Holds the views of a list item
     */
    class ViewHolder {
        TextView txtTripId, txtDateAndTime, txtDriverName, txtDriverNoValue, txtPickUp,
                txtDestination, txtCancelled, txtChargesValue, txtPaymentType, txtCharges, txtBookingType, txtPackage, txtPackageValue,
                txtDistance;
        Button btnCallDriver, btnCancelTrip;
        LinearLayout rltLayoutBookingHistoryButtons;
        ImageView ibtnPackageInfo;
    }

    /**
     * Rental cancellation charges api call
     */

    private void getRentalCancellationChargesApi(String tourId) {
        ApiCallAsyncTask cancelTripApiCallAsyncTask =
                AsyncTaskForRequest.getRentalCancellationChargesApiTask(activity, tourId, new CancellationChargesApiCallResult());
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    /**
     * Cancellation charges api call
     */
    private void getCancellationChargesApi() {
        // This request carries no tour id; the row it belongs to is known only through the
        // selectedPosition copied into the result object.
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancellationChargesApiTask(activity, new CancellationChargesApiCallResult());
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    /**
     * Setting type face to different views.
     *
     * @param view root view whose text views get the type face
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup) {
            if (((ViewGroup) view).getChildCount() != 0) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceMyriad);
        }
    }

    /**
     * The new TwoButtonDialog copies selectedPosition when it is built, so selectedPosition must
     * already name the row to cancel. "No" is passed before "yes".
     */
    private void showTwoButtonDialog(String message, String action, boolean isCancel) {
        CommonMessageDialog dialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
                activity.getResources().getString(R.string.yes),
                message, action, new TwoButtonDialog());
        dialog.show();
        dialog.setCancelable(isCancel);
    }

    /**
     * The field initializer runs when the dialog listener is created, which freezes the row index;
     * only the flag "call_cancel_trip" (any case) cancels that row and refreshes the list.
     */
    public class TwoButtonDialog implements CommunicationInterface {
        private final int position = selectedPosition;

        @Override
        public void setCommunication(String flag) {
            if (flag.equalsIgnoreCase("call_cancel_trip")) {
                cancelTripDelegate.cancelTripDelegate(position);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancellation charges delegate
     */
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * The position is copied when the request starts. The response may arrive after another
         * row's tap has changed selectedPosition, so it is restored before the dialog is built. A
         * null parsed model shows nothing, and the cancel does not go ahead.
         */
        private final int position = selectedPosition;

        @Override
        public void apiCallResult(String jsonResult) {
            ChargesModel chargesData = responseParser.getChargesModel(jsonResult);
            if (chargesData != null) {
                selectedPosition = position;
                showTwoButtonDialog(chargesData.getMessage(), "call_cancel_trip", true);
            }
        }

    }


    /**
     * Cancel trip button listener class
     */
    private class CancelTripOnClickListener implements View.OnClickListener {

        private int position;

        public CancelTripOnClickListener(int position, LinearLayout rltLayoutBookingHistoryButtons) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // selectedPosition must be written before the request, because the result object
            // created inside getCancellationChargesApi reads it on construction.
            selectedPosition = position;
            getCancellationChargesApi();
        }
    }

    /**
     * Cancel rental trip button listener class
     */
    private class CancelRentalTripOnClickListener implements View.OnClickListener {

        private int position;

        public CancelRentalTripOnClickListener(int position, LinearLayout rltLayoutBookingHistoryButtons) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            selectedPosition = position;
            // The position comes from bind time, so the list must still hold the same booking at
            // that index when the button is tapped; otherwise a different tour id is sent.
            getRentalCancellationChargesApi(passengerBookingHistoryList.get(position).getTourId());
        }
    }

    /**
     * Cancel trip ok button listener class
     */
    private class CancelTripOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        private int position;

        public CancelTripOkButtonListener(int position) {
            this.position = position;
        }

        @Override
        public void onAlertDialogOkButtonListener() {
            cancelTripDelegate.cancelTripDelegate(position);
            notifyDataSetChanged();
        }

    }

    /**
     * Call driver button listener class
     */
    private class CallDriverOnClickListener implements View.OnClickListener {

        /**
         * The number is captured when the row is bound, not read again from the list when the
         * button is tapped.
         */
        private String telNum;

        public CallDriverOnClickListener(String telNum) {
            this.telNum = telNum;
        }

        @Override
        public void onClick(View view) {

            // A null or empty number shows an info dialog instead of dialing. ACTION_CALL dials
            // directly, which needs the CALL_PHONE permission; the tap asks for it while it is not
            // granted.
            if (telNum != null && !telNum.equalsIgnoreCase("")) {
                // When the permission request returns true, this tap ends without dialing, and the
                // user must tap again to place the call.
                if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE)) {
                    return;
                }
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + telNum));
                activity.startActivity(callIntent);
            } else {
                CommonInfoDialog infoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), activity.getResources().getString(R.string.driver_number_unavailable),
                        "", dialogDelegate);
                infoDialog.show();
                infoDialog.setCancelable(true);
            }


        }
    }

    /**
     * Package info button listener class
     */
    private class PackageInfoClickListener implements View.OnClickListener {
        private TourDetailModel tourDetailModel;

        public PackageInfoClickListener(TourDetailModel tourDetailModel) {
            this.tourDetailModel = tourDetailModel;
        }

        @Override
        public void onClick(View view) {
            // A null model is ignored, so no dialog opens.
            if (tourDetailModel != null) {
                showPackageInfo(tourDetailModel);
            }
        }
    }

    /**
     * Each value is copied as a string through concatenation, so a null rental field reaches the
     * dialog as the text "null". The dialog cannot be dismissed by tapping outside it or by
     * pressing back.
     */
    public void showPackageInfo(TourDetailModel tourDetailModel) {
        RentalPackageDetailModel packageDetailModel = new RentalPackageDetailModel();
        RentalPackageDetailResponseModel packageDetailResponseModel = new RentalPackageDetailResponseModel();
        packageDetailModel.setRentalAdditionalKilometerCharges(tourDetailModel.getRentalAdditionalKilometerCharges() + "");
        packageDetailModel.setRentalAdditionalMinuteCharges(tourDetailModel.getRentalAdditionalMinuteCharges() + "");
        packageDetailModel.setRentalHours(tourDetailModel.getRentalHours() + "");
        packageDetailModel.setRentalKilometer(tourDetailModel.getRentalKilometer() + "");
        packageDetailModel.setRentalCharges(tourDetailModel.getRentalCharges() + "");
        packageDetailModel.setCarTypeId(tourDetailModel.getCarTypeId() + "");
        packageDetailResponseModel.setRentalFareDetails(packageDetailModel);

        PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, packageDetailResponseModel);
        packageInfoDialog.show();
        packageInfoDialog.setCancelable(false);
    }

}
