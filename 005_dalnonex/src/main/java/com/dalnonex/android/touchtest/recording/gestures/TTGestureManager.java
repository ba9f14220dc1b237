/*
 * Sends recorded touch events to one TTGestureDetector per activity and one per view, kept in a
 * WeakHashMap keyed by the Activity or View. onTouchEvent and handleQueue do nothing unless
 * recording is on and the touch locator is off. Seeing a different activity resets the whole map.
 * A touch on a gesture-capable view marks the activity detector's current gesture invalid, so it
 * is not also recorded at activity level. invalidatePrecisionRecording(View) marks the activity,
 * the view, its ancestor views and its descendants invalid.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.detectors.TTGestureDetector;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class TTGestureManager
{
  /**
   * Weak keys, so a detector is dropped once its activity or view is no longer strongly reachable.
   */
  Map<Object, TTGestureDetector> m_detectors;

  /**
   * The last activity passed to onTouchEvent(Activity); weak, so it can read back as null.
   */
  WeakReference<Activity> m_activity = null;

  // Singleton
  private static class Singleton
  {
    /**
     * Built when the holder class is first loaded, on the first getInstance call; JVM class
     * initialisation makes this happen once even across threads.
     */
    private final static TTGestureManager INSTANCE = new TTGestureManager();
  }

  public static TTGestureManager getInstance()
  {
    return Singleton.INSTANCE;
  }

  private TTGestureManager()
  {
    m_detectors = new WeakHashMap<Object, TTGestureDetector>();
  }

  public Activity getActivity()
  {
    if (m_activity == null)
    {
      return null;
    }
    return m_activity.get();
  }

  private static final boolean isGestureCapable(View v)
  {
    // Button extends TextView, so the TextView check alone already excludes buttons; touches on
    // these kinds of views get no view detector.
    return (!(v instanceof Button) && !(v instanceof TextView) && !(v instanceof Spinner));
  }

  /**
   * A null detector means nothing was registered for that key and is ignored.
   */
  private void invalidatePrecisionRecording(TTGestureDetector detector)
  {
    if (detector != null)
    {
      detector.invalidatePrecisionRecording();
    }
  }

  public void invalidatePrecisionRecording()
  {
    // Does nothing if no activity has been seen yet or the activity has been collected.
    if (getActivity() == null)
    {
      return;
    }
    TTGestureDetector detector = m_detectors.get(getActivity());
    invalidatePrecisionRecording(detector);
  }

  public void invalidatePrecisionRecording(Activity a)
  {
    assert (a != null);
    TTGestureDetector detector = m_detectors.get(a);
    invalidatePrecisionRecording(detector);
  }

  public void invalidatePrecisionRecording(View v)
  {
    assert (v != null);

    // Invalidate the activity
    invalidatePrecisionRecording();

    // Invalidate the view
    TTGestureDetector detector = m_detectors.get(v);
    invalidatePrecisionRecording(detector);

    // Invalidate the parents
    for (Object parent = v.getParent(); parent != null; parent = ((ViewParent) parent).getParent())
    {
      if (parent instanceof View)
      {
        if (m_detectors.containsKey(parent))
        {
          TTGestureDetector parentDetector = m_detectors.get(parent);
          invalidatePrecisionRecording(parentDetector);
        }
      }
    }

    // Invalidate the children
    RecursiveViewIterator viewIterator = new RecursiveViewIterator(v);
    while (viewIterator.hasNext())
    {
      View childView = viewIterator.next();
      TTGestureDetector childDetector = m_detectors.get(childView);
      // Views in the subtree that have no detector give null, which the helper ignores.
      invalidatePrecisionRecording(childDetector);
    }
  }

  public void onTouchEvent(Activity activity, MotionEvent time)
  {
    if (!TTRecorder.isRecording())
    {
      return;
    }
    if (TTTouchLocator.isEnabled())
    {
      return;
    }
    assert (activity != null);
    assert (time != null);

    // A new activity replaces every detector, so gestures still queued for the old activity or its
    // views are never sent.
    if (activity != getActivity())
    {
      m_activity = new WeakReference<Activity>(activity);
      m_detectors = new WeakHashMap<Object, TTGestureDetector>();
    }

    TTGestureDetector detector = m_detectors.get(activity);
    if (detector == null)
    {
      // An activity detector has no view, so TTGestureDetector looks up the view under each down
      // event.
      detector = new TTGestureDetector(null);
      detector.setActivity(activity);
      m_detectors.put(activity, detector);
    }

    detector.addTouchEvent(time);
  }

  public void onTouchEvent(View v, MotionEvent time)
  {
    if (!TTRecorder.isRecording())
    {
      return;
    }
    if (TTTouchLocator.isEnabled())
    {
      return;
    }
    assert (v != null);
    assert (time != null);

    if (!isGestureCapable(v))
    {
      return;
    }

    // Invalidates the gesture the activity detector is building, so this touch is recorded only by
    // the view detector.
    if (m_activity != null)
    {
      TTGestureDetector activityDetector = m_detectors.get(m_activity.get());
      invalidatePrecisionRecording(activityDetector);
    }

    TTGestureDetector detector = m_detectors.get(v);
    if (detector == null)
    {
      detector = new TTGestureDetector(v);
      m_detectors.put(v, detector);
    }

    detector.addTouchEvent(time);
  }

  public void handleQueue()
  {
    if (!TTRecorder.isRecording())
    {
      return;
    }
    if (TTTouchLocator.isEnabled())
    {
      return;
    }

    // The activity detector is drained first, then the view detectors; each handleQueue starts its
    // own send thread when its queue is not empty.
    if (m_activity != null)
    {
      TTGestureDetector activityDetector = m_detectors.get(m_activity.get());
      if (activityDetector != null)
      {
        activityDetector.handleQueue();
        System.out.println("ACTIVITY HANDLE QUEUE");
      }
    }

    Iterator<Map.Entry<Object, TTGestureDetector>> it = m_detectors.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<Object, TTGestureDetector> pair = it.next();
      // The activity entry was handled above; every other key is taken to be a View.
      if (pair.getKey() instanceof Activity)
      {
        continue;
      }

      View v = (View) pair.getKey();
      TTGestureDetector detector = pair.getValue();

      detector.handleQueue();
      System.out.println("View: " + v.toString());
    }

  }

}
