/*
 * Makes a set of ImageViews act as radio buttons. mViews and mNormalResIds are parallel lists,
 * with index i holding a view and its normal image. A click resets every view to its normal image,
 * marks the clicked view selected with its selected image, then calls that view's listener.
 */
package com.fm1031.app.util;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageViewRadioGroup {
  private final ArrayList<ImageView> mViews = new ArrayList<ImageView>();

  private final ArrayList<Integer> mNormalResIds = new ArrayList<Integer>();

  /**
   * The listener runs on every click, including a repeat click on the view that is already
   * selected, so it must not be null.
   */
  public void addSelector(final ImageView view, final View.OnClickListener listener, int normalResId,
      final int selectedResId) {
    mViews.add(view);
    mNormalResIds.add(normalResId);
    view.setImageResource(normalResId);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearSelected();
        view.setSelected(true);
        view.setImageResource(selectedResId);
        listener.onClick(v);
      }
    });
  }

  public void clearSelected() {
    for (int i = 0; i < mViews.size(); i++) {
      mViews.get(i).setSelected(false);
      mViews.get(i).setImageResource(mNormalResIds.get(i));
    }
  }
}
