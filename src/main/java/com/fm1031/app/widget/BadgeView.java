/*
 * Builds the badge by wrapping the target: a FrameLayout takes the target's place and layout
 * params in its parent. The target fills the frame as child 0 and the badge sits at top right as
 * child 1, drawn over it. The oval ShapeDrawable is the background, so setBadgeBackgroundColor
 * recolours its paint.
 */
package com.fm1031.app.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A TextView laid over the top-right corner of its target view, hidden until {@link #show()}.
 */
public class BadgeView extends TextView {
  private final ShapeDrawable mBackground = new ShapeDrawable(new OvalShape());

  public BadgeView(Context context, View target) {
    super(context);
    setBackground(mBackground);
    setVisibility(View.GONE);

    // The target must already sit in a ViewGroup; it is removed before being added to the frame,
    // because a view can have only one parent.
    ViewGroup parent = (ViewGroup) target.getParent();
    int index = parent.indexOfChild(target);
    FrameLayout frame = new FrameLayout(context);
    parent.removeView(target);
    parent.addView(frame, index, target.getLayoutParams());
    frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
  }

  public void setBadgeMargin(int margin) {
    ((FrameLayout.LayoutParams) getLayoutParams()).setMargins(0, margin, margin, 0);
  }

  public void setBadgeBackgroundColor(int color) {
    mBackground.getPaint().setColor(color);
  }

  public void show() {
    setVisibility(View.VISIBLE);
  }

  public void hide() {
    setVisibility(View.GONE);
  }
}
