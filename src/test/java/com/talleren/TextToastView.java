package com.talleren;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toast, as a device has it for an app that targets SDK 28 (the manifest's): the
 * toast carries the system's text view (a LinearLayout holding the message TextView), which the app's
 * dialogs restyle through getView(); Robolectric's own toast has no view.
 */
@Implements(Toast.class)
public class TextToastView extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}
