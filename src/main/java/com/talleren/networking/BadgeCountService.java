/*
 * Background service that polls the badge-count endpoint while the user has a stored session key
 * and broadcasts the count to the app. onCreate starts the first call, and each result schedules
 * the next call fifteen minutes later through a fresh Timer. Polling therefore continues as a
 * chain of callbacks until a 401 response or a missing session key breaks it.
 */
package com.talleren.networking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talleren.model.MessageModel;
import com.talleren.model.NotificationHistoryModel;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class BadgeCountService extends Service {
	private Context context;
	private ApiCallAsyncTask badgeCountApiCallAsynctask;
	private ResponseParser responseParser;

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;

		// A null or empty session key means the user is not signed in, so no polling starts.
		String doneWithSignUP = new AppPreferenceManager(context).getSessionKey();
		if(doneWithSignUP != null && !doneWithSignUP.equalsIgnoreCase("")) {
			callBadgeCountApi();
		}

		Logger.debug("BadgeCount Service");

	}

	private void callBadgeCountApi() {
		badgeCountApiCallAsynctask = AsyncTaskForRequest.getBadgeCountApiCallAsyncTask(context, new BadgeCountApiCallResult());
		// The task is passed to its own execute, so on newer API levels it runs on the thread
		// pool.
		badgeCountApiCallAsynctask.execute(badgeCountApiCallAsynctask);
	  }


	private class BadgeCountApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String result) {
			responseParser = new ResponseParser(BadgeCountService.this);
			NotificationHistoryModel badgeCountModel = responseParser.getNotificationHistoryModel(result);

			Logger.debug("Badge Count Response" + result);

			// When the body is not a notification history, a 401 error ends the chain here without
			// rescheduling; any other failure still falls through to the next poll.
			if (badgeCountModel == null) {
				MessageModel messagModel = responseParser.getErrorModel(result);
				if (messagModel != null && messagModel.getStatusCode() == 401) {
					return;

				}

			} else {
				sendBroadcast(badgeCountModel);
			}

			// asks again after 15 minutes while a session key is stored
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {

					// The session key is read again when the timer fires, so signing out between
					// polls stops the chain.
					String doneWithSignUP = new AppPreferenceManager(context).getSessionKey();
					if(doneWithSignUP != null && !doneWithSignUP.equalsIgnoreCase("")) {
						callBadgeCountApi();
					}

				}
			}, 900000L);

		}
	}

	private void sendBroadcast(NotificationHistoryModel notificationHistoryModel) {

		Intent intent = new Intent();
		intent.setAction("com.talleren.driver.BadgeCountBroadcast");
		// The count travels in the badge_count extra under this action string.
		intent.putExtra("badge_count", notificationHistoryModel.getBadgeCount());
		Logger.debug("BadgeCount :" +notificationHistoryModel.getBadgeCount());

		sendBroadcast(intent);
	}

}
