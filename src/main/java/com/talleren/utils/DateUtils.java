/*
 * Converts between Date objects, epoch milliseconds and text, and turns elapsed milliseconds into
 * readable durations and "time ago" labels. The Date-returning parsers build or take a
 * SimpleDateFormat, set a zone when one is given, and return null after logging a parse error. The
 * formatters that take a caller's SimpleDateFormat change that object's time zone before using it.
 * The duration helpers split milliseconds by integer division, so fractions of a second are
 * dropped.
 */
package com.talleren.utils;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.talleren.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

    private static DateUtils instance = null;
    /**
     * The pattern used by dateFromUTCString. It is public and not final, so a change made by any
     * caller affects later parses on the shared instance.
     */
    public String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    public static DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    public Date dateFromUTCLong(long time) {
        return null;
    }

    /**
     * Reads the text as UTC wall-clock time, so "1983-02-11 11:11:11" is that instant in UTC
     * whatever the device zone; returns null when the text does not match the pattern.
     */
    public Date dateFromUTCString(String dateStr) {

        Date date = null;

        SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.debug("Parsing Faied : " + e);
        }
        return date;
    }

    /**
     * Uses the given format as it is, including whatever time zone it carries; returns null on a
     * parse error.
     */
    public Date dateFromString(String dateStr, SimpleDateFormat dateFormat) {

        Date date = null;

        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.debug("Parsing Faied : " + e);
        }
        return date;
    }

    /**
     * An unrecognized zone ID makes TimeZone.getTimeZone fall back to GMT instead of failing.
     */
    public Date dateFromString(String dateStr, String dateFormatStr, String timezone) {
        SimpleDateFormat format = getDateFormatFromString(dateFormatStr);
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        return dateFromString(dateStr, format);
    }

    /**
     * Sets the zone on the passed format itself, so the caller's format keeps that zone for later
     * calls.
     */
    public String fromDate(Date date, String timezone, SimpleDateFormat dateFormat) {
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        return dateFormat.format(date);
    }

    /**
     * Works like fromDate with the device's default zone, and it also changes the caller's format.
     */
    public String dateWithClientTimezone(Date date, SimpleDateFormat dateFormat) {
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(date);
    }

    public SimpleDateFormat getDateFormatFromString(String dateFormatStr) {
        return new SimpleDateFormat(dateFormatStr);
    }

    /**
     * Formats the instant in the device's default zone and locale with the given pattern.
     */
    public String getDateFromLong(long milliseconds, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Parses a day/month/year date as midnight in the default zone and returns its epoch
     * milliseconds, or 0 if the text does not parse.
     */
    public long getDateFromDateString(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        System.out.println(date.getTime());
        Logger.debug(date.getTime() + "");
        return date.getTime();
    }


    /**
     * Labels how long ago a timestamp was, stepping through seconds, minutes, hours, days, weeks
     * and 30-day months by integer division; a time at or after now gives "Just Now". Traces: a
     * 90-second gap gives "1 minute ago", 10 days gives "1 Week ago", 45 days gives "1 month, 15
     * days ago", and 100 days gives "3 month, 10 day ago".
     */
    public String getTimeDifference(Long timeInMillis) {


        String s = "";
        Calendar c = Calendar.getInstance();
        Long currentTimeInMillis = c.getTimeInMillis();
        Long differenceInMillis = (currentTimeInMillis - timeInMillis);
        if (differenceInMillis <= 0) {
            s = "Just Now";
        } else {
            Long differenceInSecond = (differenceInMillis / 1000);
            if (differenceInSecond < 60) {
                s = differenceInSecond + " seconds ago";
            } else {
                Long differenceInMinute = differenceInSecond / 60;
                if (differenceInMinute < 60) {
                    if (differenceInMinute == 1) {
                        s = "1 minute ago";
                    } else {
                        s = differenceInMinute + " Minutes ago";
                    }
                } else {
                    Long differenceInHour = differenceInMinute / 60;
                    if (differenceInHour < 24) {
                        if (differenceInHour == 1) {
                            s = "1 Hour ago";
                        } else {
                            s = differenceInHour + " Hours ago";
                        }

                    } else {
                        long differenceInDays = differenceInHour / 24;
                        if (differenceInDays < 7) {
                            if (differenceInDays == 1) {
                                s = "1 Day ago";
                            } else {
                                s = differenceInDays + " Days ago";
                            }

                        } else if (differenceInDays < 28) {
                            if (differenceInDays / 7 == 1) {
                                s = differenceInDays / 7 + " Week ago";
                            } else {
                                s = differenceInDays / 7 + " Weeks ago";
                            }

                        } else if (differenceInDays < 30) {

                            // Days 28 and 29 fall between the week range and the month ranges and
                            // are shown as one whole month.
                            s = "1 month ago";

                        } else if (differenceInDays < 60) {

                            s = "1 month, " + differenceInDays % 30 + " days ago";

                        } else if (differenceInDays < 360) {

                            s = differenceInDays / 30 + " month, " + differenceInDays % 30 + " day ago";

                        } else {
                            // Past 360 days the count stays in months, with no year unit: 400 days
                            // gives "13 month, 10 day ago".
                            long differenceInMonth = differenceInDays / 30;
                            s = differenceInMonth + " month, " + differenceInDays % 30 + " day ago";

                        }

                    }
                }
            }
        }

        return s;
    }

    /**
     * Splits elapsed time into hours, minutes and seconds, leaving out the larger units while they
     * are zero: 45000 ms gives "45sec", and 3725000 ms gives 62 minutes 5 seconds, which becomes
     * "1hr 2min 5sec".
     */
    public static String calculateTripDuration(long millis) {
        String duration = "";
        long seconds = millis / 1000;
        if (seconds < 60) {
            duration = seconds + "sec";
        } else {
            long minute = seconds / 60;
            long sec = seconds % 60;
            if (minute < 60) {
                duration = minute + "min" + " " + sec + "sec";
            } else if (minute > 59) {
                long hrs = minute / 60;
                minute %= 60;
                duration = hrs + "hr" + " " + minute + "min" + " " + sec + "sec";
            }
        }

        return duration;
    }

    /**
     * Returns the current local time on a 12-hour clock with the locale's AM/PM marker.
     */
    public String getCurrentTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("hh:mm a");
        date.setTimeZone(TimeZone.getDefault());
        String localTime = date.format(currentLocalTime);

        return localTime;
    }

    /**
     * Uses the same split as calculateTripDuration, but every field is shown, zero-padded to two
     * digits: 3725000 ms gives "01 : 02 : 05". Hours of 100 or more print with more than two
     * digits.
     */
    public static String calculateTripDurationForInvoice(long millis) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("00", otherSymbols);

        String displayHours = "00";
        String displayMinutes = "00";
        String displaySeconds = "00";

        long seconds = millis / 1000;
        if (seconds < 60) {

            displaySeconds = decimalFormat.format(seconds);

        } else {
            long minute = seconds / 60;
            seconds %= 60;
            if (minute < 60) {
                displaySeconds = decimalFormat.format(seconds);

                displayMinutes = decimalFormat.format(minute);
            } else if (minute > 59) {
                long hrs = minute / 60;
                minute %= 60;

                displaySeconds = decimalFormat.format(seconds);

                displayMinutes = decimalFormat.format(minute);

                displayHours = decimalFormat.format(hrs);
            }
        }

        String finalTime = displayHours + " : " + displayMinutes + " : " + displaySeconds;


        return finalTime;
    }

    /**
     * Turns a minute count held in text into localized hours and minutes: "125" gives 2 hours 5
     * minutes, "60" gives 1 hour, and "45" gives 45 minutes. Non-numeric text makes Long.parseLong
     * throw.
     */
    public static String calculateRentalDuration(String min, Activity activity) {

        String hoursInMinutes;

        long minutes = Long.parseLong(min);
        if (minutes > 59) {
            long hrs = minutes / 60;
            long minute = minutes % 60;
            // The first else pairs with the hrs test and the second with this minute test, so
            // whole hours take the branch that names no minutes.
            if (minute > 0)
                if(hrs > 1)
                    hoursInMinutes = hrs + " " + activity.getString(R.string.hours) + " " +  minute + " " + activity.getString(R.string.minutes);
                else
                    hoursInMinutes = hrs + " " + activity.getString(R.string.hour) + " " +  minute + " " + activity.getString(R.string.minutes);
            else {
                if (hrs > 1)
                    hoursInMinutes = hrs + " " + activity.getString(R.string.hours);
                else
                    hoursInMinutes = hrs + " " + activity.getString(R.string.hour);
            }
        } else {
            hoursInMinutes = minutes + " " + activity.getString(R.string.minutes);
        }
        return hoursInMinutes;
    }

    /**
     * Rewrites the short month names in place: the first letter is capitalized, the rest
     * lowercased, and one trailing dot removed, so "jan." becomes "Jan". The same symbols object
     * is returned.
     */
    public static final DateFormatSymbols removeDotToAbbreviatedMonths(DateFormatSymbols dateFormatSymbols) {
        String[] oldMonths = dateFormatSymbols.getShortMonths();
        String[] newMonths = new String[oldMonths.length];

        for (int i = 0, len = oldMonths.length; i < len; i++) {
            // A Java runtime lists a 13th, empty, month name; it stays empty.
            if (oldMonths[i].isEmpty()) {
                newMonths[i] = oldMonths[i];
                continue;
            }
            String oldMonth = oldMonths[i].substring(0, 1).toUpperCase() + oldMonths[i].substring(1).toLowerCase();
            if (oldMonth.endsWith(".")) {
                newMonths[i] = oldMonth.substring(0, oldMonths[i].length() - 1);
            } else {
                newMonths[i] = oldMonth;
            }
        }

        dateFormatSymbols.setShortMonths(newMonths);

        return dateFormatSymbols;
    }

}
