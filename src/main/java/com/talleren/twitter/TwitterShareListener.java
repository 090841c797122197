package com.talleren.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.talleren.R;
import com.talleren.sharelisteners.ShareIntentHelper;

/**
 * Shares a text through the Twitter app with Android's own share intent (the Twitter sign-in is
 * not used). An empty text shares the app's own share text.
 */
public class TwitterShareListener implements View.OnClickListener {

	public static final String TWITTER_PACKAGE = "com.twitter.android";
	private Context context;
	private String text;
	private Activity activity;

	public TwitterShareListener(Context context, String text, Activity activity) {
		this.context = context;
		this.text = text;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String tweet = TextUtils.isEmpty(text)
				? context.getString(R.string.share_text) + context.getPackageName() : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, tweet);
		ShareIntentHelper.share(activity, intent, TWITTER_PACKAGE, -1);
	}
}
