/*
 * Tests the touch locator in a recording session. An enable task with uid u1 adds a
 * TTTouchLocatorView overlay to the app's windows. A touch through the overlay on the greet button
 * opens a popover, and clicking its ImageButton confirms. The pushed locatorResults must carry uid
 * u1 and the button's id and text, and the locator is disabled afterwards. A second enable
 * followed by a touch outside the app's views must push disableLocator, disable the locator and
 * remove the overlay. The session then ends with terminate.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The touch locator of a recording session: the user picks a view and confirms it in the popover,
 * or cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchLocatorTest {

  private final RecordingSession session = new RecordingSession();

  @After
  public void stop() {
    session.stop();
  }

  @Test
  public void touchOnButtonThenConfirmPushesTheButtonsLocators() throws Exception {
    MainActivity activity = session.start(RecordingSession.task(3, "touchTestLocator", "{\"cmd\":\"enable\",\"uid\":\"u1\"}"));
    // Both checks are needed: the flag can be set before the overlay view is in a window.
    RecordingSession.runUntil(() -> TTTouchLocator.isEnabled()
        && RecordingSession.findInWindows(TTTouchLocatorView.class) != null);

    // The user touches the button through the overlay.
    TTTouchLocatorView overlay = RecordingSession.findInWindows(TTTouchLocatorView.class);
    View button = activity.findViewById(R.id.greet);
    int[] xy = new int[2];
    button.getLocationOnScreen(xy);
    int[] overlayXy = new int[2];
    overlay.getLocationOnScreen(overlayXy);
    // dispatchTouchEvent takes overlay-local coordinates: a button at screen x 100, 200 wide, over
    // an overlay at x 0 gives x 200.
    float x = xy[0] + button.getWidth() / 2f - overlayXy[0];
    float y = xy[1] + button.getHeight() / 2f - overlayXy[1];
    long now = SystemClock.uptimeMillis();
    overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    ExampleLauncher.showWindows();

    // ... and confirms in the popover.
    ImageButton confirm = RecordingSession.findInWindows(ImageButton.class);
    // findInWindows returns the first shown ImageButton, taken here as the popover's confirm
    // button.
    assertNotNull("popover shown", confirm);
    confirm.performClick();
    RecordingSession.runUntil(() -> session.pushed("locatorResults") != null);

    JSONObject results = session.pushed("locatorResults");
    assertEquals("u1", results.getString("uid"));
    // The locators value is itself a JSON string, parsed again to reach the inner locators object.
    JSONObject locators = new JSONObject(results.getString("locators")).getJSONObject("locators");
    assertEquals("greet", locators.getString("id"));
    assertEquals("Greet", locators.getString("text"));
    assertFalse(TTTouchLocator.isEnabled());

    // Enabled again, a touch off the app's views cancels: the server is told disableLocator.
    session.serveLater(RecordingSession.task(4, "touchTestLocator", "{\"cmd\":\"enable\"}"));
    RecordingSession.runUntil(() -> TTTouchLocator.isEnabled()
        && RecordingSession.findInWindows(TTTouchLocatorView.class) != null);
    overlay = RecordingSession.findInWindows(TTTouchLocatorView.class);
    // x -20 lies left of the overlay, off every app view. The event reuses the earlier down time
    // with an event time 100 ms on.
    overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, -20, 10, 0));
    RecordingSession.runUntil(() -> session.pushed("disableLocator") != null);
    assertFalse(TTTouchLocator.isEnabled());
    // findInWindows only finds views still attached and shown, so null means the overlay is gone.
    assertNull(RecordingSession.findInWindows(TTTouchLocatorView.class));
    session.end();
  }
}
