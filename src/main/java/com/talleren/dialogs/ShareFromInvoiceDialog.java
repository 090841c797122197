/*
 * Each of the three share buttons gets its own ShareClickListener bound to one app package, so the
 * three paths differ only in the target app. A click writes the snapshot into the MediaStore and
 * wraps the returned content URI in an ACTION_SEND intent. That intent goes to ShareIntentHelper
 * together with SHARE_REQUEST_CODE. The same code is what afterActivityResult later matches to
 * tell that a result belongs to this dialog.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.facebook.FacebookShareDelegate;
import com.talleren.sharelisteners.ShareIntentHelper;
import com.talleren.twitter.TwitterShareListener;

/**
 * Dialog for sharing the trip's route snapshot from an invoice through Facebook, Twitter or
 * e-mail, with Android's own share intents. The host forwards onActivityResult to
 * afterActivityResult, which closes the dialog once the share comes back.
 */
public class ShareFromInvoiceDialog extends Dialog {

	/**
	 * Request code of every share started here; afterActivityResult ignores results that carry any
	 * other code.
	 */
	private static final int SHARE_REQUEST_CODE = 3101;
	private static final String EMAIL_PACKAGE = "com.google.android.gm";
	private Activity activity;
	private Bitmap mapSnapshot;

	public ShareFromInvoiceDialog(Activity activity, Bitmap mapSnapshot) {
		super(activity);
		this.activity = activity;
		this.mapSnapshot = mapSnapshot;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_invoice);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		iniUI();
	}

	private void iniUI() {
		((Button) findViewById(R.id.btn_share_facebook)).setOnClickListener(new ShareClickListener(FacebookShareDelegate.FACEBOOK_PACKAGE));
		((Button) findViewById(R.id.btn_share_twitter)).setOnClickListener(new ShareClickListener(TwitterShareListener.TWITTER_PACKAGE));
		((Button) findViewById(R.id.btn_share_email)).setOnClickListener(new ShareClickListener(EMAIL_PACKAGE));
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Results with other request codes pass through untouched, so the host can forward every
	 * result here. The isShowing check skips the dismiss when Cancel has already closed the
	 * dialog.
	 */
	public void afterActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHARE_REQUEST_CODE && isShowing())
			dismiss();
	}

	/**
	 * Stores the snapshot in the gallery and shares it, with the trip subject, in the given app.
	 */
	private class ShareClickListener implements View.OnClickListener {

		private String appPackage;

		ShareClickListener(String appPackage) {
			this.appPackage = appPackage;
		}

		@Override
		public void onClick(View v) {
			String title = activity.getString(R.string.share_trip_subject);
			// A null snapshot skips the gallery write. insertImage also returns null when the
			// write fails, and both cases end in the toast below.
			String path = mapSnapshot == null ? null
					: MediaStore.Images.Media.insertImage(activity.getContentResolver(), mapSnapshot, title, null);
			if (path == null) {
				Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			// insertImage returns the stored image's content URI as a string, so it is parsed back
			// into a Uri for EXTRA_STREAM.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			// Lets the receiving app read the content URI it is handed.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ShareIntentHelper.share(activity, intent, appPackage, SHARE_REQUEST_CODE);
		}
	}
}
