/*
 * Builds the booking confirmation view from one BookACarModel and turns the confirm button into a
 * booking request. The model is only read here: it fills the four summary fields and is passed on
 * to build the request. The request's outcome goes straight to the caller's
 * ApiCallAsyncTaskDelegate, so this dialog never sees whether the booking worked. No other button
 * sends anything.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.model.BookACarModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;

/**
 * Dialog showing the trip summary (pickup, destination, distance and fare) before a booking. Yes
 * sends the booking, whose result goes to the caller's delegate; the caller dismisses the dialog
 * once the booking succeeds. No closes it.
 */
public class BookingConfirmDialog extends Dialog {

	private Activity activity;
	private BookACarModel bookACarModel;
	private ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate;

	public BookingConfirmDialog(Activity activity, BookACarModel bookACarModel,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
		super(activity);
		this.activity = activity;
		this.bookACarModel = bookACarModel;
		this.apiCallAsyncTaskDelegate = apiCallAsyncTaskDelegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_booking_confirm);
		// The transparent window background lets the layout's own shape show instead of the
		// default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// iniUI must run after setContentView, because findViewById searches the content just set
		// and would return null before it.
		iniUI();
	}

	private void iniUI() {
		((TextView) findViewById(R.id.txt_pickup_value)).setText(bookACarModel.getSourceAddress());
		((TextView) findViewById(R.id.txt_destination_value)).setText(bookACarModel.getDestinationAddress());
		((TextView) findViewById(R.id.txt_distance_value)).setText(bookACarModel.getDistance() + " "
				+ activity.getString(R.string.km));
		((TextView) findViewById(R.id.txt_fare_value)).setText(activity.getString(R.string.currency_name)
				+ ApplicationController.getNumberFormatter().format(bookACarModel.getCharges()));
		((Button) findViewById(R.id.btn_confirm_booking)).setOnClickListener(new ConfirmClickListener());
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A fresh task is built on every click because an AsyncTask instance can run only
			// once.
			ApiCallAsyncTask task = AsyncTaskForRequest.getBookACarApiTask(bookACarModel, activity,
					apiCallAsyncTaskDelegate);
			task.execute(task);
		}
	}
}
