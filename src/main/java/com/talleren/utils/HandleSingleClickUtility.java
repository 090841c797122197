package com.talleren.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and drops any further click on the same listener
 * within a second, so a double tap does not run an action twice.
 */
public abstract class HandleSingleClickUtility implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
