/*
 * Shows a pull-to-refresh notification history, seeded from the local NotificationModel store and
 * extended by server requests that pass the newest stored creation time. New items from a response
 * are inserted into the store by a background task, then appended to notificationList, which backs
 * the adapter. After that the unread count is reset on the server and locally. For users whose
 * role is passenger it also fetches the credit balance and rewrites a menu title.
 * notificationList, the adapter and the badge views are shared by these callbacks.
 */
package com.talleren.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talleren.R;
import com.talleren.adapter.NotificationHistoryListAdapter;
import com.talleren.application.ApplicationController;
import com.talleren.model.CreditModel;
import com.talleren.model.NotificationHistoryModel;
import com.talleren.model.NotificationModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationFragment extends AbstractFragment {

  private PullToRefreshListView lvNotificationsHistory;
  private NotificationHistoryListAdapter notificationHistoryListAdapter;
  private ApiCallAsyncTask apiCallAsyncTask;
  private ApiCallAsyncTask resetNotificationsApiCallAsyncTask;
  private List<NotificationModel> notificationList;
  private Activity activity;
  private long lastCreatedTime;
  private TextView txtMessage;
  private boolean isFirstTimeApiCall = true;

  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    onDestroyView();
    AlertDialogMessage.cancelPreviousAlertDialog();
    View view = inflater.inflate(R.layout.fragment_notification, null);
    activity = getActivity();
    // Must run before the block below, because initView assigns a fresh empty notificationList.
    // The stored list then replaces it; in the reverse order the stored notifications would be
    // wiped.
    initView(view);

    lastCreatedTime = NotificationModel.getLastCreatedTime();
    // Zero means nothing is stored, so the table is cleared and the list starts empty. Otherwise
    // the stored notifications are shown at once, and the same time is passed to the request
    // below.
    if (lastCreatedTime != 0) {
      notificationList = NotificationModel.getNotificationList();
    } else {
      NotificationModel.clearNotificationTable();
    }
    setAdapter();
    String role = new AppPreferenceManager(activity).getUserRole();
    // The role is compared ignoring case. Only passenger triggers the credit request, and a null
    // role would throw here.
    if (role.equalsIgnoreCase("passenger")) {
      getCreditApi();
    } else if (role.equalsIgnoreCase("driver")) {

    }

    callNotificationApi(lastCreatedTime);
    return view;
  }

  public void initView(View view) {
    super.initUI(view);
    txtHeader.setText(getResources().getString(R.string.header_notifocation_history));
    txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
    lvNotificationsHistory = (PullToRefreshListView) view.findViewById(R.id.lv_notification);
    lvNotificationsHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        callNotificationApi(NotificationModel.getLastCreatedTime());
        ApplicationController.BADGE_COUNT = 0;
      }
    });
    txtMessage = (TextView) view.findViewById(R.id.txt_msg);
    notificationList = new ArrayList<NotificationModel>();
    setListeners();

  }

  private void setListeners() {

  }

  private void getCreditApi() {
    ApiCallAsyncTaskDelegate taskDelegate = new GetCreditApiResult();
    ApiCallAsyncTask apiCallAsyncTask =
        AsyncTaskForRequest.getCreditBalanceApiTask(activity, taskDelegate);
    // Runs without a progress bar because it only refreshes a balance in the background.
    apiCallAsyncTask.setProgressBarVisible(false);
    apiCallAsyncTask.execute(apiCallAsyncTask);
  }

  private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {
    @Override
    public void apiCallResult(String result) {
      // ApiErrorOkButtonListener does nothing, so dismissing an error alert raised through the
      // parser leaves the screen unchanged.
      responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
      // Gson returns null for a null or empty body, which skips the update, and throws on
      // malformed JSON.
      CreditModel creditModel = new Gson().fromJson(result, CreditModel.class);
      if (creditModel != null) {
        appPreferenceManager.setCreditDetailsData(result);
        // Rounded up to a whole number: 12.2 becomes 13 and is stored as "13".
        int credit = (int) Math.ceil(creditModel.getCredit());
        appPreferenceManager.setCreditBalance("" + credit);
        // Menu item 4 gets the credits label, four spaces, the currency name and the stored
        // balance, for example "<label>    <currency>13".
        if (activity instanceof PassengerMenuActivity
            && appPreferenceManager.getUserRole().equalsIgnoreCase("passenger")) {
          ((PassengerMenuActivity) activity).setMenuTitle(4,
              activity.getResources().getString(R.string.talleren_credits) + "    "
                  + activity.getResources().getString(R.string.currency_name)
                  + new AppPreferenceManager(activity).getCreditBalance());
        }
      }
    }
  }

  private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
    @Override
    public void onAlertDialogOkButtonListener() {} // Do Nothing
  }

  /**
   * The "00" pattern pads the integer part to two digits and prints no fraction. Default rounding
   * is half-even: 5 gives "05", 3.7 gives "04" and 2.5 gives "02". US symbols keep the output
   * independent of the device locale.
   */
  public String formatFigureToTwoPlaces(double n) {
    Locale.getDefault();
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    otherSymbols.setDecimalSeparator('.');
    DecimalFormat myFormatter = new DecimalFormat("00", otherSymbols);
    return myFormatter.format(n);
  }

  /**
   * The list may still be null when the stored list came back null. Later items are added to this
   * same list object with addAll, followed by notifyDataSetChanged.
   */
  private void setAdapter() {
    if (notificationList == null) {
      notificationList = new ArrayList<NotificationModel>();
    }
    notificationHistoryListAdapter = new NotificationHistoryListAdapter(activity, notificationList);
    lvNotificationsHistory.setAdapter(notificationHistoryListAdapter);
    notificationHistoryListAdapter.notifyDataSetChanged();

  }

  private void callNotificationApi(long createdTime) {
    apiCallAsyncTask =
        AsyncTaskForRequest.getNotificationApiTask(activity, new NotificationApiCallResult(),
            createdTime);
    // The spinner shows only when the store returns no list at all. The first call of this
    // fragment instance always shows it.
    apiCallAsyncTask.setProgressBarVisible((NotificationModel.getNotificationList() != null) ? false
        : true);
    if (isFirstTimeApiCall) {
      apiCallAsyncTask.setProgressBarVisible(true);
      isFirstTimeApiCall = false;
    }

    apiCallAsyncTask.execute(apiCallAsyncTask);
  }

  /**
   * Local counters are zeroed right after the request starts, without waiting for its empty
   * callback.
   */
  private void resetNotificationCount() {
    resetNotificationsApiCallAsyncTask =
        AsyncTaskForRequest.resetNotificationCountApiTask(activity,
            new ResetNotificationCountApiCallResult());
    resetNotificationsApiCallAsyncTask.execute(resetNotificationsApiCallAsyncTask);
    ApplicationController.BADGE_COUNT = 0;
    appPreferenceManager.setNotificationCount(0);
  }

  private class ResetNotificationCountApiCallResult implements ApiCallAsyncTaskDelegate {

    @Override
    public void apiCallResult(String result) {}
  }

  public class NotificationApiCallResult implements ApiCallAsyncTaskDelegate {

    @Override
    public void apiCallResult(String result) {
      // Stops the refresh indicator first, so it stops even when the response carries nothing
      // usable.
      lvNotificationsHistory.onRefreshComplete();
      // The error dialog is suppressed. Error text goes to txtMessage only while the list on
      // screen is still empty.
      responseParser.setToShowErrorDailog(false);
      responseParser.setTxtErrorMsg(notificationList.size() > 0 ? null : txtMessage);
      NotificationHistoryModel notificationHistoryModel =
          responseParser.getNotificationHistoryModel(result);
      if (notificationHistoryModel != null && notificationHistoryModel.getNotificationList() != null) {
        // Only a non-empty result clears the message target and is saved. An empty one leaves
        // txtMessage as the error target.
        if (notificationHistoryModel.getNotificationList().size() != 0) {
          responseParser.setTxtErrorMsg(null);
          saveNotificationIntoDb(notificationHistoryModel);
        }
      }
    }

  }

  private void saveNotificationIntoDb(NotificationHistoryModel notificationHistoryModel) {
    SaveNotificationIntoDbAsyncTask task =
        new SaveNotificationIntoDbAsyncTask(notificationHistoryModel);
    task.execute(task);
  }

  /**
   * Shows a non-cancelable progress dialog, inserts the fetched notifications on a background
   * thread, then on the UI thread appends them to the visible list, hides the badge and resets the
   * unread count.
   */
  private class SaveNotificationIntoDbAsyncTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    private NotificationHistoryModel notificationHistoryModel;

    public SaveNotificationIntoDbAsyncTask(NotificationHistoryModel notificationHistoryModel) {
      this.notificationHistoryModel = notificationHistoryModel;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(activity);
      progressDialog
          .setMessage(activity.getResources().getString(R.string.saving_notification_db));
      progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Lowers the thread priority so the database insert competes less with UI work.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      // The cast requires the model to return an ArrayList; any other List type throws
      // ClassCastException.
      NotificationModel.insertNotificationData((ArrayList<NotificationModel>) notificationHistoryModel
          .getNotificationList());
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      progressDialog.dismiss();
      // Appended after the existing items in the order the server sent them.
      notificationList.addAll(notificationHistoryModel.getNotificationList());
      notificationHistoryListAdapter.notifyDataSetChanged();
      txtBadgeCount.setVisibility(View.INVISIBLE);
      resetNotificationCount();
      super.onPostExecute(result);
    }

    /**
     * Same executor choice as the file tasks: the thread pool above HONEYCOMB_MR1, plain execute
     * below it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute(AsyncTask<Void, Void, Void> asyncTask) {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
        asyncTask.execute();
      } else {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }
  }
}
