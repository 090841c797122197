package com.talleren.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talleren.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Asks for runtime permissions and shows the dialog that explains them. Permissions are named
 * either directly or by the request codes the screens use for them (see SplashActivity). Each
 * request asks only for what is not granted yet; the answer comes back to the activity's
 * onRequestPermissionsResult.
 */
public class AppPermission implements AppPermissionsInterface {

	private static final int PERMISSION_REQUEST_CAMERA = 102;
	private static final int PERMISSION_REQUEST_PHONE_STATE = 106;
	private static final int PERMISSION_REQUEST_STORAGE = 109;
	private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;

	private static AppPermission instance;

	private AlertDialog permissionDialog;

	public static AppPermission getInstance() {
		if (instance == null) {
			instance = new AppPermission();
		}
		return instance;
	}

	/** The permission a request code stands for, or null for an unknown code. */
	private static String getPermission(int permissionMessageId) {
		switch (permissionMessageId) {
			case PERMISSION_REQUEST_CAMERA:
				return Manifest.permission.CAMERA;
			case PERMISSION_REQUEST_PHONE_STATE:
				return Manifest.permission.READ_PHONE_STATE;
			case PERMISSION_REQUEST_STORAGE:
				return Manifest.permission.WRITE_EXTERNAL_STORAGE;
			case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
				return Manifest.permission.ACCESS_FINE_LOCATION;
			default:
				return null;
		}
	}

	@Override
	public boolean requestPermission(Activity activity, int permissionMessageId) {
		return requestPermissionList(activity, new int[]{permissionMessageId}, permissionMessageId);
	}

	@Override
	public boolean requestPermissionList(Activity activity, int[] permissionMessageIdList, int requestCode) {
		ArrayList<String> permissions = new ArrayList<String>();
		for (int permissionMessageId : permissionMessageIdList) {
			String permission = getPermission(permissionMessageId);
			if (permission != null) {
				permissions.add(permission);
			}
		}
		return requestPermissionList(activity, permissions.toArray(new String[permissions.size()]), requestCode);
	}

	@Override
	public boolean requestPermission(Activity activity, String permission) {
		return requestPermissionList(activity, new String[]{permission}, 0);
	}

	/**
	 * @return false when every permission is already granted and nothing was asked
	 */
	@Override
	public boolean requestPermissionList(Activity activity, String[] permissionList, int requestCode) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissionList) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return false;
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
		return true;
	}

	@Override
	public void closeDialog() {
		if (permissionDialog != null) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}
	}

	/**
	 * Explains which permissions the app still needs. The buttons take the texts, colours and
	 * listeners of the properties; a button without a listener just closes the dialog.
	 */
	@Override
	public void showPermissionDialog(Activity activity, AlertDialogProperties properties, String[] arr) {
		closeDialog();
		StringBuilder message = new StringBuilder(activity.getString(R.string.app_name))
				.append(" needs these permissions to work:");
		for (String permission : arr) {
			message.append("\n- ").append(permission.substring(permission.lastIndexOf('.') + 1)
					.replace('_', ' ').toLowerCase(Locale.US));
		}
		permissionDialog = new AlertDialog.Builder(activity)
				.setMessage(message.toString())
				.setCancelable(properties.isCancelable())
				.setPositiveButton(properties.getOkayButtonText(), null)
				.setNegativeButton(properties.getCancelButtonText(), null)
				.create();
		permissionDialog.show();
		styleButton(permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE), properties.getButtontextColor(),
				properties.getOkayButtonColor(), properties.getOkayButtonListener());
		styleButton(permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE), properties.getButtontextColor(),
				properties.getCancelButtonColor(), properties.getCancelButtonListener());
		TextView txtMessage = (TextView) permissionDialog.findViewById(android.R.id.message);
		if (txtMessage != null) {
			txtMessage.setTextColor(properties.getMessageTextColor());
		}
	}

	private static void styleButton(Button button, int textColor, int backgroundColor, View.OnClickListener listener) {
		if (button == null) {
			return;
		}
		button.setTextColor(textColor);
		button.setBackgroundColor(backgroundColor);
		if (listener != null) {
			button.setOnClickListener(listener);
		}
	}
}
