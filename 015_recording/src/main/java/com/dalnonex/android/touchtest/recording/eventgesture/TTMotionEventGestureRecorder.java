/*
 * Turns the touch events passed to onTouchEvent into recorded tap, multi-tap, web select and pan
 * actions. On a down it finds the view under the finger and its locators, either through page
 * script for a WebView or on a background executor, and a latch lets the matching up wait until
 * those locators exist. On the up, a gesture with fewer than six samples is a tap, recorded after
 * the double-tap timeout so that a following tap can supersede it. A longer gesture is a pan whose
 * per-step deltas are encoded and recorded at once. All of this state lives in fields of one
 * shared instance, and the cancelled flag lets callers keep out a gesture that is still waiting to
 * be recorded.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.locators.TTLocators;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.TTHitViewResolver;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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

public class TTMotionEventGestureRecorder
{
    /**
     * Set by cancelRecording or invalidatePrecisionRecording and cleared on each down. The tap and
     * pan tasks read it when they run, so a cancel that arrives before then keeps the gesture out
     * of the recording.
     */
    protected boolean cancelled;

    /**
     * Event time of the last event handled. A later call with the same time is dropped, even when
     * it is a different event that happens to share the timestamp.
     */
    private long lastEventTime = 0;

    /**
     * Single thread that runs the delayed tap tasks and the pan tasks one at a time. A pan task
     * sleeping for its 600 ms therefore also delays any tap task that falls due in the meantime.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Single worker for the event log lines, with at most 300 waiting tasks. Once the queue is
     * full, execute throws RejectedExecutionException under the default abort policy, and that
     * exception leaves onTouchEvent.
     */
    private static ThreadPoolExecutor eventExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(300));
    /**
     * Single worker that resolves non-web locators off the touch thread, with the same 300-task
     * bound and the same rejection behaviour.
     */
    private static ThreadPoolExecutor locatorExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(300));

    // System double tap timeout (ms)
    public final static int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    // square of maximum delta for double tap detection in px
    private final static double tapDistanceSquared = 100.0 * 100.0;
    // number of consecutive taps
    int tapCount = 1;

    /**
     * Copies made with MotionEvent.obtain, each recycled when it is replaced. isSameTap compares
     * the next down against them.
     */
    private MotionEvent lastDownEvent;
    private MotionEvent lastUpEvent;
    
    /**
     * Created eagerly. The constructor is private, so other classes reach it only through
     * getInstance, which also ensures viewRootImplClass is set before onTouchEvent runs.
     */
    private static TTMotionEventGestureRecorder instance = new TTMotionEventGestureRecorder();
    
    /**
     * Used to reject hits that resolve to the view root instead of an actual view.
     */
    private static Class<?> viewRootImplClass;
    
    /**
     * Looks the class up again on every call, then returns the single shared instance.
     */
    public static TTMotionEventGestureRecorder getInstance()
    {
        try
        {
            viewRootImplClass = Class.forName("android.view.ViewRootImpl");
        }
        catch (Exception ex)
        {
            TTLog.debug("Unable to discover ViewRootImpl");
            // No View is a String, so with this fallback the isAssignableFrom check in
            // onTouchEvent never excludes a hit.
            viewRootImplClass = String.class;
        }
        return instance;
    }
    
    private TTMotionEventGestureRecorder()
    {
        super();
    }

    // journey management
    private final LinkedList<TouchSample> journey = new LinkedList<TouchSample>();
    final LinkedList<TouchSample> panJourney = new LinkedList<TTMotionEventGestureRecorder.TouchSample>();
    final Point hitOffset = new Point();
    private final Point webOffset = new Point();

    View hitView;
    TTLocators hitViewLocator;
    CountDownLatch locatorLatch;
    TTLocators pendingSelectLocator;

    /**
     * A new down continues a multi-tap only when all three events exist, the gap from the last up
     * to this down is at most doubleTapTimeout, and the squared distance between the two downs is
     * under tapDistanceSquared. With a 300 ms timeout, an up at 1000 followed by a down at 1250
     * passes the time test; a down at 1400 fails it.
     */
    private boolean isSameTap(MotionEvent lastDown, MotionEvent lastUp, MotionEvent currentDown)
    {
        if (lastDown == null || lastUp == null || currentDown == null)
        {
            TTLog.debug("[TTM] Something is null");
            return false;
        }
        // counting the time between the up of the last tap and the down of the current tap
        if (currentDown.getEventTime() - lastUp.getEventTime() > doubleTapTimeout)
        {
            TTLog.debug("[TTM] Not in time");
            return false;
        }
        // counting the distance between down of last tap and one of the current tap
        double deltaX = (int) lastDown.getX() - (int) currentDown.getX();
        double deltaY = (int) lastDown.getY() - (int) currentDown.getY();
        double distanceSquared = (deltaX * deltaX) + (deltaY * deltaY);
        if (distanceSquared >= tapDistanceSquared)
        {
            TTLog.debug("[TTM] Not in offset : (" + deltaX + " * " + deltaX + " + " + deltaY + " * " + deltaY + " < "
                    + tapDistanceSquared + ")");
            return false;
        }
        return true;
    }

    /**
     * Runs on the thread that delivers the touch events and can block there, because an up waits
     * on locatorLatch until the down's locators are resolved. getAction includes pointer index
     * bits, so secondary-pointer downs and ups match none of the branches below and are ignored.
     */
    public void onTouchEvent(final View view, final MotionEvent event)
    {
        // Ignore repeated callbacks for the exact same event
        if (event.getEventTime() != lastEventTime)
        {
            lastEventTime = event.getEventTime();
        }
        else
        {
            return;
        }

        // A copy is needed because the log task reads the event later on another thread. That task
        // recycles the copy once it has logged it.
        final MotionEvent logEvent = MotionEvent.obtain(event);
        eventExecutor.execute(new Runnable() {
            public void run()
            {
                final StringBuilder sb = new StringBuilder();
                sb.append("[TTM]");

                sb.append(" event received :" + logEvent.getEventTime() + ", code: " + logEvent.getAction()
                        + " at x:" + logEvent.getX() + ", y:" + logEvent.getY() + ", rawX:" + logEvent.getRawX() + ", rawY:"
                        + logEvent.getRawY() + ", pressure: " + logEvent.getPressure() + ", size:" + logEvent.getSize());

                TTLog.debug(sb.toString());
                logEvent.recycle();

            };
        });

        // Built for every event, but stored only for downs, moves and the closing up of a pan.
        TouchSample sample = new TouchSample(event);

        // Clear the hit view resolver cache once the gesture ends
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            TTHitViewResolver.getInstance().clearCache();
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // For two quick taps, the second down passes this check and tapCount becomes 2. The
            // first tap's scheduled task later sees its captured 1 against 2 and drops itself.
            if (isSameTap(lastDownEvent, lastUpEvent, event))
            {
                this.tapCount++;
                TTLog.debug("[TTM] Multiple tap : " + tapCount);
            }
            else
            {
                TTLog.debug("[TTM] Single tap");
                tapCount = 1;
            }
            // keep the down event for tap counting
            if (lastDownEvent != null)
            {
                lastDownEvent.recycle();
            }
            lastDownEvent = MotionEvent.obtain(event);
            // A new gesture clears any earlier cancel, and its journey starts with this down
            // sample.
            cancelled = false;
            journey.clear();
            journey.add(sample);

            if (TTRecorder.isRecording())
            {
                final long startTime = System.currentTimeMillis();
                // A fresh latch for each recorded down. Each path below counts it down at least
                // once: the WebView branch, the locator task, the no-hit branch or the catch. An
                // up awaiting it therefore does not hang.
                locatorLatch = new CountDownLatch(1);
                try
                {
                    // These values are only logged; hit resolution uses the event itself.
                    float X_raw = event.getX(event.getActionIndex());
                    float Y_raw = event.getY(event.getActionIndex());
                    TTLog.debug("(X_raw, Y_raw) = (" + X_raw + ", " + Y_raw + ")");
                    hitView = TTHitViewResolver.getInstance().findHitView(view, event);

                    TTLog.debug("TJ View resolved in " + (System.currentTimeMillis() - startTime) + " msec, x:" + X_raw + ", y:" + Y_raw
                            + ", hitView: " + hitView);                

                    // A hit that resolves to the view root is handled the same way as no hit at
                    // all.
                    if (hitView != null && !viewRootImplClass.isAssignableFrom(hitView.getClass()))
                    {
                        TTLog.debug("Hit View was found.");

                        // Get the coordinates of the hit view on the screen
                        int[] location = new int[2];
                        hitView.getLocationOnScreen(location);
                        int X_hitViewLocation = location[0];
                        int Y_hitViewLocation = location[1];
                        
                        TTLog.debug("(X_hitViewLocation, Y_hitViewLocation) = (" + X_hitViewLocation + ", "
                                + Y_hitViewLocation + ")");
    
                        final long startLocatorsTime = System.currentTimeMillis();
    
                        // Get the raw offset of the tap
                        hitOffset.x = (int) (event.getRawX()) - X_hitViewLocation;
                        hitOffset.y = (int) (event.getRawY()) - Y_hitViewLocation;
    
                        // Save the locators on the hit view for now
                        if (hitView instanceof WebView)
                        {
                            // Resolved synchronously on this thread, which also fills webOffset,
                            // so the latch can be released straight away.
                            hitViewLocator = resolveWebLocator();
                            locatorLatch.countDown();
                        }
                        else
                        {
                            TTLog.debug("Hit View was null.");
                            // Other views are resolved on locatorExecutor. The finally releases
                            // the latch even if the lookup throws.
                            locatorExecutor.execute(new Runnable() {
    
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        hitViewLocator = TTRecorder.getAllLocator(view, hitView, true, "tap", true);
                                    }
                                    finally
                                    {
                                        locatorLatch.countDown();
                                    }
                                }
                            });
                        }
    
                        // This time covers only queueing a non-web lookup, not its completion.
                        TTLog.debug("TJ Locator resolved in " + (System.currentTimeMillis() - startLocatorsTime) + " msec at " + hitOffset.x + ", "
                                + hitOffset.y);
                    }
                    else
                    {
                        // Released at once because no locator will be produced. hitView can still
                        // be set here when the hit was the view root; the later tap task then
                        // finds no locator and records nothing.
                        locatorLatch.countDown();
                        TTLog.debug("TJ Unable to record, hitView not found at " + event.getRawX() + ", "
                                    + event.getRawY());
                        // Clear out the pendingSelectLocator if one is set since we are doing a new tap on something other
                        // than a view we can select from.
                        if (pendingSelectLocator != null)
                        {
                            pendingSelectLocator = null;
                        }
                    }
                }
                catch (RuntimeException ex)
                {
                    // Releases the latch so a later up does not wait forever, then lets the
                    // failure reach the caller.
                    if (locatorLatch != null)
                    {
                        locatorLatch.countDown();
                    }
                    throw ex;
                }
            }
        }
        else if (hitView != null || locatorLatch != null)
        {
            // any continuous match must come after an action down
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (TTRecorder.isRecording())
                {
                    if (journey.size() > 0)
                    {
                        // 5 moves should be equivalent to a pan
                        if (journey.size() < 6)
                        {
                            // tap
                            TTLog.debug("TJ detected tap");

                            try
                            {
                                // Blocks until the down's locator is ready, so the hitViewLocator
                                // captured below is final for this gesture.
                                locatorLatch.await();
                                
                                // Not one should touch the hitOffset or webOffset or hitView while the recoding is
                                // executing
                                // Thus they should be packaged and locked now
                                final Point completedOffset = new Point(hitOffset);
                                final Point completedWebOffset = new Point(webOffset);
                                TTLog.debug("TJ recording tap at " + hitOffset.x + ", " + hitOffset.y);
                                // Press length in milliseconds. A down at 5000 and an up at 5120
                                // give 120, stored as "120.0" for a web tap and passed as 0.12
                                // seconds for a native tap.
                                final float completedDuration = event.getEventTime() - event.getDownTime();
                                final View completedHitView = hitView;
                                final TTLocators completedHitViewLocator = hitViewLocator;
                                final int completedTapCount = tapCount;
                                
                                // Deferred by doubleTapTimeout so that a following tap can raise
                                // tapCount before this task decides. cancelled, tapCount and
                                // pendingSelectLocator are read when the task runs, not when it is
                                // scheduled.
                                scheduler.schedule(new Runnable() {

                                    public void run()
                                    {
                                        if (!cancelled)
                                        {
                                            // A tap with no locator records nothing.
                                            if (completedHitViewLocator != null)
                                            {
                                                // An earlier web tap landed on a select element, so
                                                // this tap is taken as picking its option. The
                                                // select's locator becomes the locator, this tap's
                                                // primary locator becomes the value, and the pending
                                                // select is consumed.
                                                if (pendingSelectLocator != null)
                                                {
                                                    TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
                                                    actionBuilder.setAction("webSelect");
                                                    actionBuilder.setLocator(pendingSelectLocator.toJson());
                                                    actionBuilder.setOptions(completedHitViewLocator.getPrimaryLocator());
                                                    TTRecorder.addAction(actionBuilder.build());
                                                    pendingSelectLocator = null;
                                                }
                                                else
                                                {
                                                    TTRecordedAction lastRecordedAction = TTRecorder
                                                            .getLastRecordedAction();
                                                    // A tap on text=Done right after a webSelect is
                                                    // taken as closing the picker and is not recorded.
                                                    if (lastRecordedAction != null
                                                            && lastRecordedAction.getAction().equalsIgnoreCase(
                                                                    "webSelect")
                                                            && completedHitViewLocator.getPrimaryLocator().equalsIgnoreCase(
                                                                    "text=Done"))
                                                    {
                                                        TTLog.debug("Rejecting a tap on \"Done\" button as it counts as webSelect completion.");
                                                        TTRecorder.setDidRecordAnAction(false);
                                                    } else if (completedTapCount == tapCount)
                                                    {
                                                        TTLog.logInfo("TJ recording the raw offset of the tap is ("
                                                                + completedOffset.x + ", " + completedOffset.y + ")." );
                                                        
                                                        // Clamps the copied offset into the view; hitOffset
                                                        // itself is left untouched.
                                                        normalizeCoordinates(completedHitView, completedOffset);
    
                                                        TTLog.logInfo("TJ recording the normalized tap is now ("
                                                                + completedOffset.x + ", "
                                                                + completedOffset.y + ")." );
                                                        
                                                        if (completedHitView instanceof WebView)
                                                        {
                                                            // Check for pending type and record it if present
                                                            if (TouchTestDriver.getInstance().isPendingType())
                                                            {
                                                                TTRecorder.recordPendingType();
                                                            }
    
                                                            Map<String, String> optionsMap = new HashMap<String, String>();
                                                            optionsMap.put("duration", String.valueOf(completedDuration));
                                                            optionsMap.put("tapOffset",
                                                                    completedWebOffset.x + "," + completedWebOffset.y);
                                                            optionsMap.put("tapCount", String.valueOf(completedTapCount));
                                                            optionsMap.put("touchCount", "1");
    
                                                            TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                                                            // Web mode records a plain click; otherwise the
                                                            // action is a webClick.
                                                            String action = (TouchTestDriver.getInstance()
                                                                    .isTouchTestWeb() ? "click" : "webClick");
                                                            builder.setAction(action);
    
                                                            // A tap on a select element is held as pending
                                                            // instead of being recorded, so that the next tap
                                                            // can become the webSelect above.
                                                            if (completedHitViewLocator.getAttribute(TTLocators.Attribute.TAGNAME).toLowerCase()
                                                                    .contains("select"))
                                                            {
                                                                // Store the current locator and options, and return immediately.
                                                                pendingSelectLocator = completedHitViewLocator;
                                                                TTRecorder.setDidRecordAnAction(false);
                                                                return;
                                                            } else {
                                                                builder.setLocator(completedHitViewLocator.toJson())
                                                                .setOptions(optionsMap);
                                                                TTRecorder.addAction(builder.build());
                                                            }
                                                        }
                                                        else
                                                        {
                                                            TTLog.debug("[TTM] Recording " + completedTapCount + " tap on "
                                                                    + completedHitViewLocator
                                                                    + " as multiple tap has been detected : " + tapCount);
    
                                                            // Native taps receive the clamped offset and the
                                                            // duration in seconds.
                                                            TTRecorder.recordTapWithOptions(completedHitView,
                                                                    completedHitViewLocator,
                                                                    completedOffset, completedDuration / 1000.0f,
                                                                    completedTapCount);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        TTLog.debug("[TTM] Dropping tap on "
                                                                + completedHitViewLocator
                                                                + " as multiple tap has been detected : " + tapCount);
                                                    }
                                                }
                                            }                                            
                                        }

                                    }
                                }, doubleTapTimeout, TimeUnit.MILLISECONDS);
                            }
                            catch (InterruptedException e)
                            {
                                TTLog.debug("TJ error " + e);
                            }
                        }
                        else
                        {
                            // pan
                            journey.add(sample);
                            // The pan task reads its own copy, not the journey. That way the
                            // resetRecording in the finally block can clear the journey without
                            // emptying the samples before they are encoded.
                            panJourney.clear();
                            panJourney.addAll(journey);
                            final LinkedList<TouchSample> completedJourney = new LinkedList<TouchSample>(panJourney);

                            try
                            {
                                TTLog.debug("TJ detected pan");
                                // Same wait as for a tap, so the pan is recorded with the down's
                                // locator.
                                locatorLatch.await();

                                // Not one should touch hitView or hitOffset or hitViewLocator while recording the event
                                // Thus, it should be packaged and locked now.
                                final float completedXOffset = hitOffset.x;
                                final float completedYOffset = hitOffset.y;
                                final View completedHitView = hitView;
                                final float completedWebXOffset = webOffset.x;
                                final float completedWebYOffset = webOffset.y;
                                final TTLocators completedHitViewLocator = hitViewLocator;
                                TTLog.debug("TJ recording pan at " + completedXOffset + ", " + completedYOffset);

                                // Runs without delay on the scheduler thread, after any task
                                // already running there.
                                scheduler.execute(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        Iterator<TouchSample> panJourneyIterator = completedJourney.iterator();
                                        // The journey here holds at least the down, five moves and
                                        // the up, so this first next() always has an element.
                                        TouchSample previousSample = panJourneyIterator.next();
                                        StringBuilder gestureBuilder = new StringBuilder("[");

                                        while (panJourneyIterator.hasNext())
                                        {
                                            TouchSample currentSample = panJourneyIterator.next();
                                            // Each step becomes [[dX,dY],[0.0,0.0],dT], in pixels
                                            // and seconds. Samples at (100, 200) at 1000 ms and
                                            // (110, 205) at 1016 ms give
                                            // [[10.0,5.0],[0.0,0.0],0.016].
                                            float dX = currentSample.rawX - previousSample.rawX;
                                            float dY = currentSample.rawY - previousSample.rawY;

                                            // Adjust coordinates for possible html scale
                                            if (completedHitView instanceof WebView)
                                            {
                                                WebView webView = (WebView) completedHitView;
                                                float scale = webView.getScale();
                                                // At a page scale of 2.0, a 10 px move is recorded
                                                // as 5.0.
                                                dX /= scale;
                                                dY /= scale;
                                            }

                                            float dT = (currentSample.eventTime - previousSample.eventTime) / 1000.0f;
                                            gestureBuilder.append("[[");
                                            gestureBuilder.append(dX);
                                            gestureBuilder.append(",");
                                            gestureBuilder.append(dY);
                                            gestureBuilder.append("],");
                                            gestureBuilder.append("[0.0,0.0],");
                                            gestureBuilder.append(dT);
                                            gestureBuilder.append("]");
                                            // A comma is added only between steps, which keeps the
                                            // array valid JSON.
                                            if (panJourneyIterator.hasNext())
                                            {
                                                gestureBuilder.append(",");
                                            }
                                            previousSample = currentSample;
                                        }
                                        gestureBuilder.append("]");

                                        // Only use cancelled flag to control whether this facet records the gesture
                                        if (!cancelled)
                                        {
                                            // Ignore if the pan is following a select tap
                                            if (pendingSelectLocator != null)
                                            {
                                                return;
                                            }

                                            // Web pans require a locator and carry the page offset
                                            // from resolveWebLocator as "x,y". Their action is pan
                                            // in web mode and webPan otherwise.
                                            if (completedHitView instanceof WebView
                                                    && completedHitViewLocator != null)
                                            {
                                                TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
                                                actionBuilder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "pan" : "webPan");
                                                actionBuilder.setLocator(completedHitViewLocator.toJson());
                                                actionBuilder.setPrecision(gestureBuilder.toString());
                                                actionBuilder.setOffset(completedWebXOffset + ","
                                                        + completedWebYOffset);
                                                TTRecorder.addAction(actionBuilder.build());
                                            }
                                            else
                                            {
                                                // Pans on a number picker are not recorded here.
                                                if (!TTClassHelper.isNumberPicker(completedHitView))
                                                {
                                                    try
                                                    {
                                                        // Waits 600 ms and then checks cancelled again, so a
                                                        // cancel arriving shortly after the lift still keeps
                                                        // out a native pan. The scheduler thread is held for
                                                        // that whole time, and an interrupted sleep just
                                                        // continues.
                                                        Thread.sleep(600);
                                                    }
                                                    catch (InterruptedException e)
                                                    {

                                                    }

                                                    if (!cancelled)
                                                    {
                                                        TTRecorder.recordPanWithOptions(completedHitView, completedHitViewLocator,
                                                                completedXOffset, completedYOffset,
                                                                gestureBuilder.toString());
                                                    }
                                                }

                                            }

                                        }

                                    }
                                });

                            }
                            catch (InterruptedException e)
                            {
                                TTLog.debug("TJ error " + e);
                            }
                            finally
                            {
                                // Clears hitView, the locator, the journey and hitOffset whether
                                // or not the wait was interrupted. The pan task already holds its
                                // own copies of these.
                                resetRecording();
                            }
                        }
                    }
                    else
                    {
                        TTLog.debug("TJ Unable to record, empty journey");
                        resetRecording();
                    }

                    if (lastUpEvent != null)
                    {
                        lastUpEvent.recycle();
                    }

                    // Kept for the next down's isSameTap check; it is updated only while
                    // recording.
                    lastUpEvent = MotionEvent.obtain(event);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                TTLog.debug("TJ adding move");
                // Moves are stored only here, after a down. They decide tap versus pan and supply
                // the pan's steps.
                journey.add(sample);
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                TTLog.debug("TJ cancelled");
                // Drops the gesture in progress without touching cancelled.
                resetRecording();
            }
        }

    }
    
    /**
     * Asks the page script which element lies under the touch and returns its locators. It returns
     * null when the script returns null or the reply cannot be parsed, and webOffset is then left
     * as it was. It reads hitOffset, so it must run after hitOffset is set.
     */
    private TTLocators resolveWebLocator()
    {
        TTLocators locator = null;
        WebView webView = (WebView) hitView;

        float scale = webView.getScale();
        float scaledRawX = hitOffset.x;
        float scaledRawY = hitOffset.y;
        // Dividing the screen-pixel offset by the page scale gives page coordinates: (300, 400) at
        // scale 2.0 becomes (150, 200).
        float scaledX = scaledRawX / scale;
        float scaledY = scaledRawY / scale;

        String result = TTAUTJavaScriptEvaluator.getInstance().execute(
                webView, "javascript:window.TouchTestLocator.inspectWithPoint(" + scaledX + ", " + scaledY + ");");
        if (result != null)
        {
            try
            {
                JSONTokener tokener = new JSONTokener(result);
                JSONObject jsonResponse = new JSONObject(tokener);

                int x = jsonResponse.getInt("x");
                int y = jsonResponse.getInt("y");

                // Touch point relative to the x and y in the reply; it is truncated to int first.
                // With (150, 200) and a reply of x 100, y 180, the offset is (50, 20).
                webOffset.x = (int) scaledX - x;
                webOffset.y = (int) scaledY - y;

                locator = TTLocators.fromJson(jsonResponse.getJSONObject("locators").toString());

                TTLog.log("webTap on" + locator);
            }
            catch (JSONException e)
            {
                TTLog.log("Unable to record webview (" + scaledX + "," + scaledY + "/" + result + ")", e);
            }
        }
        
        return locator;
    }

    /**
     * Clears per-gesture state only. tapCount and pendingSelectLocator, which span several
     * gestures, are kept, and webOffset, the latch and cancelled are left as they are.
     */
    private void resetRecording()
    {
        TTLog.debug("TJ completed");
        hitView = null;
        hitViewLocator = null;
        journey.clear();
        hitOffset.x = 0;
        hitOffset.y = 0;
    }
    
    
    /**
     * Cancels only while recording, and only when the given view is the current hit view, compared
     * by identity. After resetRecording clears hitView, no view matches.
     */
    public void cancelRecording(View view)
    {
        if (TTRecorder.isRecording())
        {
            if (hitView == view)
            {
                TTLog.debug("TJ recording cancelled on " + view);
                cancelled = true;
            }
        }
    }

    /**
     * Cancels whatever gesture is pending, whatever view it is on. The log call gets a new
     * Throwable, which carries the caller's stack.
     */
    public void invalidatePrecisionRecording()
    {
        TTLog.debug("TJ recording cancelled");
        TTLog.log("", new Throwable());
        cancelled = true;
    }

    /**
     * Replaces each offset that lies outside 0..width or 0..height with the view's centre on that
     * axis, changing the point in place. In a 200 by 80 view, (-5, 30) becomes (100, 30). Both
     * bounds are inclusive, and a null view leaves the point unchanged.
     */
    private void normalizeCoordinates(View view, Point position)
    {
        if (view == null)
        {
            TTLog.logInfo("Was not able to normalize the coordinates since the view was null.");
            return;
        }
        if ((position.x < 0) || (position.x > view.getWidth()))
        {
            TTLog.debug("Raw coordinates offset x is outside of the view it's located in: "
                    + position.x );

            position.x =  view.getWidth() / 2;

            TTLog.debug("Coordinate x changed to "
                    + position.x);

        }

        if ((position.y < 0) || (position.y > view.getHeight()))
        {
            TTLog.debug("Raw coordinates offset y is outside of the view it's located in: "
                    + position.y);

            position.y =  view.getHeight() / 2;

            TTLog.debug("Coordinate y changed to "
                    + position.y);
        }
    }

    // Static class to gather touch events
    public static class TouchSample
    {
        /**
         * Event time in ms. rawX and rawY are the screen position of the pointer at index 0, so
         * pan deltas follow the first finger.
         */
        long eventTime;
        float rawX;
        float rawY;

        public TouchSample(MotionEvent event)
        {
            eventTime = event.getEventTime();
            this.rawX = event.getRawX();
            this.rawY = event.getRawY();
            
            TTLog.debug("TJ Record " + event.getClass() + " " + event + " " + event.getPointerId(0));
        }
    }
}
