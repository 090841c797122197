package com.talleren.dao;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Opens the database once off the UI thread, so that creating or upgrading its tables does not
 * hold up the first screen, then reports on the UI thread.
 */
public class CreateOrUpgradeDbTask extends AsyncTask<Void, Void, Boolean> {

    public interface DbTaskDelegate {
        /** @param result true when the database could be opened */
        void dbTaskCompletedWithResult(Boolean result);
    }

    private final DbTaskDelegate delegate;
    private final Context context;

    public CreateOrUpgradeDbTask(DbTaskDelegate delegate, Context context) {
        this.delegate = delegate;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DbHelper.init(context);
        DbHelper dbHelper = DbHelper.sharedDbHelper();
        try {
            dbHelper.openDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        dbHelper.closeDatabase();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (delegate != null) {
            delegate.dbTaskCompletedWithResult(result);
        }
    }
}
