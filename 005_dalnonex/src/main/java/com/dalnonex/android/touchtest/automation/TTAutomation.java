/*
 * Carries out test-recipe actions on the activity that TouchTestDriver reports as current: key
 * presses, menus, orientation, simulated shakes, menu item selection and clearing default
 * preferences. Work that touches views or dispatches keys is wrapped in a Runnable and handed to
 * TouchTestHelper.runOnUiThread; the calling thread only fetches the activity and builds the
 * Runnable. Static registries are shared by every instance and thread. One holds accelerometer
 * listeners that receive shake events, and the other holds views that have received automated
 * events; each map is locked on itself. Other static fields keep weak references to the latest
 * menu and spinner, plus plain menu-open and view-changed flags that other code sets and reads.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Recipe methods that act on the current activity.  Work that touches the views is posted to
 * the main UI thread.
 *
 */
public final class TTAutomation {
    //keeps track of motion listeners
    private static Map<SensorEventListener, Object> s_sensorListeners = new WeakHashMap<SensorEventListener, Object>();

    //keeps track of which views have been automated (have had events sent to them).  This will
    //    generally be touches (click, touch), but may be other events
    private static Map<View, Object> s_automatedViews = new WeakHashMap<View, Object>();

    //keeps track of the most recently added menu
    private static WeakReference<Menu> s_mostRecentMenu = null;

    //keeps track of the most recently selected spinner
    private static WeakReference<Spinner> s_mostRecentSpinner = null;
    
    //keeps track of whether or not the menu is shown
    private static boolean m_menuOpened = false;
    
    //set and reset through setViewChange(), read through didViewChange()
    private static boolean s_didViewChange = false;

    
    /**
     * Registers a listener to receive simulated shake events. The map is used as a weak set with
     * null values, so an entry disappears once nothing else holds the listener.
     */
    public static void addSensorEventListener(SensorEventListener listener) {
        synchronized (s_sensorListeners) {
            s_sensorListeners.put(listener, null);
            // The detector is fetched lazily under the same lock, so it is looked up on the first
            // registration only.
            if (shakeDetector == null) {
                shakeDetector = TTShakeDetector.getInstance();
            }
        }
    }

    public static void removeSensorEventListener(SensorEventListener listener) {
        synchronized (s_sensorListeners) {
            s_sensorListeners.remove(listener);
        }
    }

    /**
     * Marks a view as having received automated events. As with the listener registry, entries are
     * weakly keyed and carry no value, so a view that is no longer held elsewhere drops out by
     * itself.
     */
    public static void addAutomatedView(View view) {
        synchronized (s_automatedViews) {
            s_automatedViews.put(view, null);
        }
    }

    /**
     * Reads under the same lock as add and remove, so it sees changes made from other threads.
     */
    public static boolean isAutomatedView(View view) {
        synchronized (s_automatedViews) {
            return s_automatedViews.containsKey(view);
        }
    }

    public static void removeAutomatedView(View view) {
        synchronized (s_automatedViews) {
            s_automatedViews.remove(view);
        }
    }

    private static TTShakeDetector shakeDetector;

    /**
     * Sends a key-down and then a key-up event to the current activity. Both are sent from a
     * single UI-thread Runnable, with a 300 ms pause between them inside that Runnable. The
     * activity is captured on the calling thread before the Runnable is posted.
     */
    private void simulateKey(final int keyCode) throws Exception {
        final Activity activity = TouchTestDriver.getInstance().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                activity.dispatchKeyEvent(event);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                activity.dispatchKeyEvent(event);
            }
        });
    }

    public void back() throws Exception {
        simulateKey(KeyEvent.KEYCODE_BACK);
    }

    public void menu() throws Exception {
        final Activity activity = TouchTestDriver.getInstance().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                activity.openOptionsMenu();
            }
        });
    }

    /**
     * 
     * Works for context menu and options menu
     * 
     * @throws Exception
     */
    public void dismiss() throws Exception {
        final Activity activity = TouchTestDriver.getInstance().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                // Both calls are made on every dismiss, so a single recipe step covers either the
                // options menu or a context menu.
                activity.closeOptionsMenu();
                activity.closeContextMenu();
            }
        });
    }

    public void keyboardReturn() throws Exception {
        simulateKey(KeyEvent.KEYCODE_ENTER);
    }

    /**
     * Reports the orientation the activity has requested rather than how the display is actually
     * rotated, using UIInterfaceOrientation-style names. Landscape maps to LandscapeRight and
     * reverse landscape maps to LandscapeLeft. Sensor, user and unspecified requests all fall
     * through to Unknown.
     */
    public String getInterfaceOrientation() {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        int orientation = activity.getRequestedOrientation();
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "UIInterfaceOrientationLandscapeRight";  //TODO: fix to base this off of getOrientation()?
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return "UIInterfaceOrientationLandscapeLeft";   //TODO: fix to base this off of getOrientation()?
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "UIInterfaceOrientationPortrait";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return "UIInterfaceOrientationPortraitUpsideDown";
            default: // unspecified, sensor, user
                return "UIInterfaceOrientationUnknown";
        }
    }

    public void setOrientation(String orientation) {
        // Matches case-insensitive substrings in a fixed order. The order matters because
        // "portraitupsidedown" also contains "portrait", so the upside-down test must run first.
        // For example, "UIInterfaceOrientationLandscapeLeft" lowercases to a string containing
        // "landscapeleft" and requests reverse landscape. A null argument throws
        // NullPointerException here.
        String orientationToLowerCase = orientation.toLowerCase();
        if (orientationToLowerCase.contains("landscapeleft")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); //TODO: fix to base this off of getOrientation()?
        }
        else if (orientationToLowerCase.contains("landscaperight")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //TODO: fix to base this off of getOrientation()?
        }
        else if (orientationToLowerCase.contains("portraitupsidedown")){
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else if (orientationToLowerCase.contains("portrait")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (orientationToLowerCase.contains("faceup")) {
                // Face-up and face-down map to USER and BEHIND, and the int overload ignores both,
                // so these inputs leave the requested orientation unchanged.
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); // not supported
        }
        else if (orientationToLowerCase.contains("facedown")) {
	            setOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND); // not supported
        } else {
            // Any unmatched string maps to UNSPECIFIED, which the int overload also ignores.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Applies only the four fixed portrait and landscape constants and drops every other value, so
     * this method changes the requested orientation to one of those four or not at all. The call
     * runs on the calling thread rather than being posted to the UI thread.
     */
    public void setOrientation(int orientation) {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                activity.setRequestedOrientation(orientation);
                break;
            default:
                //no-op
        }
    }

    public String getOrientation() {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        WindowManager windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Uses the actual display rotation: 0 maps to Portrait, 90 to LandscapeRight, 180 to
        // PortraitUpsideDown and 270 to LandscapeLeft.
        int orientation = display.getRotation();
        switch (orientation) {
            case Surface.ROTATION_0:
                return "UIDeviceOrientationPortrait";
            case Surface.ROTATION_90:
                return "UIDeviceOrientationLandscapeRight";
            case Surface.ROTATION_180:
                return "UIDeviceOrientationPortraitUpsideDown";
            case Surface.ROTATION_270:
                return "UIDeviceOrientationLandscapeLeft";
            default:
                return "UIDeviceOrientationUnknown";
        }
    }

    /**
     * Feeds about two seconds of random accelerometer readings to every registered listener. Each
     * pass rewrites the x, y and z values of one shared SensorEvent, sleeps on the calling thread,
     * and posts a delivery to the UI thread.
     */
    public void shake() throws Exception {

        long progress = 0;
        // The event is the one captured by the shake detector from a real sensor callback. Until
        // such an event exists, shake returns without doing anything.
        final SensorEvent event = TTShakeDetector.getInstance().getSensorEvent();

        if (event == null) {
            return;
        }

        do {
            // simulate random accelerometer updates while shaking
            event.values[SensorManager.DATA_X] = (float) ((Math.random() * 7219) % 10);
            event.values[SensorManager.DATA_Y] = (float) ((Math.random() * 5837) % 10);
            event.values[SensorManager.DATA_Z] = (float) ((Math.random() * 9274) % 10);

            // The delay is 0 to 9 ms. A 0 ms pass adds nothing to progress, so the number of
            // passes varies; at an average of about 4.5 ms per pass, reaching 2000 takes roughly
            // 440 passes.
            int delay = (int) ((Math.random() * 1379) % 10);
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException e1) {
                //eat
            }
            // Progress counts only the requested sleep times, not the time spent posting
            // Runnables.
            progress += delay;

            TouchTestHelper.runOnUiThread(new Runnable() {

                public void run() {
                    // Holding the map lock while iterating stops adds and removes from other
                    // threads from changing the key set mid-loop.
                    synchronized (s_sensorListeners) {
                        Set<SensorEventListener> keys = s_sensorListeners.keySet();
                        for (SensorEventListener _listener : keys) {
                            // A null listener can be stored as a key in the map, so it is skipped
                            // here.
                            if (_listener != null) {
                                TTLog.log("Sending shake notification to " + _listener);
                                _listener.onSensorChanged(event);
                            }
                        }
                    }
                }
            });

        } while (progress < 2000); // 2 seconds
    }

    public static void setMenuOpened(boolean menuOpened) {
        m_menuOpened = menuOpened;
    }

    public static boolean isMenuOpened() {
        return m_menuOpened;
    }

    /**
     * Only a weak reference is kept, so the menu can be collected. After that, and before any menu
     * is set, getMostRecentMenu returns null.
     */
    public static void setMostRecentMenu(Menu menu) {
        s_mostRecentMenu = new WeakReference<Menu>(menu);
    }

    public static Menu getMostRecentMenu() {
        return ((s_mostRecentMenu != null) ? s_mostRecentMenu.get() : null);
    }

    /**
     * Held weakly, like the menu, so getMostRecentSpinner returns null once the spinner is
     * collected or before one is set.
     */
    public static void setMostRecentSpinner(Spinner spinner) {
        s_mostRecentSpinner = new WeakReference<Spinner>(spinner);
    }

    public static Spinner getMostRecentSpinner() {
        return ((s_mostRecentSpinner != null) ? s_mostRecentSpinner.get() : null);
    }
    
    /**
     * Only "id=<number>" locators act. For example, "id=42" parses to 42, and the most recent menu
     * performs the item with that id using flags 0. Other prefixes and a missing live menu do
     * nothing, while non-numeric text after "id=" throws NumberFormatException.
     */
    public void selectItem(String locator) throws Exception {
        if (locator.startsWith("id=")) {
            locator = locator.substring(3);
            final int id = Integer.parseInt(locator);
            final Menu m = getMostRecentMenu();
            if (m != null) {
                TouchTestHelper.runOnUiThread(new Runnable() {
                    public void run() {
                        m.performIdentifierAction(id, 0);
                    }
                });
            }
        }
    }
    
    public static boolean didViewChange() {
        return s_didViewChange;
    }
    
    /**
     * The view-changed flag is set and cleared by callers elsewhere and read through
     * didViewChange; nothing in this class changes it.
     */
    public static void setViewChange(boolean viewChangeStatus) {
        s_didViewChange = viewChangeStatus;
    }
    
    /**
     * Clears every entry in the app's default SharedPreferences; commit writes the change
     * synchronously on the calling thread before returning.
     */
    public static void resetAppState() {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().clear().commit();
    }
}
