/*
 * Shows msg as a short Toast in the given context.
 */
package com.fm1031.app.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {
  public static void toast(Context context, String msg, String type) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }
}
