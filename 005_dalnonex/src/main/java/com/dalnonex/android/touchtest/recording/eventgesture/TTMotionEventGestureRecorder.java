package com.dalnonex.android.touchtest.recording.eventgesture;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.locator.ElementLocator;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class responsible for recording TouchTest actions from MotionEvent received
 * by the AUT. Currently this class can only handle <b>tap</b> and <b>pan</b> events.
 * <p>
 * This class registers events from the moment an ACTION_DOWN is received and
 * until an ACTION_UP or ACTION_CANCEL has been received.
 * <p>
 * <b>Tap</b> actions are currently considered to be <tt>ACTION_DOWN + ACTION_UP</tt>
 * pair of events. No more than 5 samples are allowed from ACTION_DOWN to ACTION_UP.
 * <p>
 * <b>Pan</b> actions are currently considered to be <tt>ACTION_DOWN + [ACTION_MOVE]*N + ACTION_UP</tt>
 * where at least 6 samples have been received before ACTION_UP.
 * <p>
 * When recording a pan action, the time between samples is calculated using the
 * <tt>event.getEventTime()</tt> value of each sample.
 */
public class TTMotionEventGestureRecorder {
	/**
	 * Simple helper class to serve the journey events
	 */
	public static class EventSample {
		float rawX;
		float rawY;
		long eventTime;

		public EventSample(MotionEvent ev) {
			eventTime = ev.getEventTime();
			rawX = ev.getRawX();
			rawY = ev.getRawY();
			TTLog.debug("TJ Record " + ev.getClass() + " " + ev + " " + ev.getPointerId(0));

		}
	}

	private static TTMotionEventGestureRecorder instance = new TTMotionEventGestureRecorder();
	private static Class<?> viewRootClass;
	private long lastEventTime = 0;
	private final LinkedList<EventSample> touchEvents = new LinkedList<>();
	final LinkedList<EventSample> panEvents = new LinkedList<>();
	private final Point downOffset = new Point();
	private final Point webOffset = new Point();
	View hitView;
	private CountDownLatch resolveLatch;
	private ElementLocator hitViewLocator;
	// Locator of a pending web select, completed by the next recorded tap.
	ElementLocator webSelectLocator;
	protected boolean recordingCancelled;
	// Cancel flag of the current gesture, kept by its queued tasks.
	private AtomicBoolean gestureCancelled = new AtomicBoolean();

	/**
	 * @return The singleton instance for a TTMotionEventGestureRecorder.
	 */
	public static TTMotionEventGestureRecorder getInstance() {
		try {
			viewRootClass = Class.forName("android.view.ViewRootImpl");
		} catch (Exception e) {
			TTLog.debug("Unable to discover ViewRootImpl");
			viewRootClass = String.class;
		}

		return instance;
	}

	private TTMotionEventGestureRecorder() {
	}

	/**
	 * This method is responsible for building the array of
	 * {@link EventSample TTMotionEventGestureRecorder.EventSample} from
	 * a {@link View View} and a {@link MotionEvent MotionEvent}.
	 * 
	 * @param v
	 *            a <b>non-null</b> instance of {@link View View} of the UI
	 *            component that received the event.
	 * @param ev
	 *            a <b>non-null</b> instance of {@link MotionEvent MotionEvent}
	 *            that was received.
	 */
	public void recordTouch(View v, MotionEvent ev) {


		// An event with the same time as the previous one counts as a repeat and is ignored
		// completely, including the replay dispatch.
		if (ev.getEventTime() == lastEventTime) {
			return;
		}
		lastEventTime = ev.getEventTime();
		final MotionEvent replayEvent = MotionEvent.obtain(ev);
		executor.execute(new Runnable()
		{
			@Override
			public void run() {
				ReplayDispatch.getInstance().onTouchEvent(replayEvent);	
			}});

		EventSample sample = new EventSample(ev);

		// Runs before any early return, so HitTestManager is told the touch ended even when
		// nothing is recorded.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			HitTestManager.getInstance().endTouch();
		}
		/**
		 * TODO: Do we need to check for number of pointers? What is a
		 * reliable way?
		 */
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			recordingCancelled = false;
			gestureCancelled = new AtomicBoolean();
			touchEvents.clear();
			touchEvents.add(sample);
			if (TTRecorder.isRecording()) {
				long resolveStart = System.currentTimeMillis();
				// The latch is counted down in the finally block on this same thread, so the await
				// at UP does not block even if resolution threw. When no view is hit, it is set to
				// null first, and later events of this gesture stop at the hitView/latch check.
				resolveLatch = new CountDownLatch(1);
				try {
					float x = ev.getX(ev.getActionIndex());
					float y = ev.getY(ev.getActionIndex());
					hitView = HitTestManager.getInstance().findViewAtTouch(v, ev);
					TTLog.debug("TJ View resolved in " + (System.currentTimeMillis() - resolveStart) + " msec, x:" + x + ", y:" + y + ", hitView: " + hitView);

					// A hit on ViewRootImpl is treated as no view. With the String.class fallback
					// this test never matches, because no View class is assignable to String.
					if (hitView == null || viewRootClass.isAssignableFrom(hitView.getClass())) {
						resolveLatch = null;
						TTLog.debug("TJ Unable to record, hitView not found at " + ev.getRawX() + ", " + ev.getRawY());
						if (webSelectLocator != null) {
							// A pending web select is dropped when a touch lands on no view.
							webSelectLocator = null;
						}
						return;
					}
					int[] pos = new int[2];
					hitView.getLocationOnScreen(pos);

					long locatorStart = System.currentTimeMillis();
					// Touch point relative to the hit view's top-left corner. For example, raw
					// (300,500) on a view at (100,400) gives (200,100).
					downOffset.x = (int) ev.getRawX() - pos[0];
					downOffset.y = (int) ev.getRawY() - pos[1];
					if (hitView instanceof WebView) {
						hitViewLocator = resolveWebLocator();
					} else {
						hitViewLocator = TTRecorder.getAllLocator(v, hitView, true, "tap", true);
					}
					TTLog.debug("TJ Locator resolved in " + (System.currentTimeMillis() - locatorStart) + " msec at " + downOffset.x + ", " + downOffset.y);
				} finally {
					if (resolveLatch != null) {
						resolveLatch.countDown();
					}
				}
			}
		} else {
			/**
			 * If the hitView has not been found and there is no latch to proceed
			 * we will abort processing.
			 */
			if (hitView == null && resolveLatch == null) {
				return;
			}

			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (!TTRecorder.isRecording()) {
					return;
				}
				/**
				 * Detect a potential tap event: We will limit the control
				 * between 1-5 samples from now on
				 */
				if (touchEvents.size() <= 0) {
					TTLog.debug("TJ Unable to record, empty journey");
					resetJourney();
					return;
				}
				// Only DOWN and MOVE samples are stored before UP, so this means DOWN plus at most
				// 4 MOVEs. A pan therefore has DOWN, at least 5 MOVEs and the UP appended below:
				// at least 7 samples and 6 path segments.
				if (touchEvents.size() < 6) {
					TTLog.debug("TJ detected tap");
					try {
						resolveLatch.await();

						final Point off = new Point(downOffset);
						final Point offwebtap = new Point(webOffset);
						TTLog.debug("TJ recording tap at " + downOffset.x + ", " + downOffset.y);

						// Milliseconds. A down at 1000 and an up at 1120 give 120. Web taps store
						// "120.0", while native taps pass 0.12 seconds.
						final float duration = ev.getEventTime() - ev.getDownTime();
						// Copied to locals because the next ACTION_DOWN may replace the fields
						// before the queued task runs.
						final View hitView = this.hitView;
						final ElementLocator hitViewLocator = this.hitViewLocator;
						final AtomicBoolean cancelled = gestureCancelled;
						executor.execute(new Runnable() {
							@Override
							public void run() {
								if (cancelled.get()) {
									return;
								}
								if (hitViewLocator != null) {
									// A pending web select is completed by the next tap that has a
									// locator. The tap's options become the selected option and no
									// tap is recorded.
									if (webSelectLocator != null) {
										/**
										 * Click as a webSelect completion and
										 * reset.
										 */
										TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
										builder.setAction("webSelect");
										builder.setLocator(webSelectLocator.getLocator());
										builder.setOptions(hitViewLocator.getOptions());
										TTRecorder.addAction(builder.build());
										webSelectLocator = null;
										return;
									}

									/**
									 * Avoid recording a "Done" tap that completes
									 * a webSelect.
									 */
									TTRecordedAction lastRecordedAction = TTRecorder.getLastRecordedAction();
									if (lastRecordedAction != null && lastRecordedAction.getAction().equalsIgnoreCase("webSelect")
											&& hitViewLocator.getOptions().equalsIgnoreCase("text=Done")) {
										TTLog.debug("Rejecting a tap on \"Done\" button as it counts as webSelect completion.");
										TTRecorder.setDidRecordAnAction(false);
										return;
									}

									if (hitView instanceof WebView) {
										if (TouchTestDriver.getInstance().isPendingType()) {
											TTRecorder.recordPendingType();
										}

										Map<String, String> options = new HashMap<String, String>();
										options.put("duration", String.valueOf(duration));
										options.put("tapOffset", offwebtap.x + "," + offwebtap.y);
										options.put("tapCount", "1");
										options.put("touchCount", "1");
										TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
										builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : "webClick");
										// Taps on a select element are only cached until the
										// completing tap, and the click built above is discarded.
										if (hitViewLocator.getAttribute(ElementLocator.Attribute.TAGNAME).toLowerCase().contains("select")) {
											webSelectLocator = hitViewLocator; // Cache the webSelect locator.
											TTRecorder.setDidRecordAnAction(false);
											return;
										}
										builder.setLocator(hitViewLocator.getLocator()).setOptions(options);
										TTRecorder.addAction(builder.build());
									} else {
										TTRecorder.recordTapWithOptions(hitView, hitViewLocator, off, (float) duration / 1000, 1);
									}
								}
							}
						});
					} catch (InterruptedException e) {
						TTLog.debug("TJ error " + e);
					}

				} else {
					/**
					 * Enough samples to be recorded as a pan
					 */
					touchEvents.add(sample);
					// Copied because resetJourney in the finally block clears touchEvents before
					// the queued task reads the samples.
					panEvents.clear();
					panEvents.addAll(touchEvents);
					final LinkedList<EventSample> panSamples = new LinkedList<>(touchEvents);
					try {
						TTLog.debug("TJ detected pan");

						resolveLatch.await();

						final View hitView = this.hitView;
						final ElementLocator hitViewLocator = this.hitViewLocator;
						final AtomicBoolean cancelled = gestureCancelled;
						final float downx = downOffset.x;
						final float downy = downOffset.y;
						final float offsetx = webOffset.x;
						final float offsety = webOffset.y;
						TTLog.debug("TJ recording pan at " + downx + ", " + downy);
						executor.execute(new Runnable() {

							@Override
							public void run() {
								Iterator<EventSample> it = panSamples.iterator();
								EventSample v0 = it.next();

								StringBuilder path = new StringBuilder("[");
								while (it.hasNext()) {
									EventSample v1 = it.next();
									// Each segment is the offset from the previous sample, not
									// from the down point. For example, (100,200) at 1000 ms then
									// (110,205) at 1016 ms gives [[10.0,5.0],[0.0,0.0],0.016]. In
									// a WebView at scale 2 the offset becomes [[5.0,2.5],...].
									float dxx = v1.rawX - v0.rawX;
									float dyy = v1.rawY - v0.rawY;
									if (hitView instanceof WebView) {
										float scale = ((WebView) hitView).getScale();
										dxx /= scale;
										dyy /= scale;
									}

									float dtt = (float) (v1.eventTime - v0.eventTime) / 1000;

									path.append("[[").append(dxx).append(",").append(dyy).append("],");
									path.append("[0.0,0.0],").append(dtt).append("]");

									if (it.hasNext())
										path.append(",");

									v0 = v1;
								}

								/*
								 * A cancelled recording is dropped.
								 */
								if (cancelled.get())
									return;

								/*
								 * If we are processing a webSelect, cancel
								 * gesture recording.
								 */
								if (webSelectLocator != null)
									return;

								path.append("]");
								if (hitView instanceof WebView && hitViewLocator != null) {
									TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
									builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "pan" : "webPan");
									builder.setLocator(hitViewLocator.getLocator());
									builder.setPrecision(path.toString());
									builder.setOffset(offsetx + "," + offsety);
									TTRecorder.addAction(builder.build());
								} else {
									// Pans on a NumberPicker are not recorded.
									if (!TTClassHelper.isNumberPicker(hitView)) {
										TTRecorder.recordPanWithOptions(hitView, hitViewLocator, downx, downy, path.toString());
									}
								}
							}
						});
					} catch (InterruptedException e) {
						TTLog.debug("TJ error " + e);
					} finally {
						resetJourney();
					}
				}
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				TTLog.debug("TJ adding move");
				touchEvents.add(sample);
			} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
				TTLog.debug("TJ cancelled");
				resetJourney();
			}
		}
	}

	/**
	 * Divides the view-pixel offset by the WebView scale to get page coordinates. For example,
	 * (200,100) at scale 2 gives (100.0,50.0). A null result or a missing x, y or locators key
	 * returns null, so no tap is recorded, and webOffset keeps its previous value.
	 */
	private ElementLocator resolveWebLocator() {
		ElementLocator webtap = null;
		float scale = ((WebView) hitView).getScale();
		float x = downOffset.x;
		float y = downOffset.y;
		x /= scale;
		y /= scale;
		String js = "javascript:window.TouchTestLocator.inspectWithPoint(" + x + ", " + y + ");";
		String res = TTAUTJavaScriptEvaluator.getInstance().execute((WebView) hitView, js);
		if (res != null) {
			try {
				JSONObject locator = new JSONObject(new JSONTokener(res));
				int clientX = locator.getInt("x");
				int clientY = locator.getInt("y");
				// Offset of the touch point relative to the inspected element
				this.webOffset.x = (int) x - clientX;
				this.webOffset.y = (int) y - clientY;

				webtap = ElementLocator.parse(locator.getJSONObject("locators").toString());
				TTLog.log("webTap on" + webtap);
			} catch (JSONException e) {
				TTLog.log("Unable to record webview (" + x + "," + y + "/" + res + ")", e);
			}
		}
		return webtap;
	}

	/**
	 * webOffset, resolveLatch, webSelectLocator and recordingCancelled are left unchanged. The
	 * cancel flag is cleared only by the next ACTION_DOWN.
	 */
	private void resetJourney() {
		TTLog.debug("TJ completed");

		hitViewLocator = null;
		hitView = null;
		touchEvents.clear();
		downOffset.x = 0;
		downOffset.y = 0;
	}

	/**
	 * One worker thread and a queue of at most 300 tasks, so recorded actions are added in the
	 * order their gestures ended. With the default handler, a task offered to a full queue throws
	 * RejectedExecutionException on the calling thread.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));

	/**
	 * Only a cancel for the currently hit view, compared by reference, marks the recording as
	 * cancelled.
	 */
	public void cancelRecording(View hit) {
		if (hitView != hit) {
			return;
		}
		TTLog.debug("TJ recording cancelled on " + hit);
		recordingCancelled = true;
		gestureCancelled.set(true);
	}

	public void invalidatePrecisionRecording() {
		TTLog.debug("TJ recording cancelled");
		recordingCancelled = true;
		gestureCancelled.set(true);
	}

}
