package com.talleren.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.talleren.location.LocationTracker;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.permissions.AppPermission;
import com.talleren.socket.SocketHelper;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part of a device, for the app's real ApplicationController on Robolectric (which
 * picks this class by its name): a native library directory for Fresco's SoLoader, a signing
 * certificate on the installed package, mounted external storage (trip CSVs) and the server
 * replacement of stubs/server.
 */
public class TestApplicationController extends ApplicationController {

	@Override
	public void onCreate() {
		File libraries = new File("target/native-libs");
		libraries.mkdirs();
		getApplicationInfo().nativeLibraryDir = libraries.getAbsolutePath();
		PackageInfo installed = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
		installed.signatures = new Signature[] {new Signature("3082")};
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer.ensureStarted();
		forgetEarlierRequests();
		forgetEarlierSocket();
		// GcmUtils keeps the first context it is given: a fresh process reads this install's GCM token
		ReflectionHelpers.setStaticField(com.talleren.gcm.GcmUtils.class, "gcmUtils", null);
		freshStatics();
		super.onCreate();
	}

	/**
	 * What a fresh process has in the app's static fields, which Robolectric keeps from the earlier
	 * tests of this JVM: no open screens, known position (the passenger's pickup comes from it), trip,
	 * trip flags, badge or shown dialog, and the singletons that hold an earlier test's screen.
	 */
	private static void freshStatics() {
		activityStack = new ArrayList<Activity>();
		resetLocationData();
		CURRENT_TOUR_ID = null;
		BADGE_COUNT = 0;
		IS_PAUSED = true;
		IS_JOB_STARTED = IS_JOB_ACCEPTED = IS_JOB_WAITING = IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED = false;
		IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED = IS_TRIP_CANCEL_BY_DRIVER = IS_FAKE_LOCATION = false;
		IS_RENTAL_BOOKING_ACCEPTED = IS_LOCATION_SERVICE_STARTED = IS_WAITING_ALERT_SHOWED = false;
		PassengerMenuActivity.isToStartTimerForDriverLocation = false;
		AlertDialogMessage.alertDialog = null;
		ReflectionHelpers.setStaticField(LocationTracker.class, "locationTracker", null);
		ReflectionHelpers.setStaticField(AppPermission.class, "instance", null);
		ReflectionHelpers.setStaticField(CommonUtils.class, "instance", null);
	}

	/**
	 * A fresh process has no requests of an earlier one under way: the earlier test's API tasks that
	 * still run end first (up to 5 s), and the answers they posted to the main thread are dropped, so
	 * that none reaches this test's screens (nor an earlier test's dialog).
	 */
	private static void forgetEarlierRequests() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && i < 500; i++) {
			pause(10);
		}
		Handler answers = ReflectionHelpers.callStaticMethod(AsyncTask.class, "getMainHandler");
		answers.removeCallbacksAndMessages(null);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A fresh process has no websocket yet; an earlier test's app left its SocketHelper (connected
	 * with that test's session, its reconnect timer maybe running) in the static singleton, so it
	 * is stopped, its connection closed (up to 2 s: its last callbacks still reach that test's
	 * context) and dropped with the context and session it kept.
	 */
	private static void forgetEarlierSocket() {
		SocketHelper earlier = ReflectionHelpers.getStaticField(SocketHelper.class, "chatHelper");
		if (earlier != null) {
			earlier.dissconnectSocket();
			if (earlier.getWebSocketClient() != null) {
				org.java_websocket.client.WebSocketClient socket = ReflectionHelpers.getField(earlier.getWebSocketClient(), "socket");
				for (int i = 0; socket != null && !socket.isClosed() && i < 200; i++) {
					pause(10);
				}
			}
		}
		for (String field : new String[] {"chatHelper", "context", "appPreferenceManager", "userRole"}) {
			ReflectionHelpers.setStaticField(SocketHelper.class, field, null);
		}
	}
}
