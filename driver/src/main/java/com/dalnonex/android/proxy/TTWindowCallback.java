package com.dalnonex.android.proxy;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTScrollableViewHelper;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;

import java.lang.ref.WeakReference;

/*
 *  The goal of this proxy class is to intercept (record) and pass through the Window.Callback interface calls.
 */
public class TTWindowCallback implements Window.Callback, View.OnTouchListener
{
    /**
     * Held weakly so this proxy does not keep the activity alive after the system is done with it.
     */
    WeakReference<Activity> m_activity = null;

    /**
     * The window callback this proxy replaces when it is built for a window: the activity, or the
     * dialog of a dialog window. Null when it is built for an activity or a popup.
     */
    Window.Callback m_callback = null;

    /**
     * The window whose decor view receives the touches; null for a popup.
     */
    Window m_window = null;

    public TTWindowCallback(Activity activity)
    {
        this.m_activity = new WeakReference<Activity>(activity);
        this.m_window = activity.getWindow();
    }

    /**
     * Wraps a window's callback. The activity is the callback itself for an activity's window and
     * the driver's current activity for any other window, such as a dialog's.
     */
    public TTWindowCallback(Window window, Window.Callback callback)
    {
        this.m_activity = new WeakReference<Activity>(callback instanceof Activity ? (Activity) callback
                : TouchTestDriver.getInstance().getActivity());
        this.m_window = window;
        this.m_callback = callback;
    }

    /**
     * Touch interceptor of a popup window, which has no window callback of its own.
     */
    public TTWindowCallback(PopupWindow popupWindow)
    {
        this.m_activity = new WeakReference<Activity>(TouchTestDriver.getInstance().getActivity());
    }

    // to get a handle of the callback object inside the decorated application, to be able to relay callbacks
    public Window.Callback getCallback()
    {
        if (m_callback != null) return m_callback;
        if (m_activity == null) return null;
        // Built for an activity, the wrapped activity is itself the original Window.Callback, so
        // every relayed call goes to the activity; this is null once the activity has been
        // collected.
        return m_activity.get();
    }

    /**
     * The activity for the gesture manager and session start; for an activity's window the same
     * referent as getCallback.
     */
    public Activity getActivity()
    {
        return m_activity.get();
    }

    /**
     * Recorded before relaying, so the recorder sees the key whether or not the app consumes it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        TTRecorder.getInstance().dispatchKeyEvent(event);
        return this.getCallback().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Read before the event is relayed. Only the final ACTION_UP matches, not a secondary
        // pointer's up.
        boolean actionUP = (event.getAction() == MotionEvent.ACTION_UP);

        // Gesture and scroll helpers see the event before the app does; the gesture queue is
        // handled only after the app has processed the closing UP. The activity's gesture detector
        // is created on the first touch, on this (the UI) thread. The motion event recorder gets
        // the event with the decor view it was dispatched to.
        TTGestureManager.getInstance().initTouchEvent(getActivity());
        TTGestureManager.getInstance().onTouchEvent(getActivity(), event);
        TTScrollableViewHelper.getInstance().beforeOnTouchEvent(event);
        HitTestManager.getInstance().handleTouch(m_window.getDecorView(), event);

        boolean retValDispatch = this.getCallback().dispatchTouchEvent(event);

        //Clear the queued up events.
        if(actionUP)
        {
            actionUP = false;
                TTGestureManager.getInstance().handleQueue();
        }

        return retValDispatch;
    }

    /**
     * A popup's touches come here before the popup handles them. They go to the motion event
     * recorder with the popup's decor view; false lets the popup handle them as usual.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        HitTestManager.getInstance().handleTouch(view, event);
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        return this.getCallback().dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        return this.getCallback().dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId)
    {
        return this.getCallback().onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        // The menu is remembered and marked open before relaying; onMenuOpened does the same, so
        // either entry point leaves automation with the latest menu.
        TTAutomation.setMostRecentMenu(menu);
        TTAutomation.setMenuOpened(true);
        return this.getCallback().onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu)
    {
        return this.getCallback().onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        TTAutomation.setMostRecentMenu(menu);
        TTAutomation.setMenuOpened(true);
        return this.getCallback().onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Marking the menu closed here means a panel close that follows a selection records no
        // dismiss.
        TTRecorder.getInstance().recordSelectItem(item.getItemId());
        TTAutomation.setMenuOpened(false);
        return this.getCallback().onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs)
    {
        this.getCallback().onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged()
    {
        this.getCallback().onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The app is notified first; a session start then follows every gain of focus, using the
        // activity that now has it.
        this.getCallback().onWindowFocusChanged(hasFocus);
        
        if (hasFocus)
        {
            // get top activity
            Activity topActivity = getActivity();

            TouchTestDriver.getInstance().startSession(topActivity);
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        this.getCallback().onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow()
    {
        this.getCallback().onDetachedFromWindow();
    }

    // records a dismiss when a menu that was opened gets closed
    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        // Only a close while the flag is still set records a dismiss, so a close after a
        // selection, or a repeated close, records nothing.
        if (TTAutomation.isMenuOpened()) TTRecorder.getInstance().recordDismiss();
        TTAutomation.setMenuOpened(false);

        this.getCallback().onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested()
    {
        return this.getCallback().onSearchRequested();
    }

    // The Window.Callback methods of later API levels are relayed unchanged.
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        return this.getCallback().dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        return this.getCallback().dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent)
    {
        return this.getCallback().onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
    {
        return this.getCallback().onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type)
    {
        return this.getCallback().onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        this.getCallback().onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode)
    {
        this.getCallback().onActionModeFinished(mode);
    }
}
