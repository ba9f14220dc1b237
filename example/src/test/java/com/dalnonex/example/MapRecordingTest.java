/*
 * Drags one finger across the map screen during recording and expects a setMapRegion action whose
 * locator names the MapView. Before touching, it waits until the recorder is on, the window
 * callback is wrapped, and the driver's current activity is this screen. Teardown sits in a
 * finally block, so the screen and session end even when a wait or an assertion fails.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A map screen (stand-in MapView) in a recording session; one session per test class. */
@RunWith(RobolectricTestRunner.class)
public class MapRecordingTest {

  private final RecordingSession session = new RecordingSession();
  private ActivityController<MapScreenActivity> screen;

  @Test
  public void panOnTheMapWhileRecordingRecordsSetMapRegion() throws Exception {
    try {
      session.start();
      screen = Robolectric.buildActivity(MapScreenActivity.class).setup();
      MapView map = (MapView) screen.get().findViewById(R.id.map);
      // The driver has taken the map screen for the one on top, and the user sees it before touching it.
      RecordingSession.runUntil(() -> TTRecorder.isRecording()
          && screen.get().getWindow().getCallback() instanceof TTWindowCallback
          && TTActivityManager.getInstance().getCurrentActivity().getActivity() == screen.get());
      // Pumps the agent for 500 ms so the recorder's hit test has seen the map laid out.
      ExampleLauncher.runUntilAgent(500);
      View decor = screen.get().getWindow().getDecorView();
      float x = map.getWidth() / 2f;
      float y = map.getHeight() / 2f;
      // Times start at the app's clock. Each of the ten moves comes 20 ms after the last and
      // shifts 15 px left, so the finger lifts at t+220 at x-150, a 150 px pan.
      long t = SystemClock.uptimeMillis();
      decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
      for (int i = 1; i <= 10; i++) {
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 15 * i, y, 0));
      }
      decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 150, y, 0));
      // Polls until the session has received the pushed setMapRegion action.
      RecordingSession.runUntil(() -> session.pushed("setMapRegion") != null);
      JSONObject region = session.pushed("setMapRegion");
      assertTrue(region.toString(), region.getString("locator").contains("MapView"));
      // Ends the session in an orderly way before the finally block stops it.
      session.end();
    } finally {
      if (screen != null) {
        screen.pause().stop().destroy();
      }
      session.stop();
    }
  }
}
