/*
 * Detects when a touched scrollable view has stopped scrolling and records a scroll to its final Y
 * position. The touch path calls beforeOnTouchEvent, which stores a snapshot of the view under the
 * finger on ACTION_DOWN and wakes a background thread on ACTION_MOVE once scrollY has changed.
 * That thread polls every 500 ms: while scrollY keeps changing it updates the snapshot, and once
 * two polls see the same changed position it records the scroll and clears the snapshot. It waits
 * on m_lock whenever no view is tracked, and the lock and the volatile field are shared between
 * the touch thread and the poller.
 */
package com.dalnonex.android.touchtest.recording;

import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

/**
 * 
 * Singleton class which records scrollable views scrolling
 *
 */
public class TTScrollableViewHelper {
  /**
   * Time between polls; a scroll is recorded only after its position has stayed the same for one
   * interval.
   */
  private static final long c_sleepTime = 500L;

  private static class Singleton {
    private static final TTScrollableViewHelper INSTANCE = new TTScrollableViewHelper();
  }
  
  private Object m_lock;
  /**
   * Volatile so the poller sees the snapshot that the touch thread replaces; writes, and clearing
   * only if the snapshot is unchanged, happen under m_lock.
   */
  private volatile TTViewScrollingData m_currentTouchedView;
  /**
   * The last MotionEvent action seen; the poller reads it to tell that a touch ended without any
   * scrolling.
   */
  private int lastAction;
  
  private TTScrollableViewHelper() {
    m_lock = new Object();
    m_currentTouchedView = null;
    // The poller thread starts once, when getInstance first loads the holder class and creates the
    // singleton.
    init();
  }
  
  public static TTScrollableViewHelper getInstance() {
    return TTScrollableViewHelper.Singleton.INSTANCE;
  }
  
  /**
   * scrollY is the position seen at the last poll; lastRecordedScrollY is the position at the last
   * recorded scroll, or at touch-down.
   */
  private static class TTViewScrollingData {
    View view;
    int scrollY;
    int lastRecordedScrollY;

    public TTViewScrollingData(View view) {
      this.view = view;
      this.scrollY = view.getScrollY();
      this.lastRecordedScrollY = view.getScrollY();
    }
  }
  
  private void checkScrollables() {
    // The volatile field is read once into a local, so every check below uses the same snapshot
    // even if the touch thread replaces it.
    TTViewScrollingData scrollingViewData = m_currentTouchedView;
    if (scrollingViewData == null) {
      TTLog.log("TTScrollableViewHelper s_currentTouchedView is null, it should go on hold");
      return;
    }

    // Example: touch-down at 0 sets scrollY = lastRecordedScrollY = 0; a poll sees 300 and takes
    // the second branch, setting scrollY to 300; the next poll still sees 300, which differs from
    // lastRecordedScrollY, so a scroll is recorded and the logged offset is 0 - 300 = -300.
    if ((scrollingViewData.scrollY == scrollingViewData.view.getScrollY()) && (scrollingViewData.scrollY != scrollingViewData.lastRecordedScrollY)) {
      float offset = scrollingViewData.lastRecordedScrollY - scrollingViewData.scrollY;
      TTLog.log(new StringBuilder().append("TTScrollableViewHelper record a scroll, offset is ").append(offset).append(" absolute is").append(scrollingViewData.view.getScrollY()).toString());
      scrollingViewData.lastRecordedScrollY = scrollingViewData.scrollY;
      TTRecorder.recordScroll(scrollingViewData.view, scrollingViewData.view.getScrollY());
      synchronized (m_lock) {
        // Cleared only if the touch thread has not installed a new snapshot in the meantime.
        if (m_currentTouchedView == scrollingViewData) {
          m_currentTouchedView = null;
        }
      }
    } else if (scrollingViewData.scrollY != scrollingViewData.view.getScrollY()) {
      TTLog.log(new StringBuilder().append("TTScrollableViewHelper it is still scrolling on ").append(m_currentTouchedView.view).toString());
      scrollingViewData.scrollY = scrollingViewData.view.getScrollY();
    } else {
      // If the position is unchanged and the finger is lifted, nothing scrolled and tracking
      // stops; if the finger is still down, polling goes on.
      if (lastAction == MotionEvent.ACTION_UP) {
        TTLog.log(new StringBuilder().append("TTScrollableViewHelper there was no actual scrolling on ").append(m_currentTouchedView.view).toString());
        synchronized (m_lock) {
          if (m_currentTouchedView == scrollingViewData) {
            m_currentTouchedView = null;
          }
        }
      }
    }
  }

  private void init() {
    TTLog.log("TTScrollableViewHelper starting...");
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
        // when current scrolling view is null, go on wait
          checkScrollables();
          try {
            if (m_currentTouchedView == null) {
              synchronized (m_lock) {
                // Checked again under the lock so the thread does not wait after the touch thread
                // has already set a view.
                if (m_currentTouchedView == null) {
                  TTLog.log("TTScrollableViewHelper on hold");
                  m_lock.wait();
                  TTLog.log("TTScrollableViewHelper resuming");
                }
                // After waking, the loop restarts at once and polls without sleeping first.
                continue;
              }
            }
            
            TTLog.log("TTScrollableViewHelper running");
            Thread.sleep(c_sleepTime);
          } catch (InterruptedException e) {
            TTLog.log("TTScrollableViewHelper : InterruptedException", e);
          }
        }
      }
    }).start();
  }

  public void beforeOnTouchEvent(MotionEvent event) {
    if(!TTRecorder.isRecording()) {
      return;
    }
    // Finds the first view at the raw screen point that is a ScrollView, a WebView, or a TextView
    // using ScrollingMovementMethod.
    View view = TTTouchLocator.findFirstViewAt(event.getRawX(), event.getRawY(), new TTTouchLocatorCondition() {
      @Override
      public boolean accept(View view) {
        boolean textViewScrollable = false;
        if (view instanceof TextView) {
          textViewScrollable = ((TextView) view).getMovementMethod() instanceof ScrollingMovementMethod;
        }
        if (((view instanceof ScrollView)) || (textViewScrollable) || ((view instanceof WebView))) {
          return true;
        }
        return false;
      }
    });
    if (view != null) {
      // ACTION_DOWN replaces any earlier snapshot but sends no notify, so a waiting poller sleeps
      // on until a move changes the scroll position.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        synchronized (m_lock) {
          m_currentTouchedView = new TTViewScrollingData(view);
          TTLog.log(new StringBuilder().append("TTScrollableViewHelper this view can scroll : ").append(m_currentTouchedView.view).toString());
        }
      } else if ((event.getAction() == MotionEvent.ACTION_MOVE) && (m_currentTouchedView != null) && (m_currentTouchedView.view.getScrollY() != m_currentTouchedView.scrollY)) {
        synchronized (m_lock) {
          TTLog.log(new StringBuilder().append("TTScrollableViewHelper detected on ").append(m_currentTouchedView.view).toString());
          TTGestureManager.getInstance().invalidatePrecisionRecording(view);
          // Wakes the poller; this runs on every qualifying move, and a notify with no waiter has
          // no effect.
          m_lock.notify();
        }
      }
    }
    // Updated for every event while recording, even when no scrollable view is under the touch.
    lastAction = event.getAction();
  }
}
