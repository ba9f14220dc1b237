/*
 * Detects scrolls of ScrollViews, WebViews and TextViews with a scrolling movement method while
 * recording. beforeOnTouchEvent receives each touch event, starts tracking a touched scrollable
 * view on ACTION_DOWN, and wakes a background thread once that view's scrollY has changed during
 * ACTION_MOVE. The thread is started when the singleton is first created and polls every 500 ms;
 * when scrollY stays the same across two polls after it has moved, the thread records the scroll
 * and stops tracking, then waits on m_lock until it is woken again. m_currentTouchedView is shared
 * between the touch thread and this poller, with m_lock guarding its writes and the wait/notify
 * handoff.
 */
package com.dalnonex.android.touchtest.recording;

import android.text.method.MovementMethod;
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

public class TTScrollableViewHelper
{
	/**
	 * Poll interval in milliseconds while a view is being tracked.
	 */
	private static final long c_sleepTime = 500;
	/**
	 * Holder class: the instance, and with it the polling thread, is created only when getInstance
	 * first runs, and class initialization does this only once.
	 */
	private static class Singleton
	{		
		private static final TTScrollableViewHelper INSTANCE = new TTScrollableViewHelper();
	}
	
	private Object m_lock = new Object();
	private volatile TTViewScrollingData m_currentTouchedView = null;
	
	/**
	 * scrollY is the value seen at the last poll or at ACTION_DOWN; lastRecordedScrollY is the
	 * value when tracking began or at the last recorded scroll.
	 */
	static private class TTViewScrollingData
	{
		View view;
		int scrollY;
		int lastRecordedScrollY;
		
		public TTViewScrollingData(View view)
		{
			this.view = view;
			this.scrollY = view.getScrollY();
			this.lastRecordedScrollY = view.getScrollY();
		}
	}
	
	private void checkScrollables()
	{
		// Reads the volatile field once, so the tests below all work on one object even if the
		// touch thread replaces it meanwhile.
		TTViewScrollingData currentViewScrollingData = m_currentTouchedView;
		if (currentViewScrollingData == null)
		{
			TTLog.log("TTScrollableViewHelper s_currentTouchedView is null, it should go on hold");
			return;
		}
		
		// Settled case: scrollY has not changed since the last poll but differs from the starting
		// value. For example, a touch at 0 followed by polls that see 300 and then 300 again
		// records 300.
		if (currentViewScrollingData.scrollY == currentViewScrollingData.view.getScrollY() && currentViewScrollingData.scrollY != currentViewScrollingData.lastRecordedScrollY)
		{
			// The offset is only logged; recordScroll receives the absolute scrollY.
			float offset = currentViewScrollingData.lastRecordedScrollY - currentViewScrollingData.scrollY;
			TTLog.log("TTScrollableViewHelper record a scroll, offset is " + offset + " absolute is" + currentViewScrollingData.view.getScrollY());
			currentViewScrollingData.lastRecordedScrollY = currentViewScrollingData.scrollY;
			
			TTRecorder.recordScroll(currentViewScrollingData.view, currentViewScrollingData.view.getScrollY());
			synchronized (m_lock)
			{
				// Clears the field only if the touch thread has not started tracking a newer view
				// since the snapshot was taken.
				if (m_currentTouchedView == currentViewScrollingData)
				{
					m_currentTouchedView = null;
				}
			}
		}
		else if (currentViewScrollingData.scrollY != currentViewScrollingData.view.getScrollY())
		{
			TTLog.log("TTScrollableViewHelper it is still scrolling on " + m_currentTouchedView.view);
			// Still moving: keeps this value so the next poll can tell whether the view has
			// settled.
			currentViewScrollingData.scrollY = currentViewScrollingData.view.getScrollY();
		}
		// ACTION_UP have showed up, but the scollable view's scrollY is the same as the previous onTouchEvent was fired
		// it appears that there was no scrolling
		else if (m_lastAction == MotionEvent.ACTION_UP)
		{
			TTLog.log("TTScrollableViewHelper there was no actual scrolling on " + m_currentTouchedView.view);
			synchronized (m_lock)
			{
				if (m_currentTouchedView == currentViewScrollingData)
				{
					m_currentTouchedView = null;
				}
			}
		}
	}	
	
	private TTScrollableViewHelper()
	{
		init();
	}
	
	public static TTScrollableViewHelper getInstance()
	{
		return Singleton.INSTANCE;
	}
	
	private void init()
	{
			TTLog.log("TTScrollableViewHelper starting...");
			new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The loop never ends; an interrupt is logged and polling continues.
						while(true)
						{
							checkScrollables();
							try
							{
								if (m_currentTouchedView == null)
								{
									synchronized (m_lock)
									{
										// Checked again under m_lock, so a view set after the
										// unlocked check makes the thread poll instead of waiting.
										if (m_currentTouchedView == null)
										{
											TTLog.log("TTScrollableViewHelper on hold");
											m_lock.wait();
											TTLog.log("TTScrollableViewHelper resuming");
										}
									}									
								}
								else
								{
									TTLog.log("TTScrollableViewHelper running");
									Thread.sleep(c_sleepTime);
								}
							}
							catch (InterruptedException e)
							{
								TTLog.log("TTScrollableViewHelper : InterruptedException", e);
							}	
						}
					}
				}).start();
	}

	/**
	 * Action of the previous touch event; the poller reads it to stop tracking after ACTION_UP
	 * when no scroll happened.
	 */
	private int m_lastAction;
	/**
	 * Detects changes on scrollable elements under the touch
	 * 
	 * @param motionEvent
	 */
	public void beforeOnTouchEvent(MotionEvent motionEvent)
	{
			if (TTRecorder.isRecording() == false)
			{
				return;
			}
			
			// Finds the first view under the raw screen point that passes the condition below,
			// which accepts only the three kinds of scrollable views.
			View touchedView = TTTouchLocator.findFirstViewAt(motionEvent.getRawX(), motionEvent.getRawY(), new TTTouchLocatorCondition()
			{	
				@Override
				public boolean accept(View view)
				{
					boolean canScrollTextView = false;
					if (view instanceof TextView)
					{
						TextView textView = (TextView)view;
						MovementMethod movementMethod = textView.getMovementMethod();
						if (movementMethod instanceof ScrollingMovementMethod)
						{
							canScrollTextView = true;
						}
					}					
					
					if (view instanceof ScrollView || canScrollTextView || view instanceof WebView)
					{
						return true;
					}
					return false;
				}
			});
			
			if (touchedView != null)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					// we touched a scrollable view
					synchronized (m_lock)
					{
						// Each ACTION_DOWN replaces any earlier tracking and uses the view's
						// current scrollY as the baseline for both fields. No notify is sent here,
						// so a waiting poller stays asleep until a move changes scrollY.
						m_currentTouchedView = new TTViewScrollingData(touchedView);
					}
					TTLog.log("TTScrollableViewHelper this view can scroll : " + m_currentTouchedView.view);
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
				{
					// the tracked view has scrolled since the touch began
					if (m_currentTouchedView != null && m_currentTouchedView.view.getScrollY() != m_currentTouchedView.scrollY)
					{
						synchronized (m_lock)
						{
							TTLog.log("TTScrollableViewHelper detected on " + m_currentTouchedView.view);
							// Invalidates the gesture manager's precision recording for the
							// touched view and then wakes the poller if it is waiting.
							TTGestureManager.getInstance().invalidatePrecisionRecording(touchedView);
							m_lock.notify();
						}						
					}
				}
			}
			// Stored for every event, even when no scrollable view was hit, so the poller always
			// sees the latest action.
			m_lastAction = motionEvent.getAction();
	}	
}
