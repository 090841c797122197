/*
 * Runs one HTTP request to the app's API on a background thread and hands the raw JSON text back
 * to a callback on the UI thread. A caller builds the task, sets the request model, method code
 * and callback, then starts it through execute(task). With an Activity it shows a progress dialog
 * while the request runs; with only a Context it runs without one. After a run that was not
 * cancelled, the response is checked for a 401 status before the callback gets it.
 */
package com.talleren.networking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonSyntaxException;
import com.talleren.R;
import com.talleren.model.MessageModel;
import com.talleren.socket.SocketHelper;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.NetworkUtils;

public class ApiCallAsyncTask extends AsyncTask<Void, Void, String> implements AppConstants, DialogInterface.OnDismissListener {

	/**
	 * Keeps the Activity for the progress dialog and for the finishing check in onPostExecute; the
	 * same Activity also serves as the Context for the connectivity check and response parsing.
	 */
	public ApiCallAsyncTask(Activity activity) {
		this.activity = activity;
		this.context = activity;

		progressBarTitle = "";
		progressBarMsg = "Loading...";
		isProgressBarCancellable = false;
	}

	/**
	 * Leaves activity null, so onPreExecute creates no dialog and onPostExecute calls back
	 * whenever context is non-null, with no finishing check.
	 */
	public ApiCallAsyncTask(Context context) {
		this.context = context;

		progressBarTitle = "";
		progressBarMsg = "Loading...";
		isProgressBarCancellable = false;
	}

	/**
	 * Lets a caller that built the task without an Activity supply the Context afterwards; it has
	 * to be set before execute because doInBackground reads it for the connectivity check and the
	 * error text.
	 */
	public void setContext(Context context){
		this.context = context;
	}

	/**
	 * Notified when the progress dialog closes other than at the normal end in onPostExecute, for
	 * example through a user cancel or onCancelled.
	 */
	public interface ProgressBarDismissListener{
		public void onProgressBarDismiss();
	}


	private ApiCallAsyncTaskDelegate delegate;
	private ProgressDialog progressDialog;
	private String progressBarMsg;
	private String progressBarTitle;
	private boolean isProgressBarCancellable;
	/**
	 * Defaults to true; false still builds the dialog in onPreExecute but never shows it.
	 */
	private boolean isProgressBarVisible = true;
	/**
	 * Defaults to 0, so a task whose method is never set sends a GET.
	 */
	private int httpMethod;
	private AbstractApiModel requestModel;
	private ProgressBarDismissListener progressBarDismissListener;
	protected static final String X_API_VERSION = "x-api-version";

	private String jsonPostResponse;
	/**
	 * Set at the start of onPostExecute so the dismiss done there does not reach
	 * progressBarDismissListener.
	 */
	private boolean restrictProgressBarDissmiss;
	private Activity activity;
	private Context context;

	/** make progress bar visible */
	public void setProgressBarVisible(boolean isProgressBarVisible) {
		this.isProgressBarVisible = isProgressBarVisible;
	}

	/**
	 * set TitleOfProgressBar
	 * 
	 * @param progressBarTitle
	 */
	public void setProgressBarTitle(String progressBarTitle) {
		this.progressBarTitle = progressBarTitle;
	}

	/**
	 * set MessageOfProgressBar
	 * 
	 * @param progressBarMessage
	 */
	public void setProgressBarMessage(String progressBarMessage) {
		this.progressBarMsg = progressBarMessage;
	}

	/** make progre bar cancellable */
	public void setProgressBarCancellable(boolean isCancellable) {
		this.isProgressBarCancellable = isCancellable;
	}

	/**
	 * provide methods 0 (GET), 1 (POST), 2 (PUT), 3 (DELETE)
	 * 
	 * @param httpMethod
	 */
	public void setHttpMethod(int httpMethod) {
		this.httpMethod = httpMethod;
	}

	/**
	 * @param requestModel
	 *            : set Model of Webservice
	 */
	public void setApiModel(AbstractApiModel requestModel) {
		this.requestModel = requestModel;
	}

	/**
	 * @param delegate
	 *            : set callback
	 */
	public void setApiCallAsyncTaskDelegate(ApiCallAsyncTaskDelegate delegate) {
		this.delegate = delegate;
	}

	public void setOnProgressBarDismissListener(ProgressBarDismissListener progressBarDismissListener) {
		this.progressBarDismissListener = progressBarDismissListener;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Without an Activity there is no window to attach a dialog to, so Context-only tasks skip
		// the dialog entirely.
		if(activity!=null) {
				if (!activity.isFinishing()) {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setTitle(progressBarTitle);
					progressDialog.setOnDismissListener(this);
					progressDialog.setMessage(progressBarMsg);
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setCancelable(isProgressBarCancellable);
					progressDialog.setCanceledOnTouchOutside(false);
					// The finishing state is checked again right before show, and show is wrapped
					// because showing on a window that is going away can throw.
					if (isProgressBarVisible && !activity.isFinishing()) {
						try {
							progressDialog.show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// Gives the worker thread a slightly more favourable priority than normal.
		Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
		APICall apiCall = new APICall();

		// Without a connection no request is made and the callback receives an error JSON built
		// from the slow-connection string.
		if (!NetworkUtils.getInstance().isNetworkAvailable(context)) {
			String errorJson = CommonUtils.getInstance().getErrorJson(context.getResources().getString(R.string.internet_connection_slow));
			return errorJson;
		}
		try{
		// Method codes 0 to 3 pick GET, POST, PUT and DELETE; any other code leaves
		// jsonPostResponse as it was, which is null on a first run.
		if (httpMethod == 0) {
			jsonPostResponse = apiCall.jsonFromUrlGetRequest(requestModel, this.activity, context);
		} else if (httpMethod == 1) {
			jsonPostResponse = apiCall.jsonFromUrlPostRequest(requestModel, this.activity, context);
		} else if (httpMethod == 2) {
			jsonPostResponse = apiCall.jsonFromUrlPutRequest(requestModel, this.activity,context);
		} else if (httpMethod == 3) {
			jsonPostResponse = apiCall.jsonFromUrlDeleteRequest(requestModel, this.activity,context);
		}

		return jsonPostResponse;

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onPostExecute(String jsonPostResponse) {
		// Set before the dismiss below, so onDismiss sees it and the dismiss listener is not told
		// about this normal close.
		restrictProgressBarDissmiss = true;

		// a 401 means the session expired: drop the socket and the stored data
		if(activity != null) {

            ResponseParser responseParser = new ResponseParser(activity);
            MessageModel messagModel = responseParser.getErrorModel(jsonPostResponse);
            // A null error model or any status other than 401 leaves the socket and stored data
            // untouched.
            if (messagModel != null && messagModel.getStatusCode() == 401) {
                SocketHelper.getInstance(activity.getApplicationContext())
                        .dissconnectSocket();
                AppPreferenceManager appPreferenceManager = new AppPreferenceManager(activity);
                appPreferenceManager.clearAllData();
            }
        }else if(context != null){

            ResponseParser responseParser = new ResponseParser(context);
            MessageModel messagModel = responseParser.getErrorModel(jsonPostResponse);
            if (messagModel != null && messagModel.getStatusCode() == 401) {
                SocketHelper.getInstance(context.getApplicationContext())
                        .dissconnectSocket();
                AppPreferenceManager appPreferenceManager = new AppPreferenceManager(context);
                appPreferenceManager.clearAllData();
            }
        }



		// The dialog exists only when an Activity was given, matching the creation rule in
		// onPreExecute.
		if (progressDialog != null && activity!=null) {
			progressDialog.dismiss();
		}
		// The callback runs only for a task that was not cancelled; with an Activity it also needs
		// that Activity to be still alive, while Context-only tasks need just a non-null context.
		if (!isCancelled()) {
			try {
				if (delegate != null && activity != null && !activity.isFinishing()) {
					delegate.apiCallResult(jsonPostResponse);
				} else if (delegate != null && activity == null && context != null) {
					delegate.apiCallResult(jsonPostResponse);
				}
			} catch (JsonSyntaxException jsonSyntaxException) {
				jsonSyntaxException.printStackTrace();
			}catch (IllegalArgumentException illegarArgumentException){
					illegarArgumentException.printStackTrace();
			}catch (WindowManager.BadTokenException badTokenException){
				badTokenException.printStackTrace();
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onCancelled() {
		// restrictProgressBarDissmiss is still false here, so closing a shown dialog also notifies
		// the dismiss listener.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onCancelled();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (progressBarDismissListener != null && !restrictProgressBarDissmiss) {
			progressBarDismissListener.onProgressBarDismiss();

		}
	}

	/**
	 * Starts the given task, not necessarily this one; on API 12 and below it uses plain execute,
	 * and from API 13 it uses the shared thread pool so several API calls can run at the same time
	 * instead of one after another.
	 */
	@TargetApi(11)
	public void execute(AsyncTask<Void, Void, String> apiCallAsyncTask) {
		if (android.os.Build.VERSION.SDK_INT <= 12) {
			apiCallAsyncTask.execute();
		} else {
			apiCallAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
