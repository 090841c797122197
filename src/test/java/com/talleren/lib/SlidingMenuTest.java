/*
 * Builds a SlidingMenu inside a Robolectric activity, with a plain View as the menu and a Button
 * as the content, and lays it out at 480 by 800. The tests then drive it with toggle, showMenu,
 * synthetic taps and the sliding lock. They check the menu's visibility and measured width and the
 * content's horizontal translation. The contentClicked flag is set only by the button's listener,
 * so it shows whether a tap got through to the content. setUp runs before every test, so each one
 * starts with a closed menu and a false flag.
 */
package com.talleren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu of the menu screens: the menu button opens and closes it, an open menu closes on
 * a tap on the content strip without the tap reaching the content, and a locked menu stays shut.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

	private SlidingMenu slidingMenu;
	private View menu;
	private Button content;
	/**
	 * Stays false while the open menu takes a tap for itself.
	 */
	private boolean contentClicked;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it has a window for
		// setContentView.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		slidingMenu = new SlidingMenu(activity);
		menu = new View(activity);
		content = new Button(activity);
		content.setOnClickListener(v -> contentClicked = true);
		slidingMenu.setMenu(menu);
		slidingMenu.setContent(content);
		// With the 480 px width this leaves the menu 480 - 100 = 380 px, the width and shift the
		// toggle test checks.
		slidingMenu.setBehindOffset(100);
		activity.setContentView(slidingMenu, new FrameLayout.LayoutParams(480, 800));
		// Measure and layout are called by hand so that sizes exist at once, without waiting for a
		// layout pass; the measured-width assertion depends on this.
		slidingMenu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		slidingMenu.layout(0, 0, 480, 800);
	}

	@Test
	public void toggleOpensTheMenuBesideTheBehindOffsetAndClosesItAgain() {
		assertEquals(View.INVISIBLE, menu.getVisibility());

		slidingMenu.toggle();
		assertTrue(slidingMenu.isMenuShowing());
		assertEquals(View.VISIBLE, menu.getVisibility());
		// 480 - 100 = 380, the same figure for the menu's width and for how far the content slides
		// right.
		assertEquals(380, menu.getMeasuredWidth());
		assertEquals(380f, content.getTranslationX(), 0.01f);

		slidingMenu.toggle();
		assertFalse(slidingMenu.isMenuShowing());
		// Closing slides the content back to 0, and the menu is hidden again.
		assertEquals(0f, content.getTranslationX(), 0.01f);
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}

	@Test
	public void aTapOnTheContentStripClosesTheMenuWithoutClickingTheContent() {
		slidingMenu.showMenu();
		// x = 420 falls in the strip from 380 to 480 where the shifted content still shows beside
		// the menu.
		tap(420, 300);
		assertFalse(slidingMenu.isMenuShowing());
		// This first tap is consumed by the menu, so the button never sees it.
		assertFalse(contentClicked);

		// With the menu now closed, the same point hits the button itself.
		tap(420, 300);
		// A Button's click on ACTION_UP is posted to the main looper, so the queue must run before
		// the flag can flip.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(contentClicked);
	}

	@Test
	public void aLockedMenuDoesNotOpen() {
		// With sliding disabled, toggle must leave the menu shut and the content unshifted.
		slidingMenu.setSlidingEnabled(false);
		slidingMenu.toggle();
		assertFalse(slidingMenu.isMenuShowing());
		assertEquals(0f, content.getTranslationX(), 0.01f);
	}

	/**
	 * Sends a down and an up at one point, 50 ms apart, through dispatchTouchEvent, so the menu's
	 * own touch interception runs as it would for a finger.
	 */
	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		slidingMenu.dispatchTouchEvent(down);
		slidingMenu.dispatchTouchEvent(up);
	}
}
