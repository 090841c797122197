/*
 * Declares the permission operations the app relies on: requesting one or several permissions, by
 * Android permission string or by message resource id, and showing or closing the permission
 * dialog.
 */
package com.talleren.permissions;

import android.app.Activity;

public interface AppPermissionsInterface {
    boolean requestPermission(Activity activity, int permissionMessageId);

    boolean requestPermissionList(Activity activity, int[] permissionMessageIdList, int requestCode);

    boolean requestPermission(Activity activity, String permission);

    boolean requestPermissionList(Activity activity, String[] permissionList, int requestCode);

    void closeDialog();

    void showPermissionDialog(Activity activity, AlertDialogProperties properties, String[] arr);

}
