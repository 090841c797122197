/*
 * Runs the app's launch sequence. Each onResume checks Google Play services, then asks
 * AppPermission for location, camera, phone-state and storage permissions. Once none are pending,
 * it shows the splash for 2.5 seconds, builds or upgrades the database behind a progress dialog,
 * and calls the version API. The version reply either routes to the next screen, chosen from the
 * stored session key, user role, verification flag and driver check-in progress, or opens a
 * two-button dialog whose choices retry, open the store listing, continue or call
 * clearActivityStack. Refused permissions loop through explanatory dialogs or app settings, and
 * isDialogShowing and isAppProcessStarted stop repeated onResume calls from restarting these
 * steps.
 */
package com.talleren;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talleren.dao.CreateOrUpgradeDbTask;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.TwoButtonDialog;
import com.talleren.driver.CheckInFirstVerificationActivity;
import com.talleren.driver.CheckInSecondVerificationActivity;
import com.talleren.driver.CheckInThirdVerificationActivity;
import com.talleren.driver.DriverMenuActivity;
import com.talleren.model.AppVersionModel;
import com.talleren.model.MessageModel;
import com.talleren.model.UserModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.permissions.AlertDialogProperties;
import com.talleren.permissions.AppPermission;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.DriverShiftUtils;
import com.talleren.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SplashActivity extends AbstractFragmentActivity {

    /**
     * Request code for the combined permission request; onRequestPermissionsResult acts only on
     * this code and ignores every other one.
     */
    public static final int MULTIPLE_PERMISSION_REQUEST = 130;
    /**
     * These four codes are handed to AppPermission.requestPermissionList as an array in
     * methodRequiresPermission, naming which permissions to check.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
    public static final int PERMISSION_REQUEST_STORAGE = 109;
    public static final int PERMISSION_REQUEST_CAMERA = 102;
    public static final int PERMISSION_REQUEST_PHONE_STATE = 106;

    /**
     * Holds this same activity, so that inner listener classes can pass it to helpers and reach
     * its resources.
     */
    private Activity activity;
    /**
     * Read from the preference manager when startup begins, so gotoNextScreen sees the values as
     * they were at that moment.
     */
    private String sessionKey, userRole;
    /**
     * Shown while the database task runs, and dismissed when the task completes, in onPause and in
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    private ImageView ivLogo;
    /**
     * Request code passed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * True while a permission dialog is on screen, so that onResume does not ask again on top of
     * it. onPause resets it, which lets the check run again after the user returns.
     */
    private boolean isDialogShowing = false;

    /**
     * Set once startup has begun so that a later onResume does not start it again.
     */
    private boolean isAppProcessStarted = false;

    private AppPermission appPermission;
    private AlertDialogProperties alertDialogProperties;
    private ArrayList<String> permissions;
    /**
     * Permissions still refused after the last result; okayButtonListener asks for exactly these
     * again.
     */
    private String permissionArray[];
    /**
     * Refused permissions for which the system would not show a rationale. The user has chosen not
     * to be asked again, so these can only be granted in app settings. Rebuilt on every permission
     * result.
     */
    private ArrayList<String> listRational;
    private static final int RC_CAMERA_AND_WIFI = 123;
    /**
     * Request code for the app-details settings screen opened by goToSettings.
     */
    private int REQUEST_APP_SETTINGS = 2112;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activity = this;
        initView();
        permissions = new ArrayList<>();
    }


    private void initView() {

        ivLogo = (ImageView) findViewById(R.id.iv_logo);

        // Both sides are the same constant, so the driver logo is always set on the splash image.
        if ("6".trim().equalsIgnoreCase("6")) {
            ivLogo.setImageResource(R.drawable.img_logo_driver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Startup is triggered here rather than in onCreate so that it runs again after the user
        // returns from the Play services dialog or app settings. It is skipped while a permission
        // dialog is open.
        if (isGooglePlayServicesAvailable() && !isDialogShowing) {
            methodRequiresPermission();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A resolvable problem shows the
     * library's error dialog, and cancelling that dialog finishes the activity through
     * CancleListener. An unresolvable problem logs and finishes at once. Both failure cases return
     * false, so no permission request is made.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(this, status,
                        PLAY_SERVICES_RESOLUTION_REQUEST, new CancleListener()).show();
            } else {
                Logger.debug("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Starts the initial part of the app. Fetches the session key and user role from preference manager.
     * Displays the splash screen for 2.5 seconds and then starts the database task.
     */
    private void startAppProcess() {
        // onResume can reach here many times, for example after a dialog closes. The flag makes
        // the timer and database task start once per activity instance.
        if (isAppProcessStarted) {
            return;
        }
        isAppProcessStarted = true;
        printKeyHash();

        // The session key and role decide the target screen in gotoNextScreen after the version
        // check.
        sessionKey = appPreferenceManager.getSessionKey();
        userRole = appPreferenceManager.getUserRole();

        setStatusBar();

        // The interval equals the total time, so onTick carries no work; only onFinish matters,
        // and it fires after 2500 ms.
        CountDownTimer mCountDownTimer = new CountDownTimer(2500, 2500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                createDb();

            }
        };
        mCountDownTimer.start();
    }

    /**
     * When requestPermissionList returns false, startup proceeds at once. Otherwise the system's
     * answer arrives later in onRequestPermissionsResult with MULTIPLE_PERMISSION_REQUEST.
     */
    private void methodRequiresPermission() {
        appPermission = AppPermission.getInstance();

        String permission = Manifest.permission.CAMERA;

        int PERMISSION_REQUEST_CODE[] = {PERMISSION_REQUEST_ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CAMERA, PERMISSION_REQUEST_PHONE_STATE, PERMISSION_REQUEST_STORAGE};

        if (!appPermission.requestPermissionList(activity, PERMISSION_REQUEST_CODE , MULTIPLE_PERMISSION_REQUEST)) {
            startAppProcess();
        }
    }

    /**
     * Dismisses the progress dialog when activity goes into background
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that the next onResume may run the Play services and permission checks again.
        isDialogShowing = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Sorts each refused permission into one of two lists. If the system would still show a
     * rationale, the permission can be asked again and goes to tempPermissionList. If not, it goes
     * to listRational. Retryable ones get a dialog whose Ok asks again; never-ask ones get a
     * dialog whose Ok opens app settings; with nothing refused, startup continues. An empty result
     * array finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> tempPermissionList;
        String temArray[];
        listRational = new ArrayList<>();
        switch (requestCode) {
            case MULTIPLE_PERMISSION_REQUEST:
                boolean showRationalePermission;
                tempPermissionList = new ArrayList<>();
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        // Below API 23 nothing is collected, so both lists stay empty and startup
                        // proceeds.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Example: camera refused with "don't ask again" gives a rationale
                            // flag of false, so it lands in listRational. Refused without that
                            // choice, the flag is true and it lands in tempPermissionList.
                            showRationalePermission = shouldShowRequestPermissionRationale(permissions[i]);
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                if (!showRationalePermission) {
                                    listRational.add(permissions[i]);
                                } else {
                                    tempPermissionList.add(permissions[i]);
                                }
                            }
                        }
                    }
                    // Retryable permissions take precedence. The settings dialog appears only when
                    // every refused permission is of the never-ask kind.
                    if (!tempPermissionList.isEmpty()) {
                        isDialogShowing = true;
                        temArray = new String[tempPermissionList.size()];
                        tempPermissionList.toArray(temArray);
                        tempPermissionList.clear();
                        // Saved so okayButtonListener can request the same permissions again.
                        permissionArray = temArray;
                        alertDialogProperties = new AlertDialogProperties();
                        alertDialogProperties.setButtontextColor(activity.getResources().getColor(R.color.white));
                        alertDialogProperties.setCancelable(false);
                        alertDialogProperties.setCancelButtonColor(activity.getResources().getColor(R.color.common_red_color));
                        alertDialogProperties.setOkayButtonColor(activity.getResources().getColor(R.color.common_red_color));
                        alertDialogProperties.setCancelButtonText("Exit");
                        alertDialogProperties.setOkayButtonText("Ok");
                        alertDialogProperties.setMessageTextColor(activity.getResources().getColor(R.color.black));
                        alertDialogProperties.setOkayButtonListener(new okayButtonListener());
                        alertDialogProperties.setCancelButtonListener(new cancelButtonListener());
                        appPermission.showPermissionDialog(activity, alertDialogProperties, permissionArray);

                    } else if (!listRational.isEmpty()) {
                        isDialogShowing = true;
                        temArray = new String[listRational.size()];
                        listRational.toArray(temArray);
                        tempPermissionList.clear();
                        permissionArray = temArray;
                        alertDialogProperties = new AlertDialogProperties();
                        alertDialogProperties.setButtontextColor(activity.getResources().getColor(R.color.white));
                        alertDialogProperties.setCancelable(false);
                        alertDialogProperties.setCancelButtonColor(activity.getResources().getColor(R.color.common_red_color));
                        alertDialogProperties.setOkayButtonColor(activity.getResources().getColor(R.color.common_red_color));
                        alertDialogProperties.setCancelButtonText("Exit");
                        // Ok opens app settings here, because the system will no longer show the
                        // request for these permissions.
                        alertDialogProperties.setOkayButtonText("App Settings");
                        alertDialogProperties.setMessageTextColor(activity.getResources().getColor(R.color.black));
                        alertDialogProperties.setOkayButtonListener(new SplashActivity.goToSettings());
                        alertDialogProperties.setCancelButtonListener(new cancelButtonListener());
                        appPermission.showPermissionDialog(activity, alertDialogProperties, permissionArray);
                    } else {
                        // All permissions were granted, or the device is below API 23.
                        startAppProcess();
                    }
                } else {
                    // An empty result ends the splash instead of proceeding without an answer.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the splash timer ends. The progress dialog is shown only while the activity is not
     * finishing. The task reports to DbCreatedResult, which dismisses the dialog and starts the
     * version call. Exceptions from this setup are caught here and nothing else happens.
     */
    private void createDb() {
        try {
            if (!activity.isFinishing()) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getResources().getString(R.string.initializing_app));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            CreateOrUpgradeDbTask mCreateOrUpgradeTask = new CreateOrUpgradeDbTask(new DbCreatedResult(), getApplicationContext());
            mCreateOrUpgradeTask.execute();
        } catch (Exception e) {

        }
    }

    private void callVersionApi() {
        // The reply is delivered to VersionApiCallResult.
        ApiCallAsyncTask mVesionApiCallAsyncTask = AsyncTaskForRequest.getVersionApiCallAsyncTask(this, new VersionApiCallResult());
        mVesionApiCallAsyncTask.execute(mVesionApiCallAsyncTask);

    }

    /**
     * Moves on to the version check whatever the result flag says.
     */
    private class DbCreatedResult implements CreateOrUpgradeDbTask.DbTaskDelegate {

        @Override
        public void dbTaskCompletedWithResult(Boolean result) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
            }
            callVersionApi();
        }

    }

    private class VersionApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // The reply is first read as a MessageModel. A type of "error" or "ERROR-BUSSINESS",
            // in any case, means failure; otherwise the same JSON is read again as an
            // AppVersionModel.
            Gson gson = new Gson();
            MessageModel msgModel = gson.fromJson(result, MessageModel.class);
            String messageStr = "";
            if (msgModel != null && msgModel.getType() != null && (msgModel.getType().equalsIgnoreCase("error") ||
                    msgModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))) {
                if (msgModel.getMessages() != null) {
                    for (String messageToShow : msgModel.getMessages()) {
                        // Example: messages "a" and "b" build "a,b,", and the step below cuts this
                        // to "a,b".
                        messageStr = messageStr + messageToShow + ",";
                    }
                }
                // drop the trailing separator
                if (messageStr.lastIndexOf(',') != -1) {
                    messageStr = messageStr.substring(0, messageStr.lastIndexOf(','));
                }
                // The "version_error" type makes DialogDelegate call the API again on Retry and
                // call clearActivityStack on Exit.
                showDialog(messageStr,
                        "version_error", false, activity.getResources().getString(R.string.retry), activity.getResources().getString(R.string.exit));
            } else {
                AppVersionModel versionModel = gson.fromJson(result, AppVersionModel.class);
                // Three result codes are handled: NO_NEW_RELEASE continues,
                // OPTIONAL_RELEASE_AVAILABLE offers update or later, and MANDATORY_RELEASE offers
                // update or exit. A null model or any other code shows nothing further.
                if ((versionModel != null) && (versionModel.getResultCode().equalsIgnoreCase("NO_NEW_RELEASE"))) {
                    // switch to next screen according to business rule
                    gotoNextScreen();
                } else if ((versionModel != null) && (versionModel.getResultCode().equalsIgnoreCase("OPTIONAL_RELEASE_AVAILABLE"))) {
                    showDialog(versionModel.getMessage(),
                            "version_update", false, activity.getResources().getString(R.string.update_now), activity.getResources().getString(R.string.later));
                } else if ((versionModel != null) && (versionModel.getResultCode().equalsIgnoreCase("MANDATORY_RELEASE"))) {
                    showDialog(versionModel.getMessage(),
                            "version_update_force", false, activity.getResources().getString(R.string.update_now), activity.getResources().getString(R.string.exit));
                }
            }
        }
    }

    /**
     * Alert actions for a failed version call: OK retries the API and cancel calls
     * clearActivityStack.
     */
    private class VersionApiErrorAlertActionResult implements AlertDialogMessage.AlertDialogListener, AlertDialogMessage.AlertDialogCancelListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            callVersionApi();
        }

        @Override
        public void onAlertDialogCancelButtonListener() {
            clearActivityStack();
        }
    }

    /**
     * Alert actions for an optional update: OK opens the store listing and cancel continues to the
     * next screen.
     */
    private class OptionalVesionUpdateAlertAction implements AlertDialogMessage.AlertDialogListener, AlertDialogMessage.AlertDialogCancelListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            gotoPlayStore();
        }

        @Override
        public void onAlertDialogCancelButtonListener() {
            gotoNextScreen();
        }

    }

    /**
     * Alert actions for a mandatory update: either button leaves, through the store or through
     * clearActivityStack.
     */
    private class ForceVesionUpdateAlertAction implements AlertDialogMessage.AlertDialogListener, AlertDialogMessage.AlertDialogCancelListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            gotoPlayStore();
        }

        @Override
        public void onAlertDialogCancelButtonListener() {
            clearActivityStack();
        }

    }

    /**
     * Routes by the stored session and role. With no session key, the user goes to login. With a
     * session key, the checks run in this order: an unverified user who is neither operator nor
     * business owner goes to phone verification; passenger, operator and business owner go to the
     * passenger menu; a driver goes to the first unanswered check-in question, or to the driver
     * menu; any other role goes to login.
     */
    public void gotoNextScreen() {
        UserModel userObject = null;
        Gson gson = new Gson();
        try {
            // Stored data that is not valid JSON is printed and leaves userObject null, which
            // skips the verification branch.
            userObject = gson.fromJson(appPreferenceManager.getUserData(), UserModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (sessionKey != null && !sessionKey.equalsIgnoreCase("")) {
            // isVerified is checked for null before it is unboxed by the negation.
            if (userObject != null && userObject.isVerified() != null && !userObject.isVerified() && !userRole.equalsIgnoreCase("operator") && !userRole.equalsIgnoreCase("business owner")) {
                Bundle bundle = new Bundle();
                // Tells the phone verification screen whether the user is a passenger.
                bundle.putBoolean("IS_PASSENGER", userRole.equalsIgnoreCase("passenger"));

                this.switchToActivity(activity, PhoneVerificationActivity.class, bundle);
            } else if (userRole.equalsIgnoreCase("passenger") || userRole.equalsIgnoreCase("operator") || userRole.equalsIgnoreCase("business owner")) {
                this.switchToActivity(activity, PassengerMenuActivity.class, null);
            } else if (userRole.equalsIgnoreCase("driver")) {
                // The questions are checked in order. Example: a driver who answered the first two
                // lands on the third question.
                if (!DriverShiftUtils.isFirstQuestionAttempted(activity))
                    this.switchToActivity(activity, CheckInFirstVerificationActivity.class, null);
                else if (!DriverShiftUtils.isSecondQuestionAttempted(activity))
                    this.switchToActivity(activity, CheckInSecondVerificationActivity.class, null);
                else if (!DriverShiftUtils.isThirdQuestionAttempted(activity))
                    this.switchToActivity(activity, CheckInThirdVerificationActivity.class, null);
                else
                    this.switchToActivity(activity, DriverMenuActivity.class, null);
            } else {
                this.switchToActivity(SplashActivity.this, LoginActivity.class, null);
            }
        } else {
            this.switchToActivity(SplashActivity.this, LoginActivity.class, null);
        }
    }

    /**
     * Receives the dialog's type as value1 and the pressed button's text as value2. "ok", the
     * update-now text or the retry text counts as positive, and any other text counts as negative.
     */
    public class DialogDelegate implements CommunicationInterfaceBoth {

        @Override
        public void setCommunication(String value1, String value2) {
            // Example: pressing the "later" text on a "version_update" dialog is negative and
            // continues to the next screen, while pressing update-now opens the store.
            if (value2.equalsIgnoreCase("ok") || value2.equalsIgnoreCase(activity.getResources().getString(R.string.update_now)) || value2.equalsIgnoreCase(activity.getResources().getString(R.string.retry))) {
                if (value1.equalsIgnoreCase("version_update")) {
                    gotoPlayStore();
                } else if (value1.equalsIgnoreCase("version_update_force")) {
                    gotoPlayStore();
                } else if (value1.equalsIgnoreCase("version_error")) {
                    callVersionApi();
                } else if (value1.equalsIgnoreCase("REQUEST_PERMISSION")) {
                }
            } else {
                if (value1.equalsIgnoreCase("version_update")) {
                    gotoNextScreen();
                } else if (value1.equalsIgnoreCase("version_update_force")) {
                    clearActivityStack();
                } else if (value1.equalsIgnoreCase("version_error")) {
                    clearActivityStack();
                } else if (value1.equalsIgnoreCase("REQUEST_PERMISSION")) {
                    // A declined permission dialog ends the splash.
                    finish();
                }
            }
        }
    }

    /**
     * Tries the store app's market URI first. If no activity handles it, it falls back to the web
     * listing. Either way, clearActivityStack is called afterwards.
     */
    private void gotoPlayStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        clearActivityStack();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of this package. If the package lookup
     * or the digest fails, nothing is logged.
     */
    public void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.debug("MY KEY HASH:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));

            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }
    }

    /**
     * Copies the database file from the app's private databases folder to the root of external
     * storage in 1 KB chunks. The nested finally blocks close both streams even when a read or
     * write throws. A missing source file throws before any stream is opened.
     */
    @SuppressLint("SdCardPath")
    public void backupDatabase() throws IOException {
        final String inFileName = "/data/data/" + getPackageName() + "/databases/" + "taxipulse_db";
        File dbFile = new File(inFileName);
        FileInputStream fis = new FileInputStream(dbFile);
        try {
            String outFileName = Environment.getExternalStorageDirectory() + "/" + "taxipulse_db";
            OutputStream output = new FileOutputStream(outFileName);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop.
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
            } finally {
                output.close();
            }
        } finally {
            fis.close();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The type string goes with the dialog and comes back as value1 in DialogDelegate, where it
     * selects the action for the pressed button.
     */
    private void showDialog(String message, String type, boolean cancelFlag, String positiveButtonText, String negetiveButtonText) {
        TwoButtonDialog mDialog = new TwoButtonDialog(activity, negetiveButtonText, positiveButtonText, message, type, new DialogDelegate());
        mDialog.show();
        // All callers pass false, so the dialog can only be left by choosing a button.
        mDialog.setCancelable(cancelFlag);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Finishes the activity when the Play services error dialog is cancelled.
     */
    private class CancleListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    }

    /**
     * Closes the dialog and opens the app's page in the system settings, where the permissions
     * denied for good can be granted; onResume checks them again on the way back.
     */
    private class goToSettings implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            appPermission.closeDialog();
            startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)), REQUEST_APP_SETTINGS);
        }
    }

    /**
     * Asks again for the permissions saved in permissionArray; the result comes back to
     * onRequestPermissionsResult.
     */
    class okayButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            appPermission.requestPermissionList(activity, permissionArray, MULTIPLE_PERMISSION_REQUEST);
            appPermission.closeDialog();
        }
    }

    /**
     * Exit button: closes the permission dialog and goes back, which leaves the splash.
     */
    class cancelButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            appPermission.closeDialog();
            onBackPressed();
        }
    }

}
