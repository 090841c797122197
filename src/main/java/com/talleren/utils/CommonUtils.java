/*
 * Gathers app-wide helpers: building an error JSON string, converting units and distances,
 * rounding fares, formatting phone and social security numbers digit by digit, returning to the
 * login screen, measuring views, looping an alert sound, and formatting numbers with a fixed
 * separator. Most helpers are static and keep no state. The instance methods are reached through
 * getInstance. The only shared state is the MediaPlayer held by that single instance, so playAlert
 * and stopMediaPlayer must be called on the same object for the sound to stop.
 */
package com.talleren.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.LoginActivity;
import com.talleren.model.MessageModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;

public class CommonUtils {

    /**
     * Created lazily by getInstance; it holds the single shared copy and, with it, the one
     * MediaPlayer.
     */
    private static CommonUtils instance = null;
    /**
     * Non-null from the setup in playAlert until stopMediaPlayer releases it; while it is set,
     * playAlert creates no second player.
     */
    private MediaPlayer mPlayer;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    /**
     * Wraps one message in a MessageModel of type ERROR, as a one-element messages array, and
     * serializes it with Gson.
     */
    public String getErrorJson(String msg) {
        Gson gson = new Gson();
        MessageModel errorModel = new MessageModel();
        String[] messages = {msg};
        errorModel.setType("ERROR");
        errorModel.setMessages(messages);
        return gson.toJson(errorModel);
    }

    /**
     * Converts density-independent pixels to physical pixels using the display metrics of the
     * context; on a display with density 2.0, 16 dp gives 32 px.
     */
    public static float dpTopx(float dp, Context context) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Computes the great-circle distance with the haversine formula: a is the squared half-chord
     * between the points, c is the angular distance in radians, and the arc length in miles is
     * then scaled to meters.
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75; // miles
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;

        // Meters per mile, rounded. For example, points 1 degree of latitude apart give about
        // 69.09 miles, which is returned as roughly 111,170 meters.
        double meterConversion = 1609;
        return (dist * meterConversion);
    }

    /**
     * Categories paired with fixed int codes 0 to 7, in declaration order, readable through
     * getValue.
     */
    public enum LesBonPlansTypes {

        AROUND_ME(0),
        EVENTS(1),
        SHOPPING_CENTERS(2),
        RESTAURANTS(3),
        BARS(4),
        LOUNGES(5),
        HOTELS(6),
        PHARMACIES(7);

        // The value of each enum item
        private int value;

        // Constructor
        private LesBonPlansTypes(int value) {
            this.value = value;
        }

        // Getter
        public final int getValue() {
            return this.value;
        }
    }

    /**
     * Drops the fraction, then rounds up to the next multiple of 10: 47.8 becomes 47, the residue
     * is 7, and the result is 50, while 40.9 becomes 40 and stays 40. A null amount turns into the
     * text "null", fails to parse, is logged, and the method returns 0.
     */
    public int getRoundOffValue(Double amount) {
        int finalAmount = 0;
        try {
            Double amountTemp = Double.parseDouble(String.valueOf(amount));
            int totalFare = amountTemp.intValue();
            int residue = totalFare % 10;
            if (residue == 0) {
                finalAmount = totalFare;
            } else {
                finalAmount = totalFare - residue + 10;
            }
        } catch (Exception e) {
            Logger.log("Error" + e.getMessage(), 3);
        }
        return finalAmount;
    }

    /**
     * This method is used to format the Phone number
     */

    public static String formatPhoneNumber(String phoneNumberRaw) {


        // Builds the display form from the raw length: 0 gives "", 1 or 2 digits get a leading
        // "(", 3 gives "(123", 4 or 5 give "(123)-45", 6 gives "(123)-456", and 7 or more give
        // "(123)-456-7890". The greater-than-6 test must stay ahead of the greater-than-3 test, or
        // a 10-digit number would come out as "(123)-4567890".
        String phoneRawString = phoneNumberRaw;
        String phoneFormattedString = null;

        if (phoneNumberRaw.length() == 6) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0})-{1}");
            String[] phoneNumArr = {phoneRawString.substring(0, 3), phoneRawString.substring(3, 6)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);

        } else if (phoneNumberRaw.length() > 6) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0})-{1}-{2}");
            String[] phoneNumArr = {phoneRawString.substring(0, 3), phoneRawString.substring(3, 6), phoneRawString.substring(6)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() == 3) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0}");
            String[] phoneNumArr = {phoneRawString.substring(0, 3)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() > 3) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0})-{1}");
            String[] phoneNumArr = {phoneRawString.substring(0, 3), phoneRawString.substring(3)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() == 1) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0}");
            String[] phoneNumArr = {phoneRawString.substring(0)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() > 1) {
            MessageFormat phoneMsgFmt = new MessageFormat("({0}");
            String[] phoneNumArr = {phoneRawString.substring(0)};
            phoneFormattedString = phoneMsgFmt.format(phoneNumArr);
        } else if (phoneNumberRaw.length() == 0) {
            phoneFormattedString = "";
        }


        return phoneFormattedString;
    }

    public static String formatSocialSecurityNumber(String socialSecurityNumberRaw) {


        // Uses the same length-driven scheme with 3-2-rest grouping: 1 to 3 characters are
        // returned unchanged, 4 gives "123-4", 5 gives "123-45", 6 or more give "123-45-6789", and
        // 0 gives "".
        String socialNoRawString = socialSecurityNumberRaw;
        String socialNoFormattedString = null;

        if (socialSecurityNumberRaw.length() == 5) {
            MessageFormat socialNoFmt = new MessageFormat("{0}-{1}");
            String[] phoneNumArr = {socialNoRawString.substring(0, 3), socialNoRawString.substring(3, 5)};
            socialNoFormattedString = socialNoFmt.format(phoneNumArr);

        } else if (socialSecurityNumberRaw.length() > 5) {
            MessageFormat socialNoFmt = new MessageFormat("{0}-{1}-{2}");
            String[] phoneNumArr = {socialNoRawString.substring(0, 3), socialNoRawString.substring(3, 5), socialNoRawString.substring(5)};
            socialNoFormattedString = socialNoFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() == 3) {
            MessageFormat socialNoFmt = new MessageFormat("{0}");
            String[] phoneNumArr = {socialNoRawString.substring(0, 3)};
            socialNoFormattedString = socialNoFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() > 3) {
            MessageFormat socialNoFmt = new MessageFormat("{0}-{1}");
            String[] phoneNumArr = {socialNoRawString.substring(0, 3), socialNoRawString.substring(3)};
            socialNoFormattedString = socialNoFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() == 1) {
            MessageFormat socialNoFmt = new MessageFormat("{0}");
            String[] phoneNumArr = {socialNoRawString.substring(0)};
            socialNoFormattedString = socialNoFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() > 1) {
            MessageFormat socialNoFmt = new MessageFormat("{0}");
            String[] phoneNumArr = {socialNoRawString.substring(0)};
            socialNoFormattedString = socialNoFmt.format(phoneNumArr);
        } else if (socialSecurityNumberRaw.length() == 0) {
            socialNoFormattedString = "";
        }


        return socialNoFormattedString;
    }

    /**
     * Calls clearAllData on the stored preferences, then opens LoginActivity in a new task; the
     * calling activity is not finished here.
     */
    public void sessionExpired(Activity activity) {
        AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
        appPreferenceManager.clearAllData();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Returns the height the text needs when its width is capped at the full screen width and its
     * height is unconstrained; as a side effect, the measure call also updates the view's own
     * measured size.
     */
    public static int getTextViewHeight(TextView t) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth(t.getContext()), View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        t.measure(widthMeasureSpec, heightMeasureSpec);
        return t.getMeasuredHeight();
    }

    /**
     * Returns the width, in pixels, of the window manager's default display.
     */
    public static int screenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        return display.getWidth();
    }

    /**
     * Raises the music stream to its maximum volume, then, only if no player exists, loads
     * beep.wav from assets and starts it looping once asynchronous preparation completes. The
     * sound keeps playing until stopMediaPlayer is called. A second call while it plays raises the
     * volume again but starts nothing new. Failures are only logged.
     */
    public void playAlert(Activity activity) {

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        try {

            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AssetFileDescriptor descriptor = activity.getAssets().openFd("beep.wav");
                mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                mPlayer.prepareAsync();

                // Playback has to wait for this callback, because prepareAsync returns before the
                // player is ready to start.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.setVolume(1.0f, 1.0f);
                        mPlayer.setLooping(true);
                        mPlayer.start();
                    }
                });
            }
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
    }

    /**
     * stop can throw if the player never reached a prepared or started state. That exception is
     * ignored so that release and the reset to null still run, letting the next playAlert build a
     * fresh player.
     */
    public void stopMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (Exception e) {

            } finally {
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Returns the language part of the default locale, such as "en".
     */
    public static String getCurrentLanguageCode() {

        String languageCode = Locale.getDefault().getLanguage();

        return languageCode;
    }

    /**
     * Formats with at most two decimals and no trailing zeros, always using '.' whatever the
     * device locale: 3.14159 gives "3.14", 2.50 gives "2.5", and 7.0 gives "7". No grouping
     * separator is added.
     */
    public static String formatFigureToTwoPlaces(double value) {


        Locale locale  = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("#.##", otherSymbols);
        String output = myFormatter.format(value);

        return output;
    }

    /**
     * Works like the two-place form but keeps one decimal: 2.36 gives "2.4".
     */
    public static String formatFigureToSingleDecimal(double value) {


        Locale locale  = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("#.#", otherSymbols);
        String output = myFormatter.format(value);

        return output;
    }

    /**
     * Rounds to one decimal by formatting and then parsing back. The fixed '.' separator is what
     * lets Double.parseDouble read the text, which a comma-decimal locale would otherwise break.
     */
    public static double getSingleDecimal(double value) {

        Locale locale  = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("#.#", otherSymbols);
        String output = myFormatter.format(value);
        return  Double.parseDouble(output);

    }

}
