/*
 * These Robolectric tests check which view TTTouchLocator.findFirstViewAt returns for a screen
 * point. showTwoStackedViews builds an activity with two same-sized text views stacked in one
 * frame and runs layout. It then installs a TTTouchLocatorActions whose root view is the
 * activity's decor. Each test reads a view's screen position and probes points offset from it. The
 * dialog test registers a shown dialog with TTDialogHelper, and clear empties that static list
 * after every test so the dialog does not carry into the next one.
 */
package com.dalnonex.android.touchtest.touchlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.utils.TTDialogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which view the touch locator picks under a point. */
@RunWith(RobolectricTestRunner.class)
public class TTTouchLocatorHitTest {

  /**
   * Set by showTwoStackedViews; the installed actions return it on each call, and the dialog test
   * builds its dialog on it.
   */
  private Activity activity;

  /** An activity showing two views, the second drawn over the first, hit-tested in its decor. */
  private View[] showTwoStackedViews() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout frame = new FrameLayout(activity);
    View under = new TextView(activity);
    View over = new TextView(activity);
    // Both views get the same 100x50 size at the frame's top-left, so the second covers the first
    // exactly.
    frame.addView(under, new FrameLayout.LayoutParams(100, 50));
    frame.addView(over, new FrameLayout.LayoutParams(100, 50));
    activity.setContentView(frame);
    // Idling the main looper runs layout, so getLocationOnScreen below reports real positions
    // rather than zeros.
    shadowOf(Looper.getMainLooper()).idle();
    // The setter is static, so each call replaces the actions used by every later findFirstViewAt.
    TTTouchLocator.setTouchLocatorActions(new TTTouchLocatorActions() {
      public void onUse(View tag, Locator locators) {}
      public Activity getCurrentActivity() { return activity; }
      public Locator getLocators(View tag) { return null; }
      public View getRootView() { return activity.getWindow().getDecorView(); }
    });
    return new View[] {under, over};
  }

  @After
  public void clear() {
    TTDialogHelper.s_alertElements.clear();
  }

  @Test
  public void picksTheLastDrawnAcceptedViewAndNothingOffTheScreen() {
    final View[] views = showTwoStackedViews();
    int[] xy = new int[2];
    views[0].getLocationOnScreen(xy);

    // Ten pixels in from the shared corner lies inside both views; the one added second is
    // returned.
    assertSame(views[1], TTTouchLocator.findFirstViewAt(xy[0] + 10, xy[1] + 10));
    // A rejected view is passed over, not its siblings.
    assertSame(views[0], TTTouchLocator.findFirstViewAt(xy[0] + 10, xy[1] + 10, new TTTouchLocatorCondition() {
      public boolean accept(View v) {
        // Only the covering view is rejected, so the search falls through to the one beneath it.
        return v != views[1];
      }
    }));
    // Both edges count: the right and bottom borders still hit the view.
    assertSame(views[1], TTTouchLocator.findFirstViewAt(xy[0] + 100, xy[1] + 50));
    // (-5, -5) lies above and left of the screen, so no view contains it.
    assertNull(TTTouchLocator.findFirstViewAt(-5, -5));
  }

  @Test
  public void aShowingDialogUnderThePointIsSearchedInsteadOfTheActivity() {
    View[] views = showTwoStackedViews();
    Dialog dialog = new Dialog(activity);
    TextView inDialog = new TextView(activity);
    dialog.setContentView(inDialog, new FrameLayout.LayoutParams(200, 200));
    dialog.show();
    shadowOf(Looper.getMainLooper()).idle();
    // Only once registered with TTDialogHelper does the shown dialog take part in the search.
    TTDialogHelper.addAlertElement(dialog);
    int[] xy = new int[2];
    inDialog.getLocationOnScreen(xy);

    assertSame(inDialog, TTTouchLocator.findFirstViewAt(xy[0] + 5, xy[1] + 5));
    dialog.dismiss();
    views[0].getLocationOnScreen(xy);
    // After dismissal the same kind of point in the activity again yields the covering view.
    assertEquals(views[1], TTTouchLocator.findFirstViewAt(xy[0] + 5, xy[1] + 5));
  }
}
