/*
 * Adapts a driver's list of trips to list rows: getView fills or recycles one row per
 * TourDetailModel and picks its buttons, status text, fare and booking-type fields from the trip's
 * status string and flags. Tapping cancel or passenger-unavailable records the row in
 * selectedPosition and opens a confirmation dialog tagged "TRIP_ACTION" or "UNAVAILABLE". When the
 * dialog reports back, DialogCommunicationDelegate reads selectedPosition and passes it to the
 * matching fragment delegate, then redraws the list. The call button dials the passenger, and the
 * package icon opens a rental fare dialog built from the row's trip.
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
import com.talleren.fragment.driver.JobHistoryListFragment;
import com.talleren.model.RentalPackageDetailModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.UserModel;
import com.talleren.permissions.AppPermission;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;
import com.talleren.utils.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class JobHistoryListAdapter extends BaseAdapter {

	/**
	 * Host activity for inflating rows, reading strings and showing dialogs; the constructor casts
	 * it to SlidingFragmentActivity, so any other Activity type throws ClassCastException there.
	 */
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * The list is held by reference, so changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	private List<TourDetailModel> driverJobHistoryList;
	/**
	 * Fragment callbacks that receive the index of the row the driver confirmed in a dialog.
	 */
	private JobHistoryListFragment.PassengerUnavailableDelegate passengerUnavailableDelegate;
	private JobHistoryListFragment.DriverCancelTripDelegate cancelTripDelegate;
	/**
	 * One shared receiver for both tagged confirmation dialogs; it tells them apart by the tag
	 * string.
	 */
	private DialogCommunicationDelegate dialogCommunicationDelegate;
	/**
	 * Regular face applied to every text view of a new row; buttons are then given typeFaceGeosans
	 * instead.
	 */
	private Typeface typeFaceMyriad;
	private Typeface typeFaceGeosans;
	private DialogDelegate dialogDelegate;
	/**
	 * Parsed once from the user JSON saved in AppPreferenceManager.
	 */
	private final UserModel userModel;
	private NumberFormat formatter;
	/**
	 * Row index of the latest cancel or unavailable tap, read later by DialogCommunicationDelegate
	 * when its dialog answers.
	 */
	int selectedPosition;

	public JobHistoryListAdapter(
			Activity activity,
			List<TourDetailModel> passengerBookingHistoryList,
			JobHistoryListFragment.DriverCancelTripDelegate cancelTripDelegate,
			JobHistoryListFragment.PassengerUnavailableDelegate passengerUnavailableDelegate) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.driverJobHistoryList = passengerBookingHistoryList;
		this.passengerUnavailableDelegate = passengerUnavailableDelegate;
		this.cancelTripDelegate = cancelTripDelegate;
		dialogCommunicationDelegate = new DialogCommunicationDelegate();
		// Both typefaces are loaded once here rather than per row, because getView runs for every
		// row scrolled into view.
		typeFaceMyriad = ((SlidingFragmentActivity) activity)
				.createTypeFace("VarelaRound-Regular.ttf");
		typeFaceGeosans = ((SlidingFragmentActivity) activity)
				.createTypeFace("Varela-Regular.ttf");
		dialogDelegate = new DialogDelegate();
		Gson gson = new Gson();
		userModel = gson.fromJson(
				new AppPreferenceManager(activity).getUserData(),
				UserModel.class);
		formatter = ApplicationController.getNumberFormatter();
	}

	@Override
	public int getCount() {
		return driverJobHistoryList.size();
	}

	/**
	 * The returned Object is the TourDetailModel at that index; an index outside the list throws
	 * from List.get.
	 */
	@Override
	public Object getItem(int position) {
		return driverJobHistoryList.get(position);
	}

	/**
	 * The row index doubles as the id, so ids are not stable when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fills one row: views are found once per inflated row and cached in a ViewHolder tag, then
	 * every field, visibility and listener is set again on each call, because a recycled row still
	 * carries the previous trip's state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// On a recycled row this holder is discarded and replaced by the one stored in the view's
		// tag.
		ViewHolder holder = new ViewHolder();
		if (position == 0) {
			Logger.debug("Position -->" + position);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_job_history_list,
					null);
			// Fonts are applied only when a row is inflated; recycled rows keep the fonts they
			// already have.
			setAllTypeface(convertView);
			holder.txtTripId = (TextView) convertView
					.findViewById(R.id.txt_trip_id_value);
			holder.txtPassengerName = (TextView) convertView
					.findViewById(R.id.txt_passenger_name);
			holder.txtDateAndTime = (TextView) convertView
					.findViewById(R.id.txt_datetime_value);
			holder.txtDestination = (TextView) convertView
					.findViewById(R.id.txt_destination_value);
			holder.txtPickUp = (TextView) convertView
					.findViewById(R.id.txt_pickup_value);
			holder.txtPassengerNoValue = (TextView) convertView
					.findViewById(R.id.txt_passenger_no_value);
			holder.txtPassenger = (TextView) convertView
					.findViewById(R.id.txt_passenger);
			holder.btnCallDriver = (Button) convertView
					.findViewById(R.id.btn_call_driver);
			holder.btnCancelTrip = (Button) convertView
					.findViewById(R.id.btn_cancle_trip);
			holder.btnPassengerUnavailable = (Button) convertView
					.findViewById(R.id.btn_passenger_unavailable);
			holder.txtCharges = (TextView) convertView
					.findViewById(R.id.txt_charges_value);
			// These two buttons start hidden; the status branches below show the cancel button
			// again where it applies.
			holder.btnCancelTrip.setVisibility(View.GONE);
			holder.btnPassengerUnavailable.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger = (TextView) convertView
					.findViewById(R.id.txt_status_cancel);
			holder.rltLayoutJobHistoryItemButton = (LinearLayout) convertView
					.findViewById(R.id.rlt_layout_booking_history_buttons);
			// Buttons are TextViews, so setAllTypeface has already given them typeFaceMyriad;
			// these calls replace it with typeFaceGeosans.
			holder.btnCallDriver.setTypeface(typeFaceGeosans);
			holder.btnCancelTrip.setTypeface(typeFaceGeosans);
			holder.btnPassengerUnavailable.setTypeface(typeFaceGeosans);
			holder.txtPaymentType = (TextView) convertView
					.findViewById(R.id.txt_payment_type);
			holder.ibtnPackageInfo = (ImageView) convertView
					.findViewById(R.id.ibtn_package_info);
			holder.txtBookingType = (TextView) convertView
					.findViewById(R.id.txt_booking_type);
			holder.txtPackage = (TextView) convertView
					.findViewById(R.id.txt_package);
			holder.txtPackageValue = (TextView) convertView.findViewById(R.id.txt_package_value);
			holder.txtDistance = (TextView) convertView
					.findViewById(R.id.txt_distance_value);
			holder.txtChargesLabel = (TextView) convertView
					.findViewById(R.id.txt_charges);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Bound on every call so recycled rows act on their current item
		holder.btnCallDriver
				.setOnClickListener(new CallDriverOnClickListener(
						driverJobHistoryList.get(position).getPhone()));
		holder.btnPassengerUnavailable
				.setOnClickListener(new PassengerUnavailableOnClickListener(
						position));
		// Integer.parseInt has no guard here, so the user tour id must be a plain decimal integer
		// string, or a NumberFormatException ends getView.
		holder.txtTripId.setText(formatter.format(Integer
				.parseInt(driverJobHistoryList.get(position).getUserTourId())));

		// Only the first name is checked: null, empty or the literal text "null" in any case shows
		// "----"; otherwise the last name is appended after a space as it is.
		if (driverJobHistoryList.get(position).getFirstName() != null
				&& driverJobHistoryList.get(position).getFirstName().length() > 0
				&& !driverJobHistoryList.get(position).getFirstName()
						.equalsIgnoreCase("null"))
			holder.txtPassengerName.setText(driverJobHistoryList
					.get(position).getFirstName()
					+ " "
					+ driverJobHistoryList.get(position).getLastName());
		else
			holder.txtPassengerName.setText("----");
		if (!TextUtils.isEmpty(driverJobHistoryList.get(position).getPhone()))
			holder.txtPassengerNoValue.setText(driverJobHistoryList.get(
					position).getPhone());
		else
			holder.txtPassengerNoValue.setText(activity
					.getString(R.string.blank_space));

		// The stored date-time string is parsed as a long and formatted as day-month-year with a
		// 12-hour clock and AM/PM marker; a non-numeric value throws NumberFormatException.
		holder.txtDateAndTime.setText(""
				+ DateUtils.getInstance().getDateFromLong(
						Long.valueOf(
								driverJobHistoryList.get(position).getDateTime())
								.longValue(), "dd-MM-yyyy, hh:mm aa"));
		if (!TextUtils.isEmpty(driverJobHistoryList.get(position)
				.getDestinationAddress()))
			holder.txtDestination.setText(driverJobHistoryList.get(position)
					.getDestinationAddress());
		else
			holder.txtDestination.setText(activity
					.getString(R.string.blank_space));

		holder.txtPickUp.setText(driverJobHistoryList.get(position)
				.getSourceAddress());
		// Colours are reset before the status branches because a recycled row may still show red
		// from a changed pickup or destination.
		holder.txtPickUp.setTextColor(Color.BLACK);
		holder.txtDestination.setTextColor(Color.BLACK);
		// A payment type of 0 shows credits; any other value, including negatives, shows cash.
		if (driverJobHistoryList.get(position).getPaymentType() == 0)
			holder.txtPaymentType.setText(activity
					.getString(R.string.credits_));
		else
			holder.txtPaymentType.setText(activity.getString(R.string.cash_));
		// Charges are parsed as a double and prefixed with the currency name; a null or
		// non-numeric value makes Double.valueOf throw, and the catch shows a blank instead.
		try {
			holder.txtCharges.setText(activity.getResources().getString(
					R.string.currency_name)
					+ formatter.format(Double
							.valueOf(driverJobHistoryList.get(position)
									.getCharges())));
		} catch (Exception e) {
			holder.txtCharges.setText(activity
					.getString(R.string.blank_space));
		}
		// Statuses are compared case-insensitively; the first four share one branch that shows the
		// button bar with call hidden and cancel shown, and a null status throws here.
		if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("rl-accepted")
				|| driverJobHistoryList.get(position).getStatus()
						.equalsIgnoreCase("rl-assigned")
				|| driverJobHistoryList.get(position).getStatus()
						.equalsIgnoreCase("rl-new")
				|| driverJobHistoryList.get(position).getStatus()
						.equalsIgnoreCase("assigned")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.GONE);
			holder.btnCallDriver.setVisibility(View.GONE);
			holder.btnCancelTrip.setVisibility(View.VISIBLE);

		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("cancelled by passenger")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setText(activity
					.getResources().getString(R.string.passenger_cancel));
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("accepted")) {

			holder.rltLayoutJobHistoryItemButton.setVisibility(View.VISIBLE);
			holder.btnCallDriver.setVisibility(View.VISIBLE);
			holder.btnCancelTrip.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.GONE);
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("arrived & waiting")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.VISIBLE);
			holder.btnCallDriver.setVisibility(View.VISIBLE);
			holder.btnCancelTrip.setVisibility(View.VISIBLE);
			holder.btnPassengerUnavailable.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.GONE);
			// A changed pickup replaces the address with a red notice string.
			if (driverJobHistoryList.get(position).isSourceChanged()) {
				holder.txtPickUp
						.setText(activity
								.getString(R.string.drive_new_pickup_location_history));
				holder.txtPickUp.setTextColor(Color.RED);
			}
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("cancelled by driver")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setText(activity
					.getResources().getString(R.string.you_cancel));
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("passenger unavailable")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger
					.setText(activity.getResources().getString(
							R.string.cancel_passenger_absence));
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("started")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setText(activity
					.getResources().getString(R.string.trip_progress));
			// A started trip flags a changed destination the same way, in red.
			if (driverJobHistoryList.get(position).isDestinationChanged()) {
				holder.txtDestination.setText(activity
						.getString(R.string.drive_new_dest_location_history));
				holder.txtDestination.setTextColor(Color.RED);
			}
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("on the way")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setText(activity
					.getResources().getString(R.string.on_the_way_trip));
			if (driverJobHistoryList.get(position).isSourceChanged()) {
				holder.txtPickUp
						.setText(activity
								.getString(R.string.drive_new_pickup_location_history));
				holder.txtPickUp.setTextColor(Color.RED);
			}
		} else if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("ended")) {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.VISIBLE);
			holder.txtStatusCancelledByPassenger.setText(activity
					.getResources().getString(R.string.invoice_generated));
		} else {
			holder.rltLayoutJobHistoryItemButton.setVisibility(View.GONE);
			holder.txtStatusCancelledByPassenger.setVisibility(View.GONE);
		}

		// An assigned trip turns the cancel button into a reject button; the last argument is the
		// verb placed into the confirmation message, refuse here and cancel otherwise.
		if (driverJobHistoryList.get(position).getStatus()
				.equalsIgnoreCase("assigned")) {
			holder.btnCancelTrip.setText(activity.getResources().getString(
					R.string.reject_req));
			holder.btnCancelTrip
					.setOnClickListener(new CancelTripOnClickListener(position,
							holder.rltLayoutJobHistoryItemButton, activity
									.getResources().getString(
											R.string.refuse)));
		} else {
			holder.btnCancelTrip
					.setText(activity.getString(R.string.cancel_trip));
			holder.btnCancelTrip
					.setOnClickListener(new CancelTripOnClickListener(position,
							holder.rltLayoutJobHistoryItemButton, activity
									.getResources().getString(
											R.string.cancel)));
		}
		// Fare fields are made visible first so a recycled rental row does not leave them hidden
		// for a non-rental trip.
		holder.txtChargesLabel.setVisibility(View.VISIBLE);
		holder.txtCharges.setVisibility(View.VISIBLE);
		holder.txtPaymentType.setVisibility(View.VISIBLE);
		// Rental trips hide the fare and payment type, show the package icon and fields, and fill
		// duration and distance only when both the hours and the kilometres are non-empty.
		if (driverJobHistoryList.get(position).isRental()) {
			holder.txtChargesLabel.setVisibility(View.GONE);
			holder.txtCharges.setVisibility(View.GONE);
			holder.txtPaymentType.setVisibility(View.GONE);
			holder.ibtnPackageInfo.setVisibility(View.VISIBLE);
			holder.txtBookingType.setVisibility(View.VISIBLE);
			holder.txtPackage.setVisibility(View.VISIBLE);
			holder.txtPackageValue.setVisibility(View.VISIBLE);
			holder.txtPackage
					.setText(activity.getString(R.string.title_package));
			holder.txtBookingType.setText("("
					+ activity.getString(R.string.package_rental) + ")");
			String rentalHours = driverJobHistoryList.get(position)
					.getRentalHours();
			String rentalKM = driverJobHistoryList.get(position)
					.getRentalKilometer();
			if (!TextUtils.isEmpty(rentalHours)
					&& !TextUtils.isEmpty(rentalKM)) {
				holder.txtPackageValue.setText(DateUtils
						.calculateRentalDuration(rentalHours, activity));
				holder.txtDistance.setVisibility(View.VISIBLE);
				// The kilometre string fills the placeholder in the format_hours_km resource.
				holder.txtDistance.setText(String.format(activity
						.getString(R.string.format_hours_km), rentalKM));
			}
		} else if (driverJobHistoryList.get(position).isAirportBooking()) {
			holder.txtBookingType.setVisibility(View.VISIBLE);
			holder.txtBookingType.setText("("
					+ activity.getString(R.string.airport_booking) + ")");
			holder.txtDistance.setVisibility(View.GONE);
			holder.ibtnPackageInfo.setVisibility(View.GONE);
			// INVISIBLE, unlike GONE, keeps the package views' space in the layout while hiding
			// them.
			holder.txtPackage.setVisibility(View.INVISIBLE);
			holder.txtPackageValue.setVisibility(View.INVISIBLE);
		} else {
			holder.ibtnPackageInfo.setVisibility(View.GONE);
			holder.txtDistance.setVisibility(View.GONE);
			holder.txtBookingType.setVisibility(View.GONE);
			holder.txtPackage.setVisibility(View.INVISIBLE);
			holder.txtPackageValue.setVisibility(View.INVISIBLE);
		}
		// Bound on every row, but the icon is visible only for rental trips.
		holder.ibtnPackageInfo.setOnClickListener(new PackageInfoClickListener(
				driverJobHistoryList.get(position)));
		return convertView;
	}

	/**
	 * Formats with pattern "00.00" and US symbols, so the separator is always a dot whatever the
	 * device locale: 5.5 gives "05.50", and 123.456 gives "123.46" under DecimalFormat's default
	 * half-even rounding.
	 */
	public String formatFigureToTwoPlaces(double value) {
		String pattern = "00.00";
		Locale locale = Locale.getDefault();
		DecimalFormatSymbols diformatsymbols = new DecimalFormatSymbols(
				Locale.US);
		diformatsymbols.setDecimalSeparator('.');
		DecimalFormat MyFarmmater = new DecimalFormat(pattern, diformatsymbols);
		return MyFarmmater.format(value);
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById; one instance lives in each
	 * inflated row's tag.
	 */
	class ViewHolder {
		TextView txtTripId, txtCharges, txtPassenger, txtPassengerName,
				txtDateAndTime, txtDestination, txtPickUp, txtPassengerNoValue,
				txtPaymentType, txtBookingType, txtPackage, txtPackageValue,
				txtDistance, txtChargesLabel, txtStatusCancelledByPassenger;
		Button btnCallDriver, btnCancelTrip, btnPassengerUnavailable;
		ImageView ibtnPackageInfo;
		LinearLayout rltLayoutJobHistoryItemButton;

	}

	private class CallDriverOnClickListener implements View.OnClickListener {

		private String telNum;

		public CallDriverOnClickListener(String telNum) {
			this.telNum = telNum;
		}

		@Override
		public void onClick(View v) {
			// A null or empty number shows an info dialog instead of dialling. ACTION_CALL dials
			// straight away and needs the CALL_PHONE permission, which the tap asks for while it is
			// not granted.
			if (telNum != null && !telNum.equalsIgnoreCase("")) {
				if (AppPermission.getInstance().requestPermission(activity, Manifest.permission.CALL_PHONE)) {
					return;
				}
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + telNum));
				activity.startActivity(callIntent);
			} else {
				CommonInfoDialog commonInfoDialog = new CommonInfoDialog(
						activity, activity.getResources().getString(
								R.string.ok), activity.getResources().getString(
								R.string.passenger_number_unavailable), "",
						dialogDelegate);
				commonInfoDialog.show();
				commonInfoDialog.setCancelable(true);
			}

		}
	}

	/**
	 * Confirms cancelling or rejecting a trip for a fixed row index; the status argument is the
	 * verb substituted into the message.
	 */
	private class CancelTripOnClickListener implements View.OnClickListener {

		private int position;
		private String status;

		public CancelTripOnClickListener(int position,
				LinearLayout rltJobHistoryButtons, String status) {
			this.position = position;
			this.status = status;

		}

		@Override
		public void onClick(View v) {
			// Stored in the adapter-wide field because the dialog reports only its tag, not the
			// row.
			selectedPosition = position;
			// Arguments are the two button labels, the message with the word "action" replaced by
			// the verb, the routing tag, and the receiver; with the verb "cancel" the text reads
			// as the trip_action_msg resource with that word swapped in.
			CommonMessageDialog commonMessageDialog = new CommonMessageDialog(
					activity, activity.getResources().getString(R.string.no),
					activity.getResources().getString(R.string.yes), activity
							.getResources().getString(R.string.trip_action_msg)
							.replace("action", status), "TRIP_ACTION",
					dialogCommunicationDelegate);
			commonMessageDialog.show();
		}
	}

	/**
	 * Same flow as CancelTripOnClickListener, but tagged "UNAVAILABLE" so the answer goes to the
	 * passenger-unavailable delegate.
	 */
	private class PassengerUnavailableOnClickListener implements
			View.OnClickListener {
		int position;

		public PassengerUnavailableOnClickListener(int position) {
			this.position = position;

		}

		@Override
		public void onClick(View v) {
			selectedPosition = position;
			CommonMessageDialog commonMessageDialog = new CommonMessageDialog(
					activity,
					activity.getResources().getString(R.string.no),
					activity.getResources().getString(R.string.yes),
					activity.getResources().getString(
							R.string.passenger_unavailable_msg), "UNAVAILABLE",
					dialogCommunicationDelegate);
			commonMessageDialog.show();
		}
	}

	/**
	 * Sends its own fixed position to the cancel-trip delegate and then redraws the list, without
	 * going through selectedPosition.
	 */
	private class CancelTripOkButtonListener implements
			AlertDialogMessage.AlertDialogListener {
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
	 * Sends its own fixed position to the passenger-unavailable delegate and then redraws the
	 * list.
	 */
	private class PassengerUnavailableOkButtonListener implements
			AlertDialogMessage.AlertDialogListener {
		private int position;

		public PassengerUnavailableOkButtonListener(int position) {
			this.position = position;
		}

		@Override
		public void onAlertDialogOkButtonListener() {
			passengerUnavailableDelegate.passengerUnavailableDelegate(position);
			notifyDataSetChanged();
		}

	}

	/**
	 * Routes a dialog answer by its tag: "TRIP_ACTION" goes to the cancel delegate, "UNAVAILABLE"
	 * to the unavailable delegate, each with the last tapped row, then the list is redrawn; any
	 * other tag is ignored, and a null message throws.
	 */
	public class DialogCommunicationDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {
			if (message.equalsIgnoreCase("TRIP_ACTION")) {
				cancelTripDelegate.cancelTripDelegate(selectedPosition);
				notifyDataSetChanged();
			} else if (message.equalsIgnoreCase("UNAVAILABLE")) {
				passengerUnavailableDelegate
						.passengerUnavailableDelegate(selectedPosition);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Callback for the info dialog shown when no phone number exists; it does nothing, so closing
	 * that dialog has no further effect.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {
		}
	}

	/**
	 * Walks the view tree depth-first and sets typeFaceMyriad on every TextView leaf; a ViewGroup
	 * with no children matches neither branch and is left alone.
	 */
	private void setAllTypeface(View view) {
		if ((view instanceof ViewGroup)
				&& (((ViewGroup) view).getChildCount() != 0)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setAllTypeface(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	/**
	 * Holds the row's trip so the dialog shows that trip even after the row is recycled; a null
	 * trip makes the tap do nothing.
	 */
	private class PackageInfoClickListener implements View.OnClickListener {
		private TourDetailModel tourDetailModel;

		public PackageInfoClickListener(TourDetailModel rideDetailModel) {
			this.tourDetailModel = rideDetailModel;
		}

		@Override
		public void onClick(View v) {
			if (tourDetailModel != null) {
				showPackageInfo(tourDetailModel);
			}
		}
	}

	/**
	 * Copies the trip's rental fields into a RentalPackageDetailModel as strings and shows them in
	 * a PackageInfoDialog; a null field becomes the text "null" through string concatenation.
	 */
	public void showPackageInfo(TourDetailModel tourDetailModel) {
		RentalPackageDetailModel packageDetailModel = new RentalPackageDetailModel();
		RentalPackageDetailResponseModel model = new RentalPackageDetailResponseModel();
		packageDetailModel.setRentalAdditionalKilometerCharges(""
				+ tourDetailModel.getRentalAdditionalKilometerCharges());
		packageDetailModel.setRentalAdditionalMinuteCharges(""
				+ tourDetailModel.getRentalAdditionalMinuteCharges());
		packageDetailModel.setRentalHours(tourDetailModel.getRentalHours()
				+ "");
		packageDetailModel.setRentalKilometer(""
				+ tourDetailModel.getRentalKilometer());
		packageDetailModel.setRentalCharges(""
				+ tourDetailModel.getRentalCharges());
		packageDetailModel.setCarTypeId("" + tourDetailModel.getCarTypeId());
		model.setRentalFareDetails(packageDetailModel);
		PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity,
				model);
		packageInfoDialog.show();
		// Set after show so back presses and outside touches do not cancel the dialog.
		packageInfoDialog.setCancelable(false);
	}

}
