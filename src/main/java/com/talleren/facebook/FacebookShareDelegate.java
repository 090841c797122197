package com.talleren.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talleren.R;
import com.talleren.sharelisteners.ShareIntentHelper;

/**
 * Shares through the Facebook app with Android's own share intent (the Facebook sign-in and SDK
 * are not used).
 */
public class FacebookShareDelegate {

	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private Activity activity;

	public FacebookShareDelegate(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shares what the given intent carries (EXTRA_STREAM with its type, EXTRA_TEXT); when it carries
	 * neither, the app's own share text.
	 */
	public void onMessengerButtonClicked(Intent content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (content != null && content.hasExtra(Intent.EXTRA_STREAM)) {
			intent.setType(content.getType() != null ? content.getType() : "image/*");
			intent.putExtra(Intent.EXTRA_STREAM, (Uri) content.getParcelableExtra(Intent.EXTRA_STREAM));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setType("text/plain");
		}
		String text = content != null ? content.getStringExtra(Intent.EXTRA_TEXT) : null;
		if (TextUtils.isEmpty(text) && !intent.hasExtra(Intent.EXTRA_STREAM))
			text = activity.getString(R.string.share_text) + activity.getPackageName();
		if (!TextUtils.isEmpty(text))
			intent.putExtra(Intent.EXTRA_TEXT, text);
		ShareIntentHelper.share(activity, intent, FACEBOOK_PACKAGE, -1);
	}
}
