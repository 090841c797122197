package com.talleren.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for list rows that tells a horizontal swipe from a tap: a touch that moves
 * sideways more than the minimum distance is a swipe and is consumed, so it does not count as a
 * click of the row; any other touch is left to the row.
 */
public class SwipeDetector implements View.OnTouchListener {

	/** Minimum sideways travel of a swipe, in dp. */
	private static final int MIN_SWIPE_DISTANCE_DP = 100;
	private final float minSwipeDistance;
	private float downX, downY;

	public SwipeDetector(Activity activity) {
		minSwipeDistance = MIN_SWIPE_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return false;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			return Math.abs(deltaX) > minSwipeDistance && Math.abs(deltaX) > Math.abs(event.getY() - downY);
		default:
			return false;
		}
	}
}
