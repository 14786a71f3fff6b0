/*
 * Shows an address input; tapping confirm returns RESULT_OK with the typed text under the
 * "address" extra and closes. Leaving the screen any other way sets no result here.
 */
package com.fm1031.app.activity.faq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.czfw.app.R;

public class SelectMyAdrress extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_my_address);
    findViewById(R.id.select_address_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText input = (EditText) findViewById(R.id.select_address_input);
        setResult(RESULT_OK, new Intent().putExtra("address", input.getText().toString()));
        finish();
      }
    });
  }
}
