/*
 * Receives each loaded file path, then one call once the whole list is done.
 */
package com.talleren.filedownload;

public interface FileLoadAsyncTaskListDelegate {

  public void imageLoadAsyncTaskListUpdates(String imagePath);

  public void imageLoadAsyncTaskListOnComplete();
}
