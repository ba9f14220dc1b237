/*
 * Locates an element inside a WebView by running a JavaScript locator in the page, then taps or
 * pans at the resulting point through TTToucher. getViewLocationFromJS must be called off the main
 * thread: it posts the script evaluation to the UI thread and blocks on it, storing either the
 * point or the failure in a TTResultHolder. getActionPoint turns the returned JSON rect into view
 * pixels using the WebView's scale. webPan also reads that scale on the UI thread to parse the
 * path data, and sizes the gesture by the visible frame's share of the display width.
 */
package com.dalnonex.android.touchtest.automation;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TTWebToucher {
    public static void webPan(final WebView webView, String locator, float xoffset, float yoffset, String pathLocatorKey) throws Exception {
        TTAbstractScreenShot.TTResultHolder touchLocatorResults = getViewLocationFromJS(webView, locator, xoffset, yoffset);

        // A one-element array lets the anonymous Runnable hand the scale back, because captured
        // locals must be final; the value is read right after the UI-thread call.
        final float[] webScale = new float[1];
        TouchTestHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webScale[0] = webView.getScale();
            }
        });
        LinkedList pathPoints = TTNativeElement.parsePrecisionData(pathLocatorKey,webScale[0]);

        DisplayMetrics metrics = new DisplayMetrics();
        Rect rect = new Rect();
        TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        currentActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        webView.getWindowVisibleDisplayFrame(rect);

        // This is the ratio of the visible frame width to the display width. For example, a
        // 540-pixel frame on a 1080-pixel display gives 0.5, and a full-width frame gives 1.0.
        float scaleFactor = (float)rect.width() / metrics.widthPixels;

        TTToucher.pan(scaleFactor,webView,touchLocatorResults.point,pathPoints);

    }

    public static void webTap(final WebView webView, String locator, float xoffset, float yoffset) {
        TTAbstractScreenShot.TTResultHolder results = getViewLocationFromJS(webView, locator, xoffset, yoffset);
        // Failures while posting the script arrive as an exception. A null point with no exception
        // means the script returned nothing or parsing failed, because those cases are only
        // logged.
        if (results.exception != null) {
            throw new TouchTestDriverException("Could not locate web element", results.exception);
        }
        Point pt = results.point;
        if (pt == null) {
            throw new TouchTestDriverException("Could not locate web element", new RuntimeException("Could not locate web element"));
        }
        // A scale of 1.0 is passed because getActionPoint has already applied the WebView scale to
        // the point.
        TTToucher.tap(1.0f, webView, pt, 20L);
    }

    /**
     * @param locator the element locator
     * @param xoffset offset within bounding box
     * @param yoffset offset within bounding box
     * @return holder with the point and the exception, if any
     */
    public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(final WebView webView,final  String locator, final float xoffset, final float yoffset ) {
        final TTAbstractScreenShot.TTResultHolder holder = new TTAbstractScreenShot.TTResultHolder();
        // This code will block if the current thread is the main thread
        Runnable evaluateJS =  new Runnable() {
            @Override
            public void run() {
                // evaluate the locator in the page
                String escapedLocator = locator == null ? null : locator.replace("\\", "\\\\").replace("\"", "\\\"");
                String script = "javascript:window.TouchTestLocator.inspectWithLocator(\""+escapedLocator+"\");";
                holder.string = TTAUTJavaScriptEvaluator.getInstance().execute(webView, script);
                TTLog.log("webTap element bounded by rect " + holder.string);

                // A null result leaves holder.point null, which callers treat as element not
                // found.
                if (holder.string != null) {
                    float scale = webView.getScale();
                    try {
                        Point pt;
                        TTLog.debug("Webview scale at " +scale);
                        TTLog.debug("Webview scrolled at " +webView.getScrollX()+", "+webView.getScrollY());
                        pt = getActionPoint(holder.string, scale, xoffset, yoffset);
                        TTLog.debug("Action starting at " +pt.x+", "+pt.y);
                        TTDebugHudView.show(TTActivityManager.getInstance().getCurrentActivity().getActivity(), pt, webView);
                        holder.point = pt;
                    } catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }
            }
        };

        // We must not run this on ui thread since we block on the call
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new TouchTestDriverException("This should not run on the main thread", new RuntimeException("This should not run on the main thread"));
        }

        try {
            TouchTestHelper.runOnUiThread(evaluateJS);
        } catch (Exception ex) {
            // The exception is returned in the holder instead of thrown, so each caller decides
            // how to report it.
            holder.exception = ex;
        }
        return holder;
    }

    /**
     *
     * @param boundingRect JSON rect with x, y, w and h of the element
     * @param scale pass the web views current scale so that we can get correct coordinates
     * @param xoffset offset within bounding box
     * @param yoffset offset within bounding box
     * @return touch point
     */
    private static Point getActionPoint (String boundingRect, float scale, float xoffset, float yoffset ) throws Exception {
        final JSONObject elemPos = new JSONObject(new JSONTokener( boundingRect));
        // Both scroll values stay zero, so the page rect is used as returned, multiplied only by
        // the scale.
        float scrollX = 0.0f, scrollY = 0.0f;

        float h = (float) (elemPos.getDouble("h") * scale);
        float w = (float) (elemPos.getDouble("w") * scale);
        float x = (float) (elemPos.getDouble("x") * scale);
        float y = (float) (elemPos.getDouble("y") * scale);

        x = x + scrollX;
        y = y + scrollY;
        // An offset of -1 selects the centre of the box. For example, with x=10, w=100 and scale
        // 2, x becomes 20 and the centre is 20+100=120; an offset of 5 gives 20+10=30 instead.
        if ( xoffset == -1 ) {
            x = x + w/2.0f;
        } else {
            x = x + xoffset*scale;
        }
        if ( yoffset == -1 ) {
            y = y + h/2.0f;
        } else {
            y = y + yoffset*scale;
        }
        // Casting to int truncates toward zero, dropping any fractional pixel.
        return new Point((int)x,(int)y);
    }
}
