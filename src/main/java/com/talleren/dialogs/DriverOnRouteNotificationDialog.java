/*
 * Shows the passenger the driver and car assigned to a trip, taken from a
 * BookingStatusResponseModel, with a message that includes the passenger's stored name. Setup
 * binds the views, applies the shared font and fills them in through setData, which loads the
 * driver photo with Picasso. OK just dismisses the dialog. Cancel starts a cancel-trip API call
 * for ApplicationController.CURRENT_TOUR_ID and dismisses at once. CancelTripApiCallResult later
 * parses the reply and, on SUCCESS, shows a toast and notifies a PassengerMenuActivity host.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.filedownload.FileDownloadModel;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.filedownload.FileLoadAsynkTask;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.MessageModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.FileUtils;

import java.io.File;

public class DriverOnRouteNotificationDialog extends Dialog {

	private Activity activity;
	private RelativeLayout rltLayoutRoot;

	private TextView txtNotificationMsg;

	private ImageView imgDriver;
	private TextView txtDriverName, txtCharges;
	private Button btnOkey;
	private RatingBar rbDriver;

	private ImageView imgCarType;
	private TextView txtCarColor, txtCarName, txtCarNo;

	/**
	 * The source of every driver, car, charge and rating value shown.
	 */
	private BookingStatusResponseModel bookingStatusResponseModel;

	private Typeface typeFaceMyriad;
	private ResponseParser responseParser;
	private Button btnCancel;

	public DriverOnRouteNotificationDialog(Activity activity,
			BookingStatusResponseModel bookingStatusResponseModel) {
		super(activity);
		this.activity = activity;
		this.bookingStatusResponseModel = bookingStatusResponseModel;
		// The activity must be a SlidingFragmentActivity, or this cast throws.
		typeFaceMyriad = ((SlidingFragmentActivity) activity)
				.createTypeFace("VarelaRound-Regular.ttf");
		// Parses the cancel-trip response in CancelTripApiCallResult.
		responseParser = new ResponseParser(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_car_route_notification);
		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		iniUI();
	}

	private void iniUI() {
		rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);

		txtNotificationMsg = (TextView) findViewById(R.id.txt_notification_message);

		imgDriver = (ImageView) findViewById(R.id.img_driver);
		txtDriverName = (TextView) findViewById(R.id.txt_driver_name);
		txtCharges = (TextView) findViewById(R.id.txt_charges);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		// Forces the driver image frame visible regardless of the layout default.
		findViewById(R.id.img_holo_driver_image).setVisibility(View.VISIBLE);
		imgCarType = (ImageView) findViewById(R.id.img_car_type);
		txtCarColor = (TextView) findViewById(R.id.txt_car_color);
		txtCarName = (TextView) findViewById(R.id.txt_car_name);
		txtCarNo = (TextView) findViewById(R.id.txt_car_number);
		rbDriver = (RatingBar) findViewById(R.id.rb_driver1);
		btnOkey = (Button) findViewById(R.id.btn_okey);
		btnOkey.setOnClickListener(new OkeyButtonOnClickListener());
		btnCancel.setOnClickListener(new CancelButtonOnClickListener());
		setAllTypeface(rltLayoutRoot);
		setData();

	}

	private class OkeyButtonOnClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Closes the dialog and leaves the trip unchanged.
			dismiss();
		}
	}

	private void TripCancelApi(String tripId) {

		// The task is built with CancelTripApiCallResult as its callback and is passed itself as
		// the execute argument.
		ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest
				.getCancelTripPassengerApiTask(tripId, activity,
						new CancelTripApiCallResult());
		cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
	}

	private void setData() {

		String passengerName = new AppPreferenceManager(activity)
				.getFirstName()
				+ " "
				+ new AppPreferenceManager(activity).getLastName();

		// The passenger name replaces the {passenger_name} placeholder in the resource string.
		String message = activity.getResources().getString(
				R.string.driver_accept_trip_msg);
		txtNotificationMsg.setText(message.replace("{passenger_name}",
				passengerName));

		txtDriverName.setText(bookingStatusResponseModel.getFullName());
		txtCarColor.setText(bookingStatusResponseModel.getCarColor());
		txtCarName.setText(bookingStatusResponseModel.getModelName());
		txtCarNo.setText(bookingStatusResponseModel.getCarPlateNo());
		// getCharges is parsed as a Double, rounded by CommonUtils, and put in place of the
		// "tripcharge" placeholder.
		txtCharges.setText(activity.getString(R.string.dialog_charges_fcfa)
				.replace(
						"tripcharge",
						""
								+ CommonUtils.getInstance().getRoundOffValue(
										Double.valueOf(bookingStatusResponseModel
												.getCharges()))));
		// Any id other than "2" or "1" falls through to the VIP icon.
		if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase("2"))// Classic
		{
			imgCarType.setImageResource(R.drawable.classic_circle);
		} else if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase(
				"1"))// Taxi
		{
			imgCarType.setImageResource(R.drawable.taxi_circle);
		} else
			// VIP
			imgCarType.setImageResource(R.drawable.vip_circle);
		// The rating bar keeps its layout value when no rating is present.
		if (bookingStatusResponseModel.getRating() != null) {
			Float rating = Float.parseFloat(bookingStatusResponseModel
					.getRating());
			rbDriver.setRating(rating);
		}
		String imageUrl = bookingStatusResponseModel.getPhotoUrl();
		loadDriverImage(imageUrl);
	}

	private void loadDriverImage(String imageUrl) {
		// The relative photo path is turned into a full URL from the server base and project name.
		imageUrl = AbstractApiModel.SERVER_BASE_IP
				+ AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;
		if (imageUrl == null || imageUrl.equals("")) {
			return;
		}
		String imageName = imageUrl;
		// Picasso shows the profile placeholder until the photo loads into imgDriver.
		Picasso.with(activity).load(imageName).placeholder(R.drawable.icon_profile).into(imgDriver);
	}

	/**
	 * @param imageUrl
	 */
	private void setImage(String imageUrl) {

		// Downloads the photo into the cache directory under a file name built from the URL.
		// DriverProfileImageResult then shows that file when the download completes.
		imageUrl = AbstractApiModel.SERVER_BASE_IP
				+ "/talleren"
				+ imageUrl;
		if (imageUrl == null || imageUrl.equals("")) {
			return;
		}
		String imageName = FileUtils.generateFileNameFromUrl(imageUrl);

		String imageLocalPath = getDirectory() + File.separator + imageName;

		FileDownloadModel imageDownloadModel = new FileDownloadModel();
		imageDownloadModel.setImageLocalPath(imageLocalPath);
		imageDownloadModel.setImageUrl(imageUrl);

		FileLoadAsynkTask imageLoadAsynkTask = new FileLoadAsynkTask(
				new DriverProfileImageResult(imageLocalPath),
				imageDownloadModel, getDirectory(), activity);
		imageLoadAsynkTask.execute(imageLoadAsynkTask);
	}

	private String getDirectory() {
		// Uses the external cache when it is available, otherwise the internal cache, with
		// "driver_profile" appended.
		return activity.getExternalCacheDir() == null ? activity.getCacheDir()
				+ "driver_profile" : activity.getExternalCacheDir()
				+ "driver_profile";
	}

	private class DriverProfileImageResult implements
			FileLoadAsyncTaskListDelegate {

		private String imageLocalPath;

		public DriverProfileImageResult(String imageLocalPath) {
			this.imageLocalPath = imageLocalPath;
		}

		@Override
		public void imageLoadAsyncTaskListUpdates(String fileUrl) {

		}

		@Override
		public void imageLoadAsyncTaskListOnComplete() {
			// Decodes the downloaded file sampled to about 200x200 before showing it.
			imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(
					imageLocalPath, 200, 200));
		}
	}

	/**
	 * Traverses view and sets its children of type TextView to passed Typeface
	 * 
	 * @param view
	 */
	private void setAllTypeface(View view) {
		if ((view instanceof ViewGroup)
				&& ((ViewGroup) view).getChildCount() != 0) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setAllTypeface(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeFaceMyriad);
		}
	}

	private class CancelButtonOnClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The dialog closes right after the request starts; the result arrives later through
			// the callback, which uses the activity rather than the dialog.
			TripCancelApi(ApplicationController.CURRENT_TOUR_ID);
			dismiss();
		}
	}

	private class CancelTripApiCallResult implements
			ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {

			MessageModel messageModel = responseParser
					.getSuccessModel(result);

			if (messageModel != null
					&& (messageModel == null || messageModel.getType() != null)) {
				// Only a SUCCESS type, matched case-insensitively, shows the toast. Any other
				// reply is ignored without feedback.
				if (messageModel.getType() != null
						&& messageModel.getType().equalsIgnoreCase("SUCCESS")) {

					Toast.makeText(activity,
							activity.getResources().getString(R.string.trip_cancelled),
							Toast.LENGTH_LONG).show();
					
					// Only a PassengerMenuActivity host is told that the trip was cancelled.
					if(activity instanceof PassengerMenuActivity) {
						((PassengerMenuActivity) activity).notifyTripCancellation();
					}
				}
			}
		}
	}
}
