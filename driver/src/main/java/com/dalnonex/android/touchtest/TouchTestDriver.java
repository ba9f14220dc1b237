/*
 * Holds the driver's process-wide session state as a lazily created singleton.
 * beforeActivityCreate and startSession look for uriMarker in an activity's launch URI, or in the
 * intent stored by setNewIntent, and parse the query text past it into launchParams with
 * TouchTestHelper.getLaunchParams. startSession then saves the SessionID in shared preferences
 * unless isStaleSession has already matched it, checks the driver version, starts TouchTestService
 * and pushes the activity onto activityStack, which popActivity and syncWithDriverAfterTransition
 * keep in step with currentActivity. Per-activity, per-view and per-window marks are kept in weak
 * maps, so this bookkeeping never keeps UI objects alive.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.recording.listener.TTOnOrientationChangedListener;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorNativeActions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Works on the inherited fields currentActivity, launchParams, driverParams and touchTestWeb,
 * which the session methods here overwrite.
 */
public class TouchTestDriver extends TouchTestWebDriver {
  /**
   * Compared with the "Version" launch parameter in startSession. A missing, empty or different
   * value stops a recording task, and for any other task it builds the error response.
   */
  private static final String driverVersion = "51";
  private static final String buildVersion = "8244.293";
  /**
   * A launch URI counts as coming from the driver only when its text contains this marker, and the
   * parameter string is cut from the query at indexOf(uriMarker) plus the marker's length.
   */
  private static final String uriMarker = "??TTD?";
  // Session Metadata keys
  public static final String TTD_SHARED_PREFERENCES = "TouchTestDriver_Preferences";
  /**
   * Written by startSession and read back by isStaleSession to compare a later launch intent with
   * the stored session.
   */
  public static final String TTD_SHARED_PREFERENCE_SESSION_ID = "_TTD_SessionID_";
  /**
   * Read at the end of startSession. A non-empty class name that differs from the starting
   * activity's is launched once, and the value is then cleared.
   */
  public static final String TTD_SHARED_PREFERENCE_LAST_ACTIVITY = "_TTD_LastActivity_";

  /**
   * Set only by isStaleSession when the intent's SessionID equals the stored one, and never
   * cleared here. While it is true, startSession does not rewrite the stored ID.
   */
  private boolean sessionMatched = false;
  private boolean sessionStarted = false;
  /**
   * Stays null until generateErrorResponseForVersionMismatch runs for a non-recording task.
   */
  private Map<String, Object> openAppResponseData = null;
  /**
   * Written under uriLock in beforeActivityCreate and emptied for the old activity in
   * setNewIntent.
   */
  private Map<Activity, Uri> activityUris = new WeakHashMap<>();
  /**
   * The visited and suspended maps store the text "true", which is parsed back, so a key that is
   * absent or has been collected reads as false.
   */
  private Map<Activity, String> activityVisited = new WeakHashMap<>();
  private Map<View, String> viewVisited = new WeakHashMap<>();
  private Map<View, String> suspendedViews = new WeakHashMap<>();
  private Map<View, String> touchTestIds = new WeakHashMap<>();
  /**
   * Values keep the "id=" prefix added by setXPathId.
   */
  private Map<View, String> xPathIds = new WeakHashMap<>();
  private Map<Window, Integer> windowFlags = new WeakHashMap<>();

  /**
   * Pushed by startSession and syncWithDriverAfterTransition and popped by popActivity.
   * currentActivity follows its top entry, except where setNewIntent sets it to null.
   */
  private Stack<Activity> activityStack;
  /**
   * Uptime in milliseconds from the first initDriver call. It stays 0 until that call.
   */
  private long initTimestamp;

  private final Object initLock = new Object();
  private boolean initialized;
  private View keyboardOwner;
  private boolean capsLockOn;
  private TouchTestApi touchTestApi;
  /**
   * -1 until setLastActionDownTime is first called.
   */
  private long lastActionDownTime = -1;
  /**
   * Static, so one listener serves the whole process. Only the first session to start creates it
   * and decides whether it is enabled.
   */
  private static TTOnOrientationChangedListener orientationListener;
  /**
   * Used as a weak set. The null values carry nothing.
   */
  private Map<Activity, Object> activeActivities = new WeakHashMap<>();
  public Map<Activity, Object> getActiveActivity() {
    return this.activeActivities;
  }
  public void addActivity(Activity activity) {
    activeActivities.put(activity, null);
  }
  /**
   * getNextXPathId returns the counter and then increments it, so calls yield 1, 2, 3 until
   * resetXPathIds sets it back to 1.
   */
  private int xPathCounter = 1;

  protected Intent newIntent;
  /**
   * Held weakly so the activity can be collected. terminateService then falls back to the
   * application context.
   */
  private WeakReference<Activity> serviceActivity;

  // Make sure URI isn't stolen by more than one activity
  private Object uriLock = new Object();

  /**
   * The JVM initialises this holder class once, on the first getInstance call, so the singleton is
   * created exactly once without explicit locking.
   */
  private static class LazyHolder {
    private static final TouchTestDriver INSTANCE = new TouchTestDriver();
  }

  private TouchTestDriver() {
    super();
    activityStack = new Stack<Activity>();
  }

  public static TouchTestDriver getInstance() {
    return LazyHolder.INSTANCE;
  }

  public void setTouchTestApi(TouchTestApi ttApi) {
    this.touchTestApi = ttApi;
  }

  public TouchTestApi getTouchTestApi() {
    return this.touchTestApi;
  }

  public Activity getActivity() {
    return this.currentActivity;
  }

  public long getInitTimestamp() {
    return this.initTimestamp;
  }

  /**
   * True when the search bar class can be loaded, or when the current activity's class is exactly
   * the layout class. Any exception during the activity lookup is swallowed and counts as false.
   */
  public static boolean isTitaniumApp() {
    Class<?> titaniumSearchBar = TTClassHelper.getViewClassOrNull("ti.modules.titanium.ui.widget.searchbar.TiUISearchBar");
    Class<?> softaComplexLayout = TTClassHelper.getViewClassOrNull("com.example.android.apis.DalnonexComplexLayout");
    boolean softaComplexLayoutActivityCurrent = false;
    if (softaComplexLayout != null) {
      try {
        Activity current = TTActivityManager.getInstance().getCurrentActivity().getActivity();
        if (current.getClass() == softaComplexLayout) {
          softaComplexLayoutActivityCurrent = true;
        }
      }
      catch (Exception ignore) {; }
    }
    return titaniumSearchBar != null || softaComplexLayoutActivityCurrent;
  }

  /**
   * Throws EmptyStackException on an empty stack. After a pop, currentActivity becomes the new
   * top, or null once the stack is empty.
   */
  public Activity popActivity() {
    Activity t = activityStack.pop();
    currentActivity = activityStack.isEmpty() ? null : activityStack.peek();

    TTLog.log("====> stack.pop:" + t + ", peek:" + currentActivity);

    return t;
  }

  /**
   * After a screen transition, makes the driver's current activity the top activity found by the
   * activity manager.
   */
  public void syncWithDriverAfterTransition() {
    Activity top = TTActivityManager.getInstance().getCurrentActivity().getActivity();
    // Pushes only when the top activity differs from the current one, so repeated calls after a
    // single transition do not stack duplicates.
    if (top != null && top != currentActivity) {
      TTLog.log("====> stack.push:" + top);
      activityStack.push(top);
      currentActivity = top;
      TouchTestCache.getInstance().setActivity(top);
    }
  }

  public Activity peekActivity() {
    return activityStack.peek();
  }

  public HashMap<String, String> getSessionSettings() {
    return launchParams;
  }

  private void markActivityVisited(Activity activity) {
    activityVisited.put(activity, Boolean.TRUE.toString());
  }

  public boolean isActivityVisited(Activity activity) {
    return Boolean.parseBoolean(activityVisited.get(activity));
  }

  public void markViewVisit(View view) {
    viewVisited.put(view, Boolean.TRUE.toString());
  }

  public boolean isViewVisited(View view) {
    return Boolean.parseBoolean(viewVisited.get(view));
  }

  public void beforeActivityCreate(Activity activity) {
    Uri uri = activity.getIntent().getData();
    TTLog.log("beforeActivityCreate() activity:'" + activity +
        ", intent.getData(): " + (uri != null ? uri.toString() : "NULL"));

    // With no URI of its own, the activity takes the data of the intent stored by setNewIntent.
    if (uri == null && this.getNewIntent() != null) {
      uri = this.getNewIntent().getData();
      TTLog.log("beforeActivityCreate() grabbing intent from onNewIntent:'" + activity +
          ", intent.getData(): " + (uri != null ? uri.toString() : "NULL"));
    }

    // An activity with no URI is tagged, and startSession untags it once a session starts. A URI
    // without the marker is only logged and leaves the activity untagged.
    if (uri == null) {
      getInstance().tagActivity(activity);
      TTLog.log("Activity " + activity + " launched without a URI.");
    }
    // If this activity wasn't launched by TouchTest, don't spark a session.
    else if (!uri.toString().contains(uriMarker)) {
      TTLog.log("Activity " + activity + " launched without a TouchTest aware URI: " + uri);
    }
    else {
      TTLog.log("Storing URI " + uri + " for activity " + activity);
      // Only one activity can claim the URI
      synchronized (uriLock) {
        activityUris.put(activity, uri);
      }

      String ttParams = uri.getQuery();
      String str = ttParams.substring(ttParams.indexOf(uriMarker) + uriMarker.length());
      TTLog.log("Driver param string: " + str);
      // Replaces any earlier parameters, so the most recent marked launch decides the session
      // settings that later calls read.
      this.driverParams = str;
      launchParams = TouchTestHelper.getLaunchParams(str);

      TTActivityManager.getInstance().ClearCaches();
    }

    // Set up the uncaught exception handler for this thread
    Thread.currentThread().setUncaughtExceptionHandler(new TTUncaughtExceptionHandler());
  }

  /**
   * Only the first call does the setup. The lock makes concurrent first calls wait, and later
   * calls do nothing.
   */
  public void initDriver(Context context) {
    synchronized(initLock) {
      if (!initialized) {
        initTimestamp = SystemClock.uptimeMillis();
        TTRecorder.getInstance().setApplicationContext(context);
        TTTouchLocator.setTouchLocatorActions(new TTTouchLocatorNativeActions());
        initialized = true;
      }
    }
  }

  /**
   * Returns early with no session when there is no URI, when the same activity is already current
   * and no new intent carries the marker, when the URI lacks the marker, when SessionID is
   * missing, or when a recording task has a version mismatch.
   */
  public void startSession(Activity activity) {
    TTLog.logInfo("DALNONEX TouchTestDriver Build (" + buildVersion + ")");

    TTLog.log("startSession(" + activity + ") <start>");

    // Lets a repeat call for the current activity through when the new intent carries the driver
    // details.
    boolean isCreatedThroughOnNewIntent = false;
    Uri uri = activity.getIntent().getData();

    TTLog.log("startSession, uri =" + uri);

    if (this.getNewIntent() != null) {
      if (this.doesContainTouchTestDetails(this.getNewIntent())) {
        uri = this.getNewIntent().getData();
        isCreatedThroughOnNewIntent = true;
        TTLog.log("startSession, getNewIntent().getData() =" + uri);
      }
      else {
        TTLog.log("==================================================================");
        TTLog.log("WARNING: newIntent() is called with out any data.                 ");
        TTLog.log("             This could be caused by Hierarchy of activites       ");
        TTLog.log("             launching another or itself w/ new Intent()          ");
        TTLog.log("==================================================================");
      }
    }

    // The intent stored by setNewIntent is used only when it contains the marker. Otherwise the
    // activity's own intent data is kept.
    if (uri == null) {
      // Tag the activity; it is untagged once a session starts.
      getInstance().tagActivity(activity);
      return;
    }

    // Check for Battery status (i.e. CHARGING or FULL)
    // to keep the test device ON.
    Intent batteryStatus = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // Registering a null receiver returns the sticky battery intent. A missing status extra gives
    // -1, which counts as not charging.
    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL;

    if (charging) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      TTLog.log("Keeping the screen ON!");
    }

    // Marked before the repeat and marker checks, so an activity can be recorded as visited even
    // when no session starts from it.
    markActivityVisited(activity);

    // Prevent multiple attempts to set session settings from lifecycle, newIntent, etc
    if (activity == currentActivity && !isCreatedThroughOnNewIntent) {
      return;
    }

    // We are only interested in activities launched by TouchTest
    if (!uri.toString().contains(uriMarker)) {
      return;
    }

    TTLog.log("TouchTestDriver.startSession(uri=" + uri + ", activity=" + activity + ")");

    String ttParams = uri.getQuery();
    String str = ttParams.substring(ttParams.indexOf(uriMarker) + uriMarker.length());
    TTLog.log("Driver param string: " + str);
    this.driverParams = str;
    this.launchParams = TouchTestHelper.getLaunchParams(str);
    String driver_version = launchParams.get("Version");
    String sessionID = launchParams.get("SessionID");
    String task = launchParams.get("Task");

    // Returns before anything is stored or started, so the shared preferences keep any earlier
    // session ID.
    if (sessionID == null || sessionID.isEmpty()) {
      TTLog.log("Uri is missing Session ID. TouchTestDriver session ends now.");
      return;
    }

    // commit writes synchronously, so a later isStaleSession reads this value.
    if (!sessionMatched) {
      // Store the SessionID in the shared preferences.
      SharedPreferences sharedpreferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedpreferences.edit();
      editor.putString(TTD_SHARED_PREFERENCE_SESSION_ID, sessionID);
      editor.commit();
    }

    // A missing or empty Version counts as a mismatch.
    if (driver_version == null || driver_version.isEmpty() ||
        !driverVersion.equals(driver_version)) {
      if ("Recording".equalsIgnoreCase(task)) {
        // In a recording session, quit.
        TTLog.log("Version " + driver_version + " does not match expected ("
            + driverVersion + ").  Exiting.");

        // Show an alert if possible.
        try {
          // Any exception from building or showing the dialog is logged, and the method still
          // returns without starting a session.
          AlertDialog alert = new AlertDialog.Builder(activity)
              .setTitle("App Update Required")
              .setMessage("This app needs to be re-built using the latest version of " +
                  "TouchTest Driver.")
              .create();
          alert.show();
        }
        catch (Exception ex) {
          TTLog.log("Failed to show alert.", ex);
        }

        return;
      } // Recording Task
      else {
        // Otherwise, prepare an error response.
        generateErrorResponseForVersionMismatch(driver_version);
      }
    }

    // Cache session details for use throughout the session.
    TouchTestCache.getInstance().setSessionSettings(launchParams);

    // Also set after a version mismatch in a non-recording task.
    sessionStarted = true;

    // The session has started, so untag the activity.
    untagActivity(activity);

    if ("Recording".equalsIgnoreCase(task)) {
      TTRecorder.initializeRecording();
    }

    TTShutdownEvent.getSharedManager().setSystemShuttingDown(false);

    // Start TouchTestService
    Intent serviceIntent = new Intent(activity, TouchTestService.class);
    // launchParams is a HashMap, so it travels in the intent as a Serializable extra.
    serviceIntent.putExtra("sessionSettings", this.launchParams);
    activity.startService(serviceIntent);
    serviceActivity = new WeakReference<Activity>(activity);
    currentActivity = activity;
    TTLog.log("====> stack.push:" + activity);
    activityStack.push(activity);
    TouchTestCache.getInstance().setActivity(activity);
    TTActivityManager.getInstance().init(activity, TTRecorder.isRecording());
    // True only when the app's package name equals the one checked in
    // TouchTestHelper.isTouchTestWeb.
    touchTestWeb = activity != null && TouchTestHelper.isTouchTestWeb(activity);

    if (orientationListener == null) {
      TTLog.log("Attaching orientation listener...");
      orientationListener = TTOnOrientationChangedListener.init(activity);
      // If the app fixes the screen orientation, the listener is not needed.
      if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
        TTLog.log("Enabled orientation listener on activity '" + activity.getLocalClassName() + "'.");
        // The screen can move freely... so enable the listener to track its movement.
        orientationListener.enable();
      }
      else {
        // The screen is locked to a certain orientation.  No need to have it.
        TTLog.log("Disabled orientation listener on activity '" + activity.getLocalClassName() +
            "'.  The getRequestOrientation() call returned with " + activity.getRequestedOrientation());
        orientationListener.disable();
      }
    }
    else {
      TTLog.log("Not attaching orientation listener to activity '" + activity.getLocalClassName() +
          "' because the orientation changed listener is null.");
    }

    // If the last saved activity is not the current activity, launch it.
    SharedPreferences sharedpreferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    // The empty default means no activity has been saved.
    String savedActivity = sharedpreferences.getString(TTD_SHARED_PREFERENCE_LAST_ACTIVITY, "");
    if (savedActivity != null &&
        !savedActivity.isEmpty() &&
        !savedActivity.equals(activity.getClass().getName())) {
      // Clear the preference value so we do not repeat.
      SharedPreferences.Editor editor = sharedpreferences.edit();
      // Cleared before the launch, so the next startSession does not start the same activity
      // again.
      editor.putString(TTD_SHARED_PREFERENCE_LAST_ACTIVITY, "");
      editor.commit();

      // Start the saved activity.
      Intent myintent = new Intent();
      // The class name is resolved within the starting activity's own package.
      myintent.setClassName(activity.getPackageName(), savedActivity);
      activity.startActivity(myintent);
    }
  }

  /**
   * Does nothing until startSession has started the service. It uses the session activity if it is
   * still alive, otherwise the recorder's application context, and returns if both are null.
   */
  public void terminateService() {
    if (serviceActivity != null) {
      Activity activity = serviceActivity.get();
      Context context = activity != null ? activity : TTRecorder.getInstance().getApplicationContext();
      if (context == null) {
        return;
      }
      Intent serviceIntent = new Intent(context, TouchTestService.class);
      TTLog.log("Stopping service with intent: " + serviceIntent);
      context.stopService(serviceIntent);
    }
  }

  public Map<String, Object> getOpenAppResponseData() {
    return this.openAppResponseData;
  }

  /**
   * Builds the response that getOpenAppResponseData returns. It holds a fatal error object with a
   * message naming both versions, a class tag, and error counts stored as text.
   */
  public void generateErrorResponseForVersionMismatch(String driver_version) {
    this.openAppResponseData = new HashMap<String, Object>();

    Map<String, String> errorObject = new HashMap<String, String>();
    errorObject.put("fatal", "true");
    errorObject.put("message", "App Update Required: Server Version " + driver_version + " does not match driver version " + driverVersion + ".");

    this.openAppResponseData.put("error", errorObject);
    this.openAppResponseData.put("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse");
    this.openAppResponseData.put("totalErrors", "1");
    this.openAppResponseData.put("fatalErrors", "1");
  }

  /**
   * Requires a current activity. After setNewIntent, or once the stack is empty, currentActivity
   * is null.
   */
  public void startActivity(Intent intent) {
    currentActivity.startActivity(intent);
  }

  public void suspendRecording(View v) {
    suspendedViews.put(v, String.valueOf(true));
  }

  /**
   * Boolean.valueOf(null) is false, so a view that was never suspended reads as not suspended.
   */
  public boolean isRecordingSuspended(View v) {
    return Boolean.valueOf(suspendedViews.get(v));
  }

  public void resumeRecording(View v) {
    suspendedViews.remove(v);
  }

  /**
   * A second ID for the same view replaces the first and is only logged.
   */
  public void setTouchTestId(View v, String touchTestId) {
    if (touchTestIds.containsKey(v)) {
      TTLog.log("TouchTestDriver.setTouchTestId() - touchTestId:'" + touchTestIds.get(v) +
          "' already in the map. New touchTestId is " + touchTestId);
    }
    touchTestIds.put(v, touchTestId);
  }

  public String getTouchTestId(View v) {
    return touchTestIds.get(v);
  }

  public void setXPathId(View v, String xPathId) {
    // The stored value is prefixed: "7" is kept and returned as "id=7".
    String newXPathId = "id=" + xPathId;
    if (xPathIds.containsKey(v)) {
      TTLog.log("TouchTestDriver.setXPathId() - xPathId:'" + xPathIds.get(v) +
          "' already in the map. New xPathId is " + newXPathId);
    }
    xPathIds.put(v, newXPathId);
  }

  public String getXPathId(View v) {
    String xPathId = xPathIds.get(v);
    if (xPathId != null) {
      TTLog.log("TouchTestDriver.getXPathId() - xPathId: " + xPathId);
    }
    return xPathId;
  }

  public void resetXPathIds() {
    xPathCounter = 1;
    xPathIds.clear();
  }

  public int getNextXPathId() {
    return xPathCounter++;
  }

  public void setWindowFlags(Window window, Integer flags) {
    windowFlags.put(window, flags);
  }

  public Integer getWindowFlags(Window window) {
    return windowFlags.get(window);
  }

  public void clearWindowFlags(Window window) {
    windowFlags.remove(window);
  }

  public void setKeyboardOwner(View keyboardOwner) {
    this.keyboardOwner = keyboardOwner;
  }

  public View getKeyboardOwner() {
    return keyboardOwner;
  }

  public void setCapsLockOn(boolean capsLockOn) {
    this.capsLockOn = capsLockOn;
  }

  public boolean isCapsLockOn() {
    return capsLockOn;
  }

  public Intent getNewIntent() {
    return newIntent;
  }

  /**
   * Stores the intent for beforeActivityCreate and startSession, maps the activity to the intent's
   * URI, and sets currentActivity to null. That last step keeps startSession's repeat check from
   * skipping the relaunched activity.
   */
  public void setNewIntent(Activity activity, Intent newIntent) {
    this.newIntent = newIntent;
    TTLog.log("TouchTestDriver.setNewIntent() data: " +
        (newIntent.getData() != null ? newIntent.getData().toString() : "NULL"));
    activityUris.put(activity, newIntent.getData());
    // Remove the URI of the old activity in case it was stolen.
    synchronized (uriLock) {
      activityUris.remove(currentActivity);
    }
    // Remove the reference to the old activity
    currentActivity = null;
  }

  /**
   * A weak set of activities that started with no URI. It is read through isTagged.
   */
  private Collection<Activity> taggedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

  protected void tagActivity(Activity a) {
    taggedActivities.add(a);
  }

  protected void untagActivity(Activity a) {
    taggedActivities.remove(a);
  }

  public boolean isTagged(Activity a) {
    return taggedActivities.contains(a);
  }

  /**
   * True for the singleTop, singleTask and singleInstance launch modes and false for standard. If
   * the package manager cannot find the activity, the error is logged and the result is false.
   */
  public boolean isSingleInstance(Activity activity) {
    PackageManager packageManager = activity.getPackageManager();
    try {
      ActivityInfo ai = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
      // We can test for launch mode here.
      if (ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
          ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK ||
          ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (PackageManager.NameNotFoundException e) {
      TTLog.log(e.getMessage(), e);
      return false;
    }
  }

  /**
   * Returns whether the intent contains TouchTest details
   */
  public boolean doesContainTouchTestDetails(Intent intent) {
    // An intent with no data gives false.
    Uri uri = intent != null ? intent.getData() : Uri.EMPTY;
    return (uri != null && uri.toString().contains(uriMarker));
  }

  /**
   * Returns whether the SessionID in the intent matches the one stored in the shared preferences.
   */
  public boolean isStaleSession(Activity activity, Intent intent) {
    if (this.doesContainTouchTestDetails(intent)) {
      Uri uri = intent != null ? intent.getData() : Uri.EMPTY;
      String ttParams = uri.getQuery();
      String str = ttParams.substring(ttParams.indexOf(uriMarker) + uriMarker.length());
      HashMap<String, String> launchParams = TouchTestHelper.getLaunchParams(str);
      String sessionID = launchParams.get("SessionID");

      // Get the SessionID from the SharedPreferences
      SharedPreferences sharedpreferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
      // The empty default is used when no session ID has ever been stored.
      String sharedSessionID = sharedpreferences.getString(TTD_SHARED_PREFERENCE_SESSION_ID, "");
      if (sharedSessionID.equals(sessionID)) {
        this.sessionMatched = true;
      }
      return sharedSessionID.equals(sessionID);
    }
    return false;
  }

  public boolean isSessionStarted() {
    return sessionStarted;
  }

  public void setSessionStarted(boolean sessionStarted) {
    this.sessionStarted = sessionStarted;
  }

  /**
   * Starts the activity manager in recording mode, but only when the caller is an Activity.
   */
  static void am(Object caller, Object activity) {
    if (caller instanceof Activity) {
      TTActivityManager.getInstance().init((Activity) caller, true);
    }
  }

  /**
   * Passes the caller view and the touch event to the hit-test manager and returns its result. Any
   * other argument types give null.
   */
  static Object ht(Object caller, Object event) {
    return caller instanceof View && event instanceof MotionEvent
        ? HitTestManager.getInstance().handleTouch((View) caller, (MotionEvent) event)
        : null;
  }

  /**
   * Returns the locator value built for a TAP on the target inside the caller. Any argument that
   * is not a View gives null.
   */
  static Object gl(Object caller, Object target) {
    return caller instanceof View && target instanceof View
        ? TTRecorder
        .getAllLocator((View) caller, (View) target, true, TTAppAction.TAP.toString(), true)
        .getLocatorValue()
        : null;
  }

  public long getLastActionDownTime() {
    return lastActionDownTime;
  }

  public void setLastActionDownTime(long lastActionDownTime) {
    this.lastActionDownTime = lastActionDownTime;
  }
}
