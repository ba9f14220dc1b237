package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.preference.PreferenceManager;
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
import java.util.WeakHashMap;

/**
 * Provides an iOS-style automation API on Android.
 */
public final class TTAutomation {

    /**
     * Sensor event listeners we'd like to call when driver sends a shake.
     */
    private static Map<SensorEventListener, Object> s_sensorListeners = new WeakHashMap<SensorEventListener, Object>();

    /**
     * Shake detector, must not be garbage collected while there are
     * registered sensor listeners.
     */
    private static TTShakeDetector shakeDetector;

    /**
     * All views we have been asked to advertise.
     */
    private static Map<View, Object> s_automatedViews = new WeakHashMap<View, Object>();

    /**
     * Keep track of the most recent menu when running on the UI thread.
     */
    private static WeakReference<Menu> s_mostRecentMenu = null;

    /**
     * Keep track of the most recent spinner opened.
     */
    private static WeakReference<Spinner> s_mostRecentSpinner = null;

    /**
     * Flag to indicate if on-screen menu is open.
     */
    private static boolean m_menuOpened = false;

    /**
     * Flag to indicate if the view has changed.
     */
    private static boolean s_didViewChange = false;

    /**
     * Flag to indicate if the user loaded web page has completed.
     */
    private static volatile boolean s_webPageLoad = false;

    /**
     * Counter of web pages loaded by the user.
     */
    private static volatile int s_webPageLoadCounter = 0;

    /**
     * Add a sensor listener so it is called when the driver triggers a shake.
     * @param listener
     */
    public static void addSensorEventListener(SensorEventListener listener)
    {
        // One lock guards both the listener map, since WeakHashMap is not thread-safe, and the
        // one-time creation of the shake detector.
        synchronized (s_sensorListeners) {
            //
            // Register for notification...
            s_sensorListeners.put(listener, null);

            // The detector is created on first registration and then held in a static field.
            // Removing listeners never clears it.
            if (shakeDetector == null) {
                shakeDetector = TTShakeDetector.getInstance();
            }
        }
    }

    /**
     * Remove a sensor listener from the automation system if it is there.
     * @param listener
     */
    public static void removeSensorEventListener(SensorEventListener listener) {
        synchronized (s_sensorListeners) {
            // Removing a listener that was never added changes nothing.
            s_sensorListeners.remove(listener);
        }
    }

    /**
     * Add a view we should advertise to the automation system
     * @param view
     */
    public static void addAutomatedView(View view) {
        synchronized (s_automatedViews) {
            // Views are weak keys, so a view the app drops also leaves this set without
            // removeAutomatedView.
            s_automatedViews.put(view, null);
        }
    }

    /**
     * Is a view in the set of views we have been asked to advertise?
     * @param view
     */
    public static boolean isAutomatedView(View view) {
        synchronized (s_automatedViews) {
            return s_automatedViews.containsKey(view);
        }
    }

    /**
     * Remove a view from the set of views we have been asked to advertise
     * @param view
     */
    public static void removeAutomatedView(View view) {
        synchronized (s_automatedViews) {
            s_automatedViews.remove(view);
        }
    }

    /**
     * Simulate a key event in the current UI thread
     * @param keyCode
     * @throws Exception 
     */
    private void simulateKey(final int keyCode) throws Exception {
        // The activity is fetched on the calling thread, so the posted runnable uses the activity
        // that was current at call time.
        final Activity activity = TouchTestDriver.getInstance().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                // Down and up are sent as a pair on the UI thread, which is blocked for the 300 ms
                // hold between them.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                activity.dispatchKeyEvent(keyEvent);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the up event is still sent, so the key is
                    // never left pressed.
                    e.printStackTrace();
                }
                keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                activity.dispatchKeyEvent(keyEvent);
            }
        });
    }

    /**
     * Simulates a back press
     * @throws Exception 
     */
    public void back() throws Exception {
        simulateKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Simulates a menu press
     * @throws Exception 
     */
    public void menu() throws Exception {
        final Activity activity = TouchTestDriver.getInstance().getActivity();;
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                activity.openOptionsMenu();
            }
        });
    }

    /**
     * Closes the on-screen menu
     * @throws Exception 
     */
    public void dismiss() throws Exception {
        final Activity activity = TouchTestDriver.getInstance().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                activity.closeOptionsMenu();
                // Both kinds of menu are closed because the caller does not say which one is open.
                activity.closeContextMenu();
            }
        });
    }

    /**
     * Simulates a return press
     * @throws Exception 
     */
    public void keyboardReturn() throws Exception {
        simulateKey(KeyEvent.KEYCODE_ENTER);
    }
    

    /**
     * Returns the device orientation
     * @return Orientation
     */
    public String getInterfaceOrientation() {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        String orientation = "UIInterfaceOrientationUnknown";
        // This reports the requested orientation, not the physical rotation; getOrientation covers
        // rotation. LANDSCAPE maps to LandscapeRight and REVERSE_LANDSCAPE to LandscapeLeft, the
        // inverse of setOrientation(String). Every other value returns the Unknown string.
        switch(activity.getRequestedOrientation()) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            orientation = "UIInterfaceOrientationLandscapeRight";
            break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            orientation = "UIInterfaceOrientationPortrait";
            break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            orientation = "UIInterfaceOrientationLandscapeLeft";
            break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            orientation = "UIInterfaceOrientationPortraitUpsideDown";
            break;
        case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:    // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_BEHIND:         // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:    // Use default orientation
        case ActivityInfo.SCREEN_ORIENTATION_USER:           // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:       // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR:         // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:  // Ignored
            break;
        }
        return orientation;
    }
    
    /**
     * Sets the device to a specific orientation
     * @param orientationValue
     */
    public void setOrientation(String orientationValue) {
        // Matching is a case-insensitive substring test, and the order of checks matters.
        // "UIInterfaceOrientationPortraitUpsideDown" also contains "portrait", so the upside-down
        // test must come before the plain portrait test. A null argument throws
        // NullPointerException.
        String orientation = orientationValue.toLowerCase();
        if (orientation.contains("landscapeleft")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (orientation.contains("landscaperight")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.contains("portraitupsidedown")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (orientation.contains("portrait")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.contains("faceup")) {
            // faceup and facedown map to USER and BEHIND, and unrecognised strings map to
            // UNSPECIFIED. setOrientation(int) ignores all three, so only the four fixed
            // orientations take effect.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else if (orientation.contains("facedown")) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }
        else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Sets the device to a specific orientation
     * @param orientation
     */
    public void setOrientation(int orientation) {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        // Only these four fixed values are applied. Any other value, listed or not, returns
        // without change or error.
        switch(orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            activity.setRequestedOrientation(orientation);
            break;
        case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:    // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_BEHIND:         // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:    // Use default orientation
        case ActivityInfo.SCREEN_ORIENTATION_USER:           // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:       // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR:         // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: // Ignored
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:  // Ignored
            break;
        }
    }

    /**
     * Returns the device orientation
     * @return
     */
    public String getOrientation() {
        Activity activity = TouchTestDriver.getInstance().getActivity();
        // This is the display rotation, not the requested orientation. Its strings use the
        // UIDevice prefix, while getInterfaceOrientation uses UIInterface.
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        String orientation = "UIDeviceOrientationUnknown";
        switch(rotation) {
        case Surface.ROTATION_0:
            orientation = "UIDeviceOrientationPortrait";
            break;
        case Surface.ROTATION_90:
            orientation = "UIDeviceOrientationLandscapeRight";
            break;
        case Surface.ROTATION_180:
            orientation = "UIDeviceOrientationPortraitUpsideDown";
            break;
        case Surface.ROTATION_270:
            orientation = "UIDeviceOrientationLandscapeLeft";
            break;
        }
        return orientation;
    }

	/**
     * Create a new shake event and send it to any registered listeners.  This method will
     * repeatedly call {@link SensorEventListener#onSensorChanged(SensorEvent)} for about
     * two seconds.
     * @throws Exception 
     */
    public void shake() throws Exception {
        // When no event is available the method returns at once and no listener is called.
        SensorEvent sensorEvent = TTShakeDetector.getInstance().getSensorEvent(); 
        if (sensorEvent == null) {
            return;
        }        
        long timer = 0;
        do {
            // Random sensor values in the range 0-10
            sensorEvent.values[0] = (float) (Math.random() * 7219 % 10);
            sensorEvent.values[1] = (float) (Math.random() * 5837 % 10);
            sensorEvent.values[2] = (float) (Math.random() * 9274 % 10 );
            // The delay is 0 to 9 ms, and a zero delay adds nothing to the timer. So the iteration
            // count varies, averaging about 2000 / 4.5 ≈ 440.
            int delay = (int) (Math.random() * 1379 % 10);
            try {
                // Sleeping happens on the caller's thread, so shake() blocks its caller for about
                // two seconds. An interrupt is ignored and the loop continues.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            timer += delay;
            
            // Notify the listeners on the UI thread
            final SensorEvent se = sensorEvent;
            // Every posted runnable receives the same SensorEvent instance.
            TouchTestHelper.runOnUiThread(new Runnable() {
                public void run() {
                    // The lock is held while iterating so that add or remove on another thread
                    // cannot change the map mid-loop.
                    synchronized (s_sensorListeners) {
                        for (SensorEventListener listener : s_sensorListeners.keySet()) {
                            // addSensorEventListener(null) is accepted, because WeakHashMap allows
                            // a null key.
                            if (listener != null) {
                                TTLog.log("Sending shake notification to " + listener);
                                listener.onSensorChanged(se);
                            }
                        }
                    }
                }
            });
            
        } while (timer < 2000);
    }

    /**
     * Set the status of the menu
     * @param opened
     */
    public static void setMenuOpened(boolean opened) {
        m_menuOpened = opened;
    }

    /**
     * Returns the status of the menu
     * @return
     */
    public static boolean isMenuOpened() {
        return m_menuOpened;
    }
    
    /**
     * Stores the most recent menu opened
     * @param menu
     */
    public static void setMostRecentMenu(Menu menu) {
        // A weak reference so that a closed menu is not kept alive here.
        s_mostRecentMenu = new WeakReference<Menu>(menu);    
    }

    /**
     * Returns the most recent menu opened
     * @return
     */
    public static Menu getMostRecentMenu() {
        // Returns null both when no menu was ever set and when the menu has been collected.
        return (s_mostRecentMenu != null) ? s_mostRecentMenu.get() : null;
    }

    /**
     * Stores the most recent spinner opened
     * @param spinner
     */
    public static void setMostRecentSpinner(Spinner spinner) {
        s_mostRecentSpinner = new WeakReference<Spinner>(spinner);    
    }

    /**
     * Select an element in a menu
     * @param itemID
     * @throws Exception 
     */
    public void selectItem(String itemID) throws Exception {
    
        // Only the "id=<integer>" form is acted on; anything else is silently ignored. "id=42"
        // selects item 42, while "id=abc" throws NumberFormatException. Nothing happens if no
        // recent menu is held.
        if (itemID.startsWith("id=")) {
            itemID = itemID.substring(3);
            final int id = Integer.parseInt(itemID);
            final Menu m = getMostRecentMenu();
            if (m != null) {
                TouchTestHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m.performIdentifierAction(id, 0);
                    }
                });
            }
        }
    }

    /**
     * Increase the web page load counter and reset the loaded flag
     */

    public static synchronized int nextWebPageLoadedCounter() {
    	// Incrementing and clearing the flag share the class lock with setWebPageLoad. For
    	// example, after the counter goes from 3 to 4, a late setWebPageLoad(true, 3) leaves the
    	// flag false.
    	s_webPageLoadCounter ++;
    	
    	TTLog.logInfo("MANU\nMANU ("+Thread.currentThread().getName()+") Set next action ("+s_webPageLoadCounter+")");

    	s_webPageLoad = false;
    	
    	// Returns the new counter value, which callers pass back as pageNumber.
    	return getWebPageLoadedCounter();
    }

    public static synchronized int getWebPageLoadedCounter() {
    	return s_webPageLoadCounter;
    }

    /**
     * Returns whether the current web page has loaded
     */
    public static synchronized boolean didWebPageLoad() {

    	TTLog.logInfo("MANU ("+Thread.currentThread().getName()+") Did page loaded ("+s_webPageLoadCounter+") ? "+s_webPageLoad);
    	
    	return s_webPageLoad;
    }

    /**
     * Sets the loaded flag; only counts when the page number matches the current counter.
     */
    public static synchronized void setWebPageLoad(boolean loaded, int pageNumber) {

    	TTLog.logInfo("MANU ("+Thread.currentThread().getName()+") Set page loaded ("+s_webPageLoadCounter+") : "+loaded);
    	
    	// A load counts only for the current page number. setWebPageLoad(false, n) always clears
    	// the flag.
    	s_webPageLoad = (loaded && (pageNumber == s_webPageLoadCounter));
    }

    /**
     * Returns whether the view has changed
     */
    public static boolean didViewChange() {
    	return s_didViewChange;
    }

    /**
     * Sets the flag that indicates whether the view has changed.
     * @param status
     */
    public static void setViewChange(boolean status) {
    	s_didViewChange = status;
    }

    /**
     * Resets the app state by clearing the default shared preferences.
     */
	public static void resetAppState() {
        // reset shared preferences 
        Activity activity = TouchTestDriver.getInstance().getActivity();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit() writes synchronously, so the default preferences are cleared on disk before
        // return. Other named preference files are untouched.
        sharedPrefs.edit().clear().commit();
	}

}
