/*
 * Shows a request to change the trip's pickup or destination, with both addresses, the revised
 * fare and a progress wheel that counts down the seconds left to answer. The countdown starts in
 * onCreate. onStart restarts it only when the timer field is null, and onStop cancels it and sets
 * the field to null, so the first show runs a single timer. When the countdown finishes the dialog
 * dismisses itself. The agree and cancel-trip buttons send "accept" or "reject" to the
 * CommunicationInterfaceBoth receiver without closing the dialog.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.model.ChangePickupDestinationResponseModel;
import com.talleren.utils.Logger;
import com.talleren.views.CustomProgressBar;

public class ChangePickupDestinationConfirmDialog extends Dialog {

    private Activity activity;
    private RelativeLayout rltLayoutRoot;
    private Button btnAgree, btnCancelTrip;
    private Typeface typeFaceVarellaRound;
    private CustomProgressBar customProgressWheel;
    /**
     * Null whenever no countdown is running; onStart and onStop rely on that to avoid running two
     * timers.
     */
    private ChangePickupDestCountDownTimer ChangePickupDestCountDownTimer;
    private TextView txtRevisedFareValue, txtTitle, txtPickupAddress, txtDestinationAddress;
    private CommunicationInterfaceBoth communicationInterfaceBoth;
    private ChangePickupDestinationResponseModel changePickupDestinationResponseModel;

    public ChangePickupDestinationConfirmDialog(Activity activity, ChangePickupDestinationResponseModel changePickupDestinationResponseModel,
                                                CommunicationInterfaceBoth communicationInterfaceBoth) {

        super(activity);

        this.activity = activity;
        // Loaded once in the constructor because both setAllTypeface and displayToastMessage use
        // it.
        typeFaceVarellaRound  = Typeface.createFromAsset(activity.getAssets(), "VarelaRound-Regular.ttf");
        this.communicationInterfaceBoth = communicationInterfaceBoth;

        this.changePickupDestinationResponseModel = changePickupDestinationResponseModel;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_pickup_destination_confirm);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        initUI();
        setAllTypeface(rltLayoutRoot);
        setTypefaceBold();
        setListeners();

        setData();
        startCountDownTimer();

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ChangePickupDestCountDownTimer == null) {
            startCountDownTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ChangePickupDestCountDownTimer != null) {
            ChangePickupDestCountDownTimer.cancel();
            ChangePickupDestCountDownTimer = null;
        }
    }

    private void initUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        btnAgree = (Button) findViewById(R.id.btn_agree);
        btnCancelTrip = (Button) findViewById(R.id.btn_cancel_trip);
        txtRevisedFareValue = (TextView) findViewById(R.id.txt_revised_fare_value);
        customProgressWheel = (CustomProgressBar) findViewById(R.id.progress_wheel_value);
        customProgressWheel.setTextColor(activity.getResources().getColor(R.color.black));
        customProgressWheel.setColor(Color.RED);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtPickupAddress = (TextView) findViewById(R.id.txt_pickup_address);
        txtDestinationAddress = (TextView) findViewById(R.id.txt_destination_address);

        // The same format string gets either the pickup or the destination word, depending on
        // isSource.
        if(changePickupDestinationResponseModel.isSource()){
            txtTitle.setText(""+String.format(activity.getString(R.string.msg_change_pickup_dest), activity.getString(R.string.pickup)));
        } else {
            txtTitle.setText(""+String.format(activity.getString(R.string.msg_change_pickup_dest), activity.getString(R.string.destination)));
        }

    }

    /**
     * Method to set the Typeface for all the UI widgets
     * @param view View
     */
    private void setAllTypeface(View view ) {

        // Recurses through every ViewGroup that has children and gives each TextView leaf, Buttons
        // included, the Varela Round font; a ViewGroup with no children is not a TextView, so it
        // is left alone.
        if (view instanceof ViewGroup && (((ViewGroup) view).getChildCount() != 0)){
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        }else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceVarellaRound);
        }

    }

    /**
     * Runs after setAllTypeface; with a null family, setTypeface uses the platform default face in
     * bold, so these three views lose the font set earlier.
     */
    private void setTypefaceBold() {
        btnCancelTrip.setTypeface(null, Typeface.BOLD);
        btnAgree.setTypeface(null, Typeface.BOLD);
        txtRevisedFareValue.setTypeface(null, Typeface.BOLD);
    }

    private void setListeners() {

        btnCancelTrip.setOnClickListener(new CancelTripClickListener());
        btnAgree.setOnClickListener(new AgreeClickListener());

    }

    /**
     * Returns early with no activity; otherwise it styles the toast's first child TextView, which
     * assumes the toast view is a LinearLayout.
     */
    public void displayToastMessage(String msg) {//toast message
        if (activity == null) {return;}

        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTypeface(typeFaceVarellaRound);
        toast.show();

    }

    private void startCountDownTimer(){

        // Seconds allowed to answer; 40 is used unless the model gives a positive expire time.
        int expireTime = 40;

        if (changePickupDestinationResponseModel != null && changePickupDestinationResponseModel.getExpireTime() > 0) {

            expireTime = changePickupDestinationResponseModel.getExpireTime();
        }

        // The wheel's maximum equals the seconds: a model value of 25 gives max 25 and a timer of
        // 25000 ms ticking every 1000 ms.
        customProgressWheel.setMax(expireTime);

        // A new timer always runs the full duration, so one restarted from onStart after onStop
        // starts again from the top.
        ChangePickupDestCountDownTimer = new ChangePickupDestCountDownTimer(expireTime * 1000, 1000);
        ChangePickupDestCountDownTimer.start();

    }

    private class ChangePickupDestCountDownTimer extends CountDownTimer{

        private int remainingTime;

        public ChangePickupDestCountDownTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
            // Whole seconds at the start: 25000 ms gives 25.
            remainingTime = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Counts down by one on each tick, ignoring millisUntilFinished, so starting from 25
            // the ticks show 24, 23 and so on.
            int customWheelProgress = remainingTime - 1;
            remainingTime = customWheelProgress;

            Logger.debug("progress remainingTime: "+customWheelProgress);
            customProgressWheel.setProgress(customWheelProgress);
        }

        @Override
        public void onFinish() {

            // Dismissing also triggers onStop, which cancels this timer and clears the field.
            dismiss();
        }
    }

    private class CancelTripClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Reports a rejection only; the dialog stays open until something else dismisses it.
            sendMessage("reject");
        }
    }

    private class AgreeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Reports acceptance only; closing is left to the receiver or the timer.
            sendMessage("accept");
        }
    }

    public void sendMessage(String actionType) {

        // The first argument is always an empty string; only the action type carries meaning.
        communicationInterfaceBoth.setCommunication("", actionType);
    }

    private void setData() {

        if(changePickupDestinationResponseModel != null){

            String sourceAddr = changePickupDestinationResponseModel.getSourceAddress();
            String destAddr = changePickupDestinationResponseModel.getDestinationAddress();
            double charges = changePickupDestinationResponseModel.getCharges();

            // An empty or null address leaves the text the layout already has.
            if(!TextUtils.isEmpty(sourceAddr)) {
                txtPickupAddress.setText(sourceAddr);
            }

            if(!TextUtils.isEmpty(destAddr)) {
                txtDestinationAddress.setText(destAddr);
            }

            //Set Revised Fare

            txtRevisedFareValue.setText(String.format(activity.getString(R.string.formatted_fare), charges+""));

        }
    }
}
