/*
 * Stores the running Application in a static field once onCreate runs, so context-free helpers
 * such as KV can reach it.
 */
package com.fm1031.app.abase;

import android.app.Application;

public class BaseApp extends Application {
  public static BaseApp mApp;

  @Override
  public void onCreate() {
    super.onCreate();
    mApp = this;
  }
}
