/*
 * Tracks the soft keyboard on each global layout of the activity's decor view and tells listeners
 * when it opens, changes height or closes. Reported heights are kept in KV under
 * last_keyboard_height, so later instances can read them.
 */
package com.fm1031.app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {
  public interface SoftKeyboardStateListener {
    void onSoftKeyboardOpened(int keyboardHeightInPx, boolean heightChanged);

    void onSoftKeyboardClosed();
  }

  private static final String KEY_KEYBOARD_HEIGHT = "last_keyboard_height";

  private final ArrayList<SoftKeyboardStateListener> mListeners =
      new ArrayList<SoftKeyboardStateListener>();

  private final View mRootView;

  private boolean mOpened;

  public SoftKeyboardStateHelper(Activity activity) {
    mRootView = activity.getWindow().getDecorView();
    mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  public int getLastKeyboardHeight() {
    return KV.getInt(KEY_KEYBOARD_HEIGHT, 0);
  }

  public void addStateListener(SoftKeyboardStateListener listener) {
    mListeners.add(listener);
  }

  @Override
  public void onGlobalLayout() {
    Rect r = new Rect();
    mRootView.getWindowVisibleDisplayFrame(r);
    // The part of the view below the visible frame counts as keyboard. A 1600 px view with frame
    // bottom 1000 gives 600 > 400, so the keyboard is open; a frame bottom of 1500 gives 100, so
    // it is closed.
    int height = mRootView.getHeight() - r.bottom;
    if (height > mRootView.getHeight() / 4) {
      boolean changed = height != getLastKeyboardHeight();
      // While the keyboard stays open, only a new height is reported again. The first open after a
      // close always reports, with heightChanged false if the height matches the stored value.
      if (mOpened && !changed) {
        return;
      }
      KV.put(KEY_KEYBOARD_HEIGHT, height);
      mOpened = true;
      for (SoftKeyboardStateListener l : mListeners) {
        l.onSoftKeyboardOpened(height, changed);
      }
    } else if (mOpened) {
      mOpened = false;
      for (SoftKeyboardStateListener l : mListeners) {
        l.onSoftKeyboardClosed();
      }
    }
  }
}
