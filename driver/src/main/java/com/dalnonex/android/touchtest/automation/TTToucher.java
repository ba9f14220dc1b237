package com.dalnonex.android.touchtest.automation;

import android.app.Instrumentation;
import android.graphics.PointF;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.MultiTouchEventSnapshot;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.TouchPointer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides low-level methods to simulate input
 */
public class TTToucher {
    /**
     * Only one injection route ends up set: inputManager, windowManager, or instrumentation as the
     * fallback. tap checks them in that order. injectMethod belongs to whichever manager was
     * resolved.
     */
    private static volatile Object inputManager;
    private static volatile Object windowManager;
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
            // The down event is injected once; if the injector reports failure, tap returns false.
            // Otherwise the up event is sent once, and its result is what tap returns.
            final long downTime = SystemClock.uptimeMillis();
            if (isSuccess == false) {
                TTLog.log("TTToucher injectInputEvent down at " + xCoordinate + " " + yCoordinate
                        + " for " + durationInMilli);
                if (inputManager != null) {
                    // 2: synchronous injection mode of InputManager
                    isSuccess = (Boolean) injectMethod.invoke(inputManager,
                            TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_DOWN, downTime), 2);
                } else if (windowManager != null) {
                    // The older window manager call takes a boolean where InputManager takes a
                    // mode int.
                    isSuccess = (Boolean) injectMethod.invoke(windowManager,
                            TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_DOWN, downTime), true);
                } else {
                    // sendPointerSync returns no status, so success is assumed once it returns
                    // without throwing.
                    instrumentation.sendPointerSync(TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_DOWN, downTime));
                    isSuccess = true;
                }
            }
            if (!isSuccess) {
                return false;
            }
            // The wait between down and up sets how long the press lasts. A duration of 0 sends up
            // right after down.
            Thread.sleep(durationInMilli);
            TTLog.log("TTToucher injectInputEvent up at " + xCoordinate + " " + yCoordinate);
            if (inputManager != null) {
                return (Boolean) injectMethod.invoke(inputManager,
                        TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_UP, downTime), 2);
            } else if (windowManager != null) {
                return (Boolean) injectMethod.invoke(windowManager,
                        TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_UP, downTime), true);
            } else {
                instrumentation.sendPointerSync(TTToucher.createPointerEvent(xCoordinate, yCoordinate, MotionEvent.ACTION_UP, downTime));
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
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (inputManager == null) {
                    synchronized (LOCK) {
                        if (inputManager == null) {
                            @SuppressWarnings("rawtypes")
                            Class inputManagerClass = Class
                                    .forName("android.hardware.input.InputManager");
                            // getInstance is static, so it is invoked with a null receiver.
                            Object manager = inputManagerClass.getDeclaredMethod("getInstance", new Class[0]).invoke(null);
                            injectMethod = inputManagerClass.getDeclaredMethod("injectInputEvent", new Class[]{InputEvent.class, int.class});
                            inputManager = manager;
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
                            Object manager = asInterfaceMethod.invoke(null, obj);
                            injectMethod = manager.getClass().getDeclaredMethod("injectPointerEvent", new Class[]{MotionEvent.class, boolean.class});
                            windowManager = manager;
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
     * Same as above, but with the down time of the gesture the event belongs to; the event time is
     * the current uptime.
     */
    private static MotionEvent createPointerEvent(float x, float y, int type, long downTime) {
        PointerCoords pointerCoords = new PointerCoords();
        pointerCoords.pressure = 1f;
        pointerCoords.size = 1f;
        pointerCoords.x = x;
        pointerCoords.y = y;
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), type, 1, new int[]{0},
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

    /**
     * One step of a recorded one-finger path (see TTNativeElement.parsePrecisionData): the first
     * step holds the touch-down point in the view, each later one the move from the step before.
     * The finger stays durationInMilli at a step before the next one.
     */
    public static class TTMotionEventPlayer {
        final long durationInMilli;
        final float x;
        final float y;

        public TTMotionEventPlayer(long durationInMilli, float x, float y) {
            this.durationInMilli = durationInMilli;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One frame of a recorded multi-touch gesture: each pointer's move from the same pointer in
     * the frame before (a pointer new in this frame is placed from the first touch-down point), the
     * snapshot's kind (down, move or up) and action index, and how long the frame lasts.
     */
    public static class TTMultiTouchMotionEventPlayer {
        final MultiTouchEventSnapshot snapshot;
        final long durationInMilli;

        public TTMultiTouchMotionEventPlayer(MultiTouchEventSnapshot snapshot, long durationInMilli) {
            this.snapshot = snapshot;
            this.durationInMilli = durationInMilli;
        }
    }

    /**
     * Screen position of a point given in the view's own coordinates; a null point stands for the
     * view's centre.
     */
    public static float[] getLocationOnScreen(View view, PointF pointInView) {
        int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);
        if (pointInView == null) {
            return new float[]{coordinates[0] + view.getWidth() / 2, coordinates[1] + view.getHeight() / 2};
        }
        return new float[]{coordinates[0] + pointInView.x, coordinates[1] + pointInView.y};
    }

    /**
     * Taps tapCount times at a point of the view. The point is in the view's coordinates as
     * recorded and is scaled by scale (the window's visible width over the display width); a
     * null point taps the centre. The touches go through the top window, as a finger's would.
     *
     * @return false when the touch down was not handled by any view
     */
    public static boolean tap(float scale, View view, PointF point, long durationInMilli, int tapCount) {
        PointF scaled = (point == null) ? null : new PointF(point.x * scale(scale), point.y * scale(scale));
        float[] location = getLocationOnScreen(view, scaled);
        boolean isSuccessful = true;
        for (int i = 0; (i < tapCount) && isSuccessful; i++) {
            long downTime = SystemClock.uptimeMillis();
            isSuccessful = dispatch(downTime, MotionEvent.ACTION_DOWN, new PointerCoords[]{coords(location[0], location[1])});
            sleep(durationInMilli);
            dispatch(downTime, MotionEvent.ACTION_UP, new PointerCoords[]{coords(location[0], location[1])});
        }
        if (!isSuccessful) {
            TTLog.log("TTToucher tap not handled on : " + view);
        }
        return isSuccessful;
    }

    /**
     * Drags one finger: down at offset (in the view's coordinates), then along the recorded moves
     * of the players after the first one, then up where the path ends. Offset and moves are scaled
     * by scale.
     */
    public static void pan(float scale, View view, PointF offset, LinkedList<TTMotionEventPlayer> players) {
        float[] location = getLocationOnScreen(view, new PointF(offset.x * scale(scale), offset.y * scale(scale)));
        long downTime = SystemClock.uptimeMillis();
        dispatch(downTime, MotionEvent.ACTION_DOWN, new PointerCoords[]{coords(location[0], location[1])});
        for (int i = 0; i < players.size(); i++) {
            TTMotionEventPlayer player = players.get(i);
            if (i > 0) {
                location[0] += player.x * scale(scale);
                location[1] += player.y * scale(scale);
                dispatch(downTime, MotionEvent.ACTION_MOVE, new PointerCoords[]{coords(location[0], location[1])});
            }
            sleep(player.durationInMilli);
        }
        dispatch(downTime, MotionEvent.ACTION_UP, new PointerCoords[]{coords(location[0], location[1])});
    }

    /**
     * Plays a recorded multi-touch gesture: the first finger goes down at start (screen
     * coordinates) and stays firstDurationInMilli, then each frame moves, adds or lifts fingers
     * and lasts its own duration. Moves are scaled by scale. Fingers still down at the end are
     * lifted.
     */
    public static void multitouch(float scale, View view, PointerCoords start, LinkedList<TTMultiTouchMotionEventPlayer> players,
                                  long firstDurationInMilli) {
        List<PointerCoords> pointers = new ArrayList<PointerCoords>();
        pointers.add(coords(start.x, start.y));
        long downTime = SystemClock.uptimeMillis();
        dispatch(downTime, MotionEvent.ACTION_DOWN, pointers.toArray(new PointerCoords[0]));
        sleep(firstDurationInMilli);
        for (TTMultiTouchMotionEventPlayer player : players) {
            MultiTouchEventSnapshot snapshot = player.snapshot;
            // All fingers lifted by an earlier frame: this one starts a new touch (multiple taps).
            boolean lifted = pointers.isEmpty();
            for (int i = 0; i < snapshot.getPointerCount(); i++) {
                TouchPointer pointer = snapshot.getPointer(i);
                if (i < pointers.size()) {
                    pointers.get(i).x += pointer.x * scale(scale);
                    pointers.get(i).y += pointer.y * scale(scale);
                } else {
                    pointers.add(coords(start.x + pointer.x * scale(scale), start.y + pointer.y * scale(scale)));
                }
            }
            if (pointers.isEmpty()) {
                continue;
            }
            int index = Math.min(snapshot.getActionIndex(), pointers.size() - 1);
            if (lifted) {
                downTime = SystemClock.uptimeMillis();
                dispatch(downTime, MotionEvent.ACTION_DOWN, pointers.toArray(new PointerCoords[0]));
            } else if (snapshot.getAction() == MultiTouchEventSnapshot.ACTION_DOWN && pointers.size() > 1) {
                dispatch(downTime, MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                        pointers.toArray(new PointerCoords[0]));
            } else if (snapshot.getAction() == MultiTouchEventSnapshot.ACTION_UP) {
                if (pointers.size() > 1) {
                    dispatch(downTime, MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                            pointers.toArray(new PointerCoords[0]));
                    pointers.remove(index);
                } else {
                    dispatch(downTime, MotionEvent.ACTION_UP, pointers.toArray(new PointerCoords[0]));
                    pointers.clear();
                }
            } else {
                dispatch(downTime, MotionEvent.ACTION_MOVE, pointers.toArray(new PointerCoords[0]));
            }
            sleep(player.durationInMilli);
        }
        while (pointers.size() > 1) {
            dispatch(downTime, MotionEvent.ACTION_POINTER_UP | ((pointers.size() - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    pointers.toArray(new PointerCoords[0]));
            pointers.remove(pointers.size() - 1);
        }
        if (!pointers.isEmpty()) {
            dispatch(downTime, MotionEvent.ACTION_UP, pointers.toArray(new PointerCoords[0]));
        }
    }

    /**
     * A scale that could not be measured (0) leaves the coordinates as recorded.
     */
    private static float scale(float scale) {
        return (scale > 0) ? scale : 1f;
    }

    private static PointerCoords coords(float x, float y) {
        PointerCoords pointerCoords = new PointerCoords();
        pointerCoords.pressure = 1f;
        pointerCoords.size = 1f;
        pointerCoords.x = x;
        pointerCoords.y = y;
        return pointerCoords;
    }

    /**
     * Builds a touchscreen event (pointer ids 0..n-1) at screen coordinates and hands it, on the UI
     * thread, to the top window's decor view (a popup window's, else the current one), which
     * routes it as the window would a finger's.
     *
     * @return whether a view handled the event
     */
    private static boolean dispatch(long downTime, int action, PointerCoords[] pointerCoords) {
        int[] pointerIds = new int[pointerCoords.length];
        for (int i = 0; i < pointerIds.length; i++) {
            pointerIds[i] = i;
        }
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointerCoords.length, pointerIds,
                pointerCoords, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        final boolean[] handled = new boolean[1];
        try {
            TouchTestHelper.runOnUiThread(new Runnable() {
                public void run() {
                    TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
                    View root = (currentActivity.getPopupWindowDecorView() != null) ? currentActivity.getPopupWindowDecorView()
                            : currentActivity.getDecorView();
                    int[] origin = new int[2];
                    root.getLocationOnScreen(origin);
                    event.offsetLocation(-origin[0], -origin[1]);
                    handled[0] = root.dispatchTouchEvent(event);
                }
            });
        } catch (Exception e) {
            TTLog.log("TTToucher dispatch error : " + e, e);
        }
        TTLog.log("TTToucher dispatched " + event + "; handled " + handled[0]);
        return handled[0];
    }

    private static void sleep(long durationInMilli) {
        try {
            Thread.sleep(durationInMilli);
        } catch (InterruptedException e) {
            TTLog.log("TTToucher interrupted while simulating a touch.", e);
        }
    }
}
