/*
 * A dialog showing an indeterminate ProgressBar beside a message in a horizontal LinearLayout,
 * both centred vertically; setMessage rewrites the same TextView, so an open dialog changes its
 * text in place.
 */
package com.eco.lib_eco_im.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class IMLoadingDialog extends Dialog {
  private final TextView mMessage;

  public IMLoadingDialog(Context context, String msg) {
    super(context);
    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    layout.addView(new ProgressBar(context));
    mMessage = new TextView(context);
    mMessage.setText(msg);
    layout.addView(mMessage);
    setContentView(layout);
  }

  public void setMessage(String msg) {
    mMessage.setText(msg);
  }
}
