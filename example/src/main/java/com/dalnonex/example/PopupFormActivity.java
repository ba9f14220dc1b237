package com.dalnonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.konylabs.api.ui.KonyPopup;

/**
 * A form of an app built on a cross-platform framework, whose popups are the framework's own: its
 * popup holds a "Confirm" label that confirms when clicked.
 */
public class PopupFormActivity extends Activity {

  private TextView message;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    message = new TextView(this);
    setContentView(message);
  }

  /** Shows the popup over the form. */
  public KonyPopup showPopup() {
    TextView confirm = new TextView(this);
    confirm.setId(R.id.confirm);
    confirm.setText("Confirm");
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        message.setText("Confirmed");
      }
    });
    KonyPopup popup = new KonyPopup(confirm, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.showAtLocation(message, Gravity.CENTER, 0, 0);
    return popup;
  }
}
