/*
 * Records key input in a gesture session. The name field's search editor action, then the menu key
 * and the back key sent through the window, must each reach the server as a recorded action,
 * checked in turn with next().
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyboard's return key and the device's menu and back keys in a recording session. */
@RunWith(RobolectricTestRunner.class)
public class KeyRecordingTest extends GestureSession {

  /**
   * Sends a down and then an up for the key through the decor view, so the window callback sees
   * both.
   */
  private void press(int keyCode) {
    View decor = activity.getWindow().getDecorView();
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  @Test
  public void keysAreRecorded() throws Exception {
    EditText name = (EditText) activity.findViewById(R.id.name);
    // The field's return key is a search key.
    name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertOn("name", next("keyboardReturn"));
    // The search action also runs the greeting, here with an empty name.
    assertEquals("Hello, !", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    press(KeyEvent.KEYCODE_MENU);
    assertNotNull(next("menu"));
    press(KeyEvent.KEYCODE_BACK);
    assertNotNull(next("back"));
    session.end();
  }
}
