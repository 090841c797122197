/*
 * Renders each advance booking in a list of TourDetailModel as a row with trip id, date, name,
 * addresses, rounded charges, car type and status, with a cancel button only for some statuses.
 * Cancelling runs in three steps linked by selectedPosition. First, the click listener stores the
 * row index and starts an async request for that tour's cancellation charges. Next, the result
 * delegate restores the index and shows a yes/no dialog with the server message. Finally, the
 * dialog's "call_cancel_trip" result hands the index to the fragment's CancelTripDelegate and
 * redraws the list. Each inner callback copies selectedPosition when constructed, so the field
 * must be set before each is created.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.fragment.passenger.MyAdvanceBookingListFragment;
import com.talleren.model.ChargesModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * @description Adapter for advance booking list listview
 */
public class AdvanceBookingListAdapter extends BaseAdapter implements AppConstants {
    /**
     * Receives the result of the yes/no dialog. Only "call_cancel_trip" acts. It cancels the row
     * that selectedPosition held when this dialog was created.
     */
    public class TwoButtonDialog implements CommunicationInterface {
        /**
         * Being a final copy, later writes to selectedPosition from other taps or request results
         * cannot redirect this callback to another row.
         */
        private final int position = selectedPosition;

        @Override
        public void setCommunication(String destination) {

            if (destination.equalsIgnoreCase("call_cancel_trip")) {
                cancelTripDelegate.cancelTripDelegate(position);
                // Redraws every row from bookingHistoryList after the delegate returns, so the
                // rows show the list as it stands then.
                notifyDataSetChanged();
            }

        }

    }

    /**
     * A new instance is set each time a cancellable row is bound, replacing any listener left on a
     * recycled button, so the stored index matches the row now shown.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {
        private int position;
        public CancelTripOnClickListener(int pos) {
            this.position = pos;
        }
        @Override
        public void onClick(View v) {
            // Must come before the request call, because getCancellationChargesApi reads
            // selectedPosition to pick the tour id and the result delegate it builds copies the
            // same value.
            selectedPosition = position;
            getCancellationChargesApi();


        }

    }
    /**
     * Callback for the single-button info dialog built in showDialog; it ignores every result.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String destination) {

        }
    }
    private LayoutInflater inflater;
    private Activity activity;
    private List<TourDetailModel> bookingHistoryList;
    private PassengerMenuActivity passengerMenuActivity;
    private Typeface typeFaceMyriad;
    /**
     * Reassigned on every getView call, so between calls it refers only to the views of the most
     * recently bound row.
     */
    private ViewHolder holder;
    private Typeface typeFaceGeosansLight;
    private UserModel userModel;
    private ResponseParser responseParser;
    /**
     * Index of the row whose cancellation is in progress; written by the cancel click listener and
     * again by the charges result before the yes/no dialog is built.
     */
    int selectedPosition;
    MyAdvanceBookingListFragment.CancelTripDelegate cancelTripDelegate;
    private NumberFormat formatter;

    private String localeCode;

    /**
     * @param activity        current activity instance
     * @param bookingHistoryList list of booking history
     * @param cancelTripDelegate delegate notified when a trip cancellation is confirmed
     */
    public AdvanceBookingListAdapter(Activity activity, List<TourDetailModel> bookingHistoryList, MyAdvanceBookingListFragment.CancelTripDelegate cancelTripDelegate) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.bookingHistoryList = bookingHistoryList;
        // The activity must be a PassengerMenuActivity here and a SlidingFragmentActivity below,
        // or the casts throw ClassCastException.
        this.passengerMenuActivity = (PassengerMenuActivity) activity;
        this.cancelTripDelegate=cancelTripDelegate;

        responseParser=new ResponseParser(activity);
        Gson gson = new Gson();
        // The stored user data is a JSON string that Gson maps onto UserModel.
        userModel = gson.fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class);

        formatter = ApplicationController.getNumberFormatter();
        //set custom typeface
        this.typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    public int getCount() {
        return bookingHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookingHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just list positions, so they do not stay with a booking if the list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built on each call; for a recycled view it is replaced by the one
        // stored in the view's tag, so only newly inflated rows use it.
        holder = new ViewHolder();

        if (convertView == null) {
            // Lookups, fonts and the tag are set only when a row is first inflated; recycled rows
            // skip all of it and reuse the holder from the tag.
            convertView = inflater.inflate(R.layout.item_advance_booking, null);
            setAllTypeface(convertView);
            holder.txtTripId = ((TextView) convertView.findViewById(R.id.txt_trip_id));
            holder.txtDateAndTime = ((TextView) convertView.findViewById(R.id.txt_time));
            holder.txtName = ((TextView) convertView.findViewById(R.id.txt_name));
            holder.txtPickUp = ((TextView) convertView.findViewById(R.id.txt_source));
            holder.txtDestination = ((TextView) convertView.findViewById(R.id.txt_destination));
            holder.txtCharges = ((TextView) convertView.findViewById(R.id.txt_amount));
            holder.txtStatus = ((TextView) convertView.findViewById(R.id.txt_status));
            holder.btnReject = ((Button) convertView.findViewById(R.id.btn_reject));
            holder.btnCancel = ((Button) convertView.findViewById(R.id.btn_cancel));
            holder.btnAccept = ((Button) convertView.findViewById(R.id.btn_accept));
            holder.rltLayoutBookingHistoryButtons = (LinearLayout) convertView.findViewById(R.id.rlt_layout_booking_history_buttons);
            holder.txtCarType = (TextView)convertView.findViewById(R.id.txt_car_type);
            holder.ivCarType = (ImageView)convertView.findViewById(R.id.iv_car_type);

            // Loaded from assets on each new row inflation and kept in the field, which each new
            // row overwrites. Because it is applied after setAllTypeface, it replaces the
            // VarelaRound face on the accept, reject and car-type views.
            typeFaceGeosansLight = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), "Varela-Regular.ttf");
            holder.btnAccept.setTypeface(typeFaceGeosansLight);
            holder.btnReject.setTypeface(typeFaceGeosansLight);
            holder.txtCarType.setTypeface(typeFaceGeosansLight);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        //Setting up trip status
        holder.txtStatus.setText(bookingHistoryList.get(position).getStatus());

        //Setting up charges for trip
        DecimalFormatSymbols decimalformatsymbols = new DecimalFormatSymbols(Locale.US);
        // Pattern "0" with US symbols prints a whole number with no grouping or decimals, rounding
        // the parsed charge, so "12.6" shows as 13 after the currency name. A charge string that
        // is null or not numeric makes parseDouble throw, since this step sits outside the try.
        DecimalFormat decimalformat = new DecimalFormat("0", decimalformatsymbols);
        holder.txtCharges.setText(activity.getResources().getString(R.string.currency_name) + decimalformat.format(Double.parseDouble(bookingHistoryList.get(position).getCharges())));
        try {

            // getDateTime() holds epoch milliseconds as a string. If parsing fails, the error is
            // logged and the date text is cleared.
            String dateAndTime = (DateUtils.getInstance().getDateFromLong(Long.parseLong(bookingHistoryList.get(position).getDateTime()), "dd-MM-yyyy, hh:mm aa"));
            holder.txtDateAndTime.setText("" + dateAndTime);

        } catch (Exception e) {
            holder.txtDateAndTime.setText("");
            Log.d("Error", "" + e.toString());
        }

        //setting address DESTINATION
        holder.txtDestination.setText(bookingHistoryList.get(position).getDestinationAddress());

        //PICKUP
        holder.txtPickUp.setText(bookingHistoryList.get(position).getSourceAddress());

        //Name
        if(!TextUtils.isEmpty(bookingHistoryList.get(position).getFirstName()) && !bookingHistoryList.get(position).getFirstName().equalsIgnoreCase("null")) {
            holder.txtName.setText(bookingHistoryList.get(position).getFirstName() + " " + bookingHistoryList.get(position).getLastName());
        } else {
            holder.txtName.setText("---");
        }


        holder.txtTripId.setText(activity.getString(R.string.trip_id)+" " + bookingHistoryList.get(position).getUserTourId());

        // Trimmed ids "1", "2" and "3" select the taxi, classic and VIP image and label; an empty
        // or other id leaves both as the recycled view last showed them.
        if (!TextUtils.isEmpty(bookingHistoryList.get(position).getCarTypeId())) {
            if (bookingHistoryList.get(position).getCarTypeId().trim().equals("1")) {
                holder.ivCarType.setImageResource(R.drawable.advance_taxi);
                holder.txtCarType.setText(activity.getResources().getString(R.string.taxi));

            } else if (bookingHistoryList.get(position).getCarTypeId().trim().equals("2")) {
                holder.ivCarType.setImageResource(R.drawable.advance_classic);
                holder.txtCarType.setText(activity.getResources().getString(R.string.classic));

            } else if (bookingHistoryList.get(position).getCarTypeId().trim().equals("3")) {
                holder.ivCarType.setImageResource(R.drawable.advance_vip);
                holder.txtCarType.setText(activity.getResources().getString(R.string.vip));


            }
        }



        // Status is matched case-insensitively and must not be null. rl-new, rl-assigned,
        // rl-accepted and rl-reassigned get a cancel button. Cancelled and expired rows hide it.
        // Any other status hides the cancel button.
        holder.btnCancel.setVisibility(View.GONE);
        // Accept and reject are hidden only inside the matched branches, so for an unmatched
        // status they keep whatever visibility the layout or an earlier binding gave them. Several
        // branches also overwrite the name and status text set above.
        if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-new")) {
            holder.txtName.setText(R.string.not_assigned_yet);
            holder.txtStatus.setText(R.string.pending);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);

            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnCancel.setOnClickListener(new CancelTripOnClickListener(position));
        }else if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-assigned")) {
            holder.txtStatus.setText(R.string.assigned_to_driver);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);

           holder.btnCancel.setVisibility(View.VISIBLE);
           holder.btnCancel.setOnClickListener(new CancelTripOnClickListener(position));
        }
        else if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("cancelled by passenger")) {
            holder.txtName.setText(R.string.not_assigned);
            holder.txtStatus.setText(R.string.you_cancel_booking);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);

        }else if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-accepted")) {
            holder.txtStatus.setText(R.string.accepted_by_driver);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);

            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnCancel.setOnClickListener(new CancelTripOnClickListener(position));
        }else if (bookingHistoryList.get(position).getStatus().equalsIgnoreCase("expired")) {
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);

            holder.txtName.setText("----");
        }
        else if(bookingHistoryList.get(position).getStatus().equalsIgnoreCase("rl-reassigned")){
            holder.txtName.setText(R.string.not_assigned);
            holder.txtStatus.setText(R.string.reassigned_to_driver);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);

            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnCancel.setOnClickListener(new CancelTripOnClickListener(position));
        }

        return convertView;

    }

    /**
     * Per-row cache of child views, stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        TextView txtPickUp;
        TextView txtDestination;
        TextView txtStatus;
        TextView txtName;
        TextView txtCharges;
        TextView txtDateAndTime;
        TextView txtTripId,txtCarType;
        Button btnCancel;
        LinearLayout rltLayoutBookingHistoryButtons;
        Button btnReject;
        Button btnAccept;
        ImageView ivCarType;

    }

    /**
     * @param parentView Method to recursively set font globally to every Textview child of parent view.
     */
    private void setAllTypeface(View parentView) {

        // Recurses depth-first through every ViewGroup; Button extends TextView, so buttons
        // receive the typeface as well, and a view that is neither gets nothing.
        if (parentView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parentView;


            if (group.getChildCount() == 0) {
                return;
            }

            for (int i = 0; i < group.getChildCount(); i++) {
                setAllTypeface(group.getChildAt(i));
            }

        } else if (parentView instanceof TextView) {
            ((TextView) parentView).setTypeface(typeFaceMyriad);
        }
    }

    /**
     * Button labels are no, then yes. The TwoButtonDialog is created here and copies
     * selectedPosition at that moment, so callers must set the field first; cancelable is applied
     * after show.
     */
    private void showTwoButtonDialog(String message, String destination, boolean cancelable) {

        CommonMessageDialog commonMessageDialogue = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources().getString(R.string.yes), message, destination, new TwoButtonDialog());
        commonMessageDialogue.show();
        commonMessageDialogue.setCancelable(cancelable);

    }

    /**
     * Copies selectedPosition when getCancellationChargesApi builds it, so the tapped row stays
     * fixed while the request runs.
     */
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        private final int position = selectedPosition;
        @Override
        public void apiCallResult(String result) {
            ChargesModel chargesModel=responseParser.getChargesModel(result);
            if(chargesModel!=null){
                // Restores the tapped row into selectedPosition right before showTwoButtonDialog,
                // because the TwoButtonDialog built there copies the field; without this, a tap on
                // another row during the request would send that row's index. A null ChargesModel
                // shows nothing.
                selectedPosition = position;
                showTwoButtonDialog(chargesModel.getMessage(),"call_cancel_trip",true);
            }
        }
    }

    private void getCancellationChargesApi() {
        // The tour id comes from the selected row, so selectedPosition must be a valid index into
        // bookingHistoryList; the task is then passed to its own execute.
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getAirportCancellationChargesApiTask(activity, new CancellationChargesApiCallResult(),bookingHistoryList.get(selectedPosition).getTourId());
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);

    }

    private void showDialog(String message, String destination, boolean cancelable) {

        // One OK button; the result goes to DialogDelegate, which does nothing with it.
        CommonInfoDialog infoDialogue = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, destination, new DialogDelegate());
        infoDialogue.show();
        infoDialogue.setCancelable(cancelable);
    }



    public void showToast(String message){

        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);

        // Assumes the toast's view is a LinearLayout whose first child is its TextView; with a
        // different layout these casts throw.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTypeface(typeFaceMyriad);

        toast.show();
    }

}
