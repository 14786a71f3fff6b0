/*
 * Static wrappers over the default SharedPreferences, looked up on every call through
 * BaseApp.mApp, so BaseApp.onCreate must have run first. Writes use apply, which updates memory at
 * once and writes to disk asynchronously.
 */
package com.fm1031.app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fm1031.app.abase.BaseApp;

public class KV {
  private static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(BaseApp.mApp);
  }

  public static String getString(String key, String defValue) {
    return prefs().getString(key, defValue);
  }

  public static boolean getBoolean(String key, boolean defValue) {
    return prefs().getBoolean(key, defValue);
  }

  public static int getInt(String key, int defValue) {
    return prefs().getInt(key, defValue);
  }

  public static void put(String key, String value) {
    prefs().edit().putString(key, value).apply();
  }

  public static void put(String key, int value) {
    prefs().edit().putInt(key, value).apply();
  }

  public static void remove(String key) {
    prefs().edit().remove(key).apply();
  }
}
