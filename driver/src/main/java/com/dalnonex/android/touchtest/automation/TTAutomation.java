/*
 * Provides the test driver's device-level actions and shared automation state for the app under
 * test. Sensor listeners and automated views are kept in weak-keyed maps used as sets, each
 * guarded by locking on the map itself. Key presses, menu actions, orientation changes and the
 * fake shake all fetch the current Activity from TTActivityManager and post their work through
 * TouchTestHelper.runOnUiThread. Text typing goes through Instrumentation, one character at a
 * time. Menus and spinners are held only through WeakReference, and static flags record the menu,
 * view-change and page-load state.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.android.view.Menu.TTMenuHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;
import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Facilitates access to automation functionality such as simulating device motions (e.g. shake)
 */
public final class TTAutomation
{
    /**
     * Used as a weak set: every value is null, and an entry disappears once its listener is no
     * longer strongly reachable. shake() walks this map while holding the same lock used by add
     * and remove.
     */
    private static Map<SensorEventListener, Object> sensorListeners = new WeakHashMap<SensorEventListener, Object>();
    /**
     * Weak set of views. Only membership matters, and a view that has been garbage collected drops
     * out without needing a call to removeAutomatedView.
     */
    private static Map<View, Object> automatedViews = new WeakHashMap<View, Object>();
    /**
     * Assigned lazily, the first time a sensor listener is registered.
     */
    private static TTShakeDetector shakeDetector;
    /**
     * Held weakly so a stored menu does not outlive its activity. Once the menu is collected,
     * getMostRecentMenu returns null.
     */
    private static WeakReference<Menu> mostRecentMenu = null;
    /**
     * Keep track of the most recent spinner when running on the UI thread.
     */
    private static WeakReference<Spinner> s_mostRecentSpinner = null;

    /**
     * Plain static flags with no locking or volatile. By contrast, mWebPageLoaded is volatile and
     * is only touched inside synchronized methods.
     */
    private static boolean menuOpened = false;
    private static boolean mViewChanged = false;
    private static volatile boolean mWebPageLoaded = false;

    /**
     * Delay in milliseconds between key down and key up, and between characters in typeText.
     */
    public static final long  s_keyStrokeDelay = 200;

    /**
     * Returns the most recent spinner opened
     * @return
     */
    public static Spinner getMostRecentSpinner() {
        // Returns null both when no spinner was ever recorded and when the recorded one has been
        // garbage collected.
        return (s_mostRecentSpinner != null) ? s_mostRecentSpinner.get() : null;
    }
    
    public static void addSensorEventListener(SensorEventListener sl)
    {
        // WeakHashMap is not synchronized, so every access locks the map itself. A registration
        // made while shake() is delivering events waits until that delivery finishes.
        synchronized(sensorListeners)
        {
            sensorListeners.put(sl, null);
            // The check runs inside the lock, so getInstance is only requested while the field is
            // still null.
            if (shakeDetector == null)
            {
                shakeDetector = TTShakeDetector.getInstance();
            }
        }

    }

    public static void removeSensorEventListener(SensorEventListener sl)
    {
        synchronized(sensorListeners)
        {
            sensorListeners.remove(sl);
        }
    }

    public static void addAutomatedView(View v)
    {
        synchronized(automatedViews)
        {
            automatedViews.put(v,null);
        }
    }

    public static boolean isAutomatedView(View v)
    {
        synchronized(automatedViews)
        {
           return automatedViews.containsKey(v);
        }
    }

    public static void removeAutomatedView(View v)
    {
        synchronized(automatedViews)
        {
            automatedViews.remove(v);
        }
    }

    private static void pressKeyOnActivity(final int keyCode) throws Exception
    {
            // The activity is resolved on the calling thread before posting. The runnable
            // therefore targets the activity that was current at call time.
            final Activity act = TTActivityManager.getInstance().getCurrentActivity().getActivity();

            // The down event, the 200 ms sleep and the up event all run inside one runnable, so
            // the UI thread is held for the whole delay.
            TouchTestHelper.runOnUiThread(new Runnable(){
                public void run(){
                    final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    act.dispatchKeyEvent(down);

                    try {
                        Thread.sleep(s_keyStrokeDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    KeyEvent  up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                    act.dispatchKeyEvent(up);
                }
            });
    }

    /************************************************************************/
    /*
    /**
     * Press the specific key on the top View
     * If the current activity has a popup, the event is dispatched to the popup,
     * otherwise it is dispatched to the activity
     *
     * @param keyCode  key code define in KeyEvent
     */
    private static void pressKeyOnTopView(final int keyCode) throws Exception
    {
        // A popup on the current activity takes precedence. Only when getPopup returns null do the
        // events go to the activity itself.
        final View popup = TTActivityManager.getInstance().getCurrentActivity().getPopup();
        if (popup != null)
        {
            TouchTestHelper.runOnUiThread(new Runnable(){
                public void run(){
                    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    popup.dispatchKeyEvent(down);

                    try {
                        Thread.sleep(s_keyStrokeDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    KeyEvent  up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                    popup.dispatchKeyEvent(up);
                }
            });
        }
        else
        {
            final Activity act = TTActivityManager.getInstance().getCurrentActivity().getActivity();

            TouchTestHelper.runOnUiThread(new Runnable(){
                public void run(){
                    final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    act.dispatchKeyEvent(down);

                    try {
                        Thread.sleep(s_keyStrokeDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    KeyEvent  up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                    act.dispatchKeyEvent(up);
                }
            });
        }
    }

    /************************************************************************/
    /*
    /**
     * Method type each keycode with delay
     */
    protected static void typeText(String text)
    {
        Instrumentation is = new Instrumentation();

        // A null text throws here. For "ab" the loop runs twice, sending "a" and then "b", with a
        // 200 ms sleep after each, so it takes about 400 ms in total.
        int length = text.toCharArray().length;

        for (int i = 0; i < length; i++)
        {
            // Each UTF-16 char is sent as its own string. A character outside the basic plane is
            // therefore sent as two separate halves.
            is.sendStringSync(String.valueOf(text.toCharArray()[i]));
            try {
                Thread.sleep(s_keyStrokeDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /************************************************************************/
    /*
    /**
     * Convert the chars to keycode constant string
     */
    protected static String keyCodeName(String key)
    {
        // Only builds a constant name and performs no lookup. Listed punctuation maps to its
        // KeyEvent name, and anything else gets a "KEYCODE_" prefix: "A" becomes "KEYCODE_A" and
        // "5" becomes "KEYCODE_5", while "a" becomes "KEYCODE_a", which is not a KeyEvent
        // constant. A null key throws.
        String keyCode;
        if (key.equals("'"))
            keyCode = "KEYCODE_APOSTROPHE";
        else if (key.equals("@"))
            keyCode = "KEYCODE_AT";
        else if (key.equals("\\"))
            keyCode = "KEYCODE_BACKSLASH";
        else if (key.equals(","))
            keyCode = "KEYCODE_COMMA";
        else if (key.equals("="))
            keyCode = "KEYCODE_EQUALS";
        else if (key.equals("`"))
            keyCode = "KEYCODE_GRAVE";
        else if (key.equals("["))
            keyCode = "KEYCODE_LEFT_BRACKET";
        else if (key.equals("-"))
            keyCode = "KEYCODE_MINUS";
        else if (key.equals("."))
            keyCode = "KEYCODE_PERIOD";
        else if (key.equals("+"))
            keyCode = "KEYCODE_PLUS";
        else if (key.equals("#"))
            keyCode = "KEYCODE_POUND";
        else if (key.equals("]"))
            keyCode = "KEYCODE_RIGHT_BRACKET";
        else if (key.equals(";"))
            keyCode = "KEYCODE_SEMICOLON";
        else if (key.equals("/"))
            keyCode = "KEYCODE_SLASH";
        else if (key.equals("*"))
            keyCode = "KEYCODE_STAR";
        else if (key.equals(" "))
            keyCode = "KEYCODE_SPACE";
        else
            keyCode = "KEYCODE_" + key;

        return keyCode;
    }

    /************************************************************************/
    /*
    /**
     * Types the given key string character by character
     */
    public static void keyPress(String key) throws Exception
    {
        // Despite the name, the whole string is typed character by character. For example, "abc"
        // produces three characters, not one key code.
        TTAutomation.typeText(key);
    }

    //TODO: Fix the keyboard methods. preform an action on the UI thread in the most current activity

    /************************************************************************/
    /*
    /**
     * Press Caps Lock on the keyboard
     */
    public void capsLockOn() throws Exception
    {
        // Below Honeycomb (API 11) no key is injected. Instead the driver is told to treat caps
        // lock as on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            TouchTestDriver.getInstance().setCapsLockOn(true);
        }
        else
        {
            Instrumentation is = new Instrumentation();
            try
            {
                // The constant is read by reflection at run time. If the platform lacks the field,
                // the NoSuchFieldException branch logs the problem and the method returns normally
                // without pressing anything.
                Field keyCodeField = KeyEvent.class.getField("KEYCODE_CAPS_LOCK");
                int keyCode = keyCodeField.getInt(null);

                try
                {
                    // A SecurityException is logged and passed on to the caller.
                    is.sendCharacterSync(keyCode);
                }
                catch (SecurityException e)
                {
                    TTLog.log("Key injection refused while typing keycode: KEYCODE_CAPS_LOCK", e);
                    throw e;
                }
            }
            catch (NoSuchFieldException e)
            {
                // Logged and swallowed, so the caller cannot tell that caps lock was not pressed.
                TTLog.log("Unknown keycode: KEYCODE_CAPS_LOCK", e);
            }
            catch (IllegalAccessException e)
            {
                TTLog.log("Access denied while typing keycode: KEYCODE_CAPS_LOCK", e);
            }
        }
    }

    /**
     * Simulates pressing a hardware key. Normally your app should not need to do this.
     * @param keyCode the the keycode of the hardware key
     * @throws Exception
     */
    public void keyPressPreIme(int keyCode) throws Exception
    {
        // Always dispatches to the activity and ignores any popup, unlike back(), which prefers
        // the popup.
        pressKeyOnActivity(keyCode);
    }

    /**
     * Simulate a back key press
     * @throws Exception
     */
    public void back() throws Exception
    {
        // Back is delivered to the popup when one is showing, so it reaches the popup first
        // instead of the activity.
        TTAutomation.pressKeyOnTopView(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Simulate a menu key press
     * @throws Exception
     */
    public void menu() throws Exception
    {
        // Opens the options menu directly instead of sending a MENU key event.
        final Activity act = TTActivityManager.getInstance().getCurrentActivity().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable(){
            public void run(){
                act.openOptionsMenu();
            }
        });
    }

    /**
     * Dismiss the current activities options or context menu
     * @throws Exception
     */
    public void dismiss() throws Exception
    {
        final Activity act = TTActivityManager.getInstance().getCurrentActivity().getActivity();
        TouchTestHelper.runOnUiThread(new Runnable(){
                    public void run(){
                        // Both closes are issued, so whichever of the two menus is open gets
                        // dismissed.
                        act.closeOptionsMenu();
                        act.closeContextMenu();
                    }
                });
    }

    public void keyboardReturn(final TTNativeElement elem, final String action) throws Exception
    {
        // When the element's TextView has a listener known to TTOnEditorActionListener and an
        // action is given, that listener is invoked directly with the action. Otherwise an Enter
        // key press is sent to the top view.
        TextView.OnEditorActionListener l = null;

        if ((elem != null) && (elem.getView() instanceof TextView))
        {
            l = TTOnEditorActionListener.get((TextView) elem.getView());
        }

        if ((l != null) && (action != null))
        {
            final TextView.OnEditorActionListener listener = l;
            TouchTestHelper.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // A non-numeric action leaves 0, which is EditorInfo.IME_ACTION_UNSPECIFIED.
                    int actionNum = 0;
                    try
                    {
                        actionNum = Integer.parseInt(action);
                    }
                    // eat it
                    catch (Exception ignore) { }
                    // Titanium apps get search and go reported as done
                    if ((actionNum == EditorInfo.IME_ACTION_SEARCH || actionNum == EditorInfo.IME_ACTION_GO) &&
                            TouchTestDriver.isTitaniumApp())
                    {
                        actionNum = EditorInfo.IME_ACTION_DONE;
                    }
                    // A synthetic Enter ACTION_UP event is passed along. The listener's boolean
                    // result is ignored.
                    listener.onEditorAction((TextView) elem.getView(), actionNum, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                }
            });

        }
        else
        {
            pressKeyOnTopView(KeyEvent.KEYCODE_ENTER);
        }

    }

    public void keyboardTab(final TTNativeElement elem, final String action) throws Exception
    {
        TextView.OnEditorActionListener l = null;

        if ((elem != null) && (elem.getView() instanceof TextView))
        {
            l = TTOnEditorActionListener.get((TextView) elem.getView());
        }

        // Tab is sent only when there is no listener or no action. When both exist, the method
        // does nothing.
        if ((l == null) || (action == null))
        {
            pressKeyOnTopView(KeyEvent.KEYCODE_TAB);
        }
    }

    /************************************************************************/
    /*
    /**
     * Returns a string naming the interface orientation of the app
     */
    public String getInterfaceOrientation()
    {
        // Reads the orientation the activity requested, not the physical rotation that
        // getOrientation() reports. An unspecified or sensor-driven request falls through to
        // "UIInterfaceOrientationUnknown".
        int requestedOrientation = TTActivityManager.getInstance().getCurrentActivity().getActivity().getRequestedOrientation();
        String interfaceOrientation;

        switch (requestedOrientation)
        {
            case (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT):
                interfaceOrientation = "UIInterfaceOrientationPortrait";
                break;
            case (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE):
                // The labels match setOrientation(String): "landscaperight" maps back to
                // SCREEN_ORIENTATION_LANDSCAPE and "landscapeleft" to the reverse value, so each
                // name returned here round-trips.
                interfaceOrientation = "UIInterfaceOrientationLandscapeRight";
                break;
            case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE):
                interfaceOrientation = "UIInterfaceOrientationLandscapeLeft";
                break;
            case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT):
                interfaceOrientation = "UIInterfaceOrientationPortraitUpsideDown";
                break;
            default:
                interfaceOrientation = "UIInterfaceOrientationUnknown";
        }

        return interfaceOrientation;
    }

    /************************************************************************/
    /*
    /**
     * Sets the interface orientation of the app
     */
    public void setOrientation(String orientation)
    {
        // Lower-casing lets names such as "UIInterfaceOrientationLandscapeLeft" match
        // "landscapeleft". A null argument throws here.
        orientation = orientation.toLowerCase();

        if(orientation.contains("landscapeleft"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else if(orientation.contains("landscaperight"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(orientation.contains("portraitupsidedown"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else if(orientation.contains("portrait"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(orientation.contains("faceup"))
        {
            // USER, BEHIND and the UNSPECIFIED fallback are all ignored by setOrientation(int).
            // Face-up, face-down and unmatched names therefore leave the orientation unchanged.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else if(orientation.contains("facedown"))
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }
        else
        {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /************************************************************************/
    /*
    /**
     * Method invoked when attempting to change orientation. Only portrait, landscape and their
     * reverse values are applied; any other value is ignored.
     */
    public void setOrientation(int orientation)
    {
        // The activity is looked up even for values the switch ignores.
        Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();

        switch (orientation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                // The call is made from whatever thread invoked this method. It is not posted to
                // the UI thread.
                activity.setRequestedOrientation(orientation);
                break;
            default:
                break;
        }
    }

    /************************************************************************/
    /*
    /**
     * Returns the current orientation of the device
     */
    public String getOrientation()
    {
        // Uses the default display's rotation, so the result reflects the screen as actually
        // rotated, whatever the activity requested.
        WindowManager wManager = (WindowManager) TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(Service.WINDOW_SERVICE);
        int rotation = wManager.getDefaultDisplay().getRotation();
        String deviceOrientation;

        switch(rotation)
        {
            case Surface.ROTATION_0:
                deviceOrientation = "UIDeviceOrientationPortrait";
                break;
            case Surface.ROTATION_90:
                deviceOrientation = "UIDeviceOrientationLandscapeRight";
                break;
            case Surface.ROTATION_180:
                deviceOrientation = "UIDeviceOrientationPortraitUpsideDown";
                break;
            case Surface.ROTATION_270:
                deviceOrientation = "UIDeviceOrientationLandscapeLeft";
                break;
            default:
                deviceOrientation = "UIDeviceOrientationUnknown";
                break;
        }
        return deviceOrientation;
    }

    /************************************************************************/
    /*
    /**
     * Triggers a shake event on the pseudo-accelerometer
     */
    public void shake()  throws Exception
    {
        // Reuses the detector's event object. If none exists yet, no listener is notified and the
        // method returns at once.
        final SensorEvent event = TTShakeDetector.getInstance().getSensorEvent();
        if (event == null)
        {
            return;
        }

        // Repeats until the summed sleeps reach 2000 ms. Each sleep is a whole number from 0 to 9
        // ms, so the loop runs a variable number of times, at least about 223.
        long period = 0;
        do
        {
            // Each axis gets a pseudo-random float in [0, 10). The multipliers only vary the
            // spread before the modulo.
            double val0 = Math.random() * 7219 % 10.0;
            double val1 = Math.random() * 5837 % 10.0;
            double val2 = Math.random() * 9274 % 10.0;
            // The same event object is mutated on every pass while earlier runnables may still be
            // pending. A runnable delivers whatever values the event holds when it actually runs.
            event.values[0] = (float) val0;
            event.values[1] = (float) val1;
            event.values[2] = (float) val2;

            long sleep = (int)(Math.random() * 1379 % 10.0);
            try
            {

                Thread.sleep(sleep);
            } catch (InterruptedException e)
            {
                // NOP
            }
            // Only the requested sleep counts towards the 2000 ms. The time spent posting
            // runnables does not.
            period += sleep;

            TouchTestHelper.runOnUiThread(new Runnable()
            {
                public void run()
                {
                // Locking prevents add or remove calls from changing the WeakHashMap during
                // iteration, which would otherwise throw ConcurrentModificationException.
                synchronized(sensorListeners)
                {
                    for (SensorEventListener l : sensorListeners.keySet())
                    {
                        if (l != null)
                        {
                            TTLog.log("Sending shake notification to " + l);
                            l.onSensorChanged(event);
                        }
                    }
                }
                }
            });

        }
        while(period < 2000);

    }

    /************************************************************************/
    /*
    /**
     * Records whether the menu is opened
     */
    public static void setMenuOpened(boolean opened) { menuOpened = opened;}

    /************************************************************************/
    /*
    /**
     * Returns a boolean telling whether or not the menu has been opened
     * @return a boolean telling whether or not the menu has been opened
     */
    public static boolean isMenuOpened() { return menuOpened; }

    /************************************************************************/
    /*
    /**
     * Saves the most recent open menu from onCreateOptionsMenu
     * @param menu recently opened menu
     */
    public static void setMostRecentMenu(Menu menu)
    {
        // Each call replaces the previous menu. Passing null stores a reference to null, so the
        // getter then returns null.
        mostRecentMenu = new WeakReference<Menu>(menu);
    }
    /************************************************************************/
    /*
    /**
     * Returns the most recently opened menu
     * @return the most recently opened menu
     */
    public static Menu getMostRecentMenu()
    {
        return (mostRecentMenu != null) ? mostRecentMenu.get() : null;
    }
    /************************************************************************/
    /*
    /**
     * Triggers a menu item by it's unique id or it's title
     * @param locator id or title to select a menu item
     */
    public void selectItem(String locator) throws Exception
    {
        // break up locator
        String[] vals = locator.split("=");
        // The locator must split into exactly two parts. If the ID strategy is named N, "N=12" is
        // accepted. "N=" splits to one part, because trailing empties are dropped, and "x=a=b"
        // splits to three; both throw.
        if (vals.length != 2)
        {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locator);
        }
        // menu_id locator
        if (vals[0].equals(LocatorStrategy.ID.getStrategyName()))
        {
            locator = vals[1];
            // A non-numeric id throws NumberFormatException to the caller. A missing or collected
            // menu makes the call a silent no-op.
            final int itemId = Integer.parseInt(locator);
            final Menu menu = TTAutomation.getMostRecentMenu();
            if (menu != null)
            {
                TouchTestHelper.runOnUiThread(new Runnable(){
                    public void run(){
                        // Flags 0 requests the default behaviour after the item's action.
                        menu.performIdentifierAction(itemId, 0);
                    }
                });
            }
        }
        // menu title locator
        else if (vals[0].equals(LocatorStrategy.MENU_TITLE.getStrategyName()))
        {
            // Lookup by title is delegated entirely to TTMenuHandler.
            TTMenuHandler.getInstance().performMenuItemClick(vals[1]);
        }
        else
        {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locator);
        }
    }

    /**
     * A method to query if the page load finished.
     */
    public static synchronized boolean didWebPageLoad()
    {
        // Every query is logged along with the calling thread's name.
        TTLog.logInfo("Did the page load (thread: " + Thread.currentThread().getName() + ")? " + mWebPageLoaded);
        return mWebPageLoaded;
    }

    /**
     * A method to set if the page load finished.
     */
    public static synchronized void setWebPageLoad(boolean load)
    {
        TTLog.logInfo("Set the page load to (thread: " + Thread.currentThread().getName() + "): " + load);
        mWebPageLoaded = load;
    }

    /**
     * Returns the boolean whether the view changed
     * @return boolean
     */
    public static boolean didViewChange()
    {
        // Read without synchronization, unlike the page-load flag.
        return mViewChanged;
    }

    /**
     * Set the view change to the value passed
     * @param value - the boolean
     */
    public static void setViewChange(boolean value)
    {
        mViewChanged = value;
    }

    /**
     * Resets any settings changed during testing
     */
    public static void resetAppState()
    {
        // clear all stored preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TTActivityManager.getInstance().getCurrentActivity().getActivity());
        // commit() writes synchronously before returning. Only the app's default preferences file
        // is cleared, and other named preference files are untouched.
        prefs.edit().clear().commit();
    }
}
