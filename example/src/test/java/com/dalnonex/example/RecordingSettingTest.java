/*
 * Queues an updateSetting task that turns screenshot auto-capture on with a 100 ms delay. Once the
 * driver answers it, a tap on the greet button must be pushed, then a wait of that delay, then a
 * screenshot that decodes to a bitmap.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * updateSetting in a recording session: with auto-capture on, each action is followed by a wait of
 * the set delay and a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingTest extends GestureSession {

  @Test
  public void updateSettingTurnsAutoCaptureOn() throws Exception {
    session.serveLater("[" + RecordingSession.task(7, "updateSetting",
        "{\"autoCaptureScreenshot\":\"true\",\"autoCaptureScreenshotDelay\":\"100\"}") + "]");
    // The tap comes only after taskID 7 appears in the server output, so it runs under the new
    // setting.
    RecordingSession.runUntil(() -> session.answered(7));
    drag(centre(activity.findViewById(R.id.greet)), 0, 0, 0, 50);
    assertOn("greet", next("tap"));
    assertEquals(100, next("waitForVerifyScreenshotDelay").getInt("delay"));
    byte[] jpeg = Base64.decode(next("output-captureScreenshot").getString("screenshot"), Base64.DEFAULT);
    assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    // Serves terminate and waits for the handoff to the agent.
    session.end();
  }
}
