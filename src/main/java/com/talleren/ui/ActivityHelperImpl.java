/*
 * Gives one activity the shared screen helpers by passing each call on to the InputUtils, UiUtils
 * and NetworkUtils singletons. The held activity is the context for keyboard, font and resource
 * work, while the navigation and network methods use the activity passed in each call.
 */
package com.talleren.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.talleren.utils.InputUtils;
import com.talleren.utils.NetworkUtils;
import com.talleren.utils.UiUtils;

/**
 * The ActivityHelper work for one activity. The header set-up is left to the activity itself, so
 * initUI and setHeaderTypeface do nothing here.
 */
public class ActivityHelperImpl implements ActivityHelper {

	private final Activity activity;

	public ActivityHelperImpl(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void hideKeyboard(View currentView) {
		InputUtils.getInstance().hideKeyboard(activity, currentView);
	}

	@Override
	public Typeface createTypeFace(String typefacePathAndName) {
		return UiUtils.getInstance().createTypeFace(activity, typefacePathAndName);
	}

	/** The image repeated in both directions. */
	@Override
	public Drawable createRepeatableDrawable(int imageResourceId) {
		// The bitmap is decoded through the held activity's resources, so an id that is not a
		// drawable of this app fails here.
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
				BitmapFactory.decodeResource(activity.getResources(), imageResourceId));
		// Without both tile modes the drawable would draw the bitmap stretched over its bounds
		// instead of repeating it across them.
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	@Override
	public boolean isNetworkAvailable(Activity activity) {
		// Checks through the activity given as argument, not the held one, so the two may differ.
		return NetworkUtils.getInstance().isNetworkAvailable(activity);
	}

	@Override
	public void switchToActivity(Activity currentActivityContext, Class<? extends Activity> activity, Bundle bundle) {
		// The new screen is started while the current one is still running, and only then is the
		// current one finished, so Back does not return to it.
		UiUtils.getInstance().goToActivity(currentActivityContext, activity, bundle);
		currentActivityContext.finish();
	}

	@Override
	public void goToActivity(Activity currentActivityContext, Class<? extends Activity> activity, Bundle bundle) {
		UiUtils.getInstance().goToActivity(currentActivityContext, activity, bundle);
	}

	@Override
	public void initUI() {
	}

	@Override
	public void setHeaderTypeface() {
	}
}
