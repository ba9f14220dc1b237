package com.dalnonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** A screen whose one button fails: the app's code throws, as an app with a fault does. */
public class CrashActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.crash);

    findViewById(R.id.crash).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        throw new IllegalStateException("The crash button failed.");
      }
    });
  }
}
