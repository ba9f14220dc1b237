package com.dalnonex.example;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * A recording session of the example app in which the test's user acts on the screen: fingers
 * moved through the app's window as the system sends them, and the recorded actions that reach
 * the server stand-in. One session per test class.
 */
abstract class GestureSession {

  final RecordingSession session = new RecordingSession();
  MainActivity activity;
  private View decor;
  /** Event times: the test's clock moves as the finger does, and on with the app's clock between gestures. */
  long clock = SystemClock.uptimeMillis();
  /** How many of the pushed actions the test has looked at. */
  private int seen;

  @Before
  public void startRecording() throws Exception {
    activity = session.start();
    decor = activity.getWindow().getDecorView();
    RecordingSession.runUntil(() -> TTRecorder.isRecording()
        && activity.getWindow().getCallback() instanceof TTWindowCallback);
    // A user sees the screen before touching it: the recorder's hit test, refreshed every 250 ms,
    // has seen it laid out.
    ExampleLauncher.runUntilAgent(500);
  }

  @After
  public void stop() {
    session.stop();
  }

  /** The centre of the view in its window. */
  static float[] centre(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
  }

  /** Sends one touch event with a finger at each point; the action's pointer is the last one. */
  void touch(long down, int action, float[]... fingers) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
    for (int i = 0; i < fingers.length; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = fingers[i][0];
      coords[i].y = fingers[i][1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
      action |= (fingers.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
    decor.dispatchTouchEvent(MotionEvent.obtain(down, clock, action, fingers.length, properties, coords, 0, 0,
        1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
  }

  /** The finger rests for at least that time: the test's clock moves on, to the app's clock if that is later. */
  void pause(long millis) {
    clock = Math.max(clock + millis, SystemClock.uptimeMillis());
  }

  /** One finger down at the point, moved by (dx, dy) in each of the steps, 20 ms apart, then up after the hold. */
  void drag(float[] at, int steps, float dx, float dy, long hold) {
    pause(1000);
    long down = clock;
    touch(down, MotionEvent.ACTION_DOWN, at);
    for (int i = 1; i <= steps; i++) {
      clock += 20;
      touch(down, MotionEvent.ACTION_MOVE, new float[] {at[0] + dx * i, at[1] + dy * i});
    }
    clock += hold;
    touch(down, MotionEvent.ACTION_UP, new float[] {at[0] + dx * steps, at[1] + dy * steps});
  }

  /** Two fingers: the first moved from a to a2, the second from b to b2, in the steps. */
  void twoFingers(float[] a, float[] a2, float[] b, float[] b2, int steps) {
    pause(1000);
    long down = clock;
    touch(down, MotionEvent.ACTION_DOWN, a);
    clock += 20;
    touch(down, MotionEvent.ACTION_POINTER_DOWN, a, b);
    float[] first = a;
    float[] second = b;
    for (int i = 1; i <= steps; i++) {
      clock += 20;
      first = new float[] {a[0] + (a2[0] - a[0]) * i / steps, a[1] + (a2[1] - a[1]) * i / steps};
      second = new float[] {b[0] + (b2[0] - b[0]) * i / steps, b[1] + (b2[1] - b[1]) * i / steps};
      touch(down, MotionEvent.ACTION_MOVE, first, second);
    }
    clock += 20;
    touch(down, MotionEvent.ACTION_POINTER_UP, first, second);
    clock += 20;
    touch(down, MotionEvent.ACTION_UP, first);
  }

  /** Waits until the next recorded action of that name reaches the server stand-in, and returns it. */
  JSONObject next(String action) throws Exception {
    RecordingSession.runUntil(() -> find(action) >= 0);
    seen = find(action) + 1;
    return session.recorded().get(seen - 1);
  }

  /** The index of the first recorded action of that name that the test has not looked at, or -1. */
  private int find(String action) throws Exception {
    List<JSONObject> recorded = session.recorded();
    for (int i = seen; i < recorded.size(); i++) {
      if (action.equals(recorded.get(i).optString("action"))) {
        return i;
      }
    }
    return -1;
  }

  static void assertOn(String id, JSONObject action) throws Exception {
    assertTrue(action.toString(), action.getString("locator").contains("\"id\":\"" + id + "\""));
  }
}
