/*
 * Lets the user pick a ride date and time in two steps inside one dialog, with isFirst tracking
 * which step is on screen. OK on the date step hides the DatePicker and shows the hour and minute
 * spinners. Back on the time step returns to the date step, and back on the date step closes the
 * dialog. OK on the time step builds the chosen moment and checks it against bounds that initTime
 * computes in onCreate: from two hours to thirty days after creation. A valid choice is formatted
 * two ways and passed to setDateTime on the host activity, and the dialog closes; an invalid one
 * shows an info dialog and leaves the time step open.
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
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.passenger.RentalBookingActivity;
import com.talleren.utils.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Purpose-Custom Dialog for entering the selecting the date and time.
 */

public class DateTimeDialog extends AlertDialog {

    private ImageButton ibtnBack;
    private Button btnOk;
    private Spinner spnHours;
    private RelativeLayout rltHours, rltMins;
    private Spinner spnMins;
    /**
     * setHoursMins fills these with "0" to "23" and "0" to "59", and validateDate parses the
     * selected item back with Integer.parseInt, so each entry must stay a plain decimal number.
     */
    private String[] hoursList = new String[24];
    private String[] minList = new String[60];
    private DatePicker datePicker;
    /**
     * True while the date step is shown; only the OK and back listeners change it.
     */
    private boolean isFirst = true;
    /**
     * Both are assigned in initTime during onCreate, and validateDate compares against them.
     */
    private Date rideLaterMinTime, rideLaterMaxTime;
    private String minTime;
    private String maxTime;
    private Date selectedDate;
    private TextView txtHeader;
    private Activity activity;
    /**
     * The date-change callback writes mYear, mMonth and mDay; the OK path reads the picker itself
     * rather than these fields.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    public DateTimeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        iniUI();
        // initTime runs once here, so a dialog left open keeps the bounds computed when it was
        // created.
        initTime();
    }

    private void iniUI() {
        rltHours = (RelativeLayout) findViewById(R.id.rlt_hours);
        rltMins = (RelativeLayout) findViewById(R.id.rlt_min);
        // The time rows start hidden and the picker visible, matching isFirst being true.
        rltHours.setVisibility(View.GONE);
        rltMins.setVisibility(View.GONE);
        spnHours = (Spinner) findViewById(R.id.spn_hours);
        spnMins = (Spinner) findViewById(R.id.spn_min);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        datePicker.setVisibility(View.VISIBLE);
        btnOk = (Button) findViewById(R.id.btn_okay);
        ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtHeader.setText(activity.getString(R.string.select_date));

        initListener();
        setHoursMins();
    }


    /**
     * set the hours
     * and minutes in spinner from 0 to 23 and 0 to 59 respectively.
     */
    private void setHoursMins() {
        // One index serves both loops; for example hoursList[5] becomes "5" and minList[59]
        // becomes "59".
        int i;
        for (i = 0; i < 24; i++) {
            hoursList[i] = "" + i;
        }
        for (i = 0; i < 60; i++) {
            minList[i] = "" + i;
        }
        CountryCodeAdapter timeAdapter = new CountryCodeAdapter(activity, hoursList);
        spnHours.setAdapter(timeAdapter);
        CountryCodeAdapter timeAdapter1 = new CountryCodeAdapter(activity, minList);
        spnMins.setAdapter(timeAdapter1);
    }

    private void initListener() {

        ibtnBack.setOnClickListener(new backClickListener());
        btnOk.setOnClickListener(new okClickListener());

        Calendar mCurrentDate = Calendar.getInstance();
        mCurrentDate.setTimeInMillis(System.currentTimeMillis());
        // The picker starts on today's date; DatePicker months are zero-based, as are Calendar
        // months.
        datePicker.init(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                mYear = year;
                mMonth = month;
                mDay = dayOfMonth;
            }
        });

    }

    private class backClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // On the date step this closes the dialog; on the time step it restores the date-step
            // views and header.
            if (isFirst)
                DateTimeDialog.this.dismiss();
            else {
                isFirst = true;
                datePicker.setVisibility(View.VISIBLE);
                rltHours.setVisibility(View.GONE);
                rltMins.setVisibility(View.GONE);
                txtHeader.setText(activity.getString(R.string.select_date));
            }
        }
    }

    /**
     * this class is used for ok button click listener.
     */
    private class okClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isFirst) {
                isFirst = false;
                datePicker.setVisibility(View.GONE);
                rltHours.setVisibility(View.VISIBLE);
                rltMins.setVisibility(View.VISIBLE);
                txtHeader.setText(activity.getString(R.string.select_time));
            } else {
                // The month gets +1 because the picker's month is zero-based; validateDate ignores
                // this text, and it is replaced below before use.
                String dateTime = (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth() + "-" + datePicker.getYear() + " " + spnHours.getSelectedItem().toString() + ":" + spnMins.getSelectedItem().toString() + ":0";
                // validateDate sets selectedDate as a side effect, so it must run before the
                // formatting below reads it.
                if (validateDate(dateTime)) {

                    // df gives a 12-hour form with an AM/PM marker for display; df1 gives a
                    // 24-hour form with seconds. Both use the default locale.
                    DateFormat df = new SimpleDateFormat("dd-MM-yyyy, hh:mm aa");
                    DateFormat df1 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                    String tempDateTime = df1.format(selectedDate);
                    dateTime = df.format(selectedDate);
                    // An activity of any other type receives nothing, but the dialog still closes.
                    if (activity instanceof PassengerMenuActivity) {
                        ((PassengerMenuActivity) activity).setDateTime(dateTime, tempDateTime);
                    } else if (activity instanceof RentalBookingActivity) {
                        ((RentalBookingActivity) activity).setDateTime(dateTime, tempDateTime);
                    }
                    DateTimeDialog.this.dismiss();
                }
            }
        }
    }

    /**
     * this method builds the selected date from the date picker and the time spinners and validates it.
     *
     * @param date : the selected date as text; not used for the check.
     * @return : true if the date is within selected min and max date else return false.
     */
    private boolean validateDate(String date) {
        boolean isValid = true;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy, hh:mm aa", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        // Only year, month, day, hour and minute are set; seconds and milliseconds keep the
        // current time's values from getInstance, so selectedDate carries them too.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), Integer.parseInt(spnHours.getSelectedItem().toString()), Integer.parseInt(spnMins.getSelectedItem().toString()));
        selectedDate = calendar.getTime();
        // The message format uses 24-hour time and the month symbols returned by
        // DateUtils.removeDotToAbbreviatedMonths for the default locale.
        DateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm ", DateUtils.removeDotToAbbreviatedMonths(new DateFormatSymbols(Locale.getDefault())));
        // before and after are strict, so a time exactly equal to a bound is accepted. Both
        // failures show the same message, with the tokens "mintym" and "maxtym" replaced by the
        // two formatted bounds.
        if (selectedDate.before(rideLaterMinTime)) {
            showDialog(String.format(activity.getString(R.string.date_time_between).replace("mintym", df.format(rideLaterMinTime)).replace("maxtym", df.format(rideLaterMaxTime))), "", true);
            isValid = false;
        } else if (selectedDate.after(rideLaterMaxTime)) {
            showDialog(String.format(activity.getString(R.string.date_time_between).replace("mintym", df.format(rideLaterMinTime)).replace("maxtym", df.format(rideLaterMaxTime))), "", true);
            isValid = false;
        }

        return isValid;
    }

    /**
     * The minimum is now plus two hours; adding to Calendar.HOUR adds hours. The maximum is now
     * plus thirty days, taken from a fresh Calendar.
     */
    private void initTime() {
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.HOUR, 2);
        rideLaterMinTime = cal.getTime();
        cal = Calendar.getInstance();
        currentDate = cal.getTime();
        cal.add(Calendar.DATE, 30);
        rideLaterMaxTime = cal.getTime();
    }

    /**
     * Shows an info dialog with an OK label and an empty action type; its callback does nothing,
     * so this dialog stays open on the time step.
     */
    private void showDialog(String message, String actionType, boolean isCancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, actionType, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(isCancelable);
    }

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String actionType) {
        }

    }
}
