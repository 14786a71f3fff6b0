/*
 * Fills a GridView with the R.array.emotions strings, each in a simple_list_item_1 cell, and hands
 * the tapped string to the linked EmotionEditText's insertEmotion.
 */
package com.eco.lib_eco_im.ui.view.Emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.czfw.app.R;

/**
 * A grid of the emoji characters of R.array.emotions; a tap inserts one into the editor.
 */
public class EmotionGrid extends GridView {
  private EmotionEditText mEditText;

  public EmotionGrid(Context context, AttributeSet attrs) {
    super(context, attrs);
    setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.emotions)));
    setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mEditText.insertEmotion((String) parent.getItemAtPosition(position));
      }
    });
  }

  /**
   * Must be called before the first tap, since the click listener uses mEditText without a null
   * check.
   */
  public void setEmotionEditText(EmotionEditText editText) {
    mEditText = editText;
  }
}
