/*
 * Puts text into the Editable over the current selection.
 */
package com.eco.lib_eco_im.ui.view.Emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that inserts an emotion at its cursor.
 */
public class EmotionEditText extends EditText {
  public EmotionEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void insertEmotion(String emotion) {
    // Without a cursor the getters give -1, clamped here to 0; min and max order a backwards
    // selection, so "ab" with the cursor at 1 becomes a, the emotion, b.
    int start = Math.max(getSelectionStart(), 0);
    int end = Math.max(getSelectionEnd(), 0);
    getText().replace(Math.min(start, end), Math.max(start, end), emotion);
  }
}
