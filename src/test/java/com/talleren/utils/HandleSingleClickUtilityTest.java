/*
 * Gives a plain View a HandleSingleClickUtility subclass that counts onSingleClick calls. The test
 * clicks the view while moving Robolectric's system clock forward, and checks that a quick second
 * click is dropped.
 */
package com.talleren.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The check-in and job-option buttons act once on a double tap.
 */
@RunWith(RobolectricTestRunner.class)
public class HandleSingleClickUtilityTest {

	private int clicks;

	@Test
	public void secondTapWithinASecondIsIgnored() {
		View button = new View(RuntimeEnvironment.getApplication());
		button.setOnClickListener(new HandleSingleClickUtility() {
			@Override
			public void onSingleClick(View v) {
				clicks++;
			}
		});

		button.performClick();
		// 300 ms after the first click, the second one must be ignored.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		button.performClick();
		assertEquals(1, clicks);

		// The third click comes 1300 ms after the first and 1000 ms after the ignored one, so it
		// counts.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		button.performClick();
		assertEquals(2, clicks);
	}
}
