package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A setStepper task played back on PickerActivity's number picker (a session of its own). */
@RunWith(RobolectricTestRunner.class)
public class PickerPlaybackTest extends PickerSession {

  @Test
  public void setStepperSetsThePickerThroughTheAppsListener() throws Exception {
    Activity activity = launch("Automation", "[" + task(2, "initiate", "\"Automation\"") + ","
        + task(3, "setStepper", "{\"params\":{\"arg1\":\"id=amount\",\"arg2\":\"7\"}}") + ","
        + task(9, "terminate", "null") + "]");
    assertNotNull("session ended", ExampleLauncher.runUntilAgent(60000));
    assertEquals(7, ((NumberPicker) activity.findViewById(R.id.amount)).getValue());
    assertEquals("Amount: 7", ((TextView) activity.findViewById(R.id.picked)).getText().toString());

    // The back key, sent to the window, reaches the activity through the driver's window callback.
    View decor = activity.getWindow().getDecorView();
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(activity.isFinishing());
  }
}
