package com.dalnonex.example;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recorder's rules for telling a tap from a pan and for counting taps, on the example's button. */
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest extends GestureSession {

  /** A tap at each point, each down (the first one too) 100 ms after the last up, as fast fingers do. */
  private void taps(float[]... points) throws InterruptedException {
    for (float[] at : points) {
      long down = clock;
      touch(down, MotionEvent.ACTION_DOWN, at);
      clock += 50;
      touch(down, MotionEvent.ACTION_UP, at);
      clock += 100;
      Thread.sleep(100);
    }
  }

  @Test
  public void tapsPansAndTapCountsFollowTheRules() throws Exception {
    float[] button = centre(activity.findViewById(R.id.greet));
    // A down and four moves are a tap, however far the finger went.
    drag(button, 4, 10, 0, 0);
    assertEquals("1", next("tap").getJSONObject("value").getString("tapCount"));
    // A fifth move makes it a pan.
    drag(button, 5, 10, 0, 0);
    assertOn("greet", next("pan"));
    // Moves that stay within the touch slop are a tap, however many.
    drag(button, 8, 0.5f, 0, 0);
    JSONObject still = next("tap");
    assertOn("greet", still);
    assertEquals("1", still.getJSONObject("value").getString("tapCount"));
    // Two quick taps at one place: one double tap; a third: one tap counted three times.
    // The gesture detector records the double tap from its own thread and cancels the recorder's
    // pending one; it would cancel a tap under way on the same view too, so the third tap waits.
    pause(1000);
    taps(button, button);
    assertOn("greet", next("doubleTap"));
    taps(button);
    assertEquals("3", next("tap").getJSONObject("value").getString("tapCount"));
    assertEquals(1, session.recorded().stream().filter(a -> "doubleTap".equals(a.optString("action"))).count());
    // Quick taps 100 px or more apart are taps of their own.
    pause(1000);
    taps(button, centre(((ListView) activity.findViewById(R.id.fruits)).getChildAt(1)));
    JSONObject first = next("tap");
    JSONObject second = next("tap");
    assertOn("greet", first);
    assertOn("fruits", second);
    assertEquals("1", first.getJSONObject("value").getString("tapCount"));
    assertEquals("1", second.getJSONObject("value").getString("tapCount"));
    session.end();
  }
}
