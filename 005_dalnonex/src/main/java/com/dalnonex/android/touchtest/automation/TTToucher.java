package com.dalnonex.android.touchtest.automation;

import android.app.Instrumentation;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Method;

/**
 * Provides low-level methods to simulate input
 */
public class TTToucher {
    /**
     * Only one injection route ends up set: inputManager, windowManager, or instrumentation as the
     * fallback. tap checks them in that order. injectMethod belongs to whichever manager was
     * resolved.
     */
    private static Object inputManager;
    private static Object windowManager;
    private static Instrumentation instrumentation;
    private static Method injectMethod;

    /**
     * Guards the lazy reflective lookup. Together with the null checks before and inside the
     * synchronized block, it keeps two threads from resolving the managers at the same time.
     */
    private static final Object LOCK = new Object();

    /**
     * Performs a tap on the specified coordinates
     *
     * @param xCoordinate     : X coordinate where tap should occur
     * @param yCoordinate     : Y coordinate where tap should occur
     * @param durationInMilli : Duration of the tap in milliSec
     * @return true if successful false otherwise
     */
    public static boolean tap(float xCoordinate, float yCoordinate,
                              long durationInMilli) {
        try {
            boolean isSuccess = false;
            // Runs on every tap, but it does nothing more once a manager is cached.
            initInjection();
            // The down event is injected again until the injector reports success. The up event is
            // sent once, and its result is what tap returns.
            while (isSuccess == false) {
                TTLog.log("TTToucher injectInputEvent down at " + xCoordinate + " " + yCoordinate
                        + " for " + durationInMilli);
                if (inputManager != null) {
                    // 2: synchronous injection mode of InputManager
                    isSuccess = (Boolean) injectMethod.invoke(inputManager,
                            TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_DOWN), 2);
                } else if (windowManager != null) {
                    // The older window manager call takes a boolean where InputManager takes a
                    // mode int.
                    isSuccess = (Boolean) injectMethod.invoke(windowManager,
                            TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_DOWN), true);
                } else {
                    // sendPointerSync returns no status, so success is assumed once it returns
                    // without throwing.
                    instrumentation.sendPointerSync(TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_DOWN));
                    isSuccess = true;
                }
            }
            // The wait between down and up sets how long the press lasts. A duration of 0 sends up
            // right after down.
            Thread.sleep(durationInMilli);
            TTLog.log("TTToucher injectInputEvent up at " + xCoordinate + " " + yCoordinate);
            if (inputManager != null) {
                return (Boolean) injectMethod.invoke(inputManager,
                        TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_UP), 2);
            } else if (windowManager != null) {
                return (Boolean) injectMethod.invoke(windowManager,
                        TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_UP), true);
            } else {
                instrumentation.sendPointerSync(TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_UP));
                return true;
            }
        } catch (Exception e) {
            // Any reflection or injection failure, or an interrupted sleep, yields false. The down
            // event may already have been delivered without its up.
            TTLog.log("TTToucher injectInputEvent error : " + e, e);
            return false;
        }
    }

    /**
     * Obtains the InputManager (or the window manager on older versions) and stores it
     * inside the static reference; falls back to Instrumentation on failure
     */
    private static void initInjection() {

        try {
            // From API 16 the hidden InputManager.getInstance/injectInputEvent pair is used.
            // Earlier releases inject through the window manager service's Binder interface.
            if (android.os.Build.VERSION.SDK_INT >= 16) {

                if (inputManager == null) {
                    synchronized (LOCK) {
                        if (inputManager == null) {
                            @SuppressWarnings("rawtypes")
                            Class inputManagerClass = Class
                                    .forName("android.hardware.input.InputManager");
                            // getInstance is static, so it is invoked with a null receiver.
                            inputManager = inputManagerClass.getDeclaredMethod("getInstance", new Class[0]).invoke(null);
                            injectMethod = inputManagerClass.getDeclaredMethod("injectInputEvent", new Class[]{InputEvent.class, int.class});
                        }
                    }
                }
            } else {
                if (windowManager == null) {
                    synchronized (LOCK) {
                        if (windowManager == null) {
                            @SuppressWarnings("rawtypes")
                            Class windowManagerStubClass = Class
                                    .forName("android.view.IWindowManager$Stub");
                            @SuppressWarnings("rawtypes")
                            Class serviceManagerClass = Class
                                    .forName("android.os.ServiceManager");
                            Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", new Class[]{String.class});
                            // "window" is the name the window manager service is registered under.
                            // asInterface turns the raw IBinder into a callable proxy.
                            Object obj = getServiceMethod.invoke(null, ("window"));
                            @SuppressWarnings("rawtypes")
                            Class iBinderClass = Class.forName("android.os.IBinder");
                            Method asInterfaceMethod = windowManagerStubClass.getDeclaredMethod("asInterface", new Class[]{iBinderClass});
                            windowManager = asInterfaceMethod.invoke(null, obj);
                            injectMethod = windowManager.getClass().getDeclaredMethod("injectPointerEvent", new Class[]{MotionEvent.class, boolean.class});
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If any hidden class or method cannot be reached, the managers stay null and tap
            // falls through to the Instrumentation branch.
            instrumentation = new Instrumentation();
        }
    }

    /**
     * Creates a pointer event with the given location in the screen and the
     * specified motion event action (Up,Down,etc)
     */
    private static MotionEvent createPointerEvent(float x, float y, int type) {
        // Down time and event time are both the current uptime, the clock MotionEvent timestamps
        // use.
        final long now = SystemClock.uptimeMillis();
        PointerCoords pointerCoords = new PointerCoords();
        pointerCoords.pressure = 1f;
        pointerCoords.size = 1f;
        pointerCoords.x = x;
        pointerCoords.y = y;
        // Builds a single pointer with id 0 at full pressure and size, flagged as coming from a
        // touchscreen.
        return MotionEvent.obtain(now, now, type, 1, new int[]{0},
                new PointerCoords[]{pointerCoords}, 0, 1f, 1f, 4, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);

    }

    /**
     * Simulate a tap on android view
     *
     * @param view            the view to be tapped
     * @param durationInMilli the duration to have this tap in ms
     * @return if inject is successful.
     */
    public static boolean tap(View view, long durationInMilli) {
        int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);
        // Taps the view's centre in screen coordinates. A view at (100, 200) sized 80x40 is tapped
        // at (140, 220). Integer halving truncates, so a width of 81 adds 40.
        coordinates[0] = coordinates[0] + view.getWidth() / 2;
        coordinates[1] = coordinates[1] + view.getHeight() / 2;
        boolean isSuccessful = tap(coordinates[0], coordinates[1],
                durationInMilli);
        if (!isSuccessful) {
            TTLog.log("TTToucher injectInputEvent not possible on : " + view);
        }
        return isSuccessful;
    }
}
