/*
 * Starts a recording session whose extra task is captureScreenshot with uid s1. It polls the
 * pushed actions until the screenshot arrives, then decodes the Base64 JPEG. The image must match
 * the decor view's size less the status bar. A pixel at the button's centre must differ in colour
 * from one near the right edge of the same row. Ends the session with terminate.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The captureScreenshot task of a recording session. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

  private final RecordingSession session = new RecordingSession();

  @After
  public void stop() {
    // Shuts the server and clears the driver's session flag, even when the test fails.
    session.stop();
  }

  @Test
  public void captureScreenshotPushesJpegOfTheScreen() throws Exception {
    MainActivity activity = session.start(RecordingSession.task(3, "captureScreenshot", "{\"uid\":\"s1\"}"));
    // pushed re-reads the whole output on each poll and returns null until the action is there.
    RecordingSession.runUntil(() -> session.pushed("output-captureScreenshot") != null);

    assertEquals("s1", session.pushed("output-captureScreenshot").getString("uid"));
    byte[] jpeg = Base64.decode(session.pushed("output-captureScreenshot").getString("screenshot"), Base64.DEFAULT);
    Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // The screen below the status bar, as the device shows it.
    View root = activity.getWindow().getDecorView();
    Rect frame = new Rect();
    root.getWindowVisibleDisplayFrame(frame);
    assertEquals(root.getWidth(), image.getWidth());
    // frame.top is where the visible frame starts below the status bar: a 800-pixel-high decor
    // with frame.top 50 expects a 750-pixel-high image.
    assertEquals(root.getHeight() - frame.top, image.getHeight());
    // The button is drawn where it stands, unlike the empty row beside it.
    View button = activity.findViewById(R.id.greet);
    int[] xy = new int[2];
    button.getLocationOnScreen(xy);
    // Shifts the screen y into image coordinates by the same frame.top, at the button's vertical
    // middle.
    int y = xy[1] - frame.top + button.getHeight() / 2;
    int onButton = image.getPixel(xy[0] + button.getWidth() / 2, y);
    int beside = image.getPixel(image.getWidth() - 5, y);
    // Red and blue differences are summed; more than 40 counts as the button being drawn there.
    assertTrue(Integer.toHexString(onButton) + " " + Integer.toHexString(beside),
        Math.abs(Color.red(onButton) - Color.red(beside)) + Math.abs(Color.blue(onButton) - Color.blue(beside)) > 40);
    session.end();
  }
}
