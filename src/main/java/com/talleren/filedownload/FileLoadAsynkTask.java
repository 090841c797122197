/*
 * Fetches a list of remote files to their local paths on a background thread and reports each path
 * back to a delegate on the UI thread. onPreExecute records whether external storage is mounted
 * and writable. doInBackground creates the target directory, then for each model with a URL either
 * reuses an existing file or copies it from the URL. Because publishProgress carries no values,
 * each finished path is queued in pendingPaths and onProgressUpdate takes one path per call.
 * onPostExecute signals the end of the whole list.
 */
package com.talleren.filedownload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.talleren.utils.AppConstants;
import com.talleren.utils.FileUtils;
import com.talleren.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileLoadAsynkTask extends AsyncTask<Void, Void, ArrayList<String>> implements
    AppConstants {


  private boolean mExternalStorageAvailable;
  private boolean mExternalStorageWriteable;
  private String directory;
  private ArrayList<FileDownloadModel> urlList;
  private FileLoadAsyncTaskListDelegate delegate;
  private Activity activity;
  private String localPath;
  private boolean isToPublishProgress = true;
  /**
   * Thread-safe FIFO that hands paths from the worker thread to the UI thread. Exactly one entry
   * is added before each publishProgress, so each poll returns the path belonging to its own
   * progress call.
   */
  private final ConcurrentLinkedQueue<String> pendingPaths = new ConcurrentLinkedQueue<String>();

  /**
   * Wraps the single model in a new list so both constructors feed the same loop.
   */
  public FileLoadAsynkTask(FileLoadAsyncTaskListDelegate delegate, FileDownloadModel model,
      String imagedirectory, Activity activity) {
    this.delegate = delegate;
    this.activity = activity;
    this.urlList = new ArrayList<FileDownloadModel>();
    this.urlList.add(model);
    this.directory = imagedirectory;
    mExternalStorageAvailable = false;
    mExternalStorageWriteable = false;
  }

  public FileLoadAsynkTask(FileLoadAsyncTaskListDelegate delegate,
      ArrayList<FileDownloadModel> urlList, String imagedirectory, Activity activity) {
    this.delegate = delegate;
    this.activity = activity;
    this.urlList = urlList;
    this.directory = imagedirectory;
    mExternalStorageAvailable = false;
    mExternalStorageWriteable = false;
  }

  @Override
  protected void onPreExecute() {

    super.onPreExecute();

    String state = Environment.getExternalStorageState();
    // For example, MEDIA_MOUNTED_READ_ONLY sets available but not writable, which still skips
    // every download below.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageWriteable = true;
      mExternalStorageAvailable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Something else is wrong. It may be one of many other states, but all we need
      // to know is we can neither read nor write
      mExternalStorageWriteable = false;
      mExternalStorageAvailable = false;
    }

  }

  @Override
  protected ArrayList<String> doInBackground(Void... params) {
    Logger.debug("Async doInBackground");
    FileUtils.getInstance().createDirIfNotExists(directory);
    ArrayList<String> localPathList = new ArrayList<>();
    for (int i = 0; i < urlList.size(); i++) {
      String imageurl = urlList.get(i).getImageUrl();
      // A model whose URL is null is skipped with no progress report.
      if (imageurl != null) {
        Logger.debug("image url in image task-->" + imageurl);
        localPath = urlList.get(i).getImageLocalPath();
        File file = new File(localPath);
        // An existing file is reported without downloading. The cancel check is not reached on
        // this path.
        if (file.exists()) {
          if (isToPublishProgress) {
            pendingPaths.add(localPath);
            publishProgress();

          }
          continue;
        } else {
          try {
            // Needs both flags. On read-only or missing storage nothing is copied, yet the finally
            // block still reports the path.
            if (mExternalStorageAvailable && mExternalStorageWriteable) {
              FileUtils.getInstance().copyFileFromURL(imageurl, localPath);
            }
          } catch (Exception e) {
            Logger.debug("Exception image loading com.talleren.asynctask");
            e.printStackTrace();
          } finally {
            // Runs whether the copy succeeded, failed or was skipped, so the delegate can receive
            // a path whose file does not exist. Cancellation is checked only here, after each
            // download attempt.
            pendingPaths.add(localPath);
            publishProgress();

            if (isCancelled()) {
              break;
            }
          }
        }
      }
    }
    return localPathList;
  }

  @Override
  protected void onPostExecute(ArrayList<String> filePaths) {

    super.onPostExecute(filePaths);
    // A delegate is required here; only onProgressUpdate checks for null.
    delegate.imageLoadAsyncTaskListOnComplete();

  }
  
  

  @Override
  protected void onProgressUpdate(Void... values) {
    Logger.debug("Publish progress");
    String path = pendingPaths.poll();
    if (delegate != null) {
      delegate.imageLoadAsyncTaskListUpdates(path);
    }
    super.onProgressUpdate(values);
  }

  /**
   * Takes the task to run as an argument, usually the task itself. Above HONEYCOMB_MR1 it uses the
   * thread pool, so downloads are not queued behind other AsyncTasks on the default serial
   * executor.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void execute(AsyncTask<Void, Void, ArrayList<String>> ImageLoadAsyncTaskList) {
    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
      ImageLoadAsyncTaskList.execute();
    } else {
      ImageLoadAsyncTaskList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }



}
