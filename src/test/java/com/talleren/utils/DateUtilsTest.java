/*
 * Checks DateUtils' two duration formats: rental minutes written out as words, and trip
 * milliseconds as zero-padded hh : mm : ss.
 */
package com.talleren.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The durations that the invoices and the rental screens show. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void rentalDurationSplitsHoursAndMinutesWithSingularHour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 150 min = 2 h + 30 min, and the plural forms are used.
        assertEquals("2 hours 30 minutes", DateUtils.calculateRentalDuration("150", activity));
        // 60 min gives the singular "1 hour" with no minutes part; 45 min gives no hour part.
        assertEquals("1 hour", DateUtils.calculateRentalDuration("60", activity));
        assertEquals("45 minutes", DateUtils.calculateRentalDuration("45", activity));
    }

    @Test
    public void invoiceDurationPadsEachPart() {
        // 3725000 ms = 3725 s = 3600 s (1 h) + 120 s (2 min) + 5 s.
        assertEquals("01 : 02 : 05", DateUtils.calculateTripDurationForInvoice(3725000));
        // 42000 ms is 42 s; the zero hours and minutes are still padded to two digits.
        assertEquals("00 : 00 : 42", DateUtils.calculateTripDurationForInvoice(42000));
    }
}
