/*
 * Turns the raw touch stream of one view or activity into recorded gestures. addTouchEvent stores
 * an offset-shifted copy of each event in the current TTGestureAction and passes the original
 * event to the tap/swipe and pinch/rotation sub-detectors, which name the gesture through
 * setAction and setExtraInfo. A gesture that is complete and still valid is queued. handleQueue
 * starts a thread whose sendLoop classifies the queued gestures in order, and send hands each
 * result to TTRecorder.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureAction;
import com.dalnonex.android.touchtest.recording.gestures.TTMultiGestureAction;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class TTGestureDetector
{
  /**
   * Weak so the detector does not keep the view alive; a null referent marks an activity-level
   * detector.
   */
  private WeakReference<View> m_view;
  private WeakReference<Activity> m_activity;
  private TTSimpleGestureDetector m_simpleDetector;
  private TTPinchOrRotationDetector m_pinchOrRotateDetector;
  /**
   * Filled on the touch thread and drained on send threads; LinkedBlockingDeque makes each single
   * operation thread-safe.
   */
  private final Deque<TTGestureAction> m_completedActionQueue = new LinkedBlockingDeque<TTGestureAction>();
  /**
   * Replaced on every ACTION_DOWN; setAction, setExtraInfo and invalidatePrecisionRecording always
   * act on whichever gesture is current.
   */
  private TTGestureAction m_currentAction = new TTGestureAction();
  /**
   * Makes send threads run sendLoop one after another.
   */
  private Object m_sendLock = new Object();

  public TTGestureDetector(View fromView)
  {
    m_simpleDetector = new TTSimpleGestureDetector(TTGestureDetector.this);
    m_pinchOrRotateDetector = new TTPinchOrRotationDetector(TTGestureDetector.this);
    setView(fromView);
  }

  public void setActivity(Activity a)
  {
    m_activity = new WeakReference<Activity>(a);
  }

  public Activity getActivity()
  {
    return (m_activity == null) ? null : m_activity.get();
  }

  public void setView(View v)
  {
    m_view = new WeakReference<View>(v);
  }

  public View getView()
  {
    return (m_view == null) ? null : m_view.get();
  }

  public void invalidatePrecisionRecording()
  {
    if (m_currentAction == null)
    {
      return;
    }
    m_currentAction.setValid(false);
  }

  public void setAction(String action)
  {
    if (m_currentAction == null)
    {
      return;
    }
    m_currentAction.setAction(action);
    // Taps, double taps and long presses get "tapOffset" and swipes get "swipeLocation"; pinch,
    // rotate and pan keep no option name, and send uses the name as the map key.
    if (action.equals("doubleTap") || action.equals("longPress") || action.equals("tap"))
    {
      m_currentAction.setOptionName("tapOffset");
    }
    else if (action.equals("swipe"))
    {
      m_currentAction.setOptionName("swipeLocation");
    }
  }

  public void setExtraInfo(Object o)
  {
    m_currentAction.setExtraInfo(o);
  }

  public void addTouchEvent(MotionEvent e)
  {
    if (e.getAction() == MotionEvent.ACTION_DOWN)
    {
      // A new gesture starts on every down; an earlier gesture that never completed is dropped
      // here, and one that did complete is already queued.
      m_currentAction = new TTGestureAction();
      if (getView() != null)
      {
        m_currentAction.setView(getView());
      }
      else
      {
        // If not subscribed to a particular view, query for the view.
        TTLog.log("Inpecting view at " + e.getRawX() + "," + e.getRawY());
        // The found view's screen position becomes the offset. Example: with the view at (100,
        // 300), an event at (150, 320) is stored as (50, 20). View detectors keep the zero offsets
        // of a new TTGestureAction.
        View v = TTTouchLocator.findFirstViewAt(e.getRawX(), e.getRawY());
        m_currentAction.setView(v);
        int[] viewCoordinates = new int[2];
        v.getLocationOnScreen(viewCoordinates);
        int xOff = viewCoordinates[0];
        int yOff = viewCoordinates[1];
        m_currentAction.setXOffset(xOff);
        m_currentAction.setYOffset(yOff);
      }
    }
    // The shift applies to a copy, so the caller and the sub-detectors still see the original
    // coordinates.
    MotionEvent savedEvent = MotionEvent.obtain(e);
    savedEvent.offsetLocation(-m_currentAction.getXOffset(), -m_currentAction.getYOffset());
    // The sub-detectors run before add, so a name they set on this event, including on the up, is
    // present before the completeness check.
    m_simpleDetector.onTouchEvent(e);
    m_pinchOrRotateDetector.onTouchEvent(e);
    m_currentAction.add(savedEvent);
    if (m_currentAction.isComplete() && m_currentAction.isValid())
    {
      m_completedActionQueue.add(m_currentAction);
    }
  }

  public void handleQueue()
  {
    // Returns at once on an empty queue; otherwise every call starts a new thread.
    if (m_completedActionQueue.size() == 0)
    {
      return;
    }
    Thread sendThread = new Thread(new Runnable()
    {
      public void run()
      {
        sendLoop();
      }
    });
    sendThread.start();
  }

  synchronized public void sendLoop()
  {
    synchronized (m_sendLock)
    {
      try
      {
        // Waits 250 ms before the first pass; the same 250 ms is part of the pan thresholds below.
        // An interrupt just ends the wait early.
        Thread.sleep(250);
      }
      catch (InterruptedException e1)
      {
      }

      // The checks run in this order, and the loop restarts after any check that removed or
      // waited. Invalid heads go first, so the later checks see a valid head. The pending-pan wait
      // comes before detectPan, so a lone unnamed gesture is not called a pan while a double tap
      // could still arrive.
      while (m_completedActionQueue.size() != 0)
      {
        if (detectInvalid())
        {
          continue;
        }
        if (detectPendingPan())
        {
          try
          {
            Thread.sleep(ViewConfiguration.getDoubleTapTimeout()); // Sleep for a while, waiting for a possible double tap.
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
          continue;
        }
        if (detectDoubleTap())
        {
          continue;
        }
        else
        {
          if (detectSimpleGesture())
          {
            continue;
          }
          else
          {
            if (detectPan())
            {
              continue;
            }
          }

        }

      }
    }
  }

  /**
   * True only when exactly one gesture is queued, it is unnamed, and its last event is younger
   * than the threshold. Example: if the double-tap timeout were 300 ms, the threshold is 550 ms; a
   * gesture that ended 400 ms ago is held, and one that ended 600 ms ago is not.
   */
  public boolean detectPendingPan()
  {
    final long MAX_PENDING_PAN_THRESHOLD = 250 + ViewConfiguration.getDoubleTapTimeout();
    if (m_completedActionQueue.size() != 1)
    {
      return false;
    }
    TTGestureAction action = m_completedActionQueue.peekFirst();
    if ((action.getAction().equals("unknown") && (SystemClock.uptimeMillis() - action.getMostRecentEvent().getEventTime() < MAX_PENDING_PAN_THRESHOLD)))
    {
      return true;
    }
    return false;
  }

  public boolean detectInvalid()
  {
    // Expects a non-empty queue; the head is removed when it has been marked invalid.
    TTGestureAction action = m_completedActionQueue.peekFirst();
    if (!action.isValid())
    {
      m_completedActionQueue.removeFirst();
      return true;
    }
    return false;
  }

  public boolean detectDoubleTap()
  {
    if (m_completedActionQueue.size() < 2)
    {
      return false;
    }
    Iterator<TTGestureAction> i = m_completedActionQueue.iterator();
    TTGestureAction action1 = i.next();
    TTGestureAction action2 = i.next();
    // An unnamed gesture followed by a double tap is treated as that double tap's first tap: both
    // are removed and sent as one TTMultiGestureAction with the "tapOffset" option.
    if (action1.getAction().equals("unknown") && action2.getAction().equals("doubleTap"))
    {
      TTMultiGestureAction multiAction = new TTMultiGestureAction();
      multiAction.add(m_completedActionQueue.removeFirst());
      multiAction.add(m_completedActionQueue.removeFirst());
      if (action2.getAction().equals("doubleTap"))
      {
        multiAction.setAction("doubleTap");
        multiAction.setOptionName("tapOffset");
        send(multiAction);
      }
      return true;

    }
    return false;
  }

  public boolean detectSimpleGesture()
  {
    // A named head is sent unchanged.
    TTGestureAction action1 = m_completedActionQueue.peekFirst();
    if (!action1.getAction().equals("unknown"))
    {
      send(m_completedActionQueue.removeFirst());
      return true;
    }
    return false;
  }

  public boolean detectPan()
  {
    final long MAX_PENDING_PAN_THRESHOLD = 250 + ViewConfiguration.getDoubleTapTimeout();

    // A lone unnamed head becomes a pan only after the threshold. The comparisons are strict, so
    // at exactly the threshold neither this nor detectPendingPan fires, and the loop simply runs
    // again.
    if (m_completedActionQueue.size() == 1)
    {
      TTGestureAction action = m_completedActionQueue.peekFirst();
      if (action.getAction().equals("unknown") && (SystemClock.uptimeMillis() - action.getMostRecentEvent().getEventTime() > MAX_PENDING_PAN_THRESHOLD))
      {
        action.setAction("pan");
        send(m_completedActionQueue.removeFirst());
        return true;
      }
      return false;
    }
    Iterator<TTGestureAction> i = m_completedActionQueue.iterator();

    TTGestureAction action1 = i.next();
    TTGestureAction action2 = i.next();
    // With two or more queued, an unnamed head that is not followed by a double tap is made a pan
    // at once, since nothing later can pair with it.
    if (action1.getAction().equals("unknown") && !action2.getAction().equals("doubleTap"))
    {
      action1.setAction("pan");
      send(m_completedActionQueue.removeFirst());
      return true;
    }
    return false;
  }

  public void send(TTGestureAction action)
  {
    // Checked again because a gesture can be invalidated after it was queued.
    if (!action.isValid())
    {
      return;
    }
    String actionType = action.getAction();
    View actionView = action.getView();
    if (actionType.equals("tap"))
    {
      // The tap point is made relative to the view by changing the stored Point in place.
      Point tapLoc = (Point) action.getExtraInfo();
      tapLoc.x -= action.getXOffset();
      tapLoc.y -= action.getYOffset();
    }

    // Pan, pinch and rotate send the full event JSON, and pinch and rotate also send the Float
    // extra (scale factor or angle). Tap sends "x,y" under its option name. Double tap, long press
    // and swipe send the getPrecision map; any other name is only logged.
    if (actionType.equals("pan"))
    {
      TTRecorder.recordPan(actionView, action.toJSON());
    }
    else if (actionType.equals("pinch"))
    {
      TTRecorder.recordPinch(actionView, (Float) action.getExtraInfo(), action.toJSON());
    }
    else if (actionType.equals("rotate"))
    {
      TTRecorder.recordRotate(actionView, (Float) action.getExtraInfo(), action.toJSON());
    }
    else if (actionType.equals("tap"))
    {
      Point tapLoc = (Point) action.getExtraInfo();
      String tapValue = new StringBuilder().append(tapLoc.x).append(",").append(tapLoc.y).toString();
      Map<String, String> tapOptions = new HashMap<String, String>();
      tapOptions.put(action.getOptionName(), tapValue);
      TTRecorder.recordTapWithOptions(actionView, tapOptions);
    }
    else if (actionType.equals("doubleTap"))
    {
      TTRecorder.recordDoubleTapWithOptions(actionView, action.getPrecision(action.getOptionName()));
    }
    else if (actionType.equals("longPress"))
    {
      TTRecorder.recordLongPressWithOptions(actionView, action.getPrecision(action.getOptionName()));
    }
    else if (actionType.equals("swipe"))
    {
      TTRecorder.recordSwipeWithPrecision(actionView, action.getPrecision(action.getOptionName()));
    }
    else
    {
      TTLog.log("INVALID ACTION WHILE RECORDING TOUCH EVENTS: " + action.getAction());

    }
  }
}
