/*
 * Application subclass whose onCreate adds nothing beyond the platform's default startup.
 */
package com.talleren.facebook;

import android.app.Application;

/**
 * Application entry point.
 */
public class MessengerSendSampleApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
  }
}
