package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalnonex.android.proxy.TTWindowCallback12;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The number picker and the list fragment of PickerActivity in a recording session with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest extends PickerSession {

  /** Has the stand-in answer the next getTasks with these tasks (it serves its list in order). */
  private void serveLater(String tasks) {
    server.serve(tasks);
  }

  /** A tap at the view's centre, sent to its window as the system sends it. */
  private static void tap(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + view.getWidth() / 2f;
    float y = at[1] + view.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    View decor = view.getRootView();
    decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  /** Drags the picker's wheel up by one row, slowly (no fling), as a finger turns it one step on. */
  private static void turn(NumberPicker picker) {
    int[] at = new int[2];
    picker.getLocationInWindow(at);
    float x = at[0] + picker.getWidth() / 2f;
    float y = at[1] + picker.getHeight() / 2f;
    float slop = ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() + 1;
    float row = picker.getHeight() / 3f;
    long t = SystemClock.uptimeMillis();
    View decor = picker.getRootView();
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - slop, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - slop - row, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y - slop - row, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void recordingPushesSetStepperForATurnAndATapForAListFragmentItem() throws Exception {
    Activity activity = launch("Recording", "[" + task(2, "initiate", "\"Recording\"") + ","
        + task(3, "startRecording", "{\"params\":{}}") + "]");
    long end = System.currentTimeMillis() + 20000;
    while ((!TTRecorder.isRecording() || !(activity.getWindow().getCallback() instanceof TTWindowCallback12))
        && System.currentTimeMillis() < end) {
      ExampleLauncher.runUntilAgent(50);
    }
    // The activity manager has put its proxy between the window and the app: the touches below pass through it.
    assertTrue(activity.getWindow().getCallback() instanceof TTWindowCallback12);

    NumberPicker picker = (NumberPicker) activity.findViewById(R.id.amount);
    turn(picker);
    turn(picker);
    assertEquals(2, picker.getValue());
    assertEquals("Amount: 2", ((TextView) activity.findViewById(R.id.picked)).getText().toString());
    ExampleLauncher.runUntilAgent(1000);
    ListView fruits = ((PickerActivity.FruitListFragment) activity.getFragmentManager()
        .findFragmentById(R.id.fruit_list)).getListView();
    tap(fruits.getChildAt(2));
    assertEquals("Cherry", ((TextView) activity.findViewById(R.id.picked)).getText().toString());

    end = System.currentTimeMillis() + 20000;
    while (!(received().contains("setStepper") && received().contains("Cherry")) && System.currentTimeMillis() < end) {
      ExampleLauncher.runUntilAgent(100);
    }
    serveLater("[" + task(4, "stopRecording", "null") + "," + task(5, "terminate", "null") + "]");
    assertNotNull("session ended", ExampleLauncher.runUntilAgent(30000));
    String out = received();
    System.out.println(out);
    assertTrue(out, out.contains("{\\\"offset\\\":2.0,\\\"action\\\":\\\"setStepper\\\""));
    assertTrue(out, out.contains("{\\\"action\\\":\\\"tap\\\",\\\"locator\\\":"));
    assertTrue(out, out.contains("TextView[@text='Cherry']"));
  }
}
