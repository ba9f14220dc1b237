/*
 * Collects a user's interactions with an app's views into a queue of recorded actions that a
 * client drains, and builds the locators that identify each view. The record methods, called by
 * injected listeners and gesture recorders, check the recording and touch-locator flags, build a
 * TTRecordedAction whose locator usually comes from getLocatorForView, and hand it to
 * addRecordedAction. That method holds TYPE actions in a pending slot, drops duplicate keyboard
 * returns and taps, appends to recordedActions under RECORDING_LOCK, starts the auto-capture and
 * injects listeners into views the driver has not visited. startRecording must run before anything
 * is kept; stopRecording flushes the pending TYPE and appends a recordingStopped marker, and
 * getRecordedActions hands the queue over and empties it. Locators come from preferred strategies
 * tried on the view itself, then fallback strategies that may search its children, with an [index]
 * suffix when several elements match the same value.
 */
package com.dalnonex.android.touchtest.recording;

import android.content.Context;
import android.graphics.PointF;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.dalnonex.json.JsonObject;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TTXmlResourceParser;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeFragmentElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorConfig;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.ContextUtils;
import com.dalnonex.android.utils.RecursiveViewIterator;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * TTRecorder records the user's interactions with the app's views as test actions
 * and injects the listeners needed to capture them.
 */
public final class TTRecorder {

    // This list holds android.widget.TabHost objects on which addTab() was called.
    public static List<WeakReference<TabHost>> s_tabHostElements = new ArrayList<WeakReference<TabHost>>();

    // Must be synchronized on this object when updating s_tabHostElements.
    public static final Object s_tabHostElementLock = new Object();

    // This map holds the TTNativeFragmentElement objects by their view id.
    public static Map<Integer, TTNativeFragmentElement> s_fragmentViews = new HashMap<Integer, TTNativeFragmentElement>();

    // Must be synchronized on this object when updating s_fragmentViews.
    public static final Object s_fragmentViewLock = new Object();

    /**
     * Created when the class loads, so the constructor's API-level check and its reflective
     * listener loading run once, before the first getInstance call.
     */
    private static TTRecorder INSTANCE = new TTRecorder();

    /**
     * Holds the last KeyEvent object seen for each key code. dispatchKeyEvent compares by
     * identity, so the same event object delivered twice is ignored, while a new object with equal
     * fields is handled normally.
     */
    private Map<Integer, KeyEvent> lastKeyEvents = new HashMap<Integer, KeyEvent>();

    /**
     * Guards recording, recordedActions, pendingAction and lastRecordedAction in the methods that
     * synchronize on it. isRecording also reads the flag through it.
     */
    private static final Object RECORDING_LOCK = new Object();
    /**
     * Set by initializeRecording and cleared by stopRecording or setIsRecording. While it is
     * false, every record method returns early and addRecordedAction only logs.
     */
    private static boolean recording = false;
    /**
     * Becomes true once a user action is queued. Until then addRecordedAction drops
     * waitForViewChange, so a recording never opens with a wait. Both duplicate filters reset it
     * to false when they drop an event.
     */
    private static boolean didRecordAnAction = false;
    /**
     * Read by submitAutoCapture; set from the task params in updateRecordingSetting and cleared by
     * resetRecordingSetting.
     */
    private static boolean autoCaptureScreenshot = false;

    /**
     * Delay in milliseconds before each auto-captured screenshot. A non-zero value is also
     * recorded as a waitForVerifyScreenshotDelay action ahead of the screenshot. The field is
     * package-visible, so other recording classes can read it.
     */
    static long autoCaptureDelay = TTRecorder.DEFAULT_DELAY_MS;

    /**
     * A collection of recorded actions to be returned to the client.
     */
    private static Collection<TTRecordedAction> recordedActions;

    /**
     * The last non-wait action passed to addAction(action), stamped when it was queued. The
     * keyboard-return filters in addRecordedAction measure elapsed time from this stamp and
     * compare locators with this action. It is null until the first such action.
     */
    private static TTRecordedAction lastRecordedAction;

    /**
     * The most recently added TYPE action is marked as pending and not actually
     * added until an action of another kind or from another view arrives.
     * This allows subsequent events to be consolidated into a single action.
     */
    private static TTPendingAction pendingAction;

    /**
     * The month (1 to 12) a web month picker is showing. The gesture recorder turns a picked month
     * into arrow presses from this one and then moves it to the picked month; it starts at the
     * current month, where a picker opens.
     */
    public static int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

    /**
     * The collection of ListView views added for listener injection.
     */
    private Collection<ListView> listViews;

    /**
     * Chosen by the constructor from the API level and used by injectAppropriateListeners for
     * every view it visits. It stays null if the reflective load fails, until setTTAttachListener
     * supplies one.
     */
    private TTAttachListener attachListener;

    /**
     * Only stored and returned here, for other driver classes to use.
     */
    private Context applicationContext;

    /**
     * Single-thread scheduler that runs respondToViewChange after the double-tap timeout instead
     * of at the moment of the view change.
     */
    static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Single-thread executor for auto-capture jobs. Jobs run one after another, so each delay
     * action and its screenshot are queued next to each other and in submission order.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * A collection of the tracked Editable elements.
     */
    private static Map<Editable, Object> editableElements = new WeakHashMap<Editable, Object>();
    /**
     * Weak keys let an EditText drop out once the app no longer references it. Only the keys
     * matter; every value put here is null.
     */
    private static Map<EditText, Object> editTextElements = new WeakHashMap<EditText, Object>();

    /**
     * A collection of the listeners installed on the TT instrumented views
     */
    private static Map<View, Set<Object>> viewListeners = new WeakHashMap<View, Set<Object>>();

    /**
     * Registered with TTViewChange by initializeRecording and removed by stopRecording. Each view
     * change only schedules a check, so a gesture still being resolved is recorded before the wait
     * that follows it.
     */
    private static TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
        public void onViewChange() {

            // We need to wait until the swipe event is considered done.
            // (e.g. gets promoted to double tap event)
            scheduler.schedule(new Runnable() {
                public void run() {
                    // Runs on the scheduler thread. respondToViewChange checks the recording and
                    // touch-locator state again at that moment, so a recording stopped during the
                    // delay records nothing.
                    TTRecorder.getInstance().respondToViewChange();
                }
            }, TTMotionEventGestureRecorder.doubleTapTimeout, TimeUnit.MILLISECONDS);
    }};
    
    /**
     * Parsers for HTML date and time input values, picked by getDateFormat. SimpleDateFormat
     * instances hold mutable state and are not thread-safe, and these are shared statics.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * Matches a week input value: four-digit year, a literal W, then the two-digit week of the
     * year.
     */
    private static final DateFormat WEEK_FORMAT = new SimpleDateFormat("yyyy-'W'ww");
    private static final DateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
    private static final DateFormat DATETIME_LOCAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    /*
     * private constants
     */
    private static final String BUTTON_CLASS_SIMPLE_NAME = "Button";
    /**
     * Removed from CLASSNAME locator values, so android.widget.Button appears as Button, while
     * classes from other packages keep their full name.
     */
    private static final String WIDGET_PACKAGE_PREFIX = "android.widget.";
    /**
     * Prefixes that mark text locator values. getStrategyForText maps them back to strategies,
     * testing textStartsWith= and textEndsWith= before text=.
     */
    private static final String TEXT_ENDS_WITH_PREFIX = "textEndsWith=";
    private static final String TEXT_PREFIX = "text=";
    private static final String TEXT_STARTS_WITH_PREFIX = "textStartsWith=";
    /**
     * Action name of the wait recorded after a view change. addRecordedAction drops it until a
     * user action has been queued.
     */
    private static final String WAIT_FOR_VIEW_CHANGE = "waitForViewChange";
    private static final String WAIT_FOR_VERIFY_SCREENSHOT_DELAY = "waitForVerifyScreenshotDelay";

    /**
     * Default auto-capture delay, restored by resetRecordingSetting and used for an empty delay
     * param. It is also the first poll interval in recordSetMapRegion.
     */
    private static final long DEFAULT_DELAY_MS = 300;
    /**
     * Longest text kept in a text locator. A longer single line keeps its first 80 characters and
     * is matched by prefix; a long last line keeps its final 80 and is matched by suffix.
     */
    private static final int MAX_TEXT_LENGTH = 80;
    /**
     * A tap on the same locator, or a second keyboard return, arriving within this many ms of a
     * KeyboardReturn is dropped. For example, a tap 400 ms after the return is rejected, while one
     * at 600 ms is kept because the test is strictly less than.
     */
    private static final long KEYBOARD_DUPLICATE_WINDOW_MS = 600;
    /**
     * Serves two limits: how many ancestors XPATH_ID climbs, and the Button index above which
     * CLASSNAME tries a parent path instead of Button[n].
     */
    private static final int MAX_PARENT_DEPTH = 5;

    /**
     * Null until the first non-wait action goes through addAction(action).
     */
    public static TTRecordedAction getLastRecordedAction() {
        return lastRecordedAction;
    }

    /**
     * A struct for holding currently pending actions.
     */
    private static class TTPendingAction
    {
        /**
         * View the pending TYPE came from. addRecordedAction compares it by reference to decide
         * whether a new TYPE replaces the pending one or first pushes it into the queue.
         */
        private View source;
        private TTRecordedAction action;

        public TTPendingAction(View source, TTRecordedAction action)
        {
            this.source = source;
            this.action = action;
        }

        public View getSource()
        {
            return source;
        }

        public TTRecordedAction getAction()
        {
            return action;
        }
    }

    /**
     * Returns the first listener installed on the view that is an instance of type, or null when
     * setInstalledListener has never registered anything for that view.
     */
    public Object getInstalledListenerOfType(View view, Class<?> type) {
        return findListenerOfType(getInstalledListeners(view), type);
    }

    public static void setDidRecordAnAction(boolean value) {
        didRecordAnAction = value;
    }

    /**
     * Linear scan over the set. If several listeners match, the set's iteration order decides
     * which one comes back.
     */
    private Object findListenerOfType(Set<Object> listeners, Class<?> type) {
        if (listeners == null) return null;

        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            Object lsnr = it.next();
            if (type.isInstance(lsnr)) {
                return lsnr;
            }
        }

        return null;
    }

    /**
     * Null for a view that has never gone through setInstalledListener.
     */
    public Set<Object> getInstalledListeners(View view) {
        return viewListeners.get(view);
    }

    /**
     * Keeps at most one listener per class for each view. It returns false for a null view or
     * listener, and also when the view already holds an instance of the listener's class or of a
     * subclass (isInstance is used for the match). It returns true when the listener is stored.
     */
    public boolean setInstalledListener(View view, Object listener) {
        if (view == null || listener == null) {
            return false;
        }
        if (viewListeners.containsKey(view)) {
            Set<Object> listeners = getInstalledListeners(view);
            if (findListenerOfType(listeners, listener.getClass()) == null) {
                listeners.add(listener);
            } else return false;
        } else {
            // The set is backed by a WeakHashMap, so it holds listeners weakly. A listener
            // referenced nowhere else can vanish from it, and a later call can then add a listener
            // of that class again.
            Set<Object> listeners = Collections.newSetFromMap(new WeakHashMap());
            listeners.add(listener);
            viewListeners.put(view, listeners);
        }

        return true;
    }

    /**
     * Each call adds a new weak reference, so a TabHost added twice appears twice until
     * removeTabHostElement runs.
     */
    public static void addTabHostElement(TabHost tabHost) {
        TTLog.log("Adding the weak reference of TabHost object on which addTab was called.");
        synchronized (s_tabHostElementLock) {
            s_tabHostElements.add(new WeakReference<TabHost>(tabHost));
        }
    }

    /**
     * Removes every reference to the given TabHost. References whose object has been collected
     * stay in the list, because ref.get() returns null for them.
     */
    public static void removeTabHostElement(TabHost tabHost) {
        TTLog.log("Removing the weak reference of TabHost object on which addTab was called.");
        synchronized (s_tabHostElementLock) {
            // Matches are collected first and removed in a second loop, because removing from the
            // list while the for-each loop walks it would throw ConcurrentModificationException.
            List<WeakReference<TabHost>> copyList = new ArrayList<WeakReference<TabHost>>();
            for (WeakReference<TabHost> ref : s_tabHostElements) {
                if (ref.get() == tabHost)
                    copyList.add(ref);
            }
            for (WeakReference<TabHost> ref : copyList) {
                s_tabHostElements.remove(ref);
            }
        }
    }

    /**
     * Registers a fragment view once: if an element is already stored under view.getId(), the call
     * returns without building a new one. The new element is stored under its own getViewId(),
     * built with the given index, which getFragmentViewIndex later returns for this view.
     */
    public static void addFragmentView(View view, int index) {
        TTNativeFragmentElement oldElem = s_fragmentViews.get(view.getId());
        if (oldElem != null) return; // The fragment view was already registered

        TTNativeFragmentElement elem = new TTNativeFragmentElement.TTFragmentElementBuilder(view, true).index(index).build();
        // getChildren is called only for its effect on the element; its result is discarded.
        if (view instanceof ViewGroup)
            elem.getChildren();
        TTLog.debug("addFragmentView after ArrayAdapter_getView: the (index, id, text) is (" + elem.getIndex() + ", "+ elem.getViewId() +", "+ elem.getText() +") " + elem.getClassName());
        synchronized (s_fragmentViewLock) {
            s_fragmentViews.put(elem.getViewId(), elem);
        }
    }

    /**
     * Elements with a generated view id are cleared one by one, then the whole registry is
     * emptied, so fragment lookups fail until views are registered again.
     */
    public static void onDestroyClean() {
        TTLog.debug("Cleaning views started...");
        for(TTNativeFragmentElement elem: s_fragmentViews.values()) {
            if(elem.hasGeneratedViewId()) {
                elem.clear();
            }
        }
        s_fragmentViews.clear();
        TTLog.debug("Cleaning views finished...");
    }

    /**
     * Retrieves the index associated with a fragment view. This index is assigned when
     * the fragment view is added in addFragmentView().
     *
     * @param view
     *      the view associated with the fragment
     * @return the index of the fragment, or -1 if the view is not associated with a fragment
     */
    private static int getFragmentViewIndex(View view) {

        // Negative ids include View.NO_ID (-1), which a view without an id reports, so such views
        // never count as fragment views.
        if (view.getId() < 0) return -1; // The view has no id

        TTLog.debug("getFragmentViewIndex Looking for view tag = " + view.getTag(TTNativeFragmentElement.FRAGMENT_KEY) + ", view id = " + view.getId());

        // The lookup tries the view's own id first, then any registered fragment that contains the
        // view. A -1 result makes getIndexedLocator count matching elements instead.
        TTNativeFragmentElement element = findFragmentElement(view);
        if (element == null) return -1;

        int index = element.getIndex();

        if (TTLog.s_debug)
          TTLog.debug("getFragmentViewIndex found: text = " + element.getText() + ", index = " + index +
                      ", tag = " + element.getTag() + ", view id = " + element.getViewId());

        return index;
    }

    /**
     * Retrieves the text associated with a fragment view.
     *
     * @param view
     *      the view associated with the fragment
     * @return the text of the fragment view
     */
    private static String getFragmentText(View view) {

        // Null here, or from the lookup below, makes the TEXT strategy in getLocatorByStrategy
        // fall back to the view's own TextView text.
        if (view.getId() < 0) return null; // The view has no id

        TTLog.debug("getFragmentText Looking for view = " + view.getTag(TTNativeFragmentElement.FRAGMENT_KEY) + ", view id = " + view.getId());

        TTNativeFragmentElement elem = findFragmentElement(view);
        if (elem == null) return null;

        String text = elem.getText();

        if (TTLog.s_debug)
          TTLog.debug("getFragmentText found: tag = " + elem.getTag() + ", text = " + text + ", id = " + elem.getViewId());

        return text;
    }

    /**
     * Retrieves the TTNativeElement associated with a fragment.
     *
     * @param view the view to look up
     * @return the TTNativeElement associated with this view, null if no associated fragment
     */
    private static TTNativeFragmentElement findFragmentElement(View view) {
        // An empty registry returns at once, before the tag is read or anything is logged.
        if(s_fragmentViews.isEmpty()) return null;

        // The FRAGMENT_KEY tag read here is used only in the log line below; matching is done by
        // id and by hasChild.
        String myTag = (String)view.getTag(TTNativeFragmentElement.FRAGMENT_KEY);
        TTLog.debug("getFragmentText Looking for view tag = " + myTag +
                ", class name = " + view.getClass().getName() + ", id = " + view.getId());

        if (view.getId() < 0) return null; // The view has no id

        // A direct hit on the view's id wins. Otherwise each registered element is asked whether
        // the view is one of its children, and the first yes in the map's iteration order is
        // returned.
        TTNativeFragmentElement result = s_fragmentViews.get(view.getId());
        if (result != null)
        	return result;

        for(Integer id: s_fragmentViews.keySet()) {
            TTNativeFragmentElement elem = s_fragmentViews.get(id);
            if(elem.hasChild(view)) {
                return elem;
            }
        }

        return null;
    }

    /**
     * private constructor that should not be called externally
     */
    private TTRecorder() {
        // From API level 11 the attach listener class is loaded by name through reflection. On any
        // failure the exception is logged and printed, and attachListener stays null.
        if(TTDevice.getAPILevel() >= 11) {
            try {
                attachListener = Class.forName("com.dalnonex.android.touchtest.recording.TTRecorderAttachListener11").asSubclass(TTRecorderAttachListener.class).getConstructor().newInstance();
            } catch(Exception e) {
                TTLog.logInfo("Unable to start the app using TTD", e);
                e.printStackTrace();
            }
        } else {
            attachListener = new TTRecorderAttachListener();
        }
    }

    /**
     * Replaces the listener that injectAppropriateListeners uses for every later injection.
     */
    public void setTTAttachListener(TTAttachListener listener) {
        this.attachListener = listener;
    }

    /**
     * Static instance that is always referenced.
     */
    public static TTRecorder getInstance() {
        return INSTANCE;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static void setIsRecording(boolean value) {
        recording = value;
    }

    public Collection<ListView> getListViews() {
        return listViews;
    }

    /**
     * The list is created on the first add, so getListViews returns null until then. The same
     * ListView added twice appears twice.
     */
    public void addListView(ListView lstView) {
        if (listViews == null) listViews = new ArrayList<ListView>();
        listViews.add(lstView);
    }

    /**
     * Returns whether or not the recorder is currently active.
     */
    public static boolean isRecording() {
        synchronized (RECORDING_LOCK) {
            return recording;
        }
    }

    /**
     * Start recording of touch events to be replayed later.
     */
    public static void startRecording(Map<String, String> params, Task callbackTask) {
        TTLog.log("Start Recording, isRecording="+recording);

        // initializeRecording runs only when recording is off. A repeated start keeps the current
        // queue, but still reapplies the auto-capture settings from the task and starts another
        // transporter thread.
        synchronized (RECORDING_LOCK) {
            if (recording == false) {
                initializeRecording();
            }

            updateRecordingSetting(callbackTask);

            // run the transporter for the recording on its own thread
            TTDataTransporter transporter = new TTDataTransporter(params, "Recording");
            // Each call starts its own TTDataTransporter thread named for recording.
            new Thread(transporter).start();
        }
    }

    /**
     * Replaces the queue with an empty list, which discards any actions not yet fetched, then
     * subscribes viewChangeListener. It takes no lock itself; startRecording calls it while
     * holding RECORDING_LOCK.
     */
    public static void initializeRecording() {
        recording = true;
        recordedActions = new ArrayList<TTRecordedAction>();

        // register to listen for view changes
        TTViewChange.getInstance().addListener(viewChangeListener);

        // Make sure the scrollable view helper is instantiated.
        TTScrollableViewHelper.getInstance();
    }

    /**
     * Acts only while recording. A pending TYPE is queued before the recordingStopped marker, so
     * the typed value keeps its place ahead of it. The queue itself is kept, so getRecordedActions
     * can still return everything recorded.
     */
    public static void stopRecording() {
        synchronized (RECORDING_LOCK) {
            if (recording == true) {
                TTLog.log("Stopping Recording.");
                recording = false;

                // unregister to stop listening for view changes
                TTViewChange.getInstance().removeListener(viewChangeListener);
                // Without this flush, a TYPE that no later event pushed into the queue would be
                // lost when recording stops.
                if (pendingAction != null) {
                    addAction(pendingAction.getAction());
                    pendingAction = null;
                }
                addAction(new TTRecordedActionBuilder().setAction("recordingStopped").build());
            }
        }
    }

    /**
     * Records a wait for the view change while recording.
     */
    public void respondToViewChange() {
        // Runs after the double-tap delay. It records nothing while the touch locator is active,
        // and addRecordedAction also drops the wait if no user action has been queued yet.
        if (isRecording() == true && !TTTouchLocator.isEnabled()) {
            TTLog.log("View changed during recording");
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction(WAIT_FOR_VIEW_CHANGE)
                .build();
            TTLog.log("Recorded action: " + ttAction.toString());
            // A wait is not a TYPE, so passing it through addRecordedAction also pushes any
            // pending TYPE into the queue ahead of it.
            addRecordedAction(null, ttAction);
        }
    }

    /**
     * Appends without checking the recording or touch-locator state, so each caller decides
     * whether the action belongs. initializeRecording must have run first, since recordedActions
     * starts out null. Wait actions are queued but never become lastRecordedAction, so the
     * duplicate filters keep comparing against the last real action.
     */
    public static void addAction(TTRecordedAction action) {
        synchronized (RECORDING_LOCK) {
            if (!action.isWaitAction()) {
                lastRecordedAction = action;
                // The timestamp is set on the action object itself, so the instance in the queue
                // carries the time it was added.
                lastRecordedAction.setTimestamp(System.currentTimeMillis());
            }
            recordedActions.add(action);
        }
    }

    /**
     * Appends an action the recorder synthesized. Without a time delay the action only joins the
     * queue: it is not stamped and does not become lastRecordedAction, so the duplicate checks
     * keep measuring from the user's own last action.
     */
    public static void addAction(TTRecordedAction action, boolean recordWithTimeDelay) {
        // With a delay, the action goes through addAction(action) and also becomes
        // lastRecordedAction with a timestamp.
        if (recordWithTimeDelay) {
            addAction(action);
        } else {
            synchronized (RECORDING_LOCK) {
                recordedActions.add(action);
            }
        }
    }

    /**
     * Completes the recording of actions appended with addAction, as addRecordedAction does for
     * its own: view changes that follow are recorded as waits, and the auto-capture runs.
     */
    public static void initiateRecord() {
        didRecordAnAction = true;
        submitAutoCapture();
    }

    /**
     * Called on the gesture recorder's event thread for every touch event it receives; logs the
     * event.
     */
    public static void processMotionEvent(MotionEvent event) {
        TTLog.debug("[TTM] event received :" + event.getEventTime() + ", code: " + event.getAction()
                + " at x:" + event.getX() + ", y:" + event.getY() + ", rawX:" + event.getRawX() + ", rawY:"
                + event.getRawY() + ", pressure: " + event.getPressure() + ", size:" + event.getSize());
    }

    /**
     * Add an action to the queue of recorded actions, if that feature is enabled.
     * The action is only added if recording is enabled.
     */
    public static void addRecordedAction(View source, TTRecordedAction action) {
        // While the touch locator is active nothing happens, including the flush of a pending
        // TYPE.
        if (TTTouchLocator.isEnabled()) {
            return;
        }

        synchronized (RECORDING_LOCK) {
            if (recording) {
                // A view change before the first queued action is dropped. Because the filters
                // below reset the flag, a view change right after a dropped duplicate is dropped
                // as well.
                if (action.getAction().equals(WAIT_FOR_VIEW_CHANGE) && !didRecordAnAction) {
                    // do not record the view change before any action
                    return;
                }

                // A TYPE goes to the pending slot instead of the queue. A TYPE from the same
                // source replaces it, so typing h, he, hel into one field leaves only hel pending.
                // A TYPE from another view first queues the old one. A TYPE does not set
                // didRecordAnAction here; the flush below does.
                if ( action.getAction() == TTAppAction.TYPE.toString()) {
                    // TYPE action requires additional handling to consolidate events.

                    if (pendingAction == null) {
                        TTLog.log("Initiating a new TYPE action.");
                        pendingAction = new TTPendingAction(source, action);
                    } else if (pendingAction.getSource() == source) {
                        TTLog.log("Updating the current TYPE action.");
                        pendingAction = new TTPendingAction(source, action);
                    } else {
                        TTLog.log("Previous TYPE action has completed; starting a new one.");
                        addAction(pendingAction.getAction());
                        pendingAction = new TTPendingAction(source, action);

                    }
                    // The pending action remains pending until we receive
                    // another event from a different view or of another kind.
                }
                else {
                    // Always complete any pending text action before making a new one.
                    if (pendingAction != null) {
                        TTLog.log("Moving pending action: "+pendingAction+" to Recorded queue");
                        // Any action that is not a TYPE first queues the pending TYPE, so the
                        // typed text comes before it in the queue. This addAction call also makes
                        // the flushed TYPE the lastRecordedAction, which the KeyboardReturn check
                        // below relies on.
                        addAction(pendingAction.getAction());
                        pendingAction = null;
                        didRecordAnAction = true;
                    }

                    // A KeyboardReturn without a locator that directly follows a TYPE is rebuilt
                    // with the TYPE's locator, keeping its keyAction. For example, TYPE on a field
                    // with a locator followed by a return with an empty locator is recorded as a
                    // return on that field. If the TYPE has no locator either, the action is left
                    // as it is.
                    if (action.getAction() == TTAppAction.KEYBOARD_RETURN.toString() &&
                            lastRecordedAction != null &&
                            lastRecordedAction.getAction() == TTAppAction.TYPE.toString()) {

                        String locator = (String) action.getMap().get("locator");
                        if (locator == null || locator.isEmpty()) { //locator not set
                            // replace null locator with the previous one
                            String prevLocator = (String) lastRecordedAction.getMap().get("locator");
                            if (prevLocator != null && !prevLocator.isEmpty()) {
                                TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
                                builder.setAction(action.getAction()).setLocator(prevLocator);
                                // The keyAction option is read back as an Integer, which matches
                                // the int stored by recordKeyboardReturn(View, int) through
                                // setKeyAction.
                                Integer keyAction = (Integer) action.getMap().get("keyAction");
                                if (keyAction != null) {
                                    builder.setKeyAction(keyAction);
                                }
                                action = builder.build();
                            }
                        }
                    }

                    // Drop the redundant Tap after KeyboardReturn
                    if (lastRecordedAction != null && lastRecordedAction.getAction() == TTAppAction.KEYBOARD_RETURN.toString() &&
                            action.getAction() == TTAppAction.TAP.toString()) {

                        // A TAP following a KeyboardReturn is dropped only when both locators
                        // exist, are equal, and less than the window has passed. For example, a
                        // return stamped at t and a tap on the same locator at t+300 ms is
                        // rejected.
                        String lastLocator = (String) lastRecordedAction.getMap().get("locator");
                        String locator = (String) action.getMap().get("locator");
                        if (locator != null && lastLocator != null) {
                            long elapsedTime = System.currentTimeMillis() - lastRecordedAction.getTimestamp();
                            if (locator.equals(lastLocator) && elapsedTime < KEYBOARD_DUPLICATE_WINDOW_MS) {
                                // After the reset, view changes are dropped as waits until another
                                // action is queued.
                                didRecordAnAction = false; // reset
                                TTLog.log("Rejecting Tap event captured by onClickListener after the keyboard return event.");
                                return;
                            }
                        }
                    }

                    // Drop the Duplicate KeyboardReturn
                    if (lastRecordedAction != null && lastRecordedAction.getAction() == TTAppAction.KEYBOARD_RETURN.toString() &&
                            action.getAction() == TTAppAction.KEYBOARD_RETURN.toString()) {

                        // A second KeyboardReturn within the window is dropped whatever its
                        // locator.
                        long elapsedTime = System.currentTimeMillis() - lastRecordedAction.getTimestamp();
                        if ( elapsedTime < KEYBOARD_DUPLICATE_WINDOW_MS) {
                            didRecordAnAction = false; // reset
                            TTLog.log("Rejecting the duplicate keyboard return event captured by onClickListener after the keyboard return event.");
                            return;
                        }
                    }

                    // Record the action immediately for all others.
                    addAction(action);
                    // Only actions queued here or pushed by the flush above set the flag. A TYPE
                    // sitting in the pending slot leaves it unchanged.
                    didRecordAnAction = true;
                    TTLog.log("Recorded action: "+action);
                 }

                // Reached for every accepted action, including each TYPE update, so auto-capture
                // may run after every keystroke that reports a new value.
                submitAutoCapture();

                // Listeners are injected into the source's view tree the first time the driver
                // reports it as unvisited, so views that appear during recording get instrumented
                // when first used.
                if (!TouchTestDriver.getInstance().isViewVisited(source))
                    TTRecorder.getInstance().injectAppropriateListeners(source);
            } else {
                TTLog.log("addRecordedAction() called while recording is not enabled!");
            }
        }
    }

    /**
     * Get the list of recorded actions.
     */

    public static Collection<Object> getRecordedActions() {
        // Drains the queue: the caller gets a copy, and the shared list is cleared inside the same
        // lock, so each action is returned exactly once. Before any recording has been initialized
        // it returns an empty collection.
        synchronized (RECORDING_LOCK) {
            Collection<Object> newActions = new ArrayList<Object>();
            if (recordedActions != null) {
                // Return a copy to prevent concurrent modification, and clear the
                // queue so we don't return duplicates.
                newActions.addAll(recordedActions);
                recordedActions.clear();
            }
            return newActions;
        }
    }

    /**
     * Installs a TTOnScrollListener only when the list has no scroll listener. A null view is
     * logged and ignored.
     */
    public void injectListeners(AbsListView lstView) {
        if (lstView == null) {
            TTLog.log("Encountered null list view while trying to inject listeners.");
            return;
        }

        TTLog.log("injectListeners on listView: " + lstView);

        AbsListView.OnScrollListener orgScrollListener = null;

        try {
            // AbsListView offers no getter for its scroll listener, so the private
            // mOnScrollListener field is read by reflection.
            Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
            f.setAccessible(true);
            orgScrollListener = (AbsListView.OnScrollListener) f.get(lstView);
        } catch (Exception e) {
            TTLog.log("TTOnScrollListener unable to detect installed listener : " + e);
        }
        // If the reflection failed, orgScrollListener is still null, so the TTOnScrollListener is
        // set anyway and replaces whatever listener was installed.
        if (orgScrollListener == null) {
            lstView.setOnScrollListener(new TTOnScrollListener(lstView));
        }
    }

    public void injectAppropriateListeners(View view) {
        injectAppropriateListenersWithTTAttachListener(view, attachListener);
    }

    /**
     * Walks view and all its descendants with RecursiveViewIterator. For each view it calls
     * attachAppropriateListener with the onClick method names parsed from XML layouts, and passes
     * back the listener's isOverTraversingView answer to the iterator.
     */
    public void injectAppropriateListenersWithTTAttachListener(View view, final TTAttachListener listener) {
        final Map<Integer, String> methodsByXML = TTXmlResourceParser.getOnClickMethods();

        RecursiveViewIterator rvIterator = new RecursiveViewIterator(view, new RecursiveViewIterator.ViewProcessor() {
            @Override
            public boolean process(View v) {
                // methodsByXML is read once before the walk and shared by every visited view.
                listener.attachAppropriateListener(v, methodsByXML);
                return listener.isOverTraversingView();
            }});

        while (rvIterator.hasNext()) {
            // We do not care about the results; all action is performed in the iterator.
            rvIterator.next();
        }
    }

    /**
     * Records only MENU and BACK. ACTION_DOWN records a LONG_PRESS only when the long-press flag
     * is set. ACTION_UP records the key unless it was canceled, and records it as LONG_PRESS when
     * flagged. So a plain Back press yields one BACK on key up, while a held Back can yield a
     * LONG_PRESS on down and another on up.
     */
    public void dispatchKeyEvent(KeyEvent event) {

        // Do not record any key events if the TTLocator is active
        if (!isRecording() || TTTouchLocator.isEnabled()) return;

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        int flag = event.getFlags();

        String ttAction;

        // The same event object arriving a second time returns here. A different object with the
        // same key code is processed.
        KeyEvent lastKeyEvent = lastKeyEvents.get(keyCode);
        if (lastKeyEvent != null && lastKeyEvent == event) return;

        // Stored before the key code filter, so keys that are not recorded also get an entry.
        lastKeyEvents.put(keyCode, event);

        switch(keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	            ttAction = TTAppAction.MENU.toString();
	            break;
	        case KeyEvent.KEYCODE_BACK:
	            ttAction = TTAppAction.BACK.toString();
	            break;
	        default:
	            // We only support the above key code, skipping other
	            return;
        }

        TTRecordedAction ttActionInstance;

        Map<String, String> optionsMap = new HashMap<String, String>();

        switch (action) {
            case KeyEvent.ACTION_DOWN:
                TTLog.log(Integer.toString(keyCode) + " button down");

                // The bit test works because FLAG_LONG_PRESS is a single positive flag bit.
                if ((flag & KeyEvent.FLAG_LONG_PRESS) > 0) {
                    ttAction = TTAppAction.LONG_PRESS.toString();
                    optionsMap.put("keyCode", Integer.toString(keyCode));

                    TTLog.log(Integer.toString(keyCode) + " button long pressed");
                    ttActionInstance = new TTRecordedActionBuilder()
                        .setAction(ttAction)
                        .setLocator("")
                        .setOptions(optionsMap)
                        .build();
                    TTLog.log("Recorded action: "+ttActionInstance.toString());
                    addRecordedAction(null, ttActionInstance);
                }
                break;
            case KeyEvent.ACTION_MULTIPLE:
                TTLog.log(Integer.toString(keyCode) + " button pressed multiple");
                break;
            case KeyEvent.ACTION_UP:
                // Do not record canceled key presses.
                if ((flag & KeyEvent.FLAG_CANCELED) > 0) {
                    return;
                }

                // The LONG_PRESS action keeps the key code in its options, so the action can still
                // tell MENU from BACK.
                if ((flag & KeyEvent.FLAG_LONG_PRESS) > 0) {
                    ttAction = TTAppAction.LONG_PRESS.toString();
                    optionsMap.put("keyCode", Integer.toString(keyCode));
                }

                // A Back whose down time equals the driver's last action down time is not
                // recorded; -1 means the driver knows no such time.
                TTLog.log("keyCode=" + Integer.toString(keyCode) + " key pressed");

                // Do not record Back whose down time is the last recorded action down time
                if (keyCode == KeyEvent.KEYCODE_BACK && TouchTestDriver.getInstance().getLastActionDownTime() != -1 && event.getDownTime() == TouchTestDriver.getInstance().getLastActionDownTime()) {
                    return;
                }

                ttActionInstance = new TTRecordedActionBuilder()
                    .setAction(ttAction)
                    .setLocator("")
                    .setOptions(optionsMap)
                    .build();
                TTLog.log("Recorded action: "+ttActionInstance.toString());
                addRecordedAction(null, ttActionInstance);
        }
    }

    /**
     * Add an EditText element to the editTextElements collection.
     */
    public static void addEditTextElement(EditText elem) {
        // Every access synchronizes on the map itself, because a WeakHashMap is not thread-safe
        // and may be reached from several threads.
        synchronized(editTextElements) {
            editTextElements.put(elem, null);
        }
    }

    public static boolean hasEditTextElement(EditText elem) {
        synchronized(editTextElements) {
            return editTextElements.containsKey(elem);
        }
    }

    /**
     * Remove an EditText element from the editTextElements collection.
     */
    public static void removeEditTextElement(EditText elem) {
        synchronized(editTextElements) {
            editTextElements.remove(elem);
        }
    }

    /**
     * Add an Editable element to the editableElements collection.
     */
    public static void addEditableElement(Editable elem) {
        synchronized(editableElements) {
            editableElements.put(elem, null);
        }
    }

    public static boolean hasEditableElement(Editable elem) {
        synchronized(editableElements) {
            return editableElements.containsKey(elem);
        }
    }

    /**
     * Remove an Editable element from the editableElements collection.
     */
    public static void removeEditableElement(Editable elem) {
        synchronized(editableElements) {
            editableElements.remove(elem);
        }
    }

     /**
      * Locates the item by its title when it has one, otherwise by its numeric id. For example,
      * title Save gives the MENU_TITLE strategy name, =, then Save, and an untitled item with id 7
      * gives the ID strategy name followed by =7. The recording checks are left to
      * addRecordedAction.
      */
     public static void recordMenuItemSelection(MenuItem item) {
        final TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
        String locator;

        if (item.getTitle().length() > 0) {
            locator = LocatorStrategy.MENU_TITLE.getStrategyName() + "=" + item.getTitle().toString();
        }
        else {
            locator = LocatorStrategy.ID.getStrategyName() + "=" + String.valueOf(item.getItemId());
        }

        final TTRecordedAction action = actionBuilder
            .setAction(TTAppAction.SELECT_ITEM.toString())
            .setLocator(locator)
            .build();
        addRecordedAction(null, action);
    }

     /**
      * Records a key pressed on a custom KeyboardView.
      *
      * @param keyboardView the keyboard view the key was pressed on
      * @param primaryCode the pressed key code
      */
     public static void recordCustomKeyboardViewKey(KeyboardView keyboardView, String primaryCode) {
         if(isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("recordCustomKeyboardViewKey on keyboardView:" + keyboardView + ",keyCode: " + primaryCode);

            TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
            // getLocatorForView is called with recursive true, so fallback strategies may also
            // search the keyboard view's children.
            Locator viewLocator = getLocatorForView(keyboardView, true, TTAppAction.KEY_PRESS.toString());
            TTRecordedAction action = actionBuilder.setAction(TTAppAction.KEY_PRESS.toString())
                                                   .setLocator(viewLocator.toJsonString())
                                                   .setValue(primaryCode)
                                                   .build();
            TTLog.log("Recorded action: [" + TTAppAction.KEY_PRESS.toString()
                      + ", locator: " + viewLocator
                      + ", value: " + primaryCode + "]");

            addRecordedAction(keyboardView, action);
         }
     }

    public static void recordPreImeKey(EditText editTextView, int keyCode) {
        if(isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("recordPreImeKey on editText:" + editTextView + ", keyCode:" + keyCode);

            Locator viewLocator = getActionViewLocator(editTextView, true, TTAppAction.KEY_PRESS.toString());
            // The value joins the key code with a PreIme marker, so key code 4 gives 4,PreIme.
            String value = Integer.toString(keyCode) + ",PreIme";

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.KEY_PRESS.toString())
                .setValue(value)
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.KEY_PRESS.toString()
                      + ", locator: " + viewLocator
                      + ", value: " + value + "]");

            addRecordedAction(editTextView, action);

            // Clear the pending type
            TouchTestDriver.getInstance().clearPendingType();
        }
    }

    /**
     * Records a return on a web view as keyPress in web mode and as webKeyboardReturn otherwise,
     * both with the value Return-Key, then clears the driver's pending type.
     */
    public static void recordKeyboardReturn(WebView webView) {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("recordKeyboardReturn on webView:" + webView);

            TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "keyPress" : "webKeyboardReturn")
                    .setValue("Return-Key")
                    .build();

            TTLog.log("Recorded action: [" + action.getAction() + "]");

            addRecordedAction(webView, action);

            // Clear the pending type
            TouchTestDriver.getInstance().clearPendingType();
        }
    }

    /**
     * Same flow as the WebView return, with Tab-Key as the value and webKeyboardTab outside web
     * mode.
     */
    public static void recordKeyboardTab(WebView webView) {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("recordKeyboardTab on webView:" + webView);

            TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "keyPress" : "webKeyboardTab")
                    .setValue("Tab-Key")
                    .build();

            TTLog.log("Recorded action: [" + action.getAction() + "]");

            addRecordedAction(webView, action);

            // Clear the pending type
            TouchTestDriver.getInstance().clearPendingType();
        }
    }

    /**
     * Native counterpart of the WebView overload, so WebView targets are skipped here. The
     * keyAction is stored so that addRecordedAction can carry it over when it fills in a missing
     * locator from the preceding TYPE.
     */
    public static void recordKeyboardReturn(View targetView, int keyAction) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(targetView instanceof WebView)) {
            TTLog.log("recordKeyboardReturn on view:" + targetView);

            // targetView must be non-null: a null view gives a null locator, and toJsonString is
            // then called on it.
            Locator viewLocator = getActionViewLocator(targetView, true, TTAppAction.KEYBOARD_RETURN.toString());

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.KEYBOARD_RETURN.toString())
                .setLocator(viewLocator.toJsonString())
                .setKeyAction(keyAction)
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.KEYBOARD_RETURN.toString()
                      + ", locator: " + viewLocator
                      + ", keyAction: " + keyAction + "]");

            addRecordedAction(targetView, action);
        }
    }

    /**
     * Records a tap on the given view. Any gesture being recorded for the view
     * is cancelled first.
     */
    public static void recordTapWithOptions(View targetView, Map<String, String> optionsMap) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(targetView instanceof WebView)) {
            // The gesture recorder is told to drop any gesture it is building for this view before
            // the tap is recorded.
            TTMotionEventGestureRecorder.getInstance().cancelRecording(targetView);
            TTLog.log("recordTapWithOptions on view:" + targetView + ", with options:" + optionsMap);

            Locator viewLocator = getActionViewLocator(targetView, true, TTAppAction.TAP.toString());

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.TAP.toString())
                .setLocator(viewLocator.toJsonString())
                .setOptions(optionsMap)
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.TAP.toString()
                      + ", locator: " + viewLocator.toJsonString()
                      + ", options: " + optionsMap + "]");

            addRecordedAction(targetView, action);
        }
    }

    /**
     * Records the switch's resulting state as the value, on for true and off for false.
     */
    public static void recordSetSwitch(View targetView, boolean selection) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(targetView instanceof WebView)) {
            TTMotionEventGestureRecorder.getInstance().cancelRecording(targetView);

            // The same view gets a locator under the SET_SWITCH action, which affects how
            // getLocatorByStrategy treats its text.
            String selectionString = selection ? "on" : "off";
            TTLog.log("recordSetSwitch on view:" + targetView + ", with current selection: " + selectionString);

            Locator viewLocator = getActionViewLocator(targetView, true, TTAppAction.SET_SWITCH.toString());

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.SET_SWITCH.toString())
                .setLocator(viewLocator.toJsonString())
                .setValue(selectionString)
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.SET_SWITCH.toString()
                      + ", locator: " + viewLocator.toJsonString()
                      + ", selection: " + selectionString + "]");

            addRecordedAction(targetView, action);
        }
    }

    /**
     * Records a double tap on the given view.
     *
     * @param targetView the tapped view
     * @param optionsMap the tap options
     */
    public static void recordDoubleTapWithOptions(View targetView, Map<String, String> optionsMap) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(targetView instanceof WebView)) {
            TTMotionEventGestureRecorder.getInstance().cancelRecording(targetView);
            TTLog.log("recordDoubleTapWithOptions on view:" + targetView + ", with options:" + optionsMap);

            Locator viewLocator = getActionViewLocator(targetView, true, TTAppAction.DOUBLE_TAP.toString());

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.DOUBLE_TAP.toString())
                .setLocator(viewLocator.toJsonString())
                .setOptions(optionsMap)
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.DOUBLE_TAP.toString()
                      + ", locator: " + viewLocator.toJsonString()
                      + ", options: " + optionsMap + "]");

            addRecordedAction(targetView, action);
        }
    }

    /**
     * A swipe is recorded with an empty direction; the precision map carries the movement. The
     * locator is recursive, so fallback strategies may search the view's children.
     */
    public static void recordSwipeWithPrecision(View parentView, Map<String, String> swipePrecisionMap) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(parentView instanceof WebView)) {
            Locator locator = getRecursiveViewLocator(parentView);

            TTLog.log("recordSwipeWithOptions on view:" + parentView + ", with precision:" + swipePrecisionMap);

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.SWIPE.toString())
                .setLocator(locator.toJsonString())
                .setDirection("")
                .setPrecision(swipePrecisionMap)
                .build();

            addRecordedAction(parentView, action);
        }
    }

	/**
	 * The locator comes from the caller. The value is the EditText's whole current text, so each
	 * update carries the full contents, and the pending slot in addRecordedAction keeps only the
	 * latest update for this field.
	 */
	public static void recordTypeWithOptions(Locator viewLocator, EditText editTextView, Map<String, String> optionsMap) {
        if(isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("recordTypeWithOptions on view:" + editTextView + ", with options:" + optionsMap);

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.TYPE.toString())
                .setLocator(viewLocator.toJsonString())
                .setValue(editTextView.getText().toString())
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.TYPE.toString()
                      + ", locator: " + viewLocator
                      + ", options: " + optionsMap + "]");

            addRecordedAction(editTextView, action);
        }
    }

    /**
     * Records which row is first visible. It uses the row's text when the row is a TextView or its
     * first leaf is; otherwise it uses the row's locator, or position=N if no locator can be
     * built. The action's locator is // followed by the list's class name.
     */
    public static void recordScrollToVisible(AbsListView absListView) {
        if(isRecording() && !TTTouchLocator.isEnabled()) {
            // Calls setSelection with the first visible position, then reads child 0, which is the
            // view for that position.
            absListView.setSelection(absListView.getFirstVisiblePosition());

            // list item is simply TextView, so, we can check directly item text
            if (absListView.getChildAt(0) instanceof TextView) {
                TextView textView = (TextView) absListView.getChildAt(0);
                String value = "text=" + textView.getText();
                TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction(TTAppAction.SCROLL_TO_VISIBLE.toString())
                    .setLocator("//" + absListView.getClass().getName())
                    .setValue(value)
                    .build();
                TTLog.log("======> Recorded action: [" + TTAppAction.SCROLL_TO_VISIBLE.toString() + "//" + absListView.getClass().getName() + ", " + value + "]");
                addRecordedAction(absListView, action);
            } else{
                // descend to the first leaf view of the first list item
                View item = absListView.getChildAt(0);
                // Follows only the first child at each level. An empty ViewGroup ends the loop
                // with null, which is not a TextView, so the code falls through to the locator
                // branch.
                while (( item != null) && (item instanceof ViewGroup)){
                    item = ((ViewGroup)item).getChildAt(0);
                }
                if (item instanceof TextView){
                    TextView textView = (TextView) item;
                    String value = "text=" + textView.getText();
                    TTRecordedAction action = new TTRecordedActionBuilder()
                        .setAction(TTAppAction.SCROLL_TO_VISIBLE.toString())
                        .setLocator("//" + absListView.getClass().getName())
                        .setValue(value)
                        .build();
                    TTLog.log("======> Recorded action: [" + TTAppAction.SCROLL_TO_VISIBLE.toString() + "//" + absListView.getClass().getName() + ", " + value + "]");
                    addRecordedAction(absListView, action);
                    return;
                }

                // Fallback value: for example, position=12 when row 12 is first visible. It is
                // replaced whenever a locator can be built for child 0, which fails only when the
                // list has no children.
                String value = "position=" + absListView.getFirstVisiblePosition();
                Locator itemLocator = getActionViewLocator(absListView.getChildAt(0),
                        true,
                        TTAppAction.SCROLL_TO_VISIBLE.toString());
                if (itemLocator != null)
                    value = itemLocator.toJsonString();

                TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction(TTAppAction.SCROLL_TO_VISIBLE.toString())
                    .setLocator("//" + absListView.getClass().getName())
                    .setValue(value)
                    .build();

                TTLog.log("======> Recorded action: [" + TTAppAction.SCROLL_TO_VISIBLE.toString() + "//" + absListView.getClass().getName() + ", " + value + "]");

                addRecordedAction(absListView, action);
            }
        }
    }

    /**
     * Any precision gesture in progress is invalidated, because the scroll is recorded as its own
     * action. For a WebView, the page's scroll position is read through the tt_getScrollPos()
     * script and recorded against a fixed body locator; other views record the y offset against
     * their own locator.
     */
    public static void recordScroll(View targetView, float yScrollOffset) {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            // Invalidated before the locator is computed, so the gesture recorder stops tracking
            // this movement as a precision gesture.
            TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

            // We need to capture the view's locator.
            Locator locator = getLocatorForView(targetView, false, TTAppAction.SCROLL.toString());

            TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
            String action = TTAppAction.SCROLL.toString();
            TTRecordedAction ttActionInstance;

            if (targetView instanceof WebView){
                String topScrollPos = null;
                String leftScrollPos = null;
                // The script result is expected to be JSON with top and left fields. If parsing
                // fails, both stay null and are recorded as null.
                String scrollPos = TTAUTJavaScriptEvaluator.getInstance().getValue((WebView) targetView, "tt_getScrollPos()");
                if (scrollPos != null && !scrollPos.isEmpty()) {
                    try {
                        JsonObject scrollPosMap = new JsonObject(scrollPos);
                        topScrollPos = scrollPosMap.optString("top");
                        leftScrollPos = scrollPosMap.optString("left");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If both of top and left screen positions are 0 and we have an offset,
                    // record the offset as the top position instead.
                    if (topScrollPos != null && leftScrollPos != null && topScrollPos.equals("0") && leftScrollPos.equals("0") && yScrollOffset != 0) {
                        // Example: the page reports top 0 and left 0 but the gesture moved by 250,
                        // so top becomes 250.0 and left stays 0.
                        topScrollPos = String.valueOf(yScrollOffset);
                        leftScrollPos = "0";
                    }
                }
                String webAction = TouchTestDriver.getInstance().isTouchTestWeb() ? "scroll" : "webScroll";
                // A web scroll always targets the page body, named by an xpath position and a tag
                // name, rather than the locator computed above, which is only logged.
                ttActionInstance = actionBuilder
                    .setAction(webAction)
                    .setLocator("{\"locators\":{\"xpath\":{\"xpath_position\":\"//body\"},\"tagname\":\"body[0]\"},\"selected\":\"xpath.xpath_position\"}")
                    .setTop(topScrollPos)
                    .setLeft(leftScrollPos)
                    .build();
                TTLog.log("======> Recorded action: [" + webAction + " locator=" + locator + ", top=" + topScrollPos + ", left=" + leftScrollPos + "]");
            } else {
                ttActionInstance = actionBuilder
                    .setAction(action)
                    .setLocator(locator.toJsonString())
                    .setOffset(yScrollOffset)
                    .build();
                TTLog.log("======> Recorded action: [" + action + " locator=" + locator + ", offset=" + yScrollOffset + "]");
            }

            addRecordedAction(targetView, ttActionInstance);
        }
    }

    public static void recordPicker(View targetView, float newValue) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(targetView instanceof WebView)) {
            TTMotionEventGestureRecorder.getInstance().cancelRecording(targetView);

            // We need to capture the view's locator.
            Locator locator = getRecursiveViewLocator(targetView);
            TTLog.log("NumberPicker.onValueChangeListener [View=" + targetView + ", new value=" + newValue + "]");

            TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
            actionBuilder.setAction(TTAppAction.SET_STEPPER.toString());
            actionBuilder.setLocator(locator.toJsonString());
            // The picker's new value is stored as the offset of a SET_STEPPER action.
            actionBuilder.setOffset(newValue);

            addRecordedAction(targetView, actionBuilder.build());
        }
    }

    /**
     * addRecordedAction still returns early while the touch locator is on, so pans are not
     * recorded then either.
     */
    public static void recordPan(View view, String panPrecision) {
        // Pans on a WebView or on a direct child of a ListView are not recorded.
        if (isRecording() && !(view instanceof WebView) && !(view.getParent() instanceof ListView)) {

            // The recursive locator lets fallback strategies search the view's children.
            Locator locator = getRecursiveViewLocator(view);

            addRecordedAction(view,
                new TTRecordedActionBuilder().setAction(TTAppAction.PAN.toString())
                    .setLocator(locator.toJsonString())
                    .setPrecision(panPrecision)
                    .setOffset(0)
                    .build());
        }
    }

    /**
     * The pinch factor is stored as the scale, with the precision string next to it.
     */
    public static void recordPinch(View view, float pinchScale, String precisionMap) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
            Locator locator = getRecursiveViewLocator(view);

            addRecordedAction(view,
                new TTRecordedActionBuilder().setAction(TTAppAction.PINCH.toString())
                    .setLocator(locator.toJsonString())
                    .setScale(pinchScale)
                    .setPrecision(precisionMap)
                    .build());
        }
    }

    /**
     * The angle is stored in radians exactly as received.
     */
    public static void recordRotate(View view, float radians, String precisionMap) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
            Locator locator = getRecursiveViewLocator(view);

            addRecordedAction(view,
                new TTRecordedActionBuilder().setAction(TTAppAction.ROTATE.toString())
                    .setLocator(locator.toJsonString())
                    .setAngle(radians)
                    .setPrecision(precisionMap)
                    .build());
        }
    }

    /**
     * mapView must be a MapView, or the cast throws. The calling thread is blocked while the map
     * is polled until two consecutive reads of center and span agree. The wait grows by 100 ms
     * each round (300, then 400, then 500 ms), and the first round always repeats because the
     * previous strings start empty, so at least 700 ms pass.
     */
    public static void recordSetMapRegion(View mapView) {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            long sleep = DEFAULT_DELAY_MS;
            MapView maps = (MapView) mapView;
            Locator locator = getLocatorForView(maps, false, TTAppAction.SET_MAP_REGION.toString());

            TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
            String center = "";
            String span = "";
            String currentCenter="", currentSpan="";
            // wait until the map stops moving
            do {
                try {
                    // An interrupt only cuts this sleep short; the loop goes on.
                    Thread.sleep(sleep);
                    sleep += 100L;
                } catch (InterruptedException e) {
                    // ignore exceptions: we only keep track of stability
                }
                currentCenter = center;
                currentSpan = span;
                // E6 values are microdegrees, so dividing by 1e6 gives degrees: a latitude of
                // 37500000 becomes 37.5.
                center = ""+(maps.getMapCenter().getLatitudeE6()/1e6f)+","+(maps.getMapCenter().getLongitudeE6()/1e6f);
                span = ""+(maps.getLatitudeSpan()/1e6f)+","+(maps.getLongitudeSpan()/1e6f);
                TTLog.log("SetRegionMap : map still moving ("+center+"/"+span+")...");
                TTLog.log("                                ("+currentCenter+"/"+currentSpan+")...");
            } while (currentCenter.equals(center) == false || currentSpan.equals(span) == false);

            // The previous readings are recorded; once the loop exits they equal the latest ones.
            TTRecordedAction action = actionBuilder
                .setAction(TTAppAction.SET_MAP_REGION.toString())
                .setLocator(locator.toJsonString())
                .setCenter(currentCenter)
                .setSpan(currentSpan)
                .build();
            addRecordedAction(maps, action);
        }
    }

    /**
     * The progress integer is recorded as its decimal string, for example 42 becomes 42.
     */
    public static void recordSetSlider(View targetView, int progress) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(targetView instanceof WebView)) {
            TTMotionEventGestureRecorder.getInstance().cancelRecording(targetView);

            Locator locator = getRecursiveViewLocator(targetView);

            addRecordedAction(targetView,
                    new TTRecordedActionBuilder().setAction(TTAppAction.SET_SLIDER.toString())
                        .setLocator(locator.toJsonString())
                        .setValue(Integer.toString(progress))
                        .build());
        }
    }

    public static void recordOrientationChange(String prevOrientation, String currentOrientation) {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("onOrientationChanged [old orientation=" + prevOrientation + "to new orientation=" + currentOrientation + "]");

            // In web mode the action is setOrientation, with the orientation in its own field.
            // Otherwise the orientation string itself becomes the action name.
            TTRecordedAction action = TouchTestDriver.getInstance().isTouchTestWeb() ? new TTRecordedActionBuilder().setAction("setOrientation").setOrientation(currentOrientation).build()
                : new TTRecordedActionBuilder().setAction(currentOrientation).build();

            TTLog.log("======> Recorded action: [" + currentOrientation + "]");
            addRecordedAction(null, action);
        }
    }

    /**********************
     *
     * Helper Methods
     */

    protected static Locator getRecursiveViewLocator(View view) {
        // Recursive lookup with no action, so TEXT falls back to the raw text and TAP's rule about
        // clickable children does not apply.
        return getViewLocator(view, true);
    }

    /**
     * This method returns a reusable Locator for a given view.
     */
    protected static Locator getViewLocator(View view, boolean recursive) {
        return getActionViewLocator(view, recursive, null);
    }

    /**
     * Same as getViewLocator, but we can pass in the action string to get custom locator
     */
    protected static Locator getActionViewLocator(View view, boolean recursive, String action) {
        // A null view gives a null locator, so callers that call toJsonString on the result
        // need a non-null view.
        if (view == null) {
            return null;
        }

        return getLocatorForView(view, recursive, action);
    }

    /**
     * Logs and delegates with no decor view and without the optimal-only cut-off. Callers going
     * through getActionViewLocator get the same result, apart from the null check.
     */
    public static Locator getLocatorForView(View view, boolean recursive, String action) {
        TTLog.log("getLocatorForView [view: " + view + ", recursive: " + recursive + ", action: " + action + "]");

        return getAllLocator(view, recursive, action);
    }

    /**
     * Full lookup for the view: no decor view, and all strategies are filled in.
     */
    public static Locator getAllLocator(View view,boolean recursive, String action) {
        return getAllLocator(null, view, recursive, action, false);
    }

    // Return all the locators for the view. If the optimal only flag is set, return once an optimal text locator is found.
    public static Locator getAllLocator(View decorView, View view, boolean recursive, String action, boolean optimalOnly) {

        // The first pass tries each preferred strategy on the view alone and stores each non-empty
        // value, with text-prefixed values reclassified by getStrategyForText. A TEXT, ID or
        // PLACEHOLDER value marks the locator as having an optimal entry. With optimalOnly, a TEXT
        // hit ends the pass and the fallback pass is skipped.
        LocatorConfig locatorBuilder = new LocatorConfig();
        locatorBuilder.setRecursive(recursive);
        locatorBuilder.setAction(action);
        Locator locator = new Locator();

        String methodName = locatorBuilder.getAction();

        boolean optimalExists = false;
            for (LocatorStrategy strategy : locatorBuilder.getPreferredTypes()) {
                // When the view is the type of EditText or CompoundButton, ignore the text.
                if (strategy == LocatorStrategy.TEXT) {
                    // TEXT is never used for EditText or CompoundButton. If an optimal value
                    // already exists when TEXT comes up, the method returns at once, so the
                    // fallback pass is skipped too and the locator holds only values found before
                    // TEXT.
                    if (view instanceof EditText || view instanceof CompoundButton  ) {
                        if (optimalExists) {
                            return locator;
                        }
                        continue;
                    }
                }

                // A null result (an index lookup failed) or an empty one leaves the locator
                // unchanged. The strategy is still reclassified, which matters for the optimalOnly
                // check below.
                String strategyValue = getLocatorByStrategy(decorView, view, strategy, methodName);
                LocatorStrategy  locatorStrategy = getStrategyForText(strategyValue, strategy);
                if (strategyValue != null && !strategyValue.isEmpty()) {
                    locator.putLocatorValue(view, strategyValue, locatorStrategy );
                    // A textStartsWith or textEndsWith value does not count as optimal, because it
                    // has been reclassified away from TEXT.
                    if (!optimalExists && ((locatorStrategy == LocatorStrategy.TEXT) || (locatorStrategy == LocatorStrategy.ID) || (locatorStrategy == LocatorStrategy.PLACEHOLDER))) {
                        optimalExists = true;
                    }
                }
                if (optimalOnly && optimalExists && locatorStrategy == LocatorStrategy.TEXT ) {
                    break;
                }
            }

            // The fallback pass runs only for recursive lookups without optimalOnly.
            if (!optimalOnly && locatorBuilder.isRecursive()) {
                // For complete information, now fill in the rest of locators
                for (LocatorStrategy strategy : locatorBuilder.getFallbackTypes()) {
                    if (strategy == LocatorStrategy.TEXT) {
                        if (view instanceof EditText || view instanceof CompoundButton)
                        continue;
                    }

                    // Strategies the first pass already filled are not searched again, so a
                    // fallback search into children runs only for strategies the view itself could
                    // not supply.
                    if (locator.hasLocatorFor(strategy)) {
                        continue;
                    }

                    applyLocatorStrategy(decorView, view, strategy, locator, locatorBuilder);
                }
            }

            return locator;
        }

    /**
     * Maps a value back to its text strategy by prefix: textStartsWith=Save gives TEXT_STARTS_WITH
     * and text=Save gives TEXT. Anything else, such as an id or class name, keeps defaultStrategy.
     */
    private static LocatorStrategy getStrategyForText(String strategyValue, LocatorStrategy defaultStrategy) {
        LocatorStrategy  result = defaultStrategy;
        if (strategyValue == null) {
            return result;
        }
        // Tested before text=, though none of the three prefixes starts with another, so the order
        // does not change the result.
        if (strategyValue.startsWith(TEXT_STARTS_WITH_PREFIX)) {
            result = LocatorStrategy.TEXT_STARTS_WITH;
        }
        else if (strategyValue.startsWith(TEXT_ENDS_WITH_PREFIX)) {
            result = LocatorStrategy.TEXT_ENDS_WITH;
        }
        else if (strategyValue.startsWith(TEXT_PREFIX)) {
            result = LocatorStrategy.TEXT;
        }
        return result;
    }

    /**
     * When the view yields no value, the search descends depth-first into its children. For TAP,
     * clickable children are skipped. A found value is stored only while locator has no
     * specific strategy.
     */
    protected static boolean applyLocatorStrategy(View decorView, View view, LocatorStrategy strategy,
                             Locator locator, LocatorConfig locatorBuilder) {

        // The value is looked up with the config's action, so the TEXT rules that depend on TAP or
        // TYPE also apply inside the recursion.
        String strategyValue = getLocatorByStrategy(decorView, view, strategy, locatorBuilder.getAction());
        if ((strategyValue == null || strategyValue.isEmpty())) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for ( int i=0; i < viewGroup.getChildCount(); i++ ) {
                    // Clickable children are passed over only when the action is TAP; for any
                    // other action, every child is searched in order.
                    if (locatorBuilder.getAction() == TTAppAction.TAP.toString()) {
                        View childView = viewGroup.getChildAt(i);
                        if (childView.isClickable()){
                            continue;
                        }
                    }
                    if (applyLocatorStrategy(decorView, viewGroup.getChildAt(i), strategy, locator, locatorBuilder)){
                        return true;
                    }
                }
            }
        } else {
            // The value is stored only while the locator has no specific strategy, and storing it
            // also makes this strategy the selected one.
            if (! locator.isSpecificStrategy()) {
                TTLog.log("Setting optimal strategy in recursion: " + LocatorStrategy.getStrategyName(strategy) );
                locator.putLocatorValue(view, strategyValue, strategy);
                locator.setStrategy(strategy);
            }
        }
        return false;
    }

    /**
     * Returns the value for one strategy. It is an empty string when the strategy does not apply,
     * and null when an index lookup cannot find the view among its matches. The finally block logs
     * the elapsed time on every return path.
     */
    protected static String getLocatorByStrategy(View decorView, View view, LocatorStrategy strategy, String methodName) {
        long startTime = System.currentTimeMillis();
        String locatorValue = "";
        try {
            switch (strategy) {
                case TAG:
                    // Only String or Number tags are used, through toString, so an Integer tag 5
                    // becomes 5, indexed if other views share it.
                    Object tagObj = view.getTag();
                    // Skip if the tag is neither a String or a Number.
                    if (!(tagObj instanceof String || tagObj instanceof Number)) {
                        locatorValue = "";
                        break;
                    }
                    String tagValue = tagObj.toString();
                    locatorValue = getIndexedLocator(decorView, view, LocatorStrategy.TAG, tagValue);
                    break;

                // A null or empty content description gives an empty value; otherwise the
                // description is indexed among views with the same description.
                case ACCESSIBILITY_LABEL:
                    // Skip strategy if there is no content description
                    if ( (view.getContentDescription() == null) || ((view.getContentDescription() != null) && (view.getContentDescription().length() <= 0)) ) {
                        locatorValue = "";
                        break;
                    }
                    String contentDescription = view.getContentDescription().toString();
                    locatorValue = getIndexedLocator(decorView, view, LocatorStrategy.ACCESSIBILITY_LABEL, contentDescription);
                    break;

                // Only an EditText with a non-empty hint yields a placeholder value; the hint is
                // indexed among matching views.
                case PLACEHOLDER:
                    // Skip strategy if the view is not EditText.
                    if (!(view instanceof EditText)) {
                        locatorValue = "";
                        break;
                    }

                    // Skip if there is no hint text.
                    EditText editTextView = (EditText) view ;
                    if ((editTextView.getHint() == null) || ((editTextView.getHint() != null) && (editTextView.getHint().length() <= 0))) {
                        locatorValue = "";
                        break;
                    }
                    String hintTextValue = editTextView.getHint().toString();
                    locatorValue = getIndexedLocator(decorView, view, LocatorStrategy.PLACEHOLDER, hintTextValue);
                    break;

                // Example: the view that comes fourth among android.widget.TextView matches gives
                // TextView[3]. A class outside android.widget keeps its full name.
                case CLASSNAME:
                    String viewClassName = view.getClass().getName();

                    if ( viewClassName.startsWith(WIDGET_PACKAGE_PREFIX)) {
                        // displays only the portion after android.widget
                        viewClassName = viewClassName.substring(WIDGET_PACKAGE_PREFIX.length());
                    }

                    // index is the view's position among elements with this class name, or -1 if
                    // it is not found, in which case appendIndex returns null.
                    int index = countMatchingElements(decorView, view, strategy, viewClassName);

                    // limiting the amount of buttons located by the className
                    if (index > MAX_PARENT_DEPTH && viewClassName.equals(BUTTON_CLASS_SIMPLE_NAME)) {
                        // For a Button whose index is above 5, a non-empty PARENT_PATH value
                        // replaces the indexed class name; otherwise Button[n] is kept.
                        String parentPath = getLocatorByStrategy(decorView, view, LocatorStrategy.PARENT_PATH, methodName);
                        if (parentPath.length() > 0) {
                            locatorValue = parentPath;
                            break;
                        }
                    }

                    locatorValue = appendIndex(viewClassName, index);
                    break;

                // A touchTestId assigned through the driver wins and is used without an index.
                // Otherwise the resource entry name of the id is used, indexed.
                case ID:
                    String touchTestId = TouchTestDriver.getInstance().getTouchTestId(view);
                    if ( touchTestId != null ) {
                        locatorValue = touchTestId;
                    } else {
                        locatorValue = getResourceIdLocator(decorView, view);
                    }
                    break;

                case TEXT:
                    // The TextView is associated with a fragment
                    String fragmentText = getFragmentText(view);
                    // Fragment text wins for every action. Otherwise a view that is not a TextView
                    // gives an empty value.
                    if (fragmentText != null) {
                        locatorValue = TEXT_PREFIX + fragmentText;
                    } else {
                        // If it's not a TextView, no locator for text can be used.
                        if  (!(view instanceof TextView)) {
                            locatorValue = "";
                            break;
                        }
                        TextView textView = (TextView) view;
                        // A clickable TextView with text, under TAP, is matched by its raw full
                        // text rather than the shortened form from getTextLocator.
                        boolean clickableTextView = textView.isClickable() && TTAppAction.TAP.toString().equalsIgnoreCase(methodName) && !(textView.getText() == null || textView.getText().toString().isEmpty());

                        // Any named action other than TYPE uses getTextLocator's shortened and
                        // indexed form. TYPE, a null action, and the clickable TAP case fall
                        // through to text= plus the full raw text, with no index.
                        if ((methodName != null && methodName.equalsIgnoreCase(TTAppAction.TYPE.toString()) == false)
                            && !clickableTextView)   {
                            String textValue = getTextLocator(decorView, (TextView)view);
                            if ( textValue != null ) {
                                locatorValue = textValue;
                            } else {
                                locatorValue = "";
                            }
                            break;
                        }
                        if (textView.getText() != null) {
                            String textValue = textView.getText().toString();
                            locatorValue = TEXT_PREFIX + textValue;
                        } else {
                            locatorValue = "";
                        }
                    }
                    break;

                // Climbs the ancestors until one comes first (index 0) among CLASSNAME matches for
                // its simple class name, then builds //Parent/ followed by the view's path below
                // it. A parent that is its own parent stops the climb; no such ancestor leaves the
                // value empty.
                case XPATH_CLASSNAME:
                    // if the view has no parent, return ""
                    if (!(view.getParent() instanceof View)) {
                        locatorValue = "";
                        break;
                    }

                    // parent doubles as the loop variable and as the anchor passed to
                    // getXPathFromParent below.
                    View parent = (View)view.getParent();
                    String parentClassname = "";
                    boolean found = false;

                    while (parent != null) {
                        if ( parent == parent.getParent()) {
                            break;
                        }
                        parentClassname = parent.getClass().getSimpleName();
                        TTLog.log("XPATH_CLASSNAME, view: " + view.getClass().getSimpleName() + ", parent: " + parentClassname);
                        // Class names are compared by simple name here, while CLASSNAME values
                        // elsewhere keep the package for non-widget classes.
                        if ( countMatchingElements(decorView, parent, LocatorStrategy.CLASSNAME, parentClassname ) == 0 ) {
                            found = true;
                            break;
                        }
                        // An ancestor whose parent is not a View ends the climb with parent null
                        // and found still false.
                        parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                    }

                    if (found) {
                        TTNativeElement element = TTNativeElement.elementWithView(view, true);
                        locatorValue = "//"+parentClassname+"/"+element.getXPathFromParent(parent);
                    }
                    break;

                // Climbs up to five ancestors whose own parent is a View, looking for one with a
                // touchTestId. A hit gives a value such as //LinearLayout[@touchTestId='login']/
                // followed by the relative path; no hit leaves the value empty.
                case XPATH_ID:
                    if (!(view.getParent() instanceof View)) {
                        locatorValue =  "";
                        break;
                    }
                    parent = (View)view.getParent();
                    int level = 0;

                    TouchTestDriver driver = TouchTestDriver.getInstance();

                    // level counts the ancestors checked, so a touchTestId on the third ancestor
                    // is found, and one on the sixth is not.
                    while ((parent != null) && (level < MAX_PARENT_DEPTH) && (parent.getParent() instanceof View)) {
                        if ( driver.getTouchTestId( parent ) != null ) {
                              TTNativeElement element = TTNativeElement.elementWithView(view, true);
                              locatorValue = "//" + parent.getClass().getSimpleName() + "[@touchTestId='" + driver.getTouchTestId(parent) + "']/"+element.getXPathFromParent(parent);
                              break;
                        }
                        else {
                            parent = (View) parent.getParent();
                        }
                        level++;
                    }
                    break;

                // Climbs to the topmost ancestor that is still a View, the one whose parent is not
                // a View, and builds the full path from there.
                case XPATH_FULL:
                    if ( !(view.getParent() instanceof View)) {
                        locatorValue =  "";
                        break;
                    }
                    parent = (View)view.getParent();
                    // The loop stops when the next parent is not a View, so the cast inside never
                    // sees a non-View parent.
                    while ((parent != null) && (parent.getParent() instanceof View)){
                        if ( parent == parent.getParent()) {
                            break;
                        }
                        parent = (View)parent.getParent();
                    }
                    if ( parent != null) {
                      TTNativeElement element = TTNativeElement.elementWithView(view, true);
                      locatorValue = "//"+parent.getClass().getSimpleName()+"/"+element.getXPathFromParent(parent);
                    }
                    break;

                default:
                    // returns ""
                    break;
            }

            return locatorValue;
        }
        finally {
            // Logged on every return and when an exception propagates.
            TTLog.log("QV getLocatorBy " + strategy + " in " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    // Function to retrieve resource Id
    private static String getResourceIdLocator(View decorView, View view) {
        // An empty entry name for the id makes ID return null, and getAllLocator then skips it.
        String resourceIdName = ContextUtils.getInstance().getResourceEntryName(view.getId());
        return resourceIdName.isEmpty() ? null : getIndexedLocator(decorView, view, LocatorStrategy.ID, resourceIdName);
    }

    /* Returns string of maximum length MAX_TEXT_LENGTH */
    private static String truncateText(String aString) {
        // Keeps the first 80 characters; shorter strings are returned as they are.
        if (aString.length() <= MAX_TEXT_LENGTH) {
            return aString;
        }
        return aString.substring(0, MAX_TEXT_LENGTH);
    }

    /* Function for retrieving text locator */
    private static String getTextLocator(View decorView, TextView textView) {
        // Empty text yields null, so TEXT contributes nothing for this view.
        String locatorText = textView.getText().toString();
        LocatorStrategy locatorStrategy;

        // if empty text, don't use text for locator
        if (locatorText == null || locatorText.length() <= 0) {
            return null;
        }

        // Splits on runs of CR and LF, so blank lines between text lines vanish. Text that starts
        // with a line break gets an empty first element.
        String[] lines = locatorText.split("[\\r\\n]+");

        // use exact text as a strategy as default
        locatorStrategy = LocatorStrategy.TEXT;
        // Example: a 100-character single line keeps its first 80 characters and is matched with
        // textStartsWith.
        if (lines.length == 1) {
            // truncate the text to 80 characters
            if (locatorText.length() > MAX_TEXT_LENGTH) {
                locatorText = locatorText.substring(0, MAX_TEXT_LENGTH);
                // If we have truncated the string, we want to match at the start of the string.
                locatorStrategy = LocatorStrategy.TEXT_STARTS_WITH;
            }
        }
        else {
            // if multiline, compare the first line first
            if (lines[0].length() > 0) {
                // For multi-line text, the first line (at most 80 characters) is looked up as
                // exact TEXT. A result of 0 or -1 keeps TEXT; a positive index switches to
                // textStartsWith and then tries the last line.
                locatorText = truncateText(lines[0]);
                // Despite its name, startCount is the view's index among the matches, or -1 if it
                // is not found.
                int startCount = countMatchingElements(decorView, textView, locatorStrategy, locatorText);
                if (startCount > 0) {
                    locatorStrategy = LocatorStrategy.TEXT_STARTS_WITH;
                    // if the first line is not enough, try the last line
                    if (lines[lines.length-1].length() > 0) {
                        // The last line is counted under TEXT_ENDS_WITH and replaces the first
                        // line only when its index is lower. Example: index 2 for the first line
                        // and 0 for the last switches to textEndsWith. A long line keeps its end.
                        String lastLine = lines[lines.length-1];
                        // The final 80 characters of a long last line are kept, because it is
                        // matched by suffix.
                        String endLocatorText = lastLine.length() > MAX_TEXT_LENGTH ? lastLine.substring(lastLine.length() - MAX_TEXT_LENGTH) : lastLine;
                        int endCount = countMatchingElements(decorView, textView, LocatorStrategy.TEXT_ENDS_WITH, endLocatorText);

                        // use the last line if it gives the lower index
                        if (endCount < startCount) {
                            locatorText = endLocatorText;
                            locatorStrategy = LocatorStrategy.TEXT_ENDS_WITH;
                        }
                    }
                }
            }
            else {
                // try to use the last line if the first is empty
                if (lines[lines.length-1].length() > 0) {
                    // With an empty first line, the last line is matched with textEndsWith,
                    // keeping its final 80 characters when longer. If it is empty too, no text
                    // locator is made.
                    locatorStrategy = LocatorStrategy.TEXT_ENDS_WITH;
                    String lastLine = lines[lines.length-1];
                    locatorText = lastLine.length() > MAX_TEXT_LENGTH ? lastLine.substring(lastLine.length() - MAX_TEXT_LENGTH) : lastLine;
                }
                else {
                    return null;
                }
            }
        }
        return getTextLocatorWithPrefix(decorView, textView, locatorStrategy, locatorText);
    }
    
    private static String getTextLocatorWithPrefix(View decorView, View view, LocatorStrategy locatorStrategy, String locatorText) {
        // Verify the uniqueness and get the index of the view from the text.
        // If there're multiple views with the same text, then append [index]
        // to specify the locator exactly.
        int index = countMatchingElements(decorView, view, locatorStrategy, locatorText);

        // Example: the view that is third among views whose text starts with Total gives
        // textStartsWith=Total[2]. If the view is not among the matches, appendIndex returns null.
        String prefix = null;
        if (locatorStrategy == LocatorStrategy.TEXT_STARTS_WITH) prefix = TEXT_STARTS_WITH_PREFIX;
        else if (locatorStrategy == LocatorStrategy.TEXT_ENDS_WITH) prefix = TEXT_ENDS_WITH_PREFIX;
        else if (locatorStrategy == LocatorStrategy.TEXT) prefix = TEXT_PREFIX;

        return appendIndex(prefix + locatorText, index);
    }
    
    /**
     * A fragment index, when present, replaces counting, so a fragment at index 3 gives value[3]
     * even when the value is unique on screen.
     */
    private static String getIndexedLocator(View decorView, View view, LocatorStrategy locatorStrategy, String locatorValue) {

        // Retrieve the index from the fragment if there is one.
        // If the view is not associated with a fragment, index will be -1.
        int index = getFragmentViewIndex(view);

        // Verify the uniqueness and get the index of the view from the tag or text.
        // If there're multiple views with the same tag or text, then append [index]
        // to specify the locator exactly.
        if ( index < 0 ) {
            // Counting happens only when the view is not a registered fragment view.
            index = countMatchingElements(decorView, view, locatorStrategy, locatorValue);
        }
        return appendIndex(locatorValue, index);
    }
    
    /**
     * @param path path to add index to
     * @param index index to add to the path
     * @return null if index is negative, the path + [index], or path if index is 0.
     */
    private static String appendIndex(String path, int index) {
        // Example: Button with index 2 gives Button[2], with index 0 gives Button, and with -1
        // gives null.
        if (index < 0) {
            return null;
        }
        return (index > 0) ? path + "[" + index + "]" : path;
    }

    /**
     * This method parses through the view hierarchy to help determine if the index of
     * the element should be displayed.
     *
     * @param view The view currently being looked at.
     * @param strategy The locating strategy.
     * @return -1 when not found, otherwise the index of the view among the matching elements.
     */

    protected static int countMatchingElements(View decorView, View view, LocatorStrategy strategy, String matcher) {
        long startTime = System.currentTimeMillis();
        try {
            TTNativeElement root;
            // The search starts at the decor view when the activity manager got the window from
            // the system, and at the driver's root element otherwise.
            if (TTActivityManager.getInstance().isWindowRetrievedFromSystem()) {
                root = TTNativeElement.elementWithView(decorView, false);
            }
            else {
                root = TTNativeElement.rootElement();
            }
            return findMatchIndex(view, root, strategy, matcher);
        } finally {
            TTLog.log("QV getLocatorIndexForStrategy in " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    /**
     * @return index of the view among the matching elements, or -1 when not found.
     */
    protected static int findMatchIndex(View view, TTNativeElement root, LocatorStrategy strategy, String matcher) {
        // A missing root is logged and treated like a view not found.
        if (root == null) {
            TTLog.log("ERROR !! Not found in the hierarchy : " + view);
            return -1;
        }

        int index = 0;
        boolean found = false;
        List<TTNativeElement> elements = root.findElementsBy(strategy, matcher);

        // The whole list is scanned without stopping early, so if the view were listed twice the
        // later position would win. The index is the position in findElementsBy order, 0 for the
        // first match.
        for (int i=0; i < elements.size(); i++) {
            if (view == elements.get(i).getView()) {
                found = true;
                index = i;
            }
        }

        if ( ! found ) {
            TTLog.log("ERROR !! Not found in the hierarchy : " + view);
            return -1;
        }

        return index;
    }

	/**
	 * Handles a capture request from a task. A result is queued as output-captureScreenshot with
	 * an empty tolerance, through addRecordedAction, so only while recording and with the locator
	 * off. Any exception, such as a cast failure on the task data, is logged and nothing is
	 * queued.
	 */
	public static void captureScreenshot(Task callbackTask) {
        try {
            Map<?, ?> task = (Map<?, ?>) callbackTask.getData();
            if (task != null) {
                Map<?, ?> params = (Map<?, ?>) task.get("params");
                if (params != null) {
                    String screenshotData = null;
                    String uid = (String) params.get("uid");
                    String supplementName = (String) params.get("supplementName");
                    String tolerance = "";
                    String captureMode = (String)params.get("captureMode");
                    // A missing captureMode defaults to viewOnly.
                    if ( captureMode== null ) captureMode = "viewOnly";

                    String locatorString = (String) params.get("locator");
                    String locator = Locator.parseLocator(locatorString).getLocatorValue();
                    TTNativeElement element = null;

                    // capture whole screen or element
                    if (locator != null && !"".equals(locator)) {
                        // Bounds capture is used for a frame= locator or in frameViews mode, even
                        // when the locator names an element.
                        if (locator.startsWith("frame=") || captureMode.equals("frameViews"))
                            screenshotData = TTAutomationTaskHandler.getScreenshotWithBounds(locator, captureMode);
                        else {
                            element = TTAutomationTaskHandler.findElement(locator);
                            if(element != null && element.getView() != null)
                               screenshotData = TTScreenShot.screenshot(element.getView());
                        }
                    } else {
                        // With no locator, the whole screen is captured.
                        screenshotData = TTScreenShot.screenshot();
                    }

                    // A null result, from an element that was not found or a failed capture, is
                    // only logged.
                    if (screenshotData != null) {
                        TTRecordedAction ttAction = new TTRecordedActionBuilder()
                            .setAction("output-captureScreenshot")
                            .setScreenshot(screenshotData)
                            .setUid(uid)
                            .setSupplementName(supplementName)
                            .setTolerance(tolerance)
                            .setCaptureMode(captureMode)
                            .build();

                            addRecordedAction(null, ttAction);
                    } else {
                        TTLog.log("Unexpected error while capturing view screenshot");
                    }
                } else {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            } else {
                TTLog.log("Unable to capture screenshot, empty data in task");
            }
        } catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
    }

    /**
     * Finds the first WebView element through a kindof locator. It captures the whole web view,
     * one element of the page named by the locator, or a frame region. A missing WebView leaves
     * screenshotData null, which is logged.
     */
    public static void webCaptureScreenshot(Task callbackTask) {
        try {
            Map<?, ?> task = (Map<?, ?>) callbackTask.getData();
            if (task != null) {
                Map<?, ?> params = (Map<?, ?>) task.get("params");
                if (params != null) {
                    String screenshotData = null;
                    String uid = (String) params.get("uid");
                    String supplementName = (String) params.get("supplementName");
                    String tolerance = "";

                    String locatorString = (String) params.get("locator");
                    String locator = Locator.parseLocator(locatorString).getLocatorValue();
                    
                    // The cast assumes the element found for a WebView class name is a
                    // TTNativeWebViewElement.
                    TTNativeWebViewElement element = (TTNativeWebViewElement) TTAutomationTaskHandler.findElement("kindof="+WebView.class.getName());
                    if (element != null && element.getView() != null) {
                        // capture either webview, webview frame or element in webview.
                        if (locator != null && !"".equals(locator)) {
                            if ( ! locator.startsWith("frame=")) {
                                screenshotData = TTScreenShot.screenshotWebView(element.getView(), locator);
                            }
                            else {
                                // Example: frame={10,20,300,400} becomes 10,20,300,400, read as
                                // left, top, width and height. A non-integer part throws
                                // NumberFormatException, which the outer catch logs.
                                String [] proxyBounds = locator.replaceAll("frame=", "").replace("{", "").replace("}", "").split(",");
                                int x = Integer.parseInt(proxyBounds[0]); // left
                                int y = Integer.parseInt(proxyBounds[1]); // top
                                int width = Integer.parseInt(proxyBounds[2]);
                                int height = Integer.parseInt(proxyBounds[3]);
                                screenshotData = TTScreenShot.screenshotWebView(element.getView(), x, y, width, height);
                            }
                        } else {
                            screenshotData = TTScreenShot.screenshot(element.getView());
                        }
                    }

                    if (screenshotData != null) {
                        TTRecordedAction ttAction = new TTRecordedActionBuilder()
                            .setAction("output-webCaptureScreenshot")
                            .setScreenshot(screenshotData)
                            .setUid(uid)
                            .setSupplementName(supplementName)
                            .setTolerance(tolerance)
                            .build();

                        addRecordedAction(null, ttAction);
                    } else {
                        TTLog.log("Unexpected error while capturing web view screenshot");
                    }
                }
                else {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            } else {
                TTLog.log("Unable to capture screenshot, empty data in task");
            }
        } catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
    }

    /**
     * The list position is recorded as an id= locator, so position 3 gives id=3.
     */
    public void recordSelectItem(int position) {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            String locator = "id=" + Integer.toString(position);
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction(TTAppAction.SELECT_ITEM.toString())
                .setLocator(locator)
                .build();
            TTLog.log("======> Recorded action: ["+TTAppAction.SELECT_ITEM.toString()+" locator=" + locator);
            addRecordedAction(null, ttAction);
        }
    }

    /**
     * This records user action of changing DatePicker by TextView to record date-change action.
     *
     * @param locator the locator of the date view
     * @param dateType date kind of TextView
     * @param dateString the date text in the format of the date kind
     */

    public static void recordSelectDate(String locator, String dateType, String dateString) {
        // A null dateType records nothing. An empty date, or one that fails to parse, records an
        // empty dateValue.
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            if (dateType == null)
                return;

            String dateValue = "";
            // set empty string for a null action
            if (dateString != null && !dateString.isEmpty() ) {
                try {
                    // The output pattern uses a 12-hour clock with an AM/PM marker. For example, a
                    // time input of 14:05 parses to 02:05:00 PM on the formatter's default date.
                    SimpleDateFormat resultdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                    // Parsing uses the shared format for the input type, so the year, month and
                    // day come out as zero-padded numbers.
                    Date date = getDateFormat(dateType).parse(dateString);
                    dateValue = resultdf.format(date);
                }
                catch (ParseException e) {
                    TTLog.log("recordSelectDate: Unable to parse dateString=\""+dateString+"\"");
                }
            }
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction(TTAppAction.SELECT_DATE.toString())
                .setLocator(locator)
                .setDateValue(dateValue)
                .build();
            TTLog.log("======> Recorded action: ["+TTAppAction.SELECT_DATE.toString()+" locator=" + locator+" dateValue=\""+dateValue+"\"");
            addRecordedAction(null, ttAction);
        }
    }

    /**
     * Unknown types, and date itself, use DATE_FORMAT.
     */
    private static DateFormat getDateFormat(String dateType) {
        DateFormat df = DATE_FORMAT;
        if (dateType.equals("date")) {
            df = DATE_FORMAT;
        }
        else if (dateType.equals("month")) {
            df = MONTH_FORMAT;
        }
        else if (dateType.equals("week")) {
            df = WEEK_FORMAT;
        }
        else if (dateType.equals("time")) {
            df = TIME_FORMAT;
        }
        else if (dateType.equals("datetime-local")) {
            df = DATETIME_LOCAL_FORMAT;
        }
        return df;
    }

    /**
     * record dialog dismiss action
     */
    public void recordDismiss() {
        // Not recorded in web mode. The locator is an empty string.
        if (isRecording() && !TTTouchLocator.isEnabled() && !TouchTestDriver.getInstance().isTouchTestWeb()) {
            String locator = "";
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction(TTAppAction.DISMISS.toString())
                .setLocator(locator)
                .build();
            TTLog.log("======> Recorded action: ["+TTAppAction.DISMISS.toString()+" locator=" + locator + "]");
            addRecordedAction(null, ttAction);
        }
    }

    /*
     * record shake event
     */
    public static void recordShake() {
        // The precision gesture in progress is invalidated first, as recordScroll does, so the
        // shake stands alone.
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

            TTLog.log("recordShake:");
            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction(TTAppAction.SHAKE.toString())
                .build();

            TTLog.log("Recorded action: [" + TTAppAction.SHAKE.toString() + "]");

            addRecordedAction(null, action);
        }
    }

    /**
     * Turns the touch locator on when cmd is enable and off for any other value, including null.
     * Empty action, output and validation strings become null; uid, supplementName and captureMode
     * pass through as given.
     */
    public static void activateTouchTestLocator(final Task callbackTask) {
        try {
            Map<?, ?> task = (Map<?, ?>) callbackTask.getData();
            if (task != null) {
                Map<?, String> params = (Map<?, String>) task.get("params");
                if (params != null) {
                    String locatorAction = params.get("action");
                    String output = params.get("output");
                    String validation = params.get("validation");
                    String command = params.get("cmd");
                    String uid = params.get("uid");
                    String supplementName = params.get("supplementName");
                    String captureMode = params.get("captureMode");

                    // Null rather than empty lets setEnabled treat an absent parameter and an
                    // empty one alike.
                    if (locatorAction != null && locatorAction.length() == 0) locatorAction = null;
                    if (output != null && output.length() == 0) output = null;
                    if (validation != null && validation.length() == 0) validation = null;

                    // The result is passed straight to setEnabled; no recorded action is queued
                    // here.
                    TTTouchLocator.setEnabled("enable".equals(command), locatorAction, output, validation, uid, supplementName, captureMode);
                } else {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            } else {
                TTLog.log("Unable to capture screenshot, empty data in task");
            }
        } catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
    }

    /**
     * Queues the locator results through addAction, because addRecordedAction drops everything
     * while the touch locator is still on, as it is at this point. The results are queued only
     * while recording, and the locator is turned off either way.
     */
    public static void sendLocatorsAndDeactivateTouchTestLocator(Locator locator, String uid, String supplementName) {
        if (TTRecorder.isRecording()) {
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction("locatorResults")
                .setLocators(locator)
                .setUid(uid)
                .setSupplementName(supplementName)
                .build();
            TTRecorder.addAction(ttAction);
        }

        // Disabling happens after queuing, so the results are already in the queue.
        TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
    }

    /**
     * Picks the web or native screenshot action from the locator mode. Unlike the other two
     * methods here, it leaves the touch locator enabled.
     */
    public static void sendScreenshotAndDeactivateTouchTestLocator(String screenshot, Locator locator, String uid, String supplementName) {
        if (TTRecorder.isRecording()) {
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction(TTTouchLocator.getMode() == TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode ? "output-webCaptureScreenshot" : "output-captureScreenshot")
                .setScreenshot(screenshot)
                .setLocators(locator)
                .setUid(uid)
                .setSupplementName(supplementName)
                .build();
            TTRecorder.addAction(ttAction);
        }
    }

    /**
     * disableLocator is queued only while recording, but the locator is turned off in every case.
     */
    public static void deactivateTouchTestLocator() {
        if (TTRecorder.isRecording()) {
            TTRecordedAction ttAction = new TTRecordedActionBuilder()
                .setAction("disableLocator")
                .build();
            TTRecorder.addAction(ttAction);
        }

        TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
    }

    /**
     * With auto-capture on, queues a job on the single executor thread. The job adds a
     * waitForVerifyScreenshotDelay action (none for a zero delay), sleeps that long, then adds a
     * full-screen output-captureScreenshot. These go through addAction, so they are added even if
     * recording stops during the delay.
     */
    protected static void submitAutoCapture() {
        if(!autoCaptureScreenshot) {
            return;
        }
        executor.submit(new Runnable() {
            public void run() {
                try {

                    TTLog.log("add output-captureScreenshot");

                    // The delay action sits in the queue ahead of its screenshot, carrying the
                    // same delay.
                    if(autoCaptureDelay != 0) {
                        TTRecordedAction ttAction = new TTRecordedActionBuilder()
                                .setAction(WAIT_FOR_VERIFY_SCREENSHOT_DELAY)
                                .setDelay(autoCaptureDelay)
                                .build();

                        TTRecorder.addAction(ttAction);
                    }
                    // The sleep runs on the executor thread, so the thread that records actions is
                    // not blocked. With the default setting this is 300 ms.
                    Thread.sleep(autoCaptureDelay);

                    TTRecordedAction ttAction = new TTRecordedActionBuilder()
                            .setAction("output-captureScreenshot")
                            .setScreenshot(TTScreenShot.screenshot())
                            .build();

                    TTRecorder.addAction(ttAction);

                } catch (Exception e) {
                    TTLog.log("Unable to capture screenshot", e);
                }
            }
        });
    }

    /**
     * Called on every startRecording. If the delay param is missing, it throws
     * NullPointerException; if it is not numeric, NumberFormatException. Either is caught and
     * logged, which leaves the old delay while the flag has already been updated.
     */
    public static void updateRecordingSetting(final Task callbackTask) {
        try {
            Map<?, ?> task = (Map<?, ?>) callbackTask.getData();
            if (task != null) {
                Map<?, String> params = (Map<?, String>) task.get("params");
                if (params != null) {
                    String captureScreenshot = params.get("autoCaptureScreenshot");
                    String captureScreenshotDelay = params.get("autoCaptureScreenshotDelay");

                    // Boolean.valueOf gives true only for the text true in any case, and false for
                    // null.
                    autoCaptureScreenshot = Boolean.valueOf(captureScreenshot);
                    // An empty delay gives 300 ms; a delay of 0 skips the delay action and the
                    // sleep.
                    autoCaptureDelay = captureScreenshotDelay.isEmpty() ? DEFAULT_DELAY_MS : Long.valueOf(captureScreenshotDelay);
                }
                else {
                    TTLog.log("Unable to initialize auto capture, no params found in task");
                }
            }
            else {
                TTLog.log("Unable to initialize auto capture, empty data in task");
            }
        }
            catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
    }
    /**
     * Restores the defaults: no auto-capture and a 300 ms delay.
     */
    public static void resetRecordingSetting() {
        autoCaptureScreenshot = false;
        autoCaptureDelay = DEFAULT_DELAY_MS;
    }

    /**
     * Pan recorded with a caller-supplied locator, so unlike recordPan no locator is computed
     * here.
     */
    public static void recordPanWithOptions(View targetView, Locator locator,float tapX,  float tapY, String panPrecision) {
        recordPanAction(targetView, locator, tapX, tapY, panPrecision, TTAppAction.PAN.toString());
    }

    /**
     * Same flow as recordPanWithOptions, recorded as TAPPAN.
     */
    public static void recordTapPanWithOptions(View targetView, Locator locator,float tapX, float tapY, String panPrecision) {
        recordPanAction(targetView, locator, tapX, tapY, panPrecision, TTAppAction.TAPPAN.toString());
    }

    /**
     * Records a pan or tap-pan action, depending on the action supplied.
     *
     * @param targetView the view the action was performed on
     * @param locator the locator of the hit view
     * @param tapX the x offset of the tap
     * @param tapY the y offset of the tap
     * @param panPrecision the pan precision
     * @param action the action to record
     */
    private static void recordPanAction(
        View targetView, Locator locator,
        float tapX, float tapY, String panPrecision, String action) {

        if (isRecording() && !TTTouchLocator.isEnabled()) {

            TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();

            Map<String, String> options = new HashMap<String, String>();
            options.put("precision", panPrecision);
            // The tap offset is written as x,y, for example 12.5,40.0. The same precision and
            // offset are also set on the action itself, while this options map appears in the log
            // line.
            options.put("tapOffset", tapX + "," + tapY);

            TTRecordedAction ttActionInstance = actionBuilder.setAction(action)
                .setLocator(locator.toJsonString())
                .setPrecision(panPrecision)
                .setOffset(tapX + "," + tapY)
                .build();

            TTLog.log("Recorded action: [" + action
                + ", locator: " + locator.toJsonString()
                + ", options: " + options + "]");

            addRecordedAction(targetView, ttActionInstance);
        }
    }

    public static void recordTapWithOptions(
        View targetView, Locator locator,
        PointF delta, String precisionValue,
        float duration, int numTaps) {

        if (isRecording() && !TTTouchLocator.isEnabled()) {
            // In web mode, only taps on a WebView are recorded.
            if (!TouchTestDriver.getInstance().isTouchTestWeb() || (targetView instanceof WebView)) {
                // Only taps that pass the web-mode test cancel the gesture being built for the
                // view.
                TTMotionEventGestureRecorder.getInstance().cancelRecording(targetView);

                TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();

                Map<String, String> options = new HashMap<String, String>();
                options.put("duration", String.valueOf(duration));

                if (delta != null) {
                    options.put("tapOffset", delta.x + "," + delta.y);
                }

               options.put("tapCount", String.valueOf(numTaps));
               options.put("touchCount", "1");
               // In web mode every tap is recorded as click. Otherwise two taps give DOUBLE_TAP
               // and any other count gives TAP. The options always hold duration, tapCount and
               // touchCount 1, plus tapOffset when delta is given: a delta of (5,7) gives 5.0,7.0.
               String action = TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : (numTaps == 2) ? TTAppAction.DOUBLE_TAP.toString() : TTAppAction.TAP.toString();

                TTRecordedAction ttActionInstance = actionBuilder.setAction(action)
                    .setLocator(locator.toJsonString())
                    .setOptions(options)
                    .setPrecision(precisionValue)
                    .build();

                TTLog.log("Recorded action: [" + TTAppAction.TAP.toString()
                    + ", locator: " + locator.toJsonString()
                    + ", options: " + options + "]");

                addRecordedAction(targetView, ttActionInstance);
            }
        }
    }

	public static void recordPendingType() {
		final TouchTestDriver driver = TouchTestDriver.getInstance();

		TTLog.log("Record PendingType: value: " + driver.getPendingTypeValue() + ", locator: " + driver.getPendingTypeLocator() + ", isPassword: " + driver.isPendingTypePassword());

		final TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
		// Queues the driver's pending typed value through addAction, with no recording check, then
		// clears it. In web mode the action is TYPE; otherwise it is webTypePassword or webType,
		// depending on the password flag.
		addAction(actionBuilder
					.setAction(driver.isTouchTestWeb() ? TTAppAction.TYPE.toString() : (driver.isPendingTypePassword() ? "webTypePassword" : "webType"))
					.setLocator(driver.getPendingTypeLocator())
					.setValue(driver.getPendingTypeValue())
					.build());

		driver.clearPendingType();
	}

	/**
	 * Records the selected web view by its locator value through addAction, so neither the
	 * recording check nor the touch-locator check applies here.
	 */
	public static void recordSelectWebView(Locator locator) {
		final TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
		final String action = TTAppAction.SELECT_WEB_VIEW.toString();
		addAction(actionBuilder
				.setAction(action)
				.setLocator(locator.getLocatorValue())
				.build());
	}
}
