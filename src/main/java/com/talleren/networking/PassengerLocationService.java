/*
 * Sends the passenger's current location to the server every fifteen minutes while a passenger is
 * signed in. A repeating alarm restarts the service at that interval. Each start begins a Timer
 * chain of location updates only when locationUpdatesScheduled shows that none is running. Each
 * step sends the location when coordinates are known and schedules the next step; the chain ends
 * when the session key or passenger role is gone, and onDestroy cancels it.
 */
package com.talleren.networking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talleren.application.ApplicationController;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class PassengerLocationService extends Service {

	private Context context;
	private ApiCallAsyncTask badgeCountApiCallAsynctask;
	private ResponseParser responseParser;
	private AppPreferenceManager appPreferenceManager;
	private volatile Timer badgeCountTimer;
	private volatile boolean locationUpdatesScheduled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;

		appPreferenceManager = new AppPreferenceManager(context);
		String doneWithSignUP = appPreferenceManager.getSessionKey();
		String userRole = appPreferenceManager.getUserRole();
		// A null or empty session key, or a role other than passenger (trimmed, case ignored),
		// means no updates start; the alarm is set either way.
		if (doneWithSignUP != null && !TextUtils.isEmpty(doneWithSignUP)) {
			if (userRole != null && !TextUtils.isEmpty(userRole) && userRole.trim().equalsIgnoreCase("passenger"))
				callPassengerLocationUpdateApi();
		}
		startAlarm();
		Logger.debug("Passenger Location Service");

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Passenger Location Received start id " + startId + ": " + intent);

		String doneWithSignUP = appPreferenceManager.getSessionKey();
		String userRole = appPreferenceManager.getUserRole();
		// The flag prevents a second chain: onCreate has already started one, so the start that
		// follows it, or an alarm firing while a chain runs, finds the flag set and skips the
		// call.
		if (!locationUpdatesScheduled && doneWithSignUP != null && !TextUtils.isEmpty(doneWithSignUP)
				&& userRole != null && !TextUtils.isEmpty(userRole) && userRole.trim().equalsIgnoreCase("passenger"))
			callPassengerLocationUpdateApi();

		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Copied to a local so the null check and cancel act on the same Timer even if another
		// thread replaces the field.
		Timer timer = badgeCountTimer;
		if (timer != null)
			timer.cancel();
		locationUpdatesScheduled = false;
		super.onDestroy();
	}

	private void callPassengerLocationUpdateApi() {

		// Coordinates of 0.0 count as not yet known, so nothing is sent then, but the next step is
		// still scheduled.
		if (ApplicationController.PASSENGER_CURRENT_LAT != null && ApplicationController.PASSENGER_CURRENT_LNG != null &&
				(ApplicationController.PASSENGER_CURRENT_LAT != 0.0) && (ApplicationController.PASSENGER_CURRENT_LNG != 0.0)) {

			badgeCountApiCallAsynctask = AsyncTaskForRequest.updatePassengerLocationApi(context,
					new PassengerLocationUpdateApiCallResult(),
					ApplicationController.PASSENGER_CURRENT_LAT,
					ApplicationController.PASSENGER_CURRENT_LNG);
			badgeCountApiCallAsynctask.execute(badgeCountApiCallAsynctask);
		}

		TimerTask badgeCountTimerTask = new TimerTask() {
			@Override
			public void run() {

				String doneWithSignUP = new AppPreferenceManager(context).getSessionKey();
				String userRole = new AppPreferenceManager(context).getUserRole();
				if (doneWithSignUP != null && !TextUtils.isEmpty(doneWithSignUP)) {
					if (userRole != null && !TextUtils.isEmpty(userRole) && userRole.trim().equalsIgnoreCase("passenger")) {
						callPassengerLocationUpdateApi();
						Logger.debug("Passenger Location Update" + doneWithSignUP);
						return;
					}

				}
				// Clearing the flag lets a later alarm start begin a new chain once the user is
				// signed in again as a passenger.
				locationUpdatesScheduled = false;
			}
		};


		// repeat after 15 minutes
		badgeCountTimer = new Timer();
		// A new Timer is created for each step, and badgeCountTimer keeps only the latest one,
		// which onDestroy cancels.
		badgeCountTimer.schedule(badgeCountTimerTask, 900000L);
		locationUpdatesScheduled = true;

	}


	public void startAlarm() {
		// The first alarm fires 900000 ms (15 minutes) of elapsed time from now; ELAPSED_REALTIME
		// does not wake a sleeping device.
		long triggerAtTime = SystemClock.elapsedRealtime() + 900000L;
		Intent intent = new Intent(context, PassengerLocationService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Setting an alarm with an equal PendingIntent replaces the earlier one, so repeated
		// onCreate calls keep a single repeating alarm.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, 900000L, pendingIntent);
		Logger.debug("Alarm Manager" + SystemClock.elapsedRealtime());
	}

	private class PassengerLocationUpdateApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String result) {

			// The response is only logged; nothing reacts to success or failure.
			Logger.debug("Passenger Location Response" + result);

		}
	}

}
