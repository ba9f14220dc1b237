package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's gestures on the example app in a recording session: each reaches the server stand-in
 * as the recorded action the recorder computes, with the locator of the view acted on.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRecordingTest extends GestureSession {

  @Test
  public void gesturesAreRecordedWithTheirData() throws Exception {
    // A tap on the button: its locators, one tap.
    drag(centre(activity.findViewById(R.id.greet)), 0, 0, 0, 50);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Hello, !", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    JSONObject tap = next("tap");
    assertOn("greet", tap);
    assertEquals("1", tap.getJSONObject("value").getString("tapCount"));

    // A long press: a tap that lasts as long as the finger stayed down.
    drag(centre(activity.findViewById(R.id.greet)), 0, 0, 0, 1500);
    JSONObject press = next("tap");
    assertOn("greet", press);
    assertEquals("1.5", press.getJSONObject("value").getString("duration"));

    // A swipe across a list row: a pan on the list with each step of the finger.
    ListView fruits = (ListView) activity.findViewById(R.id.fruits);
    drag(new float[] {20, centre(fruits.getChildAt(1))[1]}, 8, 30, 0, 0);
    JSONObject pan = next("pan");
    assertOn("fruits", pan);
    assertTrue(pan.getString("precision"), pan.getString("precision").contains("[[30.0,0.0,1],0.02]"));

    // A slow drag up the list: a scroll by the rows passed.
    drag(centre(fruits), 10, 0, -15, 500);
    assertNotEquals(0, fruits.getFirstVisiblePosition());
    JSONObject scroll = next("scroll");
    assertOn("fruits", scroll);
    assertTrue(scroll.toString(), scroll.getDouble("offset") > 0);

    // Two fingers spread apart: a pinch by the ratio of the spans.
    float[] at = centre(activity.findViewById(R.id.message));
    twoFingers(at, new float[] {10, at[1]}, new float[] {at[0] + 20, at[1]}, new float[] {310, at[1]}, 10);
    JSONObject pinch = next("pinch");
    assertOn("message", pinch);
    assertTrue(pinch.toString(), pinch.getDouble("scale") > 1);

    // The second finger turned a sixth of a turn about the first: a rotation by that angle.
    double turn = Math.PI / 3;
    twoFingers(at, at, new float[] {at[0] + 150, at[1]},
        new float[] {(float) (at[0] + 150 * Math.cos(turn)), (float) (at[1] + 150 * Math.sin(turn))}, 12);
    JSONObject rotate = next("rotate");
    assertOn("message", rotate);
    assertEquals(turn, rotate.getDouble("radians"), 0.01);
    session.end();
  }
}
