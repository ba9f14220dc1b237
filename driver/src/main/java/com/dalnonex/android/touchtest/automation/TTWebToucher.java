package com.dalnonex.android.touchtest.automation;

import android.graphics.Point;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles WebView touch events given their {0,0} location in the current activity's window
 * (i.e. given in absolute coordinates, not in relative to the WebView's display Rect)
 * and their scroll offset.
 */
public class TTWebToucher {

	public static long DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS = 20;

	/**
	 * Finds the element through JavaScript, reads the WebView scale, and pans from the element's
	 * point using precision data parsed against that scale.
	 */
	public static void webPan(final WebView webview, final String locator, float diffX, float diffY, String precision)
			throws Exception {
		TTAbstractScreenShot.TTResultHolder resultHolder = getViewLocationFromJS(webview, locator, diffX, diffY);
		if (resultHolder.string == null || resultHolder.string.isEmpty()) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
		}

		// Parameters for TTPan
		final TTAbstractScreenShot.TTResultHolder scaleHolder = new TTAbstractScreenShot.TTResultHolder();

		// The web scale for the tested page is on the UI thread
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scaleHolder.floatValue = webview.getScale();
			}
		});

		LinkedList precisionList = TTNativeElement.parsePrecisionData(precision, scaleHolder.floatValue);

		// Check if the screenshot needs to be scaled and compute the scale factor
		DisplayMetrics metrics = new DisplayMetrics();
		Rect displayFrame = new Rect();
		TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
		webview.getWindowVisibleDisplayFrame(displayFrame);
		// This is the ratio of the visible window frame width to the display width. For example, a
		// 540 px frame on a 1080 px display gives 0.5, and a full-width frame gives 1.0.
		float screenshotToParentScaleFactor = (float) displayFrame.width() / (float) metrics.widthPixels;

		TTToucher.pan(screenshotToParentScaleFactor, webview, resultHolder.point, precisionList);
	}

	public static String webTap(final WebView webview, String locator, int taps) {
		// Offsets of -1, -1 make the tap land on the element's centre.
		TTAbstractScreenShot.TTResultHolder resultHolder = getViewLocationFromJS(webview, locator, -1, -1);
		// A null or empty locator result means the element was not found, so nothing is tapped.
		if (resultHolder.string == null || resultHolder.string.isEmpty()) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
		}

		// The point is already in WebView pixels, with the scale applied in getActionPoint, so no
		// further factor is used.
		TTToucher.tap(1.0f, webview, resultHolder.point, DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS, taps);
		String elementName = "";
		try {
			// Returns the element's "type". If the locator JSON cannot be parsed or has no "type",
			// an empty string is returned.
			elementName = (new JSONObject(new JSONTokener(resultHolder.string))).getString("type");
		} catch (JSONException e) {
		}
		return elementName;
	}

	/**
	 * Offsets are in page units and are multiplied by the WebView scale. A value of -1 centres
	 * that axis.
	 */
	public static String webTap(final WebView webView, String locator, float xOffset, float yOffset, int taps,
			long waitPeriod) {
		TTAbstractScreenShot.TTResultHolder resultHolder = getViewLocationFromJS(webView, locator, xOffset, yOffset);
		if (resultHolder.string == null || resultHolder.string.isEmpty()) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
		}
		TTToucher.tap(1.0f, webView, resultHolder.point, waitPeriod, taps);
		String name = "";
		try {
			name = (new JSONObject(new JSONTokener(resultHolder.string))).getString("type");
		} catch (JSONException e) {
		}
		
		return name;
	}

	/**
	 * Returns a holder where string is the locator JSON, or null if there was none. The point is
	 * set only if it parsed. The exception is set only if posting to the UI thread threw.
	 */
	public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(final WebView webView, final String locator, final float xOffset, final float yOffset) {
		final TTAbstractScreenShot.TTResultHolder serializedResultHolder = new TTAbstractScreenShot.TTResultHolder();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				serializedResultHolder.string = TTAUTJavaScriptEvaluator
						.getInstance()
						.execute(webView, "javascript:window.TouchTestLocator.inspectWithLocator(\""
								+ locator + "\");");
				TTLog.log("webTap element bounded by rect " + serializedResultHolder.string);
				if (serializedResultHolder.string != null) {
					// The scale is read in the same UI-thread pass as the lookup, so the point and
					// the scale agree.
					float webViewScale = webView.getScale();
					try {
						TTLog.debug("Webview scale at " + webViewScale);
						TTLog.debug("Webview scrolled at " + webView.getScrollX() + ", " + webView.getScrollY());
						// get the touch location in ws scaled and offset coordinates
						PointF coordsPointF = getActionPoint(serializedResultHolder.string, webViewScale, xOffset, yOffset);
                        TTLog.debug("Action starting at " + coordsPointF.x + ", " + coordsPointF.y);
                        TTDebugHudView.show(TTActivityManager.getInstance().getCurrentActivity().getActivity(), new Point((int) coordsPointF.x, (int) coordsPointF.y), webView);
						serializedResultHolder.point = coordsPointF;
					} catch (Exception ex) {
						TTLog.log("Caught Exception: ", ex);
					}
				} else {
					TTLog.log("No result from TouchTestLocator");
				}
			}
		};

		// Callers must be on a background thread. On the main thread this throws before any
		// JavaScript runs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new TouchTestDriverException("This should not run on the main thread", new RuntimeException("This should not run on the main thread"));
		}

		try {
			TouchTestHelper.runOnUiThread(r);
		} catch (Exception ex) {
			serializedResultHolder.exception = ex;
		}

		return serializedResultHolder;
	}

	/**
	 * Returns the PointF at which a WTA action will begin, using:
	 * 		String elementInfo: the JSON string with the details of the element
	 * 		float webViewScale: the scale of the WS
	 * 		float xOffset: the horizontal offset where to start the action, or -1 for the center
	 * 		float yOffset: the vertical offset where to begin the action, or -1 for the center
	 * @throws Exception - if information recieved when attempting to tap is malformed
	 */
	private static PointF getActionPoint(String elementInfo, float webViewScale,
			float xOffset, float yOffset) throws Exception {

		// Needs numeric "x", "y", "w" and "h" fields. getDouble throws JSONException if one is
		// missing.
		JSONObject selectedElement = new JSONObject(new JSONTokener(elementInfo));
		
		float leftEdge = 0f;
		// TODO: this offset should depend on whether or not the webview is scrolled
		float topEdge = 0f;
		float ht = (float) (selectedElement.getDouble("h") * webViewScale);
		float wd = (float) (selectedElement.getDouble("w") * webViewScale);
		float x = (float) (selectedElement.getDouble("x") * webViewScale);
		float y = (float) (selectedElement.getDouble("y") * webViewScale);

		float actionX = leftEdge + x;
		float actionY = topEdge + y;

		// -1 is a sentinel, so an exact offset of -1 cannot be requested. Example at scale 2 with
		// x=10, w=100: centre gives 20+100=120, and xOffset 5 gives 20+10=30.
		if (xOffset == -1) {
			actionX += wd / 2.0f;
		} else {
			actionX += xOffset * webViewScale;
		}
		if (yOffset == -1) {
			actionY += ht / 2.0f;
		} else {
			actionY += yOffset * webViewScale;
		}
		
		return new PointF(actionX, actionY);
	}
}
