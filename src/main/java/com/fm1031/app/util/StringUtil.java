/*
 * True for null or a zero-length string, via TextUtils.isEmpty.
 */
package com.fm1031.app.util;

import android.text.TextUtils;

public class StringUtil {
  public static boolean empty(String s) {
    return TextUtils.isEmpty(s);
  }
}
