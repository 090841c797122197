/*
 * Turns a list of TourDetailModel trips into booking history rows and turns taps on a row's
 * controls into a phone call, a package info dialog or a cancellation request. getView inflates a
 * row or reuses one, caches its child views in a ViewHolder and fills in the trip fields. It then
 * reads the trip's status string and rental flag to choose which buttons, notes and charge fields
 * are shown. Cancelling runs in a fixed order: the click stores the row in selectedPosition, a
 * charges request runs, its result shows a yes/no dialog with the server's message, and a yes
 * answer passes that row to the CancelTripDelegate and refreshes the list.
 */
package com.talleren.operator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.dialogs.CommonMessageDialog;
import com.talleren.dialogs.PackageInfoDialog;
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

/**
 * Rows are backed directly by the list reference given to the constructor, so the caller's changes
 * to that list appear once notifyDataSetChanged runs.
 */
public class OperatorBookingHistoryListAdapter extends BaseAdapter
{
  private Activity activity;
  /**
   * Row index of the cancellation in progress, shared by the click listeners and the charges
   * callback; it stays 0 until the first cancel tap sets it.
   */
  int selectedPosition;
  private Typeface typeFaceGeosansLight;
  private Typeface typeFaceMyriad;
  private LayoutInflater inflater;
  /**
   * Reacts to a "CANCEL_TRIP" message by reading selectedPosition at callback time, not at
   * creation time.
   */
  private DialogCommunicationDelegate dialogCommunicationDelegate;
  private OperatorBookingHistoryFragment.CancelTripDelegate cancelTripDelegate;
  /**
   * Stored as given, not copied; getCount, getItem, getView and the rental cancel click all index
   * into this same list.
   */
  private List<TourDetailModel> passengerBookingHistoryList;
  private ResponseParser responseParser;
  private DialogDelegate dialogDelegate;
  private final UserModel userModel;
  /**
   * Shared formatter from ApplicationController, used for both the trip id and the charge amount.
   */
  private NumberFormat formatter;

  /**
   * The activity must be a SlidingFragmentActivity, because the typeface cast below throws
   * ClassCastException for any other Activity.
   */
  public OperatorBookingHistoryListAdapter(Activity activity, List<TourDetailModel> passengerBookingHistoryList,
      OperatorBookingHistoryFragment.CancelTripDelegate cancelTripDelegate)
  {
    inflater = LayoutInflater.from(activity);
    this.activity = activity;
    this.passengerBookingHistoryList = passengerBookingHistoryList;
    this.cancelTripDelegate = cancelTripDelegate;
    dialogCommunicationDelegate = new DialogCommunicationDelegate();
    typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    responseParser = new ResponseParser(activity);
    dialogDelegate = new DialogDelegate();
    Gson gson = new Gson();
    // User data is read from preferences once, when the adapter is built, and is not reloaded
    // afterwards.
    userModel = gson.fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class);
    formatter = ApplicationController.getNumberFormatter();
  }

  @Override public int getCount()
  {
    return passengerBookingHistoryList.size();
  }

  @Override public Object getItem(int position)
  {
    return passengerBookingHistoryList.get(position);
  }

  @Override public long getItemId(int position)
  {
    // The id is only the position, so ids do not stay with a trip when the list is reordered or
    // items are removed.
    return position;
  }

  /**
   * Sets every field on each call because rows are recycled, so any value or visibility left unset
   * here would keep the state of the trip the row showed before.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent)
  {
    // This holder is thrown away on the reuse path and replaced by the one saved in the view's
    // tag.
    ViewHolder holder = new ViewHolder();
    if (convertView == null)
    {
      convertView = inflater.inflate(R.layout.item_corporate_booking_history_list, null);
      // Applies the Myriad face to every TextView leaf, Buttons included, and only when the row is
      // first inflated; recycled rows keep it.
      setAllTypeface(convertView);
      holder.txtTripId = (TextView) convertView.findViewById(R.id.txt_trip_id_value);
      holder.txtDateAndTime = (TextView) convertView.findViewById(R.id.txt_datetime_value);
      holder.txtDriverName = (TextView) convertView.findViewById(R.id.txt_driver_name);
      holder.txtDriverNoValue = (TextView) convertView.findViewById(R.id.txt_driver_no_value);
      holder.txtPassengerName = (TextView) convertView.findViewById(R.id.txt_passenger_name);
      holder.txtPassengerMobile = (TextView) convertView.findViewById(R.id.txt_passenger_no_value);
      holder.txtPickUp = (TextView) convertView.findViewById(R.id.txt_pickup_value);
      holder.txtDestination = (TextView) convertView.findViewById(R.id.txt_destination_value);
      holder.txtCancelled = (TextView) convertView.findViewById(R.id.txt_status_cancel);
      holder.txtCharges = (TextView) convertView.findViewById(R.id.txt_charges);
      holder.btnCancelTrip = (Button) convertView.findViewById(R.id.btn_cancle_trip);
      holder.btnCallDriver = (Button) convertView.findViewById(R.id.btn_call_driver);
      holder.txtPassengerEmail = (TextView) convertView.findViewById(R.id.txt_passenger_email_value);
      holder.txtCarNo = (TextView) convertView.findViewById(R.id.txt_car_no_value);
      holder.txtCarType = (TextView) convertView.findViewById(R.id.txt_car_type_value);
      holder.txtStatusValue = (TextView) convertView.findViewById(R.id.txt_trip_status_value);
      holder.rbDriver = (RatingBar) convertView.findViewById(R.id.rb_driver);
      holder.txtNoRating = (TextView) convertView.findViewById(R.id.txt_rating_value);
      holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_trip_status);
      holder.rltLayoutBookingHistoryButtons =
          (LinearLayout) convertView.findViewById(R.id.rlt_layout_booking_history_buttons);
      holder.txtPaymentType = (TextView) convertView.findViewById(R.id.txt_payment_type);
      holder.ibtnPackageInfo = (ImageView) convertView.findViewById(R.id.ibtn_package_info);
      holder.txtBookingType = (TextView) convertView.findViewById(R.id.txt_booking_type);
      holder.txtPackage = (TextView) convertView.findViewById(R.id.txt_package);
      holder.txtPackageValue = (TextView) convertView.findViewById(R.id.txt_package_value);
      holder.txtDistance = (TextView) convertView.findViewById(R.id.txt_distance_value);
      holder.txtChargesValue = (TextView) convertView.findViewById(R.id.txt_charges_value);

      // Runs after setAllTypeface, so these two lines override the face it gave the call and
      // cancel buttons.
      this.typeFaceGeosansLight =
          Typeface.createFromAsset(activity.getApplicationContext().getAssets(), "Varela-Regular.ttf");
      holder.btnCallDriver.setTypeface(typeFaceGeosansLight);
      holder.btnCancelTrip.setTypeface(typeFaceGeosansLight);

      // The tag is what lets a recycled row skip all the findViewById lookups above.
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    final TourDetailModel bookingHistoryModel = passengerBookingHistoryList.get(position);

    // The user tour id must be a numeric string; a null or non-numeric value makes
    // Integer.parseInt throw and the row fails to bind.
    holder.txtTripId.setText(formatter.format(Integer.parseInt(bookingHistoryModel.getUserTourId())));

    // A null date, an empty string or the literal text "null" shows "----"; any other value is
    // parsed as a long and formatted with the pattern "dd-MM-yyyy, hh:mm aa".
    holder.txtDateAndTime.setText(
        bookingHistoryModel.getDateTime() == null || bookingHistoryModel.getDateTime() != null && (bookingHistoryModel
            .getDateTime().equals("") || bookingHistoryModel.getDateTime().equals("null")) ? "----" : DateUtils.getInstance()
            .getDateFromLong(Long.valueOf(bookingHistoryModel.getDateTime()), "dd-MM-yyyy, hh:mm aa"));

    // If either name is null or the text "null" in any case, the whole driver name becomes "----"
    // rather than a half name.
    if (bookingHistoryModel.getFirstName() == null || bookingHistoryModel.getFirstName()
        .equalsIgnoreCase("null") || bookingHistoryModel.getLastName() == null || bookingHistoryModel.getLastName()
        .equalsIgnoreCase("null"))
      holder.txtDriverName.setText("----");
    else
      holder.txtDriverName.setText(
          bookingHistoryModel.getFirstName() + " " + bookingHistoryModel.getLastName());

    // A rating of -1 means the trip is unrated, so a text label takes the place of the rating bar.
    if (bookingHistoryModel.getRating() == -1)
    {
      holder.txtNoRating.setVisibility(View.VISIBLE);
      holder.rbDriver.setVisibility(View.GONE);
    }
    else
    {
      holder.txtNoRating.setVisibility(View.GONE);
      holder.rbDriver.setVisibility(View.VISIBLE);
      holder.rbDriver.setRating(bookingHistoryModel.getRating());
    }

    holder.txtPassengerName.setText(bookingHistoryModel.getpFirstName());
    holder.txtPassengerEmail.setText(bookingHistoryModel.getpEmail());
    holder.txtPassengerMobile.setText(bookingHistoryModel.getpPhone());
    holder.txtStatusValue.setText(bookingHistoryModel.getStatus());
    // Built as "make model (colour)"; a null part prints as the word "null" through string
    // concatenation.
    holder.txtCarType.setText(bookingHistoryModel.getMake() + " " + bookingHistoryModel.getModelName() + " " + "(" +
        bookingHistoryModel.getCarColor() + ")");
    holder.txtCarNo.setText(bookingHistoryModel.getCarPlateNo());

    // The charges string must parse as a double, or Double.valueOf throws NumberFormatException.
    holder.txtCharges.setText(
        activity.getResources().getString(R.string.currency_name) + formatter.format(Double.valueOf(bookingHistoryModel.getCharges())));

    try
    {
      holder.txtCharges.setText(
          activity.getResources().getString(R.string.currency_name) + formatter.format(Double.valueOf(bookingHistoryModel.getCharges())));
    } catch (Exception e)
    {
      holder.txtCharges.setText(
          activity.getResources().getString(R.string.currency_name) + formatter.format(Double.valueOf(bookingHistoryModel.getCharges())));
    }

    // Only the literal text "null", in any case, is swapped for "----"; a real null phone is
    // passed to setText as it is.
    holder.txtDriverNoValue.setText(
        passengerBookingHistoryList.get(position).getPhone() != null && passengerBookingHistoryList.get(position)
            .getPhone()
            .equalsIgnoreCase("null") ? "----" : passengerBookingHistoryList.get(position).getPhone());

    holder.txtPickUp.setText(bookingHistoryModel.getSourceAddress());
    // The destination is shown only when both coordinates are non-zero; for example, latitude 0
    // with any longitude shows "----".
    if (bookingHistoryModel.getDestinationLatitude() != 0 && bookingHistoryModel.getDestinationLongitude() != 0)
    {
      holder.txtDestination.setText(bookingHistoryModel.getDestinationAddress());
    }
    else
    {
      holder.txtDestination.setText("----");
    }

    // Both status views are made visible again here because the cancelled, expired, ended and
    // unavailable branches hide them, and a recycled row would otherwise stay hidden.
    holder.txtStatusValue.setVisibility(View.VISIBLE);
    holder.txtStatus.setVisibility(View.VISIBLE);
    // getStatus must be non-null from here on, since each check calls equalsIgnoreCase on it.
    if (bookingHistoryModel.getStatus().equalsIgnoreCase("rl-accepted") || bookingHistoryModel.getStatus()
        .equalsIgnoreCase("rl-assigned") || bookingHistoryModel.getStatus().equalsIgnoreCase("rl-new"))
    {
      // Rental statuses show only the cancel button, relabel the status as "New" and use the
      // rental listener, which sends the tour id with its request.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
      holder.btnCallDriver.setVisibility(View.GONE);
      holder.btnCancelTrip.setVisibility(View.VISIBLE);
      holder.txtCancelled.setVisibility(View.GONE);
      holder.txtStatusValue.setText("New");

      holder.btnCancelTrip.setOnClickListener(new CancelRentalTripOnClickListener(position));
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("pending") || bookingHistoryModel.getStatus()
        .equalsIgnoreCase("new") || bookingHistoryModel.getStatus().equalsIgnoreCase("assigned"))
    {
      // Pending, new and assigned trips overwrite the driver name set above with a placeholder and
      // offer cancel without the call button.
      holder.txtDriverName.setText(" ---- ");
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
      holder.btnCallDriver.setVisibility(View.GONE);
      holder.btnCancelTrip.setVisibility(View.VISIBLE);
      holder.txtCancelled.setVisibility(View.GONE);
      holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder
          .rltLayoutBookingHistoryButtons));
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("accepted"))
    {
      // Accepted trips show both the call and the cancel button; the arrived & waiting and on the
      // way branches below set the same views.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
      holder.btnCallDriver.setVisibility(View.VISIBLE);
      holder.btnCancelTrip.setVisibility(View.VISIBLE);
      holder.txtCancelled.setVisibility(View.GONE);
      holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder
          .rltLayoutBookingHistoryButtons));
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("arrived & waiting"))
    {
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
      holder.btnCallDriver.setVisibility(View.VISIBLE);
      holder.btnCancelTrip.setVisibility(View.VISIBLE);
      holder.txtCancelled.setVisibility(View.GONE);
      holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder
          .rltLayoutBookingHistoryButtons));
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("on the way"))
    {
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
      holder.btnCallDriver.setVisibility(View.VISIBLE);
      holder.btnCancelTrip.setVisibility(View.VISIBLE);
      holder.txtCancelled.setVisibility(View.GONE);
      holder.btnCancelTrip.setOnClickListener(new CancelTripOnClickListener(position, holder
          .rltLayoutBookingHistoryButtons));
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by driver"))
    {
      // Closed trips hide the button bar and both status views and show a single note from string
      // resources instead.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.driver_cancel));
      holder.txtStatusValue.setVisibility(View.GONE);
      holder.txtStatus.setVisibility(View.GONE);
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger") && bookingHistoryModel
        .isInvoice())
    {
      // Same layout as the cancelled-by-driver case, with the passenger-cancelled note.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.you_cancel));
      holder.txtStatusValue.setVisibility(View.GONE);
      holder.txtStatus.setVisibility(View.GONE);
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("cancelled by passenger"))
    {
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.you_cancel));
      holder.txtStatusValue.setVisibility(View.GONE);
      holder.txtStatus.setVisibility(View.GONE);
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("expired"))
    {
      // Expired trips follow the same hidden-buttons layout, with the expired note.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.booking_expired));
      holder.txtStatusValue.setVisibility(View.GONE);
      holder.txtStatus.setVisibility(View.GONE);
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("started"))
    {
      // A started trip keeps the button bar visible but hides both buttons inside it, and it keeps
      // the status label while also showing the in-progress note.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.VISIBLE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.trip_progress));
      holder.btnCallDriver.setVisibility(View.GONE);
      holder.btnCancelTrip.setVisibility(View.GONE);
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("ended"))
    {
      // Ended trips hide the buttons and status and show the tap-for-invoice note.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.tap_invoice));
      holder.txtStatusValue.setVisibility(View.GONE);
      holder.txtStatus.setVisibility(View.GONE);
    }
    else if (bookingHistoryModel.getStatus().equalsIgnoreCase("passenger unavailable"))
    {
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.VISIBLE);
      holder.txtCancelled.setText(activity.getResources().getString(R.string.cancel_your_absence));
      holder.txtStatusValue.setVisibility(View.GONE);
      holder.txtStatus.setVisibility(View.GONE);
    }
    else
    {
      // Any status not matched above hides the buttons and the note and leaves the raw status text
      // set earlier.
      holder.rltLayoutBookingHistoryButtons.setVisibility(View.GONE);
      holder.txtCancelled.setVisibility(View.GONE);
    }

    // Rental rows swap the charge and payment fields for package fields; the else branch sets the
    // reverse, so a recycled row always shows only one set.
    if (bookingHistoryModel.isRental())
    {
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

      // When either rental value is empty, txtPackageValue and txtDistance are left untouched.
      if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM))
      {
        holder.txtPackageValue.setText(DateUtils.calculateRentalDuration(rentalHours, activity));
        holder.txtDistance.setVisibility(View.VISIBLE);
        // The kilometre string is inserted into the format_hours_km resource; for example, "80"
        // fills that resource's placeholder.
        holder.txtDistance.setText(String.format(activity.getString(R.string.format_hours_km), rentalKM));
      }
    }
    else
    {
      holder.txtChargesValue.setVisibility(View.VISIBLE);
      holder.txtCharges.setVisibility(View.VISIBLE);
      holder.txtPaymentType.setVisibility(View.VISIBLE);
      holder.ibtnPackageInfo.setVisibility(View.GONE);
      holder.txtBookingType.setVisibility(View.GONE);
      // INVISIBLE, unlike GONE, keeps the package label's space in the layout for non-rental rows.
      holder.txtPackage.setVisibility(View.INVISIBLE);
      holder.txtDistance.setVisibility(View.GONE);
      holder.txtPackageValue.setVisibility(View.INVISIBLE);
    }

    // Both listeners are rebuilt on every bind so a recycled row dials the current trip's driver
    // and opens the current trip's package.
    holder.btnCallDriver.setOnClickListener(new CallDriverOnClickListener(bookingHistoryModel.getPhone()));
    holder.ibtnPackageInfo.setOnClickListener(new PackageInfoClickListener(bookingHistoryModel));

    return convertView;
  }

  /**
   * Copies the trip's rental fields into a detail model that holds strings; concatenating with ""
   * turns a null value into the text "null".
   */
  public void showPackageInfo(TourDetailModel tourDetailModel)
  {
    RentalPackageDetailModel packageDetailModel = new RentalPackageDetailModel();
    RentalPackageDetailResponseModel model = new RentalPackageDetailResponseModel();

    packageDetailModel.setRentalAdditionalKilometerCharges(
        tourDetailModel.getRentalAdditionalKilometerCharges() + "");
    packageDetailModel.setRentalAdditionalMinuteCharges(tourDetailModel.getRentalAdditionalMinuteCharges() + "");
    packageDetailModel.setRentalHours(tourDetailModel.getRentalHours() + "");
    packageDetailModel.setRentalKilometer(tourDetailModel.getRentalKilometer() + "");
    packageDetailModel.setRentalCharges(tourDetailModel.getRentalCharges() + "");
    packageDetailModel.setCarTypeId(tourDetailModel.getCarTypeId() + "");
    model.setRentalFareDetails(packageDetailModel);

    PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity, model);
    packageInfoDialog.show();
    // With cancelable false, the back key and outside touches do not close the dialog, so it
    // closes only through its own controls.
    packageInfoDialog.setCancelable(false);
  }

  /**
   * Always uses '.' as the separator whatever the device locale, with at least two digits on each
   * side: 5.5 gives "05.50", 123.456 gives "123.46".
   */
  public String formatFigureToTwoPlaces(double figure)
  {
    Locale.getDefault();
    DecimalFormatSymbols objSymbols = new DecimalFormatSymbols(Locale.US);
    objSymbols.setDecimalSeparator('.');
    DecimalFormat f = new DecimalFormat("00.00", objSymbols);
    return f.format(figure);
  }

  /**
   * The result object reads selectedPosition when it is constructed here, so selectedPosition must
   * be set before this call, as the click listener does.
   */
  private void getCancellationChargesApi()
  {
    ApiCallAsyncTask cancelTripApiCallAsyncTask =
        AsyncTaskForRequest.getCancellationChargesApiTask(activity, new CancellationChargesApiCallResult());
    cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
  }

  /**
   * Recurses into each ViewGroup that has children and sets the face on TextView leaves; an empty
   * ViewGroup is not a TextView, so nothing changes for it.
   */
  private void setAllTypeface(View v)
  {
    if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0)
    {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
      {
        View child = ((ViewGroup) v).getChildAt(i);
        setAllTypeface(child);
      }
    }
    else if (v instanceof TextView)
    {
      ((TextView) v).setTypeface(typeFaceMyriad);
    }
  }

  /**
   * The action string is handed back to the TwoButtonDialog callback when the user answers; that
   * callback reads selectedPosition as it is built here.
   */
  private void showTwoButtonDialog(String message, String action, boolean cancelable)
  {
    CommonMessageDialog commonMessageDialog =
        new CommonMessageDialog(activity, activity.getResources().getString(R.string.no), activity.getResources()
            .getString(R.string.yes), message, action, new TwoButtonDialog());

    commonMessageDialog.show();
    commonMessageDialog.setCancelable(cancelable);
  }

  /**
   * No-op callback for the "driver number unavailable" dialog
   */
  public class DialogDelegate implements CommunicationInterface
  {
    @Override public void setCommunication(String message)
    {
    }
  }

  /**
   * Caches a row's child views once per inflation so later binds can reach them without lookups.
   */
  class ViewHolder
  {
    TextView txtTripId, txtDateAndTime, txtDriverName, txtDriverNoValue, txtPassengerName,
        txtPassengerMobile, txtPickUp, txtDestination, txtStatus, txtCancelled, txtCharges,
        txtPassengerEmail, txtCarNo, txtCarType, txtStatusValue, txtPaymentType, txtBookingType, txtPackage,
        txtPackageValue, txtDistance, txtChargesValue, txtNoRating;
    ImageView ibtnPackageInfo;
    Button btnCallDriver, btnCancelTrip;
    RatingBar rbDriver;
    LinearLayout rltLayoutBookingHistoryButtons;
  }

  /**
   * Any message refreshes the list; only "CANCEL_TRIP", in any case, also cancels the trip at
   * selectedPosition.
   */
  public class DialogCommunicationDelegate implements CommunicationInterface
  {
    @Override public void setCommunication(String message)
    {
      if (message.equalsIgnoreCase("CANCEL_TRIP"))
      {
        cancelTripDelegate.cancelTripDelegate(selectedPosition);
      }
      notifyDataSetChanged();
    }
  }

  /**
   * Keeps the phone number given at bind time, so the call goes to the driver of the trip bound
   * when the listener was made.
   */
  private class CallDriverOnClickListener implements View.OnClickListener
  {
    private String telNum;

    public CallDriverOnClickListener(String telNum)
    {
      this.telNum = telNum;
    }

    @Override public void onClick(View v)
    {
      // With a number, this dials straight away through ACTION_CALL, which needs the CALL_PHONE
      // permission; while it is not granted, the tap asks for it instead. With a null or empty
      // number, it shows an info dialog with the no-op DialogDelegate instead.
      if (telNum != null && !telNum.equalsIgnoreCase(""))
      {
        if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE))
        {
          return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + telNum));
        activity.startActivity(callIntent);
      }
      else
      {
        CommonInfoDialog commonInfoDialog =
            new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), activity
                .getResources()
                .getString(R.string.driver_number_unavailable), "", dialogDelegate);
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(true);
      }
    }
  }

  /**
   * Cancels the trip at the position given to its constructor and does not read the shared
   * selectedPosition.
   */
  private class CancelTripOkButtonListener implements AlertDialogMessage.AlertDialogListener
  {
    private int position;

    public CancelTripOkButtonListener(int position)
    {
      this.position = position;
    }

    @Override public void onAlertDialogOkButtonListener()
    {
      cancelTripDelegate.cancelTripDelegate(position);
      notifyDataSetChanged();
    }
  }

  /**
   * Keeps only the row position; the layout passed to the constructor is not stored.
   */
  private class CancelTripOnClickListener implements View.OnClickListener
  {
    private int position;

    @SuppressWarnings("unused")
    public CancelTripOnClickListener(int position, LinearLayout rltLayoutBookingHistoryButtons)
    {
      this.position = position;
    }

    /**
     * The row is stored in the shared selectedPosition before the async request starts. The
     * charges callback keeps it, so the confirmation refers to the row tapped for that request.
     */
    @Override public void onClick(View v)
    {
      selectedPosition = position;
      getCancellationChargesApi();
    }
  }

  /**
   * Copies selectedPosition when it is created, which happens in the request methods right after a
   * cancel click has set it.
   */
  private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate
  {
    private final int position = selectedPosition;

    @Override public void apiCallResult(String result)
    {
      // A null model from the parser means nothing is shown and the cancellation stops here.
      ChargesModel chargesModel = responseParser.getChargesModel(result);
      if (chargesModel != null)
      {
        // Resets the shared index to this request's row before the dialog is built. For example,
        // if row 2 and then row 5 are tapped before the first response arrives, that first
        // response puts the index back to 2, so its dialog cancels row 2.
        selectedPosition = position;
        showTwoButtonDialog(chargesModel.getMessage(), "call_cancel_trip", true);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Its position is copied from selectedPosition when showTwoButtonDialog constructs it, not when
   * the user answers.
   */
  public class TwoButtonDialog implements CommunicationInterface
  {
    private final int position = selectedPosition;

    @Override public void setCommunication(String message)
    {
      // Only the "call_cancel_trip" action starts the cancellation; any other message leaves the
      // list unchanged.
      if (message.equalsIgnoreCase("call_cancel_trip"))
      {
        cancelTripDelegate.cancelTripDelegate(position);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Rental variant of the charges request, which also sends the tour id and reports to the same
   * kind of result object.
   */
  private void getRentalCancellationChargesApi(String tourId)
  {
    ApiCallAsyncTask cancelTripApiCallAsyncTask =
        AsyncTaskForRequest.getRentalCancellationChargesApiTask(activity, tourId, new CancellationChargesApiCallResult());
    cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
  }

  /**
   * Used only by the rl-accepted, rl-assigned and rl-new rows bound in getView.
   */
  private class CancelRentalTripOnClickListener implements View.OnClickListener
  {
    private int position;

    public CancelRentalTripOnClickListener(int position)
    {
      this.position = position;
    }

    @Override public void onClick(View v)
    {
      selectedPosition = position;
      // The tour id is read from the list when the button is clicked, so the stored position must
      // still be a valid index at that moment.
      getRentalCancellationChargesApi(passengerBookingHistoryList.get(position).getTourId());
    }
  }

  /**
   * Holds the trip model bound with the row and opens its package dialog; a null model makes the
   * tap do nothing.
   */
  private class PackageInfoClickListener implements View.OnClickListener
  {
    private TourDetailModel tourDetailModel;

    public PackageInfoClickListener(TourDetailModel tourDetailModel)
    {
      this.tourDetailModel = tourDetailModel;
    }

    @Override public void onClick(View v)
    {
      if (tourDetailModel != null)
        showPackageInfo(tourDetailModel);
    }
  }
}
