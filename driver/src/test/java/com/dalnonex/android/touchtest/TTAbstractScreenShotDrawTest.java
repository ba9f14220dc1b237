/*
 * Checks how TTAbstractScreenShot.drawDimmedBitmap places a dialog's bitmap on a screenshot, and
 * when it dims the screen behind it. Each test draws a 20x20 red dialog onto a 100x100 white
 * screen and reads pixels back.
 */
package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** How a dialog is drawn over the screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TTAbstractScreenShotDrawTest {

  /**
   * The dialog is always reported at {0,0} with dimAmount 0.5; only gravity and flags change, so
   * each test separates placement by gravity from dimming by FLAG_DIM_BEHIND.
   */
  private static Bitmap draw(int gravity, int flags) {
    Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    screen.eraseColor(Color.WHITE);
    Bitmap dialog = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    dialog.eraseColor(Color.RED);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.gravity = gravity;
    params.flags = flags;
    params.dimAmount = 0.5f;
    TTAbstractScreenShot.drawDimmedBitmap(new Canvas(screen),
        new TTAbstractScreenShot.TTBitmapDataHolder(dialog, new int[] {0, 0}, params));
    return screen;
  }

  @Test
  public void aCentredDialogIsMovedToTheMiddleAndDimsTheScreenBehindIt() {
    Bitmap screen = draw(Gravity.CENTER, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    // Centred, the dialog covers (100-20)/2 = 40 to 59 on both axes, so (50,50) is red. The next
    // check allows 3 either way because 255 × 0.5 is 127.5.
    assertEquals(Color.RED, screen.getPixel(50, 50));
    // dimAmount 0.5 blacks out half of the white around it.
    assertEquals(128, Color.red(screen.getPixel(5, 5)), 3);
  }

  @Test
  public void otherDialogsStayAtTheirLocationWithoutDimming() {
    // With TOP gravity it stays at {0,0}, covering 0..19, so (5,5) is red and (50,50) stays plain
    // white.
    Bitmap screen = draw(Gravity.TOP, 0);
    assertEquals(Color.RED, screen.getPixel(5, 5));
    assertEquals(Color.WHITE, screen.getPixel(50, 50));
  }
}
