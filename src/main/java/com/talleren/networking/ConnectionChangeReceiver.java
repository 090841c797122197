/*
 * Sends trip-end records saved on the device once the network is available. On each broadcast it
 * takes the next stored record: if a CSV file named after its tour id exists, the file is uploaded
 * first and deleted when the upload finishes, then the trip-end API is called with the record's
 * saved fare data. A successful trip-end call deletes that record and starts the same steps for
 * the next one, so records go out one at a time in a chain of callbacks. An upload error or a
 * response without a success model leaves the record in place for a later broadcast.
 */
package com.talleren.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.talleren.application.ApplicationController;
import com.talleren.dao.DbHelper;
import com.talleren.fileupload.FileUploadApiDelegate;
import com.talleren.fileupload.FileUploadAsyncTask;
import com.talleren.model.EndTripModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.MessageModel;
import com.talleren.model.TourEndModel;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;
import com.talleren.utils.NetworkUtils;

import java.io.File;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The database helper is initialised with the application Context before TourEndModel
		// reads stored records.
		DbHelper.init(context.getApplicationContext());
		this.context = context;

		// Nothing is sent while offline; the receiver waits for the next connectivity broadcast.
		if (NetworkUtils.getInstance().isNetworkAvailable(context)) {
			try {
				TourEndModel tourEndModel = TourEndModel.getTourEndModel();
				uploadCsvToServer(tourEndModel);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void uploadCsvToServer(TourEndModel tourEndModel) {

		// The file name is the tour id plus .csv appended to the CSV directory path, e.g. tour 42
		// maps to CSV_DIR_PATH + "42.csv".
		String path = ApplicationController.CSV_DIR_PATH + tourEndModel.getTourId() + ".csv";

		boolean exists = (new File(path)).exists();

		if (exists) {

			FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask();
			fileUploadAsyncTask.setDelegate(new CsvUploadApiCallResult(tourEndModel));
			// The file is sent as the multipart part named fileName.
			fileUploadAsyncTask.addFilePart("fileName", path);
			fileUploadAsyncTask.setFileUploadUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.CSV_UPLOAD_URL);
			fileUploadAsyncTask.execute(fileUploadAsyncTask);

		} else {

			callTourEndDataApi(tourEndModel);
		}
	}

	private void callTourEndDataApi(TourEndModel tourEndModel) {



		String sessionKey = new AppPreferenceManager(context).getSessionKey();

		// Without a session key the record is not sent and stays stored.
		if (sessionKey != null && !sessionKey.equals("")) {

			if (tourEndModel != null) {
				// The record keeps its fare details as JSON text, which is parsed back into a
				// FareDetailModel here.
				FareDetailModel fareDetailModel = new Gson().fromJson(tourEndModel.getEndTourData(), FareDetailModel.class);
				ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTripEndApiCallAsyncTask(setEndTripModel(fareDetailModel), null, new EndTripApiCallResult(tourEndModel));
				// No Activity is passed to the factory, so the Context is set afterwards; the task
				// then shows no dialog and calls back whenever context is present.
				apiCallAsyncTask.setContext(context);
				apiCallAsyncTask.execute(apiCallAsyncTask);
			}


		}
	}

	private EndTripModel setEndTripModel(FareDetailModel fareDetailModel) {
		EndTripModel endTripModel = new EndTripModel();
		// Charges and distance are copied inside a try so a failure reading them does not stop the
		// remaining fields from being copied.
		try {
			endTripModel.setCharges(fareDetailModel.getCharges());
			endTripModel.setDistance(fareDetailModel.getDistance());

		} catch (Exception e) {

		}


		endTripModel.setAdditionalCharges(fareDetailModel.getAdditionalCharges());
		endTripModel.setAvgSpeed(fareDetailModel.getAvgSpeed());
		endTripModel.setDistanceFare(fareDetailModel.getDistanceFare());
		endTripModel.setDestiAddess(fareDetailModel.getDestiAddess());
		endTripModel.setDiscount(fareDetailModel.getDiscount());
		endTripModel.setDuration(fareDetailModel.getDuration());
		endTripModel.setMinimumFare(fareDetailModel.getMinimumFare());
		endTripModel.setPerKmFare(fareDetailModel.getPerKmFare());
		endTripModel.setTotal(fareDetailModel.getTotal());
		endTripModel.setTourId(fareDetailModel.getTourId());
		return endTripModel;


	}

	private class CsvUploadApiCallResult implements FileUploadApiDelegate {

		private TourEndModel tourEndModel;

		public CsvUploadApiCallResult(TourEndModel tourEndModel) {
			this.tourEndModel = tourEndModel;
		}

		@Override
		public void preExecute() {

		}

		@Override
		public void publishProgress(Integer[] values) {

		}

		@Override
		public void postExecute(String result) {

			try {

				// The CSV is deleted after the upload returns, whatever the result text says, and
				// the trip-end call follows even when deletion fails.
				File fileName = new File(ApplicationController.CSV_DIR_PATH, tourEndModel.getTourId() + ".csv");

				if (fileName.delete()) {
					Logger.debug(fileName.getName() + " is deleted!");
				} else {
					Logger.debug("Delete operation is failed.");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			callTourEndDataApi(tourEndModel);
		}

		@Override
		public void onError(String error) {

		}
	}

	private class EndTripApiCallResult implements ApiCallAsyncTaskDelegate {

		private TourEndModel tourEndModel;

		public EndTripApiCallResult(TourEndModel tourEndModel) {
			this.tourEndModel = tourEndModel;
		}

		@Override
		public void apiCallResult(String result) {
			ResponseParser responseParser = new ResponseParser(context);
			MessageModel messageModel = responseParser.getSuccessModel(result);

			// Only a success model counts; otherwise the record is kept and the chain stops until
			// the next broadcast.
			if (messageModel != null) {

				TourEndModel nexTourEndModel = null;

				try {
					// The sent record is removed before the next one is fetched, so the same tour
					// is not picked again.
					TourEndModel.deleteTourEndData(tourEndModel.getTourId());
					nexTourEndModel = TourEndModel.getTourEndModel();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (nexTourEndModel != null) {
					uploadCsvToServer(nexTourEndModel);
				}

			}


		}
	}


}
