package com.dalnonex.android.touchtest.automation.hud;

import android.app.Activity;
import android.widget.Toast;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;

/**
 * Heads-up display of the automation playback: a short note over the app telling which locator is
 * searched and which action, wait or output runs, or the last error. It is off unless the
 * "HUDEnabled" automation setting turns it on; the note is shown in a toast, so it never joins the
 * activity's view hierarchy that the locators search.
 */
public class TTAutomationHud {
    private static volatile boolean enabled = false;
    private static Toast toast;

    public static void setEnabled(boolean hudEnabled) {
        enabled = hudEnabled;
    }

    public static void search(String locator) {
        show("Searching: " + locator);
    }

    public static void action(String actionName) {
        show("Action: " + actionName);
    }

    public static void wait(String waitName) {
        show("Wait: " + waitName);
    }

    public static void output(String outputName) {
        show("Output: " + outputName);
    }

    public static void error(String message) {
        show("Error: " + message);
    }

    /**
     * Removes the note shown last, if any.
     */
    public static void hide() {
        if (!enabled) {
            return;
        }
        final Activity activity = currentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
        });
    }

    private static void show(final String text) {
        if (!enabled) {
            return;
        }
        TTLog.log("HUD " + text);
        final Activity activity = currentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private static Activity currentActivity() {
        try {
            return TTActivityManager.getInstance().getCurrentActivity().getActivity();
        } catch (Exception e) {
            TTLog.log("HUD: no current activity", e);
            return null;
        }
    }
}
