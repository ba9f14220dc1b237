package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class for handling Web action element Taps
 */
public class TTWebToucher {

    /**
     * Amount of time to tap on the Web action element. 
     */
    public static long DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS = ViewConfiguration.getLongPressTimeout() / 2;

    /**
     * A panning action starting on a web element.
     * Main difference between this and webTap is that we need to take scaling into consideration because the user will be using
     * the coordinates used in the zoomed actual screen.
     *
     * @param webView      The WebView in the app to tap.
     * @param locator      A css selector locator of the web element to pan.
     * @param xRatio       Offset inside the element for the x-coordinate of the starting point, -1 to center it
     * @param yRatio       Offset inside the element for the y-coordinate of the starting point, -1 to center it
     * @param precisionStr Parameters for configuring the Pan's precision
     */
    public static void webPan(final WebView webView, final String locator, final float xRatio, final float yRatio, String precisionStr) throws Exception {
        // Runs the locator lookup, with up to six attempts, before anything else.
        TTAbstractScreenShot.TTResultHolder locationHolder = TTWebToucher.getViewLocationFromJS(webView, locator, xRatio, yRatio);

        // Pick out the scale info from the webview
        final TTAbstractScreenShot.TTResultHolder webScaleHolder = new TTAbstractScreenShot.TTResultHolder();
        // WebView.getScale() is read on the UI thread. The value is used right after this call, so
        // the code relies on the runnable having finished once runOnUiThread returns.
        TouchTestHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webScaleHolder.floatValue = webView.getScale(); 
            }
        });
        float scale = webScaleHolder.floatValue;

        // Pan offsets are scaled by the page zoom, like the start point.
        LinkedList<PointF> panPoints = TTNativeElement.parsePrecisionData(precisionStr, scale);

        // Get the display metrics and the visible window frame so we can compute the scale between them.
        DisplayMetrics metrics = new DisplayMetrics();
        Rect windowRect = new Rect();
        Activity currentActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        webView.getWindowVisibleDisplayFrame(windowRect);

        // Scale factor between the visible window width and the display width
        float scaleFactorX = (float) windowRect.width() / metrics.widthPixels;
        TTToucher.pan(scaleFactorX, webView, locationHolder.point, panPoints);
    }    

    /**
     * Internal implementation of the webTap call.
     *
     * @param webView The WebView in the app to tap.
     * @param locator A css selector locator of the web element to tap.
     * @param tapCount  Number of times to tap.
     * @return The tag name of the tapped web element 
     */
    public static String webTap(final WebView webView, final String locator, int tapCount) {

        // -1 for both ratios aims at the centre of the element.
        TTAbstractScreenShot.TTResultHolder locationHolder = TTWebToucher.getViewLocationFromJS(webView, locator, -1.0f, -1.0f);
        // An empty or null result means all lookup attempts got nothing from the locator script.
        if (locationHolder.string == null || locationHolder.string.isEmpty())
            throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);

        // The point is already scaled by computeActionPoint, so the scale passed here is 1. The
        // duration is half the default, i.e. a quarter of the long-press timeout.
        TTToucher.tap(1f, webView, locationHolder.point, DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS / 2,
                        tapCount);

        String tag = "";
        try {
            // The tag name comes from the "type" field of the locator result. The tap has already
            // happened, so a parse failure only leaves the tag empty.
            JSONObject resultJson = new JSONObject(new JSONTokener(locationHolder.string));
            tag = resultJson.getString("type");
        } catch (JSONException e) {
        }

        return tag;
    }

    /**
     * Internal implementation of the webTap call.
     *
     * @param webView The WebView in the app to tap.
     * @param locator A css selector locator of the web element to tap.
     * @param xRatio       ratio to determine where to target the x coordinate of the tap
     * @param yRatio       ratio to determine where to target the y coordinate of the tap
     * @param tapCount Number of times to tap on the web element
     * @param tapDurationMs  Length of time  in milliseconds to hold the tap action.
     * @return The tag name of the tapped web element 
     */
    public static String webTap(final WebView webView, final String locator,
                                final float xRatio, final float yRatio, final int tapCount, final long tapDurationMs) {
        TTAbstractScreenShot.TTResultHolder locationHolder = TTWebToucher.getViewLocationFromJS(webView, locator, xRatio, yRatio);
        // point stays null when every attempt returned nothing or computeActionPoint threw.
        if (locationHolder.point != null) {
            TTLog.log("Tapping on web element: locator: " + locator + ", x: " + locationHolder.point.x +
                    ", y: " + locationHolder.point.y + ", tapCount: " + tapCount + ", tapDuration: " +
                    tapDurationMs);
            TTToucher.tap(1f, webView, locationHolder.point, tapDurationMs, tapCount);
            String tag = "";
            try {
                JSONObject resultJson = new JSONObject(new JSONTokener(locationHolder.string));
                tag = resultJson.getString("type");
            } catch (JSONException e) {
            }
            return tag;
        }

        // Try with fallback tapping approach
        TTLog.log("Unable to find coordinates of web element with locator: " + locator +
                  ". Tapping on element using Javascript.");

        // The fallback clicks through JavaScript, so no tag name is known and an empty string is
        // returned.
        TTAUTJavaScriptEvaluator.getInstance().performWebClickUsingJavaScript(webView, locator);
        return "";
    }

    /**
     * Polls for the location of the web element we are going to tap, calling the TouchTestLocator
     * Javascript plugin.
     *
     * @param webView The WebView we are going to use as the reference point for this
     * @param locator The web element locator
     * @param xRatio       ratio to determine where to target the x coordinate of the tap
     * @param yRatio       ratio to determine where to target the y coordinate of the tap
     * @return The page location and scrolled position of the element.
     */
    public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(final WebView webView, final String locator,
                                                                            final float xRatio, final float yRatio) {

        // Build a runnable that we can pass to runOnUiThread
        final TTAbstractScreenShot.TTResultHolder holder = new TTAbstractScreenShot.TTResultHolder();
        // Runs on the UI thread because it calls into the WebView.
        final Runnable inspectTask = new Runnable() {
            @Override
            public void run() {
                // Ask the locator plugin for the element bounds
                holder.string = TTAUTJavaScriptEvaluator.getInstance().execute(webView, "javascript:window.TouchTestLocator.inspectWithLocator(\"" + locator + "\");");
                TTLog.log("webTap element bounded by rect " + holder.string);

                if (holder.string != null && !holder.string.isEmpty()) {
                    // Adjust for the current scale of the webview
                    float scale = webView.getScale();
                    try {
                        TTLog.debug("Webview scale at " + scale);
                        TTLog.debug("Webview scrolled at " + webView.getScrollX() + ", " + webView.getScrollY());
                        // A parse error is logged below and point stays null, so the loop tries
                        // again.
                        PointF actionPoint = computeActionPoint(holder.string, scale, xRatio, yRatio);
                        TTLog.debug("Action starting at " + actionPoint.x + ", " + actionPoint.y);
                        
                        Activity currentActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
                        TTDebugHudView.show(currentActivity, actionPoint, webView);

                        holder.point = actionPoint;
                    } catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }
            }
        };

        // Up to six attempts (i = 0 to 5), with no pause between them.
        for (int i = 0; ; i++) {
            holder.exception = null;

            TTLog.log("Trying " + (i + 1) + " to find coordinates of web element with locator: " + locator);
            
            // The locator task is posted to the UIThread, so this must not run on it
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new TouchTestDriverException("This should not run on the main thread", new RuntimeException("This should not run on the main thread"));

            try {
                TouchTestHelper.runOnUiThread(inspectTask);
            } catch (Exception e) {
                // The exception is kept in the holder rather than rethrown. It is reset each
                // round, so only the last attempt's exception remains.
                holder.exception = e;
            }


            // Stops at the first point found, or after the sixth attempt.
            if (holder.point != null || i >= 5)
                break;
        }

        return holder;
    }

    /**
     * Computes the exact coordinates where to perform the web action. This takes into account the
     * scale of the web app and returns a screen coordinate
     */
    private static PointF computeActionPoint(String resultJson, float scale, float xRatio, float yRatio) throws Exception {

        JSONObject resultObject = new JSONObject(new JSONTokener(resultJson));

        // The TouchTestLocator returns us the bounds of the element
        // We need to convert the rect object into points on the screen by applying the scaling

        float offsetX = 0f, offsetY = 0f;

        // Apply scale to rect
        float height = (float) (resultObject.getDouble("h") * scale);
        // The locator returns x, y, w and h in page units, which are multiplied by the WebView
        // scale.
        float width = (float) (resultObject.getDouble("w") * scale);
        float x = (float) (resultObject.getDouble("x") * scale);
        float y = (float) (resultObject.getDouble("y") * scale);

        // Apply offset to rect
        x += offsetX;
        // Both offsets are always 0 here, so x and y are unchanged.
        y += offsetY;

        // If the ratios are -1, both x and y will be centered
        float actionTargetX = x + ((xRatio == -1) ? width / 2 : (xRatio * scale));
        float actionTargetY = y + ((yRatio == -1) ? height / 2 : (yRatio * scale));

        return new PointF(actionTargetX, actionTargetY);
    }
}
