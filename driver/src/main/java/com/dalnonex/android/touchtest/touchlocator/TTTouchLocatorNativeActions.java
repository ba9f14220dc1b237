/*
 * Connects the touch locator to native Android views. It supplies the current activity, the root
 * view and the recorder's locators for a touched view. On use, the locator's mode decides whether
 * a view or frame region is captured and sent with the locators, or only the locators are sent.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTTouchLocatorNativeActions implements TTTouchLocatorActions {

    /**
     * Holds no state, so instances are interchangeable.
     */
    public TTTouchLocatorNativeActions() {

    }

    public Activity getCurrentActivity() {
        return TTActivityManager.getInstance().getCurrentActivity().getActivity();
    }

    /**
     * The activity's own decor view: the first of the roots, whose group is never laid out.
     */
    public View getRootView() {
        return ((TTActivityManager.TTRootElement) TTNativeElement.rootElement()).getRoots()[0].getView();
    }

    /**
     * Delegates to the recorder with the false flag and "LOCATOR" label as given.
     */
    public Locator getLocators(View touchedView) {
        return TTRecorder.getAllLocator(touchedView, false, "LOCATOR");
    }

    /**
     * Both screenshot modes disable the locator first, so it stays off even when the capture
     * fails. Any exception in capture or parsing, including a missing locator or a non-WebView in
     * web mode, is only logged, and nothing is sent.
     */
    public void onUse(View view, Locator locators) {
        String screenshot;
        // Read once at the start, so the values sent are those in effect when onUse began, before
        // the mode's disabling call.
        String uid = TTTouchLocator.getUid();
        String name = TTTouchLocator.getName();

        switch (TTTouchLocator.getMode()) {
            case TouchTestLocatorValidationScreenshotMode:

                TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
                try {
                    // A selected locator of the form "frame={{x,y},{w,h}}" is a manual region rather
                    // than a view.
                    if (!locators.getLocatorValue().startsWith("frame=")) {
                        screenshot = TTScreenShot.screenshot(view);
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(screenshot, locators, uid, name);
                    } else {
                        // "frame={{40,96},{200,80}}" becomes "40,96,200,80" and splits into x=40,
                        // y=96, w=200, h=80. A decimal or missing field makes parseInt or the
                        // index throw, which the catch logs.
                        String frame = locators.getLocatorValue().replaceAll("frame=", "").replace("{", "").replace("}", "");
                        String[] data = frame.split(",");
                        screenshot = TTScreenShot.screenshot(Integer.parseInt(data[0]), Integer.parseInt(data[1]),
                                Integer.parseInt(data[2]), Integer.parseInt(data[3]));
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(screenshot, locators, uid, name);
                    }

                } catch (Exception e) {
                    TTLog.logInfo("Cannot capture screenshot", e);
                }
                break;
            case TouchTestLocatorValidationWebScreenshotMode:

                TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
                try {
                    if (!locators.getLocatorValue().startsWith("frame=")) {
                        // Web mode passes the locator string itself to the web screenshot, rather
                        // than only the view.
                        screenshot = TTScreenShot.screenshotWebView((WebView) view, locators.getLocatorValue());
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(screenshot, locators, uid, name);
                    }
                    else {
                        String frame = locators.getLocatorValue().replaceAll("frame=", "").replace("{", "").replace("}", "");
                        String[] data = frame.split(",");
                        screenshot = TTScreenShot.screenshotWebView((WebView) view, Integer.parseInt(data[0]), Integer.parseInt(data[1]),
                                Integer.parseInt(data[2]), Integer.parseInt(data[3]));
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(screenshot, locators, uid, name);
                    }

                } catch (Exception e) {
                    TTLog.logInfo("Cannot capture screenshot", e);
                }

                break;
            // Any other mode sends only the locators, with no screenshot and no disabling call
            // here.
            default:
                TTRecorder.sendLocatorsAndDeactivateTouchTestLocator(locators, uid, name);
        }

    }

}
