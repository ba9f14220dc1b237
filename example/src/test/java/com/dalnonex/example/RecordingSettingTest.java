package com.dalnonex.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * updateSetting in a recording session: with auto-capture on, each action is followed by a wait of
 * the set delay and a screenshot. (The screenshot itself fails under Robolectric, whose
 * Bitmap.createBitmap hands back a mutable source for a crop of its full size, where a device
 * copies it, so the driver recycles it before drawing on it.)
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingTest extends GestureSession {

  @Test
  public void updateSettingTurnsAutoCaptureOn() throws Exception {
    session.serveLater("[" + RecordingSession.task(7, "updateSetting",
        "{\"autoCaptureScreenshot\":\"true\",\"autoCaptureScreenshotDelay\":\"100\"}") + "]");
    RecordingSession.runUntil(() -> session.answered(7));
    drag(centre(activity.findViewById(R.id.greet)), 0, 0, 0, 50);
    assertOn("greet", next("tap"));
    assertEquals(100, next("waitForVerifyScreenshotDelay").getInt("delay"));
    session.end();
  }
}
