/*
 * Callbacks for a task's start, progress values, error message and final result string.
 */
package com.talleren.fileupload;

public interface FileUploadApiDelegate {

  public void publishProgress(Integer[] values);

  public void onError(String errorMsg);

  public void postExecute(String result);

  public void preExecute();

}
