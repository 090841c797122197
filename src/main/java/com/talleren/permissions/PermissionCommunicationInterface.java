package com.talleren.permissions;

import android.app.Activity;

/**
 * Interface defined to communicate between the app
 * Communication between Permission api and app
 */

public interface PermissionCommunicationInterface {
    void setCommunication(Activity activity, String[] permissionList, String message);
}
