/*
 * Registers the device end to end. It first gets a GCM ID through GcmRegister, then sends that ID
 * to the app server when a session key exists. A null GCM ID is retried after 2 seconds while
 * online. When offline, a connectivity receiver is registered to retry once the network returns. A
 * failed server call is repeated right away while online, unless the error status is 401. The
 * receiver is unregistered after the server call succeeds, and isBroadCastRegister keeps it from
 * being registered twice.
 */
package com.talleren.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.talleren.model.MessageModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;
import com.talleren.utils.NetworkUtils;

public class RegisterDeviceToAppServer {

    private Context context;
    private ResponseParser responseParser;

    private IntentFilter networkBroadcastFilter;
    private NetworkBroadcastReceiver broadCastReciver;

    private boolean isBroadCastRegister = false;

    public RegisterDeviceToAppServer(Context context) {
        this.context = context;
        responseParser = new ResponseParser(context);
    }

    /**
     * Each attempt creates a new GcmRegister. A stored and still valid ID is reported back
     * immediately, without a network call.
     */
    private void registerDeviceGcm(Context context) {
        GcmRegister gcmRegister = new GcmRegister(context, new RegisterGcmResult(context));
        gcmRegister.startRegister();
    }

    /**
     * The flag is set first so that later failures do not register a second receiver.
     */
    private void registerNetworkBroadcastReceiver() {
        isBroadCastRegister = true;
        broadCastReciver = new NetworkBroadcastReceiver();
        networkBroadcastFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(broadCastReciver, networkBroadcastFilter);

    }

    public void startRegisteringDevice() {
        registerDeviceGcm(context);
    }

    /**
     * With no session key the token is not sent and no retry is scheduled.
     */
    private void registerDeviceToAppServer(Context context, String registerDeviceToken) {
        String sessionKey = new AppPreferenceManager(context).getSessionKey();
        if (sessionKey != null && !sessionKey.equalsIgnoreCase("")) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRegisterDeviceAsyncTask(context, registerDeviceToken, new RegisterDeviceResult(context, registerDeviceToken));
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    private class RegisterDeviceResult implements ApiCallAsyncTaskDelegate {
        private Context context;
        private String registrationId;

        public RegisterDeviceResult(Context context, String registrationId) {
            this.context = context;
            this.registrationId = registrationId;
        }

        @Override
        public void apiCallResult(String result) {
            MessageModel successModel = responseParser.getSuccessModel(result);
            if (successModel != null && successModel.getType().equalsIgnoreCase("SUCCESS")) {
                if (isBroadCastRegister) {
                    // Uses the outer context, because the receiver was registered on that context.
                    // The inner context may be the one the receiver handed in.
                    RegisterDeviceToAppServer.this.context.unregisterReceiver(broadCastReciver);
                    isBroadCastRegister = false;
                }

            } else {
                MessageModel errorModel = responseParser.getErrorModel(result);
                if (errorModel != null && errorModel.getStatusCode() == 401) {
                    // unauthorized: do not retry
                } else {
                    // The resend is immediate, with no delay, and repeats for as long as the call
                    // fails and the network is available.
                    if (NetworkUtils.getInstance().isNetworkAvailable(context))
                        registerDeviceToAppServer(context, registrationId);
                }
            }
        }
    }

    private class RegisterGcmResult implements RegisterDeviceAsyncTask.RegisterDeviceDelegate {

        private Context context;

        public RegisterGcmResult(Context context) {
            this.context = context;
        }

        @Override
        public void registerDeviceResult(String regId, String status) {
            Logger.debug("" + regId);
            Logger.debug(status);
            // A non-null ID can come straight from GcmRegister's cache or from a fresh
            // registration.
            if (regId != null)
                registerDeviceToAppServer(context, regId);
            else {
                if (NetworkUtils.getInstance().isNetworkAvailable(context)) {
                    // A null ID only comes from onPostExecute, which runs on the main thread, so
                    // this Handler posts to the main looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerDeviceGcm(context);
                        }
                    }, 2000);

                } else {
                    if (!isBroadCastRegister) {
                        registerNetworkBroadcastReceiver();
                    }

                }

            }
        }
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity change that finds the network available starts another
            // registration attempt, until a server success unregisters the receiver.
            if (NetworkUtils.getInstance().isNetworkAvailable(context)) {
                registerDeviceGcm(context);
            }
        }
    }
}
