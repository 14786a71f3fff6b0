/*
 * On submit, returns the LocalResult under EXTRA_RESULT with RESULT_OK and closes the screen.
 */
package com.fm1031.app.activity.common;

import android.content.Intent;

public class RichInputActivity extends AbsRichInputActivity {
  @Override
  protected void onSubmitClicked(LocalResult localResult) {
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, localResult));
    finish();
  }
}
