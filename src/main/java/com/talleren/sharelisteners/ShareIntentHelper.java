package com.talleren.sharelisteners;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts a share (ACTION_SEND) in a given app when that app is installed, otherwise through the
 * system chooser, so the user can still pick another app.
 */
public class ShareIntentHelper {

	/**
	 * @param content     the ACTION_SEND intent with its type and extras
	 * @param appPackage  the app to share in, e.g. "com.twitter.android"
	 * @param requestCode the code the result comes back with, or -1 for none
	 */
	public static void share(Activity activity, Intent content, String appPackage, int requestCode) {
		Intent intent = new Intent(content);
		if (isInstalled(activity, appPackage)) {
			intent.setPackage(appPackage);
		} else {
			intent = Intent.createChooser(intent, null);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	private static boolean isInstalled(Activity activity, String appPackage) {
		try {
			activity.getPackageManager().getPackageInfo(appPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
