/*
 * Runs automation tasks on the device under test. Each task's data map holds an action plus
 * optional pre-action waits, post-action waits, outputs, validations and property sets, and
 * handleTask runs them in that order while gathering total and fatal error counts and timings into
 * one response map. performDriverAction first resolves a target (a root automation object, a
 * native element or web views) and then dispatches the gesture or web command. performWaits polls
 * output values until a comparison holds or the wait timeout passes, and performOutputs and
 * getOutputValue read values from views, web views or the device. Static helpers find elements by
 * locator or XPath, retrying until timeouts, while web view selection and date-input state persist
 * in the handler between tasks.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTAppActionOutput;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTPlatform;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TouchTestApi;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeKeyboardViewElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.ParsedLocator;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapperUtilities;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.utils.BeanUtils;
import com.dalnonex.android.utils.TTUtils;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class TTAutomationTaskHandler extends TTAbstractAutomationTaskHandler
    implements TTTaskHandler
{
    /**
     * Fixed pause in milliseconds between whole rounds of readiness checks in
     * waitForWebViewsInList. It comes on top of the configurable wait interval that is slept after
     * each web view that is not ready yet.
     */
    private static final int pollInterval = 500;
    /**
     * Keys read from it are WaitTimeout, WaitInterval and HUDEnabled in the constructor and
     * SessionID on terminate; the whole map is also handed to the device agent launcher when the
     * session ends.
     */
    private Map<String, String> settings; // TouchTest settings.

    /**
     * Registered with TTViewChange only while handleTask runs the action and the post-action
     * waits. Each reported view change sets the TTAutomation flag that activity waits poll through
     * didViewChange.
     */
    private TTViewChangeListener viewChangeListener = new TTViewChangeListener ()
    {
        @Override public void onViewChange()
        {
            TTAutomation.setViewChange ( true /* value */ );
        }
    };

    /**
     * Web view chosen explicitly by a SELECT_WEB_VIEW action. Once set, findSelectedWebViews
     * returns only this view instead of searching, so every later web command on this handler
     * instance targets it.
     */
    private TTNativeWebViewElement selectedWebView;
    /**
     * Most recently targeted web view. It is updated whenever web views are resolved or a locator
     * picks one out of several, and select actions reuse it directly while the current activity
     * shows a popup.
     */
    private TTNativeWebViewElement lastWebView;
    /**
     * True after a web click on KitKat or later landed on a date, time, week, month or
     * datetime-local input. While true, the next web click is performed as a native TAP and
     * SELECT_DATE drives the native picker; SELECT_DATE clears it again.
     */
    private boolean dateInputActive = false;
    /**
     * Input type reported by that click, e.g. "time"; SELECT_DATE uses it to choose which of the
     * formats below the new value is written in. It is empty when the last web click did not hit a
     * date-like input.
     */
    private String inputType = "";

    /**
     * Output patterns for each HTML date-like input type, applied by SELECT_DATE. For example, a
     * moment given as 02:30:00 PM becomes "14:30" with timeFormat, and weekFormat yields the year,
     * a literal W and the two-digit week number.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
    private static final DateFormat timeFormat = new SimpleDateFormat( "HH:mm" );
    private static final DateFormat weekFormat = new SimpleDateFormat( "yyyy-'W'ww" );
    private static final DateFormat monthFormat = new SimpleDateFormat( "yyyy-MM" );
    private static final DateFormat dateTimeLocalFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm" );
    
    /**
     * Start time in milliseconds of the comparison wait currently being polled. Elapsed time is
     * recomputed from this field on every poll, so any write to it while a wait runs restarts that
     * wait's timeout window.
     */
    public static long s_lastAliveTimeForGesture;
    
    /**
     * Constructor.
     * 
     * @param settings Map of Automation settings.
     */
    public TTAutomationTaskHandler (Map<String, String> settings)
    {
        super();
        this.settings = settings;
        // Each timing setting is applied only when present and non-empty. Values are parsed with
        // Integer.parseInt, so a non-numeric entry throws from the constructor, and they are
        // compared against millisecond differences elsewhere in this class.
        String aWaitTimeout = this.settings.get ( "WaitTimeout" );
        if ( ( aWaitTimeout != null ) && !aWaitTimeout.isEmpty() )
        {
            setWaitTimeout (Integer.parseInt (aWaitTimeout) );
        }
        String aWaitInterval = this.settings.get ( "WaitInterval" );
        if ( ( aWaitInterval != null ) && !aWaitInterval.isEmpty() )
        {
            setWaitInterval (Integer.parseInt (aWaitInterval) );
        }
        // The HUD is only ever switched on here; any value other than "true", ignoring case,
        // leaves the base class default untouched.
        String aShowHUD = this.settings.get ( "HUDEnabled" );
        if ( ( aShowHUD != null ) && !aShowHUD.isEmpty() )
        {
            if ( aShowHUD.equalsIgnoreCase ( "true" ) )
            {
                setHudEnabled ( true );
            }
        }
    }

    /**
     * Session attributes are ignored; all configuration comes from the settings map given to the
     * constructor.
     */
    @Override
    public void initWithSessionAttributes ( String sessionAttributes )
    {
        
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> handleTask (String taskName, Task task)
    {
        TTLog.log ( "handleTask name=" + taskName + ", task=" + task );
        Map<String, Object> aResult = null;

        // The task data must be a map. Each phase list is optional, and a missing key simply
        // leaves that phase's collection null, which skips the phase below.
        Map<String, Object> driverAction = (Map<String, Object>) task.getData();
        Collection<Map<String, Object>> preWaits = (Collection<Map<String, Object>>) driverAction.get ( "preActionWaits" );
        Collection<Map<String, Object>> postWaits = (Collection<Map<String, Object>>) driverAction.get ( "postActionWaits" );
        Collection<Map<String, Object>> validations = (Collection<Map<String, Object>>) driverAction.get ( "validations" );
        Collection<Map<String, Object>> outputs = (Collection<Map<String, Object>>) driverAction.get ( "outputs" );
        Collection<Map<String, Object>> propSets = (Collection<Map<String, Object>>) driverAction.get ( "propSets" );

        TTLog.log ( "driverAction=" + driverAction );
        TTLog.log ( "preWaits=" + preWaits );
        TTLog.log ( "postWaits=" + postWaits );
        TTLog.log ( "validations=" + validations );
        TTLog.log ( "outputs=" + outputs );
        TTLog.log ( "propSets=" + propSets );

        Collection<Map<String, Object>> preWaitsResults = null;
        Collection<Map<String, Object>> postWaitsResults = null;
        Collection<Map<String, Object>> validationsResults = null;
        Collection<Map<String, Object>> outputsResults = null;
        Collection<Map<String, Object>> propSetsResults = null;

        // Mutable counters shared by every phase of this task: recordError increments the total
        // for each failure, and increments the fatal count unless the failure action was
        // "record-only".
        IntHolder totalErrorCount = new IntHolder (); // No error(s) at this time.
        IntHolder fatalErrorCount = new IntHolder (); // No fatal error(s) at this time.

        long driverActionTime = 0L;
        long validationsTime = 0L;
        long outputsTime = 0L;
        long propSetsTime = 0L;
        long totalTime = 0L;
        // Start of the whole task, so totalTime below also covers the pre-action waits, which get
        // no statistic of their own.
        long startTime = System.currentTimeMillis ();
        long timeStampTime;

        // Wait(s) to execute in order to get into an expected state prior to performing the action.
        if ( preWaits != null )
        {
            preWaitsResults = performWaits (preWaits, totalErrorCount, fatalErrorCount);
        }

        // Any fatal failure among the pre-action waits means neither the action nor the
        // post-action waits are attempted.
        if ( fatalErrorCount.value == 0 )
        {
            // The view-change flag is cleared and the listener attached immediately before the
            // action, so an activity wait among the post-action waits only succeeds on a view
            // change from this point on. The finally block detaches the listener even if the
            // action or a wait throws.
            TTAutomation.setViewChange ( false /* value */ );
            TTViewChange.getInstance().addListener ( viewChangeListener );
            try
            {

            // Perform the action--typically a user interface interact, such as a tap or swipe.
            timeStampTime = System.currentTimeMillis ();
            aResult = performDriverAction (taskName, driverAction, totalErrorCount, fatalErrorCount);
            // actionTime covers only performDriverAction; the post-action waits that follow are
            // counted in totalTime alone.
            driverActionTime = System.currentTimeMillis () - timeStampTime;

            // Wait(s) to execute in order to accommodate and verify the expected application state
            // which may require time to change after the action was performed.
            if ( ( postWaits != null ) && ( fatalErrorCount.value == 0 ) )
            {
                TTLog.logInfo ( "MANU postWaits " + postWaits );
                postWaitsResults = performWaits (postWaits, totalErrorCount, fatalErrorCount);
                TTLog.logInfo ( "MANU postWaits passed" );
            }
            }
            finally
            {
            TTViewChange.getInstance().removeListener ( viewChangeListener );
            }
        }
        else
        {
            // A fresh map stands in for the action result so the phase results and counts below
            // can still be attached to it.
            aResult = new HashMap<String, Object> (); // Empty result; no action was performed due to previous errors.
        }

        // Outputs (typically controller UI updates)
        if ( outputs != null )
        {
            // Outputs run even after fatal errors. performOutputs skips error-only outputs while
            // no error has occurred, so running it after the action lets those outputs react to
            // the action's failures.
            timeStampTime = System.currentTimeMillis ();
            outputsResults = performOutputs (outputs, totalErrorCount, fatalErrorCount);
            outputsTime = System.currentTimeMillis () - timeStampTime;
        }

        // Validations (done after outputs)
        if ( validations != null )
        {
            timeStampTime = System.currentTimeMillis ();
            // Validations and property sets reuse performOutputs, so each item is evaluated once
            // with no retrying, and their failures only add to the total error count.
            validationsResults = performOutputs (validations, totalErrorCount, fatalErrorCount);
            validationsTime = System.currentTimeMillis () - timeStampTime;
        }

        // prop sets (done after validation)
        if ( propSets != null )
        {
            timeStampTime = System.currentTimeMillis ();
            propSetsResults = performOutputs (propSets, totalErrorCount, fatalErrorCount);
            propSetsTime = System.currentTimeMillis () - timeStampTime;
        }

        totalTime = System.currentTimeMillis () - startTime;

        // Statistics.
        Map<String, String> aStatistics = new HashMap<String, String> ();
        // Durations are milliseconds stored as strings; a phase that did not run reports "0".
        aStatistics.put ( "actionTime", Long.toString ( driverActionTime ) );
        aStatistics.put ( "validationsTime", Long.toString ( validationsTime ) );
        aStatistics.put ( "outputsTime", Long.toString ( outputsTime ) );
        aStatistics.put ( "propSetsTime", Long.toString ( propSetsTime ) );
        aStatistics.put ( "totalTime", Long.toString ( totalTime ) );

        // Append additional details to the results which will be forwarded to Controller.
        aResult.put ( "preActionWaits", preWaitsResults );
        // Phase keys are always present in the response: a phase that was not requested maps to
        // null, while a requested phase maps to a list of per-item result maps.
        aResult.put ( "postActionWaits", postWaitsResults );
        aResult.put ( "validations", validationsResults );
        aResult.put ( "outputs", outputsResults );
        aResult.put ( "propSets", propSetsResults );
        aResult.put ( "totalErrors", Integer.toString ( totalErrorCount.value ) );
        aResult.put ( "fatalErrors", Integer.toString ( fatalErrorCount.value ) );
        aResult.put ( "statistics", aStatistics );

        TTAutomationHud.hide (); // Indicate for convenience the automation is complete.

        // Tags the response with one of two class names, chosen by whether the driver runs in web
        // mode.
        if ( TouchTestDriver.getInstance().isTouchTestWeb () )
        {
            aResult.put ("@class", "com.dalnonex.common.conductor.driveractions.BrowserActionResponse");
        }
        else
        {
            aResult.put ("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse" );
        }

        return aResult;
    }

    /**
     * Handles session terminate request from Conductor. 
     */
    @Override
    public void handleTerminate()
    {
        // The session is dropped from the shared session dictionary under the SessionID setting
        // before the device agent is launched with the current activity.
        String aSessionID = settings.get ( "SessionID" );
        TTSessionDictionary aSessionDictionary = TTSessionDictionary.getSharedManager();
        aSessionDictionary.removeObjectForKey ( aSessionID );
        TTLog.log ( "Terminating the automation session. This may cause the app to exit." );

        TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate ( settings, TTActivityManager.getInstance().getCurrentActivity().getActivity() );
    }

    /**
     * Returns the first web view from findSelectedWebViews, which either yields at least one view
     * or throws, so get(0) never runs on an empty list.
     */
    public TTNativeWebViewElement getSelectedWebView (boolean mustBeVisible) throws Exception
    {
        return findSelectedWebViews (mustBeVisible).get(0);
    }
    
    /**
     * An explicit selection wins. Otherwise, web views matching "kindof=android.webkit.WebView"
     * are collected, waiting up to the configured wait timeout; the 5000 here is the pause in
     * milliseconds between search attempts, not the timeout. In both cases lastWebView becomes the
     * first candidate.
     */
    private List<TTNativeWebViewElement> findSelectedWebViews (boolean visibleCheck) throws Exception
    {
        List<TTNativeWebViewElement> aMatches;
        if (selectedWebView != null)
        {
            // An explicitly selected web view takes precedence.
            lastWebView = selectedWebView;
            aMatches = new ArrayList<TTNativeWebViewElement>();
            aMatches.add (lastWebView);
        }
        else
        {
            aMatches = findWebViewWithWaitInList ("kindof=android.webkit.WebView", 5000, visibleCheck);
            lastWebView = aMatches.get(0);
        }
        return aMatches;
    }

    /**
     * Resolves the target of the action in a first switch and performs it in a second. Exceptions
     * thrown inside the try, including those of the target lookups, are caught and written into
     * the returned map through recordError, with the action's failureAction deciding whether they
     * count as fatal. The returned map is otherwise empty; it gains only an "error" entry on
     * failure.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> performDriverAction (String taskName, Map<String, Object> driverAction, IntHolder totalErrorCount,
        IntHolder fatalErrorCount)
    {
        TTLog.log ( "performDriverAction [actionName=" + taskName + "]" );

        TTAutomation aTTAutomation = null;
        TTNativeElement aTTNativeElement = null;
        TTNativeWebViewElement aTTNativeWebViewElement = null;

        // Qualified: the base class's own TTAppAction enum would shadow the imported one.
        com.dalnonex.android.touchtest.TTAppAction anAppAction =
            com.dalnonex.android.touchtest.TTAppAction.getAppActionFromString ( taskName, TouchTestDriver.getInstance().isTouchTestWeb () ? TTPlatform.TOUCHTEST_WEB : TTPlatform.NATIVE_AND_HYBRID );
        
        // DatePicker/DateTimePicker clicks need to change from Quick Touches to real taps
        if (TouchTestDriver.getInstance().isTouchTestWeb ()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
                && dateInputActive)
        {
            // Applies only while dateInputActive is set: a web click is then resolved and
            // performed exactly like a native TAP, so its locator goes through findElementWithWait
            // against native views.
            if ((anAppAction == com.dalnonex.android.touchtest.TTAppAction.TTW_WEB_CLICK || anAppAction == com.dalnonex.android.touchtest.TTAppAction.HYBRID_WEB_CLICK)) 
            {
                anAppAction = com.dalnonex.android.touchtest.TTAppAction.TAP;
            }
        }


        // A failureAction of "record-only" keeps an action failure non-fatal; any other value, or
        // none, makes it fatal.
        String actFailureAction = (String) driverAction.get ( "failureAction" );
        // params carries up to four positional arguments. arg1 is always treated as the locator,
        // and the meaning of arg2 to arg4 depends on the action.
        Map<String, String> anActionParams = (Map<String, String>) driverAction.get ( "params" );
        TTLog.log ( "params=" + anActionParams );
        String locator = anActionParams.get ( "arg1" );
        String param2 = anActionParams.get ( "arg2" );
        String param3 = anActionParams.get ( "arg3" );
        String param4 = anActionParams.get ( "arg4" );
        // From here on, locator holds only the parsed locator value, not the raw arg1 string.
        Locator aLocatorObj = Locator.parseLocator ( locator );
        locator = aLocatorObj.getLocatorValue ();

        // Results from the output action.
        Map<String, Object> aResult = new HashMap<String, Object> ();

        // The HUD shows the locator being searched for before resolution starts; the action name
        // is shown once the target has been found.
        TTAutomationHud.search ( locator );

        try
        {
            // Resolve the target of the action.
            switch ( anAppAction )
            {
                // Device-level actions need no element and act on a fresh TTAutomation. Any
                // locator is either ignored or read by the action itself, e.g. SELECT_ITEM and
                // SET_ORIENTATION take it as a value.
                case BACK:
                case CAPS_LOCK_ON:
                case DISMISS:
                case FORWARD:
                case HYBRID_WEB_KEYBOARD_RETURN:
                case HYBRID_WEB_KEYBOARD_TAB:
                case KEY_PRESS:
                case MENU:
                case REFRESH:
                case RESET_APP_STATE:
                case SELECT_DATE:
                case SELECT_ITEM:
                case SET_LANDSCAPE_LEFT:
                case SET_LANDSCAPE_RIGHT:
                case SET_ORIENTATION:
                case SET_PORTRAIT_UPSIDEDOWN:
                case SET_PORTRAIT:
                case SHAKE:
                case TTW_WEB_SET_ORIENTATION:
                    // Perform action directly on root view.
                    aTTAutomation = new TTAutomation ();
                    break;

                // Touch gestures on a native element. A non-empty locator is searched for with the
                // configured retries and must be accessible, while an empty locator targets the
                // root element. A task named "pan" in web mode instead targets the selected web
                // view, waiting for it to load and, if a locator is given, for that element to be
                // present and ready.
                case DOUBLE_TAP:
                case LONG_PRESS:
                case MULTI_TOUCH:
                case PAN:
                case PINCH:
                case PRECISION_PINCH:
                case ROTATE:
                case SET_MAP_REGION:
                case SWIPE:
                case TAP:
                case TAPPAN:
                case TTW_WEB_PAN:
                    if ((taskName.equalsIgnoreCase("pan")) && TouchTestDriver.getInstance().isTouchTestWeb ())
                    {
                        aTTNativeWebViewElement = getSelectedWebView(true);
                        waitForWebView (aTTNativeWebViewElement, getWaitInterval());
    
                        if ((locator != null) && (locator.length() > 0))
                        {
                            // The returned web view is not needed here; the call only blocks until
                            // the element is ready in the selected web view, or throws once the
                            // wait timeout has passed.
                            implicitWaitForWebElement(locator, aTTNativeWebViewElement);
                        }
                    }
                    else if ( ( locator != null ) && !locator.equals ( "" ) )
                    {
                        aTTNativeElement = findElementWithWait (locator, getWaitInterval(), true, true /* mustBeAccessible */);
                    }
                    else
                    {
                        aTTNativeElement = TTNativeElement.rootElement();
                    }
                    break;

                // Web commands may see several candidate web views, and all of them must finish
                // loading first. With a locator, the first view in which the element is present
                // and ready becomes the target; without one, the first candidate is used.
                case HYBRID_WEB_CLICK:
                case HYBRID_WEB_DOUBLE_CLICK:
                case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
                case HYBRID_WEB_DRAG_AND_DROP:
                case HYBRID_WEB_PAN:
                case HYBRID_WEB_SCROLL:
                case HYBRID_WEB_SELECT_FRAME:
                case HYBRID_WEB_TOUCH_UP:
                case HYBRID_WEB_TYPE_PASSWORD:
                case HYBRID_WEB_TYPE:
                case TTW_WEB_CLICK:
                case TTW_WEB_DOUBLE_CLICK:
                case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
                case TTW_WEB_DRAG_AND_DROP:
                case TTW_WEB_SCROLL:
                case TTW_WEB_SELECT_FRAME:
                case TTW_WEB_TOUCH_UP:
                case TTW_WEB_TYPE_PASSWORD:
                case TTW_WEB_TYPE:
                {
                    List<TTNativeWebViewElement> webViewsToAction = findSelectedWebViews(true);
    
                    waitForWebViewsInList (webViewsToAction, getWaitInterval());

                    if (locator != null && !locator.isEmpty())
                    {
                        aTTNativeWebViewElement = implicitWaitForWebElementFromList(locator, webViewsToAction);
                        // lastWebView now names the view that actually holds the element, which
                        // may differ from the first candidate that findSelectedWebViews stored.
                        lastWebView = aTTNativeWebViewElement;
                    }
                    else
                    {
                        aTTNativeWebViewElement = webViewsToAction.get(0);
                    }
                    break;
                }

                // The selected web view is targeted as a whole once loaded; the locator is passed
                // unchanged to webRunScript below.
                case HYBRID_WEB_RUN_SCRIPT:
                case TTW_WEB_RUN_SCRIPT:
                    aTTNativeWebViewElement = getSelectedWebView(true);

                    waitForWebView (aTTNativeWebViewElement, getWaitInterval());
                    // The script doesn't need a locator; it runs on the WebView.
                    break;

                case HYBRID_WEB_SELECT:
                case TTW_WEB_SELECT:
                {
                    // Half-second pause before checking for a popup. If the current activity shows
                    // one and a web view was used before, that view is reused with no search and
                    // no load wait.
                    Thread.sleep(500);
                    if (lastWebView != null && TTActivityManager.getInstance().getCurrentActivity().getPopup() != null)
                    {
                        aTTNativeWebViewElement = lastWebView;
                        break;
                    }
                    // Otherwise the same resolution as for the other web commands applies.
                    List<TTNativeWebViewElement> webViewsToReElect = findSelectedWebViews(true);
    
                    waitForWebViewsInList (webViewsToReElect, getWaitInterval());

                    if (locator != null && !locator.isEmpty())
                    {
                        aTTNativeWebViewElement = implicitWaitForWebElementFromList(locator, webViewsToReElect);
                        lastWebView = aTTNativeWebViewElement;
                    }
                    else
                    {
                        aTTNativeWebViewElement = webViewsToReElect.get(0);
                    }
                    break;
                }

                // The locator is optional here; when given, the found element is handed to
                // keyboardReturn together with the root automation object.
                case KEYBOARD_RETURN:
                    if ( ( locator != null ) && !locator.equals ( "" ) )
                    {
                        aTTNativeElement = findElementWithWait (locator, getWaitInterval(), true, true /* mustBeAccessible */);
                    }
                    aTTAutomation = new TTAutomation ();
                    // Perform action directly on root view.
                    break;
                    
                // Gestures and input on a specific native element: the locator is required and is
                // resolved with retries and an accessibility check.
                case PINCH_CLOSED:
                case PINCH_OPEN:
                case PRECISION_ROTATE:
                case ROTATE_LEFT:
                case ROTATE_RIGHT:
                case SCROLL_TO_VISIBLE:
                case SCROLL:
                case SELECT_PAGE:
                case SELECT_SEGMENT:
                case SET_SLIDER:
                case SET_STEPPER:
                case SET_SWITCH:
                case TYPE:
                {
                    aTTNativeElement = findElementWithWait (locator, getWaitInterval(), true, true /* mustBeAccessible */);

                    // Hide the soft keyboard if it is owned by a view other than the target.
                    TouchTestDriver aTouchTestDriver = TouchTestDriver.getInstance ();
                    // If another view currently owns the soft keyboard, the keyboard is toggled
                    // from that owner's window token, which hides it while it is shown. The owner
                    // is then cleared so a following action does not toggle it again.
                    if ( ( aTTNativeElement != null ) && ( aTouchTestDriver.getKeyboardOwner () != null ) &&
                        ( aTTNativeElement.getView () != aTouchTestDriver.getKeyboardOwner () ) )
                    {
                        Activity anActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
                        InputMethodManager anInputMethodManager =
                            (InputMethodManager) anActivity.getSystemService ( Context.INPUT_METHOD_SERVICE );
                        anInputMethodManager.toggleSoftInputFromWindow (aTouchTestDriver.getKeyboardOwner().getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                        aTouchTestDriver.setKeyboardOwner ( null /* anOwner */);
                    }
                    break;
                }
                    
                // Remaining actions, such as SELECT_WEB_VIEW, the web open commands and NO_OP,
                // resolve what they need in the second switch or need nothing at all.
                default:
                    break;
            }
            
            TTAutomationHud.action ( taskName );
            
            TTLog.log ( "Action: " + anAppAction + "[locator=" + locator + ", param2=" + param2 + ", param3=" + param3 + ", param4=" + param4
                + "]" );
            // Each case relies on the target variable that its group in the first switch filled
            // in. A case moved between groups there must stay consistent here, or it will meet a
            // null target.
            switch ( anAppAction )
            {
                case DISMISS:
                    aTTAutomation.dismiss ();
                    break;

                // In web mode, the selected web view navigates back on the UI thread, as WebView
                // calls require, and reloadJS is called when the view reports ready afterwards;
                // nothing happens when there is no back history. Native apps use the automation
                // object's back action instead.
                case BACK:
                    if (TouchTestDriver.getInstance().isTouchTestWeb ())
                    {
                        final TTNativeWebViewElement webView = getSelectedWebView(true);
                        TouchTestHelper.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (webView.getView().canGoBack())
                                {
                                    webView.getView().goBack();
                                    if (webView.isReady())
                                    {
                                        TTWebViewClientWrapperUtilities.reloadJS();
                                    }    
                                }
                            }
                        });
                    }
                    else
                    {
                        aTTAutomation.back();
                    }
                    break;
                    
                // Mirrors BACK for forward history in web mode; in native mode this case performs
                // no step.
                case FORWARD:
                    if (TouchTestDriver.getInstance().isTouchTestWeb ())
                    {
                        final TTNativeWebViewElement webView = getSelectedWebView(true);
                        TouchTestHelper.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (webView.getView().canGoForward())
                                {
                                    webView.getView().goForward();
                                    if (webView.isReady())
                                    {
                                        TTWebViewClientWrapperUtilities.reloadJS();
                                    }    
                                }
                            }
                        });
                    }
                    break;
                    
                case MENU:
                    aTTAutomation.menu ();
                    break;
                    
                case CAPS_LOCK_ON:
                    aTTAutomation.capsLockOn ();
                    break;

                case SELECT_ITEM:
                    aTTAutomation.selectItem (locator);
                    break;

                // Static call, so no per-action automation object is involved in the reset.
                case RESET_APP_STATE:
                    TTAutomation.resetAppState ();
                    break;

                // Only web mode reloads anything: the selected web view is reloaded on the UI
                // thread. In native mode the action completes without effect.
                case REFRESH:
                    if (TouchTestDriver.getInstance().isTouchTestWeb ())
                    {
                        prepareWebView(getSelectedWebView(true));
                    }
                    break;

                case SHAKE:
                    aTTAutomation.shake ();
                    break;

                // arg2 and arg3 are passed through unchanged; setMapRegion defines their format.
                case SET_MAP_REGION:
                    aTTNativeElement.setMapRegion (param2, param3);
                    break;

                // The selection persists for later tasks. The lookup skips the accessibility
                // check, and a match that is not a web view element fails with WebViewNotFound,
                // leaving any earlier selection in place.
                case SELECT_WEB_VIEW:
                    TTLog.log ("Selecting web view with locator=\"" + locator + "\"");
                    aTTNativeElement = findElementWithWait (locator, getWaitInterval(), true, false);
                    if (aTTNativeElement instanceof TTNativeWebViewElement)
                    {
                        selectedWebView = (TTNativeWebViewElement)aTTNativeElement;
                    }
                    else
                    {
                        throw new TouchTestDriverException ("TouchTestDriverException.WebViewNotFound");
                    }
                    break;

                // param3 describes the touches, and its prefix decides the route. A prefix of
                // "[2,[" sends the description to multitouch. A description starting with none of
                // "[0,[", "[1,[" or "[2,[" goes to webPan for a "pan" task in web mode, and to pan
                // otherwise.
                case PAN:
                case TTW_WEB_PAN:
                {
                    String HORIZONTAL_SWIPE = "[0,[";
                    String NON_SWIPE_ONE = "[1,[";
                    String NON_SWIPE_TWO = "[2,[";

                    // If we're using the PAN action to scroll an HTML element, the web view handles it
                    if ((taskName.equalsIgnoreCase("pan")) && TouchTestDriver.getInstance().isTouchTestWeb ())
                    {
                        String panLocation = param2;
                        String numberOfTouches = param3;
                    
                        if ( numberOfTouches.startsWith(HORIZONTAL_SWIPE) ) // indicate horizontal swipe gesture
                        {
                            int endJsonPrefixIndex = numberOfTouches.indexOf ( "]," );
                            String leftOrRightIndicator = numberOfTouches.substring(HORIZONTAL_SWIPE.length(), endJsonPrefixIndex);
                            String jsonArrayOfCoords = "[" + numberOfTouches.substring(endJsonPrefixIndex + 2, numberOfTouches.length());
                        }
                        else if ( !numberOfTouches.startsWith(NON_SWIPE_ONE) )
                        {
                            if ( numberOfTouches.startsWith(NON_SWIPE_TWO) ) // indicate multi-touch pan gesture
                            {
                                aTTNativeWebViewElement.multitouch(numberOfTouches);
                            }
                            else
                            {
                                aTTNativeWebViewElement.webPan(locator, panLocation, numberOfTouches);
                            }
                        }
                    }
                    else if ((param3 != null) && param3.startsWith("[2,[["))
                    {
                        aTTNativeElement.multitouch(param3);
                    }
                    else
                    {
                        String panLocation = param2;
                        String numberOfTouches = param3;

                        // arg4 may hold a JSON object of options. Only offsetMode is read from it,
                        // and only when no touch description is given.
                        Map<String, String> options = new HashMap<String, String>();
                        if (param4 != null && !param4.isEmpty())
                        {
                            TTUtils.addJSONObjectToMapValueString(param4, options);
                        }

                        if ((numberOfTouches != null) && !numberOfTouches.trim().isEmpty())
                        {
                            if ( numberOfTouches.startsWith(HORIZONTAL_SWIPE) ) // indicate horizontal swipe gesture
                            {
                                String subFingersString = numberOfTouches;
                                int endJsonPrefixIndex = subFingersString.indexOf ( "]," );
                                String leftOrRightIndicator = subFingersString.substring(HORIZONTAL_SWIPE.length(), endJsonPrefixIndex);

                                String jsonArrayOfCoords = "[" + subFingersString.substring(endJsonPrefixIndex + 2, subFingersString.length());
                            }
                            else if ( !numberOfTouches.startsWith(NON_SWIPE_ONE) )
                            {
                                if ( numberOfTouches.startsWith(NON_SWIPE_TWO) ) // indicate multi-touch pan gesture
                                {
                                    aTTNativeElement.multitouch(numberOfTouches);
                                }
                                else
                                {
                                    aTTNativeElement.pan(panLocation, numberOfTouches);
                                }
                            }
                        }
                        else
                        {
                            // Without a touch description, panLocation is an "x,y" pair, relative
                            // by default. With offsetMode ABSOLUTE, ignoring case, it is converted
                            // to an offset from the centre of the view's drawing rect. Example: a
                            // rect of 0,0,200,100 has centre 100,50, so "150.9,80" becomes "50,30"
                            // after truncation to int.
                            String offsetMode = options.get("offsetMode");
                            if (offsetMode == null || offsetMode.isEmpty())
                            {
                                offsetMode = "relative";
                            }
                            if (offsetMode.equalsIgnoreCase("ABSOLUTE"))
                            {
                                Rect elementRect = new Rect();
                                aTTNativeElement.getView().getDrawingRect(elementRect);

                                String[] newPanLocationString = panLocation.split(",");
                                Point newPanLocation = new Point((int) Float.parseFloat(newPanLocationString[0]), (int) Float.parseFloat(newPanLocationString[1]));
                                panLocation = (newPanLocation.x - elementRect.centerX()) + "," + (newPanLocation.y - elementRect.centerY());
                            }
                            aTTNativeElement.pan (panLocation);
                        }
                    }
                    break;
                    
                }
                
                // Both drag variants pass the locator and arg2 through unchanged; the web view
                // element methods interpret arg2.
                case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
                case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
                    aTTNativeWebViewElement.webDragAndDropToObject (locator, param2);
                    break;
                    
                case TTW_WEB_DRAG_AND_DROP:
                case HYBRID_WEB_DRAG_AND_DROP:
                    aTTNativeWebViewElement.webDragAndDrop (locator, param2);
                    break;
                    
                // With arg3 present, the two-argument swipe is used; otherwise arg2 alone drives
                // it, and with neither argument the swipe is skipped without error.
                case SWIPE:
                {
                    if (param3 != null && !param3.isEmpty()) // indicate multi-touch path or coas gesture
                    {
                        aTTNativeElement.swipe (param2, param3);
                    }
                    else // normal swipe
                    {
                        if ((param2 != null) && !param2.isEmpty())
                        {
                            aTTNativeElement.swipe (param2);
                        }
                    }
                    break;
                }

                case PINCH_OPEN:
                case PINCH_CLOSED:
                {
                    aTTNativeElement.pinch(param2);
                    break;
                }
                case SCROLL:
                    aTTNativeElement.scroll (param2);
                    break;

                case TTW_WEB_SCROLL:
                case HYBRID_WEB_SCROLL:
                    aTTNativeWebViewElement.webScroll(locator, param2, param3);
                    break;

                case HYBRID_WEB_PAN:
                    aTTNativeWebViewElement.webPan(locator, param2, param3);
                    break;

                // For these actions, the target lookup and keyboard check of the first switch are
                // the only effect.
                case SELECT_PAGE:
                case SELECT_SEGMENT:
                case NO_OP:
                    break;
                    
                case TAPPAN:
                case MULTI_TOUCH:
                    aTTNativeElement.multitouch (param2);
                    break;
    
                // A multi-touch description beginning "[2,[[" is replayed as is; otherwise a tap
                // with tapCount 2 is sent.
                case DOUBLE_TAP:
                {                
                    if ((param2 != null) && param2.startsWith("[2,[["))
                    {
                        aTTNativeElement.multitouch (param2);
                    }
                    else
                    {
                        HashMap<String, String> configMap = new HashMap<String, String> ();
                        configMap.put ( "tapCount", String.valueOf ( 2 ) );
                        aTTNativeElement.tapWithOptions ( configMap );
                    }
                    break;
                }
                case TTW_WEB_TOUCH_UP:
                case HYBRID_WEB_TOUCH_UP:
                    aTTNativeWebViewElement.webTouchUp(locator);
                    break;
                case LONG_PRESS:
                { // add an extra 10% to stay within the long press range
                    // The duration is the system long-press timeout plus 10 %, passed in seconds as
                    // tapWithOptions expects. For example, 500 ms gives "0.55".
                    float dither = 1.1f;
                    HashMap<String, String> configMap = new HashMap<String, String> ();
                    configMap.put ( "duration", String.valueOf (ViewConfiguration.getLongPressTimeout() * dither / 1000.0f) );
                    aTTNativeElement.tapWithOptions ( configMap );
                    break;
                }
                case TTW_WEB_SELECT:
                case HYBRID_WEB_SELECT:
                    aTTNativeWebViewElement.webSelect(locator, param2);
                    break;
                case TTW_WEB_SELECT_FRAME:
                case HYBRID_WEB_SELECT_FRAME:
                    aTTNativeWebViewElement.webSelectFrame(locator);
                    break;
                case TTW_WEB_RUN_SCRIPT:
                case HYBRID_WEB_RUN_SCRIPT:
                    aTTNativeWebViewElement.webRunScript(locator);
                    break;
                // Uses the selected web view without waiting for it to load, and calls webOpen
                // with the locator only when the locator is non-empty.
                case TTW_WEB_OPEN:
                case HYBRID_WEB_OPEN:
                {
                    TTNativeWebViewElement webView = getSelectedWebView(true);
                    if (webView != null && locator != null && locator.length() > 0)
                    {
                        webView.webOpen(locator);
                    }
                    break;
                }
                // arg3 may hold JSON click options. webClick reports the type of the clicked
                // input, and on KitKat or later that type decides whether the date-input state is
                // entered or cleared.
                case TTW_WEB_CLICK:
                case HYBRID_WEB_CLICK:
                {
                    HashMap<String, String> configMap = new HashMap<String, String> ();
                    if (param3 != null && !param3.isEmpty())
                    {
                        TTUtils.addJSONObjectToMapValueString(param3, configMap);
                    }
                    String inputElementType = aTTNativeWebViewElement.webClick(locator, configMap);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        dateInputActive = isDateInputType(inputElementType);
                        if (dateInputActive) 
                        { 
                            inputType = inputElementType;
                        }
                        else
                        {
                            inputType = "";
                        }
                    }
                    
                    // Give any menus opened by the click time to be set up.
                    Thread.sleep(500);
                    break;
                }
                case TTW_WEB_DOUBLE_CLICK:
                case HYBRID_WEB_DOUBLE_CLICK:
                    aTTNativeWebViewElement.webDoubleClick(locator);
                    break;
                case TTW_WEB_TYPE_PASSWORD:
                case HYBRID_WEB_TYPE_PASSWORD:
                    aTTNativeWebViewElement.webTypePassword(locator, param2);
                    break;
                case TTW_WEB_TYPE:
                case HYBRID_WEB_TYPE:
                    aTTNativeWebViewElement.webType(locator, param2);
                    break;
    
                // arg3 may hold JSON tap options; an empty map gives a plain tap.
                case TAP:
                {
                    Map<String, String> options = new HashMap<String, String>();
                    if ((param3 != null) && !param3.isEmpty())
                    {
                      TTUtils.addJSONObjectToMapValueString(param3, options);
                    }
                    aTTNativeElement.tapWithOptions(options);
                    break;
                }
                // The rotation direction comes from the action, not the sign of arg2: "-90"
                // rotates by 90 for ROTATE_LEFT and by -90 for ROTATE_RIGHT. A non-numeric arg2
                // throws and is recorded as an error.
                case ROTATE_LEFT:
                    aTTNativeElement.rotate ( Math.abs(Float.parseFloat ( param2 )) );
                    break;

                case ROTATE_RIGHT:
                {
                    aTTNativeElement.rotate ( (float) -1.0 * ( Math.abs(Float.parseFloat( param2 )) ) );
                    break;
                }
                // arg2 is the angle; arg3, when present, is passed along with it. PRECISION_ROTATE
                // is handled identically.
                case ROTATE:
                {
                    String subFingersString = param2;
                    if ((param3 != null) && !param3.isEmpty())
                    {
                        aTTNativeElement.rotate(Float.parseFloat(subFingersString), param3);
                    }
                    else
                    {
                        aTTNativeElement.rotate(Float.parseFloat(subFingersString));
                    }
                    break;
                }
                case PRECISION_ROTATE:
                {
                    String subFingersString = param2;
                    if ((param3 != null) && !param3.isEmpty())
                    {
                        aTTNativeElement.rotate(Float.parseFloat(subFingersString), param3);
                    }
                    else
                    {
                        aTTNativeElement.rotate(Float.parseFloat(subFingersString));
                    }                    
                    break;
                }
                // HYBRID_WEB_KEYBOARD_RETURN always passes a null element, because the first
                // switch only builds the root automation object for it.
                case HYBRID_WEB_KEYBOARD_RETURN:
                case KEYBOARD_RETURN:
                    aTTAutomation.keyboardReturn(aTTNativeElement, param2);
                    break;
                    
                // The element is null here as well; the tab goes through the automation object.
                case HYBRID_WEB_KEYBOARD_TAB:
                    aTTAutomation.keyboardTab(aTTNativeElement, param2);
                    break;
                    
                // Same split as for rotation: a non-empty arg3 selects the two-argument form.
                case PINCH:
                case PRECISION_PINCH:
                {
                    String subFingersString = param2;
                    if ((param3 != null) && !param3.isEmpty())
                    {
                        aTTNativeElement.pinch(subFingersString, param3);
                    }
                    else
                    {
                        aTTNativeElement.pinch(subFingersString);
                    }
                    break;
                }
                case SCROLL_TO_VISIBLE:
                    aTTNativeElement.scrollToVisible(param2, param3);
                    break;
                
                case SET_SLIDER:
                    aTTNativeElement.setSlider(param2);
                    break;
                    
                case SET_SWITCH:
                    aTTNativeElement.setSwitch(param2);
                    break;
                    
                // Steppers are set through setPicker with arg2.
                case SET_STEPPER:
                    aTTNativeElement.setPicker(param2);
                    break;
                    
                // Here the locator carries the requested orientation as text. The named variants
                // below use fixed ActivityInfo constants, with landscape-left mapped to reverse
                // landscape and landscape-right to landscape.
                case SET_ORIENTATION:
                case TTW_WEB_SET_ORIENTATION:
                    aTTAutomation.setOrientation(locator);
                    break;

                case SET_LANDSCAPE_LEFT:
                    aTTAutomation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;

                case SET_LANDSCAPE_RIGHT:
                    aTTAutomation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case SET_PORTRAIT:
                    aTTAutomation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case SET_PORTRAIT_UPSIDEDOWN:
                    aTTAutomation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;                  

                // A null key value returns at once with no error counted. With a locator, a
                // keyboard view element receives the key on release, and any other match falls
                // back to a direct keyPress. Without a locator, "Return-Key" and "Tab-Key" map to
                // the keyboard actions. A value ending in ",PreIme" sends a pre-IME key code:
                // "66,PreIme" gives 66 and "x,PreIme" falls back to KEYCODE_BACK. Any other
                // non-empty value goes to keyPress.
                case KEY_PRESS:
                    if (param2 == null) { TTLog.log("No key value found for keyPress. Was \"null\", expected some value."); return aResult; }
                    else if (locator != null && !locator.isEmpty())
                    {
                        TTNativeElement keyboardElement = findElementWithWait (locator, getWaitInterval(), true, true);

                        if (keyboardElement instanceof TTNativeKeyboardViewElement)
                        {
                            ((TTNativeKeyboardViewElement) keyboardElement).keyPressOnRelease(param2);
                            break;
                        }
                        else
                        {
                            TTLog.log("Ignoring keyPress locator \"" + locator + "\". Directly sending  key \"" + param2 + "\" to keyboard.");
                            TTAutomation.keyPress(param2);
                        }
                    }
                    else
                    {
                        if (param2.equals("Return-Key"))
                        {
                            aTTAutomation.keyboardReturn(aTTNativeElement, param2);
                        }
                        else if (param2.equals("Tab-Key"))
                        {
                            aTTAutomation.keyboardTab(aTTNativeElement, param2);
                        }
                        else if (param2.endsWith(",PreIme"))
                        {
                            String keyCodeString = param2.substring(0, param2.indexOf(",PreIme")).trim();
                            int keyCode = KeyEvent.KEYCODE_BACK;
                            try
                            {
                                keyCode = Integer.parseInt(keyCodeString);
                            }
                            catch (NumberFormatException e) {}
                            aTTAutomation.keyPressPreIme(keyCode);
                        }
                        else if (!param2.isEmpty())
                        {
                            TTAutomation.keyPress(param2);
                        }
                        else
                        {
                            TTLog.log("Ignoring keyPress value \"" + param2 + "\".");
                        }
                    }
                    break;
                    
                case TYPE:
                    aTTNativeElement.type(param2);
                    break;
                    
                // Web mode only. On KitKat or later, arg2 is parsed as "yyyy-MM-dd hh:mm:ss a", a
                // 12-hour clock with AM/PM, and reformatted for the input type the last click
                // recorded, e.g. 02:30:00 PM with type "time" becomes "14:30". Types compare
                // case-sensitively, and an unknown type keeps arg2 as given. A string not matching
                // the pattern throws a ParseException, which is recorded as the action's error.
                case SELECT_DATE:
                    if (TouchTestDriver.getInstance().isTouchTestWeb())
                    {
                        String newValue = param2; // is already in string format
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            // The Set button confirms the native picker; the Clear button is used
                            // instead when arg2 is empty.
                            String buttonLocator = "text=Set";
                            
                            if (param2 != null && !param2.isEmpty()) 
                            { 
                                SimpleDateFormat paramDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                                Date dateInput = paramDateFormat.parse(param2);
                                if (inputType.equals("date"))
                                {
                                    newValue = dateFormat.format(dateInput);
                                }
                                else if (inputType.equals("time"))
                                {
                                    newValue = timeFormat.format(dateInput);
                                }
                                else if (inputType.equals("week"))
                                {
                                    newValue = weekFormat.format(dateInput);
                                }
                                else if (inputType.equals("month"))
                                {
                                    newValue = monthFormat.format(dateInput);
                                }
                                else if (inputType.equals("datetime-local"))
                                {
                                    newValue = dateTimeLocalFormat.format(dateInput);
                                }
                            } 
                            else 
                            {
                                // clear the DateSpinner
                                buttonLocator = "text=Clear"; 
                            }
                            
                            // arg3 may hold JSON tap options for that button. A lookup that still
                            // fails after the wait timeout throws and ends the action before the
                            // input value is written.
                            TTNativeElement dateSetButton = findElementWithWait(buttonLocator, getWaitInterval(), true, true);
                            
                            if (dateSetButton != null)
                            {
                                HashMap<String, String> configMap = new HashMap<String, String> ();
                                if (param3 != null && !param3.isEmpty())
                                {
                                    TTUtils.addJSONObjectToMapValueString(param3, configMap);
                                }
                                
                                dateSetButton.tapWithOptions(configMap);
                            }
                            // dateInputActive is set to false after editing the input regardless of if Set or Clear was clicked
                            dateInputActive = false;
                        }
                        
                        // re-set the input value
                        aTTNativeWebViewElement = getSelectedWebView(true);
                        // The selected web view is fetched here because the first switch resolves
                        // no web view for SELECT_DATE. The value is then written into the input
                        // located by the locator.
                        aTTNativeWebViewElement.setInputValue(locator, newValue);
                    }
                    else
                    {
                        // Outside web mode, the action is reported as not supported.
                        throw new TouchTestDriverException ("TouchTestDriverException.CommandNotSupported", taskName);
                    }
                    break;

                default:
                    TTLog.log ( "Unsupported action " + taskName );
                    throw new TouchTestDriverException ("TouchTestDriverException.CommandNotRecognized", taskName);
            }
        }
        catch ( Exception e )
        {
            // The exception message, which may be null, becomes the recorded error message and is
            // also shown on the HUD.
            TTLog.logInfo ( "Failed to perform driver action.", e );
            TTAutomationHud.error ( e.getMessage () );
            recordError ( aResult, e.getMessage (), actFailureAction, totalErrorCount, fatalErrorCount );
        }

        return aResult;
    }
    
    /**
     * Matching ignores case here, while SELECT_DATE compares the stored type exactly, so an
     * upper-case type enters date mode but its value is written without reformatting. A null type
     * never counts.
     */
    private boolean isDateInputType(String inputElementType)
    {
        if (inputElementType != null) 
        { 
            return (inputElementType.equalsIgnoreCase("date") 
                    || inputElementType.equalsIgnoreCase("week")
                    || inputElementType.equalsIgnoreCase("month")
                    || inputElementType.equalsIgnoreCase("time")
                    || inputElementType.equalsIgnoreCase("datetime-local"));
        }
        return false;
    }

    /**
     * Blocking check against a single web view; the returned view is dropped because the caller
     * already holds it.
     */
    private void implicitWaitForWebElement(String locator, TTNativeWebViewElement aTTNativeWebViewElement) throws Exception
    {
        TTLog.log("implicitWaitForWebElement <start>");
        List<TTNativeWebViewElement> list = new ArrayList<TTNativeWebViewElement>();
        list.add(aTTNativeWebViewElement);
        TTLog.log("implicitWaitForWebElement calling inner method implicitWaitForWebElementFromList");
        implicitWaitForWebElementFromList(locator, list);
    }

    /**
     * Polls the web views in list order until one holds the element in a ready state, and returns
     * that view. Each miss sleeps one wait interval before the next view is tried, so with three
     * views lacking the element one round takes three intervals. Once the wait timeout has passed,
     * the first view where the element is absent or not ready ends the search with ElementNotFound
     * or AutomationWebElementNotReady, even if a later view would match.
     */
    private TTNativeWebViewElement implicitWaitForWebElementFromList(String locator, List<TTNativeWebViewElement> webViews) throws Exception
    {
        TTLog.log("implicitWaitForWebElementFromList <start>");
        boolean found = false;
        long startTime = System.currentTimeMillis();
        TTNativeWebViewElement foundWebView = null;
        while (!found)
        {
            for (int i=0; i < webViews.size(); i++)
            {
                TTNativeWebViewElement webView = webViews.get(i);
                if (webView.isElementPresent(locator))
                {
                    if (webView.isElementReadyForAction(locator))
                    {
                        TTLog.log("implicitWaitForWebElementFromList READY! (" + locator + ")");
                        found = true;
                        foundWebView = webView;
                        return foundWebView;
                    }
                    else if ((System.currentTimeMillis() - startTime) >= getWaitTimeout())
                    {
                        throw new TouchTestDriverException("TouchTestDriverException.AutomationWebElementNotReady", locator);
                    }
                    else
                    {
                        TTLog.log("implicitWaitForWebElementFromList not ready (" + locator + "), waiting........");
                        try
                        {
                            Thread.sleep(getWaitInterval());
                        }
                        catch (InterruptedException e)
                        {
                            TTLog.logInfo ( "Interrupted while implicitWaitForWebElementFromList (" + locator + ")");
                        }
                    }
                }
                else if ((System.currentTimeMillis() - startTime) >= getWaitTimeout())
                {
                    throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
                }
                else
                {
                    TTLog.log("implicitWaitForWebElementFromList not present (" + locator + "), waiting........");
                    try
                    {
                        Thread.sleep(getWaitInterval());
                    }
                    catch (InterruptedException e)
                    {
                        TTLog.logInfo ( "Interrupted while implicitWaitForWebElementFromList (" + locator + ")");
                    }
                }
            }
        }
        return foundWebView;
    }

    /**
     * Performs a set of waits.
     * 
     * @param waits The waits to perform.
     * @param totalErrorCount Count of errors which occurred.
     * @param fatalErrorCount Count of fatal errors which occurred.
     * @return Result of performing the waits.
     */
    @SuppressWarnings("unchecked")
    private Collection<Map<String, Object>> performWaits (Collection<Map<String, Object>> waits, IntHolder totalErrorCount,
        IntHolder fatalErrorCount)
    {
        Collection<Map<String, Object>> aWaitsResultData = new ArrayList<Map<String, Object>>();

        boolean timedOut;
        Iterator<Map<String, Object>> aWaitsIterator = waits.iterator();
        Map<String, Object> aWait;
        
        while ( aWaitsIterator.hasNext() )
        {
            aWait = aWaitsIterator.next();
            Map<String, Object> waitResult = new HashMap<String, Object>();

            String aWaitName = (String) aWait.get ( "name" );
            // Both flags are unboxed directly, so every wait must carry "disabled" and "negate"
            // entries.
            boolean aWaitIsDisabled = (Boolean) aWait.get ( "disabled" );
            String aFailureAction = (String) aWait.get ( "failureAction" );
            boolean isNegate = (Boolean) aWait.get ( "negate" );
            Map<String, String> waitParams = (Map<String, String>) aWait.get ( "params" );
            // A disabled wait still adds an empty result map below, so the result list has one
            // entry per requested wait.
            if ( aWaitIsDisabled )
            {
                TTLog.log ( "Wait \"" + aWaitName + "\" is disabled; ignoring." );
            }
            else
            {
                TTLog.log ( " MANU Performing Wait [name=" + aWaitName + ", failureAction=" + aFailureAction + ", negate=" + isNegate + "]..." );
                TTAutomationHud.wait ( aWaitName );

                waitResult.put ( "name", aWaitName );

                // Fixed delay in which arg1 is milliseconds; an unparsable value is logged and
                // results in no delay. Its "time" entry is stored as a number, unlike the other
                // waits, which store it as a string.
                if ( isTimeDelay (aWait) )
                {
                    String anInterval = waitParams.get ( "arg1" );
                    long aDelay = 0;
                    try
                    {
                        aDelay = Long.parseLong ( anInterval );
                    }
                    catch ( NumberFormatException anException )
                    {
                        TTLog.logInfo ( "Exception trying to parse the Time Interval of timeDelay \"" + aWaitName + "\"", anException );
                    }
                    try
                    {
                        Thread.sleep ( aDelay );
                    }
                    catch ( InterruptedException anException )
                    {
                        TTLog.logInfo ( "Interrupted while performing time delay \"" + aWaitName + "\".", anException );
                    }
                    waitResult.put ( "time", aDelay );
                }
                else if ( isActivityWait (aWait) )
                {
                    // Activity wait: the view-change flag is checked before each sleep until it is
                    // set or more than the wait timeout has elapsed; with a 10000 ms timeout and a
                    // 500 ms interval that is about twenty sleeps. The flag is cleared only in
                    // handleTask just before the action, so a wait placed before the action sees
                    // whatever value the flag already held.
                    timedOut = true;
                    long startWaitTime = System.currentTimeMillis ();
                    long elapsedTime;
                    do
                    {
                        if ( TTAutomation.didViewChange() )
                        {
                            timedOut = false;
                            break;
                        }
                        try
                        {
                            Thread.sleep ( getWaitInterval() );
                        }
                        catch ( InterruptedException anException )
                        {
                            TTLog.logInfo ( "Interrupted while performing wait \"" + aWaitName + "\".", anException );
                        }
                        elapsedTime = ( System.currentTimeMillis() - startWaitTime );
                        waitResult.put ( "time", Long.toString ( elapsedTime ) );
                    }
                    while ( elapsedTime <= getWaitTimeout() );

                    // Recording the error marks the wait as failed; the failure is fatal unless
                    // the wait's failure action is "record-only".
                    if ( timedOut )
                    {
                        TTLog.log ( "An activity onCreate was not received; timeout exceeded." );
                        TouchTestDriverException aTouchTestException =
                            new TouchTestDriverException ("TouchTestDriverException.AutomationWaitTimeExceeded",
                                getWaitTimeout());
                        String anErrorMessage = aTouchTestException.getMessage ();
                        recordError ( waitResult, anErrorMessage, aFailureAction, totalErrorCount, fatalErrorCount );
                    }
                }
                else if ( isPageLoadWait (aWait) )
                {
                    // Same polling scheme as the activity wait, applied to
                    // TTAutomation.didWebPageLoad.
                    timedOut = true;
                    long startWaitTime = System.currentTimeMillis ();
                    long elapsedTime;
                    do
                    {
                        if (TTAutomation.didWebPageLoad())
                        {
                            timedOut = false;
                            break;
                        }
                        try
                        {
                            Thread.sleep ( getWaitInterval() );
                        }
                        catch ( InterruptedException anException )
                        {
                            TTLog.logInfo ("Interrupted while performing wait \""+ aWaitName +"\".", anException);
                        }
                        elapsedTime = (System.currentTimeMillis() - startWaitTime);
                        waitResult.put("time", Long.toString(elapsedTime));
                    }
                    while ( elapsedTime <= getWaitTimeout() );

                    if (timedOut)
                    {
                        TTLog.log("An activity onCreate was not received; timeout exceeded.");
                        TouchTestDriverException aTouchTestException =
                                new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded",
                                        getWaitTimeout());
                        String anErrorMessage = aTouchTestException.getMessage();
                        recordError ( waitResult, anErrorMessage, aFailureAction, totalErrorCount, fatalErrorCount );
                    }
                }
                else if ( isNoOpWait (aWait) )
                {
                    // Ignore .NoOp at this time.
                }
                else
                {
                    // Comparison wait: the wait is evaluated as an output repeatedly until the
                    // comparison holds or the timeout passes.
                    TTWaitComparison aComparison;
                    String expectedValue;
                    String actualValue;
                    boolean valueFound;
                    
                    // Known boolean operations always expect "true". Otherwise the expected value
                    // is the argument numbered by the params count, i.e. the last one: with arg1
                    // as locator and arg2 "Ready" the specification is "Ready", and with only arg1
                    // present, arg1 itself is used unless empty.
                    if (isKnownBooleanOperation(aWait))
                    {
                        TTLog.log("Wait \"" + aWaitName + "\" is a known boolean operation.");
                        aComparison = TTWaitComparison.comparisonWithExactValue( "true" );
                    }
                    else
                    {
                        expectedValue = waitParams.get ( "arg" + waitParams.size () );
                        if (expectedValue != null && !expectedValue.isEmpty() )
                        {
                            // Wait has a comparison value.
                            TTLog.log ( "Wait \"" + aWaitName + "\" comparing to \"" + expectedValue + "\"" );
                            aComparison = TTWaitComparison.comparisonWithSpecification ( expectedValue );
                        }
                        else
                        {
                            // No comparison value; compare against a boolean.
                            TTLog.log( "Wait \"" + aWaitName + "\" has no comparison value; treating as a boolean operation." );
                            // The expected value is "true"; with negate set, the check below
                            // inverts the outcome.
                            expectedValue = "true";
                            aComparison = TTWaitComparison.comparisonWithExactValue( expectedValue );
                        }
                    }
    
                    long elapsedTime = 0;
                    boolean aValidated = false;

                    // Elapsed time is measured from this shared static start time.
                    s_lastAliveTimeForGesture = System.currentTimeMillis ();
                    while (!aValidated)
                    {
                        // The wait requires ongoing evaluation.
                        try
                        {
                            // An ElementNotFound lookup counts as a null value and is polled
                            // again. Any other exception records an error on this wait and ends it
                            // without expected or observed values.
                            actualValue = getOutputValue (aWait);
                        }
                        catch ( Exception ex )
                        {
                            if ( ex instanceof TouchTestDriverException )
                            {
                                if ( ((TouchTestDriverException)ex).getMessageID().equals ( "TouchTestDriverException.ElementNotFound" ) )
                                {
                                    // Element not found yet; the wait keeps retrying until the timeout.
                                    actualValue = null;
                                }
                                else
                                {
                                    TTLog.logInfo ( "Unexpected exception during wait.", ex );
                                    recordError ( waitResult, ex.getMessage (), aFailureAction, totalErrorCount, fatalErrorCount );
                                    break;
                                }
                            }
                            else
                            {
                                TTLog.logInfo ( "Unexpected exception during wait.", ex );
                                recordError ( waitResult, ex.getMessage (), aFailureAction, totalErrorCount, fatalErrorCount );
                                break;
                            }
                        }

                        elapsedTime = ( System.currentTimeMillis() - s_lastAliveTimeForGesture );
                        waitResult.put("time", Long.toString(elapsedTime));

                        // The match string will be null if no match is found.
                        String matchString = aComparison.matchesValue(actualValue);
                        // matchesValue returns the matched text, or null when nothing matched;
                        // null is replaced by "" for logging and recording.
                        valueFound = (matchString != null);
                        if (!valueFound)
                        {
                            TTLog.debug ( "The expected value " + aComparison.getExpectedValue() + " was not found." );
                            matchString = "";
                        }

                        // If value found and "not present" specified or value not found and "not present" not specified --> no match
                        if(valueFound ? isNegate : !isNegate)
                        {
                            // The timeout test is strictly greater than, so one more poll happens
                            // at exactly the timeout. On failure, the raw actual value is recorded
                            // as observed, not the match string. A negated wait, by the condition
                            // above, passes as soon as the value is absent.
                            if ( elapsedTime > getWaitTimeout() )
                            {
                                // Wait time exceeded; will not been re-try.
                                aValidated = true;
                                TTLog.log ( "Actual value \"" + actualValue + "\" does not match expected value \"" +
                                    aComparison.getExpectedValue() + "\" for wait \"" + aWaitName + "\"; timeout exceeded." );

                                TouchTestDriverException aTouchTestException =
                                    new TouchTestDriverException ("TouchTestDriverException.AutomationWaitTimeExceeded",
                                        getWaitTimeout ());
                                String anErrorMessage = aTouchTestException.getMessage ();
                                recordError ( waitResult, anErrorMessage, aFailureAction, totalErrorCount, fatalErrorCount );
                                recordExpectedAndObserved ( waitResult, aComparison.getExpectedValue(), actualValue );
                            }
                            else
                            {
                                // Wait time not yet exceeded; perform (another) re-try.
                                TTLog.log ( "Actual value \"" + actualValue + "\" does not match expected value \"" +
                                    aComparison.getExpectedValue() + "\"  for wait \"" + aWaitName + "\"; will re-try." );
                                try
                                {
                                    Thread.sleep ( getWaitInterval() );
                                }
                                catch ( InterruptedException anException )
                                {
                                    TTLog.logInfo ( "Interrupted while performing wait \"" + aWaitName + "\".", anException );
                                }
                            }
                        }
                        else
                        {
                            // On success, the observed value is the match string, which is "" when
                            // a negated wait passed because the value was absent.
                            aValidated = true;
                            TTLog.log ( "Wait \"" + aWaitName + "\" has been satisfied; value '" + matchString + "' " + ( valueFound ? "found" : "not found" ) + "." );
                            recordExpectedAndObserved ( waitResult, aComparison.getExpectedValue(), matchString );
                        }
                    } // end while !aValidated loop
                }
            }
            aWaitsResultData.add ( waitResult );
        } // end next wait

        return aWaitsResultData;
    }

    /**
     * putResultValue comes from the base class; both entries go into the same per-wait result map.
     */
    private void recordExpectedAndObserved ( Map<String, Object> anObject, String anExpectedValue, String anObservedValue )
    {
        putResultValue ( anObject, "expectedValue", anExpectedValue );
        putResultValue ( anObject, "observedValue", anObservedValue );
    }

    /**
     * Performs a set of outputs.
     * 
     * @param outputs Collection of the outputs to perform.
     * @param totalErrorCount Count of errors which have occurred.
     * @param fatalErrorCount Count of fatal errors which have occurred.
     * @return Result of the performed outputs.
     */
    private Collection<Map<String, Object>> performOutputs (Collection<Map<String, Object>> outputs, IntHolder totalErrorCount,
        IntHolder fatalErrorCount)
    {
        // Result of performing the outputs.
        Collection<Map<String, Object>> anOutputsResultData = new ArrayList<Map<String, Object>>();

        String value;

        // Each output is evaluated once, in order. Output failures are always recorded as
        // "record-only", so they raise the total error count but never the fatal count.
        Iterator<Map<String, Object>> anOutputsItr = outputs.iterator();
        while ( anOutputsItr.hasNext () )
        {
            Map<String, Object> anOutput = anOutputsItr.next();
            String anOutputName = (String) anOutput.get ( "name" );
            Boolean anOutputErrorOnly = (Boolean) anOutput.get ( "errorOnly" );
            String commandStr = (String) anOutput.get ( "command" );
            // errorOnly outputs run only after at least one error in this task, and errors from
            // earlier outputs in the same list also count. A skipped output adds no entry to the
            // results. The flag is unboxed, so it must be present.
            if ( ( anOutputErrorOnly == true ) && ( totalErrorCount.value <= 0 ) )
            {
                TTLog.log ( "Skipping error-only output \"" + anOutputName + "\" since no errors have occurred." );
            }
            else
            {
                TTAutomationHud.output ( anOutputName );
                Map<String, Object> anOutputResult = new HashMap<String, Object> ();
                try
                {
                    // A null value leaves out the "value" key, but the entry still gets name and
                    // command. An exception with no message records its class name instead.
                    value = getOutputValue (anOutput);
                    if ( value != null )
                    {
                        anOutputResult.put ( "value", value );
                    }
                }
                catch ( Exception ex )
                {
                    TTLog.logInfo ( "Output failed.", ex );
                    recordError ( anOutputResult, ( ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage() ), "record-only", totalErrorCount,
                        fatalErrorCount );
                }
                anOutputResult.put ( "name", anOutputName );
                anOutputResult.put ( "command", commandStr );
                anOutputsResultData.add ( anOutputResult );
            }
        }

        return anOutputsResultData;
    }

    /**
     * Returns the string (java.lang.String) result of executing an output.
     * 
     * @param anOutput Output to execute.
     * @return Value retrieved by the output.
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    private String getOutputValue (Map<String, Object> anOutput) throws Exception
    {
        // Evaluates one output command in two steps: the first switch looks up what the command
        // reads from (a list of native elements, one native element, or the selected web view),
        // and the second computes the string. Native lookups here do not wait; retrying is left to
        // performWaits. The result may be null when the underlying getter returns null.
        String commandStr = (String) anOutput.get ( "command" );
        Map<String, String> anOutputParams = (Map<String, String>) anOutput.get ( "params" );

        String value;

        // Qualified: the base class's own TTAppActionOutput enum would shadow the imported one.
        com.dalnonex.android.touchtest.TTAppActionOutput anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.getAppActionOutputFromString ( commandStr );
        // Unknown command strings fail as CommandNotRecognized.
        if ( anAppActionOutput == null )
        {
            TTLog.log ( "Unsupported output " + commandStr );
            throw new TouchTestDriverException ("TouchTestDriverException.CommandNotRecognized", commandStr);
        }
        else if (TouchTestDriver.getInstance().isTouchTestWeb()) {
            switch(anAppActionOutput)
            {
                case ALL_ELEMENT_TEXT:
                    anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.TTW_ALL_ELEMENT_TEXT;
                    break;
                case ELEMENT_TEXT:
                    anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.TTW_ELEMENT_TEXT;
                    break;
                case IS_ELEMENT_CHECKED:
                    anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.TTW_IS_ELEMENT_CHECKED;
                    break;
                case IS_ELEMENT_PRESENT:
                    anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.TTW_IS_ELEMENT_PRESENT;
                    break;
                case IS_ELEMENT_VISIBLE:
                    anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.TTW_IS_ELEMENT_VISIBLE;
                    break;
                case CAPTURE_SCREENSHOT:
                    anAppActionOutput = com.dalnonex.android.touchtest.TTAppActionOutput.HYBRID_WEB_CAPTURE_SCREENSHOT;
                    break;
                default:
                    TTLog.log( "Unexpected output action: " + anAppActionOutput );
                    break;
            }
        }

        // arg1 is treated as the locator for every command; APP_INTERNAL_VALUE reads the raw arg1
        // again further down as a property name.
        Locator aLocatorObj = Locator.parseLocator ( anOutputParams.get ( "arg1" ) );
        String aLocator = aLocatorObj.getLocatorValue ();

        TTNativeElement aTTNativeElement = null;
        List<TTNativeElement> aTTNativeElementList = null;
        TTNativeWebViewElement aTTNativeWebViewElement = null;
        switch ( anAppActionOutput )
        {
            // Multi-element outputs collect every match; no match throws ElementNotFound.
            case ALL_ELEMENT_PROPERTY_VALUE:
            case ALL_ELEMENT_TEXT:
                aTTNativeElementList = findAllElements (aLocator);
                break;

            case ELEMENT_ALPHA:
            case ELEMENT_BACKGROUND_COLOR:
            case ELEMENT_BOUNDS:
            case ELEMENT_CENTER:
            case ELEMENT_CLASSNAME:
            case ELEMENT_COLOR:
            case ELEMENT_CONTENT_MODE:
            case ELEMENT_CONTENT_SCALE_FACTOR:
            case ELEMENT_CONTENT_STRETCH:
            case ELEMENT_FRAME:
            case ELEMENT_HITPOINT:
            case ELEMENT_INNERTEXT:
            case ELEMENT_LABEL:
            case ELEMENT_NAME:
            case ELEMENT_PROPERTY_VALUE:
            case ELEMENT_RECT:
            case ELEMENT_TAG:
            case ELEMENT_TEXT_LENGTH:
            case ELEMENT_TEXT:
            case ELEMENT_VALUE:
            case IS_ELEMENT_CHECKED:
            case IS_ELEMENT_ENABLED:
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
            case IS_ELEMENT_OPAQUE:
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
            case IS_ELEMENT_VISIBLE:
            case LOG_ELEMENT:
            case SELECTED_SEGMENT_INDEX:
            case SELECTED_SEGMENT_LABEL:
                aTTNativeElement = findElement (aLocator);
                break;

            // Web outputs use the selected web view without a visibility requirement and wait for
            // it to finish loading.
            case HYBRID_WEB_ALERT:
            case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
            case HYBRID_WEB_ALL_ELEMENT_TEXT:
            case HYBRID_WEB_ALL_SELECT_OPTION_LABELS:
            case HYBRID_WEB_ALL_SELECT_OPTION_VALUES:
            case HYBRID_WEB_ATTRIBUTE_VALUE:
            case HYBRID_WEB_BODY_TEXT:
            case HYBRID_WEB_CAPTURE_SCREENSHOT:
            case HYBRID_WEB_CONFIRMATION:
            case HYBRID_WEB_ELEMENT_INNERHTML:
            case HYBRID_WEB_ELEMENT_TEXT:
            case HYBRID_WEB_EVAL:
            case HYBRID_WEB_HTML_SOURCE:
            case HYBRID_WEB_INPUT_VALUE:
            case HYBRID_WEB_IS_ELEMENT_CHECKED:
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case HYBRID_WEB_IS_ELEMENT_VISIBLE:
            case HYBRID_WEB_IS_TEXT_PRESENT:
            case HYBRID_WEB_LOCATION:
            case HYBRID_WEB_PROMPT:
            case HYBRID_WEB_TITLE:
            case HYBRID_WEB_XPATH_COUNT:
            case TTW_ALERT:
            case TTW_ALL_ATTRIBUTE_VALUE:
            case TTW_ALL_ELEMENT_TEXT:
            case TTW_ALL_SELECT_OPTION_LABELS:
            case TTW_ALL_SELECT_OPTION_VALUES:
            case TTW_ATTRIBUTE_VALUE:
            case TTW_BODY_TEXT:
            case TTW_CONFIRMATION:
            case TTW_COOKIE_BY_NAME:
            case TTW_COOKIES:
            case TTW_ELEMENT_INNERHTML:
            case TTW_ELEMENT_TEXT:
            case TTW_EVAL:
            case TTW_HTML_SOURCE:
            case TTW_INPUT_VALUE:
            case TTW_IS_ELEMENT_CHECKED:
            case TTW_IS_ELEMENT_PRESENT:
            case TTW_IS_ELEMENT_VISIBLE:
            case TTW_IS_TEXT_PRESENT:
            case TTW_LOCATION:
            case TTW_PROMPT:
            case TTW_TITLE:
            case TTW_XPATH_COUNT:
                aTTNativeWebViewElement = getSelectedWebView(false);
                waitForWebView (aTTNativeWebViewElement, getWaitInterval());
                break;

            // Presence is answered directly: "true" when the locator matches, "false" on
            // ElementNotFound, and any other failure is rethrown.
            case IS_ELEMENT_PRESENT:
                try
                {
                    findElement (aLocator);
                    return "true";
                }
                catch ( TouchTestDriverException anException )
                {
                    if ( anException.getMessageID().equals ( "TouchTestDriverException.ElementNotFound" ) )
                    {
                        return "false";
                    }
                    throw anException;
                }

            // A hierarchy dump starts at the located element, or at the root when the locator is
            // empty.
            case VIEW_HIERARCHY:
                if ((aLocator != null) && !aLocator.isEmpty())
                {
                    aTTNativeElement = findElement (aLocator);
                }
                break;

            default:
                break;
        }

        switch ( anAppActionOutput )
        {
            // Values are joined with commas, with commas inside values escaped by
            // joinElementValues.
            case ALL_ELEMENT_PROPERTY_VALUE:
                value = joinElementValues (aTTNativeElementList, anOutputParams.get ( "arg2" ));
                break;

            case ALL_ELEMENT_TEXT:
                value = joinElementValues (aTTNativeElementList, null);
                break;

            // Reads an app-defined property through the registered TouchTestApi on the UI thread,
            // with arg2 optionally holding JSON parameters. The result is read from the holder map
            // right after runOnUiThread returns; it is "" when no TouchTestApi exists or it has no
            // property getter.
            case APP_INTERNAL_VALUE:
            {
                String anAppInternalPropertyName = anOutputParams.get ( "arg1" );
                String anAppInternalPropertyParams = anOutputParams.get ( "arg2" );

                // Obtain the internal property value using string params value.
                Map<String, String> aParamsMap = new HashMap<String, String> ();
                if ( ( anAppInternalPropertyParams != null ) && !anAppInternalPropertyParams.isEmpty() )
                {
                    TTUtils.addJSONObjectToMapValueString (anAppInternalPropertyParams, aParamsMap);
                }
    
                final TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();

                final Map<String, String> aParamsMapFinal = aParamsMap;
                final String anAppInternalPropertyNameFinal = anAppInternalPropertyName;
                
                final Map<String, String> result = new HashMap<String, String>();
                result.put("result", "");
                
                if (touchTestApi != null)
                {
                    TouchTestHelper.runOnUiThread(new Runnable(){public void run()
                    {
                        String returnValue = "";

                        if ( touchTestApi.getViewPropertyGetter() != null )
                        {
                            returnValue = touchTestApi.getViewPropertyGetter().getViewPropertyHandler ()
                                .handleViewProperty ( anAppInternalPropertyNameFinal, aParamsMapFinal );
                        }

                        result.put("result", returnValue);
                    }});
                }
                value = result.get("result");
                break;
            }

            // Without a locator the whole screen is captured. Otherwise the mode comes from arg4,
            // else arg2, else "viewOnly". A "frame=" locator such as "frame={10,20,300,400}"
            // passes its four integers in order, the same order getViewBounds fills: x, y, width,
            // height. Mode "frameViews" with an ordinary locator captures that view's on-screen
            // bounds, and any other case captures the located view itself.
            case CAPTURE_SCREENSHOT:
            {
                final TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();
                if (aLocator == null || aLocator.isEmpty()) 
                { 
                    // full screen screenshot
                    value = TTScreenShot.screenshot();
                }
                else
                {
                    String frameMode = "viewOnly";

                    if (anOutputParams.containsKey("arg4"))
                    {
                        frameMode = anOutputParams.get("arg4");
                    }
                    else if (anOutputParams.containsKey("arg2"))
                    {
                        frameMode = anOutputParams.get("arg2");
                    }
                    // A key present with a null value also falls back to "viewOnly".
                    if (frameMode == null) frameMode = "viewOnly";
                    
                    if (aLocator.startsWith("frame=") || frameMode.equals("frameViews"))
                    {
                        // frame arg
                        final int FRAME_LENGTH = 4;
                        int[] frameBounds = new int[FRAME_LENGTH];
                        
                        // Reached only for a frame locator or for frameViews mode. A frame locator
                        // is parsed even in frameViews mode, and it must split into exactly four
                        // parts or InvalidFrameLocator is thrown; only a plain locator with
                        // frameViews takes the view's bounds.
                        if (aLocator.startsWith("frame=") || !frameMode.equals("frameViews"))
                        {
                            String frameString = aLocator.replaceAll("frame=", "").replace("{", "").replace("}", "");
                            String[] frameArgs = frameString.split(",");
                            if (frameArgs.length != FRAME_LENGTH)
                            {
                                throw new TouchTestDriverException ("TouchTestDriverException.InvalidFrameLocator", aLocator);
                            }
                            for (int i = 0; i < frameBounds.length; i ++)
                            {
                                frameBounds[i] = Integer.parseInt(frameArgs[i]);
                            }
                        }
                        else
                        {
                            getViewBounds(aLocator, frameBounds);
                        }
                    
                        try
                        {
                            // Touch interaction is turned off around the capture and back on
                            // afterwards, through UI-thread calls.
                            if (touchTestApi != null) { TouchTestHelper.runOnUiThread(new Runnable(){public void run() { touchTestApi.setInteractionEnabled(false); }}); }
                            value = TTScreenShot.screenshot(frameBounds[0], frameBounds[1], frameBounds[2], frameBounds[3]);
                            if (touchTestApi != null) { TouchTestHelper.runOnUiThread(new Runnable(){public void run() { touchTestApi.setInteractionEnabled(true); }}); }
                        }
                        catch (NumberFormatException e)
                        {
                            throw new TouchTestDriverException ("TouchTestDriverException.InvalidFrameLocator", aLocator);
                        }
                    }
                    else
                    {
                        // view loc
                        final View view = findElement(aLocator).getView();
                        // The located view is marked as ignored on the UI thread while it is
                        // captured, then released again.
                        if (touchTestApi != null) { TouchTestHelper.runOnUiThread(new Runnable(){public void run() { touchTestApi.ignoreViewSynchronously(view); }}); }
                        value = TTScreenShot.screenshot(view);
                        if (touchTestApi != null) { TouchTestHelper.runOnUiThread(new Runnable(){public void run() { touchTestApi.stopIgnoringViewSynchronously(view); }}); }
                    }
                }
                break;
            }

            // The manufacturer is prefixed unless the model already starts with it, compared
            // case-sensitively: maker "abc" with model "abc-1" gives "abc-1", and with model "Z1"
            // gives "abc Z1".
            case DEVICE_MODEL_SHORT:
            case DEVICE_MODEL:
                String deviceMake = Build.MANUFACTURER;
                String deviceModel = Build.MODEL;
               
                if (deviceModel.startsWith(deviceMake))
                {
                    value = deviceModel;
                }
                else
                {
                    value = deviceMake + " " + deviceModel;
                }
                
                break;

            case DEVICE_ORIENTATION:
                value = new TTAutomation ().getOrientation ();
                break;

            case ELEMENT_ALPHA:
                value = Float.toString ( aTTNativeElement.getAlpha() );
                break;

            case ELEMENT_BACKGROUND_COLOR:
                value = aTTNativeElement.getBackgroundColor();
                break;

            case ELEMENT_BOUNDS:
                value = aTTNativeElement.getBounds();
                break;

            case ELEMENT_CENTER:
                value = aTTNativeElement.getCenter();
                break;

            case ELEMENT_CLASSNAME:
                value = aTTNativeElement.getView().getClass().getName();
                break;

            case ELEMENT_COLOR:
                value = aTTNativeElement.getColor();
                break;

            // These outputs are refused on Android.
            case ELEMENT_CONTENT_MODE:
            case ELEMENT_CONTENT_SCALE_FACTOR:
            case ELEMENT_CONTENT_STRETCH:
                throw new TouchTestDriverException ("TouchTestDriverException.CommandNotSupported", commandStr);

            // Counts matches under the root element without waiting; an empty locator or a missing
            // root gives "0".
            case ELEMENT_COUNT:
                int anElements = 0;
                if ( ( aLocator != null ) && !aLocator.isEmpty() )
                {
                    anElements = findElementCount ( aLocator );
                }
                value = Integer.toString ( anElements );
                break;

            case ELEMENT_FRAME:
                value = aTTNativeElement.getFrame();
                break;

            case ELEMENT_HITPOINT:
                value = aTTNativeElement.getHitPoint();
                break;

            case ELEMENT_INNERTEXT:
                value = aTTNativeElement.getInnerText();
                break;

            case ELEMENT_LABEL:
                value = getElementText ( aTTNativeElement );
                break;

            // The element's id is resolved to its resource name through the current activity. A
            // view without a matching resource makes getResourceName throw, which the caller
            // records as an error.
            case ELEMENT_NAME:
                int aControlId = aTTNativeElement.getID();

                Activity anActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
                value = anActivity.getResources().getResourceName(aControlId);
                break;

            // The property is read by name via BeanUtils. Boolean values become "true" or "false",
            // and any other non-String value fails the cast.
            case ELEMENT_PROPERTY_VALUE:
                String aPropertyName = anOutputParams.get ( "arg2" );
                View aView = aTTNativeElement.getView ();
                
                Object aPropertyValueObj = BeanUtils.getPropertyValue ( aView, aPropertyName );
                if ( aPropertyValueObj instanceof Boolean )
                {
                    value = String.valueOf ( aPropertyValueObj );
                }
                else
                {
                    value = (String)aPropertyValueObj;
                }
                break;

            case ELEMENT_RECT:
                value = aTTNativeElement.getRect();
                break;

            case ELEMENT_TAG:
                value = aTTNativeElement.getTag();
                break;

            // Missing text counts as length 0.
            case ELEMENT_TEXT_LENGTH:
            {
                String text = aTTNativeElement.getText();
                value = Integer.toString ( text == null ? 0 : text.length() );
                break;
            }

            case ELEMENT_TEXT:
                value = aTTNativeElement.getText();
                break;

            // A null value is passed through; in debug mode it is logged as an element class
            // without value support.
            case ELEMENT_VALUE:
                value = aTTNativeElement.getValue ();
                if ( TTLog.s_debug && value == null )
                {
                    TTLog.debug ( "Invalid TouchTest native element.  The following class for '" + aLocator +
                        "' has not been implemented" );
                }
                break;

            case HYBRID_WEB_ALERT:
                value = aTTNativeWebViewElement.getAlert();
                break;
            case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
            case TTW_ALL_ATTRIBUTE_VALUE:
                value = aTTNativeWebViewElement.getAllAttributeValue(aLocator);
                break;
            case HYBRID_WEB_ALL_ELEMENT_TEXT:
            case TTW_ALL_ELEMENT_TEXT:
                value = aTTNativeWebViewElement.getAllElementText(aLocator);
                break;
                
            // A command containing "-webAll" is passed on with that part replaced by "-all"; the
            // web view element interprets the command string.
            case HYBRID_WEB_ALL_SELECT_OPTION_LABELS:
            case HYBRID_WEB_ALL_SELECT_OPTION_VALUES:
            case TTW_ALL_SELECT_OPTION_LABELS:
            case TTW_ALL_SELECT_OPTION_VALUES:
                if (commandStr.contains("-webAll"))
                {
                    commandStr = commandStr.replace("-webAll", "-all");
                }
                value = aTTNativeWebViewElement.getAccessorOutput(commandStr, aLocator);
                break;
            case HYBRID_WEB_ATTRIBUTE_VALUE:
            case TTW_ATTRIBUTE_VALUE:
                value = aTTNativeWebViewElement.getAttributeValue(aLocator);
                break;
            case HYBRID_WEB_BODY_TEXT:
            case TTW_BODY_TEXT:
                value = aTTNativeWebViewElement.getBodyText();
                break;
            // No locator captures the whole web view. A "frame=" locator must hold exactly four
            // integers, in the same order as above, and captures that region of the web view;
            // anything else fails with InvalidFrameLocator. Any other locator is handed to
            // screenshotWebView as a coordinate string.
            case HYBRID_WEB_CAPTURE_SCREENSHOT:
                if (aLocator == null || aLocator.isEmpty() || aLocator.startsWith("frame="))
                {
                    // no arg or frame
                    if (aLocator != null && aLocator.startsWith("frame="))
                    {
                        final int FRAME_LENGTH = 4;
                        // deal with the frame arg
                        String frameString = aLocator.replaceAll("frame=", "").replace("{", "").replace("}", "");
                        String[] frameArgs = frameString.split(",");
                        if (frameArgs.length == FRAME_LENGTH)
                        {
                            try
                            {
                                value = TTScreenShot.screenshotWebView(aTTNativeWebViewElement.getView(), Integer.parseInt(frameArgs[0]), 
                                        Integer.parseInt(frameArgs[1]), Integer.parseInt(frameArgs[2]), Integer.parseInt(frameArgs[3]));
                            }
                            catch (NumberFormatException e)
                            {
                                throw new TouchTestDriverException ("TouchTestDriverException.InvalidFrameLocator", aLocator);
                            }
                        }
                        else
                        {
                            throw new TouchTestDriverException ("TouchTestDriverException.InvalidFrameLocator", aLocator);
                        }
                    }
                    else
                    {
                        // no arg
                        value = TTScreenShot.screenshot(aTTNativeWebViewElement.getView());
                    }
                }
                else
                {
                    // coords to screenshot
                    value = TTScreenShot.screenshotWebView(aTTNativeWebViewElement.getView(), aLocator);
                }
                break;
            case HYBRID_WEB_CONFIRMATION:
                value = aTTNativeWebViewElement.getConfirmation();
                break;
            case HYBRID_WEB_ELEMENT_INNERHTML:
                value = aTTNativeWebViewElement.getInnerHTML(aLocator);
                break;
            case HYBRID_WEB_ELEMENT_TEXT:
            case TTW_ELEMENT_TEXT:
                value = aTTNativeWebViewElement.getElementText(aLocator);
                break;
            // An eval result of any type is returned through toString; null stays null.
            case HYBRID_WEB_EVAL:
            case TTW_EVAL:
            {
                Object result = aTTNativeWebViewElement.getEval(aLocator);
                value = (result == null) ? null : result.toString();
                break;
            }
            case HYBRID_WEB_HTML_SOURCE:
            case TTW_HTML_SOURCE:
                value = aTTNativeWebViewElement.getHtmlSource();
                break;
            case HYBRID_WEB_INPUT_VALUE:
            case TTW_INPUT_VALUE:
                value = aTTNativeWebViewElement.getInputValue(aLocator);
                break;
            case HYBRID_WEB_IS_ELEMENT_CHECKED:
            case TTW_IS_ELEMENT_CHECKED:
                value = String.valueOf(aTTNativeWebViewElement.isElementChecked(aLocator));
                break;
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case TTW_IS_ELEMENT_PRESENT:
                value = String.valueOf(aTTNativeWebViewElement.isElementPresent(aLocator));
                break;
            case HYBRID_WEB_IS_ELEMENT_VISIBLE:
            case TTW_IS_ELEMENT_VISIBLE:
                value = String.valueOf(aTTNativeWebViewElement.isElementVisible(aLocator));
                break;
            case HYBRID_WEB_IS_TEXT_PRESENT:
            case TTW_IS_TEXT_PRESENT:
                value = String.valueOf(aTTNativeWebViewElement.isTextPresent(aLocator));
                break;
            case HYBRID_WEB_LOCATION:
            case TTW_LOCATION:
                value = aTTNativeWebViewElement.getLocation();
                break;
            case HYBRID_WEB_PROMPT:
                value = aTTNativeWebViewElement.getPrompt();
                break;
            case HYBRID_WEB_TITLE:
            case TTW_TITLE:
                value = aTTNativeWebViewElement.getTitle();
                break;
            case HYBRID_WEB_XPATH_COUNT:
            case TTW_XPATH_COUNT:
                value = aTTNativeWebViewElement.getXpathCount(aLocator);
                break;

            case INTERFACE_ORIENTATION:
                value = new TTAutomation ().getInterfaceOrientation ();               
                break;
                
            // Landscape and portrait checks test whether the orientation name contains the given
            // prefix.
            case IS_DEVICE_LANDSCAPE:
                value = Boolean.toString (new TTAutomation().getOrientation().contains("UIDeviceOrientationLandscape"));
                break;
                
            case IS_DEVICE_PORTRAIT:
                value = Boolean.toString (new TTAutomation().getOrientation().contains("UIDeviceOrientationPortrait"));
                break;

            case IS_ELEMENT_ENABLED:
                value = Boolean.toString (aTTNativeElement.isEnabled());
                break;

            case IS_ELEMENT_EXCLUSIVE_TOUCH:
                value = Boolean.toString ( aTTNativeElement.isExclusiveTouch() );
                break;

            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
                value = Boolean.toString ( aTTNativeElement.isMultipleTouchEnabled() );
                break;

            case IS_ELEMENT_OPAQUE:
                value = Boolean.toString ( aTTNativeElement.isOpaque() );
                break;

            case IS_ELEMENT_USER_INTERACTION_ENABLED:
                value = Boolean.toString ( aTTNativeElement.isUserInteractionEnabled() );
                break;

            case IS_ELEMENT_VISIBLE:
                value = Boolean.toString (aTTNativeElement.isDisplayed());
                break;

            // Completion of the last gesture is reported by TTAppActionStatus.
            case IS_GESTURE_COMPLETE:
                value = Boolean.toString (TTAppActionStatus.isAppActionComplete());
                break;
                
            case IS_INTERFACE_LANDSCAPE:
                value = Boolean.toString(new TTAutomation().getInterfaceOrientation().contains("UIInterfaceOrientationLandscape"));
                break;
                
            case IS_INTERFACE_PORTRAIT:
                value = Boolean.toString(new TTAutomation().getInterfaceOrientation().contains("UIInterfaceOrientationPortrait"));
                break;
            
            // Always reports false on Android.
            case IS_RETINA_DISPLAY:
                value = Boolean.toString(false);
                break;

            case LOG_ELEMENT:
                value = aTTNativeElement.logElement();
                break;
            
            case OS_NAME:
                value = "Android";
                break;
                
            case OS_VERSION:
                value = Build.VERSION.RELEASE;
                break;

            case TTW_COOKIE_BY_NAME:
                value = aTTNativeWebViewElement.getCookieByName(aLocator);
                break;

            case TTW_COOKIES:
                value = aTTNativeWebViewElement.getCookies();
                break;

            // Falls back to the root element; with no root either, the hierarchy is the empty
            // string.
            case VIEW_HIERARCHY:
                if ( aTTNativeElement == null )
                {
                    aTTNativeElement = TTNativeElement.rootElement();
                }

                value = "";
                if ( aTTNativeElement != null )
                {
                    value = aTTNativeElement.getViewHierarchy();
                }
                break;
                
            // arg2 may list attribute names separated by commas. The first switch never resolves
            // an element for this command, so the hierarchy is always built from the root.
            case XML_HIERARCHY:
                String includedAttributes = anOutputParams.get ( "arg2" );
                value = getHierarchyXml(includedAttributes, aTTNativeElement);
                break;

            // A command reaching this point has no value reader and fails as CommandNotRecognized.
            default:
                TTLog.log ( "Unsupported output " + anAppActionOutput );
                throw new TouchTestDriverException ("TouchTestDriverException.CommandNotRecognized", commandStr);
        }

        return value;
    }

    /**
     * Joins one value per element with commas, after replacing commas inside each value with
     * "CSV_COMMA": texts "a,b" and "c" give "aCSV_COMMAb,c". With a property name, the view's
     * property is read via BeanUtils and must be a String. A null value appears as "null", and an
     * empty list gives "".
     */
    private String joinElementValues (List<TTNativeElement> elements, String propertyName)
    {
        StringBuilder values = new StringBuilder ();
        if (!elements.isEmpty ())
        {
            String value = null;
            boolean isFirst = true;
            for (TTNativeElement element : elements)
            {
                if ((propertyName != null) && (propertyName.length () > 0))
                {
                    View aView = element.getView();
                    value = (String) BeanUtils.getPropertyValue (aView, propertyName);
                    value = escapeCommas (value);
                }
                else
                {
                    value = escapeCommas (element.getText ());
                }

                if ( isFirst )
                {
                    isFirst = false;
                }
                else
                {
                    values.append (",");
                }

                values.append (value);
            }
        }

        return values.toString ();
    }

    /**
     * Null passes through unchanged.
     */
    private String escapeCommas (String value)
    {
        return value != null ? value.replaceAll (",", "CSV_COMMA") : null;
    }

    /**
     * Collects every web view element matching the locator, retrying until timeout. With
     * mustBeVisible, matches that are hidden while belonging to the main window, or that fail the
     * accessibility check, are skipped. An empty result counts as ElementNotVisible and is retried
     * every waitInterval; after the timeout that exception is rethrown. Other driver exceptions
     * propagate at once.
     */
    public static ArrayList<TTNativeWebViewElement> findWebViewWithWaitInList(String locator, long timeout, 
            long waitInterval, boolean mustBeVisible, boolean mustBeAccessible) throws Exception
    {
        long startTime = System.currentTimeMillis ();
        ArrayList<TTNativeWebViewElement> webViews = new ArrayList<TTNativeWebViewElement>();
        while ( true )
        {
            try
            {
                List<TTNativeElement> webElements = findElements(locator, false);
                Iterator<TTNativeElement> webElementsItr = webElements.iterator();
                while ( webElementsItr.hasNext() ) 
                {
                    TTNativeElement element = webElementsItr.next();
                    if (mustBeVisible)
                    {
                        boolean isShown = element.getView().isShown();
                        boolean isAccessible = element.isAccessible(locator, mustBeVisible);
                        if ((!isShown && element.isMainWindowChild()) || !isAccessible)
                        {
                            continue;
                        }
                    }
                    // A Cordova web view is only taken when it is the last match.
                    if ( ( element instanceof TTNativeWebViewElement ) &&
                        ( !TTClassHelper.isCordovaWebView( element.getView() ) || !webElementsItr.hasNext() ) )
                    {
                        webViews.add((TTNativeWebViewElement)element);
                    }
                }
                if (webViews.size() == 0)
                {
                    throw new TouchTestDriverException ("TouchTestDriverException.ElementNotVisible", locator);
                }
                return webViews;
            }
            catch ( TouchTestDriverException anException )
            {
                if ( anException.getMessageID().equals ( "TouchTestDriverException.ElementNotFound" ) ||
                     anException.getMessageID().equals ( "TouchTestDriverException.ElementNotVisible" ) )
                {
                    // Element was (not found || known) but not visible; check if we should continue.
                    if ( ( System.currentTimeMillis() - startTime ) < timeout )
                    {
                        TTLog.log ( "Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; re-trying." );
                        Thread.sleep (waitInterval);
                    }
                    else
                    {
                        TTLog.log ( "Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; no remaining wait time." );
                        if (webViews.size() > 0)
                        {
                            return webViews;
                        }
                        throw anException;
                    }
                }
                else
                {
                    throw anException; // Rethrow since we didn't expect this type of exception.
                }
            }
        }
    }
    
    /**
     * Uses the configured wait timeout and requires accessibility.
     */
    public static ArrayList<TTNativeWebViewElement> findWebViewWithWaitInList(String locator, long waitInterval, boolean mustBeVisible) throws Exception
    {
        return findWebViewWithWaitInList(locator, getWaitTimeout(), waitInterval, mustBeVisible, true /* mustBeAccessible */);
    }

    /**
     * A zero timeout means the first miss goes straight to the final fallback lookup.
     */
    public static TTNativeElement findElementWithoutWait (String locator, boolean mustBeVisible) throws Exception
    {
        return findElementWithWait(locator, 0, 0, mustBeVisible, true /* mustBeAccessible */);
    }
    
    /**
     * Uses the configured wait timeout.
     */
    public static TTNativeElement findElementWithWait (String locator, long waitInterval, boolean mustBeVisible,
                                                                    boolean mustBeAccessible) throws Exception
    {
        return findElementWithWait (locator, getWaitTimeout(), waitInterval, mustBeVisible, mustBeAccessible);
    }
    
    /**
     * When a special sub-window view is on top, the locator plus that view's unique key is looked
     * up in the sub-window map; a miss registers the view with addSpecialButtonsToWatch and
     * retries. Otherwise the first match must be shown, unless it lies outside the main window,
     * and must also be accessible when required. Not-found and not-visible failures retry every
     * waitInterval until the timeout.
     */
    public static TTNativeElement findElementWithWait (String locator, long timeout, 
            long waitInterval, boolean mustBeVisible, boolean mustBeAccessible) throws Exception
    {
        long startTime = System.currentTimeMillis ();
        while ( true )
        {
            try
            {
                View anyTopMostView = TTActivityManager.getInstance().getCurrentSubWindowViewVisible ();
                if ( anyTopMostView != null )
                {
                    TTLog.log ( "Performing an action on a special sub window view using locator " + locator );
                    String aLocatorSubWindow = locator + TTActivityManager.getUniqueViewKey (anyTopMostView);
                    View targetView =
                        TTActivityManager.getInstance().getSubWindowViewMapLocatorAndTopViewToView ( aLocatorSubWindow );
                    if ( targetView == null )
                    {
                        TTActivityManager.getInstance().addSpecialButtonsToWatch (anyTopMostView, true);
                        throw new TouchTestDriverException ("TouchTestDriverException.ElementNotVisible", locator);
                    }
                    TTLog.log ( "Top most view found was: " + anyTopMostView + " with target view: " + targetView );
                    return TTNativeElement.elementWithView ( targetView, false );
                }
                TTNativeElement element = findElement (locator);
                boolean isShown = element.getView().isShown();
                boolean isAccessible = true;
                if (mustBeAccessible)
                {
                    isAccessible = element.isAccessible(locator, mustBeVisible);
                }
                if ((!isShown && element.isMainWindowChild()) || !isAccessible)
                {
                    throw new TouchTestDriverException ("TouchTestDriverException.ElementNotVisible", locator);
                }
                return element;
            }
            catch ( TouchTestDriverException anException )
            {
                if ( anException.getMessageID().equals ( "TouchTestDriverException.ElementNotFound" ) ||
                     anException.getMessageID().equals ( "TouchTestDriverException.ElementNotVisible" ) )
                {
                    // Element was (not found || known) but not visible; check if we should continue.
                    if ( ( System.currentTimeMillis() - startTime ) < timeout )
                    {
                        TTLog.log ( "Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; re-trying." );
                        Thread.sleep (waitInterval);
                    }
                    else
                    {
                        TTLog.log ( "Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; no remaining wait time." );
                        // Last attempt: accept an interactive, displayed element.
                        TTNativeElement rResult = findElement (locator);
                        if ((rResult != null) && rResult.isUserInteractionEnabled() && rResult.isDisplayed())
                        {
                            return rResult;
                        }
                        throw anException;
                    }
                }
                else
                {
                    throw anException; // Rethrow since we didn't expect this type of exception.
                }
            }
        }
    }

    /**
     * Single-view form of waitForWebViewsInList.
     */
    public static void waitForWebView(TTNativeWebViewElement webView, long waitInterval) throws Exception
    {
        List<TTNativeWebViewElement> list = new ArrayList<TTNativeWebViewElement>();
        list.add(webView);
        waitForWebViewsInList(list, waitInterval);
    }
    
    /**
     * Blocks until every web view in the list is ready. A view that is only interactive is
     * accepted once the interactive timeout has passed since the call started. Reaching the wait
     * timeout while a view is still pending throws WebViewNotFound. Each pending view costs a
     * waitInterval sleep per pass, and each pass ends with a pollInterval pause. An empty list
     * returns at once.
     */
    public static void waitForWebViewsInList(List<TTNativeWebViewElement> list, long waitInterval) throws Exception
    {
        long startTime = System.currentTimeMillis ();

        boolean[] isReadyArray = new boolean[list.size()];

        while ( true )
        {
            for (int i=0; i < list.size(); i++)
            {
                if (isReadyArray[i] == false)
                {
                    TTNativeWebViewElement aTTNativeWebViewElement = list.get(i);

                    if (!aTTNativeWebViewElement.isReady())
                    {
                        // Example: with an interactive timeout of 5000 ms, a page that stays
                        // interactive but never becomes ready is accepted on the first pass after
                        // five seconds, provided the wait timeout is longer.
                        if (aTTNativeWebViewElement.isInteractive() && ((System.currentTimeMillis() - startTime) > getWaitInteractiveTimeout()))
                        {
                            TTLog.log("WebView has been Interactive for " + String.valueOf(getWaitInteractiveTimeout() / 1000) + " seconds, proceeding even though not completely loaded.");
                            isReadyArray[i] = true; // done waiting on this webview
                        }
                        if ((System.currentTimeMillis() - startTime) >= getWaitTimeout())
                        {
                            throw new TouchTestDriverException ("TouchTestDriverException.WebViewNotFound");
                        }
                        TTLog.log("WebViewNotReady, waiting........");
                        Thread.sleep (waitInterval);
                        // Scripts are reloaded only after the sleep, so a view gets one full
                        // interval to finish loading before its scripts are reloaded.
                        if (aTTNativeWebViewElement.needsJSReload())
                        {
                            TTWebViewClientWrapperUtilities.reloadJS();
                            TTLog.debug("Reloading scripts for the webview; scripts failed to load after wait interval.");
                            TTWebViewClientWrapperUtilities.reloadJSScripts(aTTNativeWebViewElement);
                        }
                    }
                    else
                    {
                        isReadyArray[i] = true; // no longer have to check for this webview, it's ready
                    }
                }
            }

            // determine if we've made it through all of the webViews
            boolean isAllReady = true;
            for (int i = 0; i < isReadyArray.length; i++)
            {
                if (isReadyArray[i] == false)
                {
                    // not there yet, keep blocking
                    isAllReady = false;
                    TTLog.log("waitForWebViewsInList: There is at least one web view which is not ready yet.");
                    break;
                }
            }

            if (isAllReady) return;

            Thread.sleep(pollInterval);
        }
    }
    
    /**
     * Fills bounds with the view's screen x and y, followed by its width and height. The array
     * needs at least four slots and stays untouched when no view is found.
     */
    public static void getViewBounds (String locator, int bounds[]) throws Exception
    {
        TTNativeElement aTTNativeElement = findElement (locator);
        if((aTTNativeElement != null) && (aTTNativeElement.getView() != null))
        {
            View aView =  aTTNativeElement.getView();
            int[] coord = new int[2];
            aView.getLocationOnScreen (coord);
            bounds[0] = coord[0];
            bounds[1] = coord[1];
            bounds[2] = aView.getWidth ();
            bounds[3] = aView.getHeight ();
        }
    }
    
    /**
     * Returns a base64 screenshot string of a region, or null when no region could be determined.
     * A "frame=" locator needs exactly four integers, e.g. "frame={0,0,100,50}", and any other
     * count returns null. An ordinary locator also returns null unless captureMode is
     * "frameViews", which uses the located view's on-screen bounds.
     */
    public static String getScreenshotWithBounds (String locator, String captureMode) throws Exception
    {
        String base64String = null;
        int[] frameBounds = new int[4];
        boolean boundsFound = false;
        
        if (locator.startsWith("frame="))
        {
            String frameString = locator.replaceAll("frame=", "").replace("{", "").replace("}", "");
            String[] frameArgs = frameString.split(",");
            if (frameArgs.length == frameBounds.length)
            {
                for (int i = 0; i < frameBounds.length; i ++)
                {
                    frameBounds[i] = Integer.parseInt(frameArgs[i]);
                }
                boundsFound = true;
            }
        }
        else if (captureMode.equals("frameViews"))
        {
            getViewBounds(locator, frameBounds);
            boundsFound = true;
        }
        
        if (boundsFound)
        {
            base64String = TTScreenShot.screenshot(frameBounds[0], frameBounds[1], frameBounds[2], frameBounds[3]);
        }
        else
        {
            TTLog.log("Invalid frame detected for locator: " + locator);
        }
        return base64String;
    }
    
    /**
     * Returns all matches under the root; throws ElementNotFound when there are none.
     */
    public static List<TTNativeElement> findAllElements (String locator) throws Exception
    {
        return findElements (locator, false /* returnFirst */);
    }

    /**
     * First match only. The result is null only when an XPath match could not be mapped back to an
     * element, since every other miss throws.
     */
    public static TTNativeElement findElement (String locator) throws Exception
    {
        List<TTNativeElement> rElements = findElements(locator, true /* returnFirst */);

        return !rElements.isEmpty() ? rElements.get ( 0 ) : null;
    }

    public static List<TTNativeElement> findElements (String locator, boolean returnFirst) throws Exception
    {
    	return findElements(locator, returnFirst, TTNativeElement.rootElement());
    }
    
    /**
     * Locators starting with "//" are XPath: the root's hierarchy is serialized to XML whose nodes
     * carry an __internal_xpath_id__ attribute, the expression is evaluated on it, and each
     * matched node is mapped back through an "xpath=<id>" locator. returnFirst limits this to the
     * first node. The ids are reset in the finally block so none carry into the next lookup. Other
     * locators must parse into at least one query part and are searched under the root, and no
     * match throws ElementNotFound.
     */
    public static List<TTNativeElement> findElements (String locator, boolean returnFirst, TTNativeElement rootElement) throws Exception
    {
        List<TTNativeElement> someNativeElements = new ArrayList<TTNativeElement> ();
        if ( rootElement != null )
        {
        	someNativeElements.add ( rootElement );
        }

        ParsedLocator aLocatorObj = ParsedLocator.parse (locator);

        if ( locator.startsWith ( "//" ) )
        {
            try
            {    
                String xmlHierarchyInternal = rootElement.getInternalXmlHierarchy();
                XPathFactory xPathfactory = XPathFactory.newInstance(); 
                XPath xPath = xPathfactory.newXPath();
                InputSource inputXml = new InputSource (new StringReader(xmlHierarchyInternal));
                // The serialized hierarchy is parsed from scratch on every XPath lookup.
                NodeList xpathMatches = ((NodeList) xPath.evaluate (locator, inputXml, XPathConstants.NODESET));   

                List<TTNativeElement> foundElements = new ArrayList<TTNativeElement>();
                
                if ((xpathMatches != null) && (xpathMatches.getLength() > 0))
                {
                    int nbMatches = returnFirst ? 1 : xpathMatches.getLength();
                    for (int i = 0; i < nbMatches; i++)
                    {
    	                Node nodeItem = xpathMatches.item(i);
    	                Node idNode = nodeItem.getAttributes().getNamedItem("__internal_xpath_id__");
    	                String xpathLocator = "xpath=" + idNode.getNodeValue();
    	                ParsedLocator loc = ParsedLocator.parse (xpathLocator);
    	                List<TTNativeElement> matchingNativeElements = rootElement.findAllElements(loc);
    	                if (!matchingNativeElements.isEmpty())
    	                {
        	                foundElements.addAll(matchingNativeElements);
    	                }
                    }
                    return foundElements;
                }
                else
                {
                	throw new TouchTestDriverException ("TouchTestDriverException.ElementNotFound", locator);
                }
            }
            finally
            {
                // Always clean up at the end so we don't have XPathIds left in there which
                // may cause trouble on subsequent calls
            	TouchTestDriver.getInstance ().resetXPathIds ();
            }
        }
        else
        {
        	List<TTNativeElement> foundNativeElements = new ArrayList<TTNativeElement>();

	        for ( TTNativeElement autoNativeElement : someNativeElements )
	        {
	        	if (aLocatorObj.getQueryParts().isEmpty())
				{
					TTLog.log("Returning invalid locator error.");
					throw new TouchTestDriverException ("TouchTestDriverException.InvalidLocator", locator);
				}
				else if (returnFirst)
				{
					  TTNativeElement matchingNativeElement = autoNativeElement.findElement(aLocatorObj);
					  if (matchingNativeElement != null)
					  {
						  foundNativeElements.add(matchingNativeElement);
						  return foundNativeElements;
					  }
				}
				else
				{
					foundNativeElements.addAll(autoNativeElement.findAllElements(aLocatorObj));
				}
	        }

	        if (foundNativeElements.size() > 0)
	        {
	        	return foundNativeElements;
	        }

	        throw new TouchTestDriverException ("TouchTestDriverException.ElementNotFound", locator);
        }
    }
    
	/**
	 * Counting is delegated to the root element; with no root, the count is 0.
	 */
	public static int findElementCount(String locator) throws Exception
	{
		TTNativeElement automationElement = TTNativeElement.rootElement();
    	if (automationElement != null)
    	{
    		return automationElement.findElementCount(locator);
    	}
    	return 0;
	} 

    
    /**
     * Attribute names are split on commas with surrounding spaces dropped, so "text, id" gives
     * "text" and "id", and an empty string gives an empty list. Without an element, the root is
     * serialized inside an XmlHierarchy element of a UTF-8 document.
     */
    private static String getHierarchyXml (String includedAttributes, TTNativeElement aTTNativeElement) throws Exception
    {
        List<String> includedAttributesList = new ArrayList<String> ();

        if ( includedAttributes != null && includedAttributes.trim().length() > 0 )
        {
            includedAttributesList = Arrays.asList ( includedAttributes.split ( "\\s*,\\s*" ) );
        }

        String xml;
        if ( aTTNativeElement != null )
        {
            xml = aTTNativeElement.getXmlHierarchy(includedAttributesList);
        }
        else
        {
            XmlSerializer serializer = Xml.newSerializer ();
            StringWriter buffer = new StringWriter ();
            serializer.setOutput ( buffer );
            serializer.startDocument ( "UTF-8", true );
            serializer.startTag ( "", "XmlHierarchy" );

            TTNativeElement.rootElement().writeXmlHierarchy( serializer, includedAttributesList );

            serializer.endTag ( "", "XmlHierarchy" );
            serializer.endDocument ();

            xml = buffer.toString();
        }

        return xml;
    }

        /**
         * Reloads the web view on the UI thread and returns the same element.
         */
        private static TTNativeWebViewElement prepareWebView(final TTNativeWebViewElement view) throws Exception
        {
              TouchTestHelper.runOnUiThread(new Runnable() {
                      public void run() { 
                          view.getView().reload();
                      }
              });
              return view;
      }
        
        /**
         * String holder for pan parameters: a pan location, a number of touches and two touch
         * locations.
         */
        static class PanParams
    	{
    		String panLocation;
    		String touchLocation1;
    		String numberOfTouches;
    		String touchLocation0;

    		public String getPanLocation()
    		{
				return panLocation;
			}

			public void setPanLocation(String panLocation)
			{
				this.panLocation = panLocation;
			}

			public String getTouchLocation1()
			{
				return touchLocation1;
			}

			public void setTouchLocation1(String touchLocation1)
			{
				this.touchLocation1 = touchLocation1;
			}

			public String getNumberOfTouches()
			{
				return numberOfTouches;
			}

			public void setNumberOfTouches(String numberOfTouches)
			{
				this.numberOfTouches = numberOfTouches;
			}

			public String getTouchLocation0()
			{
				return touchLocation0;
			}

			public void setTouchLocation0(String touchLocation0)
			{
				this.touchLocation0 = touchLocation0;
			}
    	}
    	
        /**
         * Same layout as PanParams, with a swipe location in place of the pan location.
         */
        static class SwipeParams
    	{
    		String swipeLocation;
    		String touchLocation1;
    		String numberOfTouches;
    		String touchLocation0;

    		public String getSwipeLocation()
    		{
				return swipeLocation;
			}

			public void setSwipeLocation(String swipeLocation)
			{
				this.swipeLocation = swipeLocation;
			}

			public String getTouchLocation1()
			{
				return touchLocation1;
			}

			public void setTouchLocation1(String touchLocation1)
			{
				this.touchLocation1 = touchLocation1;
			}

			public String getNumberOfTouches()
			{
				return numberOfTouches;
			}

			public void setNumberOfTouches(String numberOfTouches)
			{
				this.numberOfTouches = numberOfTouches;
			}

			public String getTouchLocation0()
			{
				return touchLocation0;
			}

			public void setTouchLocation0(String touchLocation0)
			{
				this.touchLocation0 = touchLocation0;
			}
    	}

        /**
         * Mutable counter passed by reference, so helpers can add to the error counts of one
         * handleTask call. The private constructor still lets the enclosing class create
         * instances.
         */
        static final class IntHolder
        {
            public int value;

            private IntHolder() {}
        }
        
        /**
         * Writes an "error" entry holding a "fatal" flag as a string and the message, replacing
         * any earlier error in the same map, then increments the counters. Only the exact failure
         * action "record-only" is non-fatal; null counts as fatal.
         */
        private void recordError (Map<String, Object> outputData, String errorMessage, String errorAction, IntHolder totalErrorCount, IntHolder fatalErrorCount)
        {
            boolean isFatal = (errorAction == null) ||  !(errorAction.equals("record-only") );

            Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put("fatal", Boolean.toString(isFatal));
            errorData.put("message", errorMessage);
            outputData.put("error", errorData);

            totalErrorCount.value ++;

            if (isFatal)
            {
                fatalErrorCount.value ++;
            }
        }

        /**
         * Label outputs use the element's text.
         */
        private String getElementText(TTNativeElement anElement)
        {
        	return anElement.getText();
        }

}
