package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.DecorViewListener;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorPopover;
import com.dalnonex.android.utils.RecursiveViewIterator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Current Activity manager.<br/>
 * <br/>
 * TTActivityManager is responsible of returning the top current activity.<br/>
 * TTActivityManager handles also the dynamically created popup windows.<br/>
 * <p/>
 * <br/>
 * The implementation of the top current activity is using Android private APIs.<br/>
 * Unfortunately the implementation is different depending on the API version. TTActivityManager handles all cases and
 * returns a unique TTCurrentActivity<br/>
 *
 * @see TTCurrentActivity
 * @see TTRootElement
 */
public class TTActivityManager {

    private static volatile TTActivityManager self;

    private static volatile boolean isWindowRetrievedFromSystem = false;

    private static final Object lock = new Object();

    private static final TTCurrentActivity UNKNOWN_ACTIVITY = new TTCurrentActivity();

    /**
     * 10 retries of 100 ms each, about one second in total.
     */
    private static final int maxActivityRetries = 10;
    private static final int defaultActivityRetryTimeoutInMilliSecs = 100;

    private LinkedHashSet<View> subWindowViews = new LinkedHashSet<View>();
    private WeakHashMap<View, View> viewToTopViewCache;
    private HashMap<String, WeakReference<View>> locatorAndTopViewToViewCache;

    public static TTActivityManager getInstance() {
        if (self == null) {
            synchronized (lock) {
                if (self == null) {
                    self = new TTActivityManager();
                }
            }
        }
        return self;
    }

    private TTActivityManager() {
        this.viewToTopViewCache = new WeakHashMap<View, View>();
        this.locatorAndTopViewToViewCache = new HashMap<String, WeakReference<View>>();
    }

    // Handle of the root views, obtained through reflection on private APIs
    private final HashMap<Class, Field> m_allFieldsCache = new HashMap<Class, Field>();
    /**
     * m_decorsView and m_windowsOrPopupWindows are kept parallel. Every insert puts the decor and
     * its window or popup at the same index, and every removal drops both, because findTopActivity
     * reads the window at the decor's index. Index 0 holds the most recently found entry.
     */
    private final List<View> m_decorsView = new ArrayList<View>();
    private final List<View> m_lastDecorsView = new ArrayList<View>();
    private final List<Object> m_windowsOrPopupWindows = new ArrayList<Object>();

    // Root elements listed when dumping the state
    private final List<TTNativeElement> m_rootElement = new ArrayList<TTNativeElement>();

    private final Map<Object, View> m_viewRoots = new HashMap<Object, View>();
    private final Map<View, Object> m_decorsViewToViewRoots = new HashMap<View, Object>();
    private final Map<View, Object> m_decorsViewToWindowsOrPopupWindows = new HashMap<View, Object>();
    private Constructor<? extends TTWindowCallback> m_windowCallbackConstructor;
    private Field m_viewRootViewField;

    // Internal states
    private Handler m_handler;
    private static Field m_windowManagerGlobal_roots;
    private static Object m_windowManagerGlobal;
    private Object[] m_rootViews;

    private volatile boolean m_running = false;
    private Thread m_updater;

    /**
     * Pause between updater passes, in milliseconds.
     */
    private final long m_delay = defaultActivityRetryTimeoutInMilliSecs;

    private final CountDownLatch m_initializationLatch = new CountDownLatch(1);

    private final List<DecorViewListener> m_decorViewChangedListeners = new ArrayList<DecorViewListener>();

    private Context m_lastContext;

    public boolean isRunning() {
        synchronized (lock) {
            return m_running;
        }

    }

    static class TTActivityManagerViewRootNotReady extends Exception {
        private static final long serialVersionUID = 1L;
    }

    static class TTActivityManagerUnableToGetRootView extends Exception {

        private static final long serialVersionUID = 1L;

        public TTActivityManagerUnableToGetRootView(final String strError) {
            super(strError);
        }

    }

    // This is the base Activity that we use to get access to the window manager
    private Activity m_baseActivity;

    protected HashSet<Object> m_currentRoots;

    /**
     * Return the Base activity.
     */
    public Activity getMainActivity() {
        return m_baseActivity;
    }

    /**
     * Clears the sub window view caches.
     */
    public void ClearCaches() {
        synchronized (subWindowViews) {
            subWindowViews.clear();
        }
        viewToTopViewCache.clear();
        locatorAndTopViewToViewCache.clear();
    }

    /**
     * Initialize the activity manager and start the activity manager thread
     * 
     * @param baseActivity Process owner activity
     */
    public synchronized void init(final Activity baseActivity, boolean alsoInitHitTest) {
        TTLog.log("TTActivityManager: init");
        if (!m_running) {
            // The Handler binds to the calling thread's Looper, so init must run on a thread that
            // has one. Invalidations and listener notifications are all posted to that thread.
            m_handler = new Handler();

            this.m_baseActivity = baseActivity;

            addDecorViewChangedListener(HitTestManager.getInstance());

            if (alsoInitHitTest) {
                TTLog.debug("TTActivityManager: starting updater thread");
                HitTestManager.getInstance().start();
            } else {
                TTLog.debug("TTActivityManager: recording not in progress, not starting hitTest");
            }

            m_updater = new Thread(new Runnable() {

                public void run() {
                    TTLog.log("TTActivityManager: starting...");
                    // Created on the updater thread before the first pass, because refreshViews
                    // clears it at the start of each pass.
                    if (m_currentRoots == null) {
                        m_currentRoots = new HashSet<Object>();
                    }
                    
                    while (m_running) {
                        try {
                            refreshViews();
                            try {
                                Thread.sleep(m_delay);
                            } catch (InterruptedException e) {
                            }
                        } catch (TTActivityManagerViewRootNotReady e) {
                            TTLog.log("TTActivityManager: viewRoot was not ready, will retry", e);
                        } catch (TTActivityManagerUnableToGetRootView e) {
                            // Escapes the loop and ends the updater thread; m_running stays true,
                            // so a later init only logs "already started".
                            throw new RuntimeException(e);
                        } catch (Exception e) {
                            TTLog.log("TTActivityManager: Unable to instanciate TouchTest activity manager", e);

                        }
                    }
                    TTLog.log("TTActivityManager: stopped");
                }

            },"TouchTestActivityManager");
            // Set before start() so the loop's first check already sees true.
            m_running = true;

            m_updater.setUncaughtExceptionHandler(new TTUncaughtExceptionHandler());

            m_updater.start();

        } else {
            TTLog.log("TTActivityManager: already started");

            // On a repeated init, the hit-test monitor can still be started, but it is not added
            // as a listener again.
            if (alsoInitHitTest) {
                TTLog.debug("TTActivityManager: starting updater thread");
                HitTestManager.getInstance().start();
            }
        }
    }

    /**
     * Returns the root element the activity. <br/>
     * 
     * @return first TTElement
     */
    public TTNativeElement rootElement() {
        TTCurrentActivity currentActivity = getCurrentActivity();
        // One root when only the activity's own decor is shown. With a popup, the activity decor
        // plus the popup decor. When the top decor is another window, such as a dialog, the
        // activity decor plus that top decor.
        if (currentActivity.getDecorView() == currentActivity.getActivity().getWindow().getDecorView()
                && currentActivity.getPopupWindowDecorView() == null) {
            return new TTRootElement(m_lastContext, new TTNativeElement[] {
                TTNativeElement.elementWithView(currentActivity.getActivity().getWindow().getDecorView(), true)
            });
        } else if (currentActivity.getPopupWindowDecorView() != null) {
            return new TTRootElement(m_lastContext, new TTNativeElement[] {
                TTNativeElement.elementWithView(currentActivity.getActivity().getWindow().getDecorView(), true),
                TTNativeElement.elementWithView(currentActivity.getPopupWindowDecorView(), true)
            });
        } else {
            return new TTRootElement(m_lastContext, new TTNativeElement[] {
                TTNativeElement.elementWithView(currentActivity.getActivity().getWindow().getDecorView(), true),
                TTNativeElement.elementWithView(currentActivity.getDecorView(), true),
            });
        }
    }

    private TTCurrentActivity m_currentActivity;

    public TTCurrentActivity getCurrentActivity() {
        // The updater thread is the one that releases the latch, so it must never wait on it.
        // Until a first activity is found it gets UNKNOWN_ACTIVITY instead, and dumpState compares
        // against that instance by identity.
        if (Thread.currentThread() == m_updater && m_currentActivity == null) {
            return UNKNOWN_ACTIVITY;
        } else {
            if (m_currentActivity == null) {

                // Without a running updater nothing releases the latch, so waiting here would
                // block the main thread forever. Other threads in that state wait until init runs.
                if (Looper.myLooper() == Looper.getMainLooper() && !m_running) {
                    throw new RuntimeException("getCurrentActivity() should not called from the main thread if it has not been initialized before");
                }

                try {
                    TTLog.log("TTActivityManager: waiting for initialization to be complete...");
                    m_initializationLatch.await();
                } catch (InterruptedException e) {
                    TTLog.log("TTActivityManager: unexpected error " + e, e);
                }
            }

            TTCurrentActivity currentActivity = new TTCurrentActivity();
            // If the current activity has not yet loaded, put the thread to sleep for this
            // interval and try again.
            int count = 0;
            // At most 10 lookups with 100 ms sleeps between them, so a caller waits about one
            // second before the exception below. A found activity is cached, but every call still
            // looks it up again.
            while (currentActivity.getActivity() == null && count < maxActivityRetries) {
                try {
                    currentActivity = findTopActivity();
                    // If the activity is not loaded, log it
                    // and put the thread to sleep while the activity loads.
                    if (currentActivity.getActivity() == null) {
                        TTLog.debug("The current activity has not yet loaded.  Putting thread (" + Thread.currentThread().getId() + ")"
                                + " to sleep for " + "ms.");
                        Thread.sleep(this.defaultActivityRetryTimeoutInMilliSecs);
                    }
                } catch (InterruptedException e) {
                    // If the thread couldn't sleep, something bad has happened!
                    e.printStackTrace();
                }
                count++;
            }

            if (currentActivity.getActivity() != null) {
                m_currentActivity = currentActivity;
                TTLog.log("TTActivityManager: top activity is " + currentActivity.getActivity());
                TTLog.log("TTActivityManager: top decorview is " + currentActivity.getDecorView());
                if (currentActivity.getPopup() != null) {
                    TTLog.log("TTActivityManager: with a popup in focus " + m_currentActivity.getPopup());
                }

                return m_currentActivity;
            } else {
                throw new RuntimeException("TouchTest was unable to locate the current activity.");
            }

        }
    }

    /**
     * This function locates the current "Top Activity" from the decorsView list.
     * 
     * @return the CurrentActivity object, containing a reference to the top activity and,
     *         if available, the top popup window and its decor view.
     */
    private TTCurrentActivity findTopActivity() {
        TTCurrentActivity currentActivity = new TTCurrentActivity();
        int index = 0;
        synchronized (m_decorsView) {
            for (View decorView : m_decorsView) {
                if (decorView.isShown() && decorView.getWindowVisibility() == View.VISIBLE) {
                    if (currentActivity.getDecorView() == null) {
                        // Popup-class decors never become the top decor or supply the activity; they
                        // are reported only through the popup fields. The scan keeps going until the
                        // first visible decor whose context is an Activity.
                        if (!decorView.getClass().getName().contains("PopupWindow")) {
                            currentActivity.setDecorView(decorView);
                        }
                        // If this is a popup window, cache it.
                        Object window = m_windowsOrPopupWindows.get(index);
                        if (window instanceof PopupWindow) {
                            currentActivity.setPopupWindow((PopupWindow)window);
                            currentActivity.setPopupWindowDecorView(decorView);
                        }
                    }
                    // If this decor view has an activity as a context, store it.
                    if (getContext(decorView) instanceof Activity
                            && !decorView.getClass().getName().contains("PopupWindow")) {
                        currentActivity.setActivity((Activity)getContext(decorView));
                        break;
                    }
                }
                index++;
            }
        }

        return currentActivity;
    }

    private void refreshViews() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException,
            SecurityException, IllegalArgumentException, TTActivityManagerViewRootNotReady,
            TTActivityManagerUnableToGetRootView {

        if (Thread.currentThread() != m_updater) {
            throw new IllegalAccessError("Only m_threadOnwer can run this method");
        }

        long start = System.currentTimeMillis();

        Object[] rootViews = getRootViews(m_baseActivity);

        if (rootViews == null) {
            return;
        }

        if (this.subWindowViews != null) {
            // Refreshed on every updater pass. The field is volatile, so other threads read the
            // latest value.
            isWindowRetrievedFromSystem = getCurrentSubWindowViewVisible() != null;
        }

        m_currentRoots.clear();
        boolean changed = false;
        for (int i = 0; i < rootViews.length; ++i) {
            m_currentRoots.add(rootViews[i]);
            // A root whose view is not attached yet throws TTActivityManagerViewRootNotReady and
            // aborts the whole pass, including the removal step below. The run loop catches it
            // outside the sleep, so the pass is retried with no delay.
            changed |= registerViewRoot(rootViews[i]);
        }

        // Iterates over a copy because the loop removes entries from m_decorsView, and removing
        // while iterating it directly would throw ConcurrentModificationException.
        m_lastDecorsView.clear();
        m_lastDecorsView.addAll(m_decorsView);

        // detect unregistered views
        for (View decorView : m_lastDecorsView) {
            // Decors with no recorded root are never removed here; only unregisterView drops them.
            Object viewRoot = m_decorsViewToViewRoots.get(decorView);
            if (viewRoot != null) {
                // no more present
                if (!m_currentRoots.contains(viewRoot)) {

                    synchronized (m_decorsView) {
                        m_decorsView.remove(decorView);
                        Object windowOrPopupWindow = m_decorsViewToWindowsOrPopupWindows.remove(decorView);
                        if (windowOrPopupWindow != null) {
                            m_windowsOrPopupWindows.remove(windowOrPopupWindow);
                        }
                    }
                    if (viewRoot != null) {
                        m_decorsViewToViewRoots.remove(decorView);
                        m_viewRoots.remove(viewRoot);

                    }
                    TTLog.log("TTActivityManager: gone " + viewRoot);
                    changed = true;
                }
            }
        }

        if (changed) {
            TTLog.log("TTActivityManager: View change has been detected...");

            TTViewChange.getInstance().notifyListenersViewChanged();
            m_rootViews = rootViews;

            // cleanup the cache
            if (m_rootViews.length != m_viewRoots.size()) {
                TTLog.log("TTActivityManager: clean m_rootViews");
                ArrayList<Object> viewRootClone = new ArrayList<Object>(m_viewRoots.keySet());
                for (Object root : viewRootClone) {
                    if (m_currentRoots.contains(root) == false) {
                        m_viewRoots.remove(root);
                    }
                }
            }

            if (TTLog.s_debug) {
                dumpState();
                // Retrieve the current activity to determine if new views need
                // to be cached.  This must be called in order to cache new views
                // appearing in the UI (usually modals and popups).
                getCurrentActivity();
            }
        }

        // Elapsed milliseconds for this pass; only passes over 10 ms are logged.
        long elapsed = System.currentTimeMillis() - start;
        // Log the time spent updating the current activity
        if (elapsed > 10)
            TTLog.log("TTActivityManager: processed in " + elapsed);
    }

    public void setUpPopupWindowForProcessing(PopupWindow popup) {
        m_decorsViewToWindowsOrPopupWindows.put(popup.getContentView(), popup);
    }

    /**
     * Adds any new roots to the view heirarchy.
     * 
     * @param viewRoot
     * @return true if a new view roots have been added
     * @throws ClassNotFoundException
     * @throws SecurityException
     * @throws NoSuchFieldException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws TTActivityManagerViewRootNotReady
     */
    private boolean registerViewRoot(Object viewRoot) throws ClassNotFoundException, SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerViewRootNotReady {
        if (viewRoot == null) {
            return false;
        }

        boolean changed = false;

        final View decorView = getViewFromRoot(viewRoot);
        View registeredDecorView = m_viewRoots.get(viewRoot);

        if (decorView == null) {
            // this is still not ready, will try later
            throw new TTActivityManagerViewRootNotReady();
        }

        if (registeredDecorView == null || registeredDecorView != decorView) {
            if (registeredDecorView != null) {
                unregisterView(registeredDecorView);
            }

            try {
                Object owner = null;
                PopupWindow popupWindow = null;
                try {
                    owner = getViewOwner(decorView);
                } catch (NoSuchFieldException e) {
                    // A decor with no owner field can still be handled if
                    // setUpPopupWindowForProcessing stored its popup under this view. Otherwise
                    // the exception is rethrown, swallowed below, and the root stays unrecorded,
                    // so it is tried again on every pass.
                    popupWindow = (PopupWindow)m_decorsViewToWindowsOrPopupWindows.get(decorView);
                    if (popupWindow == null) {
                        // view is not a popup window
                        throw e;
                    }
                }

                // For a decor declared inside PopupWindow, the owner read above is the PopupWindow
                // itself. Any other owner type makes this cast fail into the generic catch.
                if (decorView.getClass().getName().contains("PopupWindow")) {
                    popupWindow = (PopupWindow)owner;
                }

                // The root counts as registered from here on, even when neither branch below adds
                // it, for example a TTTouchLocatorPopover or a window whose callback is null or
                // already wrapped while the window is listed. It is only looked at again once its root reports a different
                // view.
                m_viewRoots.put(viewRoot, decorView);
                m_decorsViewToViewRoots.put(decorView, viewRoot);

                // --- owner is not a window, do we have a popup
                if (popupWindow != null && !(popupWindow instanceof TTTouchLocatorPopover)) {
                    if (m_windowsOrPopupWindows.contains(popupWindow) == false) {
                        synchronized (m_decorsView) {
                            // Replaces whatever touch interceptor the popup already had, because a
                            // PopupWindow holds only one.
                            popupWindow.setTouchInterceptor(new TTWindowCallback(popupWindow));

                            TTLog.log("TTActivityManager: Found PopupWindow " + popupWindow + " on " + decorView
                                    + " context=" + decorView.getContext());
                            m_windowsOrPopupWindows.add(0, popupWindow);
                            m_decorsView.add(0, decorView);

                            m_decorsViewToWindowsOrPopupWindows.put(decorView, popupWindow);

                            m_lastContext = getContext(decorView);

                            changed = true;
                        }

                    }
                }
                // --- owner is a window
                else if (owner instanceof Window) {
                    Window window = (Window)owner;

                    // A callback already wrapped is never wrapped twice; its window is only added
                    // again when it is no longer listed. Windows with no callback are not tracked at all.
                    if (window.getCallback() != null && ((window.getCallback() instanceof TTWindowCallback) == false
                            || m_windowsOrPopupWindows.contains(window) == false)) {
                        synchronized (m_decorsView) {
                            if ((window.getCallback() instanceof TTWindowCallback) == false) {
                                window.setCallback(wrapWindowCallback(window, window.getCallback()));
                            }

                            TTLog.log("TTActivityManager: Found Window " + window + " on " + decorView + " callback="
                                    + window.getCallback() + " context=" + decorView.getContext());

                            // If a dialog was found before its activity, the activity's decor goes
                            // to index 1 so the dialog stays at index 0 and is still seen as on
                            // top.
                            int addAt = 0;
                            if (m_decorsView.size() > 0) {
                                // if the first in the list is not an activity but an activity has been discovered,
                                // reorder the hierachy
                                if ((getContext(m_decorsView.get(0)) instanceof Activity) == false
                                        && getContext(decorView) instanceof Activity) {
                                    addAt = 1;
                                    TTLog.log("TTActivityManager: Reordring the hierachy as dialog has been discovered before the activity");
                                }
                            }
                            m_windowsOrPopupWindows.add(addAt, window);
                            m_decorsView.add(addAt, decorView);

                            m_decorsViewToWindowsOrPopupWindows.put(decorView, window);

                            m_lastContext = getContext(decorView);

                            changed = true;

                            // Releases threads blocked in getCurrentActivity once the first
                            // activity window is known. Extra countDown calls after that have no
                            // effect on a latch of count 1.
                            if (m_currentActivity == null && (getContext(decorView) instanceof Activity)) {
                                TTLog.log("TTActivityManager: initialization complete");
                                m_initializationLatch.countDown();
                            }

                        }

                    }
                }
                // Posted to the handler's thread, since views may only be touched from the thread
                // that owns them. This runs for every new or replaced root, whether or not it was
                // added to the lists.
                m_handler.post(new Runnable() {

                    public void run() {
                        decorView.invalidate();
                    }
                });

                if (changed) {
                    notifyDecorViewChanged(decorView);
                }

            } catch (NoSuchFieldException e) {
                // silent fail, this is because we iterates into other view root
            } catch (Exception e) {
                TTLog.log("TTActivityManager: error on " + decorView, e);
            }

        }
        return changed;
    }

    /**
     * Dump the current internal state to the output stream.
     */
    private void dumpState() {
        TTLog.log("TTActivityManager: WindowManager.rootViews");
        for (int i = 0; i < m_rootViews.length; ++i) {
            TTLog.log("TTActivityManager:    - " + m_rootViews[i]);
        }

        TTLog.log("TTActivityManager: m_viewRoots");
        for (Object sView : m_viewRoots.keySet()) {
            TTLog.log("TTActivityManager:    - " + sView);
        }

        TTLog.log("TTActivityManager: m_decorsViewToWindowsOrPopupWindows");
        for (View decorView : m_decorsView) {
            TTLog.log("TTActivityManager:    - " + m_decorsViewToWindowsOrPopupWindows.get(decorView) + " attached to "
                    + decorView + " (" + decorView.getContext() + ")");
        }

        TTLog.log("TTActivityManager: m_windowsOrPopupWindows");
        for (Object windowOrPopupWindow : m_windowsOrPopupWindows) {
            TTLog.log("TTActivityManager:    - " + windowOrPopupWindow);
        }

        TTLog.log("TTActivityManager: m_decorsView");
        for (View decorView : m_decorsView) {
            TTLog.log("TTActivityManager:    - " + decorView);
        }

        if (getCurrentActivity() != UNKNOWN_ACTIVITY) {
            TTLog.log("TTActivityManager: rootElement is " + TTNativeElement.rootElement());
            for (TTNativeElement rootElement : this.m_rootElement) {
                try {
                    TTLog.log("TTActivityManager:    - " + rootElement.getViewHierarchy());
                } catch (Exception e) {
                    TTLog.log("TTActivityManager:    - " + rootElement.getView() + " : exception on view hierarcy "
                            + e);
                }
            }
        } else {
            TTLog.log("TTActivityManager: rootElement is still under lookup...");
        }
    }

    private TTWindowCallback wrapWindowCallback(final Window window, final Window.Callback callback)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException {

        TTWindowCallback windowCallback = null;
        // The proxy class is chosen by API level and loaded by name, and its constructor is cached
        // after the first use. Below API 11 the base class is built directly.
        if (TTDevice.getAPILevel() >= 12) {
            if (m_windowCallbackConstructor == null) {
                m_windowCallbackConstructor = Class.forName("com.dalnonex.android.proxy.TTWindowCallback12")
                        .asSubclass(TTWindowCallback.class).getConstructor(Window.class, Window.Callback.class);
            }
            windowCallback = m_windowCallbackConstructor.newInstance(window, callback);

        } else if (TTDevice.getAPILevel() == 11) {
            if (m_windowCallbackConstructor == null) {
                m_windowCallbackConstructor = Class.forName("com.dalnonex.android.proxy.TTWindowCallback11")
                        .asSubclass(TTWindowCallback.class).getConstructor(Window.class, Window.Callback.class);

            }
            windowCallback = m_windowCallbackConstructor.newInstance(window, callback);
        } else {
            windowCallback = new TTWindowCallback(window, callback);
        }

        return windowCallback;
    }

    private void unregisterView(View view) {
        synchronized (m_decorsView) {
            Object windowOrPopup = m_decorsViewToWindowsOrPopupWindows.remove(view);
            if (windowOrPopup != null) {
                TTLog.log("TTActivityManager: unregister " + windowOrPopup + " and " + view);
                m_windowsOrPopupWindows.remove(windowOrPopup);
            } else {
                TTLog.log("TTActivityManager: unregister " + view);
            }
            m_decorsView.remove(view);
        }
    }

    /**
     * The context of a decor view's window. From API 24 the decor view's own context is a
     * DecorContext, and the activity is the context of the window it keeps in mWindow.
     */
    private static Context getContext(View decorView) {
        Context context = decorView.getContext();
        if (context.getClass().getName().equals("com.android.internal.policy.DecorContext")) {
            try {
                Field f = decorView.getClass().getDeclaredField("mWindow");
                f.setAccessible(true);
                return ((Window) f.get(decorView)).getContext();
            } catch (Exception e) {
                TTLog.log("TTActivityManager: no window on " + decorView, e);
            }
        }
        return context;
    }

    private Object getViewOwner(View decorView) throws NoSuchFieldException, IllegalAccessException {
        Field f = m_allFieldsCache.get(decorView.getClass());
        if (f == null) {
            // "this$0" is the field through which an inner-class instance refers to its enclosing
            // instance, so for a decor view declared inside a window or popup class it yields that
            // owner. A view class without it throws NoSuchFieldException, which registerViewRoot
            // uses to tell foreign roots apart. Only successful lookups are cached, so a failing
            // class is reflected again on every pass.
            try {
                f = decorView.getClass().getDeclaredField("this$0");
            } catch (NoSuchFieldException e) {
                // From API 24 the decor view is a top-level class that keeps its window in mWindow.
                if (!decorView.getClass().getName().equals("com.android.internal.policy.DecorView")) {
                    throw e;
                }
                f = decorView.getClass().getDeclaredField("mWindow");
            }
            f.setAccessible(true);

            m_allFieldsCache.put(decorView.getClass(), f);
        }

        return f.get(decorView);
    }

    private View getViewFromRoot(Object viewRoot) throws ClassNotFoundException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        if (m_viewRootViewField == null) {
            Class<?> viewRootClass;
            try {
                // Either class keeps the attached root view in mView. It reads null until a view
                // is attached, which registerViewRoot treats as not ready.
                viewRootClass = Class.forName("android.view.ViewRoot");
            } catch (Exception e) {
                // newer platforms name the class ViewRootImpl
                viewRootClass = Class.forName("android.view.ViewRootImpl");
            }

            m_viewRootViewField = viewRootClass.getDeclaredField("mView");
            m_viewRootViewField.setAccessible(true);
        }

        return (View) m_viewRootViewField.get(viewRoot);
    }

    private static Object[] getRootViews(Activity activity) throws ClassNotFoundException, SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerUnableToGetRootView {
        if (m_windowManagerGlobal_roots == null) {
            // Resolved once per process and held in statics. The activity is only used on the
            // first call, when getDefault() is missing and mGlobal must be read from its window
            // manager.
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerImpl");

            try {
                Method m = windowManagerGlobalClass.getDeclaredMethod("getDefault");
                m.setAccessible(true);

                m_windowManagerGlobal = m.invoke(null);

            } catch (Exception e) {
                // no getDefault(): the roots are held by the window manager's mGlobal instance
                Field m_windowManagerGlobalField = windowManagerGlobalClass.getDeclaredField("mGlobal");
                m_windowManagerGlobalField.setAccessible(true);

                m_windowManagerGlobal = m_windowManagerGlobalField.get(activity.getWindowManager());
                // mRoots is then looked up on the global object's class, not on WindowManagerImpl.
                windowManagerGlobalClass = m_windowManagerGlobal.getClass();
            }

            m_windowManagerGlobal_roots = windowManagerGlobalClass.getDeclaredField("mRoots");
            m_windowManagerGlobal_roots.setAccessible(true);
        }

        Object roots = m_windowManagerGlobal_roots.get(m_windowManagerGlobal);
        Object[] rootsArray;
        // mRoots may be a List or an array depending on the platform. Both become an Object[];
        // null makes refreshViews skip the pass, and any other type is fatal.
        if (roots instanceof List) {
            List<?> rootsList = (List<?>)roots;
            // toArray gives a separate array, so later changes to the live list do not affect this
            // pass. An array field, by contrast, is used as is.
            rootsArray = rootsList.toArray(new Object[rootsList.size()]);
        } else {
            if (roots instanceof Object[]) {
                rootsArray = (Object[])roots;
            } else {
                if (roots == null) {
                    rootsArray = null;
                } else {
                    throw new TTActivityManagerUnableToGetRootView(roots.getClass().getName() + " not expected");
                }
            }
        }

        return rootsArray;

    }

    public static class TTRootElement extends TTNativeElement {

        private final TTNativeElement[] roots;

        protected TTRootElement(Context context, final TTNativeElement[] roots) {
            // The roots are only reported through getChildCount and getChildAt and are never added
            // to this group, so each keeps its own parent.
            super(new ViewGroup(context) {

                protected void onLayout(boolean changed, int l, int t, int r, int b) {

                }

                @Override
                public int getChildCount() {
                    return roots.length;
                }

                public View getChildAt(int n) {
                    return roots[n].getView();
                }

                public String toString() {
                    return "ApplicationRoot";
                }
            }, true);
            this.roots = roots;
        }

        public TTNativeElement[] getRoots() {
            return this.roots;
        }

    }

    public void addDecorViewChangedListener(DecorViewListener listener) {
        m_decorViewChangedListeners.add(listener);
    }

    public void removeDecorViewChangedListener(DecorViewListener listener) {
        m_decorViewChangedListeners.remove(listener);
    }

    private void notifyDecorViewChanged(View decorView) {
        TTLog.debug("TTActivityManager: notifyDecorViewChanged to " + decorView);
        for (DecorViewListener l : m_decorViewChangedListeners) {
            m_handler.post(new Runnable() {

                DecorViewListener l;
                View decorView;

                public void run() {
                    l.decorViewChanged(decorView);
                }

                // Copies the loop's listener and view into each runnable, so every posted
                // notification carries its own pair.
                private Runnable init(DecorViewListener l, View decorView) {
                    this.l = l;
                    this.decorView = decorView;
                    return this;
                }

            }.init(l, decorView));
        }
    }

    /**
     * Iterates through the current view hierarchy and stores all buttons for later lookup.
     * 
     * @param view
     *            This is the top-most view of the sub window hierarchy.
     * @param forceCurrentSubWindowViewRefresh
     *            If set to true, this method will not use any cached information about the top view, and will always
     *            create new information on the top view and its descendants.
     * @return true if the set of Special Buttons was refreshed by querying the view, false if the value is from cache.
     */
    public boolean addSpecialButtonsToWatch(View view, boolean forceCurrentSubWindowViewRefresh) {
        final boolean retValue;

        // Views already watched are not walked again unless refresh is forced. subWindowViews
        // keeps insertion order, so getCurrentSubWindowViewVisible returns the earliest added
        // visible view.
        boolean watched;
        synchronized (subWindowViews) {
            watched = subWindowViews.contains(view);
        }
        if (watched && !forceCurrentSubWindowViewRefresh)
        {
            retValue = false;
        }
        else
        {
            retValue = true;
            synchronized (subWindowViews) {
                subWindowViews.add(view);
            }

            RecursiveViewIterator.ViewProcessor viewProcessor = new RecursiveViewIterator.ViewProcessor() {

                public boolean process(View child) {
                    if (child == null)
                        return true;
                    if (child instanceof Button) {
                        // Record the touch locators
                        List<String> touchLocators = TTRecorder.getAllLocator(this.get_topView(), child, true,
                                TTAppAction.TAP.toString(), false).toLocatorList();

                        // Store the touch locator to view lookup with the key "<touch locator><top view key>"
                        String idKey = getUniqueViewKey(this.get_topView());
                        // The same locator under different top views yields different keys,
                        // because the top-view key is appended.
                        for (String s : touchLocators) {
                            locatorAndTopViewToViewCache.put((s + idKey), new WeakReference<View>(child));
                            TTLog.log("TTActiviytManager.addSpecialButtonsToWatch: Used key for \"Locator And Top View To View\" cache " + s
                                    + idKey);
                        }

                        // Store the view to top view lookup
                        m_activityManager.viewToTopViewCache.put(child, this.get_topView());
                        TTLog.log("TTActiviytManager.addSpecialButtonsToWatch: Used key for \"View To Top View\" cache " + child);
                    }
                    return false;
                }

                private TTActivityManager m_activityManager;

                public RecursiveViewIterator.ViewProcessor init(TTActivityManager activityManager) {
                    this.m_activityManager = activityManager;
                    return this;
                }

            }.init(this);

            RecursiveViewIterator iterator = new RecursiveViewIterator(view, viewProcessor);
            // Must be set before the first next(), because process() reads the top view for every
            // button.
            viewProcessor.set_topView(view); // This is the root top view in the sub window hierarchy.
            while (iterator.hasNext())
            {
                iterator.next();
            }
        }

        return retValue;
    }

    /**
     * getter method for isWindowRetrievedFromSystem field.
     * 
     * @return True, if window was retrieved from system; else false.
     */
    public boolean isWindowRetrievedFromSystem() {
        return isWindowRetrievedFromSystem;
    }

    /**
     * Getter method for TTActiviyManager.
     * 
     * @return the first visible view of the watched sub window views, or null if none is visible.
     */
    public View getCurrentSubWindowViewVisible() {
        synchronized (subWindowViews) {
            for (View view : subWindowViews) {
                if (view.getVisibility() == View.VISIBLE) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Adds a cache entry with the following format:<br>
     * cache[key] = view<br>
     * <br>
     * The cache is implemented as a HashMap<String, WeakReference<View>>.<br>
     * Weak references are used in order to avoid memory leaks.<br>
     * <br>
     * This is not a "touch locator" to view lookup table, since touch locators from different views may be duplicated.
     * 
     * @param key
     * @param value
     */
    public void addSubWindowViewMapLocatorAndTopViewToView(String key, View value) {
        locatorAndTopViewToViewCache.put(key, new WeakReference<View>(value));
    }

    /**
     * Retrives a cache entry with the following format:<br>
     * returnValue = cache[key] <br>
     * <br>
     * The cache is implemented as a HashMap<String, WeakReference<View>>.<br>
     * Weak references are used in order to avoid memory leaks.<br>
     * <br>
     * This is not a "touch locator" to view lookup table, since touch locators from different views may be duplicated.
     * 
     * @param key
     * @return the cached view, or null if absent or already collected
     */
    public View getSubWindowViewMapLocatorAndTopViewToView(String key) {
        View rv = null;
        WeakReference<View> ref = locatorAndTopViewToViewCache.get(key);
        if (ref != null) {
            rv = ref.get();
        }
        return rv;
    }

    /**
     * Adds a cache entry with the following format:<br>
     * cache[subView] = decorView<br>
     * <br>
     * The cache is implemented as a WeakHashMap<View, View>.<br>
     * Weak references are used in order to avoid memory leaks.<br>
     * <br>
     * 
     * @param decorView
     * @param subView
     */
    public void addSubWindowViewMapViewToTopViewCache(View decorView, View subView) {
        this.viewToTopViewCache.put(subView, decorView);
    }

    /**
     * Retrives a cache entry with the following format:<br>
     * returnValue = cache[subView] <br>
     * <br>
     * The cache is implemented as a WeakHashMap<View, View>.<br>
     * 
     * @param subView
     * @return the top view of the given view, or null if not cached
     */
    public View getSubWindowViewMapViewToTopView(View subView) {
        return viewToTopViewCache.get(subView);
    }

    public static String getUniqueViewKey(View subWindowTopView) {
        String hashCodeWithClass = subWindowTopView.toString();
        String[] tokens = hashCodeWithClass.split("\\{|@");
        // Keeps the class name plus the first 8 characters after "{" or "@" in toString(). For
        // "android.widget.FrameLayout{41a2b3c8 V.E..... 0,0-480,800}" the key is
        // "android.widget.FrameLayout{41a2b3c8". A toString() with neither delimiter, or with
        // fewer than 8 characters after it, throws an index exception.
        String subViewHashCode = tokens[1].subSequence(0, 8).toString();
        return tokens[0] + "{" + subViewHashCode;
    }

    public Context getLastContextFound() {
        return m_lastContext;
    }

}
