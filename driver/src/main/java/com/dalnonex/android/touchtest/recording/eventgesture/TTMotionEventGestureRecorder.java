/*
 * Turns a stream of Android touch events into recorded test actions: taps, repeated taps, pans,
 * multi-touch gestures, web clicks, web selects and date-input presses. processMotionEvent gets
 * each MotionEvent together with the MultiTouchEvent list that toMultiTouchEvents builds from it.
 * On a down it finds the view under the finger and resolves that view's locator, either inline or
 * on a worker thread, and signals hitViewLatch when done; moves and ups then append steps to
 * gestureJson. On the last up the number of collected touches picks tap or pan, and the recording
 * is handed to a scheduler thread; taps wait out the double-tap timeout so that a later tap in the
 * sequence, cancelRecording or invalidatePrecisionRecording can still drop them. All of this state
 * lives on the one instance returned by getInstance, and reset clears the per-gesture part.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapperUtilities;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TTMotionEventGestureRecorder {
	/**
	 * Written as the first element of every recorded precision array, so with the default a
	 * gesture is stored as "[2,[[...]...]]"; it is static and mutable, so a change applies to
	 * every later recording.
	 */
	public static int precisionDigits = 2;

	/**
	 * Platform double-tap window in milliseconds, used twice: as the time limit in isTapSequence
	 * and as the delay before a scheduled tap records, so a second tap inside the window can still
	 * replace the first.
	 */
	public static final int doubleTapTimeout = ViewConfiguration
			.getDoubleTapTimeout();
	/**
	 * Squared pixel distance allowed between successive downs of a tap sequence: 10000 means the
	 * downs must be less than 100 pixels apart, compared squared to avoid a square root.
	 */
	private static final double offsetThresholdSquared = 10000.0;
	/**
	 * 1 for a lone tap and incremented on each down that continues a sequence; each scheduled tap
	 * task compares its own captured copy with this value, so only the last tap of a sequence
	 * records.
	 */
	int tapCount;
	boolean isMultipleTap;
	/**
	 * Set when a down or move carries more than one pointer; it keeps the up away from tap and pan
	 * classification and sends it to recordMultiTouch, which clears it.
	 */
	private boolean hasMultiTouch;
	/**
	 * WebView hit by the previous web down; resolveHitView compares against it to decide whether a
	 * select-web-view action must be recorded first.
	 */
	private WebView lastWebView;

	/**
	 * Gesture text built step by step: each down, move and up appends ",<seconds since the
	 * previous touch>],[<pointer entries>" and recording adds ",0]"; it is wrapped with
	 * precisionDigits when recorded and emptied afterwards.
	 */
	String gestureJson;

	/**
	 * Event time of the newest accepted MotionEvent; an event with an earlier time is ignored,
	 * while one with an equal time is still processed.
	 */
	private long lastEventTime;
	/**
	 * Single worker with a 300-slot queue that forwards copies of the events to TTRecorder, away
	 * from the caller's thread; under ThreadPoolExecutor's default policy a full queue makes
	 * execute throw.
	 */
	private static ThreadPoolExecutor eventExecutor = new ThreadPoolExecutor(1,
			1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));
	/**
	 * Single worker that resolves native locators so the down handler does not block; its tasks
	 * run in the order they were submitted.
	 */
	private static ThreadPoolExecutor hitViewExecutor = new ThreadPoolExecutor(1, 1,
			10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));
	/**
	 * Runs the delayed tap recordings, the pan recordings and the date-navigation tasks; it has
	 * one core thread, so these tasks run one at a time.
	 */
	static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Created eagerly; the constructor is private, so every caller shares this state through
	 * getInstance.
	 */
	private static TTMotionEventGestureRecorder instance = new TTMotionEventGestureRecorder();
	/**
	 * Set on each getInstance call; a hit view whose class is assignable to it counts as no hit.
	 */
	private static Class<?> viewRootClass;
	/**
	 * Touches of the gesture in progress, starting with its down; on the up, a size under 6 means
	 * a tap and anything larger means a pan.
	 */
	private final LinkedList<MultiTouchEvent> currentTouches;
	/**
	 * Copy of the pan's touches taken on the up, since reset empties currentTouches right after
	 * the pan is scheduled.
	 */
	final LinkedList<MultiTouchEvent> panTouches;
	/**
	 * Touch position relative to the hit view's top-left on screen, computed from raw coordinates
	 * on the down; it seeds gestureJson and the web lookup, and reset sets it back to zero.
	 */
	final PointF rawOffset;
	/**
	 * Offset of the touch from the x,y that the page script reports for the located element, in
	 * unscaled page units; filled by resolveWebLocator and used for web clicks and pans.
	 */
	private final PointF webOffset;
	View hitView;
	/** The view of the ended tap whose recording waits out the double-tap timeout; cleared on the next down. */
	View pendingTapView;
	/**
	 * Hit view's top-left within its window; normalizeTouch subtracts it from every pointer.
	 */
	private Point hitViewLocation;
	/**
	 * Copy of rawOffset taken on a first (non-repeat) down; tap recordings read this copy, so it
	 * outlives reset's zeroing of rawOffset.
	 */
	final PointF tapOffset;
	/**
	 * Created with a count of 1 on each recorded down and counted down once the locator has been
	 * resolved or no hit view was found; the up handler awaits it before reading hitViewLocator.
	 */
	CountDownLatch hitViewLatch;
	/**
	 * Locator of the hit view, written by resolveHitView (possibly from the worker thread) and
	 * cleared by reset.
	 */
	Locator hitViewLocator;
	/**
	 * Scaled touch slop of the driver's activity; a pan that is not part of a tap sequence and
	 * ends within this distance of its start is recorded as a tap instead.
	 */
	int touchSlop;
	/**
	 * Position of the down from coordsInView, copied; recordMultiTouch uses it as the starting
	 * offset.
	 */
	private MotionEvent.PointerCoords lastCoords;
	/**
	 * Touch handled just before the current one; the per-step deltas and time gaps in gestureJson
	 * are measured against it, so it must be set before any non-down touch arrives.
	 */
	private MultiTouchEvent previousTouch;
	/**
	 * Read by the scheduled tap and pan tasks when they run; cleared only by the next down.
	 */
	protected boolean isCancelled;
	/**
	 * Set once a tap or pan has been handed off; while it is false the final single-pointer up
	 * records a multi-touch gesture instead.
	 */
	protected boolean gestureRecorded;
	/**
	 * Own copies made with MotionEvent.obtain and recycled when replaced, because the dispatched
	 * event object can be reused by the platform once dispatch returns.
	 */
	private MotionEvent lastDownEvent;
	private MotionEvent lastUpEvent;
	/**
	 * Down touch of a gesture that found a hit view; offsets for added pointers, repeat taps and
	 * the pan-versus-tap distance are taken from it.
	 */
	MultiTouchEvent firstTouch;
	// state for web select and date input recording
	String dateInputType;
	/**
	 * Locator of a web select element whose option is still to be picked; while it is set, the
	 * next tap records a select action and a pan records nothing.
	 */
	Locator selectLocator;
	/**
	 * Locator of the date-like web input being tracked; while it is set, web clicks are not added
	 * as separate actions.
	 */
	Locator dateLocator;
	TTNativeWebViewElement dateElement;
	/**
	 * Last value read from the tracked date input; the next tap compares against it to detect a
	 * change.
	 */
	String dateValue = "";

	private static final String LOLLIPOP_WEBVIEW_UNSUPPORTED_MESSAGE = "Android Lollipop WebView is not supported.\n"
			+ "Please delete this action and contact support";
	/**
	 * Cached result of isWebViewSupported; the checked flag makes the package lookup run at most
	 * once after a successful check.
	 */
	private boolean isWebViewVersionOk = false;
	private boolean isWebViewVersionChecked = false;

	/**
	 * Looks up ViewRootImpl by reflection on every call; if the lookup fails, String is used
	 * instead, so the assignability test in processMotionEvent never excludes a view.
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
		this.lastEventTime = 0l;
		this.tapCount = 1;
		this.isMultipleTap = false;
		this.hasMultiTouch = false;
		this.lastWebView = null;
		this.currentTouches = new LinkedList<>();
		this.panTouches = new LinkedList<>();
		this.rawOffset = new PointF();
		this.webOffset = new PointF();
		this.tapOffset = new PointF();
	}

	/**
	 * The time test uses the second argument, which the caller passes as the last up, while the
	 * distance test compares the first argument with the current down after truncating coordinates
	 * to int. For example, downs at (100,100) and (160,170) give 3600+4900=8500 < 10000 and pass,
	 * while (100,100) and (180,170) give 11300 and fail. A null argument returns false, so the
	 * very first down always starts a single tap.
	 */
	private boolean isTapSequence(MotionEvent previousDown,
			MotionEvent lastDownEvent, MotionEvent currentDownEvent) {
		if ((previousDown == null) || (lastDownEvent == null)
				|| (currentDownEvent == null)) {
			TTLog.debug("[TTM] Something is null");
			return false;
		}
		if (currentDownEvent.getEventTime() - lastDownEvent.getEventTime() > doubleTapTimeout) {
			TTLog.debug("[TTM] Not in time");
			return false;
		}

		final double xDiff = (int) previousDown.getX()
				- (int) currentDownEvent.getX();
		final double yDiff = (int) previousDown.getY()
				- (int) currentDownEvent.getY();
		final double offsetSquared = (xDiff * xDiff) + (yDiff * yDiff);
		final boolean inOffset = (offsetSquared < TTMotionEventGestureRecorder.offsetThresholdSquared);
		if (!inOffset) {
			TTLog.debug("[TTM] Not in offset : (" + xDiff + " * " + xDiff
					+ " + " + yDiff + " * " + yDiff + " < "
					+ TTMotionEventGestureRecorder.offsetThresholdSquared + ")");
			return false;
		}
		return true;
	}

	/**
	 * True only for a KeyboardView while recording; the caller then drops the gesture so that key
	 * presses are not recorded as taps.
	 */
	private boolean isKeyboardViewRecording(View hitView) {
		if (hitView instanceof KeyboardView) {
			if (!TTRecorder.isRecording()) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects multiTouches to come from the same motionEvent, as toMultiTouchEvents produces it. A
	 * down picks the hit view and starts gestureJson; moves append deltas; an up either schedules
	 * a tap or pan recording, or extends or finishes a multi-touch gesture; a cancel resets. Each
	 * touch becomes previousTouch for the next.
	 */
	public void processMotionEvent(final View decorView,
			final MotionEvent motionEvent, List<MultiTouchEvent> multiTouches) {
		if (motionEvent.getEventTime() < lastEventTime) {
			return; // out-of-order event!
		}
		lastEventTime = motionEvent.getEventTime();

		// Copied because the forwarding task runs later on another thread, after the caller may
		// have reused the original event.
		final MotionEvent eventCopy = MotionEvent.obtain(motionEvent);
		eventExecutor.execute(new Runnable() {
			@Override
			public void run() {
				TTRecorder.processMotionEvent(eventCopy);
			}
		});

		for (final TTMotionEventGestureRecorder.MultiTouchEvent currentTouch : multiTouches) {
			TTLog.debug("getMultiTouchEvents processEvent: " + currentTouch);

			// Ends the hit-test session before the up or cancel is handled further.
			if (currentTouch.getAction() == MultiTouchEvent.ACTION_UP
					|| currentTouch.getAction() == MultiTouchEvent.ACTION_CANCEL) {
				HitTestManager.getInstance().endTouch();
			}
			if (currentTouch.getAction() == MultiTouchEvent.ACTION_DOWN) {
				TTLog.debug("[TTM] Number of pointers : "
						+ currentTouch.getPointerCount());
				// lastUpEvent fills the middle argument, so the time window runs from the previous
				// up to this down.
				if (isTapSequence(lastDownEvent, lastUpEvent, motionEvent)) {
					this.tapCount++;
					TTLog.debug("[TTM] Multiple tap : " + this.tapCount);
					this.isMultipleTap = true;
				} else {
					TTLog.debug("[TTM] Single tap");
					this.tapCount = 1;
					this.isMultipleTap = false;
				}
				
				if (lastDownEvent != null) {
					lastDownEvent.recycle();
				}
				lastDownEvent = MotionEvent.obtain(motionEvent);
				
				// A new gesture clears cancellation, the pending tap view and the recorded flag,
				// which is why cancelRecording only reaches a tap until the next down.
				this.isCancelled = false;
				this.pendingTapView = null;
				this.gestureRecorded = false;
				
				this.currentTouches.clear();
				this.currentTouches.add(currentTouch);
				if (TTRecorder.isRecording()) {
					View rootView = null;
					long time = System.currentTimeMillis();
					// The latch is created before any lookup, so the up handler always waits on
					// this gesture's latch and never on an older one.
					this.hitViewLatch = new CountDownLatch(1);
					try {
						float x = motionEvent.getX(motionEvent.getActionIndex());
						float y = motionEvent.getY(motionEvent.getActionIndex());
						// A popup window's decor view is tried first; decorView is searched only
						// when there is no popup or nothing was found in it.
						if (TTActivityManager.getInstance().getCurrentActivity().getPopupWindowDecorView() != null){
							rootView = TTActivityManager.getInstance().getCurrentActivity().getPopupWindowDecorView();
							this.hitView = HitTestManager.getInstance().findViewAtTouch(rootView, motionEvent);
							TTLog.debug("(X_raw, Y_raw) = (" + x + ", " + y + ") in decorView: " + rootView);
							TTLog.debug("Popup window: TJ View resolved in " + (System.currentTimeMillis() - time)
									+ " msec, x:" + x + ", y:" + y + ", hitView: " + this.hitView);
						}
						if (this.hitView == null){
							rootView = decorView;
							this.hitView = HitTestManager.getInstance().findViewAtTouch(rootView, motionEvent);
							TTLog.debug("(X_raw, Y_raw) = (" + x + ", " + y + ") in decorView: " + rootView);
							TTLog.debug("Decor View: TJ View resolved in " + (System.currentTimeMillis() - time)
									+ " msec, x:" + x + ", y:" + y + ", hitView: " + this.hitView);
						}
						// Returns out of processMotionEvent entirely, so nothing about this touch
						// is recorded and previousTouch is not updated.
						if ((isKeyboardViewRecording(this.hitView))) {
							reset();
							return;
						}

						// The window location drives normalizeTouch, and the screen location gives
						// rawOffset: a raw touch at (540,960) on a view whose screen origin is
						// (500,900) gives an offset of (40,60).
						if ((this.hitView != null) && (!viewRootClass.isAssignableFrom(this.hitView.getClass()))) {
							TTLog.debug("Hit View was found.");
							int[] windowLocation = new int[2];
							this.hitView.getLocationInWindow(windowLocation);
							this.hitViewLocation = new Point(windowLocation[0], windowLocation[1]);
							int[] location = new int[2];
							this.hitView.getLocationOnScreen(location);
							TTLog.debug("(X_hitViewLocation, Y_hitViewLocation) = (" + location[0] + ", " + location[1] + ")");
							ViewConfiguration configuration = ViewConfiguration.get(TouchTestDriver.getInstance().getActivity());
							this.touchSlop = configuration.getScaledTouchSlop();
							this.firstTouch = currentTouch;
							time = System.currentTimeMillis();
							this.rawOffset.x = (motionEvent.getRawX() - location[0]);
							this.rawOffset.y = (motionEvent.getRawY() - location[1]);
							resolveHitView(rootView);
							TTLog.debug("TJ Locator resolved in " + (System.currentTimeMillis() - time) + " msec at " 
							+ this.rawOffset.x + ", " + this.rawOffset.y);
						} else {
							// No usable view: the latch is released so the up never waits, and a
							// pending select is abandoned.
							this.hitViewLatch.countDown();
							TTLog.debug("TJ Unable to record, hitView not found at " + motionEvent.getRawX() + ", " + motionEvent.getRawY());
							if (this.selectLocator != null) {
								this.selectLocator = null;
							}
						}
					} catch (RuntimeException e) {
						// Releases the latch before rethrowing, so that a later up handler is not
						// left waiting on it.
						if (this.hitViewLatch != null) {
							this.hitViewLatch.countDown();
						}
						throw e;
					}
				}
				// Gesture text is built only when a hit view is known; reset leaves it null after
				// each tap or pan.
				if (this.hitView != null) {
					// An extra finger went down: the step lists every earlier pointer as held
					// ("[0,0,2]" each) and then the new pointer's position relative to
					// firstTouch's first pointer with flag 0; with two fingers already down this
					// gives "[0,0,2],[0,0,2],[dx,dy,0]".
					if (currentTouch.getPointerCount() != 1) {
						this.hasMultiTouch = true;
						normalizeTouch(motionEvent, currentTouch);
						if (currentTouch.getPointerCount() > this.previousTouch
								.getPointerCount()) {
							TTLog.log("MT: Pointer " + currentTouch.actionIndex
									+ " went down at "
									+ currentTouch.getActionPointer());
						}
						String strength = "";
						for (int i = 0; i < this.previousTouch.getPointerCount(); ++i) {
							strength += (i > 0 ? "," : "");
							strength += "[0,0,2]";
						}
						MotionEvent.PointerCoords pointerCoords = subtractCoords(
								currentTouch.getActionPointer().coords,
								this.firstTouch.getPointer(0).coords);
						// The time gap is converted from milliseconds to seconds, so a 120 ms gap
						// is written as 0.12.
						this.gestureJson = (this.gestureJson + "," + ((currentTouch.timestamp - this.previousTouch.timestamp) / 1000.0)
								+ "],[" + strength + ",[" + pointerCoords.x + ","
								+ pointerCoords.y + "," + 0 + "]");
					} else {
						// A repeat tap continues the earlier tap's gestureJson, which that tap's
						// scheduled task has not yet emptied, and adds this down as a step
						// measured from firstTouch's first pointer.
						if (this.isMultipleTap) {
							this.currentTouches.add(currentTouch);

							normalizeTouch(motionEvent, currentTouch);
							MotionEvent.PointerCoords pointerCoords = subtractCoords(
									currentTouch.getPointer(0).coords,
									this.firstTouch.getPointer(0).coords);
							this.gestureJson = (this.gestureJson
									+ ","
									+ ((currentTouch.timestamp - this.previousTouch.timestamp) / 1000.0)
									+ "],[[" + pointerCoords.x + "," + pointerCoords.y
									+ "," + 0 + "]");
						} else {
							// A first tap starts gestureJson afresh as "[[x,y,0]" from rawOffset
							// and saves that offset as the tap offset.
							this.tapOffset.x = this.rawOffset.x;
							this.tapOffset.y = this.rawOffset.y;
							this.gestureJson = ("[[" + this.rawOffset.x + ","
									+ this.rawOffset.y + "," + 0 + "]");
						}
						// The down pointer's coordinates are replaced by coordsInView values, and
						// lastCoords keeps a separate copy of them (subtracting zero copies).
						MotionEvent.PointerCoords pointerCoords = coordsInView(
								this.hitView, motionEvent);
						currentTouch.getActionPointer().setCoords(pointerCoords);
						this.lastCoords = subtractCoords(pointerCoords,
								zeroCoords());
					}
				}
			} else if (this.hitView != null) {
				if (currentTouch.getAction() == MultiTouchEvent.ACTION_UP) {
					if (TTRecorder.isRecording()) {
						// Single-pointer gestures only; multi-touch ups are handled by the
						// pointer-up block further down.
						if (!this.hasMultiTouch) {
							// An empty list means this gesture was already reset, so there is
							// nothing to record.
							if (this.currentTouches.size() > 0) {
								String strength = "";
								// The up is appended as a final step in which each pointer's
								// movement since the previous touch carries flag 3.
								normalizeTouch(motionEvent, currentTouch);
								for (int i = 0; i < currentTouch.getPointerCount(); ++i) {
									TTLog.debug("MT: Pointer " + i
											+ " moved to "
											+ currentTouch.getPointer(i));
									strength += (i > 0 ? "," : "");
									MotionEvent.PointerCoords pointerCoords = currentTouch
											.getPointer(i).coords;
									if (i < this.previousTouch
											.getPointerCount()) {
										MotionEvent.PointerCoords pointerMotion = subtractCoords(
												pointerCoords,
												this.previousTouch
														.getPointer(i).coords);
										strength += ("[" + pointerMotion.x
												+ ","
												+ pointerMotion.y
												+ ","
												+ 3 + "]");
									}
								}
								this.gestureJson = (this.gestureJson + ","
										+ ((currentTouch.timestamp - this.previousTouch.timestamp) / 1000.0)
										+ "],[" + strength);
								// The down plus the moves decide the type, since the up itself is
								// not added here: a down and four moves (size 5) is a tap, while a
								// down and five moves (size 6) goes to the pan branch.
								if (this.currentTouches.size() < 6) {

									TTLog.debug("TJ detected tap");
									this.gestureRecorded = true;
									try {
										// Blocks until the locator task has finished, so
										// hitViewLocator belongs to this gesture.
										this.hitViewLatch.await();
										// Copies are taken because the finally block resets
										// hitView, the locator and rawOffset as soon as the task
										// is scheduled.
										final PointF completedOffset = new PointF(this.tapOffset.x, this.tapOffset.y);
										final PointF finalWebOffset = new PointF(this.webOffset.x, this.webOffset.y);
										TTLog.debug("TJ recording tap at "
												+ this.rawOffset.x + ", "
												+ this.rawOffset.y);
										final float duration = motionEvent.getEventTime() - motionEvent.getDownTime();
										final View completedHitView = this.hitView;
										// Lets cancelRecording still cancel this tap after reset
										// has cleared hitView.
										this.pendingTapView = completedHitView;
										final Locator completedHitViewLocator = this.hitViewLocator;
										// The captured count identifies this tap within its
										// sequence when the task runs.
										final int tapCountAtSchedule = this.tapCount;
										scheduler.schedule(
											new Runnable(){
												@Override
												public void run() {
													// A cancelled tap, or one without a locator, records
													// nothing.
													if ((isCancelled) || (completedHitViewLocator == null)) {
														return;
													}

													// The previous web click opened a select, so this
													// tap picks an option: a select or webSelect action
													// is recorded with the select's locator and the
													// tapped option's locator value, and the pending
													// select is cleared.
													if (selectLocator != null) {
														TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
														builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "select" 
																: "webSelect");
														builder.setLocator(selectLocator.toJsonString());
														builder.setOptionLocator(completedHitViewLocator.getLocatorValue());
														if (TouchTestDriver.getInstance().isTouchTestWeb()) {
															builder.setSource("mobile-web");
														}
														TTRecorder.addAction(builder.build());
														selectLocator = null;
														return;
													}
													
													// A tap on a "Done" button right after a webSelect
													// is dropped, because it only completes that select.
													TTRecordedAction lastRecordedAction = TTRecorder.getLastRecordedAction(); 
													if ((lastRecordedAction != null) &&
														(lastRecordedAction.getAction().equalsIgnoreCase("webSelect")) &&
														(completedHitViewLocator.getLocatorValue().equalsIgnoreCase("text=Done"))) {
														TTLog.debug("Rejecting a tap on \"Done\" button as it counts as webSelect completion.");
														TTRecorder.setDidRecordAnAction(false);
														return;
													}
														
													// Only the last tap of a sequence records. For a
													// double tap, the first task captured 1 but tapCount
													// is 2 by the time it runs, so it is dropped; the
													// second task captured 2 and records a tap with a
													// count of 2.
													if (tapCountAtSchedule == tapCount) {
														TTLog.logInfo("TJ recording the raw offset of the tap is ("
																+ rawOffset.x + ", " + rawOffset.y + ").");
														// Clamps completedOffset into the view; rawOffset,
														// which the logs print, has already been zeroed by
														// reset.
														normalizeOffset(completedHitView, completedOffset);
														TTLog.logInfo("TJ recording the normalized tap is now ("
																+ rawOffset.x + ", " + rawOffset.y + ").");
														if ((!(completedHitView instanceof WebView))
																&& (!TouchTestDriver.getInstance().isTouchTestWeb())) {
															// Don't record single tap if it's on a NumberPicker
															if (!completedHitView.toString().contains("NumberPicker")) {
																// Pending typing is recorded first, so it comes
																// before the tap in the recording.
																if (TouchTestDriver.getInstance().isPendingType()) {
																	TTRecorder.recordPendingType();
																}
																// Closes the open step with a trailing ",0]".
																gestureJson += ",";
																gestureJson += 0;
																gestureJson += "]";
																TTLog.debug("[TTM] Recording "
																		+ (tapCountAtSchedule == 2 ? "double" : "single")
																		+ " tap on " + completedHitViewLocator.getLocatorValue()
																		+ " as multiple tap has been detected : " + tapCount);
																String jsonPrecision = "[" + precisionDigits + "," + gestureJson + "]";
																TTRecorder.recordTapWithOptions(completedHitView,
																		completedHitViewLocator,
																		completedOffset, jsonPrecision,
																		duration / 1000.0f, tapCountAtSchedule);
																// Emptied so the next gesture starts a fresh text.
																gestureJson = "";
															}
														} else {
															// Web path: the options carry the duration in
															// seconds, the web offset, the tap count and a
															// single touch.
															if (TouchTestDriver.getInstance().isPendingType()) {
																TTRecorder.recordPendingType();
															}
															Map options = new HashMap();
															options.put("duration", String.valueOf(duration / 1000.0f));
															options.put("tapOffset", finalWebOffset.x + "," + finalWebOffset.y);
															options.put("tapCount", String.valueOf(tapCountAtSchedule));
															options.put("touchCount", "1");

															TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
															builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "click"
																			: "webClick");

															// A tag name containing "select" is remembered, so
															// the next tap becomes the option choice.
															String elementType = completedHitViewLocator.getValueFor(LocatorStrategy.TAGNAME);
															if ((elementType != null) && (elementType.toLowerCase().contains("select"))) {
																selectLocator = completedHitViewLocator;
																TTRecorder.setDidRecordAnAction(false);
															}
															
															String jsonPrecision = "[" + precisionDigits + "," + gestureJson + "]";
															
															builder.setPrecision(jsonPrecision);
															builder.setLocator(completedHitViewLocator.toJsonString()).setOptions(options);
															
															// While a date input is being tracked, the click
															// itself is not added.
															if (dateLocator == null) {
																TTRecorder.addAction(builder.build());
															}

															String webTag = completedHitViewLocator.getDescription();
															// On KitKat and later, a date-like input starts
															// tracking: its type, locator and element are kept
															// and its current value is read as the baseline.
															if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && 
																(("date".equalsIgnoreCase(webTag)) || 
																("week".equalsIgnoreCase(webTag)) || 
																("time".equalsIgnoreCase(webTag)) || 
																("month".equalsIgnoreCase(webTag)) || 
																("datetime-local".equalsIgnoreCase(webTag)))) {
																dateInputType = webTag;
																dateLocator = completedHitViewLocator;
																dateElement = (TTNativeWebViewElement) TTNativeElement.elementWithView((WebView)completedHitView, true);
																try {
																	dateValue = dateElement.getInputValue(dateLocator.getLocatorValue());
																} catch (Exception e) {
																	TTLog.debug("webSelectDate: Unable to get current date value for locator "
																					+ dateLocator.getLocatorValue() + "\n" + e);
																}
																TTRecorder.setDidRecordAnAction(false);
															}

															// Checked on every web tap while tracking; a changed
															// value schedules the recording of the navigation
															// one double-tap timeout later, and the new value
															// becomes the baseline.
															if (dateLocator != null) {
																try {
																	String currentDateValue = dateElement.getInputValue(dateLocator.getLocatorValue());
																	if (!currentDateValue.equals(dateValue)) {
																		final String finalDateInputType = dateInputType;
																		final String finalCurrentDateValue = currentDateValue;
																		dateValue = currentDateValue;
																		scheduler.schedule(
																			new Runnable(){
																				@Override
																				public void run() {
																					// Only month inputs are handled; the value is split
																					// on "-", with the year first and the month second,
																					// so "<year>-05" gives 5.
																					if ((finalDateInputType.equals("month-inner-focused")) || 
																						(finalDateInputType.equals("month"))) {
																						int selectedMonth = Integer.valueOf(finalCurrentDateValue.split("-")[1]).intValue();
																						TTLog.debug("Selected month = " + selectedMonth + ", currentMonth = " + TTRecorder.currentMonth);
																						// Adds one month-previous press for each month of
																						// difference and then an OK click: with currentMonth
																						// 7 and 5 selected, two presses are recorded and
																						// currentMonth becomes 5.
																						if (selectedMonth < TTRecorder.currentMonth) {
																							TTLog.debug("Pressing left arrow as selected month is " + (TTRecorder.currentMonth - selectedMonth) + " month(s) less than is currently selected.");
																							for (int i = 0; i < TTRecorder.currentMonth - selectedMonth; i++) {
																								Map mapOptions = new HashMap();
																								mapOptions.put("offset", String.valueOf(0) + "," + String.valueOf(0));
																								mapOptions.put("tapCount", "1");

																								TTRecordedActionBuilder inputBuilder = new TTRecordedActionBuilder();
																								String action =  TouchTestDriver.getInstance().isTouchTestWeb() ? "press" : "webPress";
																								inputBuilder.setAction(action);
																								inputBuilder.setLocator(Locator.fromRawValue("id=month-previous").toJsonString());
																								inputBuilder.setInput(ConvertedKey.KEY_LEFT);
																								inputBuilder.setOptions(mapOptions);
																								inputBuilder.setRecordWithTimeDelay(false);
																								TTRecorder.addAction(inputBuilder.build(), false);
																						
																								if (TouchTestDriver.getInstance().isTouchTestWeb()) {
																									TTRecorder.initiateRecord();
																								}
																							}
																				
																							// Net effect: currentMonth is set to selectedMonth.
																							TTRecorder.currentMonth -= (TTRecorder.currentMonth - selectedMonth);
																			
																							Map mapOptionsOk = new HashMap();
																							mapOptionsOk.put("offset", String.valueOf(0) + "," + String.valueOf(0));
																							mapOptionsOk.put("tapCount", "1");

																							TTRecordedActionBuilder clickButtonOkBuilder = new TTRecordedActionBuilder();
																							String actionOk =  TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : TTAppAction.HYBRID_WEB_CLICK.toString();
																							clickButtonOkBuilder.setAction(actionOk);
																							clickButtonOkBuilder.setLocator(Locator.fromRawValue("id=button1").toJsonString());
																							clickButtonOkBuilder.setRecordWithTimeDelay(false);
																							TTRecorder.addAction(clickButtonOkBuilder.build(), false);

																							if (TouchTestDriver.getInstance().isTouchTestWeb()) {
																								TTRecorder.initiateRecord();
																							}
																						} else if (selectedMonth > TTRecorder.currentMonth){
																							TTLog.debug("Pressing right arrow as selected month is " + (selectedMonth - TTRecorder.currentMonth) + " month(s) more than is currently selected.");
																							for (int i = 0; i <selectedMonth - TTRecorder.currentMonth; i++) {
																								Map mapOptions = new HashMap();
																								mapOptions.put("offset", String.valueOf(0) + "," + String.valueOf(0));
																								mapOptions.put("tapCount", "1");

																								TTRecordedActionBuilder inputBuilder = new TTRecordedActionBuilder();
																								String action =  TouchTestDriver.getInstance().isTouchTestWeb() ? "press" : "webPress";
																								inputBuilder.setAction(action);
																								inputBuilder.setLocator(Locator.fromRawValue("id=month-next").toJsonString());
																								inputBuilder.setInput(ConvertedKey.KEY_RIGHT);
																								inputBuilder.setOptions(mapOptions);
																								inputBuilder.setRecordWithTimeDelay(false);
																								TTRecorder.addAction(inputBuilder.build(), false);
																							
																								if (TouchTestDriver.getInstance().isTouchTestWeb()) {
																									TTRecorder.initiateRecord();
																								}
																							}
																							TTRecorder.currentMonth += (selectedMonth - TTRecorder.currentMonth);
																						} else {
																							TTLog.debug("None of the arrows will be pressed since the selected month equals is currently selected.");
																						}

																						// In the app, the value is also set directly: a
																						// month part of 5 becomes 6, is padded to "06", and
																						// "<year>-06" is recorded as a webSetValue on the
																						// input.
																						if (!TouchTestDriver.getInstance().isTouchTestWeb()) {
																							selectedMonth += 1;
																			
																							String paddedMonth = selectedMonth < 10 ? "0" + String.valueOf(selectedMonth) : String.valueOf(selectedMonth);
																			
																							int year = Integer.valueOf(finalCurrentDateValue.split("-")[0]).intValue();
																			
																							String action = "webSetValue";
																							String inputDateValue = String.valueOf(year) + "-" + paddedMonth;

																							Map options = new HashMap();
																							options.put("offset", "0,0");
																							options.put("tapCount", "1");

																							TTRecordedActionBuilder inputBuilder = new TTRecordedActionBuilder();
																							inputBuilder.setAction(action);
																							inputBuilder.setLocator(completedHitViewLocator.toJsonString());
																							inputBuilder.setInput(inputDateValue);
																							inputBuilder.setOptions(options);
																							inputBuilder.setRecordWithTimeDelay(false);
																							TTRecorder.addAction(inputBuilder.build(), false);
																						}
																					}
																				}
																			}
																			, doubleTapTimeout, TimeUnit.MILLISECONDS
																		);
																	}
																} catch (Exception e) {
																	TTLog.debug("Unable to get current date value for locator "
																								+ dateLocator.getLocatorValue() + "\n" + e);
																}
															}
														}
													} else {
														TTLog.debug("[TTM] Dropping tap on " + completedHitViewLocator + " as multiple tap has been detected : " + tapCount);
													}
												}
											}, doubleTapTimeout, TimeUnit.MILLISECONDS);
									} catch (InterruptedException e) {
										TTLog.debug("TJ error " + e);
									} finally {
										// Runs right after scheduling, which is why the scheduled
										// task works only on the copies taken above.
										reset();
									}
								} else {
									// For a pan, the up is kept as the last touch and a copy is
									// taken for the task.
									this.currentTouches.add(currentTouch);
									this.panTouches.clear();
									this.panTouches.addAll(this.currentTouches);
									try {
										TTLog.debug("TJ detected pan");
										this.gestureRecorded = true;
										// Waits for the locator as the tap path does.
										this.hitViewLatch.await();
										final View finalHitView = hitView;
										final Locator finalLocator = hitViewLocator;
										final float finalXRawOffset = rawOffset.x;
										final float finalYRawOffset = rawOffset.y;
										final float finalXWebOffset = webOffset.x;
										final float finalYWebOffset = webOffset.y;
										final float finalDuration = motionEvent.getEventTime() - motionEvent.getDownTime();
										final LinkedList<MultiTouchEvent> finalPanTouches = new LinkedList<MultiTouchEvent>(panTouches);
										final MultiTouchEvent finalFirstTouch = firstTouch;
										final PointF finalTapOffset = new PointF(tapOffset.x, tapOffset.y);
										TTLog.debug("TJ recording pan at "
												+ finalXRawOffset
												+ ", "
												+ finalYRawOffset);
										// Runs right away but on the scheduler thread, after the
										// tap tasks already due. finalPanTouches is this pan's own
										// copy, because reset() in the finally clears currentTouches
										// and the next pan refills panTouches.
										scheduler
												.execute(new Runnable() {
													@Override
													public void run() {
														Iterator<MultiTouchEvent> iterator = finalPanTouches
																.iterator();
														MultiTouchEvent multiTouchEvent = iterator
																.next();
														StringBuilder panBuilder = new StringBuilder();
														panBuilder.append("[");
														while (iterator
																.hasNext()) {
															MultiTouchEvent multiTouchEventNext = iterator
																	.next();
															float xDelta = multiTouchEventNext
																	.getActionPointer().x
																	- multiTouchEvent
																			.getActionPointer().x;
															float yDelta = multiTouchEventNext
																	.getActionPointer().y
																	- multiTouchEvent
																			.getActionPointer().y;

															if ((finalHitView instanceof WebView)) {
																final TTAbstractScreenShot.TTResultHolder holder = new TTAbstractScreenShot.TTResultHolder();
																holder.floatValue = 1.0F;
																try {
																	TouchTestHelper
																			.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					holder.floatValue = (int) ((WebView) finalHitView).getScale();
																				}
																			});
																} catch (Exception e) {
																}
																xDelta /= holder.floatValue;
																yDelta /= holder.floatValue;
															}

															float timeDelta = (multiTouchEventNext
																	.getTimestamp() - multiTouchEvent
																	.getTimestamp()) / 1000.0F;
			
															panBuilder.append("[[");
															panBuilder
																	.append(xDelta);
															panBuilder
																	.append(",");
															panBuilder
																	.append(yDelta);
															panBuilder
																	.append("],");
															panBuilder
																	.append("[0.0,0.0],"
																			+ timeDelta
																			+ "]");
															if (iterator
																	.hasNext()) {
																panBuilder
																		.append(",");
															}
															multiTouchEvent = multiTouchEventNext;
														}
														panBuilder
																.append("]");

														// Cancellation is checked again when the task runs,
														// and a pending select swallows the pan.
														if (!isCancelled){
															if (selectLocator != null) {
																return;
															} else if ((finalHitView instanceof WebView)
																&& (finalLocator != null)) {
																TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
																
																builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "pan"
                                                                        : "webPan");
														
																builder.setLocator(finalLocator.toJsonString());
																builder.setPrecision("["
																		+ precisionDigits
																		+ "," + gestureJson + "]" + "]");
																builder.setOffset(finalXWebOffset
																		+ ","
																		+ finalYWebOffset);
																TTRecorder.addAction(builder.build());
															} else if (!TTClassHelper.isNumberPicker(finalHitView)) {
																try {
																	Thread.sleep(600);
																} catch (InterruptedException ex) {
																}
																if (!isCancelled) {
																	gestureJson += ",";
																	gestureJson +=0;
																	gestureJson += "]";
																	// A pan that continues a tap sequence is recorded as
																	// a tap-pan.
																	if (isMultipleTap) {
																		String jsonPrecision = "[" + precisionDigits + "," + gestureJson + "]";

																		TTRecorder.recordTapPanWithOptions(finalHitView, finalLocator,
																				finalXRawOffset, finalYRawOffset, jsonPrecision);
																	} else {
																		// Compares the squared start-to-end distance with
																		// the squared slop: with touchSlop 8 (64), a move of
																		// (5,6) gives 61 and is recorded as a tap, while
																		// (6,6) gives 72 and is recorded as a pan.
																		int xDistance = (int) (finalFirstTouch.getActionPointer().x
																				- currentTouch.getActionPointer().x);
																		int yDistance = (int) (finalFirstTouch.getActionPointer().y
																				- currentTouch.getActionPointer().y);

																		if (xDistance * xDistance + yDistance * yDistance > (touchSlop * touchSlop)) {
																			String jsonPrecision = "[" + precisionDigits + "," + gestureJson + "]";

																			TTRecorder.recordPanWithOptions(finalHitView, finalLocator,
                                                                                    finalXRawOffset, finalYRawOffset, jsonPrecision);
																		} else {
																			String jsonPrecision = "[" + precisionDigits + "," + gestureJson + "]";
																			
																			TTRecorder.recordTapWithOptions(finalHitView, finalLocator,
																					finalTapOffset, jsonPrecision, finalDuration / 1000.0f, 1);
																		}
																	}
																	gestureJson = "";
																	gestureRecorded = true;
																}
															}
														}
													}
												});
									} catch (InterruptedException e) {
										TTLog.debug("TJ error " + e);
									} finally {
										reset();
									}
								}
							} else {
								TTLog.debug("TJ Unable to record, empty journey");
								reset();
							}
						}
						// The copy is kept so the next down's isTapSequence call can measure the
						// time since this up.
						if (lastUpEvent != null) {
							lastUpEvent.recycle();
						}
						lastUpEvent = MotionEvent.obtain(motionEvent);
						// Reached with a hit view only when the branches above did not reset, in
						// practice multi-touch gestures or ups while not recording; it records
						// pointer-up steps.
						if (hitView != null) {
							normalizeTouch(motionEvent, currentTouch);
							String strength = "";
							for (int i = 0; i < currentTouch.getPointerCount(); ++i) {
								strength += (i > 0 ? "," : "");
								// The lifting pointer is written as "[0,0,3]", and every other
								// pointer as its movement since the previous touch with flag 1.
								if (i == currentTouch.actionIndex) {
									TTLog.debug("MT: Pointer " + i
											+ " went up at "
											+ currentTouch.getActionPointer());
									strength += "[0,0,3]";
								} else {
									MotionEvent.PointerCoords pointerCoordsPrevious = previousTouch
											.getPointer(i).coords;
									MotionEvent.PointerCoords pointerCoords = subtractCoords(
											currentTouch.getPointer(i).coords,
											pointerCoordsPrevious);
									strength += ("[" + pointerCoords.x + ","
											+ pointerCoords.y + "," + 1 + "]");
								}
							}
							this.gestureJson = (this.gestureJson
									+ ","
									+ ((currentTouch.timestamp - this.previousTouch.timestamp) / 1000.0)
									+ "],[" + strength);
							TTLog.log("MT: Pointer " + currentTouch.actionIndex
									+ " went up at "
									+ currentTouch.getActionPointer());
							// The final finger lifting reports a pointer count of 1; if nothing
							// was recorded yet, the gesture is closed with ",0]" and recorded as
							// multi-touch.
							if ((!this.gestureRecorded)
									&& (currentTouch.getPointerCount() == 1)) {
								gestureJson += ",";
								gestureJson += 0;
								gestureJson += "]";
								TTLog.log("MT: ============Multi-touch End============");
								recordMultiTouch(this.hitView,
										this.hitViewLocator, this.lastCoords,
										this.gestureJson);
								reset();
							}
						}
					}
				} else if (currentTouch.getAction() == MultiTouchEvent.ACTION_MOVE && this.hitView != null) {
					// Each move is kept, so currentTouches' size on the up decides tap or pan.
					this.currentTouches.add(currentTouch);
					if (currentTouch.getPointerCount() > 1) {
						this.hasMultiTouch = true;
					}
					normalizeTouch(motionEvent, currentTouch);
					String strength = "";
					for (int i = 0; i < currentTouch.getPointerCount(); ++i) {
						TTLog.debug("MT: Pointer " + i + " moved to "
								+ currentTouch.getPointer(i));
						strength += (i > 0 ? "," : "");
						MotionEvent.PointerCoords pointerCoords = currentTouch
								.getPointer(i).coords;
						// Pointers that already existed in the previous touch are measured against
						// their own earlier position with flag 1; newer ones are measured against
						// the previous touch's last pointer with flag 0.
						if (i < this.previousTouch.getPointerCount()) {
							MotionEvent.PointerCoords pointerCoordsPrevious = previousTouch
									.getPointer(i).coords;
							pointerCoords = subtractCoords(pointerCoords,
									pointerCoordsPrevious);
							strength += ("[" + pointerCoords.x + ","
									+ pointerCoords.y + "," + 1 + "]");
						} else {
							MotionEvent.PointerCoords lastPointerCoords = this.previousTouch
									.getLastPointer().coords;
							pointerCoords = subtractCoords(pointerCoords,
									lastPointerCoords);
							strength += ("[" + pointerCoords.x + ","
									+ pointerCoords.y + "," + 0 + "]");
						}
					}
					this.gestureJson = (this.gestureJson + ","
							+ ((currentTouch.timestamp - this.previousTouch.timestamp) / 1000.0)
							+ "],[" + strength);
				} else if (currentTouch.getAction() == MultiTouchEvent.ACTION_CANCEL) {
					// A cancel drops the gesture's view and touches; gestureJson remains until a
					// new first tap or a recording rewrites it.
					TTLog.debug("TJ cancelled");
					reset();
				}
			}
			this.previousTouch = currentTouch;
		}
	}

	/**
	 * Runs on the calling thread and needs hitView to be a WebView. rawOffset is divided by the
	 * page scale before the page script is asked what lies at that point: raw (300,150) at scale
	 * 1.5 becomes (200,100), and an element reported at (180,90) gives a webOffset of (20,10). An
	 * empty or unparsable answer returns null.
	 */
	private Locator resolveWebLocator() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// An unsupported WebView yields a locator that carries the message itself, so the
			// recorded action shows it.
			if (!isWebViewSupported()) {
				return Locator
						.fromRawValue(LOLLIPOP_WEBVIEW_UNSUPPORTED_MESSAGE);
			}
		}
		boolean ttInitialized = Boolean.valueOf(
				TTAUTJavaScriptEvaluator.getInstance().getValue((WebView) this.hitView,
						"window.ttr_initialized")).booleanValue();
		// The helper scripts are injected when the page has not flagged itself as initialized, so
		// that inspectWithPoint exists before it is called.
		if (!ttInitialized) {
			TTWebViewClientWrapperUtilities.loadScripts((WebView) this.hitView,
					true);
		}

		float scale = ((WebView)this.hitView).getScale();
		float xRaw = this.rawOffset.x;
		float yRaw = this.rawOffset.y;
		float xUntransformed = xRaw / scale;
		float yUntransformed = yRaw / scale;
		Locator locator = null;
		String locatorJSON = TTAUTJavaScriptEvaluator.getInstance().execute((WebView) this.hitView,
				"javascript:window.TouchTestLocator.inspectWithPoint(" + xUntransformed
						+ ", " + yUntransformed + ");");
		if ((locatorJSON != null) && (locatorJSON.length() > 0)) {
			try {
				JSONObject jObject = new JSONObject(new JSONTokener(locatorJSON));
				int x = jObject.getInt("x");
				int y = jObject.getInt("y");
				this.webOffset.x = ((int) xUntransformed - x);
				this.webOffset.y = ((int) yUntransformed - y);
				JSONObject locatorJSONObject = jObject.getJSONObject("locators");
				locator = Locator.parseLocator(locatorJSONObject.toString());
				locator.setDescription(jObject.getString("type"));
				TTLog.log("webTap on locator: " + locator
						+ ", elementType: " + locator.getDescription());
			} catch (JSONException je) {
				TTLog.log("Unable to record webview ("
								+ xUntransformed + "," + yUntransformed + "/"
								+ locatorJSON + ")", je);
			}
		}
		return locator;
	}

	/**
	 * Reads the major version of the system WebView package: the version name is cut at the first
	 * space and then at the first dot, and a major part of at least 40 counts as supported. A
	 * missing package gives false, and the result is cached once the check completes.
	 */
	private boolean isWebViewSupported() {
		if (!this.isWebViewVersionChecked) {
			PackageManager pm = TTActivityManager.getInstance()
					.getCurrentActivity().getActivity().getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(
						"com.google.android.webview",
						PackageManager.GET_ACTIVITIES);
				String versionStr = info.versionName;
				if (versionStr.contains(" ")) {
					versionStr = versionStr.substring(0,
							versionStr.indexOf(" "));
					if (!versionStr.contains(".")) {
						this.isWebViewVersionOk = (Integer.parseInt(versionStr) >= 40);
					}
				}
				if (versionStr.contains(".")) {
					versionStr = versionStr.substring(0,
							versionStr.indexOf("."));
					this.isWebViewVersionOk = (Integer.parseInt(versionStr) >= 40);
				}
			} catch (PackageManager.NameNotFoundException e) {
				this.isWebViewVersionOk = false;
			}
			this.isWebViewVersionChecked = true;
		}
		return this.isWebViewVersionOk;
	}

	/**
	 * Clears only the per-gesture view, locator, touches and rawOffset; gestureJson, tapCount, the
	 * latch, previousTouch and the web select and date state are kept.
	 */
	private void reset() {
		TTLog.debug("TJ completed");
		this.hitView = null;
		this.hitViewLocator = null;
		this.currentTouches.clear();
		this.rawOffset.x = 0.0F;
		this.rawOffset.y = 0.0F;
	}

	/**
	 * Only cancels when the cancelling view is the current hit view, or the view of the tap whose
	 * recording is still pending (the hit view is cleared when the tap ends). The flag is read by
	 * the scheduled tap and pan tasks and cleared on the next down.
	 */
	public void cancelRecording(View cancelling) {
		if ((TTRecorder.isRecording()) && (this.hitView == cancelling || this.pendingTapView == cancelling)) {
			TTLog.debug("TJ recording cancelled on " + cancelling);
			this.isCancelled = true;
		}
	}

	/**
	 * Cancels unconditionally, whichever view is involved, so the pending tap or pan task records
	 * nothing.
	 */
	public void invalidatePrecisionRecording() {
		TTLog.debug("TJ recording cancelled");
		this.isCancelled = true;
	}

	/**
	 * Moves each axis that falls outside [0, size] to the middle of the view: with a width of 200,
	 * x = -5 becomes 100. The halving is integer division, so a width of 201 also gives 100.
	 */
	private void normalizeOffset(View hitView, PointF offset) {
		if (hitView == null) {
			TTLog.logInfo("Was not able to normalize the coordinates since the view was null.");
		} else {
			if ((offset.x < 0.0F) || (offset.x > hitView.getWidth())) {
				TTLog.debug("Raw coordinates offset x is outside of the view it's located in: "
					+ offset.x);
				offset.x = (hitView.getWidth() / 2);
				TTLog.debug("Coordinate x changed to " + offset.x);
			}

			if ((offset.y < 0.0F) || (offset.y > hitView.getHeight())) {
				TTLog.debug("Raw coordinates offset y is outside of the view it's located in: "
					+ offset.y);
				offset.y = (hitView.getHeight() / 2);
				TTLog.debug("Coordinate y changed to " + offset.y);
			}
		}
	}

	/**
	 * Always returns exactly one event. Its pointers keep the event's view-relative x and y, each
	 * carries the masked action, and coords stays null until normalizeTouch or setCoords fills it.
	 */
	public static List<MultiTouchEvent> toMultiTouchEvents(MotionEvent motionEvent) {
		List<MultiTouchEvent> result = new ArrayList<>();
		int pointerCount = motionEvent.getPointerCount();
		TTLog.log("getMultiTouchEvents motionEvent: " + motionEvent);
		List<TouchPointer> pointers = new ArrayList<>();
		for (int i = 0; i < pointerCount; ++i) {
			pointers.add(new TouchPointer(motionEvent.getPointerId(i), motionEvent
					.getActionMasked(), motionEvent.getX(i), motionEvent
					.getY(i)));
		}
		MultiTouchEvent event = new MultiTouchEvent(pointers, motionEvent
				.getActionMasked(), motionEvent.getActionIndex(), motionEvent
				.getEventTime());
		TTLog.log("getMultiTouchEvents multiTouchEvent: " + event);
		result.add(event);
		return result;
	}

	private MotionEvent.PointerCoords zeroCoords() {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = 0.0f;
		coords.y = 0.0f;
		return coords;
	}

	/**
	 * Subtracts the view's location in its window from the event's raw screen coordinates.
	 */
	private MotionEvent.PointerCoords coordsInView(View view, MotionEvent event) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		final int[] windowLocation = new int[2];
		view.getLocationInWindow(windowLocation);
		coords.x = event.getRawX() - windowLocation[0];
		coords.y = event.getRawY() - windowLocation[1];
		return coords;
	}

	/**
	 * Reads the pointer's original x and y rather than coords, so normalizing the same touch twice
	 * gives the same result.
	 */
	private MotionEvent.PointerCoords coordsRelativeTo(Point point,
			MultiTouchEvent event, int pointer) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = (event.getPointer(pointer).x - point.x);
		coords.y = (event.getPointer(pointer).y - point.y);
		return coords;
	}

	private MotionEvent.PointerCoords subtractCoords(
			MotionEvent.PointerCoords pointerCoords1,
			MotionEvent.PointerCoords pointerCoords2) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = (pointerCoords1.x - pointerCoords2.x);
		coords.y = (pointerCoords1.y - pointerCoords2.y);
		return coords;
	}

	/**
	 * Requires hitViewLocation to have been set by a recorded down; it overwrites each pointer's
	 * coords.
	 */
	private void normalizeTouch(MotionEvent motionEvent, MultiTouchEvent touch) {
		for (int i = 0; i < touch.getPointerCount(); i++) {
			touch.getPointer(i).setCoords(coordsRelativeTo(this.hitViewLocation, touch, i));
		}
	}

	/**
	 * Adds a multi-touch action only while recording, with a locator and a non-WebView target;
	 * gestureJson and hasMultiTouch are cleared in every case.
	 */
	private void recordMultiTouch(View hitView, Locator locator,
			MotionEvent.PointerCoords startingPosition, String json) {
		String jsonPrecision = "[" + precisionDigits + "," + json + "]";
		TTLog.log("Record multi-touch, jsonPrecision: " + jsonPrecision);
		if ((TTRecorder.isRecording()) && (locator != null) && !(hitView instanceof WebView)) {
			TTRecorder.addRecordedAction(hitView, new TTRecordedActionBuilder()
							.setAction(TTAppAction.MULTI_TOUCH.toString())
							.setLocator(locator.toJsonString())
							.setPrecision(jsonPrecision)
							.setOffset(startingPosition.x + ","+ startingPosition.y).build());
		}
		this.gestureJson = "";
		this.hasMultiTouch = false;
	}

	/**
	 * A WebView is resolved inline on the calling thread and the latch is released here; any other
	 * view is resolved on hitViewExecutor, whose task releases the latch.
	 */
	private void resolveHitView(final View decorView) {
		if ((this.hitView instanceof WebView)) {
			// For the first WebView hit, a select-web-view action is recorded only when the search
			// (waiting up to 5000 ms) finds more than one WebView.
			if (this.lastWebView == null) {
				Locator hitViewLocator = TTRecorder.getAllLocator(decorView, this.hitView, true, null, false);
				try {
					if (TTAutomationTaskHandler.findWebViewWithWaitInList(
									"kindof=android.webkit.WebView", 5000, false).size() > 1) {
						TTRecorder.recordSelectWebView(hitViewLocator);
					}
				} catch (Exception exp) {
					TTLog.log("Finding a web view failed with error: " + exp.getMessage());
				}
			} else if (this.hitView != this.lastWebView) {
			
				// A different WebView than last time is selected explicitly before the locator
				// inside it is resolved.
				TTRecorder.recordSelectWebView(TTRecorder.getAllLocator(
						decorView, this.hitView, true, null, false));
			}
			this.hitViewLocator = resolveWebLocator();
			this.hitViewLatch.countDown();
			this.lastWebView = (WebView) this.hitView;
		} else {
			TTLog.debug("Obtaining hit view locator using decorView: " + decorView);
			hitViewExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
					// Reads hitView and writes hitViewLocator through the fields when the task
					// runs, not when it was queued.
					hitViewLocator = TTRecorder.getAllLocator(decorView, hitView, true, null,false);
					if (hitViewLocator != null) {
						if (hitView instanceof WebView) {
							hitViewLocator = resolveWebLocator();
						} else {
							TTRecorder.setDidRecordAnAction(false);
						}
					} else {
						TTLog.debug("TJ Unable to record, hitView invalid at "
								+ rawOffset.x + ", " + rawOffset.y);
						if (selectLocator != null) {
							selectLocator = null;
						}
					}
					} finally {
						// Counted down in every case, so the up handler never waits forever on
						// this task.
						hitViewLatch.countDown();
					}
				}
			});
		}
	}
	
	/**
	 * Same pointer list and action normalization as MultiTouchEvent, adding pointer-id lookup and
	 * a settable timestamp; a cancel maps to MultiTouchEvent's cancel code.
	 */
	public static class MultiTouchEventSnapshot {

		public static final int ACTION_UP = 3;
		public static final int ACTION_DOWN = 0;
		public static final int ACTION_MOVE = 1;
		public static final int ACTION_OTHER = 2;
		List<TouchPointer> pointers;
		int action;
		int actionIndex;
		long timestamp;

		public MultiTouchEventSnapshot(List<TouchPointer> pointers, int action,
				int actionIndex, long timestamp) {
			this.pointers = pointers;
			// Down and pointer-down variants collapse into one down code and up variants into one
			// up code; actions not listed keep their raw value.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case (MotionEvent.ACTION_POINTER_DOWN | 0x00000100):
			case (MotionEvent.ACTION_POINTER_DOWN | 0x00000200):
				this.action = ACTION_DOWN;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case (MotionEvent.ACTION_POINTER_UP | 0x00000100):
			case (MotionEvent.ACTION_POINTER_UP | 0x00000200):
				this.action = ACTION_UP;
				break;
			case MotionEvent.ACTION_MOVE:
				this.action = ACTION_MOVE;
				break;
			case MotionEvent.ACTION_CANCEL:
				this.action = MultiTouchEvent.ACTION_CANCEL;
				break;
			default:
				this.action = action;
				break;
			}
			this.actionIndex = actionIndex;
			this.timestamp = timestamp;
		}

		public int getPointerCount() {
			return pointers.size();
		}

		/**
		 * Ids come back in list order, which need not match id order.
		 */
		public int[] getPointerIds() {
			int[] result = new int[pointers.size()];
			for (int i = 0; i < result.length; ++i) {
				result[i] = pointers.get(i).pointerId;
			}
			return result;
		}

		public int getAction() {
			return this.action;
		}

		public int getActionIndex() {
			return this.actionIndex;
		}

		public TouchPointer getActionPointer() {
			return this.pointers.get(this.actionIndex);
		}

		public TouchPointer getPointer(int index) {
			return this.pointers.get(index);
		}

		public TouchPointer getLastPointer() {
			return this.pointers.get(this.pointers.size() - 1);
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		public void setTimestamp(long eventTime) {
			this.timestamp = eventTime;
		}

		/**
		 * Returns null when no pointer has the id.
		 */
		public TouchPointer findPointerById(int pointerId) {
			for (TouchPointer pointer : pointers) {
				if (pointer.pointerId == pointerId) {
					return pointer;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return "MultiTouchEvent [" + pointers + ", action=" + action
					+ ", actionIndex=" + actionIndex + ", timestamp="
					+ timestamp + "]";
		}
	}

	/**
	 * Touch as processMotionEvent sees it: pointers in event order, an action turned into the
	 * local codes, and the index of the pointer that caused the action.
	 */
	public static class MultiTouchEvent {

		public static final int ACTION_DOWN = 0;
		public static final int ACTION_MOVE = 1;
		public static final int ACTION_OTHER = 2;
		public static final int ACTION_UP = 3;
		public static final int ACTION_CANCEL = 4;

		List<TouchPointer> pointers;
		int action;
		int actionIndex;
		long timestamp;

		public MultiTouchEvent(List<TouchPointer> pointers, int action,
				int actionIndex, long timestamp) {
			this.pointers = pointers;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case (MotionEvent.ACTION_POINTER_DOWN | 0x00000100):
			case (MotionEvent.ACTION_POINTER_DOWN | 0x00000200):
				this.action = ACTION_DOWN;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case (MotionEvent.ACTION_POINTER_UP | 0x00000100):
			case (MotionEvent.ACTION_POINTER_UP | 0x00000200):
				this.action = ACTION_UP;
				break;
			case MotionEvent.ACTION_MOVE:
				this.action = ACTION_MOVE;
				break;
			case MotionEvent.ACTION_CANCEL:
				this.action = ACTION_CANCEL;
				break;
			default:
				this.action = action;
				break;
			}
			this.actionIndex = actionIndex;
			this.timestamp = timestamp;
		}

		public int getPointerCount() {
			return pointers.size();
		}

		public TouchPointer getPointer(int index) {
			return this.pointers.get(index);
		}

		/**
		 * Always returns 0 to count-1, one entry per pointer.
		 */
		public int[] getPointerIndices() {
			int[] result = new int[pointers.size()];
			for (int i = 0; i < result.length; ++i) {
				result[i] = i;
			}
			return result;
		}

		public int getAction() {
			return this.action;
		}

		/**
		 * Pointer that went down or up for this event, chosen by actionIndex.
		 */
		public TouchPointer getActionPointer() {
			return this.pointers.get(this.actionIndex);
		}

		public TouchPointer getLastPointer() {
			return this.pointers.get(this.pointers.size() - 1);
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		@Override
		public String toString() {
			return "MultiTouchEvent [" + pointers + ", action=" + action
					+ ", actionIndex=" + actionIndex + ", timestamp="
					+ timestamp + "]";
		}
	}
	
	/**
	 * Keeps the pointer's original x and y from the event; coords holds the normalized position
	 * used in gesture steps and is filled by normalization.
	 */
	public static class TouchPointer {
		int pointerId;
		int action;
		public float x;
		public float y;
		MotionEvent.PointerCoords coords;

		public TouchPointer(int pointerId, int action, float x, float y) {
			this.pointerId = pointerId;
			this.action = action;
			this.x = x;
			this.y = y;
		}

		public int getAction() {
			return action;
		}

		public int getPointerId() {
			return this.pointerId;
		}

		public void setPointerId(int pointerId) {
			this.pointerId = pointerId;
		}

		/**
		 * Creates coords on first use and then updates it in place.
		 */
		public void setPosition(float x, float y) {
			if (this.coords == null) {
				coords = new MotionEvent.PointerCoords();
			}
			this.coords.x = x;
			this.coords.y = y;
		}

		public void setCoords(MotionEvent.PointerCoords coords) {
			this.coords = coords;
		}

		@Override
		public String toString() {
			// Prints the original x and y, not the normalized coords.
			return "[" + pointerId + ": x=" + x + ", y=" + y + "]";
		}
	}
}
