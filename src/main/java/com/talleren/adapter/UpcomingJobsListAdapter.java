/*
 * Backs a driver's list of upcoming trips: each row shows trip id, date, customer, addresses,
 * charge and status, plus accept, reject or cancel buttons chosen by status. A button tap stores
 * its row in selectedPosition and opens a yes/no dialog. TwoButtonDialog then either opens a
 * mileage dialog, whose delegate sends the cancel request, or sends the accept request directly.
 * Each result callback keeps the tour it was sent for, updates the list in place and asks the
 * activity to reload its jobs. The context must be a DriverMenuActivity that is also a
 * SlidingFragmentActivity, or the constructor's casts throw ClassCastException.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.DriverInputMileageDialog;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.model.ChargesModel;
import com.talleren.model.MessageModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * The UpcomingJobsListAdapter class.
 */
public class UpcomingJobsListAdapter extends BaseAdapter implements AppConstants {
    private LayoutInflater inflater;
    private DriverMenuActivity activity;
    private List<TourDetailModel> bookingHistoryList;
    private Typeface typeFaceGeosansLight;
    private AppPreferenceManager appPreferenceManager;
    private Typeface typeFaceMyriad;
    /**
     * Shared across getView calls and reassigned on every call, so it only points at the right
     * row's views during a single getView.
     */
    private ViewHolder holder;
    private UserModel userModel;
    private ResponseParser responseParser;
    /**
     * Written by the row click listeners and read later by acceptTripApi and getCancellationApi,
     * so it always holds the last tapped row, not necessarily the row a pending dialog was opened
     * for.
     */
    int selectedPosition;

    // Variable for currency converter
    private NumberFormat formatter;
    /**
     * Kept so the cancel result callback can hide the keyboard and dismiss the dialog that
     * collected the mileage; each showMileageDialog call replaces it.
     */
    private DriverInputMileageDialog driverInputMileageDialog;

    /**
     * Instantiates a new upcoming jobs list adapter.
     *
     * @param context the context
     * @param bookingHistoryList the booking history list
     */
    public UpcomingJobsListAdapter(Activity context, List<TourDetailModel> bookingHistoryList) {
        this.inflater = LayoutInflater.from(context);
        // Same object as the context, cast so the adapter can call callUpcomingJobList after a
        // successful accept or cancel.
        this.activity = ((DriverMenuActivity) context);
        this.bookingHistoryList = bookingHistoryList;
        typeFaceMyriad = ((SlidingFragmentActivity) context).createTypeFace("VarelaRound-Regular.ttf");
        responseParser = new ResponseParser(context);
        appPreferenceManager = new AppPreferenceManager(context);
        Gson gson = new Gson();
        // The stored user JSON is turned into a UserModel through a second AppPreferenceManager
        // instance rather than the field set just above.
        userModel = gson.fromJson(new AppPreferenceManager(context).getUserData(), UserModel.class);
        formatter = ApplicationController.getNumberFormatter();// Initilaizing balance format
    }

    @Override public int getCount() {
        return bookingHistoryList.size();
    }

    @Override public Object getItem(int position) {
        return bookingHistoryList.get(position);
    }

    @Override public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a trip is removed from the list.
        return position;
    }

    /**
     * Binds one row: it inflates and caches views only for new rows, then rewrites every field and
     * all three button visibilities, because a recycled view still carries the previous row's
     * state.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        holder = new ViewHolder();
        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the item's root are not applied
            // against the list.
            convertView = inflater.inflate(R.layout.item_advance_booking, null);
            setAllTypeface(convertView);
            holder.txtTripId = (TextView) convertView.findViewById(R.id.txt_trip_id);
            holder.txtDateAndTime = (TextView) convertView.findViewById(R.id.txt_time);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtPickUp = (TextView) convertView.findViewById(R.id.txt_source);
            holder.txtDestination = (TextView) convertView.findViewById(R.id.txt_destination);
            holder.txtCharges = (TextView) convertView.findViewById(R.id.txt_amount);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
            holder.btnReject = (Button) convertView.findViewById(R.id.btn_reject);
            holder.btnCancel = (Button) convertView.findViewById(R.id.btn_cancel);
            holder.btnAccept = (Button) convertView.findViewById(R.id.btn_accept);
            holder.rltLayoutBookingHistoryButtons =
                    (LinearLayout) convertView.findViewById(R.id.rlt_layout_booking_history_buttons);

            // Created on each inflation and applied only to accept and reject, overriding the font
            // setAllTypeface just gave them (Button is a TextView).
            typeFaceGeosansLight = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), "Varela-Regular.ttf");
            holder.btnAccept.setTypeface(typeFaceGeosansLight);
            holder.btnReject.setTypeface(typeFaceGeosansLight);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Raw status text, kept for any status the branches below do not relabel.
        holder.txtStatus.setText(bookingHistoryList.get(position).getStatus());

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Pattern "00" with US symbols prints at least two integer digits and no fraction, using
        // half-even rounding: "3" gives "03", "12.25" gives "12", "7.5" gives "08". A charge
        // string that is not numeric throws NumberFormatException.
        DecimalFormat decimalFormat = new DecimalFormat("00", otherSymbols);
        holder.txtCharges.setText(
                activity.getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(bookingHistoryList.get(position).getCharges())));
        // Formating the time of booking
        String date = DateUtils.getInstance().getDateFromLong(Long.parseLong(bookingHistoryList.get(position).getDateTime()), "dd-MM-yyyy, hh:mm aa");

        holder.txtDateAndTime.setText("" + date);
        holder.txtDestination.setText(bookingHistoryList.get(position).getDestinationAddress());
        holder.txtPickUp.setText(bookingHistoryList.get(position).getSourceAddress());
        holder.txtName.setText(bookingHistoryList.get(position).getFirstName() + " " + bookingHistoryList.get(position).getLastName());
        holder.txtTripId.setText(activity.getString(R.string.trip_id) + " " + bookingHistoryList.get(position).getUserTourId());

        // Statuses are matched case-insensitively; accepted trips can only be cancelled.
        if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("accepted") || bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-accepted")) {
            holder.txtName.setText(bookingHistoryList.get(position).getFirstName() + " " + bookingHistoryList.get(position).getLastName());
            holder.txtStatus.setText(R.string.accepted_by_you);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnCancel.setOnClickListener(new CancelTripOnClickListener(position));
        } else if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("expired") || bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-expired")) {
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.txtName.setText("----");
        } else {
            // Any other status, including unrecognised ones, gets accept and reject; only
            // assigned, rl-assigned and rl-new get a translated label.
            if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("assigned") || bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-assigned")) {
                holder.txtStatus.setText(R.string.assigned_to_you);
            } else if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-new")) {
                holder.txtStatus.setText(R.string.pending);
            }
            holder.btnAccept.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.btnAccept.setOnClickListener(new AcceptTripOnClickListener(position));
            // Reject reuses the cancel listener, so rejecting goes through the same confirmation,
            // mileage entry and cancel request.
            holder.btnReject.setOnClickListener(new CancelTripOnClickListener(position));
        }
        return convertView;
    }

    /**
     * Sets the typeface on all text views inside the given view.
     *
     * @param view the view to apply the typeface to
     */
    private void setAllTypeface(View view) {
        // Recurses through every descendant; only leaves that are TextViews (Buttons included) get
        // typeFaceMyriad, and an empty ViewGroup is skipped.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeFaceMyriad);
            }
        }
    }

    /**
     * The Class CancelTripOnClickListener.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {
        /**
         * Position captured when the row was bound, copied into selectedPosition on click.
         */
        private int position;

        /**
         * Instantiates a new cancel trip on click listener.
         *
         * @param pos the pos
         */
        public CancelTripOnClickListener(int pos) {
            this.position = pos;
        }

        @Override public void onClick(View v) {
            selectedPosition = position;
            // The action string is handed back by the dialog to TwoButtonDialog, which uses it to
            // pick the cancel path.
            showTwoButtonDialog(activity.getString(R.string.trip_cancel_msg), "call_cancel_trip", true);
        }
    }

    /**
     * The Class AcceptTripOnClickListener.
     */
    private class AcceptTripOnClickListener implements View.OnClickListener {
        private int position;

        /**
         * Instantiates a new Accept trip on click listener.
         *
         * @param pos the pos
         */
        public AcceptTripOnClickListener(int pos) {
            this.position = pos;
        }

        @Override public void onClick(View v) {
            selectedPosition = position;
            // Any action string other than call_cancel_trip leads TwoButtonDialog to the accept
            // request.
            showTwoButtonDialog(activity.getString(R.string.trip_accept_msg), "call_accept_trip", true);
        }
    }

    /**
     * Routes the action string given to the dialog: call_cancel_trip opens the mileage dialog,
     * anything else sends the accept request at once.
     */
    public class TwoButtonDialog implements CommunicationInterface {
        @Override public void setCommunication(String actionType) {
            if (actionType.equalsIgnoreCase("call_cancel_trip")) {
                showMileageDialog("");
                // Only redraws rows; the list itself changes later, in the result callbacks.
                notifyDataSetChanged();
            } else {
                acceptTripApi();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Making the api call for cancellation of the trip.
     */
    private void getCancellationApi(String mileage) {
        // Runs when the mileage dialog reports back, so it uses whatever row selectedPosition
        // names at that moment; the tour is then captured so the result acts on this trip.
        TourDetailModel tour = bookingHistoryList.get(selectedPosition);
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getRideLaterCancelTripDriverApiTask(mileage,
                tour.getTourId(), activity, new CancellationChargesApiCallResult(tour));
        // The task is passed to itself as its execute argument.
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    private void acceptTripApi() {
        // Without this guard, get would throw on an empty list.
        if (!bookingHistoryList.isEmpty()) {
            TourDetailModel tour = bookingHistoryList.get(selectedPosition);
            ApiCallAsyncTask acceptTripApiCallAsyncTask = AsyncTaskForRequest.getRideLaterDriverAcceptTripApiAsyncTask(activity,
                    tour.getTourId(), new AcceptTripApiCallResult(tour));
            acceptTripApiCallAsyncTask.execute(acceptTripApiCallAsyncTask);
        }
    }

    /**
     * The Class DialogDelegate.
     */
    public class DialogDelegate implements CommunicationInterface {
        /**
         * Callback for the one-button info dialog; its action is ignored.
         */
        @Override public void setCommunication(String methodName) {
        }
    }

    /**
     * Method to show message dialog with two options.
     *
     * @param message the message
     * @param actionType the action type
     */
    private void showTwoButtonDialog(String message, String actionType, boolean isCancelable) {
        CommonMessageDialog commonMessageDialog =
                new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes), message,
                        actionType, new TwoButtonDialog());
        commonMessageDialog.show();
        // Cancelability is set after show, on the dialog instance already shown.
        commonMessageDialog.setCancelable(isCancelable);
    }

    /**
     * To show dialog with only OK button with custom message
     *
     * @param msg the message
     * @param methodNameToCall the method name to call
     * @param isShowNoButton whether the dialog can be cancelled
     */
    private void showDialog(String msg, String methodNameToCall, boolean isShowNoButton) {
        CommonInfoDialog dialog =
                new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), msg, methodNameToCall, new DialogDelegate());
        dialog.show();
        // Despite its name, the flag only decides whether the info dialog can be cancelled.
        dialog.setCancelable(isShowNoButton);
    }

    /**
     * The Class CancellationChargesApiCallResult.
     */
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        private final TourDetailModel tour;

        CancellationChargesApiCallResult(TourDetailModel tour) {
            this.tour = tour;
        }

        /**
         * Any result Gson turns into a non-null MessageModel counts as success; a null model
         * leaves the list and dialogs untouched.
         */
        @Override public void apiCallResult(String result) {
            MessageModel messageModel = new Gson().fromJson(result, MessageModel.class);

            if (messageModel != null) {
                if (driverInputMileageDialog != null) {
                    driverInputMileageDialog.hideKeyboard();
                    driverInputMileageDialog.dismiss();
                }
                // Shows the first server message, so the messages array must have at least one
                // entry.
                showDialog(messageModel.getMessages()[0], "", true);
                // Removes the trip this request was sent for, even if another row was tapped
                // since.
                bookingHistoryList.remove(tour);
                // Redraws after the removal; remove matches by equals and changes nothing if the
                // trip is already gone.
                notifyDataSetChanged();
                // Asks the activity to fetch the list again from the server.
                activity.callUpcomingJobList();
            }
        }
    }

    /**
     * The Class AcceptTripApiCallResult.
     */
    private class AcceptTripApiCallResult implements ApiCallAsyncTaskDelegate {
        private final TourDetailModel tour;

        AcceptTripApiCallResult(TourDetailModel tour) {
            this.tour = tour;
        }

        @Override public void apiCallResult(String result) {
            // A non-null ChargesModel from the parser is treated as a successful accept.
            ChargesModel message = responseParser.getChargesModel(result);

            if (message != null) {
                // Changing the status in place makes the next getView show only the cancel button
                // for this trip.
                tour.setStatus("accepted");
                notifyDataSetChanged();
                activity.callUpcomingJobList();
            }
        }
    }

    public class MileageDialogDelegate implements CommunicationInterfaceBoth {
        @Override public void setCommunication(String methodName, String message) {
            // The second argument must be "mileage" for anything to happen; the first then carries
            // the entered mileage sent with the cancel request.
            if (message.equalsIgnoreCase(("mileage"))) {
                getCancellationApi(methodName);
            }
        }
    }

    private void showMileageDialog(String mileage) {
        // The non-cancelable dialog can only close through its own buttons; the cancel result
        // callback dismisses it on success.
        driverInputMileageDialog = new DriverInputMileageDialog(activity, false, new MileageDialogDelegate());

        driverInputMileageDialog.setCancelable(false);
        driverInputMileageDialog.show();
    }

    /**
     * The Class ViewHolder.
     */
    class ViewHolder {
        /**
         * Views looked up once per inflated row and reused through the view's tag.
         */
        TextView txtTripId, txtDateAndTime, txtName, txtPickUp, txtDestination, txtCharges, txtStatus;
        Button btnReject, btnCancel, btnAccept;
        LinearLayout rltLayoutBookingHistoryButtons;
    }
}
