/*
 * spin makes the bar visible and indeterminate; stopSpinning only ends indeterminate mode and
 * leaves the visibility as it is.
 */
package com.fm1031.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner.
 */
public class ProgressWheel extends ProgressBar {
  public ProgressWheel(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void spin() {
    setVisibility(View.VISIBLE);
    setIndeterminate(true);
  }

  public void stopSpinning() {
    setIndeterminate(false);
  }
}
