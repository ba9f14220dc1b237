package com.dalnonex.android.touchtest.automation;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Drives taps and pans on elements inside a WebView by asking the page's TouchTestLocator for the
 * element's box and turning that box into view coordinates.
 */
public class TTWebToucher {

    /**
     * Finds a WebView element and performs a pan action ON that element.
     *
     * @param webView   the WebView to find the element in
     * @param locator   a String containing a TouchLocator compliant pattern that is to be sent into the WebView for execution.
     * @param offsetX   where on the X-axis to pan.
     * @param offsetY   where on the Y-axis to pan
     * @param precision points to add to the initial pan to deviate
     *
     * @throws Exception if something goes wrong.
     */
    public static void webPan(final WebView webView, final String locator, final float offsetX, final float offsetY, final String precision) throws Exception {
        // Must run off the main thread, because getViewLocationFromJS throws when called on the
        // main looper.
        TTAbstractScreenShot.TTResultHolder result = getViewLocationFromJS(webView, locator, offsetX, offsetY);

        //what's the scale of the page?
        final TTAbstractScreenShot.TTResultHolder webScaleHolder = new TTAbstractScreenShot.TTResultHolder();

        Runnable webviewPropsSetter = new Runnable() {
            @Override
            public void run() {
                webScaleHolder.floatValue = webView.getScale();
            }
        };
        TouchTestHelper.runOnUiThread(webviewPropsSetter);

        // Precision points are parsed with the page scale, so they are scaled the same way as the
        // element point.
        LinkedList<PointF> precisionPoints = TTNativeElement.parsePrecisionData(precision, webScaleHolder.floatValue);


        //what's our real screen size?
        DisplayMetrics m = new DisplayMetrics();
        Rect rect = new Rect();

        TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);
        webView.getWindowVisibleDisplayFrame(rect);


        // Ratio of the visible frame width to the full display width. For example, a 1080-pixel
        // frame on a 1080-pixel display gives 1.0, and a 540-pixel frame gives 0.5.
        float xScale = (float) rect.width()/ (float) m.widthPixels;
        TTToucher.pan(xScale, webView, result.point, precisionPoints);
    }


    /**
     * Finds a WebView element and performs a tap action ON that element
     *
     * @param webView the WebView to find the element in
     * @param locator a String containing a TouchLocator compliant pattern that is to be sent into the WebView for execution.
     * @param taps    number of times to tap
     */

    public static void webTap(final WebView webView, final String locator, int taps) {
        // Offsets of -1 select the centre of the element's box.
        TTAbstractScreenShot.TTResultHolder result = getViewLocationFromJS(webView, locator, -1, -1);
        TTToucher.tap(1, webView, result.point, 20L, taps);
    }


    /**
     * Finds a WebView element and performs a tap action at an offset within that element
     *
     * @param webView the WebView to find the element in
     * @param locator a String containing a TouchLocator compliant pattern that is to be sent into the WebView for execution.
     * @param offsetX where on the X-axis to tap
     * @param offsetY where on the Y-axis to tap
     * @param taps    number of times to tap
     */
    public static void webTap(final WebView webView, final String locator, final float offsetX, final float offsetY, int taps) {
        TTAbstractScreenShot.TTResultHolder result = getViewLocationFromJS(webView, locator, offsetX, offsetY);
        TTToucher.tap(1, webView, result.point, 20L, taps);
    }


    /**
     * The result point stays null when the locator returns nothing or its JSON fails to parse;
     * both cases are only logged. An exception thrown by runOnUiThread is stored in
     * result.exception instead of propagating.
     */
    public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(final WebView webView, final String locator, final float offsetX, final float offsetY) {
        final TTAbstractScreenShot.TTResultHolder result = new TTAbstractScreenShot.TTResultHolder();
        Runnable webInjectRunnable = new Runnable() {
            public void run() {
                // The locator goes into a double-quoted JavaScript string as is, so any quote or
                // backslash in it is read by JavaScript.
                result.string = TTAUTJavaScriptEvaluator.getInstance().execute(webView, "javascript:window.TouchTestLocator.inspectWithLocator(\"" + locator + "\");");

                TTLog.log("webTap element bounded by rect " + result.string);
                if (result.string != null) {
                    float scale = webView.getScale();

                    try {
                        TTLog.debug("Webview scale at " + scale);
                        TTLog.debug("Webview scrolled at " + webView.getScrollX() + ", " + webView.getScrollY());
                        PointF point = computeViewPoint(result.string, scale, offsetX, offsetY);

                        TTLog.debug("Action starting at " + point.x + ", " + point.y);

                        TTDebugHudView.show(TTActivityManager.getInstance().getCurrentActivity().getActivity(), point, webView);

                        //now save the pointF
                        result.point = point;
                    } catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }


            }
        };


        // Called from the main thread, this throws at once, before any JavaScript is run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new TouchTestDriverException("This should not run on the main thread", new RuntimeException("This should not run on the main thread"));

        } else {
            try {
                TouchTestHelper.runOnUiThread(webInjectRunnable);
            } catch (Exception e) {
                result.exception = e;
            }
        }


        return result;
    }

    /**
     * @param JSONdata JSON object with the element's "x", "y", "w" and "h"
     * @param scale    from webview.getScale();
     * @return {@link PointF} that contains the starting point on the View
     * @throws Exception if the JSON cannot be parsed
     */
    private static PointF computeViewPoint(String JSONdata, float scale, float offsetX, float offsetY) throws Exception {
        // A missing "x", "y", "w" or "h" key makes getDouble throw, and the caller logs that
        // exception.
        JSONObject json = new JSONObject(new JSONTokener(JSONdata));

        float offX = 0;
        float offY = 0;
        float height = (float) (json.getDouble("h") * scale);
        float width = (float) (json.getDouble("w") * scale);
        float x = (float) (json.getDouble("x") * scale);
        float y = (float) (json.getDouble("y") * scale);

        x = offX + x;
        y = offY + y;


        // use the X and Y offsets as long as they are not -1
        float new_x;
        // -1 means "use the centre". For example, x=10, w=100 and scale=2 give x=20 and width=200,
        // so the point is 120. With offsetX=5 the point is 20+10=30 instead. Offsets are in page
        // units and are scaled like the box.
        if (offsetX == -1) {
            new_x = x + (width / 2);
        } else {
            new_x = x + (offsetX * scale);
        }

        float new_y;
        if (offsetY == -1) {
            new_y = (y + (height / 2));
        } else {
            new_y = (y + (offsetY * scale));
        }

        return new PointF(new_x, new_y);

    }

}
