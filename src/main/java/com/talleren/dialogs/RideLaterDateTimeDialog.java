/*
 * Lets the user pick a date and then a time for a later ride in two steps inside one dialog, and
 * hands the result back to whichever of four booking screens opened it. The constructor stores the
 * opener in exactly one of four activity fields, and each method that needs a context or a string
 * checks those fields in turn to find it. onCreate builds the views, fills the hour and minute
 * spinners and fixes the allowed window from MinMaxTimeModel, measured from the moment of
 * creation. The shared isFirst flag decides whether OK and back move between the date step and the
 * time step or finish. On the final OK the choice is checked against the window, then either
 * passed to the opener's setDateTime before the dialog closes, or rejected with a message.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.adapter.CountryCodeAdapter;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.model.MinMaxTimeModel;
import com.talleren.operator.OperatorBonPlansConfirmBookingLaterActivity;
import com.talleren.operator.OperatorLaterConfirmBookingActivity;
import com.talleren.passenger.BonPlansConfirmLaterBookingActivity;
import com.talleren.passenger.ConfirmLaterBookingActivity;
import com.talleren.utils.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RideLaterDateTimeDialog extends AlertDialog {

    private ImageButton ibtnBack;
    private Button btnOk;
    private TextView txtHeader;

    private RelativeLayout rltHours, rltMins;
    private Spinner spnHours, spnMins;
    private DatePicker datePicker;

    /**
     * Spinner entries "0" to "23" and "0" to "59", filled by setHoursMins; validateDate parses the
     * selected entry back with Integer.parseInt, so the entries must stay plain digits.
     */
    private String[] hoursList = new String[24];
    private String[] minList = new String[60];
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * rideLaterMinTime and rideLaterMaxTime bound the accepted choice and are set once by
     * initTime; selectedDate holds the moment last built by validateDate and is what
     * okClickListener formats afterwards.
     */
    private Date rideLaterMinTime, rideLaterMaxTime, selectedDate;

    /**
     * True while the date step is showing and false on the time step; both click listeners read
     * and flip it.
     */
    private boolean isFirst = true;
    /**
     * The constructor sets only one of these, chosen by the opener's type, and leaves the others
     * null; the null checks throughout depend on that.
     */
    private Activity activity, mActivity, lesBonPlanActivity, operatorLesBonPlanActivity;

    private String minTime, maxTime;
    private MinMaxTimeModel minMaxTimeModel;


    /**
     * An opener that is none of the first three types is cast to
     * OperatorLaterConfirmBookingActivity, so any other activity type fails here with
     * ClassCastException.
     */
    public RideLaterDateTimeDialog(Activity activity, MinMaxTimeModel minMaxTimeModel) {
        super(activity);
        if (activity instanceof ConfirmLaterBookingActivity) {
            this.activity = (ConfirmLaterBookingActivity) activity;
        } else if (activity instanceof OperatorBonPlansConfirmBookingLaterActivity){
            operatorLesBonPlanActivity = (OperatorBonPlansConfirmBookingLaterActivity)activity;
        } else if (activity instanceof BonPlansConfirmLaterBookingActivity){
            lesBonPlanActivity = (BonPlansConfirmLaterBookingActivity)activity;
        }
        else {
            mActivity = (OperatorLaterConfirmBookingActivity) activity;
        }
        this.minMaxTimeModel = minMaxTimeModel;
    }

    /*****************************
     * Overriding onCreat method
     *****************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iniUI();
        // Runs after the views exist; the allowed window is measured from when the dialog is
        // created, not from when OK is pressed.
        initTime();
    }

    /********************
     * Initilize UI
     * 1 - first with date picker and back button
     * 2 - second with time spinner
     ********************/
    private void iniUI() {
        rltHours = (RelativeLayout) findViewById(R.id.rlt_hours);
        rltMins = (RelativeLayout) findViewById(R.id.rlt_min);
        // The dialog starts on the date step, with the time spinners hidden and the picker shown;
        // the two click listeners swap these.
        rltHours.setVisibility(View.GONE);
        rltMins.setVisibility(View.GONE);
        spnHours = (Spinner) findViewById(R.id.spn_hours);
        spnMins = (Spinner) findViewById(R.id.spn_min);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        datePicker.setVisibility(View.VISIBLE);

        btnOk = (Button) findViewById(R.id.btn_okay);
        ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);

        txtHeader = (TextView) findViewById(R.id.txt_header);
        // Loads the header text from whichever opener field is set; the final else assumes
        // mActivity was the one stored.
        if (activity != null) {
            txtHeader.setText(activity.getString(R.string.select_date));
        } else if (lesBonPlanActivity != null) {
            txtHeader.setText(lesBonPlanActivity.getString(R.string.select_date));
        } else if (operatorLesBonPlanActivity != null) {
            txtHeader.setText(operatorLesBonPlanActivity.getString(R.string.select_date));
        }
        else {
            txtHeader.setText(mActivity.getString(R.string.select_date));
        }

        initListener();
        setHoursMins();
    }

    /**************************
     * Setting hours and mins of time as per 24 hours format
     **************************/
    private void setHoursMins() {
        for (int i = 0; i < 24; i++) {
            hoursList[i] = i + "";
        }

        for (int i = 0; i < 60; i++) {
            minList[i] = i + "";
        }

        // The same adapter type is built over both arrays in every branch; only the context passed
        // to it differs.
        if (activity != null) {
            CountryCodeAdapter timeAdapter = new CountryCodeAdapter(activity, hoursList);
            spnHours.setAdapter(timeAdapter);

            CountryCodeAdapter timeAdapter1 = new CountryCodeAdapter(activity, minList);
            spnMins.setAdapter(timeAdapter1);
        } else if (operatorLesBonPlanActivity != null) {
            CountryCodeAdapter timeAdapter = new CountryCodeAdapter(operatorLesBonPlanActivity, hoursList);
            spnHours.setAdapter(timeAdapter);

            CountryCodeAdapter timeAdapter1 = new CountryCodeAdapter(operatorLesBonPlanActivity, minList);
            spnMins.setAdapter(timeAdapter1);
        } else if (lesBonPlanActivity != null) {
            CountryCodeAdapter timeAdapter = new CountryCodeAdapter(lesBonPlanActivity, hoursList);
            spnHours.setAdapter(timeAdapter);

            CountryCodeAdapter timeAdapter1 = new CountryCodeAdapter(lesBonPlanActivity, minList);
            spnMins.setAdapter(timeAdapter1);
        }
        else {
            CountryCodeAdapter timeAdapter = new CountryCodeAdapter(mActivity, hoursList);
            spnHours.setAdapter(timeAdapter);

            CountryCodeAdapter timeAdapter1 = new CountryCodeAdapter(mActivity, minList);
            spnMins.setAdapter(timeAdapter1);
        }
    }

    /********************
     * Setting listener
     ********************/
    private void initListener() {
        ibtnBack.setOnClickListener(new backClickListener());
        btnOk.setOnClickListener(new okClickListener());

        // The picker starts on today's date; its current values are read straight from the picker
        // in validateDate and okClickListener.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        datePicker.init(calendar.get(calendar.YEAR), calendar.get(calendar.MONTH),
                calendar.get(calendar.DAY_OF_MONTH),

                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {

                        mYear = year;
                        mMonth = month;
                        mDay = dayOfMonth;

                    }
                });
    }

    /********************
     * Method for validating selected date and time as per admin setting
     * @param date
     * @return boolean
     ********************/
    private boolean validateDate(String date) {

        // Builds the chosen moment from the picker date and the two spinners, stores it in
        // selectedDate and returns false after showing a message when it lies outside the window;
        // before and after are strict, so a choice equal to either bound is accepted.
        boolean isValidDate = true;

        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy, hh:mm aa", Locale.ENGLISH);

        Calendar calendar = Calendar.getInstance();

        // The five-int Calendar.set takes the hour of day (0 to 23) and the minute; seconds and
        // milliseconds keep the values from getInstance.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                Integer.parseInt(spnHours.getSelectedItem().toString()),
                Integer.parseInt(spnMins.getSelectedItem().toString()));

        selectedDate = calendar.getTime();
        // Bounds in the message use 24-hour text, with month abbreviations from the symbols that
        // DateUtils.removeDotToAbbreviatedMonths returns for the default locale.
        DateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm ",
                DateUtils.removeDotToAbbreviatedMonths(new DateFormatSymbols(Locale.getDefault())));

        // Example: minimum booking of 30 at 10:00 sets the minimum to 10:30, so choosing 10:15
        // today lands here, while 10:45 passes if it is not after the maximum.
        if (selectedDate.before(rideLaterMinTime)) {
            isValidDate = false;
            if (activity != null) {
                // The mintym and maxtym tokens in the date_time_between string are replaced with
                // both bounds.
                showDialog(String.format(activity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            } else if (lesBonPlanActivity != null) {
                showDialog(String.format(lesBonPlanActivity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            } else if (operatorLesBonPlanActivity != null) {
                showDialog(String.format(operatorLesBonPlanActivity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            } else {
                showDialog(String.format(mActivity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            }
        } else if (selectedDate.after(rideLaterMaxTime)) {

            // Too late gets the same message as too early, since it always shows both bounds.
            isValidDate = false;
            if (activity != null) {
                showDialog(String.format(activity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            } else if (lesBonPlanActivity != null) {
                showDialog(String.format(lesBonPlanActivity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            } else if (operatorLesBonPlanActivity != null) {
                showDialog(String.format(operatorLesBonPlanActivity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            } else {
                showDialog(String.format(mActivity.getString(R.string.date_time_between)
                                .replace("mintym", df.format(rideLaterMinTime))
                                .replace("maxtym", df.format(rideLaterMaxTime))),
                        "", true);
            }
        }

        // A false result keeps the dialog open on the time step so the user can change the choice.
        return isValidDate;
    }

    /********************
     * Initilizing data from current time
     ********************/
    private void initTime() {

        //Min Time
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        // getMinBookingTime is added as minutes to the current time, e.g. 30 at 10:00 gives a
        // minimum of 10:30.
        calendar.add(Calendar.MINUTE, minMaxTimeModel.getMinBookingTime());

        rideLaterMinTime = calendar.getTime();

        //Max Time
        calendar = Calendar.getInstance();
        date = calendar.getTime();
        // getMaxBookingTime is also read as minutes, e.g. 1440 from 10:00 gives a maximum of 10:00
        // on the next day.
        calendar.add(Calendar.MINUTE, minMaxTimeModel.getMaxBookingTime());
        rideLaterMaxTime = calendar.getTime();
    }


    /*****************************
     * OnClick Listener on ok button
     * 1 - first it will change to time selector from date selector
     * 2 - second it will save date and time and send data on activity then close dialog
     ****************************/
    private class okClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The first OK only switches to the time step; nothing is validated until the second
            // OK.
            if (isFirst) {
                isFirst = false;
                datePicker.setVisibility(View.GONE);
                rltHours.setVisibility(View.VISIBLE);
                rltMins.setVisibility(View.VISIBLE);
                if (activity != null) {
                    txtHeader.setText(activity.getString(R.string.select_time));
                } else if (lesBonPlanActivity != null) {
                    txtHeader.setText(lesBonPlanActivity.getString(R.string.select_time));
                } else if (operatorLesBonPlanActivity != null) {
                    txtHeader.setText(operatorLesBonPlanActivity.getString(R.string.select_time));
                } else {
                    txtHeader.setText(mActivity.getString(R.string.select_time));
                }
            } else {

                String strDate = (datePicker.getMonth() + 1)
                        + "-" + datePicker.getDayOfMonth() + "-"
                        + datePicker.getYear() + " "
                        + spnHours.getSelectedItem().toString() + ":"
                        + spnMins.getSelectedItem().toString() + ":" + "0";

                if (validateDate(strDate)) {

                    // Neither format is given a Locale, so the default locale applies; dateTime is
                    // day-first 12-hour text with AM/PM and tempDateTime is month-first 24-hour
                    // with seconds, e.g. 5 March at 14:07 gives "05-03-<year>, 02:07 PM" and
                    // "03-05-<year> 14:07:<ss>", the seconds coming from the calendar in
                    // validateDate.
                    DateFormat df = new SimpleDateFormat("dd-MM-yyyy, hh:mm aa");
                    SimpleDateFormat tempDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                    String tempDateTime = tempDateFormat.format(selectedDate);
                    String dateTime = df.format(selectedDate);

                    // Only one opener field is non-null, so at most one setDateTime call runs,
                    // with the display text first and the month-first text second.
                    if (activity instanceof ConfirmLaterBookingActivity) {
                        ((ConfirmLaterBookingActivity) activity).setDateTime(dateTime, tempDateTime);
                    } else if (mActivity instanceof OperatorLaterConfirmBookingActivity) {
                        ((OperatorLaterConfirmBookingActivity) mActivity).setDateTime(dateTime, tempDateTime);
                    } else if (operatorLesBonPlanActivity instanceof OperatorBonPlansConfirmBookingLaterActivity) {
                        ((OperatorBonPlansConfirmBookingLaterActivity) operatorLesBonPlanActivity).setDateTime(dateTime, tempDateTime);
                    } else if (lesBonPlanActivity instanceof BonPlansConfirmLaterBookingActivity) {
                        ((BonPlansConfirmLaterBookingActivity)lesBonPlanActivity).setDateTime(dateTime, tempDateTime);
                    }
                    // The dialog closes only after a valid choice has been delivered.
                    dismiss();
                }
            }

        }
    }

    /*****************************
     * OnClick Listener on back button
     * 1 - first back button will close dialog
     * 2 - second back button will change time selector to date selector
     ****************************/
    private class backClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // On the date step back closes the dialog with no result; on the time step it restores
            // the date view and header and resets isFirst, keeping the picker and spinner values.
            if (isFirst) {
                dismiss();
            } else {
                isFirst = true;
                datePicker.setVisibility(View.VISIBLE);
                rltHours.setVisibility(View.GONE);
                rltMins.setVisibility(View.GONE);

                if (activity != null) {
                    txtHeader.setText(activity.getString(R.string.select_date));
                } else if (lesBonPlanActivity != null) {
                    txtHeader.setText(lesBonPlanActivity.getString(R.string.select_date));
                } else if (operatorLesBonPlanActivity != null) {
                    txtHeader.setText(operatorLesBonPlanActivity.getString(R.string.select_date));
                } else {
                    txtHeader.setText(mActivity.getString(R.string.select_date));
                }
            }

        }
    }

    /*****************
     * Common method to show message dialog.
     *
     * @param message         message which you want to show
     * @param title           action passed on to the message dialog
     * @param isCallBackNeeds whether the message dialog can be cancelled
     */
    private void showDialog(String message, String title, boolean isCallBackNeeds) {

        // Opens a CommonInfoDialog over the opener with an OK label from resources; setCancelable
        // is applied after show. validateDate always passes an empty title and true.
        CommonInfoDialog commonInfoDialog;

        if (activity != null) {
            commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, title, new DialogDelegate());
            commonInfoDialog.show();
            commonInfoDialog.setCancelable(isCallBackNeeds);
        } else if (lesBonPlanActivity != null) {
            commonInfoDialog = new CommonInfoDialog(lesBonPlanActivity,
                    lesBonPlanActivity.getResources().getString(R.string.ok),
                    message, title, new DialogDelegate());
            commonInfoDialog.show();
            commonInfoDialog.setCancelable(isCallBackNeeds);
        } else if (operatorLesBonPlanActivity != null) {
            commonInfoDialog = new CommonInfoDialog(operatorLesBonPlanActivity,
                    operatorLesBonPlanActivity.getResources().getString(R.string.ok),
                    message, title, new DialogDelegate());
            commonInfoDialog.show();
            commonInfoDialog.setCancelable(isCallBackNeeds);
        } else {
            commonInfoDialog = new CommonInfoDialog(mActivity, mActivity.getResources().getString(R.string.ok), message, title, new DialogDelegate());
            commonInfoDialog.show();
            commonInfoDialog.setCancelable(isCallBackNeeds);
        }
    }

    /*****************************
     * Getting result from common message dialog
     ****************************/
    public class DialogDelegate implements CommunicationInterface {

        /**
         * The message dialog's result is ignored; the date and time dialog stays open behind it.
         */
        @Override
        public void setCommunication(String actionMessage) {
        }
    }
}
