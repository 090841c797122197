package com.talleren.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * Helpers every screen offers: keyboard, fonts, tiled backgrounds, network check, navigation and
 * the header set-up.
 */
public interface ActivityHelper {

	void hideKeyboard(View currentView);

	/** Loads a font from the app's assets, e.g. "VarelaRound-Regular.ttf". */
	Typeface createTypeFace(String typefacePathAndName);

	Drawable createRepeatableDrawable(int imageResourceId);

	boolean isNetworkAvailable(Activity activity);

	/** Opens the screen and closes the current one. */
	void switchToActivity(Activity currentActivityContext, Class<? extends Activity> activity, Bundle bundle);

	/** Opens the screen on top of the current one. */
	void goToActivity(Activity currentActivityContext, Class<? extends Activity> activity, Bundle bundle);

	void initUI();

	void setHeaderTypeface();
}
