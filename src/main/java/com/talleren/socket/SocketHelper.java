/*
 * Keeps one WebSocket connection to the server for the signed-in user and turns the server's text
 * messages into broadcasts, notifications or stored state. Each getInstance call refreshes the
 * static context, preference manager and user role, then returns the shared instance.
 * initSocketHelper connects only when not already connected, and onConnect then sends the REG
 * message; the server's SRE reply marks the user as registered. onMessage dispatches on message
 * codes: the open screen gets a broadcast, while a paused app gets a system notification. After an
 * error, or a disconnect with code 0, a countdown timer retries the connection on every tick until
 * it connects or no session remains.
 */
package com.talleren.socket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.gcm.GcmIntentService;
import com.talleren.gcm.GcmUtils;
import com.talleren.location.LocationTracker;
import com.talleren.model.ChangePickupDestinationResponseModel;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.NetworkUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.ErrorListener;

import org.apache.http.message.BasicNameValuePair;

public class SocketHelper implements WebSocketClient.Listener, AppConstants {
	/**
	 * Single instance created lazily by getInstance; connectChatService passes it as the WebSocket
	 * listener, so every socket callback lands here.
	 */
	private static SocketHelper chatHelper = null;
	private WebSocketClient webSocketClient;

	/**
	 * Every notification posted by this class uses this one ID, so a newer notification replaces
	 * the one already shown.
	 */
	public static final int NOTIFICATION_ID = 456789;
	/**
	 * Set when the server answers SRE; cleared by onDisconnect and onError.
	 */
	private boolean isRegistedred = false;
	private boolean isConnected = false;
	private String userId;
	private Activity activity;
	private static Context context;
	private ErrorListener errorListener;
	/**
	 * Guards the reconnect timer against being restarted while it is already ticking; onConnect
	 * and onDisconnect clear it.
	 */
	private boolean isStarted;
	/**
	 * The total length is the current epoch time in milliseconds, so in practice the timer keeps
	 * ticking every TEN_SECONDS until it is cancelled.
	 */
	private SocketCountDownTimer socketCountDownTimer = new SocketCountDownTimer(System.currentTimeMillis(), TEN_SECONDS);
	private static AppPreferenceManager appPreferenceManager;
	/**
	 * Codes that onMessage compares with server text; most are matched as prefixes, while
	 * QUEUE_JOB and SEP are matched anywhere in the message.
	 */
	private final static String NEW_JOB = "NGB";
	private final static String QUEUE_JOB = "QNEW";
	private final static String CANCLE_JOB = "CGB";
	private final static String CHANGE_PICKUP_DESTINATION = "TCPD";
	private final static String RIDE_LATER_JOB = "RLNJ";
	private final static String PASSENGER_CURRENT_BOOKING = "PCB";
	private final static String REASSIGN_PASSENGER_CURRENT_BOOKING = "RPCB";
	private final static String REGISTERED = "SRE";
	private final static String CLOSED = "CLOSE";
	private final static String SEP = "SEP";
	private final static String CANCEL_BY_DRIVER = "CBD";
	/**
	 * Refreshed from preferences on every getInstance call; users with the operator or business
	 * owner role never open the socket.
	 */
	private static String userRole;

	private static final long TEN_SECONDS = 10000;

	protected SocketHelper() {

	}

	/**
	 * The stored activity is used only when the server reports an expired session (SEP).
	 */
	public void setActivity(Activity newActivity) {
		activity = newActivity;
	}

	public boolean isRegistedred() {
		return isRegistedred;
	}

	public void setRegistedred(boolean isRegistedred) {
		this.isRegistedred = isRegistedred;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public WebSocketClient getWebSocketClient() {
		return webSocketClient;
	}

	/**
	 * This method is used to set web com.talleren.socket.
	 * 
	 * @param webSocketClient
	 */

	public void setWebSocketClient(WebSocketClient webSocketClient) {
		this.webSocketClient = webSocketClient;
	}

	/**
	 * This method is used to get chat helper singleton instance.
	 * 
	 * @param context
	 * @return SocketHelper
	 */

	public static SocketHelper getInstance(Context context) {
		// These statics are overwritten even when the instance already exists, so broadcasts and
		// notifications use the context of the most recent caller.
		appPreferenceManager = new AppPreferenceManager(context);
		userRole = appPreferenceManager.getUserRole();
		SocketHelper.context = context;
		if (chatHelper == null)
			chatHelper = new SocketHelper();

		return chatHelper;
	}

	public void initSocketHelper() {
		if (!isConnected()) {
			connectChatService(errorListener);
		}
	}

	private void checkChatServiceConnected() {
		// Starts the timer only once until onConnect or onDisconnect clears isStarted; cancelling
		// before starting restarts the countdown from the beginning.
		if (socketCountDownTimer != null && !isStarted) {
			isStarted = true;
			socketCountDownTimer.cancel();
			socketCountDownTimer.start();

		}

	}

	private void connectChatService(ErrorListener errorListener) {
		// Without a network the method returns at once and leaves the existing client and the
		// timer untouched.
		if (NetworkUtils.getInstance().isNetworkAvailable(context)) {
			if (!userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
				// The stored session key travels as a Cookie header in the handshake.
				List<BasicNameValuePair> extraHeaders = Arrays.asList(new BasicNameValuePair("Cookie", "session=" + appPreferenceManager.getSessionKey()));

				// Closes the previous connection before a new client replaces it; the timer relies
				// on this because it calls here on every tick.
				if (webSocketClient != null) {
					webSocketClient.disconnect();
				}
				// The new client reports to chatHelper, the shared instance, not to whichever
				// object made this call.
				webSocketClient = new WebSocketClient(URI.create(com.talleren.networking.AbstractApiModel.WEB_SOCKET_URL), chatHelper, extraHeaders);
				setWebSocketClient(webSocketClient);
				// Exceptions from connect are ignored here; the rest of the class reacts to the
				// connection result through onConnect, onDisconnect and onError.
				try {
					getWebSocketClient().connect();
				} catch (Exception e) {

				}
			}
		} else
			return;

	}

	@Override
	public void onConnect() {

		Logger.debug("Chat connected");

		// Stops the retry loop and clears isStarted so a later failure can start it again, then
		// registers the user on the new connection.
		socketCountDownTimer.cancel();
		isStarted = false;
		setConnected(true);
		registerUserToChatService();

	}

	/**
	 * Disconnect the com.talleren.socket.
	 */

	public void dissconnectSocket() {
		// The timer is cancelled first so that a pending tick cannot reconnect right after the
		// socket is closed.
		if (socketCountDownTimer != null) {
			socketCountDownTimer.cancel();
		}
		if (getWebSocketClient() != null) {
			getWebSocketClient().disconnect();
		}
	}

	/**
	 * this method is used to register userId to chat server
	 */

	public void registerUserToChatService() {
		if (appPreferenceManager == null) {
			Logger.debug("Apppreferece manage is null");

		}

		userId = appPreferenceManager.getUserId();

		String deviceToken = GcmUtils.getInstance(context).getRegIdFromPref();

		String sessionKey = appPreferenceManager.getSessionKey();
		// Combines the user id, the stored device registration id and the session key into the
		// backtick-separated REG message.
		String registerMessage = createRegisterUserMessage(userId, deviceToken, sessionKey);
		SocketMessage chatMessage = new SocketMessage(registerMessage);

		// the register message carries the session key, so only the user id is logged
		Logger.debug("Chat Message---> REG for user " + userId);

		// Requires a client set by connectChatService; this normally runs from onConnect, once the
		// socket is open.
		getWebSocketClient().send(chatMessage.toString());

	}

	/**
	 * This method is used to receive messages from server.
	 * 
	 * @param messageString
	 */

	@Override
	public void onMessage(String messageString) {

		Logger.debug("Web com.talleren.socket-->" + messageString);

		// Only an exact SRE, compared without regard to case, marks the user as registered and
		// broadcasts SOCKET_STATUS true; every other message falls through to the chain below,
		// where only the first matching branch runs.
		if (messageString.equalsIgnoreCase(REGISTERED)) {

			setRegistedred(true);
			Logger.debug(messageString);
			Intent intent = new Intent();
			intent.setAction("com.talleren.driver.SocketStatusBroadcast");
			intent.setPackage(context.getPackageName());
			intent.putExtra(SOCKET_STATUS, true);
			context.sendBroadcast(intent);

		} else {
			Log.d("Socket Message", messageString);
			if (messageString.startsWith(CANCLE_JOB)) {
				// For "CGB_123", split gives ["CGB", "123"], so 123 is stored as the tour id
				// before the cancel is reported; a CGB message without an underscore is ignored.
				if (messageString.contains("_")) {
					String[] messages = messageString.split("_");
					String tourId = messages.length > 1 ? messages[1] : "";
					if (!TextUtils.isEmpty(tourId)) {
						appPreferenceManager.setTourId(tourId);
					}
					sendCancelJobByPassengerNotification();

				}
			}
			else if (messageString.startsWith(NEW_JOB)) {

				// A bare NGB carries no job and is ignored; with a payload, the receipt time is
				// stored and the job is passed on.
				if (!messageString.equalsIgnoreCase(NEW_JOB)) {
					AppPreferenceManager appPreferenceManager = new AppPreferenceManager(context);
					appPreferenceManager.setNewJobTime(System.currentTimeMillis());
					sendNewJobNotification(messageString);

				}

			}

			else if (messageString.startsWith(CLOSED)) {

				// The server closing the session disconnects the socket, wipes all stored
				// preferences and stops the LocationTracker service.
				dissconnectSocket();
				appPreferenceManager.clearAllData();
				Intent intent = new Intent(context.getApplicationContext(), LocationTracker.class);
				context.stopService(intent);
			}

			else if (messageString.startsWith(PASSENGER_CURRENT_BOOKING)) {

				// Forwarded only when the role is neither driver nor empty.
				if (!appPreferenceManager.getUserRole().equalsIgnoreCase("driver") && !appPreferenceManager.getUserRole().equalsIgnoreCase("")) {
					Intent intent = new Intent();
					intent.setAction("com.talleren.driver.PassengerCurrentBookingBrodcast");
					intent.setPackage(context.getPackageName());

					// For "PCB,{...}" the extra carries "{...}"; replace removes every "PCB," in
					// the text, not just the leading one.
					intent.putExtra("PASSENGER_CURRENT_BOOKING_JSON", messageString.replace("PCB,", ""));

					context.sendBroadcast(intent);
				}

			}

			else if (messageString.contains(QUEUE_JOB)) {

				// QNEW anywhere in the message tells the open screen to refresh its queued jobs.
				sendToAdvanceJobs();
			}

			else if (messageString.contains(SEP)) {
				// SEP anywhere in the message ends the session through the activity last passed to
				// setActivity.
				CommonUtils.getInstance().sessionExpired(activity);

			}
			else if (messageString.startsWith(RIDE_LATER_JOB)) {

				sendNewRideLaterJobNotification();
			}

			// cancel job by driver notification for the customer
			else if (messageString.startsWith(CANCEL_BY_DRIVER)) {

				sendCancelJobByDriverNotification();

			}

		}

	}

	private void sendToAdvanceJobs() {
		Intent intent = new Intent();
		intent.setAction("com.talleren.driver.QUEUE_JOB_BROADCAST");
		intent.setPackage(context.getPackageName());
		// The boolean extra uses the action name as its key and is always false.
		intent.putExtra("com.talleren.driver.QUEUE_JOB_BROADCAST", false);
		context.sendBroadcast(intent);

	}

	private String createRegisterUserMessage(String userId, String clientId, String sessionKey) {
		// For user 42, token abc and session s1 the message is "REG`42`abc`s1".
		String MESSAGE = "REG" + "`" + userId + "`" + clientId + "`" + sessionKey;
		return MESSAGE;
	}

	@Override
	public void onMessage(byte[] data) {

		// Binary frames are only logged; toString on the array prints its identity, not its
		// contents.
		Logger.debug("New Message Recieved-->" + data.toString());

	}

	@Override
	public void onDisconnect(int code, String reason) {
		Logger.debug("Chat disconnected--->" + code + ":" + reason);
		// Resets the connection flags and stops any running countdown, so isStarted is false
		// before the decision to retry.
		setConnected(false);
		setRegistedred(false);
		socketCountDownTimer.cancel();
		isStarted = false;
		// Only a disconnect reported with code 0 restarts the reconnect timer; any other code
		// leaves it stopped.
		if (code == 0) {
			checkChatServiceConnected();
		}
		// Screens learn of the disconnect through SOCKET_STATUS false, whatever the code.
		Intent intent = new Intent();
		intent.setAction("com.talleren.driver.SocketStatusBroadcast");
		intent.setPackage(context.getPackageName());
		intent.putExtra(SOCKET_STATUS, false);
		context.sendBroadcast(intent);

	}

	/**
	 * Marks the socket as disconnected and starts the reconnect timer.
	 */

	@Override
	public void onError(Exception error) {

		Logger.debug("exeception-->" + error.getMessage());
		setConnected(false);
		setRegistedred(false);
		// The timer is not cancelled here, so if a retry loop is already running it simply
		// continues.
		checkChatServiceConnected();

	}

	/**
	 * Drives reconnection: each tick either stops the loop or makes another connection attempt.
	 */
	private class SocketCountDownTimer extends CountDownTimer {

		public SocketCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// The loop ends once the socket is connected, when no session key is stored, or for
			// operator and business owner roles; otherwise every ten seconds connectChatService
			// replaces the current client with a new attempt.
			if (isConnected() || appPreferenceManager.getSessionKey() == null || appPreferenceManager.getSessionKey().equals("")

			|| userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
				socketCountDownTimer.cancel();
			} else {
				try {

					connectChatService(errorListener);
				} catch (Exception e) {

				}

			}
		}

		@Override
		public void onFinish() {

		}
	}

	private void sendNewJobNotification(String tourModel) {
		// Closes any open alert dialog before the new job is shown.
		AlertDialogMessage.cancelPreviousAlertDialog();
		// Only the first new job while the app is paused gets a notification; once the sound flag
		// is set, later jobs go to the broadcast branch even while paused.
		if (ApplicationController.IS_PAUSED && !ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED) {

			// mark the notification sound as played
			ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED = true;

			increaseNotificationVolume();
			// driver application is minimized
			// show new job notification
			String msg = context.getString(R.string.hi) + " " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName() + ","
					+ "\n" + context.getString(R.string.new_job_dialog_notification_msg);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, DriverMenuActivity.class);
			notificationIntent.putExtra("NEW_JOB_NOTIFICATION", true);
			// The activity receives the job payload with its "NGB," prefix removed, the same as
			// the broadcast below.
			notificationIntent.putExtra("TOUR_MODEL", tourModel.replace("NGB,", ""));
			// Request code 0 with FLAG_UPDATE_CURRENT means a pending intent still waiting for
			// DriverMenuActivity gets the newest extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(GcmIntentService.getNotificationIcon())
					.setPriority(Notification.PRIORITY_MAX).setContentTitle(context.getResources().getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

			mBuilder.setColor(context.getResources().getColor(R.color.theme_red));
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165184"));
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} else {
			// driver application is opened
			// show new job alert dialog
			Intent intent = new Intent();
			intent.setAction("com.talleren.driver.NewJobBroadCast");
			intent.setPackage(context.getPackageName());
			intent.putExtra("TOUR_MODEL", tourModel.replace("NGB,", ""));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Send job notification by passenger
	 */
	private void sendCancelJobByPassengerNotification() {
		AlertDialogMessage.cancelPreviousAlertDialog();
		// Uses its own sound-played flag, separate from the one for new jobs, so each kind of
		// event notifies once while paused.
		if (ApplicationController.IS_PAUSED && !ApplicationController.IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED) {

			// mark the notification sound as played
			ApplicationController.IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED = true;

			increaseNotificationVolume();
			// driver application is minimized
			// show cancel job notification
			String msg = context.getString(R.string.hi) + " " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName() + ","
					+ "\n" + context.getString(R.string.cancel_job_dialog_notification_msg);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, DriverMenuActivity.class);
			notificationIntent.putExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP", true);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(GcmIntentService.getNotificationIcon())
					.setPriority(Notification.PRIORITY_MAX).setContentTitle(context.getResources().getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

			mBuilder.setContentIntent(contentIntent);
			mBuilder.setColor(context.getResources().getColor(R.color.theme_red));
			mBuilder.setAutoCancel(true);
			// A current language code of "en", trimmed and compared without regard to case, picks
			// one sound; any other code, or none, picks the other.
			if (CommonUtils.getCurrentLanguageCode() != null && CommonUtils.getCurrentLanguageCode().trim().equalsIgnoreCase("en")) {
				mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165186"));
			}

			else {
				mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165187"));

			}
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} else {
			// driver application is opened
			// notify the open screen about the cancelled job
			Intent intent = new Intent();
			// No extras are sent; the tour id was already stored by onMessage when the server
			// provided one.
			intent.setAction("com.talleren.driver.CancelJobBroadcast");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * This method handles the new ride later job notification
	 */
	private void sendNewRideLaterJobNotification() {
		AlertDialogMessage.cancelPreviousAlertDialog();
		// Unlike new jobs, there is no sound-played flag here, so every ride-later job posts a
		// notification while paused, with no custom sound.
		if (ApplicationController.IS_PAUSED) {

			increaseNotificationVolume();
			// driver application is minimized
			// show new ride later job notification
			String msg = context.getResources().getString(R.string.hi) + " " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName()
					+ "," + "\n" + context.getString(R.string.new_job_dialog_notification_msg);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, DriverMenuActivity.class);
			notificationIntent.putExtra("NEW_RIDE_LATER_JOB_NOTIFICATION", true);
			// Carries the broadcast action name as a false boolean extra, matching the extra sent
			// in the foreground branch.
			notificationIntent.putExtra("com.talleren.driver.AdvanceBookingBroadcast", false);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(GcmIntentService.getNotificationIcon())
					.setPriority(Notification.PRIORITY_MAX).setContentTitle(context.getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

			mBuilder.setColor(context.getResources().getColor(R.color.theme_red));
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} else {
			// driver application is opened
			// notify the open screen about the advance booking
			Intent intent = new Intent();
			intent.setAction("com.talleren.driver.AdvanceBookingBroadcast");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.talleren.driver.AdvanceBookingBroadcast", false);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * This method increases the volume to the maximum level while playing the notification
	 */
	public void increaseNotificationVolume() {
		// Raises the notification stream to its maximum; flags of 0 ask AudioManager to show no
		// volume UI.
		if (context != null) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
		}
	}

	/**
	 * This method handles the cancel job by driver customer end notification
	 */
	private void sendCancelJobByDriverNotification() {
		AlertDialogMessage.cancelPreviousAlertDialog();
		// On the passenger side the volume is left unchanged; the notification opens the booking
		// history in PassengerMenuActivity.
		if (ApplicationController.IS_PAUSED) {
			String msg = context.getString(R.string.hi) + " " + appPreferenceManager.getFirstName() + " " + appPreferenceManager.getLastName() + "," + "\n"
					+ context.getString(R.string.msg_no_driver_found);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, PassengerMenuActivity.class);
			notificationIntent.putExtra("MY_BOOKING_HISTORY", true);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(GcmIntentService.getNotificationIcon())
					.setPriority(Notification.PRIORITY_MAX).setContentTitle(context.getResources().getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

			mBuilder.setContentIntent(contentIntent);
			mBuilder.setColor(context.getResources().getColor(R.color.theme_red));
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} else {
			// The flag is cleared before the open screen is told about the driver's cancellation.
			ApplicationController.IS_TRIP_CANCEL_BY_DRIVER = false;
			Intent notificationIntent = new Intent();
			notificationIntent.setAction("com.talleren.driver.CancelByDriverBroadcast");
			notificationIntent.setPackage(context.getPackageName());
			context.sendBroadcast(notificationIntent);
		}
	}

	/**
	 * This method handles the change pickup destination notification
	 */
	private void sendChangePickupDestinationNotification(String tourModel) {
		AlertDialogMessage.cancelPreviousAlertDialog();
		// While paused, the change is only parsed so that a non-empty tour id can be stored; no
		// notification is posted.
		if (ApplicationController.IS_PAUSED) {
			ChangePickupDestinationResponseModel changePickupDestinationResponseModel = new ResponseParser(context)
					.getChangePickupDestinationResponseModel(tourModel);
			if (!TextUtils.isEmpty(changePickupDestinationResponseModel.getTourId())) {
				appPreferenceManager.setTourId(changePickupDestinationResponseModel.getTourId());
			}
		} else {
			Intent intent = new Intent();
			// The open screen receives the raw payload exactly as passed in.
			intent.putExtra("TOUR_MODEL", tourModel);
			intent.setAction("com.talleren.driver.ChangePickupDestinationBroadcast");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);

		}
	}

}
