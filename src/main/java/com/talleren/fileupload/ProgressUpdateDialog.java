/*
 * Dialog on a transparent window that shows a 0 to 100 progress bar with a matching percentage
 * label.
 */
package com.talleren.fileupload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talleren.R;

public class ProgressUpdateDialog extends Dialog {

  private ProgressBar pbLoading;
  private TextView txtLoadingPer;

  public ProgressUpdateDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Clears the default dialog background so only the layout's own drawing shows.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    setContentView(R.layout.dialog_images_load);
    initLayout();
  }

  private void initLayout() {
    pbLoading = (ProgressBar) findViewById(R.id.pb_images_loading);
    pbLoading.setMax(100);
    txtLoadingPer = (TextView) findViewById(R.id.txt_loading_perc);
    txtLoadingPer.setText("0%");
  }

  /**
   * Usable only after the dialog has been created, because initLayout finds the views. For
   * example, 42 puts the bar at 42 of 100 and the label at "42%".
   */
  public void setProgressBar(int i) {
    pbLoading.setProgress(i);
    txtLoadingPer.setText(i + "%");
  }
}
