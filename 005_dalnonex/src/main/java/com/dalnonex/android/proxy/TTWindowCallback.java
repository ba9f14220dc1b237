package com.dalnonex.android.proxy;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTScrollableViewHelper;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;

import java.lang.ref.WeakReference;

/*
 *  The goal of this proxy class is to intercept (record) and pass through the Window.Callback interface calls.
 */
public class TTWindowCallback implements Window.Callback
{
    /**
     * Held weakly so this proxy does not keep the activity alive after the system is done with it.
     */
    WeakReference<Activity> m_activity = null;

    public TTWindowCallback(Activity activity)
    {
        this.m_activity = new WeakReference<Activity>(activity);
    }

    // to get a handle of the callback object inside the decorated application, to be able to relay callbacks
    public Window.Callback getCallback()
    {
        if (m_activity == null) return null;
        // The wrapped activity is itself the original Window.Callback, so every relayed call goes
        // to the activity; this is null once the activity has been collected.
        return m_activity.get();
    }

    /**
     * Same referent as getCallback, typed as Activity for the gesture manager and session start.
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
        // handled only after the app has processed the closing UP.
        TTGestureManager.getInstance().onTouchEvent(getActivity(), event);
        TTScrollableViewHelper.getInstance().beforeOnTouchEvent(event);

        boolean retValDispatch = this.getCallback().dispatchTouchEvent(event);

        //Clear the queued up events.
        if(actionUP)
        {
            actionUP = false;
                TTGestureManager.getInstance().handleQueue();
        }

        return retValDispatch;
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
}
