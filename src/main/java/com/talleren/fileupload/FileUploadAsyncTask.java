/*
 * Callers configure the task with setFileUploadUrl, addFilePart and, optionally, setActivity or a
 * delegate before running it, because doInBackground reads those fields. doInBackground first
 * builds each part's header and adds up the header, file and trailer sizes, so the request can
 * stream in fixed-length mode without buffering the files. It then writes every part, publishing a
 * rising percentage, and reads the response body. errorMessage is the only signal from the worker
 * thread to onPostExecute: it is set on an IOException and selects onError over postExecute.
 */
package com.talleren.fileupload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.talleren.application.ApplicationController;
import com.talleren.networking.AbstractApiModel;
import com.talleren.utils.AppPreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads files as one multipart/form-data POST, each file under the part name it was added
 * with, and reports to the delegate: preExecute, the percentage sent, then postExecute with the
 * server's answer (whatever its HTTP status), or onError when no answer came. With an activity
 * set, a progress dialog is shown meanwhile; with a ProgressUpdateDialog, that one shows the
 * percentage.
 */
public class FileUploadAsyncTask extends AsyncTask<Void, Integer, String> {

  /**
   * CRLF line breaks, as multipart bodies require between boundaries, headers and content.
   */
  private static final String LINE_END = "\r\n";

  private FileUploadApiDelegate delegate;
  private ProgressUpdateDialog progressUpdateDialog;
  private ProgressDialog progressDialog;
  private Activity activity;
  private String fileUploadUrl;
  /** Part name to local file path, in the order added. */
  private final LinkedHashMap<String, String> fileParts = new LinkedHashMap<String, String>();
  /**
   * Set only by doInBackground on an IOException and never cleared.
   */
  private String errorMessage;

  public FileUploadAsyncTask() {
  }

  public FileUploadAsyncTask(FileUploadApiDelegate delegate, ProgressUpdateDialog progressUpdateDialog) {
    this.delegate = delegate;
    this.progressUpdateDialog = progressUpdateDialog;
  }

  public void setDelegate(FileUploadApiDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * A repeated name replaces the earlier path but keeps its first position, since the
   * LinkedHashMap keeps insertion order; that order is the order of parts in the body.
   */
  public void addFilePart(String name, String localPath) {
    fileParts.put(name, localPath);
  }

  public void setFileUploadUrl(String fileUploadUrl) {
    this.fileUploadUrl = fileUploadUrl;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  @Override
  protected void onPreExecute() {
    if (delegate != null) {
      delegate.preExecute();
    }
    // A supplied ProgressUpdateDialog takes precedence. The plain spinner is used only when there
    // is none and the activity is not finishing.
    if (progressUpdateDialog != null) {
      progressUpdateDialog.show();
    } else if (activity != null && !activity.isFinishing()) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage("Loading...");
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  @Override
  protected String doInBackground(Void... params) {
    // The timestamp suffix keeps the boundary unlikely to occur inside the file bytes.
    String boundary = "----TallerenUpload" + System.currentTimeMillis();
    HttpURLConnection connection = null;
    try {
      // Everything but the file contents, worked out first so the length is known.
      ArrayList<byte[]> heads = new ArrayList<byte[]>();
      ArrayList<File> files = new ArrayList<File>();
      // Starts with the closing boundary line. For two parts the total becomes that line, plus
      // each part's header bytes, its file length and 2 for the CRLF after the file.
      long totalLength = ("--" + boundary + "--" + LINE_END).length();
      for (Map.Entry<String, String> part : fileParts.entrySet()) {
        File file = new File(part.getValue());
        // An unknown extension gives null, which falls back to application/octet-stream below.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        byte[] head = ("--" + boundary + LINE_END
            + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
            + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_END
            + LINE_END).getBytes("UTF-8");
        heads.add(head);
        files.add(file);
        // Headers are counted as UTF-8 bytes, so file names with non-ASCII characters are measured
        // by their encoded length.
        totalLength += head.length + file.length() + LINE_END.length();
      }

      connection = (HttpURLConnection) new URL(fileUploadUrl).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(60000);
      // The declared length must match the bytes written exactly. A file whose size changes
      // between measuring and sending makes the write or close throw an IOException, which lands
      // in onError.
      connection.setFixedLengthStreamingMode(totalLength);
      connection.setRequestProperty(AbstractApiModel.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
      // Falls back to the application context so the session key is still sent without an
      // activity; with neither, the header is left out.
      Context context = activity != null ? activity : ApplicationController.getContext();
      if (context != null) {
        connection.setRequestProperty(AbstractApiModel.X_API_KEY, new AppPreferenceManager(context).getSessionKey());
      }

      OutputStream out = connection.getOutputStream();
      long sent = 0;
      int percent = 0;
      byte[] buffer = new byte[8192];
      for (int i = 0; i < heads.size(); i++) {
        out.write(heads.get(i));
        sent += heads.get(i).length;
        InputStream in = new FileInputStream(files.get(i));
        try {
          int read;
          while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            sent += read;
            // Publishes only when the whole percentage rises. With totalLength 200000, a first
            // read of 4096 bytes gives 2, and nothing more is published until sent reaches 6000,
            // which gives 3.
            if (sent * 100 / totalLength > percent) {
              percent = (int) (sent * 100 / totalLength);
              publishProgress(percent);
            }
          }
        } finally {
          in.close();
        }
        out.write(LINE_END.getBytes("UTF-8"));
      }
      out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
      out.close();
      // The closing boundary is not added to sent, so the loop usually stops below 100. This call
      // guarantees a final 100, even when no file part was added.
      publishProgress(100);

      int status = connection.getResponseCode();
      // Status 400 and above is read from the error stream, so the server's error body still
      // reaches postExecute. A null error stream is turned into "" by readAll.
      InputStream response = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      return readAll(response);
    } catch (IOException e) {
      e.printStackTrace();
      errorMessage = String.valueOf(e.getMessage());
      return null;
    } finally {
      if (connection != null) {
        // Runs after success and failure alike, releasing the connection either way.
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    if (progressUpdateDialog != null && progressUpdateDialog.isShowing()) {
      progressUpdateDialog.setProgressBar(values[0]);
    }
    if (delegate != null) {
      delegate.publishProgress(values);
    }
  }

  @Override
  protected void onPostExecute(String result) {
    if (progressUpdateDialog != null && progressUpdateDialog.isShowing()) {
      progressUpdateDialog.dismiss();
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (delegate == null) {
      return;
    }
    // The choice rests on errorMessage, not on a null result: a failed status with a body still
    // goes to postExecute.
    if (errorMessage != null) {
      delegate.onError(errorMessage);
    } else {
      delegate.postExecute(result);
    }
  }

  /** Runs the task on the thread pool, so it does not wait behind other tasks. */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void execute(FileUploadAsyncTask fileUploadAsyncTask) {
    fileUploadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Returns "" for a missing stream and decodes the body as UTF-8; the stream is closed even when
   * a read throws.
   */
  private static String readAll(InputStream in) throws IOException {
    if (in == null) {
      return "";
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    try {
      while ((read = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    return bytes.toString("UTF-8");
  }
}
