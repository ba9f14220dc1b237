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
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <p>
 * Manages {@link TTGestureDetector} objects, invalidating them as appropriate.
 * </p>
 */
public class TTGestureManager
{
	/**
	 * The weak reference and weak map keys let the activity and its views be collected while this
	 * singleton lives on.
	 */
	WeakReference<Activity> activityRef = null;
	/**
	 * Keys are the Activity or View a detector belongs to. Entries vanish once their key is
	 * garbage collected.
	 */
	Map<Object, TTGestureDetector> detectors = new WeakHashMap<Object, TTGestureDetector>();

	private TTGestureManager()
	{
	}

	/**
	 * Holder class, so the instance is created lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class Singleton
	{
		private static final TTGestureManager instance = new TTGestureManager();
	}

	public static TTGestureManager getInstance()
	{
		return Singleton.instance;
	}

	/**
	 * True for views that are not buttons, text views or spinners. Subclasses of those classes
	 * count as controls too.
	 */
	private final static boolean isNotControl(View view)
	{
		return !(view instanceof Button || view instanceof TextView || view instanceof Spinner);
	}

	public Activity getActivity()
	{
		if (activityRef == null)
		{
			return null;
		}
		return activityRef.get();
	}

	/**
	 * Invalidates the state of the given {@link TTGestureDetector}, if any.
	 * 
	 * @param detector
	 *            TTGestureDetector
	 */
	private void invalidateDetector(TTGestureDetector detector)
	{
		if (detector != null)
		{
			detector.invalidatePrecisionRecording();
		}
	}

	/**
	 * Invalidate the state of any interactions on the current Activity.
	 */
	public void invalidatePrecisionRecording()
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		invalidateDetector(detectors.get(activity));
	}

	/**
	 * Invalidate the state of any interactions on the specified Activity.
	 * 
	 * @param activity
	 *            The current {@link Activity} that owns the current view hierarchy.
	 */
	public void invalidatePrecisionRecording(Activity activity)
	{
		assert (activity != null);
		invalidateDetector(detectors.get(activity));
	}

	/**
	 * Invalidate the state of any interactions on the current Activity, the specified view, its parents and its children.
	 * 
	 * @param view
	 *            The current {@link View} of interest that owns a parent view hierarchy.
	 */
	public void invalidatePrecisionRecording(View view)
	{
		assert (view != null);

		// Activity handling
		invalidatePrecisionRecording();

		{
			// Order: the current activity, then the view itself, then each ancestor that is a
			// View, then every descendant from the iterator.
			invalidateDetector(detectors.get(view));
		}
		// Invalidate for all parent views as well.
		for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
		{
			// Non-View parents, such as the root ViewParent, are skipped.
			if ((parent instanceof View) && detectors.containsKey(parent))
			{
				invalidateDetector(detectors.get(parent));
			}
		}

		// Make sure children of this view aren't keeping state by using an iterator.
		RecursiveViewIterator rvi = new RecursiveViewIterator(view);
		while (rvi.hasNext())
		{
			View subView = rvi.next();
			invalidateDetector(detectors.get(subView));
		}
	}

	/**
	 * Ensures the Activity has a TTGestureDetector created for it while recording.
	 * 
	 * @param activity
	 *            The Activity to set up.
	 */
	public void initTouchEvent(Activity activity)
	{
		// Detectors are created only while recording, and only when the touch locator is off.
		if (TTRecorder.isRecording() && !TTTouchLocator.isEnabled())
		{
			assert (activity != null);
			// Switching to a different activity drops every detector registered so far, including
			// the view detectors.
			if (activity != getActivity())
			{
				activityRef = new WeakReference<Activity>(activity);
				detectors = new WeakHashMap<Object, TTGestureDetector>();
			}
			TTGestureDetector detector = detectors.get(activity);
			if (detector == null)
			{
				// Created once per activity and reused on later calls for the same activity.
				detector = new TTGestureDetector(null);
				detector.setActivity(activity);
				detectors.put(activity, detector);
			}
		}
	}

	/**
	 * Passes a MotionEvent to the TTGestureDetector of the activity.
	 * 
	 * @param activity The activity that was touched.
	 * @param motionEvent The motionEvent.
	 */
	public void onTouchEvent(Activity activity, MotionEvent motionEvent)
	{
		if (TTRecorder.isRecording() && !TTTouchLocator.isEnabled())
		{
			assert (activity != null);
			assert (motionEvent != null);
			TTGestureDetector detector = detectors.get(activity);
			// Events for an activity with no registered detector are ignored.
			if (detector != null)
			{
				detector.addTouchEvent(motionEvent);
			}
		}
	}

	/**
	 * Handles the queued events of the activity's detector and of every view's detector.
	 */
	public void handleQueue()
	{
		if (!TTRecorder.isRecording() || TTTouchLocator.isEnabled()) return;
		
		if (activityRef != null)
		{
			// Skipped when no detector is registered for the referenced activity.
			TTGestureDetector detector = detectors.get(activityRef.get());
			if (detector != null)
			{
				detector.handleQueue();
				System.out.println("ACTIVITY HANDLE QUEUE");
			}
		}
		for (Map.Entry<Object, TTGestureDetector> entry : detectors.entrySet())
		{
			// The activity's detector was handled above. Every other key is treated as a View.
			if (entry.getKey() instanceof Activity)
				continue;
			View view = (View) entry.getKey();
			entry.getValue().handleQueue();
			System.out.println("View: " + view.toString());
		}
	}
}
