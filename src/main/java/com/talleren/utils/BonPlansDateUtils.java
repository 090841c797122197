/*
 * Decides whether a scheduled item is open right now, and supplies calendar helpers that work on
 * epoch milliseconds. getOpeningStatus picks one of two schedules from the response's date type: a
 * weekly list with hours for each day, or a start and end date range that shares one set of hours.
 * In both cases it matches today's Calendar weekday and then asks
 * isCurrentOpeningHoursBetweenMornAndEve whether the time since local midnight falls inside a
 * morning or evening window. Every hour value is a millisecond offset from midnight, so 8 a.m. is
 * 28,800,000. The Calendar helpers use the device's default time zone, while getTimeFromLong
 * formats in GMT.
 */
package com.talleren.utils;

import android.app.Activity;

import com.talleren.model.BonPlansDateModel;
import com.talleren.model.BonPlansResponseModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BonPlansDateUtils {
    /**
     * Created lazily by getInstance and reused afterwards; it holds a DateUtils, not an instance
     * of this class.
     */
    private static DateUtils instance = null;

    public static DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    /**
     * Returns 1 when open now and 0 otherwise, including for a null or empty day list or a zero
     * start or end date. The loops do not stop at the first match, but extra matches only set 1
     * again.
     */
    public static int getOpeningStatus(BonPlansResponseModel bonPlansResponseModel, Activity mainActivity) {

        int openingStatus = 0;

        if (bonPlansResponseModel.getDateType() == 1) {
            if (bonPlansResponseModel.getBonPlansDateList() != null && bonPlansResponseModel.getBonPlansDateList().size() > 0) {
                for (int count = 0; count < bonPlansResponseModel.getBonPlansDateList().size(); count++) {
                    BonPlansDateModel dateModel = bonPlansResponseModel.getBonPlansDateList().get(count);
                    // Adding 1 maps getDay() onto Calendar.DAY_OF_WEEK, where Sunday is 1:
                    // getDay() 0 matches Sunday and 6 matches Saturday (7).
                    int dayOfWeek = dateModel.getDay() + 1;
                    if (getCurrentDayOfweek() == dayOfWeek &&
                            isCurrentOpeningHoursBetweenMornAndEve(dateModel.getOpeningMorningHours(), dateModel.getClosingMorningHours(),
                                    dateModel.getOpeningEveningHours(), dateModel.getClosingEveningHours())) {
                        openingStatus = 1;
                    }
                }
            }
        } else { // date range given by start and end date

            long startDateTimeInMillis = bonPlansResponseModel.getStartDate();
            long endDateTimeInMillis = bonPlansResponseModel.getEndDate();

            // A zero start or end means there is no range, and the status stays 0.
            if (startDateTimeInMillis != 0 && endDateTimeInMillis != 0) {

                long openingMorningHours = bonPlansResponseModel.getDateOpeningMorningHours(); // for 8 a.m. openingMorningHours will be 28800000
                long closingMorningHours = bonPlansResponseModel.getDateClosingMorningHours();
                long openingEveningHours = bonPlansResponseModel.getDateOpeningEveningHours();
                long closingEveningHours = bonPlansResponseModel.getDateClosingEveningHours();

                long currentTimeInMillis = getCurrentTimeInMillis();

                long diffInStartAndEndDate = endDateTimeInMillis - startDateTimeInMillis;

                //in deal time if the difference in start and end date is 7 days or more
                long sevenDaysTimeInMillis = (7 * 24 * 60 * 60 * 1000);
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000, which fits in an int, so the int product
                // on the line above does not overflow before widening to long.
                long sevenDaysFromStartDateInMillis = startDateTimeInMillis + sevenDaysTimeInMillis;

                int currentDayOfTheWeek = getCurrentDayOfweek(); // for Saturday this will be 7

                // Both ends are inclusive. Outside the range the method returns 0 without checking
                // any weekday.
                if (currentTimeInMillis >= startDateTimeInMillis && currentTimeInMillis <= endDateTimeInMillis) {
                    if (diffInStartAndEndDate >= sevenDaysFromStartDateInMillis) {
                        // Takes seven steps of 86,400,000 ms from the start and compares the
                        // weekday of each stepped instant with today's.
                        for (long dateInMillis = startDateTimeInMillis; dateInMillis < sevenDaysFromStartDateInMillis; dateInMillis = dateInMillis + 24 * 60 * 60 * 1000) {
                            int selectedDayOfWeek = getDayOfweek(dateInMillis); // for Saturday this will be 7

                            if (currentDayOfTheWeek == selectedDayOfWeek && isCurrentOpeningHoursBetweenMornAndEve(openingMorningHours, closingMorningHours,
                                    openingEveningHours, closingEveningHours)) {
                                openingStatus = 1;
                            }
                        }
                    } else {
                        // Visits the start instant and each 24-hour step before the end, so only
                        // weekdays that occur inside the range can match; a Monday-to-Wednesday
                        // range never matches on a Friday.
                        for (long dateInMillis = startDateTimeInMillis; dateInMillis < endDateTimeInMillis; dateInMillis = dateInMillis + 24 * 60 * 60 * 1000) {
                            int selectedDayOfWeek = getDayOfweek(dateInMillis); // for Saturday this will be 7

                            if (currentDayOfTheWeek == selectedDayOfWeek && isCurrentOpeningHoursBetweenMornAndEve(openingMorningHours, closingMorningHours,
                                    openingEveningHours, closingEveningHours)) {
                                openingStatus = 1;
                            }
                        }
                    }
                }
            }
        }
        return openingStatus;
    }

    /**
     * get the day of the Week in Integer form i.e Monday gives 2, Sunday gives 1
     *
     * @param date in Millis
     */
    public static int getDayOfweek(long date) {

        // Uses the default time zone, so the same instant can give different weekdays on devices
        // set to different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int getCurrentDayOfweek() {

        // Follows the same Calendar numbering as getDayOfweek, from 1 for Sunday to 7 for
        // Saturday, applied to the current instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCurrentTimeInMillis());
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static long getCurrentTimeInMillis() {

        long currentTimeInMillis = System.currentTimeMillis();
        return currentTimeInMillis;
    }

    /**
     * Returns the start of today at 00:00:00.000 in the default time zone by zeroing every field
     * below the day. isCurrentOpeningHoursBetweenMornAndEve subtracts it from now.
     */
    public static long getCurrentTimeInUTC() {

        long currentTimeInMillis;

        currentTimeInMillis = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * get the time in Millis for the End Of The Day .. i.e 23:59:59.999 of current day
     *
     * @return time in Millis
     */
    public static long getTimeInMillisOfEOD() {

        long currentTimeInMillis;

        currentTimeInMillis = System.currentTimeMillis();

       
        // The Calendar uses the default time zone, so this is the end of the local day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns local midnight of the day that contains dateInMillis, so every instant on the same
     * local day maps to the same value.
     */
    public static long getTimeInUTC(long dateInMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Compares windows against the milliseconds since local midnight. At 10:30 that is 37,800,000,
     * which lies inside a morning window of 28,800,000 to 43,200,000 (8:00 to 12:00), so the
     * result is true.
     */
    public static boolean isCurrentOpeningHoursBetweenMornAndEve(long openingMorningHours, long closingMorningHours, long openingEveningHours, long closingEveningHours) {

        boolean isCurrentOpeningHoursBetweenMornAndEve = false;
        long currentHoursAndMinutesInMillis = getCurrentTimeInMillis() - getCurrentTimeInUTC();

        // A window counts only if at least one of its bounds is non-zero. Bounds are inclusive,
        // and a window whose closing value is below its opening value can never match.
        if ((openingMorningHours != 0 || closingMorningHours != 0) && (openingMorningHours <= currentHoursAndMinutesInMillis && currentHoursAndMinutesInMillis <= closingMorningHours)) {
            isCurrentOpeningHoursBetweenMornAndEve = true;
        }
        // The evening window is only tried when the morning window did not match.
        if (!isCurrentOpeningHoursBetweenMornAndEve && (openingEveningHours != 0 || closingEveningHours != 0) && (openingEveningHours <= currentHoursAndMinutesInMillis && currentHoursAndMinutesInMillis <= closingEveningHours)) {
            isCurrentOpeningHoursBetweenMornAndEve = true;
        }
        return isCurrentOpeningHoursBetweenMornAndEve;
    }

    /**
     * Formats in GMT, so a millisecond offset from midnight prints as that clock time whatever the
     * device zone: 28,800,000 with "HH:mm" gives "08:00". An invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public static String getTimeFromLong(long timeInMillis, String format) {
        String dateStr;
        Date gmtDate = new Date(timeInMillis);
        SimpleDateFormat currentDateFormat = new SimpleDateFormat(format);
        currentDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        dateStr = currentDateFormat.format(gmtDate);

        return dateStr;
    }
}
