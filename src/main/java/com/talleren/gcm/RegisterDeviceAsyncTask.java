/*
 * Registers with GCM off the main thread and saves the new ID and the current app version through
 * GcmUtils. It then passes a {regId, message} pair to its delegate on the main thread. setDelegate
 * must be called before the task runs.
 */
package com.talleren.gcm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RegisterDeviceAsyncTask extends AsyncTask<Void, Void, String[]> {

    private GoogleCloudMessaging gcm;
    private Context context;
    private String regid;

    private RegisterDeviceDelegate delegate;

    public RegisterDeviceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(RegisterDeviceDelegate delegate) {
        this.delegate = delegate;
    }

    public RegisterDeviceAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String[] doInBackground(Void... arg0) {
        String results[];
        String status, msg;
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            // register is a blocking network call, which is why it runs in doInBackground.
            regid = gcm.register(GcmUtils.SENDER_ID);
            status = regid;
            // The ID and version are saved before returning, so a later startRegister finds them
            // and skips this task.
            GcmUtils.getInstance(context).setRegIdToPref(regid);
            GcmUtils.getInstance(context).setAppVersionPref(GcmUtils.getInstance(context).getAppVersion(context));
            msg = "SUCCESS";

            results = new String[]{status, msg};
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
            // On failure the ID slot is null. RegisterDeviceToAppServer uses that null to decide
            // whether to retry.
            results = new String[]{null, msg};
        }
        return results;
    }

    @Override
    protected void onPostExecute(String[] results) {
        // Runs on the main thread, and results always holds two entries from doInBackground.
        delegate.registerDeviceResult(results[0], results[1]);
        super.onPostExecute(results);
    }

    /**
     * Runs the given task, which GcmRegister passes as this same task. From API 13 the thread-pool
     * executor lets it run alongside other AsyncTasks instead of waiting behind them on the
     * default serial executor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute(AsyncTask<Void, Void, String[]> asyncTask) {
        if (Build.VERSION.SDK_INT <= 12) {
            asyncTask.execute();
        } else {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public interface RegisterDeviceDelegate {
        void registerDeviceResult(String regId, String message);
    }

}
