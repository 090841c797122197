/*
 * Handles incoming GCM intents that a wakeful receiver delivers. onHandleIntent sorts each intent
 * by message type and turns it into a status-bar notification through sendNotification. For
 * ordinary messages it also stores a badge count and broadcasts it. sendNotification picks the
 * target menu activity from the stored user role, picks the sound from the message's "type" extra,
 * and posts only while a session key exists. Static flags in ApplicationController (IS_PAUSED and
 * the sound-played flags) decide whether a custom sound plays at full volume; this code sets those
 * flags but does not clear them.
 */
package com.talleren.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.networking.BadgeCountService;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake
 * lock for this service while the service does its work. When the service is
 * finished, it calls {@code completeWakefulIntent()} to release the wake
 * lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Fixed IDs mean a new driver notification replaces the previous driver one instead of
     * stacking, and passenger notifications use their own separate slot.
     */
    public static final int DRIVER_NOTIFICATION_ID = 1597;
    public static final int PASSENGER_NOTIFICATION_ID = 4567;

    NotificationCompat.Builder builder;

    public GcmIntentService() {
        // IntentService uses this string only as the name of its worker thread.
        super(GcmUtils.SENDER_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras post nothing, but they still fall through to the wake-lock
        // release below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Error and deleted notices pass an empty type, so sendNotification gives them the
                // default sound, vibration and lights.
                sendNotification(getApplicationContext().getResources().getString(R.string.send_error) + extras.toString(), "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(getApplicationContext().getResources().getString(R.string.deleted_message) + extras.toString(), "");

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.

                String msgStr = extras.getString("message", "");
                // Bundle.getString returns null when the key is absent, so type can end up null;
                // sendNotification tests it with TextUtils.isEmpty, which treats null and ""
                // alike.
                String type = "";
                try {
                    type = extras.getString("type");
                } catch (Exception e) {

                }
                sendNotification(msgStr, type);

                // If "badgeCount" is missing or not numeric, parseInt throws and the catch skips
                // both the stored count and the broadcast. The notification has already been
                // posted by then.
                try {

                    Intent intentBadge = new Intent();
                    int bagdecount = Integer.parseInt(extras.getString("badgeCount"));

                    intentBadge.setAction("com.talleren.driver.BadgeCountBroadcast");
                    intentBadge.putExtra("badge_count", bagdecount);

					/* set bagde count of notification */

                    AppPreferenceManager preferenceManager = new AppPreferenceManager(this);
                    // The stored count and the broadcast extra carry the same parsed value, for
                    // example "3" becomes 3 in both places.
                    preferenceManager.setNotificationCount(bagdecount);

                    sendBroadcast(intentBadge);
                } catch (Exception ex) {

                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String type) {

        // BadgeCountService is started for every notification, including the error and deleted
        // notices.
        Intent intentBadge = new Intent(this, BadgeCountService.class);
        startService(intentBadge);

        // The manager is kept in a field that is declared further down. It is assigned here before
        // any notify call below uses it.
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        AppPreferenceManager preferenceManager = new AppPreferenceManager(getApplicationContext());
        String userType = preferenceManager.getUserRole();
        // Detection is a plain substring match on the message text. Such a message fires the
        // credit-update broadcast for either role.
        if (msg.contains("your current credits")) {

            Intent intent = new Intent();

            intent.setAction("com.talleren.driver.CreditUpdateBrodcast");

            sendBroadcast(intent);
        }
        Intent intent = new Intent();
        if (userType
                .equalsIgnoreCase("passenger")) {
            intent.setClass(getApplicationContext(),
                    PassengerMenuActivity.class);

            // For passengers a credit message opens the menu with the credit-update flag set
            // instead of the notification-list flag.
            if (msg.contains("your current credits")) {

                intent.putExtra("com.talleren.driver.CreditUpdateBrodcast", true);

            } else {
                intent.putExtra("IS_TO_NOTIFICATION", true);
            }
        } else if (userType.equalsIgnoreCase("driver")) {

            intent.setClass(getApplicationContext(), DriverMenuActivity.class);
            intent.putExtra("IS_TO_NOTIFICATION", true);

        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(

                getApplicationContext())
                .setSmallIcon(getNotificationIcon())
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(
                        ApplicationController.context
                                .getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        // Read before the cancel branch below sets the flag: a cancel notification shows only while
        // the app is paused and no cancel alert has come since it was last resumed.
        boolean firstCancelWhilePaused = ApplicationController.IS_PAUSED
                && !ApplicationController.IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED;
        // The three known types each overwrite IS_TO_NOTIFICATION with false. putExtra replaces
        // the value stored under the same key. Any other type, or no type, gets the system default
        // sound, vibration and lights.
        if (!TextUtils.isEmpty(type)) {

            if (type.equalsIgnoreCase("auto_accept")) {

                // auto_accept and new_job share one flag. While the app stays paused, only the
                // first alert of either kind plays the custom sound at full volume. Later alerts
                // of these types get neither a custom sound nor the defaults.
                if (ApplicationController.IS_PAUSED && !ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED) {
                    increaseNotificationVolume();
                    ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED = true;
                    mBuilder.setSound(Uri.parse("android.resource://"
                            + ApplicationController.context.getPackageName() + "/"
                            + R.raw.new_notification));

                }
                intent.putExtra("IS_TO_NOTIFICATION", false);

            } else if (type.equalsIgnoreCase("new_job")) {

                if (ApplicationController.IS_PAUSED && !ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED) {
                    increaseNotificationVolume();
                    ApplicationController.IS_NEW_JOB_NOTIFICATION_SOUND_PLAYED = true;
                    mBuilder.setSound(Uri.parse("android.resource://"
                            + ApplicationController.context.getPackageName() + "/"
                            + R.raw.new_notification));
                }
                intent.putExtra("IS_TO_NOTIFICATION", false);

            } else if (type.equalsIgnoreCase("cancel_by_passenger")) {

                // The language code picks the sound file: "en" (after trimming, ignoring case)
                // uses one file, and every other code uses the other.
                if (ApplicationController.IS_PAUSED
                        && !ApplicationController.IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED) {

					/* set true once notification is play */
                    ApplicationController.IS_PASSENGER_CANCEL_NOTIFICATION_SOUND_PLAYED = true;
                    increaseNotificationVolume();
                    if (CommonUtils.getCurrentLanguageCode() != null
                            && CommonUtils.getCurrentLanguageCode().trim().equalsIgnoreCase("en")) {
                        mBuilder.setSound(Uri.parse("android.resource://"
                                + ApplicationController.context.getPackageName() + "/"
                                + R.raw.driver_notification));
                    } else
                        mBuilder.setSound(Uri.parse("android.resource://"
                                + ApplicationController.context.getPackageName() + "/"
                                + R.raw.notification_ar));

                }

                intent.putExtra("IS_TO_NOTIFICATION", false);
                intent.putExtra("CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP", true);

            } else {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // CLEAR_TOP removes activities above an existing instance of the target, so tapping the
        // notification returns to that menu screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 plus FLAG_UPDATE_CURRENT means a matching pending intent that already
        // exists is reused, with its extras replaced by this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setColor(getResources().getColor(R.color.theme_red));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        String sesssionKey = new AppPreferenceManager(
                getApplicationContext()).getSessionKey();
        // Without a session key nothing is posted, although the broadcasts and the
        // BadgeCountService start above have already happened.
        if (sesssionKey != null && !sesssionKey.equals("")) {
            if (userType
                    .equalsIgnoreCase("passenger")) {
                mNotificationManager.notify(PASSENGER_NOTIFICATION_ID, mBuilder.build());
            } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("cancel_by_passenger")) {
                // Drivers see a passenger cancel only for the first one while paused. Passengers
                // are not filtered this way.
                if (firstCancelWhilePaused)
                    mNotificationManager.notify(DRIVER_NOTIFICATION_ID, mBuilder.build());
            } else {
                mNotificationManager.notify(DRIVER_NOTIFICATION_ID, mBuilder.build());
            }
        }

    }

    private NotificationManager mNotificationManager;

    /**
     * On Lollipop and later the first drawable of the chosen pair is used; earlier releases get
     * the launcher-style icon.
     */
    public static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        if ("6".equalsIgnoreCase("5")) {
            return useWhiteIcon ? R.drawable.icon_notification_gcm_white : R.drawable.ic_launcher;
        } else {
            return useWhiteIcon ? R.drawable.ic_driver_notification : R.drawable.ic_launcher_driver;
        }

    }

    /**
     * Sets the notification stream to its maximum with flags 0, so no volume UI is shown. The
     * earlier volume is not restored afterwards.
     */
    public void increaseNotificationVolume() {
        if (ApplicationController.context != null) {
            AudioManager audioManager = (AudioManager) ApplicationController.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        }
    }


}
