/*
 * Keeps an eager singleton list of view-change listeners and calls each one when the current
 * activity changes. A repeat notification for the same activity instance is ignored, while
 * notifyListenersViewChanged calls them all without checking. The list is a plain ArrayList, used
 * without any locking.
 */
package com.dalnonex.android.touchtest.taskhandler;

import android.app.Activity;

import com.dalnonex.android.utils.TTViewChangeListener;

import java.util.ArrayList;
import java.util.List;

public class TTViewChange {
    private static TTViewChange p_ttViewChange = new TTViewChange();
    private List<TTViewChangeListener> m_listenerList = new ArrayList<TTViewChangeListener>();
    private Activity m_newActivity = null;

    private TTViewChange(){};

    public static TTViewChange getInstance(){
        return p_ttViewChange;
    }

    public void addListener(TTViewChangeListener listener){
        m_listenerList.add(listener);
    }

    public void removeListener(TTViewChangeListener listener){
        m_listenerList.remove(listener);
    }

    /**
     * Tells every listener that the views changed, with no check of the activity.
     */
    public void notifyListenersViewChanged(){
        for (TTViewChangeListener listener: m_listenerList){
            listener.onViewChange();
        }
    }

    public void notifyViewChange(Activity activity){
        // Compares by identity, so only a different Activity instance triggers the callbacks; the
        // first call with null does nothing, because the stored value starts as null.
        if (m_newActivity == activity){
            return;
        }

        for (TTViewChangeListener listener: m_listenerList){
            //notify that the view is changing
            listener.onViewChange();
        }
        // Updated after the listeners are notified, so the next call with the same activity
        // returns early.
        m_newActivity = activity;
    }
}
