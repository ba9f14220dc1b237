/*
 * Runs one automation task inside an Android app and builds the response for it. handleTask reads
 * the task's driver-action map and runs its phases in a fixed order: pre-action waits, the action
 * itself, post-action waits, then outputs, validations and property sets. It returns a single map
 * holding each phase's results, error counts and timings. Actions and outputs are chosen by name
 * through switch statements. Native views are found by findElement, which searches open alert
 * dialogs, dialog views, the items of the most recent spinner and finally the root view. Every
 * phase records failures through initErrorResponse into two IntHolder counters that the phases
 * share; a fatal pre-action wait skips the action and the post-action waits.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.utils.TTDialogHelper;
import com.dalnonex.android.utils.TTViewChangeListener;
import com.dalnonex.jackson.map.ObjectMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task handler that is created with the session settings; handleTask is its entry point and
 * handleTerminate ends the session.
 */
public class TTAutomationTaskHandler extends TTAbstractAutomationTaskHandler implements TTTaskHandler {

    /**
     * Mutable box for an int, so that helper methods can increment the caller's error counters; a
     * Java int argument would be passed by value. handleTask creates a new pair for each task, so
     * the counts never carry over between tasks.
     */
    private static final class IntHolder {
        public int value;
    }

    /**
     * Session settings given to the constructor. handleTerminate reads "SessionID" from it and
     * passes the whole map on to the device-agent launch.
     */
    private Map<String,String> settings;
    /**
     * Registered only while the action and the post-action waits run. Each view change sets
     * TTAutomation's view-change flag, and view-change waits poll that flag.
     */
    private TTViewChangeListener m_viewChangeListener = new TTViewChangeListener() {
        @Override
        public void onViewChange() {
            TTAutomation.setViewChange(true);
        }
    };
    /**
     * When set, getSelectedWebView returns this element directly instead of searching the view
     * tree for a WebView.
     */
    private TTNativeWebViewElement selectedUIWebView;
    /**
     * Start time of the comparison wait in progress. The elapsed "time" reported for the wait, and
     * the timeout check, are both measured from this value. It is public and static, so every
     * instance shares it and other classes can read it.
     */
    public static long lastAliveTimeForGesture;

    public TTAutomationTaskHandler(Map<String,String> settings) {
        this.settings = settings;
    }

    /**
     * Session attributes are not used by this handler; the method body is empty.
     */
    public void initWithSessionAttributes(String sessionAttributes) {
    }

    /**
     * Runs the phases in order and merges their results into the response returned by
     * performDriverAction. Timing starts before the pre-action waits. A phase whose list is absent
     * is skipped, and its response key is set to null. Outputs, validations and property sets run
     * even after fatal errors, so diagnostic values are still collected after a failed action.
     */
    @SuppressWarnings("unchecked")
    public Map<String,Object> handleTask(String taskName, Task task) {
        TTLog.log("handleTask name=" + taskName + ", task=" + task);
    	// The task data must be a map. Each of the five lists below is optional; a null list skips
    	// that phase.
    	Map<String, Object> driverAction = (Map<String, Object>)task.getData();
    	Collection<Map<String, Object>> preWaits = (Collection<Map<String, Object>>) driverAction.get("preActionWaits");
    	Collection<Map<String, Object>> postWaits = (Collection<Map<String, Object>>) driverAction.get("postActionWaits");
    	Collection<Map<String, Object>> validations = (Collection<Map<String, Object>>) driverAction.get("validations");
    	Collection<Map<String, Object>> outputs = (Collection<Map<String, Object>>) driverAction.get("outputs");
    	Collection<Map<String, Object>> propsets = (Collection<Map<String, Object>>) driverAction.get("propSets");
    	
    	TTLog.log("driverAction=" + driverAction);
    	TTLog.log("preWaits=" + preWaits);
    	TTLog.log("postWaits=" + postWaits);
    	TTLog.log("validations=" + validations);
    	TTLog.log("outputs=" + outputs);
    	TTLog.log("propSets=" + propsets);
    	
    	Map<String, Object> driverActionResponse = null;
        Collection<Map<String, Object>> preWaitResponses = null;
    	Collection<Map<String, Object>> postWaitResponses = null;
        Collection<Map<String, Object>> validationResponses = null;
        Collection<Map<String, Object>> outputResponses = null;
        Collection<Map<String, Object>> propsetResponses = null;
        
        // Shared by every phase. totalErrors counts every recorded error. fatalErrors counts only
        // errors whose failureAction is not "record-only".
        IntHolder totalErrors = new IntHolder();
        IntHolder fatalErrors = new IntHolder();
        
        long actionTime = 0;
        long validationsTime = 0;
        long outputsTime = 0;
        long propsetsTime = 0;
        long totalTime = 0;
        long startTime = System.currentTimeMillis();
        
        if (preWaits != null)
        {
        	preWaitResponses = performWaits(preWaits, totalErrors, fatalErrors);
        }
        
        // A single fatal pre-action wait skips both the action and the post-action waits. For
        // example, a pre-action wait with no failureAction that times out sets fatalErrors to 1,
        // and control goes to the else branch.
        if (fatalErrors.value == 0)
        {
        	// The flag is cleared before the listener is added, so a view change left over from an
        	// earlier task cannot satisfy this task's view-change post-action waits.
        	TTAutomation.setViewChange(false);
        	TTViewChange.getInstance().addListener(m_viewChangeListener);
        	long actionStartTime = System.currentTimeMillis();
        	driverActionResponse = performDriverAction(taskName, driverAction, totalErrors, fatalErrors);
        	// actionTime covers only the element lookup and the gesture. Post-action wait time is
        	// counted only in totalTime.
        	actionTime = (System.currentTimeMillis() - actionStartTime);
        	
        	// Post-action waits are skipped if the action itself recorded a fatal error.
        	if (postWaits != null && fatalErrors.value == 0) {
        		TTLog.logInfo("RENO postWaits "+postWaits);
            	postWaitResponses = performWaits(postWaits, totalErrors, fatalErrors);
                TTLog.logInfo("RENO postWaits passed");
            } 
        	// The listener is removed only after the post-action waits finish, because a
        	// view-change post-action wait depends on it to see changes that happen while it
        	// polls.
        	TTViewChange.getInstance().removeListener(m_viewChangeListener);
        }
        else
        {
        	// When the action is skipped, this empty map still collects the phase results below.
        	// It has no "error" entry of its own, because the failure is already recorded under
        	// the pre-action waits.
        	driverActionResponse = new HashMap<String, Object>();
        }
        
        // Outputs, validations and property sets all go through performOutputs. Each entry is
        // therefore evaluated and its value recorded; no comparison is made here.
        if (outputs != null) {
        	long outputStartTime = System.currentTimeMillis(); 
        	outputResponses = performOutputs(outputs, totalErrors, fatalErrors);
        	outputsTime = (System.currentTimeMillis() - outputStartTime);
        }
        
        if (validations != null) {
        	long validationStartTime = System.currentTimeMillis(); 
        	validationResponses = performOutputs(validations, totalErrors, fatalErrors);
        	validationsTime = (System.currentTimeMillis() - validationStartTime);
        }
        
        if (propsets != null) {
        	long propsetStartTime = System.currentTimeMillis(); 
        	propsetResponses = performOutputs(propsets, totalErrors, fatalErrors);
        	propsetsTime = (System.currentTimeMillis() - propsetStartTime);
        }

        // totalTime runs from before the pre-action waits to this point. It therefore includes
        // wait time that no other statistic covers.
        totalTime = (System.currentTimeMillis() - startTime);
        
        // All statistics are milliseconds sent as decimal strings.
        Map<String, String> statistics = new HashMap<String, String>();
        statistics.put("actionTime", Long.toString(actionTime));
        statistics.put("validationsTime", Long.toString(validationsTime));
        statistics.put("outputsTime", Long.toString(outputsTime));
        statistics.put("propSetsTime", Long.toString(propsetsTime));
        statistics.put("totalTime", Long.toString(totalTime));

        driverActionResponse.put("preActionWaits", preWaitResponses);
        driverActionResponse.put("postActionWaits", postWaitResponses);
        driverActionResponse.put("validations", validationResponses);
        driverActionResponse.put("outputs", outputResponses);
        driverActionResponse.put("propSets", propsetResponses);
        // Error counts are sent as strings, like the statistics.
        driverActionResponse.put("totalErrors", Integer.toString(totalErrors.value));
        driverActionResponse.put("fatalErrors", Integer.toString(fatalErrors.value));
        driverActionResponse.put("statistics", statistics);
        TTAutomationHud.hide();

        // Tags the map with a class name under "@class", so that a consumer that deserializes by
        // that key can build the matching response type.
        driverActionResponse.put("@class","com.dalnonex.common.conductor.driveractions.AppActionResponse");

        return driverActionResponse;
    }
    
    /**
     * Removes this session's entry from the shared session dictionary before launching the device
     * agent with the current activity. The log line notes that this launch may end the app, which
     * is why the removal comes first.
     */
    public void handleTerminate() {
        String sessionID = settings.get("SessionID");
        TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
        sessionDictionary.removeObjectForKey(sessionID);

        TTLog.log("Terminating the automation session. This may cause the app to exit.");

        TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, TouchTestDriver.getInstance().getActivity());
    }

    /**
     * Without a preselected web view, this searches for a visible, enabled WebView. The 5000 here
     * is the poll interval of the three-argument findElementWithWait, and its timeout is fixed at
     * 20000 ms, so it makes up to about five attempts. The cast relies on findElement wrapping a
     * matching WebView as a TTNativeWebViewElement.
     */
    public TTNativeWebViewElement getSelectedWebView() throws Exception {
        if (selectedUIWebView != null) {
            return selectedUIWebView;
        } else {
        	return (TTNativeWebViewElement) findElementWithWait("kindof=android.webkit.WebView", 5000, true);
        }
    }

    /**
     * Works in two passes. The first switch resolves the target: a visible element, the root
     * element, a TTAutomation instance, or a ready web view. The second switch performs the
     * gesture or command on that target. Any exception from either pass is caught and recorded as
     * an "error" entry in the returned map, judged against the action's failureAction. A
     * successful action returns an empty map.
     */
    private Map<String, Object> performDriverAction(final String actionName, Map<String, Object> driverAction, IntHolder totalErrors, IntHolder fatalErrors) {
        TTLog.log("performDriverAction [actionName=" + actionName + "]");

        TTAbstractAutomationTaskHandler.TTAppAction action = TTAbstractAutomationTaskHandler.TTAppAction.getAppActionFromString(actionName);
        String failureAction = (String)driverAction.get("failureAction");
        // params must be present. arg1 is usually the locator, but some actions read it as other
        // text: a script for run-script, an orientation for setOrientation, an item for
        // selectItem. arg2 to arg4 carry action-specific values.
        Map<String, String> params = (Map<String, String>)driverAction.get("params");
        TTLog.log("params=" + params);

        String locator = params.get("arg1");
        String param2 = params.get("arg2");
        String param3 = params.get("arg3");
        String param4 = params.get("arg4");
        TTNativeElement elem = null;
        TTNativeWebViewElement webView = null;
        TTAutomation automation = null;

        Map<String, Object> driverActionResponse = new HashMap<String, Object>();


        // The HUD shows the locator while the target is being searched for, and switches to the
        // action name once it is resolved.
        TTAutomationHud.search(locator);
        try {
            switch (action) {
                case SET_STEPPER:
                case SET_SLIDER:
                case SET_SWITCH:
                case SELECT_PAGE:
                case SELECT_SEGMENT:
                case ROTATE_RIGHT:
                case ROTATE_LEFT:
                case PRECISION_ROTATE:
                case PAN_TO:
                case SCROLL_TO_VISIBLE:
                case SCROLL:
                case TYPE:
                case PINCH_OPEN:
                case PINCH_CLOSED:
                    // These actions need a specific element. The element must be shown and enabled
                    // within the 20 s timeout; otherwise ElementNotFound or ElementNotVisible is
                    // thrown and ends up in the catch block.
                    elem = findElementWithWait(locator, waitInterval, true);
                    break;
                case LONG_PRESS:
                case DOUBLE_TAP:
                case TAP:
                case ROTATE:
                case PINCH:
                case PRECISION_PINCH:
                case SWIPE:
                case PAN:
                case PRECISION_PAN:
                case SET_MAP_REGION:
                    // With a null or empty locator, the gesture targets the root element, which is
                    // the whole window content.
                    if (locator != null && !locator.equals(""))
                    {
                        elem = findElementWithWait(locator, waitInterval, true);
                    }
                    else 
                    {
                        elem = TTNativeElement.rootElement();
                    }
                    break;
                case SELECT_ITEM:
                case DISMISS:
                case MENU:
                case RESET_APP_STATE:
                case SET_LANDSCAPE_RIGHT:
                case SET_LANDSCAPE_LEFT:
                case SET_PORTRAIT_UPSIDEDOWN:
                case SET_PORTRAIT:
                case SET_ORIENTATION:
                case SHAKE:
                case KEYBOARD_RETURN:
                case BACK:
                    // Device-level actions do not target an element. They act through a fresh
                    // TTAutomation instance.
                    automation = new TTAutomation();
                    break;
                case HYBRID_WEB_CLICK:
                case HYBRID_WEB_TOUCH_UP:
                case HYBRID_WEB_SELECT_FRAME:
                case HYBRID_WEB_TYPE_PASSWORD:
                case HYBRID_WEB_TYPE:
                case HYBRID_WEB_DOUBLE_CLICK:
                case HYBRID_WEB_DRAG_AND_DROP:
                case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
                case HYBRID_WEB_RUN_SCRIPT:
                case HYBRID_WEB_SCROLL:
                case HYBRID_WEB_SELECT:
                    // The web view must report ready within 20 s before the element wait starts,
                    // so a web element is only looked up in a loaded page.
                    webView = getSelectedWebView();
                    waitForWebView(webView, waitInterval);
                    // The element wait runs only for a non-empty locator. It can throw
                    // AutomationWebElementNotReady or ElementNotFound after 20 s.
                    if (locator != null && locator.length() > 0)
                    {
                        implicitWaitForWebElement(locator, webView);
                    }
                    break;
                default:
                    break;
            }
            TTAutomationHud.action(actionName);

            TTLog.log("Action: " + action + "[locator=" + locator + "param2=" + param2 + ", param3=" + param3 + ", param4=" + param4 + "]");

            // Actions that resolve no target in the first switch, such as NO_OP or
            // RESET_APP_STATE, must not touch elem, webView or automation here.
            switch (action)
            {
                case KEYBOARD_RETURN:
                    automation.keyboardReturn();
                    break;
                case BACK:
                    automation.back();
                    break;
                case TYPE:
                    elem.type(param2);
                    break;
                case TAP:
                case LONG_PRESS:
                case DOUBLE_TAP: {
                    Map<String, String> tapOptions;
                    // arg2 may hold a JSON object, which the ObjectMapper parses into the options
                    // map. An absent or empty arg2 gives an empty map. Malformed JSON throws and
                    // is recorded as the action's error.
                    if ((param2 != null) && (!param2.isEmpty())) {
                        ObjectMapper mapper = new ObjectMapper();
                        tapOptions = mapper.readValue(param2, Map.class);
                    } else {
                        tapOptions = new HashMap<String,String>();
                    }

                    elem.tapWithOptions(tapOptions);
                    break;
                }
                case SET_MAP_REGION:
                    elem.setMapRegion(param2, param3);
                    break;
                // arg2 is the scale. A non-empty arg3 selects the overload that also takes a step
                // count.
                case PINCH: {
                        String scale = param2;
                        String steps = param3;
                        if ((steps != null) && (!steps.isEmpty())) {
                            elem.pinch(scale, steps);
                        } else {
                            elem.pinch(scale);
                        }
                    }
                    break;
                case PINCH_OPEN:
                case PINCH_CLOSED: {
                        String scale = param2;
                        elem.pinch(scale);
                    }
                    break;
                // A non-empty direction in arg2 takes precedence. Only when arg2 is empty is arg3
                // parsed as JSON into SwipeParams, and its swipeLocation is used. If both are
                // empty, no swipe is performed and no error is recorded.
                case SWIPE: {
                        String direction = param2;
                        String steps = param3; 
                        if ((direction != null) && (!direction.isEmpty())) {
                            elem.swipe(direction);
                        } else if ((steps != null) && (!steps.isEmpty())) {
                            ObjectMapper oJSONMapper = new ObjectMapper();
                            // The JSON keys are bound through SwipeParams' setters: swipeLocation,
                            // touchLocation0, touchLocation1 and numberOfTouches. Only
                            // swipeLocation is used afterwards.
                            SwipeParams swipeParams = oJSONMapper.readValue(param3, SwipeParams.class);
                            elem.swipe(direction, swipeParams.getSwipeLocation());
                        }
                    }
                    break;
                case DISMISS:
                    automation.dismiss();
                    break;
                case MENU:
                    automation.menu();
                    break;
                case PAN:
                // arg2 is the offset. A non-empty arg3 selects the overload that also takes a step
                // count.
                case PRECISION_PAN: {
                        String offset = param2;
                        String steps = param3;
                        if ((steps != null) && (!steps.isEmpty())) {
                            elem.pan(offset, steps);
                        } else {
                            elem.pan(offset);
                        }
                    }
                    break;
                // arg2 is normally an offset "x,y". When arg3 is "ABSOLUTE" (in any case), arg2 is
                // instead a target point, and it is turned into an offset from the centre of the
                // view's drawing rect. For example, with an unscrolled 200x100 view, whose centre
                // is (100,50), "150.7,20" gives the point (150,20), so the offset becomes
                // "50,-30".
                case PAN_TO: {
                        String offset = param2;
                        String absolute = param3;
                        // arg3 is required for PAN_TO, because it is dereferenced here without a
                        // null check.
                        if (absolute.equalsIgnoreCase("ABSOLUTE")) {
                            Rect viewRect = new Rect();
                            elem.getView().getDrawingRect(viewRect);
                            String[] point = offset.split(",");
                            // Each coordinate is parsed as a float and then cast to int, which
                            // truncates toward zero. For example, 150.7 becomes 150 and -3.9
                            // becomes -3.
                            Point finalPosition = new Point((int)Float.parseFloat(point[0]), (int)Float.parseFloat(point[1]));
                            int relativeXOffset = finalPosition.x - viewRect.centerX();
                            int relativeYOffset = finalPosition.y - viewRect.centerY();
                            offset = relativeXOffset + "," + relativeYOffset;
                        }
                        elem.pan(offset);
                    }
                    break;
                case PRECISION_PINCH: {
                        String scale = param2;
                        String steps = param3;
                        if ((steps != null) && (!steps.isEmpty())) {
                            elem.pinch(scale, steps);
                        } else {
                            elem.pinch(scale);
                        }
                    }
                    break;
                case ROTATE:
                case PRECISION_ROTATE: {
                        // The angle in arg2 is parsed as a float. A non-numeric value throws
                        // NumberFormatException, which is recorded as the action's error.
                        String angle = param2;
                        String steps = param3;
                        if ((steps != null) && (!steps.isEmpty())) {
                            elem.rotate(Float.parseFloat(angle), steps);
                        } else {
                            elem.rotate(Float.parseFloat(angle));
                        }
                    }
                    break;
                // The sign of arg2 is ignored. rotateLeft always passes a positive angle and
                // rotateRight always a negative one, so "-30" gives 30 for left and -30 for right.
                case ROTATE_LEFT:
                    elem.rotate(Math.abs(Float.parseFloat(param2)));
                    break;
                case ROTATE_RIGHT:
                    elem.rotate(-1 * Math.abs(Float.parseFloat(param2)));
                    break;        
                case SELECT_ITEM:
                    automation.selectItem(locator);
                    break;
                case SCROLL:
                    elem.scroll(param2);
                    break;
                case SCROLL_TO_VISIBLE:
                    elem.scrollToVisible(param2, param3);
                    break;
                case SET_SLIDER:
                    elem.setSlider(param2);
                    break;
                case SET_STEPPER:
                    elem.setStepper(param2);
                    break;
                case SHAKE:
                    automation.shake();
                    break;
                // setOrientation takes the orientation name from arg1. The four fixed-orientation
                // actions below pass ActivityInfo constants instead.
                case SET_ORIENTATION:
                    automation.setOrientation(locator);
                    break;
                // Left maps to SCREEN_ORIENTATION_REVERSE_LANDSCAPE and right maps to
                // SCREEN_ORIENTATION_LANDSCAPE.
                case SET_LANDSCAPE_LEFT:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case SET_LANDSCAPE_RIGHT:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case SET_PORTRAIT:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case SET_PORTRAIT_UPSIDEDOWN:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case RESET_APP_STATE:
                    // Static call; the TTAutomation instance created in the first switch is not
                    // used for this action.
                    TTAutomation.resetAppState();
                    break;
                case NO_OP:
                    // Do nothing.
                    break;
                // Hybrid web actions pass arg1 to the web view as a web-element locator. arg2,
                // where used, is the text, option or drop target.
                case HYBRID_WEB_CLICK: {
                    webView.webClick(locator);
                    break;
                }
                case HYBRID_WEB_TOUCH_UP: {
                    webView.webTouchUp(locator);
                    break;
                }
                case HYBRID_WEB_SELECT_FRAME: {
                    webView.webSelectFrame(locator);
                    break;
                }
                case HYBRID_WEB_TYPE_PASSWORD: {
                    webView.webTypePassword(locator, param2);
                    break;
                }
                case HYBRID_WEB_DOUBLE_CLICK: {
                    webView.webDoubleClick(locator);
                    break;
                }
                case HYBRID_WEB_DRAG_AND_DROP: {
                    webView.webDragAndDrop(locator, param2);
                    break;
                }
                case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT: {
                    webView.webDragAndDropToObject(locator, param2);
                    break;
                }
                case HYBRID_WEB_RUN_SCRIPT: {
                    // For run-script, arg1 holds the script text rather than a locator.
                    String script = locator;
                    webView.webRunScript(script);
                    break;
                }
                case HYBRID_WEB_SELECT: {
                    webView.webSelect(locator, param2);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            TTLog.logInfo("Failed to perform driver action.", e);
            TTAutomationHud.error(e.getMessage());
            initErrorResponse(driverActionResponse, e.getMessage(), failureAction, totalErrors, fatalErrors);
        }

        return driverActionResponse;
    }

    /**
     * Polls until the locator is both present and ready for action, sleeping waitInterval between
     * checks. The 20 s budget is measured from the first check. At timeout it throws
     * AutomationWebElementNotReady if the element is present but not ready, and ElementNotFound if
     * it is absent. An interrupt during a sleep is logged and polling continues. When the method
     * returns, it returns true.
     */
    private boolean implicitWaitForWebElement(String locator, TTNativeWebViewElement webView) throws Exception {
        TTLog.log("implicitWaitForWebElement <start>");

        long startTime = System.currentTimeMillis();
        while (true) {
            if (webView.isElementPresent(locator)) {
                if (webView.isElementReadyForAction(locator)) {
                    TTLog.log("implicitWaitForWebElement READY! (" + locator + ")");
                    return true;
                } else {
                    long waitTime = ((System.currentTimeMillis() - startTime));

                    if (waitTime < 20000) {
                        TTLog.log("implicitWaitForWebElement not ready (" + locator + "), waiting........");
                        try {
                            Thread.sleep(waitInterval);
                        }
                        catch (InterruptedException e) {
                            TTLog.logInfo("Interrupted while implicitWaitForWebElement (" + locator + ")");
                        }
                    }
                    else {
                        throw new com.dalnonex.android.touchtest.TouchTestDriverException("TouchTestDriverException.AutomationWebElementNotReady");
                    }
                }
            }
            else {
                long waitTime = ((System.currentTimeMillis() - startTime));

                if (waitTime < 20000) {
                    TTLog.log("implicitWaitForWebElement not present (" + locator + "), waiting........");
                    try {
                        Thread.sleep(waitInterval);
                    }
                    catch (InterruptedException e) {
                        TTLog.logInfo("Interrupted while implicitWaitForWebElement (" + locator + ")");
                    }
                }
                else {
                    throw new com.dalnonex.android.touchtest.TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
                }
            }
        }
    }

    /**
     * Evaluates each wait spec in order and returns one response map per spec, in the same order.
     * A wait kind is a time delay, a view change, a page load, a dismissed alert, or otherwise a
     * polled comparison against an output value. Errors are recorded in the wait's response and
     * counted. A fatal error does not stop the remaining waits in the same list; only handleTask
     * reacts to fatalErrors.
     */
    @SuppressWarnings("unchecked")
    private Collection<Map<String, Object>> performWaits(Collection<Map<String, Object>> waits, IntHolder totalErrors, IntHolder fatalErrors) {
    	Collection<Map<String, Object>> waitResponses = new ArrayList<Map<String, Object>>(); 
    	
    	for (Map<String, Object> wait : waits)
    	{
    		Map<String, Object> waitResponse = new HashMap<String, Object>();
            
    		String name = (String)wait.get("name");
            // disabled and negate must be present as Booleans, because unboxing a missing value
            // throws NullPointerException. That exception is not caught in this method.
            boolean disabled = (Boolean)wait.get("disabled");
            String failureAction = (String)wait.get("failureAction");
            boolean negate = (Boolean)wait.get("negate");
            Map<String, String> params = (Map<String, String>)wait.get("params");

            if (disabled)
            {
                TTLog.log("Wait \"" + name + "\" is disabled; ignoring.");
                // A disabled wait still adds an empty map, so the response list stays aligned with
                // the request list.
                waitResponses.add(waitResponse);
            	continue;
            }

            TTLog.log(" RENO Performing Wait [name=" + name + ", failureAction=" + failureAction + ", negate=" + negate + "]...");
            TTAutomationHud.wait(name);

            waitResponse.put("name", name);

    		// arg1 is the delay in milliseconds. A non-numeric value throws NumberFormatException
    		// out of this method. An interrupted sleep ends the delay early, and the requested,
    		// not the actual, time is reported.
    		if (isWaitForTimeDelay(wait))
    		{
    			String milliseconds = params.get("arg1");
                try
                {
                    Thread.sleep(Long.parseLong(milliseconds));
                }
                catch (InterruptedException e)
                {
                    TTLog.logInfo("Interrupted while performing time delay \"" + name + "\".", e);
                }

                waitResponse.put("time", milliseconds);
    		}
    		else if (isWaitForViewChange(wait))
    		{
    			// Polls the flag set by the view-change listener. In pre-action waits the listener
    			// is not registered and the flag still holds its value from before this task reset
    			// it.
    			long startTime = System.currentTimeMillis();
                long waitDuration;
                while (true)
                {
                    if (TTAutomation.didViewChange() == true) {
                        break;
                    }

                    try
                    {
                        Thread.sleep(waitInterval);
                    }
                    catch (InterruptedException e)
                    {
                        TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", e);
                    }

                    // "time" is written only after a sleep. If the condition already holds at the
                    // first check, the response has no "time" entry.
                    waitDuration = (System.currentTimeMillis() - startTime);
                    waitResponse.put("time", String.valueOf(waitDuration));
                    // A strict comparison: the wait fails only once the elapsed time is greater
                    // than waitTimeout, after at least one sleep.
                    if (waitDuration > waitTimeout)
                    {
                        TTLog.log("An activity onCreate was not received; timeout exceeded.");

                        initErrorResponse(waitResponse, "AutomationWaitTimeExceededError", failureAction, totalErrors, fatalErrors);

                        break;
                    }
                }
    		}
    		else if (isWaitForWebPageToLoad(wait))
    		{
    			long startTime = System.currentTimeMillis();
                long waitDuration;
                while (true) 
                {
                    // Same polling and timeout as the view-change wait, but on the page-load flag
                    // that TTAutomation reports.
                    if (TTAutomation.didWebPageLoad() == true) {
                        break;
                    }
 
                    try
                    {
                        Thread.sleep(waitInterval);
                    }
                    catch (InterruptedException e)
                    {
                        TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", e);
                    }
                    
                    waitDuration = (System.currentTimeMillis() - startTime);
                    waitResponse.put("time", String.valueOf(waitDuration));

                    if (waitDuration > waitTimeout)
                    {
                        TTLog.log("An activity onCreate was not received; timeout exceeded.");

                        initErrorResponse(waitResponse, "AutomationWaitTimeExceededError", failureAction, totalErrors, fatalErrors);

                        break;
                    }
                }
    		}
    		else if (isWaitForAlertDismissed(wait))
    		{
    			// Alert-dismissed waits complete immediately.
    		}
    		else
    		{
    			TTWaitComparison comparison;
    			// Boolean outputs are always compared against the exact value "true".
    			if (isBooleanOutput(wait)) {
                    TTLog.log("Wait \"" + name + "\" is a known boolean operation.");
                    comparison = TTWaitComparison.comparisonWithExactValue("true");
                }
                else
                {
                	// The comparison specification is taken from the last argument, whose key is
                	// "arg" followed by the number of params. For example, with params {arg1,
                	// arg2}, arg2 is used. This assumes the keys run from arg1 without gaps.
                	String compareSpecification = params.get("arg"+params.size());
                    if ((compareSpecification != null) && (!compareSpecification.isEmpty())) {
                        TTLog.log("Wait \"" + name + "\" comparing to \"" + compareSpecification + "\"");
                        comparison = TTWaitComparison.comparisonWithSpecification(compareSpecification);
                    } else {
                        TTLog.log("Wait \"" + name + "\" has no comparison value; treating as a boolean operation.");
                        // The expected value is "true". With negate set, the match below is
                        // inverted, so the wait is then satisfied once the output is anything
                        // other than "true".
                        comparison = TTWaitComparison.comparisonWithExactValue("true");
                    }
                }

                // The shared timer is set once before polling, so every retry measures its elapsed
                // time from this moment.
                lastAliveTimeForGesture = System.currentTimeMillis();
    			long waitDuration;
                String actualValue;
                while (true) {
                    try 
                    {
                        actualValue = getOutput(wait);
                    }
                    catch (Exception e)
                    {
                        // A missing element counts as a null observed value, so polling continues.
                        // Any other exception records an error and ends this wait without
                        // comparing.
                        if ((e instanceof TouchTestDriverException) && ((TouchTestDriverException)e).getMessageID().equals("TouchTestDriverException.ElementNotFound"))
                        {
                            actualValue = null;
                        }
                        else
                        {
                            TTLog.logInfo("Unexpected exception during wait.", e);
                            initErrorResponse(waitResponse, e.getMessage(), failureAction, totalErrors, fatalErrors);
                            break;
                        }
                    }
                    waitDuration = (System.currentTimeMillis() - lastAliveTimeForGesture);
                    waitResponse.put("time", Long.toString(waitDuration));

                    // The wait is satisfied when the match result differs from negate: a match
                    // without negate, or no match with negate.
                    if ((!negate && comparison.matchesValue(actualValue)) || (negate && !comparison.matchesValue(actualValue))) {
                        TTLog.log("Wait \"" + name + "\" has been satisfied.");
                        break;
                    }

                    // At timeout, the error entry is written together with the expected and
                    // observed values, so the response shows what was compared.
                    if (waitDuration > waitTimeout)
                    {
                        TTLog.log("Actual value \"" + actualValue + "\" does not match expected value \"" + comparison.getExpectedValue() + "\" for wait \"" + name + "\"; timeout exceeded.");

                        initErrorResponse(waitResponse, "AutomationWaitTimeExceededError", failureAction, totalErrors, fatalErrors);
                        initValue(waitResponse, "expectedValue", comparison.getExpectedValue());
                        initValue(waitResponse, "observedValue", actualValue);

                        break;
                    }
                    else
                    {
                        TTLog.log("Actual value \"" + actualValue + "\" does not match expected value \"" + comparison.getExpectedValue() + "\"" + "  for wait \"" + name + "\"; will re-try.");

                        try
                        {
                            Thread.sleep(waitInterval);
                        }
                        catch (InterruptedException e)
                        {
                            TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", e);
                        }
                    }
                }
    			
    		}
    		
    		waitResponses.add(waitResponse);
    	}
    	
    	return waitResponses;
    }


    /**
     * Used for outputs, validations and property sets alike. Each entry's value is read through
     * getOutput and recorded under its name. Failures are always recorded as "record-only", so
     * they raise totalErrors but never fatalErrors.
     */
    private Collection<Map<String, Object>> performOutputs(Collection<Map<String, Object>> outputs, IntHolder totalErrors, IntHolder fatalErrors){
    	Collection<Map<String, Object>> outputResponses = new ArrayList<Map<String, Object>>(); 
    	
    	for (Map<String, Object> output : outputs)
    	{
    		String name = (String)output.get("name");
    		// errorOnly must be present as a Boolean, because unboxing it in the test below fails
    		// on null.
    		Boolean errorOnly = (Boolean)output.get("errorOnly");
    		// Error-only entries run only if some error has already been recorded. That includes
    		// errors from earlier phases and from earlier entries in this same call. A skipped
    		// entry adds no response at all, unlike a disabled wait.
    		if ((errorOnly) && (totalErrors.value <= 0))
    		{
    			TTLog.log("Skipping error-only output \"" + name + "\" since no errors have occurred.");
    			continue;
    		}
    		
    		TTAutomationHud.output(name);

    		Map<String, Object> outputResponse = new HashMap<String, Object>();

    		try 
    		{
    			String value = getOutput(output);
    			// A null value leaves out the "value" key entirely rather than storing null.
    			if (value != null)
    			{
    				outputResponse.put("value", value);
    			}
            }
			catch (Exception e)
			{
				TTLog.logInfo("Output failed.", e);
				// Falls back to the exception's class name when it has no message, so the error
				// text is never null.
				initErrorResponse(outputResponse, ((e.getMessage() == null) ? e.getClass().getName() : e.getMessage()), "record-only", totalErrors, fatalErrors);
			}
            
    		outputResponse.put("name", name);
            
    		outputResponses.add(outputResponse);
    	}
    	
    	return outputResponses;
    	
    }

    /**
     * Reads one value by command name in two passes. The first switch resolves the element or web
     * view; the second computes the string. Element outputs use findElement without waiting, so a
     * missing element throws ElementNotFound at once. Values are always returned as strings, and
     * booleans use "true" or "false".
     */
    private String getOutput(Map<String, Object> output) throws Exception
    {
    	String command = (String)output.get("command");
        Map<String, String> params = (Map<String, String>)output.get("params");

        TTAbstractAutomationTaskHandler.TTAppActionOutput action = TTAbstractAutomationTaskHandler.TTAppActionOutput.getAppActionOutputFromString(command);
        // arg1 is the locator for element and web outputs, and the script for web eval.
        String locator = params.get("arg1");  
        TTNativeElement elem = null;
        TTNativeWebViewElement webView = null;
        switch (action) {
            case ELEMENT_INNERTEXT:
            case ELEMENT_TEXT:
            case ELEMENT_TEXT_LENGTH:
            case ELEMENT_VALUE:
            case ELEMENT_NAME:
            case ELEMENT_LABEL:
            case ELEMENT_RECT:
            case ELEMENT_HITPOINT:
            case ELEMENT_ALPHA:
            case ELEMENT_BACKGROUND_COLOR:
            case ELEMENT_COLOR:
            case ELEMENT_CENTER:
            case ELEMENT_BOUNDS:
            case ELEMENT_CONTENT_MODE:
            case ELEMENT_CONTENT_SCALE_FACTOR:
            case ELEMENT_CONTENT_STRETCH:
            case ELEMENT_FRAME:
            case ELEMENT_TAG:
            case ELEMENT_CLASSNAME:
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
            case IS_ELEMENT_OPAQUE:
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
            case LOG_ELEMENT:
            case IS_ELEMENT_VISIBLE:
            case IS_ELEMENT_ENABLED:
            case SELECTED_SEGMENT_LABEL:
            case SELECTED_SEGMENT_INDEX:
                elem = findElement(locator);
                break;

            case VIEW_HIERARCHY:
                // The view hierarchy takes an optional locator. Without one, elem stays null and
                // the second switch dumps the whole screen.
                if (locator != null && !locator.isEmpty()) {
                    elem = findElement(locator);
                }
                break;

            case IS_ELEMENT_PRESENT:
                // Presence turns ElementNotFound into "false". Any other driver exception, such as
                // InvalidLocator, is rethrown.
                try {
                    elem = findElement(locator);
                    return "true";
                } catch (TouchTestDriverException e) {
                    if (e.getMessageID().equals("TouchTestDriverException.ElementNotFound")) {
                        return "false";
                    }
                    throw e;
                }

            case HYBRID_WEB_ALERT:
            case HYBRID_WEB_ATTRIBUTE_VALUE:
            case HYBRID_WEB_BODY_TEXT:
            case HYBRID_WEB_CONFIRMATION:
            case HYBRID_WEB_ELEMENT_TEXT:
            case HYBRID_WEB_EVAL:
            case HYBRID_WEB_ELEMENT_INNERHTML:
            case HYBRID_WEB_HTML_SOURCE:
            case HYBRID_WEB_INPUT_VALUE:
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case HYBRID_WEB_LOCATION:
            case HYBRID_WEB_PROMPT:
            case HYBRID_WEB_TITLE:
            case HYBRID_WEB_XPATH_COUNT:
                webView = getSelectedWebView();
                break;
            default:
                break;
        }

        switch (action) {
            case ELEMENT_TEXT:
                return elem.getText();
            case ELEMENT_INNERTEXT:
                return elem.getInnerText();
            case ELEMENT_TEXT_LENGTH: {
                String text = elem.getText();
                // A null text counts as length 0.
                return Integer.toString(text == null ? 0 : text.length());
            }
            case ELEMENT_COUNT: {
                int count = 0;
                // Counts matches under the root view only. An empty or null locator gives "0"
                // without searching.
                if (locator != null && !locator.isEmpty()) {
                    count = findElementCount(locator);
                }
                return Integer.toString(count);
            }
            case CAPTURE_SCREENSHOT:
                return TTScreenShot.screenshot();
            case ELEMENT_VALUE:
                return elem.getValue();
            case ELEMENT_NAME: {
                int id = elem.getID();
                // Maps the view's ID to its resource name through the activity's Resources. An ID
                // with no matching resource makes getResourceName throw
                // Resources.NotFoundException, which is recorded as the output's error.
                return TouchTestDriver.getInstance().getActivity().getResources().getResourceName(id);
            }
            case ELEMENT_LABEL:
                return getLabel(elem);
            case ELEMENT_RECT:
                return elem.getRect();
            case ELEMENT_HITPOINT:
                return elem.getHitPoint();
            case ELEMENT_ALPHA:
                return Float.toString(elem.getAlpha());
            case ELEMENT_BACKGROUND_COLOR:
                return elem.getBackgroundColor();
            case ELEMENT_COLOR:
                return elem.getColor();
            case ELEMENT_CENTER:
                return elem.getCenter();
            case ELEMENT_BOUNDS:
                return elem.getBounds();
            // These outputs first look up the element. A missing element therefore reports
            // ElementNotFound rather than CommandNotSupported.
            case ELEMENT_CONTENT_MODE:
            case ELEMENT_CONTENT_SCALE_FACTOR:
            case ELEMENT_CONTENT_STRETCH:
                throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", command);
            case ELEMENT_FRAME:
                return elem.getFrame();
            case ELEMENT_TAG:
                return elem.getTag();
            case ELEMENT_CLASSNAME:
                return elem.getView().getClass().getName();
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
                return Boolean.toString(elem.isExclusiveTouch());
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
                return Boolean.toString(elem.isMultipleTouchEnabled());
            case IS_ELEMENT_OPAQUE:
                return Boolean.toString(elem.isOpaque());
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
                return Boolean.toString(elem.isUserInteractionEnabled());
            case LOG_ELEMENT:
                return elem.logElement();
            case VIEW_HIERARCHY: {
                if (elem != null) {
                    return elem.getViewHierarchy();
                }
                // Without a locator, dump open dialogs, the spinner popup and the root view.
                StringBuilder sb = new StringBuilder();
                // The dialog list is read under its lock, and dialogs whose window is GONE or
                // whose reference was cleared are skipped. The output then has each dialog's
                // hierarchy, then the spinner popup, then the root view, appended in that order.
                synchronized (TTDialogHelper.s_dialogViewElementLock) {
                    if (TTDialogHelper.s_dialogViewElements.size() > 0) {
                        for (WeakReference<View> viewElement : TTDialogHelper.s_dialogViewElements) {
                            View view = viewElement.get();
                            if (view != null && view.getWindowVisibility() != View.GONE) {
                                sb.append(TTNativeElement.elementWithView(view).getViewHierarchy());
                            }
                        }
                    }
                }
                // Includes the most recent spinner's popup only when TTSpinner can supply its
                // dialog view.
                if (TTAutomation.getMostRecentSpinner() != null) {
                    TTSpinner spinner = new TTSpinner(TTAutomation.getMostRecentSpinner());
                    View spinnerDialogView = spinner.getDialogView();
                    if (spinnerDialogView != null) {
                        sb.append(TTNativeElement.elementWithView(spinnerDialogView).getViewHierarchy());
                    }
                }
                TTNativeElement rootElement = TTNativeElement.rootElement();
                sb.append(rootElement.getViewHierarchy());
                return sb.toString();
            }
            case XML_HIERARCHY:
                // Returns a fixed error string as the value instead of throwing, so the output
                // does not count as an error.
                return "<error>XML hierarchy is not yet available in Android.</error>";
            case IS_GESTURE_COMPLETE:
                return Boolean.toString(TTAppActionStatus.isAppActionComplete());
            case IS_ELEMENT_VISIBLE:
                return Boolean.toString(elem.isDisplayed());
            case IS_ELEMENT_ENABLED:
                return Boolean.toString(elem.isEnabled());
            case DEVICE_MODEL:
            case DEVICE_MODEL_SHORT:
                // Device model outputs are empty strings on this platform.
                return "";
            case DEVICE_ORIENTATION: {
                TTAutomation automation = new TTAutomation();
                return automation.getOrientation();
            }
            case INTERFACE_ORIENTATION: {
                TTAutomation automation = new TTAutomation();
                return automation.getInterfaceOrientation();
            }
            case IS_DEVICE_PORTRAIT: {
                TTAutomation automation = new TTAutomation();
                String orientation = automation.getOrientation();
                // The orientation checks test whether the text returned by TTAutomation contains
                // these orientation names; any other text gives "false".
                boolean isPortrait = orientation.contains("UIDeviceOrientationPortrait");
                return Boolean.toString(isPortrait);
            }
            case IS_DEVICE_LANDSCAPE: {
                TTAutomation automation = new TTAutomation();
                String orientation = automation.getOrientation();
                boolean isLandscape = orientation.contains("UIDeviceOrientationLandscape");
                return Boolean.toString(isLandscape);
            }
            case IS_INTERFACE_PORTRAIT: {
                TTAutomation automation = new TTAutomation();
                String orientation = automation.getInterfaceOrientation();
                boolean isPortrait = orientation.contains("UIInterfaceOrientationPortrait");
                return Boolean.toString(isPortrait);
            }
            case IS_INTERFACE_LANDSCAPE: {
                TTAutomation automation = new TTAutomation();
                String orientation = automation.getInterfaceOrientation();
                boolean isLandscape = orientation.contains("UIInterfaceOrientationLandscape");
                return Boolean.toString(isLandscape);
            }
            case OS_NAME:
                return "Android";
            case OS_VERSION:
                return Build.VERSION.RELEASE;
            case HYBRID_WEB_ALERT:
                return webView.getAlert();
            case HYBRID_WEB_ATTRIBUTE_VALUE:
                return webView.getAttributeValue(locator);
            case HYBRID_WEB_BODY_TEXT:
                return webView.getBodyText();
            case HYBRID_WEB_CONFIRMATION:
                return webView.getConfirmation();
            case HYBRID_WEB_ELEMENT_TEXT:
                return webView.getElementText(locator);
            case HYBRID_WEB_EVAL: {
                String script = locator;
                Object result = webView.getEval(script);
                // The eval result is converted with toString. A null result stays null, so
                // performOutputs records no value for it.
                return result == null ? null : result.toString();
            }
            case HYBRID_WEB_ELEMENT_INNERHTML:
                return webView.getInnerHTML(locator);
            case HYBRID_WEB_HTML_SOURCE:
                return webView.getHtmlSource();
            case HYBRID_WEB_INPUT_VALUE:
                return webView.getInputValue(locator);
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
                return String.valueOf(webView.isElementPresent(locator));
            case HYBRID_WEB_LOCATION:
                return webView.getLocation();
            case HYBRID_WEB_PROMPT:
                return webView.getPrompt();
            case HYBRID_WEB_TITLE:
                return webView.getTitle();
            case HYBRID_WEB_XPATH_COUNT:
                return webView.getXpathCount(locator);
            // Any output without a case above ends here and throws CommandNotRecognized, naming
            // the command string.
            default: {
                TTLog.log("Unsupported output " + action);
                throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", command);
            }
        }
    }

    /**
     * The second argument is the poll interval, not the timeout; the timeout is fixed at 20000 ms.
     */
    public static TTNativeElement findElementWithWait(String locator, long waitInterval, boolean mustBeVisible) throws Exception  {
        return (findElementWithWait(locator, 20000, waitInterval, mustBeVisible));
    }

    /**
     * Retries findElement until it returns a view that is both shown and enabled. ElementNotFound
     * and ElementNotVisible are retried until elapsed time reaches the timeout, and then the last
     * one is rethrown. Any other driver exception, such as InvalidLocator, is thrown at once.
     * mustBeVisible changes only the log wording. Because the time check comes before the sleep,
     * the last attempt can start up to one interval after the timeout.
     */
    public static TTNativeElement findElementWithWait(String locator, long timeout, long waitInterval, boolean mustBeVisible) throws Exception
    {
        TouchTestDriverException e;
        long startTime = System.currentTimeMillis();
        long waitTime;
        TTNativeElement elem;

        while (true) {
            try {
                elem = findElement(locator);
                boolean shown = elem.getView().isShown();
                boolean accessible = elem.getView().isEnabled();
                if (!shown || !accessible) {
                    throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
                }
                return elem;
            }
            catch (TouchTestDriverException ex)
            {
                e = ex;
                if (e.getMessageID().equals("TouchTestDriverException.ElementNotFound") || e.getMessageID().equals("TouchTestDriverException.ElementNotVisible")) {
                    waitTime = ((System.currentTimeMillis() - startTime));
                    if (waitTime < timeout) {
                        TTLog.log("Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; re-trying.");
                        Thread.sleep(waitInterval);
                    } else {
                        TTLog.log("Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; no remaining wait time.");
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Polls isReady every waitInterval. If the view is still not ready after 20 s, it throws
     * WebViewNotFound.
     */
    public static void waitForWebView(TTNativeWebViewElement webView, long waitInterval) throws Exception {
        long startTime = System.currentTimeMillis();
        while (!webView.isReady()) {
            long waitTime = ((System.currentTimeMillis() - startTime));
            if (waitTime < 20000) {
                TTLog.log("WebViewNotReady, waiting........");
                Thread.sleep(waitInterval);
            } else {
                throw new TouchTestDriverException("TouchTestDriverException.WebViewNotFound");
            }
        }
    }

    /**
     * Builds the search list in a fixed order: live alert dialogs, then visible dialog views, then
     * one element per item of the most recent spinner's adapter, then the root element. It returns
     * the first match, so a match in an open dialog takes priority over one in the activity. If
     * nothing matches, it throws ElementNotFound.
     */
    public static TTNativeElement findElement(String locator) throws Exception
    {
        List<TTNativeElement> elementsList = new ArrayList<TTNativeElement>();
        // Each list of dialogs is read under its own lock from TTDialogHelper. Entries whose weak
        // reference has been cleared are skipped.
        synchronized (TTDialogHelper.s_alertElementLock) {
            if (TTDialogHelper.s_alertElements.size() > 0) {
                for (WeakReference<Dialog> dialogElement : TTDialogHelper.s_alertElements) {
                    Dialog dialog = dialogElement.get();
                    if (dialog != null) {
                        elementsList.add(TTNativeElement.elementWithDialog(dialog));
                    }
                }
            }
        }

        synchronized (TTDialogHelper.s_dialogViewElementLock) {
            if (TTDialogHelper.s_dialogViewElements.size() > 0) {
                for (WeakReference<View> viewElement : TTDialogHelper.s_dialogViewElements) {
                    View view = viewElement.get();
                    // A dialog view is searched only if neither the view nor its window is GONE.
                    if (view != null && view.getVisibility() != View.GONE && view.getWindowVisibility() != View.GONE) {
                        elementsList.add(TTNativeElement.elementWithView(view));
                    }
                }

            }      
        }

        Spinner spinner = TTAutomation.getMostRecentSpinner();
        if (spinner != null)
        {
            SpinnerAdapter spinnerAdapter = spinner.getAdapter();
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                // The adapter builds each item view with no recycled view and no parent, so every
                // search creates new item views.
                elementsList.add(TTNativeElement.elementWithView(spinnerAdapter.getView(i,null,null)));
            }
        }

        // The root element is always last, so the loop below runs at least once.
        elementsList.add(TTNativeElement.rootElement());

        for (TTNativeElement element : elementsList) 
        {
            // The locator is parsed again for each candidate. A locator with no parts fails on the
            // first candidate with InvalidLocator, before any search takes place.
            TTLocator loc = TTLocator.initWithString(locator);
            if (!(loc.getParts().size() > 0)) {
                TTLog.log("Returning invalid locator error.");
                throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locator);
            }
            TTNativeElement elem = element.findElement(loc);
            if (elem != null) {
                return elem;
            }
        }
        throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
    }

    /**
     * Counts matches under the root view only. Dialogs and spinner items are not included.
     */
    public static int findElementCount(String locator) throws Exception {
        int count = 0;
        TTNativeElement rootElement = TTNativeElement.rootElement();
        count = rootElement.findElementCount(locator);
        return count;
    }

    /**
     * An error is fatal unless failureAction is exactly "record-only". For example, null or "fail"
     * gives fatal=true and raises both counters, while "record-only" raises only totalErrors. The
     * error replaces any earlier "error" entry in the same response map.
     */
    private void initErrorResponse(Map<String, Object> response, String errorMessage, String failureAction, IntHolder totalErrors, IntHolder fatalErrors) {
        boolean fatal = ((failureAction == null) || (failureAction.equals("record-only") == false));
        Map<String, Object> errorResponse = new HashMap<String, Object>();

        errorResponse.put("fatal", Boolean.toString(fatal));
        errorResponse.put("message", errorMessage);
        response.put("error", errorResponse);

        totalErrors.value++;
        if (fatal) {
            fatalErrors.value++;
        }
    }

    /**
     * The label is the element's text, so labels and text outputs return the same value.
     */
    private String getLabel(TTNativeElement elem) {
        return elem.getText();
    }

    /**
     * Maps each action name to a constant. The lookup is an exact, case-sensitive match over
     * values() and returns null when no name matches.
     */
    public enum TTAppAction {
        SET_MAP_REGION("setMapRegion"),
        HUD_ON("hudOn"),
        HUD_OFF("hudOff"),

        TAP("tap"),
        BACK("back"),
        DOUBLE_TAP("doubleTap"),
        LONG_PRESS("longPress"),
        PINCH("pinch"),
        PRECISION_PINCH("precisionPinch"),
        PINCH_OPEN("pinchOpen"),
        PINCH_CLOSED("pinchClosed"),
        TYPE("type"),
        KEYBOARD_RETURN("keyboardReturn"),
        SWIPE("swipe"),
        SCROLL("scroll"),
        SCROLL_TO_VISIBLE("scrollToVisible"),
        PAN("pan"),
        PRECISION_PAN("precisionPan"),
        PAN_TO("panTo"),
        ROTATE("rotate"),
        PRECISION_ROTATE("precisionRotate"),
        ROTATE_LEFT("rotateLeft"),
        ROTATE_RIGHT("rotateRight"),
        SHAKE("shake"),
        SELECT_SEGMENT("selectSegment"),
        SELECT_PAGE("selectPage"),
        SET_SWITCH("setSwitch"),
        SET_SLIDER("setSlider"),
        SET_STEPPER("setStepper"),
        SET_ORIENTATION("setOrientation"),
        SET_PORTRAIT("portrait"),
        SET_PORTRAIT_UPSIDEDOWN("portraitUpsideDown"),
        SET_LANDSCAPE_LEFT("landscapeLeft"),
        SET_LANDSCAPE_RIGHT("landscapeRight"),
        NO_OP("noOp"),
        RESET_APP_STATE("resetAppState"),
        TERMINATE("terminate"),
        MENU("menu"),
        DISMISS("dismiss"),
        SELECT_ITEM("selectItem"),
        WEB_CLICK("webClick"),
        WEB_TYPE("webType"),
        WEB_TOUCH_UP("webTouchUp"),
        WEB_SELECT_FRAME("webSelectFrame"),
        WEB_TYPE_PASSWORD("webTypePassword"),
        WEB_DOUBLE_CLICK("webDoubleClick"),
        WEB_DRAG_AND_DROP("webDragAndDrop"),
        WEB_DRAG_AND_DROP_TO_OBJECT("webDragAndDropToObject"),
        WEB_RUN_SCRIPT("webRunScript"),
        WEB_SCROLL("webScroll"),
        WEB_SELECT("webSelect");

        private String action;

        TTAppAction(String action) {
            this.action = action;
        }

        public static TTAppAction getAppActionFromString(String action) {
            for (TTAppAction appAction : TTAppAction.values()) {
                if (appAction.action.equals(action)) {
                    return appAction;
                }
            }
            return null;
        }
    }




    /**
     * Maps each "output-" command string to a constant. The lookup is an exact, case-sensitive
     * match and returns null when no string matches.
     */
    public enum TTAppActionOutput {
        ELEMENT_TEXT("output-elementText"),
        ELEMENT_INNERTEXT("output-elementInnerText"),
        ELEMENT_TEXT_LENGTH("output-elementTextLength"),
        ELEMENT_COUNT("output-elementCount"),
        CAPTURE_SCREENSHOT("output-captureScreenshot"),
        ELEMENT_VALUE("output-elementValue"),
        ELEMENT_NAME("output-elementName"),
        ELEMENT_LABEL("output-elementLabel"),
        ELEMENT_RECT("output-elementRect"),
        ELEMENT_HITPOINT("output-elementHitpoint"),
        ELEMENT_ALPHA("output-elementAlpha"),
        ELEMENT_BACKGROUND_COLOR("output-elementBackgroundColor"),
        ELEMENT_COLOR("output-elementColor"),
        ELEMENT_CENTER("output-elementCenter"),
        ELEMENT_BOUNDS("output-elementBounds"),
        ELEMENT_CONTENT_MODE("output-elementContentMode"),
        ELEMENT_CONTENT_SCALE_FACTOR("output-elementContentScaleFactor"),
        ELEMENT_CONTENT_STRETCH("output-elementContentStretch"),
        ELEMENT_FRAME("output-elementFrame"),
        ELEMENT_TAG("output-elementTag"),
        ELEMENT_CLASSNAME("output-elementClassname"),
        IS_ELEMENT_EXCLUSIVE_TOUCH("output-isElementExclusiveTouch"),
        IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-isElementMultipleTouchEnabled"),
        IS_ELEMENT_OPAQUE("output-isElementOpaque"),
        IS_ELEMENT_USER_INTERACTION_ENABLED("output-isElementUserInteractionEnabled"),
        LOG_ELEMENT("output-logElement"),
        VIEW_HIERARCHY("output-viewHierarchy"),
        XML_HIERARCHY("output-xmlHierarchy"),
        IS_GESTURE_COMPLETE("output-isGestureComplete"),
        IS_ELEMENT_PRESENT("output-isElementPresent"),
        IS_ELEMENT_VISIBLE("output-isElementVisible"),
        IS_ELEMENT_ENABLED("output-isElementEnabled"),
        DEVICE_MODEL("output-deviceModel"),
        DEVICE_MODEL_SHORT("output-deviceModelShort"),
        DEVICE_ORIENTATION("output-deviceOrientation"),
        INTERFACE_ORIENTATION("output-interfaceOrientation"),
        IS_DEVICE_PORTRAIT("output-isDevicePortrait"),
        IS_DEVICE_LANDSCAPE("output-isDeviceLandscape"),
        IS_INTERFACE_PORTRAIT("output-isInterfacePortrait"),
        IS_INTERFACE_LANDSCAPE("output-isInterfaceLandscape"),
        SELECTED_SEGMENT_LABEL("output-selectedSegmentLabel"),
        SELECTED_SEGMENT_INDEX("output-selectedSegmentIndex"),
        APP_INTERNAL_VALUE("output-appInternalValue"),
        OS_NAME("output-operatingSystemName"),
        OS_VERSION("output-operatingSystemVersion"),
        WEB_ALERT("output-webAlert"),
        WEB_ATTRIBUTE_VALUE("output-webAttributeValue"),
        WEB_BODY_TEXT("output-webBodyText"),
        WEB_CONFIRMATION("output-webConfirmation"),
        WEB_ELEMENT_TEXT("output-webElementText"),
        WEB_EVAL("output-webEval"),
        WEB_ELEMENT_INNERHTML("output-webInnerHTML"),
        WEB_HTML_SOURCE("output-webHtmlSource"),
        WEB_INPUT_VALUE("output-webInputValue"),
        WEB_IS_ELEMENT_PRESENT("output-webIsElementPresent"),
        WEB_LOCATION("output-webLocation"),
        WEB_PROMPT("output-webPrompt"),
        WEB_TITLE("output-webTitle"),
        WEB_XPATH_COUNT("output-webXpathCount");


        private String output;

        TTAppActionOutput(String output) {
            this.output = output;
        }

        public static TTAppActionOutput getAppActionOutputFromString(String output) {
            for (TTAppActionOutput appActionOutput : TTAppActionOutput.values()) {
                if (appActionOutput.output.equals(output)) {
                    return appActionOutput;
                }
            }
            return null;
        }
    }

    /**
     * JSON-bound parameters for a multi-touch swipe, filled through its setters by the
     * ObjectMapper. The swipe action uses only swipeLocation.
     */
    static class SwipeParams {
        String swipeLocation;
        String touchLocation1;
        String numberOfTouches;
        String touchLocation0;

        public String getSwipeLocation() {
            return swipeLocation;
        }

        public void setSwipeLocation(String swipeLocation) {
            this.swipeLocation = swipeLocation;
        }

        public String getTouchLocation1() {
            return touchLocation1;
        }

        public void setTouchLocation1(String touchLocation1) {
            this.touchLocation1 = touchLocation1;
        }

        public String getNumberOfTouches() {
            return numberOfTouches;
        }

        public void setNumberOfTouches(String numberOfTouches) {
            this.numberOfTouches = numberOfTouches;
        }

        public String getTouchLocation0() {
            return touchLocation0;
        }

        public void setTouchLocation0(String touchLocation0) {
            this.touchLocation0 = touchLocation0;
        }
    }

    /**
     * JSON-bound parameters for a pan, with the same shape as SwipeParams but with panLocation in
     * place of swipeLocation.
     */
    static class PanParams {
        String panLocation;
        String touchLocation1;
        String numberOfTouches;
        String touchLocation0;

        public String getPanLocation() {
            return panLocation;
        }

        public void setPanLocation(String panLocation) {
            this.panLocation = panLocation;
        }

        public String getTouchLocation1() {
            return touchLocation1;
        }

        public void setTouchLocation1(String touchLocation1) {
            this.touchLocation1 = touchLocation1;
        }

        public String getNumberOfTouches() {
            return numberOfTouches;
        }

        public void setNumberOfTouches(String numberOfTouches) {
            this.numberOfTouches = numberOfTouches;
        }

        public String getTouchLocation0() {
            return touchLocation0;
        }

        public void setTouchLocation0(String touchLocation0) {
            this.touchLocation0 = touchLocation0;
        }
    }


}
