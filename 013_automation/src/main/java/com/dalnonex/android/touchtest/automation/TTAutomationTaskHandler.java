/*
 * Runs one automation task: pre-action waits, then a driver action on a native element, a web view
 * or the device, then post-action waits, and finally outputs, validations and property sets,
 * returning one response map with the results, error counts and timings. performDriverAction and
 * getOutputValue each use two switches: the first finds the target (an element, a web view or a
 * TTAutomation) and the second acts on it or reads a value from it. Element lookup goes through
 * findElements, and the WithWait wrappers retry it until the configured wait timeout runs out. Two
 * IntHolder counters are shared across a whole task and are updated by recordError. A static flag,
 * set by a view-change listener, links the action to later view-change waits.
 */
package com.dalnonex.android.touchtest.automation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.thirdparty.json.JsonConverter;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TouchTestApi;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.utils.BeanUtils;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class TTAutomationTaskHandler extends TTAbstractAutomationTaskHandler implements TTTaskHandler
{
	
	/**
	 * Set to the current time when each comparison wait starts polling in performWaits, and used
	 * as the start point for that wait's elapsed time. Because the field is public and static,
	 * every instance shares it and other classes can read it.
	 */
	public static long lastAliveTimeForGesture;

	/**
	 * Settings given to the constructor: WaitTimeout and WaitInterval are read once at
	 * construction, SessionID is read on terminate, and the whole map is passed to the device
	 * agent launcher.
	 */
	private Map<String, String> _settings;

	/**
	 * When non-null, getSelectedWebView returns this web view at once and skips the polling
	 * search.
	 */
	private TTNativeWebViewElement _cachedWebView;

	/**
	 * The web view most recently returned by getSelectedWebView; HYBRID_WEB_SELECT reuses it
	 * instead of searching again while the current activity shows a popup.
	 */
	private TTNativeWebViewElement _lastSelectedWebView;



	/**
	 * Mutable int box, so performWaits, evaluateOutputs and recordError can all increment the same
	 * error counters during one handleTask call; a plain int argument would be copied and the
	 * increments lost.
	 */
	private static final class IntHolder
	{
		public int value;
	}

	/**
	 * Bean filled by JsonConverter from the JSON in param3 of a SWIPE action; only swipeLocation
	 * is read from it.
	 */
	static class SwipeParams{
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
	 * Bean with the same kind of fields as SwipeParams, but with panLocation in place of
	 * swipeLocation, for pan gesture JSON.
	 */
	static class PanParams{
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


	/**
	 * A missing or empty WaitTimeout or WaitInterval keeps the inherited default; a non-numeric
	 * value makes Integer.parseInt throw NumberFormatException out of the constructor. The values
	 * set here drive every polling loop in the class, including the static find helpers, which
	 * read getWaitTimeout().
	 */
	public TTAutomationTaskHandler(Map<String,String> settings)
	{

		_settings = settings;
		String timeout = settings.get("WaitTimeout");
		if(timeout != null && !timeout.isEmpty())
		{
			setWaitTimeout(Integer.parseInt(timeout));
		}
		String interval = settings.get("WaitInterval");
		if(interval != null && !interval.isEmpty())
		{
			setWaitInterval(Integer.parseInt(interval));
		}
	}


	/**
	 * Does nothing: the session attribute string is ignored, and all configuration comes from the
	 * settings map given to the constructor.
	 */
	@Override
	public void initWithSessionAttributes(String sessionAttributes)
	{
	}
	

	/**
	 * Runs the stages in a fixed order and attaches each stage's results to the map that
	 * performDriverAction returns. A stage whose collection is null is skipped, and its result key
	 * is then stored as null.
	 */
	@Override
	public Map<String, Object> handleTask(String name, Task task)
	{
		
		TTLog.log("handleTask name=" + name + ", task=" + task);

		// The task data must be a Map; each of the five collections below is optional.
		Map<String,Object> dictionary = (Map<String,Object>) task.getData();
		Collection<Map<String,Object>> preWaits = (Collection<Map<String, Object>>)dictionary.get("preActionWaits");
		Collection<Map<String,Object>> postWaits = (Collection<Map<String, Object>>)dictionary.get("postActionWaits");
		Collection<Map<String,Object>> validations = (Collection<Map<String, Object>>)dictionary.get("validations");
		Collection<Map<String,Object>> outputs = (Collection<Map<String, Object>>)dictionary.get("outputs");
		Collection<Map<String,Object>> propertySets = (Collection<Map<String, Object>>)dictionary.get("propSets");

		TTLog.log("driverAction="+dictionary);
		TTLog.log("preWaits="+preWaits);
		TTLog.log("postWaits="+postWaits);
		TTLog.log("validations="+validations);
		TTLog.log("outputs="+outputs);
		TTLog.log("propSets="+propertySets);


		Map<String,Object> driverAction = null;
		Collection<Map<String,Object>> preWaitResults = null;
		Collection<Map<String,Object>> postWaitResults = null;
		Collection<Map<String,Object>> validationsResults = null;
		Collection<Map<String,Object>> outputResults = null;
		Collection<Map<String,Object>> propertySetResults = null;
		// totalErrors counts every recorded error; fatalErrors counts only errors whose
		// failureAction is not "record-only".
		IntHolder totalErrors = new IntHolder();
		IntHolder fatalErrors = new IntHolder();
		long actionTime = 0;
		long validationsTime = 0;
		long outputsTime = 0;
		long setPropTime = 0;
		long totalTime = 0;

		long totalTimeStart = System.currentTimeMillis();
		if (preWaits != null)
		{
			preWaitResults = performWaits(preWaits, totalErrors, fatalErrors);
		}
		
		// A fatal pre-wait skips both the action and the post-action waits. The else branch
		// supplies an empty map so the wait, output and statistics results can still be attached.
		if (fatalErrors.value == 0)
		{
			// The flags are cleared just before the action, so view-change and page-load waits
			// among the post-action waits only react to events that follow this action. The
			// listener is registered for the same span and sets the view-change flag.
			TTAutomation.setViewChange(false);
			TTAutomation.setWebPageLoad(false);
			TTViewChange.getInstance().addListener(viewChangeListener);
			long driverTimeStart = System.currentTimeMillis();
			driverAction = performDriverAction(name, dictionary, totalErrors, fatalErrors);
			// actionTime covers only performDriverAction; time spent in post-action waits is
			// counted only in totalTime.
			actionTime = System.currentTimeMillis() - driverTimeStart;
			if (postWaits != null && fatalErrors.value == 0)
			{
				TTLog.logInfo("MANU postWaits " +postWaits);
				postWaitResults = performWaits(postWaits, totalErrors, fatalErrors);
				TTLog.logInfo("MANU postWaits passed");
			}
			TTViewChange.getInstance().removeListener(viewChangeListener);
		}
		else
		{
			driverAction = new HashMap<String,Object>();
		}

		// Outputs, validations and property sets run even after a fatal error. All three use
		// evaluateOutputs, so an errorOnly entry in a later stage can be triggered by an error
		// recorded in an earlier one. For example, a failed output raises totalErrors from 0 to 1,
		// and an errorOnly validation then runs.
		if (outputs != null)
		{
			long outputTimeStart = System.currentTimeMillis();
			outputResults = evaluateOutputs(outputs, totalErrors, fatalErrors);
			outputsTime = System.currentTimeMillis() - outputTimeStart;
		}
		
		if (validations != null)
		{
			long validationsTimeStart = System.currentTimeMillis();
			validationsResults = evaluateOutputs(validations, totalErrors, fatalErrors);
			validationsTime = System.currentTimeMillis() - validationsTimeStart;
		}
		
		if (propertySets != null)
		{
			long setPropStartTime = System.currentTimeMillis();
			propertySetResults = evaluateOutputs(propertySets, totalErrors, fatalErrors);
			setPropTime = System.currentTimeMillis() - setPropStartTime;
		}

		// totalTime starts before the pre-action waits, so it also includes the waits, which have
		// no separate statistic.
		totalTime = System.currentTimeMillis() - totalTimeStart;
		
		// Every statistic is a decimal string of milliseconds; a stage that did not run reports
		// "0".
		Map<String,String> statistics = new HashMap <String,String>();
		statistics.put("actionTime", Long.toString(actionTime));
		statistics.put("validationsTime", Long.toString(validationsTime));
		statistics.put("outputsTime", Long.toString(outputsTime));
		statistics.put("propSetsTime", Long.toString(setPropTime));
		statistics.put("totalTime", Long.toString(totalTime));
		
		// driverAction already holds an "error" entry if the action itself failed; these puts add
		// the results of the other stages next to it.
		driverAction.put("preActionWaits", preWaitResults);
		driverAction.put("postActionWaits", postWaitResults);
		driverAction.put("validations", validationsResults);
		driverAction.put("outputs", outputResults);
		driverAction.put("propSets", propertySetResults);
		driverAction.put("totalErrors", Integer.toString(totalErrors.value));
		driverAction.put("fatalErrors", Integer.toString(fatalErrors.value));
		driverAction.put("statistics", statistics);
		TTAutomationHud.hide();
		// The response class depends on whether this is a browser or an app session
		if(TouchTestDriver.getInstance().isTouchTestWeb())
		{
			driverAction.put("@class", "com.dalnonex.common.conductor.driveractions.BrowserActionResponse");
		}
		else
		{
			driverAction.put("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse");
		}
		return driverAction;
	}

	/**
	 * Removes this session's entry from the shared session dictionary, keyed by the SessionID
	 * setting, then hands the settings and the current activity to the device agent launcher.
	 */
	@Override
	public void handleTerminate()
	{
		String session_id = _settings.get("SessionID");
		TTSessionDictionary.getSharedManager().removeObjectForKey(session_id);
		TTLog.log("Terminating the automation session. This may cause the app to exit.");
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(_settings, TTActivityManager.getInstance().getCurrentActivity().getActivity());

	}
	
	/**
	 * Returns the cached web view if there is one. Otherwise it searches for a WebView subclass,
	 * retrying every 5000 ms until the wait timeout. With a 10000 ms timeout that means lookups at
	 * about 0, 5000 and 10000 ms before ElementNotVisible or ElementNotFound is thrown. Either way
	 * the result is remembered in _lastSelectedWebView.
	 */
	public TTNativeWebViewElement getSelectedWebView(boolean mustBeVisible) throws Exception
	{
		TTNativeWebViewElement wheel;
		if (_cachedWebView != null) {
			// Get cached WebView
			wheel = _cachedWebView;
			_lastSelectedWebView = wheel;
			return wheel;
		}
		else{
			wheel = (TTNativeWebViewElement) findWebViewWithWait("kindof=android.webkit.WebView", 5000, mustBeVisible);
		}
		
		_lastSelectedWebView = wheel;
		return wheel;
	}

	/**
	 * The first switch resolves the target into element, webElement or automation; the second
	 * switch performs the action on it. Any exception from either switch is caught and recorded in
	 * the returned map, which is empty when the action succeeds.
	 */
	private Map<String, Object> performDriverAction(String name, Map<String, Object> driverAction, IntHolder totalErrors, IntHolder fatalErrors)
	{
		TTLog.log("performDriverAction [actionName="+name+"]");
		TTAppAction actionName = TTAppAction.getAppActionFromString(name);
		
		// In a browser session, generic TYPE, SCROLL and HYBRID_WEB_OPEN are remapped to their TTW
		// variants so that they go down the web view path in both switches.
		if(TouchTestDriver.getInstance().isTouchTestWeb())
		{
			switch(actionName)
			{
			case TYPE:
				actionName=TTAppAction.TTW_WEB_TYPE;
				break;
			case SCROLL:
				actionName=TTAppAction.TTW_WEB_SCROLL;
				break;
			case HYBRID_WEB_OPEN:
				actionName=TTAppAction.TTW_WEB_OPEN;
				break;
			default:
				break;
			}
		}
		
		String failureAction = (String)driverAction.get("failureAction");
		// params must be present: arg1 is the locator, normalized by LocatorParser, and arg2 to
		// arg4 mean different things per action. This parsing runs before the try block, so an
		// exception here leaves handleTask instead of being recorded as an action error.
		Map<String,String> params = (Map<String,String>)driverAction.get("params");
		TTLog.log("params="+params);
		String param1 = (String)params.get("arg1");
		String param2 = (String)params.get("arg2");
		String param3 = (String)params.get("arg3");
		String param4 = (String)params.get("arg4");
		String locator = LocatorParser.parse(param1).getLocator();
		TTNativeElement element = null;
		TTNativeWebViewElement webElement = null;
		TTAutomation automation = null;
		Map<String,Object> response = new HashMap<String,Object>();
		
		TTAutomationHud.search(locator);

		try 
		{
			switch (actionName)
			{
				case SET_MAP_REGION:
				case TAP:
				case DOUBLE_TAP:
				case LONG_PRESS:
				case PINCH:
				case SWIPE:
				case MULTI_TOUCH:
				case PAN:
				case TAPPAN:
				case ROTATE:
				case TTW_WEB_PAN:
					
					// The test uses the raw name, not the remapped enum: a browser-session "pan"
					// targets the selected web view and waits for the located web element, while
					// every other gesture targets a native element, or the root element when the
					// locator is empty.
					if(name.equalsIgnoreCase("pan") && TouchTestDriver.getInstance().isTouchTestWeb())
					{
						webElement = getSelectedWebView(true);
						waitForWebView(webElement, getWaitInterval());
						if(locator != null && locator.length() > 0)
						{
							implicitWaitForWebElement(locator, webElement);
						}
					}
					else
					{
						if (locator == null || locator.equals(""))
						{
							element = TTNativeElement.rootElement();
						} else 
						{
							element = findElementWithWait(locator, getWaitInterval(), true);
						}
					}
					
					break;
				// Device-level actions need no element, only a TTAutomation instance; element and
				// webElement stay null.
				case BACK:
				case FORWARD:
				case REFRESH:
				case KEY_PRESS:
				case CAPS_LOCK_ON:
				case SHAKE:
				case SET_ORIENTATION:
				case SET_PORTRAIT:
				case SET_PORTRAIT_UPSIDEDOWN:
				case SET_LANDSCAPE_LEFT:
				case SET_LANDSCAPE_RIGHT:
				case RESET_APP_STATE:
				case MENU:
				case DISMISS:
				case SELECT_ITEM:
				case HYBRID_WEB_KEYBOARD_TAB:
				case HYBRID_WEB_KEYBOARD_RETURN:
				case TTW_WEB_SET_ORIENTATION:

					automation = new TTAutomation();
					break;
					
				case PINCH_OPEN:
				case PINCH_CLOSED:
				case TYPE:
				case SCROLL:
				case SCROLL_TO_VISIBLE:
				case PAN_TO:
				case PRECISION_ROTATE:
				case ROTATE_LEFT:
				case ROTATE_RIGHT:
				case SELECT_SEGMENT:
				case SELECT_PAGE:
				case SET_SWITCH:
				case SET_SLIDER:
				case SET_STEPPER:
					
					// These actions need a visible element, so the lookup polls until it finds one
					// or the wait timeout runs out.
					element = findElementWithWait(locator, getWaitInterval(), true);
					
					// If the keyboard belongs to another view, hide it before
					// acting on this element.
					TouchTestDriver touchTest = TouchTestDriver.getInstance();
					if(element != null)
					{
						// If the soft keyboard is owned by another view, it is toggled using the
						// owner's window token and ownership is cleared, so that a later action
						// does not repeat the toggle.
						if(touchTest.getKeyboardOwner()!=null)
						{
							if(element.getView() != touchTest.getKeyboardOwner())
							{
								InputMethodManager imm = (InputMethodManager)TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(
									      Context.INPUT_METHOD_SERVICE);
								                 imm.toggleSoftInputFromWindow(touchTest.getKeyboardOwner().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0); 
								                 touchTest.setKeyboardOwner(null);
							}
						}
					}
					
					break;
					
				case KEYBOARD_RETURN:
					
					// KEYBOARD_RETURN can run without a target: with an empty locator, element
					// stays null and keyboardReturn receives null.
					if (locator != null && !locator.equals(""))
					{
						element = findElementWithWait(locator, getWaitInterval(), true);
					}
					automation = new TTAutomation();
					break;
					
				case HYBRID_WEB_CLICK:
				case HYBRID_WEB_TYPE:
				case HYBRID_WEB_TOUCH_UP:
				case HYBRID_WEB_SELECT_FRAME:
				case HYBRID_WEB_TYPE_PASSWORD:
				case HYBRID_WEB_DOUBLE_CLICK:
				case HYBRID_WEB_DRAG_AND_DROP:
				case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
				case HYBRID_WEB_RUN_SCRIPT:
				case HYBRID_WEB_SCROLL:
				case HYBRID_WEB_PAN:
					
				case TTW_WEB_CLICK:
				case TTW_WEB_DOUBLE_CLICK:
				case TTW_WEB_TOUCH_UP:
				case TTW_WEB_TYPE:
				case TTW_WEB_TYPE_PASSWORD:
				case TTW_WEB_SELECT_FRAME:
				case TTW_WEB_DRAG_AND_DROP:
				case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
				case TTW_WEB_SCROLL:

					// Web actions first wait for the selected visible web view to be ready, then,
					// if a locator is given, wait until the web element is present and ready for
					// action.
					webElement = getSelectedWebView(true);
					waitForWebView(webElement, getWaitInterval());
					// If locator is not valid then the WebView is the only element,
		            // use that as the default
		            if (locator != null && locator.length() > 0)
		            {
		                // Wait for element
		                implicitWaitForWebElement(locator, webElement);
		            }
		            
					break;
				case HYBRID_WEB_SELECT:
					
					// Waits 500 ms, then reuses the previously selected web view if a popup is
					// showing; otherwise it resolves the web view the same way as the other web
					// actions.
					Thread.sleep(500);
					if (_lastSelectedWebView != null && TTActivityManager.getInstance().getCurrentActivity().getPopup() != null)
					{
						webElement = _lastSelectedWebView;
					}
					else
					{
						webElement = getSelectedWebView(true);
			            waitForWebView(webElement, getWaitInterval());
		                // If locator is not valid then the WebView is the only element,
				            // use that as the default
						 if (locator != null && locator.length() > 0)
				            {
							 // Wait for element
				                implicitWaitForWebElement(locator, webElement);
				            }
						
					}
					break;
				default:
					break;
			}
			
			// The HUD shows the action name only after the target has been resolved.
			TTAutomationHud.action(name);
			TTLog.log("Action: "+actionName+"[locator="+locator+"param2="+param2+", param3="+param3+", param4="+param4+"]");

			switch (actionName)
			{
				case SET_MAP_REGION:
					element.setMapRegion(param2, param3);
					break;
				case SCROLL:
					element.scroll(param2);
					break;
				case SCROLL_TO_VISIBLE:
					element.scrollToVisible(param2,param3);
					break;
				case TAP:
					// A param2 such as "[2]" or "[1,2]" is a multi-touch spec and goes to
					// multitouch whole; null, "[1]" or any value that does not start with "["
					// gives a single tap, with options parsed from the param3 JSON or an empty
					// map. DOUBLE_TAP and LONG_PRESS below take exactly the same route to
					// tapWithOptions.
					if (param2!=null && param2.startsWith("[") && !param2.equals("[1]")) {
						element.multitouch(param2);
				    } else {
				    	Map<String, Integer> options = null;
				    	if (param3 != null && !param3.isEmpty())
				        {
				    		JsonConverter gson = new JsonConverter();
	                        options = gson.fromJson(param3, Map.class);
				        }
				        else
			            {
			                options = new HashMap<String,Integer>();
			            }
	                    element.tapWithOptions(options);
				    }
					break;
				case DOUBLE_TAP:
					if (param2!=null && param2.startsWith("[") && !param2.equals("[1]")) {
						element.multitouch(param2);
				    } else {
				    	Map<String, Integer> options = null;
				    	if (param3 != null && !param3.isEmpty())
				        {
				    		JsonConverter gson = new JsonConverter();
	                        options = gson.fromJson(param3, Map.class);
				        }
				        else
			            {
			                options = new HashMap<String,Integer>();
			            }
	                    element.tapWithOptions(options);
				    }
					break;
				case LONG_PRESS:
					if (param2!=null && param2.startsWith("[") && !param2.equals("[1]")) {
						element.multitouch(param2);
				    } else {
				    	Map<String, Integer> options = null;
				    	if (param3 != null && !param3.isEmpty())
				        {
				    		JsonConverter gson = new JsonConverter();
	                        options = gson.fromJson(param3, Map.class);
				        }
				        else
			            {
			                options = new HashMap<String,Integer>();
			            }
	                    element.tapWithOptions(options);
				    }
					break;
				case MULTI_TOUCH:
				case TAPPAN:
					// For these two actions param2 is always handed to multitouch as is, with no
					// single-touch fallback.
					element.multitouch(param2);
					break;
				case PAN:
				case PRECISION_PAN:
				case TTW_WEB_PAN:
					
					// A browser-session "pan" pans inside the web view by locator. Otherwise a
					// param3 that starts with "[" is a multi-touch spec, and anything else is a
					// plain pan with param2 and param3.
					if(name.equalsIgnoreCase("pan") && TouchTestDriver.getInstance().isTouchTestWeb())
					{
						// Pan in a hybrid web app
						webElement.webPan(locator, param2, param3);

					}
					else{
						if(param3 != null && param3.startsWith("["))
						{
							element.multitouch(param3);
						}else{
							element.pan(param2, param3);
						}
					}
					break;
					
				case PAN_TO:
					// param3 ABSOLUTE turns the given point into an offset from the view's center
					String newPanLocator = param2;
					// With ABSOLUTE, param2 is a point in the view's drawing-rect coordinates, and
					// it is turned into an offset from that rect's center. For example, a 200x100
					// rect at 0,0 has center (100,50); "150.7,20" truncates to (150,20) and
					// becomes "50,-30". param3 must not be null here.
					if (param3.equalsIgnoreCase("ABSOLUTE") ) {
						Rect rect = new Rect();
						View centerPoint = element.getView();
						centerPoint.getDrawingRect(rect);
						String[] pointGiven = param2.split(",");
						Point pointP = new Point((int)Float.parseFloat(pointGiven[0]), (int)Float.parseFloat(pointGiven[1]));
						newPanLocator = (pointP.x - rect.centerX()) + "," + (pointP.y - rect.centerY());
					} 
				
					element.pan(newPanLocator);
					break;
					
				case ROTATE:
				case PRECISION_ROTATE:
					// param2 must parse as a float; a NumberFormatException is caught below and
					// recorded as the action error.
					if (param3 != null && !param3.isEmpty())
					{
						element.rotate(Float.parseFloat(param2), param3);
					} else
					{
						element.rotate(Float.parseFloat(param2));
					}
					break;
				case ROTATE_LEFT:
					// The sign is forced from the action, not from the input: "45" and "-45" both
					// rotate by +45 for ROTATE_LEFT and by -45 for ROTATE_RIGHT.
					element.rotate(Math.abs(Float.parseFloat(param2)));
					break;
				case ROTATE_RIGHT:
					element.rotate(-1*Math.abs(Float.parseFloat(param2)));
					break;
				case TYPE:
					element.type(param2);
					break;
				case PINCH_OPEN:
				case PINCH_CLOSED:
					element.pinch(param2);
					break;
				case PINCH:
				case PRECISION_PINCH:
					if (param3 != null && !param3.isEmpty())
					{
						element.pinch(param2, param3);
					} else
					{
						element.pinch(param2);
					}
					break;
				// Nothing is performed: success only means the first switch found the element and
				// it was visible.
				case SELECT_SEGMENT:
				case SELECT_PAGE:
					break;
				case SET_SWITCH:
					element.setSwitch(param2);
					break;
				case SET_SLIDER:
					element.setSlider(param2);
					break;
				case SET_STEPPER:
					element.setStepper(param2);
					break;
				case SWIPE:
					
					// A non-empty param2 wins. Otherwise swipeLocation from the param3 JSON is
					// used, passed along with the empty or null param2. If both are empty, nothing
					// happens and no error is recorded.
					if (param2 != null && !param2.isEmpty()){
						element.swipe(param2);
					}
					else if (param3 != null && !param3.isEmpty()){
						JsonConverter gson3 = new JsonConverter();
						element.swipe(param2, gson3.fromJson(param3, SwipeParams.class).getSwipeLocation());
					}
					break;
				case DISMISS:
					automation.dismiss();
					break;
				case CAPS_LOCK_ON:
					automation.capsLockOn();
					break;
				case KEY_PRESS:
					// A non-empty locator is sent as a key press by itself. Otherwise only
					// "Return-Key" and "Tab-Key" in param2 do anything, and element is null here
					// because the first switch only created a TTAutomation for KEY_PRESS.
					if(locator != null && !locator.isEmpty())
					{
						TTAutomation.keyPress(locator);
						break;
					}
					
					if (param2.equals("Return-Key"))
					{
						automation.keyboardReturn(element, param2);
						break;
					} else if (param2.equals("Tab-Key"))
					{
						automation.keyboardTab(element, param2);
						break;
					}
					break;
				case HYBRID_WEB_KEYBOARD_TAB:
					automation.keyboardTab(element, param2);
					break;
				case KEYBOARD_RETURN:
				case HYBRID_WEB_KEYBOARD_RETURN:
					automation.keyboardReturn(element, param2);
					break;
				case MENU:
					automation.menu();
					break;
				case SHAKE:
					automation.shake();
					break;
				case SET_ORIENTATION:
				case TTW_WEB_SET_ORIENTATION:
					// The orientation name comes from the locator, not from param2.
					automation.setOrientation(locator);
					break;
				case SET_PORTRAIT:
					automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case SET_PORTRAIT_UPSIDEDOWN:
					automation.setOrientation(9);
					break;
				case SET_LANDSCAPE_LEFT:
					automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case SET_LANDSCAPE_RIGHT:
					automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case RESET_APP_STATE:
					TTAutomation.resetAppState();
					break;
				case FORWARD:
					// In a browser session, forward, back and refresh act on the selected web view
					// through the UI thread, since WebView methods must be called on that thread.
					// Outside a browser session FORWARD and REFRESH do nothing, and BACK uses the
					// device back action.
					if(TouchTestDriver.getInstance().isTouchTestWeb()){
						final TTNativeWebViewElement webView = getSelectedWebView(true);
						TouchTestHelper.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								webView.webForward();
							}
						});
					}
					break;
				case BACK:
					if(TouchTestDriver.getInstance().isTouchTestWeb())
					{
						final TTNativeWebViewElement webView = getSelectedWebView(true);
							TouchTestHelper.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									webView.webBack();
								}
							});
					}
					else
					{
						automation.back();
					}
					break;
				case REFRESH:
					if(TouchTestDriver.getInstance().isTouchTestWeb()){
						final TTNativeWebViewElement webView = getSelectedWebView(true);
						TouchTestHelper.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								webView.webRefresh();
							}
						});
					}
					break;
					
				case SELECT_ITEM:
					automation.selectItem(locator);
					break;
				// NO_OP matches the default case of the first switch, so it resolves no target and
				// performs nothing.
				case NO_OP: 
					break;
					
				case HYBRID_WEB_CLICK:
					// Same options parsing as the native tap cases; after the hybrid click the
					// thread also sleeps 500 ms, which the TTW click below does not do.
					Map<String, Integer> webClickOptions = null;
			    	if (param3 != null && !param3.isEmpty())
			        {
			    		JsonConverter gson = new JsonConverter();
			    		webClickOptions = gson.fromJson(param3, Map.class);
			        }
			        else
		            {
			        	webClickOptions = new HashMap<String,Integer>();
		            }
					webElement.webClick(locator, webClickOptions);
					Thread.sleep(500);
					break;
				case TTW_WEB_CLICK:
				{
					Map<String, Integer> clickOptions = null;
					if (param3 != null && !param3.isEmpty())
					{
						JsonConverter gson = new JsonConverter();
						clickOptions = gson.fromJson(param3, Map.class);
					}
					else
					{
						clickOptions = new HashMap<String,Integer>();
					}
					webElement.webClick(locator, clickOptions);
					break;
				}
				case HYBRID_WEB_TYPE:
					
				case TTW_WEB_TYPE:
					webElement.webType(locator, param2);
					break;
				case HYBRID_WEB_TYPE_PASSWORD:
					
				case TTW_WEB_TYPE_PASSWORD:
					webElement.webTypePassword(locator, param2);
					break;
					
				case HYBRID_WEB_OPEN:
					
				case TTW_WEB_OPEN:
					// The web view is looked up here because the first switch has no case for the
					// open actions; an empty locator opens nothing and is not an error.
					TTNativeWebViewElement webView = getSelectedWebView(true);
					if(webView != null && locator!=null && locator.length()>0)
					{
						webView.webOpen(locator);
					}
					break;
				case HYBRID_WEB_TOUCH_UP:
					
				case TTW_WEB_TOUCH_UP:
					webElement.webTouchUp(locator);
					break;
				case HYBRID_WEB_SELECT_FRAME:
					
				case TTW_WEB_SELECT_FRAME:
					webElement.webSelectFrame(locator);
					break;
				case HYBRID_WEB_DOUBLE_CLICK:
					
				case TTW_WEB_DOUBLE_CLICK:
					webElement.webDoubleClick(locator);
					break;
				case HYBRID_WEB_DRAG_AND_DROP:
				case TTW_WEB_DRAG_AND_DROP:
					webElement.webDragAndDrop(locator, param2);
					break;
				case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
				case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
					webElement.webDragAndDropToObject(locator, param2);
					break;
				case HYBRID_WEB_RUN_SCRIPT:
					webElement.webRunScript(locator);
					break;
				case HYBRID_WEB_SCROLL:
				case TTW_WEB_SCROLL:
					webElement.webScroll(locator, param2, param3);
					break;
				case HYBRID_WEB_PAN:
					webElement.webPan(locator, param2, param3);
					break;
				case HYBRID_WEB_SELECT:
					
				case TTW_WEB_SELECT:
					webElement.webSelect(locator, param2);
					break;
					
				// An action with no case here throws CommandNotRecognized, which the catch below
				// records like any other failure.
				default:
					TTLog.log("Unsupported action "+name);
					throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized",name);
			}
			
		} catch (Exception e)
		{
			// Every exception is logged, shown on the HUD and stored under "error" in the
			// response; it counts as fatal unless failureAction is "record-only".
			TTLog.logInfo("Failed to perform driver action." , e);
			
			TTAutomationHud.error(e.getMessage());
			recordError(response, e.getMessage(), failureAction, totalErrors, fatalErrors);
		}
		return response;
	}
	
	/**
	 * Polls until the web element is both present and ready for action, and returns true only in
	 * that case; otherwise it throws ElementNotFound or AutomationWebElementNotReady, depending on
	 * which condition was still failing at timeout. With a 10000 ms timeout and a 500 ms interval
	 * that is about 20 checks. An interrupted sleep just restarts the loop at once.
	 */
	private boolean implicitWaitForWebElement(String xPath, TTNativeWebViewElement wheel) throws Exception
	{
		TTLog.log("implicitWaitForWebElement <start>");
		long start = System.currentTimeMillis();
		do
		{
			if(!wheel.isElementPresent(xPath))
			{
				// Check if the implicit wait has not timed out
				if(System.currentTimeMillis() - start >= getWaitTimeout())
				{
					throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", xPath);
				}
				TTLog.log("implicitWaitForWebElement not present ("+xPath+"), waiting........");
				try
				{
					Thread.sleep(getWaitInterval());
				} catch (InterruptedException e1)
				{
					TTLog.logInfo("Interrupted while implicitWaitForWebElement ("+xPath+")");
					continue;
				}
			}
			else
			{
				if(!wheel.isElementReadyForAction(xPath))
				{
					 // Check if the implicit wait has not timed out
					if(System.currentTimeMillis() - start < getWaitTimeout())
					{
						TTLog.log("implicitWaitForWebElement not ready ("+xPath+"), waiting........");
						try
						{
							Thread.sleep(getWaitInterval());
						} catch (InterruptedException e1)
						{
							TTLog.logInfo("Interrupted while implicitWaitForWebElement ("+xPath+")");
							continue;
						}
						continue;
					}

					 throw new TouchTestDriverException("TouchTestDriverException.AutomationWebElementNotReady", xPath);
				}
				else
				{
					TTLog.log("implicitWaitForWebElement READY! ("+xPath+")");
					return true;
				}
			}
			
		} while (true);
	}
	
	/**
	 * Returns one result map per wait, in input order. Each wait map needs Boolean "disabled" and
	 * "negate" entries, because a missing one fails on unboxing and the exception leaves this
	 * method. A disabled wait still adds an empty result map.
	 */
	private Collection<Map<String,Object>> performWaits(Collection<Map<String,Object>> waits, IntHolder totalErrors, IntHolder fatalErrors)
	{
		Collection<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		for(Map<String,Object> wait: waits)
		{
			Map<String,Object> result = new HashMap<String,Object>();
			String name = (String)wait.get("name");
			boolean disabled = (Boolean)wait.get("disabled");
			String failureAction = (String)wait.get("failureAction");
			boolean negate = (Boolean)wait.get("negate");
			Map<String,String> params = (Map<String,String>)wait.get("params");

			if (disabled)
			{
				TTLog.log("Wait \""+name+"\" is disabled; ignoring.");
			} else
			{
				TTLog.log(" MANU Performing Wait [name="+name+", failureAction="+failureAction+", negate="+negate+"]...");
				
				TTAutomationHud.wait(name);

				result.put("name", name);

				if (isTimeWait(wait))
				{
					// arg1 is a delay in milliseconds; a non-numeric value throws
					// NumberFormatException out of performWaits. The recorded time is the
					// requested value, not the measured one, and an interrupt ends the delay
					// early.
					String timeToWait = params.get("arg1");
					try
					{
						Thread.sleep(Long.parseLong(timeToWait));
					} catch (InterruptedException e)
					{
						TTLog.logInfo("Interrupted while performing time delay \""+name+"\"." , e);
					}
					result.put("time", timeToWait);
				}
				else if (isViewChangeWait(wait))
				{
					long startTime = System.currentTimeMillis();
					// Polls the static view-change flag that handleTask cleared before the action
					// and that the listener sets. Elapsed time is rewritten into the result after
					// every sleep, and the wait fails with AutomationWaitTimeExceeded once it
					// exceeds the wait timeout.
					do
					{
						if (TTAutomation.didViewChange())
						{
							break;
						}
						try
						{
							Thread.sleep(getWaitInterval());
						} catch (InterruptedException e)
						{
							TTLog.logInfo("Interrupted while performing wait \""+ name +"\"." , e);
						}
						long timeToWait = System.currentTimeMillis() - startTime;
						result.put("time", String.valueOf(timeToWait));
						if(timeToWait > getWaitTimeout())
						{
							TTLog.log("An activity onCreate was not received; timeout exceeded.");
							recordError(result, "AutomationWaitTimeExceeded", failureAction, totalErrors, fatalErrors);
							break;
						}
					} while (true);
				}
				else if (isWebPageLoadWait(wait))
				{	
					long startTime = System.currentTimeMillis();
					// Same polling as the view-change wait, but on the web-page-load flag that
					// handleTask also clears before the action.
					do
					{
						if (TTAutomation.didWebPageLoad())
						{
							break;
						}
						try
						{
							Thread.sleep(getWaitInterval());
						} catch (InterruptedException e)
						{
							TTLog.logInfo("Interrupted while performing wait \""+ name +"\"." , e);
						}
						long timeToWait = System.currentTimeMillis() - startTime;
						result.put("time", String.valueOf(timeToWait));
						if(timeToWait > getWaitTimeout())
						{
							TTLog.log("An activity onCreate was not received; timeout exceeded.");
							recordError(result, "AutomationWaitTimeExceeded", failureAction, totalErrors, fatalErrors);
							break;
						}
					} while (true);
				}
				else if (isIgnoredWait(wait))
				{
					// Nothing performed, nothing recorded; we are done.
				}

				else
				{
					TTWaitComparison comparison = null;

					// The expected value comes from the highest-numbered argument, "arg" followed
					// by params.size(). For example, {arg1: locator, arg2: "Hello"} has size 2, so
					// the wait compares against arg2 "Hello". Known boolean operations, and waits
					// whose last argument is empty, expect "true" instead.
					if (isKnownBooleanOperation(wait))
					{
						TTLog.log("Wait \""+name+"\" is a known boolean operation.");
						comparison = TTWaitComparison.comparisonWithExactValue("true");

					} else if (params.get("arg" + params.size()) != null && !params.get("arg" + params.size()).isEmpty())
					{
						String specification = params.get("arg" + params.size());
						TTLog.log("Wait \""+name+"\" comparing to \""+specification+"\"");
						comparison = TTWaitComparison.comparisonWithSpecification(specification);

					} else
					{
						// No value specification; the expected value is "true" and negate applies to the match below.
						TTLog.log("Wait \""+name+"\" has no comparison value; treating as a boolean operation.");
						comparison = TTWaitComparison.comparisonWithExactValue("true");
					}

					// The start time goes into the static field, and elapsed time for this wait is
					// measured against it.
					lastAliveTimeForGesture = System.currentTimeMillis();
					do
					{
						String value;
						try
						{
							// ElementNotFound is turned into a null value, so a negated wait for
							// an element to disappear can be satisfied and a wait for it to appear
							// keeps polling. Any other exception records an error and ends this
							// wait at once.
							value = getOutputValue(wait);
						} catch (Exception e)
						{
							
							if(e instanceof TouchTestDriverException)
							{
								if(((TouchTestDriverException)e).getMessageID().equals("TouchTestDriverException.ElementNotFound"))
								{
									value = null;
								}else{
									TTLog.logInfo("Unexpected exception during wait." , e);
									recordError(result, e.getMessage(), failureAction, totalErrors, fatalErrors);
									break;
								}
							}else{
								TTLog.logInfo("Unexpected exception during wait." , e);
								recordError(result, e.getMessage(), failureAction, totalErrors, fatalErrors);
								break;
							}
						}
						long totalTimeTaken = System.currentTimeMillis() - lastAliveTimeForGesture;

						result.put("time", Long.toString(totalTimeTaken));

						// With negate false the value must match the comparison; with negate true
						// any value that fails the comparison satisfies the wait.
						if((!negate && comparison.matchesValue(value)) || (negate && !comparison.matchesValue(value)))
						{
							TTLog.log("Wait \""+name+"\" has been satisfied.");
							break;
						}
						else if(totalTimeTaken > getWaitTimeout())
						{
							TTLog.log("Actual value \""+value+"\" does not match expected value \""+comparison.getExpectedValue()+"\" for wait \""+name+"\"; timeout exceeded.");
							recordError(result, "AutomationWaitTimeExceeded", failureAction, totalErrors, fatalErrors);
							recordErrorDetail(result, "expectedValue", comparison.getExpectedValue());
							recordErrorDetail(result, "observedValue", value);
							break;
						}
						TTLog.log("Actual value \""+value+"\" does not match expected value \""+comparison.getExpectedValue()+"\"  for wait \""+name+"\"; will re-try.");
						try{
							Thread.sleep(getWaitInterval());
						} catch (InterruptedException e)
						{
							TTLog.logInfo("Interrupted while performing wait \""+ name +"\"." , e);
						}
					} while (true);
				}
			}
			results.add(result);
		}
		
		return results;
	}
	
	/**
	 * Shared by outputs, validations and property sets. Entries marked errorOnly are skipped, with
	 * no result entry at all, until at least one error has been counted. errorOnly must be
	 * present, since a null Boolean fails on unboxing.
	 */
	private Collection<Map<String,Object>> evaluateOutputs(Collection<Map<String,Object>> outputs, IntHolder totalErrors, IntHolder fatalErrors)
	{
		Collection<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		for(Map<String,Object> output: outputs)
		{
			String name = (String)output.get("name");
			Boolean errorOnly = (Boolean)output.get("errorOnly");
			String command = (String)output.get("command");
			
			if (errorOnly && totalErrors.value <= 0)
			{
				TTLog.log("Skipping error-only output \""+name+"\" since no errors have occurred.");
				continue;
			}
			
			TTAutomationHud.output(name);
			
			Map<String,Object> result = new HashMap<String,Object>();

			try
			{
				String outputValue = getOutputValue(output);
				// A null value, for example from a web eval that returns null, leaves the "value"
				// key out of the result instead of storing null.
				if(outputValue != null)
				{
					result.put("value", outputValue);
				}
			} catch (Exception e)
			{
				TTLog.logInfo("Output failed." , e);
				// Errors here are always "record-only", so output failures raise totalErrors but
				// never fatalErrors. A null exception message is replaced by the exception's class
				// name.
				String exceptionMessage = (e.getMessage() == null) ? e.getClass().getName() : e.getMessage();
				recordError(result, exceptionMessage, "record-only", totalErrors, fatalErrors);
			}
			result.put("name", name);
			result.put("command", command);

			results.add(result);
		}
		
		return results;
	}
	
	/**
	 * Maps the command name to an enum, remaps it for browser sessions, resolves the target in the
	 * first switch and computes the string in the second. A command that no case returns for ends
	 * in CommandNotRecognized.
	 */
	private String getOutputValue(Map<String,Object> output) throws Exception {
		
		String commandString = (String)output.get("command");
		Map<String,String> params = (Map<String,String>)output.get("params");
		
		TTAppActionOutput command = TTAppActionOutput.getAppActionOutputFromString(commandString);

		// On TouchTest Web, map the native outputs to their web equivalents.
		if(TouchTestDriver.getInstance().isTouchTestWeb())
		{
			switch(command)
			{ 	
				case ELEMENT_TEXT:
					command = TTAppActionOutput.TTW_ELEMENT_TEXT;
					break;
				case CAPTURE_SCREENSHOT:
					command = TTAppActionOutput.HYBRID_WEB_CAPTURE_SCREENSHOT;
					break;
				case IS_ELEMENT_PRESENT:
					command = TTAppActionOutput.TTW_IS_ELEMENT_PRESENT;
					break;
				case IS_ELEMENT_VISIBLE:
					command = TTAppActionOutput.TTW_IS_ELEMENT_VISIBLE;
					break;
				default:
					TTLog.log("Unexpected output action: "+command);
					break;
			}
		}
		
		// arg1 is the locator for most commands, but APP_INTERNAL_VALUE reads the raw arg1 as a
		// method name.
		String locator = LocatorParser.parse(params.get("arg1")).getLocator();
		
		TTNativeElement element = null;
		List<TTNativeElement> collection = null;
		TTNativeWebViewElement wheel = null;

		// Outputs use findElement and findAllElements directly, with no implicit wait or
		// visibility check, so a missing element fails at once; retries come only from the wait
		// loop in performWaits.
		switch (command)
		{
		case ALL_ELEMENT_TEXT:
		case ALL_ELEMENT_PROPERTY_VALUE:
			collection = findAllElements(locator);
			break;
		
		case ELEMENT_TEXT:
		case ELEMENT_INNERTEXT:
		case ELEMENT_TEXT_LENGTH:
		case ELEMENT_VALUE:
		case ELEMENT_NAME:
		case ELEMENT_LABEL:
		case ELEMENT_PROPERTY_VALUE:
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
			
			element = findElement(locator);
			break;
		
		case VIEW_HIERARCHY:
			// The view hierarchy can be taken from the root; a locator only narrows it to a
			// subtree.
			if (locator != null  && !locator.isEmpty())
			{
				element = findElement(locator);
			}
			break;
			
		// Answers directly without the second switch: "true" if anything matches, "false" on
		// ElementNotFound, and any other driver error is rethrown.
		case IS_ELEMENT_PRESENT:

			// findElement() throws when nothing matches.
			try{
				findElement(locator);
				return "true";
			}
			catch (TouchTestDriverException e) {
				if (e.getMessageID().equals("TouchTestDriverException.ElementNotFound")){
					return "false";
				}
				else {
					throw e;
				}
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
		case HYBRID_WEB_IS_ELEMENT_VISIBLE:
		case HYBRID_WEB_LOCATION:
		case HYBRID_WEB_PROMPT:
		case HYBRID_WEB_TITLE:
		case HYBRID_WEB_XPATH_COUNT:
		case HYBRID_WEB_CAPTURE_SCREENSHOT:	

		case TTW_ALERT:						
		case TTW_ATTRIBUTE_VALUE:
		case TTW_BODY_TEXT:
		case TTW_CONFIRMATION:
		case TTW_ELEMENT_TEXT:
		case TTW_EVAL:
		case TTW_ELEMENT_INNERHTML:
		case TTW_HTML_SOURCE:
		case TTW_INPUT_VALUE:
		case TTW_IS_ELEMENT_PRESENT:
		case TTW_IS_ELEMENT_VISIBLE:			
		case TTW_LOCATION:
		case TTW_PROMPT:
		case TTW_TITLE:
		case TTW_XPATH_COUNT:
			// Web outputs accept a hidden web view (mustBeVisible false), but still wait until it
			// is ready.
			wheel = getSelectedWebView(false);
			waitForWebView(wheel, getWaitInterval());
		
			break;
		default:
			break;
		}

        switch (command)
        {
		case APP_INTERNAL_VALUE:
			// arg1 is the API method name and arg2 an optional JSON object of extra parameters; an
			// empty arg2 gives an empty map.
			String method = (String)params.get("arg1");
			String arg2 = (String)params.get("arg2");

			Map<String, Object> additionalParams = null;
			if (arg2 != null && !arg2.isEmpty())
	        {
				JsonConverter gson = new JsonConverter();
                additionalParams = gson.fromJson(arg2, Map.class);
	        }
	        else
            {
                additionalParams = new HashMap<String,Object>();
            }

			TouchTestDriver instance = TouchTestDriver.getInstance();
			TouchTestApi touchTestApi = instance.getTouchTestApi();
			
			// The holder starts as the empty string, which is also the result when no TouchTestApi
			// is registered. Otherwise the result is whatever runAPI stored in it by the time
			// runOnUiThread returns, and it must be a String for the cast below.
			final Map<String, Object> resultHolder = new HashMap<String, Object>();
			resultHolder.put("result", "");
			
			if(touchTestApi != null)
			{
				final TouchTestApi finalTouchTestApi = touchTestApi;
				final String finalMethod = method;
				final Map<String, Object> finalAdditionalParams = additionalParams;
				
				TouchTestHelper.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						resultHolder.put("result", finalTouchTestApi.runAPI(finalMethod, finalAdditionalParams));
					}
				});
			}

			return (String)resultHolder.get("result");

        case DEVICE_ORIENTATION:
        	return new TTAutomation().getOrientation();
        case INTERFACE_ORIENTATION:
        	return new TTAutomation().getInterfaceOrientation();
        	
        // These checks match substrings: an orientation name such as
        // "UIDeviceOrientationPortraitUpsideDown" also counts as portrait.
        case IS_DEVICE_PORTRAIT:
        	return String.valueOf(new TTAutomation().getOrientation().contains("UIDeviceOrientationPortrait"));
        case IS_DEVICE_LANDSCAPE:
        	return String.valueOf(new TTAutomation().getOrientation().contains("UIDeviceOrientationLandscape"));
        case IS_INTERFACE_PORTRAIT:
        	return String.valueOf(new TTAutomation().getInterfaceOrientation().contains("UIInterfaceOrientationPortrait"));
        case IS_INTERFACE_LANDSCAPE: 
        	return String.valueOf(new TTAutomation().getInterfaceOrientation().contains("UIInterfaceOrientationLandscape"));
        	
		case IS_GESTURE_COMPLETE:
			return String.valueOf(TTAppActionStatus.isAppActionComplete());
			
		// XML_HIERARCHY has no case in the first switch, so element is null here and the hierarchy
		// is built from the root; arg2 is the comma-separated filter.
		case XML_HIERARCHY:
			return buildXmlHierarchy((String)params.get("arg2"), element);

		case LOG_ELEMENT:
			return element.logElement();

		// Joins the texts with commas after replacing commas inside each text. For example, texts
		// "a,b" and "c" give "aCSV_COMMAb,c". The collection is never empty here, because
		// findAllElements throws when nothing matches.
		case ALL_ELEMENT_TEXT:
			String returnVal = "";
			if(!collection.isEmpty())
			{
				boolean firstRun = true;
				
				for(TTNativeElement element2 : collection)
				{
					if(firstRun)
					{
						returnVal = escapeCsvComma(element2.getText());
						firstRun = false;
					} else
					{
						returnVal += "," + escapeCsvComma(element2.getText());
					}
				}
			}
			return returnVal;
			
		// arg2 names the bean property read from each element; each value must be a String or
		// null, otherwise the cast throws ClassCastException.
		case ALL_ELEMENT_PROPERTY_VALUE:
			returnVal = "";
			String attribute = params.get("arg2");
			if(!collection.isEmpty())
			{
				boolean firstRun = true;
				
				for(TTNativeElement nativeElement: collection)
				{
					if(firstRun)
					{
						returnVal = escapeCsvComma((String) BeanUtils.getPropertyValue(nativeElement, attribute));
						firstRun = false;
					} else
					{
						returnVal += "," + escapeCsvComma((String) BeanUtils.getPropertyValue(nativeElement, attribute));
					}
				}
			}
			return returnVal;
			
		case ELEMENT_TEXT:
			return element.getText();
			
		case ELEMENT_INNERTEXT:
			return element.getInnerText();
			
		case ELEMENT_TEXT_LENGTH:
			String elementText = element.getText();
			// A null text counts as length 0 rather than failing.
			return Integer.toString(elementText == null ? 0 : elementText.length());
			
		case CAPTURE_SCREENSHOT:
			
			TouchTestApi api = TouchTestDriver.getInstance().getTouchTestApi();
			
			// A plain locator captures one element's view, and the visible indicator is turned off
			// before the capture and back on after it: the last argument to
			// hideVisibleIndicatorForDurationWithTouch is false before and true after. A null or
			// empty locator falls through to the full-screen capture at the end.
			if(locator != null  && !locator.isEmpty() && !locator.startsWith("frame="))
			{
				// Element level screenshot
				final View view = findElement(locator).getView();
				
				final TouchTestApi finalTouchTestApi = api;
				
				if(finalTouchTestApi != null)
				{
					TouchTestHelper.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							finalTouchTestApi.hideVisibleIndicatorForDurationWithTouch(-1, false, false);
						}
					});
				}
				String screenshot = TTScreenShot.screenshot(view);
				
				if(finalTouchTestApi != null)
				{
					TouchTestHelper.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							finalTouchTestApi.hideVisibleIndicatorForDurationWithTouch(-1, false, true);
						}
					});
				}
				return screenshot;
				
			}
			// The frame form is reduced to four comma-separated integers: "frame={0,0},{100,50}"
			// becomes "0,0,100,50". A count other than four, or a non-integer such as "10.5",
			// gives InvalidFrameLocator.
			if(locator != null && locator.startsWith("frame="))
			{
				// frame={X,Y},{W,H}

				final String intsString = locator.replaceAll("frame=", "").replace("{", "").replace("}", ""); // "{35,28},{209,35}"
				final String intStringComp[] = intsString.split(",");
				if(intStringComp.length==4)
				{
					try
					{
						final TouchTestApi finalTouchTestApi = api;
						if(finalTouchTestApi != null)
						{
							TouchTestHelper.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									finalTouchTestApi.hideVisibleIndicatorForDurationWithTouch(-1, false, false);
								}
							});
						}
						String screenshot = TTScreenShot.screenshot(Integer.parseInt(intStringComp[0]), Integer.parseInt(intStringComp[1]), Integer.parseInt(intStringComp[2]), Integer.parseInt(intStringComp[3]));
						if(finalTouchTestApi != null)
						{
							TouchTestHelper.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									finalTouchTestApi.hideVisibleIndicatorForDurationWithTouch(-1, false, true);
								}
							});
						}
						return screenshot;
					} catch(NumberFormatException nfe)
					{
						throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
					}
				}
				throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
			}
			// Full screen screenshot
			return TTScreenShot.screenshot();
			
		case ELEMENT_VALUE:
			return element.getValue();
			
		case ELEMENT_NAME:
			// Resources.getResourceName throws Resources.NotFoundException for an id with no
			// resource entry, such as View.NO_ID; evaluateOutputs records that as the output
			// error.
			int id = element.getID();
			return TTActivityManager.getInstance().getCurrentActivity().getActivity().getResources().getResourceName(id);
			
		// Counts from the root without a lookup in the first switch; an empty locator gives "0".
		case ELEMENT_COUNT:
			int elementCount=0;
			if (locator != null  && !locator.isEmpty())
			{
				elementCount = findElementCount(locator);
			}
			return Integer.toString(elementCount);
			
		case ELEMENT_LABEL:
			return getElementText(element);

		case ELEMENT_PROPERTY_VALUE:

			// Boolean properties become "true" or "false"; any other non-String value fails the
			// cast with ClassCastException.
			Object propertyValue = BeanUtils.getPropertyValue(element, params.get("arg2"));
			if(propertyValue instanceof Boolean)
			{
				return String.valueOf(propertyValue);
			}
			return (String) propertyValue;
			

		case ELEMENT_RECT:
			return element.getRect();

		case ELEMENT_HITPOINT:
			return element.getHitPoint();

		case ELEMENT_ALPHA:
			return Float.toString(element.getAlpha());

		case ELEMENT_BACKGROUND_COLOR:

			return element.getBackgroundColor();

		case ELEMENT_COLOR:

			return element.getColor();

		case ELEMENT_CENTER:
			return element.getCenter();

		case ELEMENT_BOUNDS:

			return element.getBounds();

		// These commands still look up the element in the first switch, so a missing element
		// reports ElementNotFound instead of CommandNotSupported.
		case ELEMENT_CONTENT_MODE:
		case ELEMENT_CONTENT_SCALE_FACTOR:
		case ELEMENT_CONTENT_STRETCH:
            throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", commandString);

		case ELEMENT_FRAME:

			return element.getFrame();

		case ELEMENT_TAG:

			return element.getTag();

		case ELEMENT_CLASSNAME:

			return element.getView().getClass().getName();

		case IS_ELEMENT_EXCLUSIVE_TOUCH:

			return String.valueOf(element.isExclusiveTouch());

		case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:

			return String.valueOf(element.isMultipleTouchEnabled());

		case IS_ELEMENT_OPAQUE:

			return String.valueOf(element.isOpaque());

		case IS_ELEMENT_USER_INTERACTION_ENABLED:

			return String.valueOf(element.isUserInteractionEnabled());

		case IS_ELEMENT_VISIBLE:
			
			return String.valueOf(element.isDisplayed());

		case IS_ELEMENT_ENABLED:
			
			return String.valueOf(element.isEnabled());
			
		case VIEW_HIERARCHY:
			// Falls back to the root element, and returns an empty string only when there is no
			// root either.
			if(element==null)
			{
				element = TTNativeElement.rootElement();
			}
			
			if (element != null) {
				return element.getViewHierarchy();
			}
			return "";
	
		case DEVICE_MODEL:
		case DEVICE_MODEL_SHORT:
			// The manufacturer is prefixed unless the model already starts with it,
			// case-sensitively: "Maker" with "X1" gives "Maker X1", while "Maker" with "Maker X1"
			// stays "Maker X1".
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer))
			{
				return model;
			}
			return manufacturer + " " + model;
			
		case OS_NAME:
			return "Android";
		case OS_VERSION:
			return Build.VERSION.RELEASE;

		case HYBRID_WEB_ALERT:
			return wheel.getAlert();

		case HYBRID_WEB_ATTRIBUTE_VALUE:
		case TTW_ATTRIBUTE_VALUE:
			return wheel.getAttributeValue(locator);

		case HYBRID_WEB_BODY_TEXT:
			return wheel.getBodyText();

		case HYBRID_WEB_CONFIRMATION:
			return wheel.getConfirmation();

		case HYBRID_WEB_ELEMENT_TEXT:
		case TTW_ELEMENT_TEXT:
			return wheel.getElementText(locator);

		case HYBRID_WEB_EVAL:
		case TTW_EVAL:
			// A null eval result stays null, so the output result has no "value" key.
			Object eval = wheel.getEval(locator);
			return eval == null ? null : eval.toString();

		case HYBRID_WEB_ELEMENT_INNERHTML:
			return wheel.getInnerHTML(locator);

		case HYBRID_WEB_HTML_SOURCE:
		case TTW_HTML_SOURCE:
			return wheel.getHtmlSource();

		case HYBRID_WEB_INPUT_VALUE:
		case TTW_INPUT_VALUE:
			return wheel.getInputValue(locator);

		case HYBRID_WEB_IS_ELEMENT_PRESENT:
		case TTW_IS_ELEMENT_PRESENT:
			return String.valueOf(wheel.isElementPresent(locator));

		case HYBRID_WEB_IS_ELEMENT_VISIBLE:
		case TTW_IS_ELEMENT_VISIBLE:
			return String.valueOf(wheel.isElementVisible(locator));

		case HYBRID_WEB_LOCATION:
			return wheel.getLocation();

		case HYBRID_WEB_PROMPT:
			return wheel.getPrompt();

		case HYBRID_WEB_TITLE:
			return wheel.getTitle();

		case HYBRID_WEB_XPATH_COUNT:
			return wheel.getXpathCount(locator);

		case HYBRID_WEB_CAPTURE_SCREENSHOT:
			// Same three forms as CAPTURE_SCREENSHOT, but captured through the web view: a plain
			// locator, a frame={X,Y},{W,H} region, or the whole web view.
			if(locator != null && !locator.isEmpty() && !locator.startsWith("frame="))
			{
				return TTScreenShot.screenshotWebView(wheel.getView(), locator);
			}
			if(locator.startsWith("frame="))
			{
				String webIntsString = locator.replaceAll("frame=", "").replace("{", "").replace("}", "");
				String webIntStringComp[] = webIntsString.split(",");
				if(webIntStringComp.length==4)
				{
					try
					{
						return TTScreenShot.screenshotWebView(wheel.getView(), Integer.parseInt(webIntStringComp[0]), Integer.parseInt(webIntStringComp[1]), Integer.parseInt(webIntStringComp[2]), Integer.parseInt(webIntStringComp[3]));
					} catch(NumberFormatException nfe)
					{
						throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
					}
				}
				throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
			}
			return TTScreenShot.screenshot(wheel.getView());

		default:
			break;
		}
        // Reached by commands that were resolved in the first switch but have no result case, such
        // as unmatched web outputs.
        TTLog.log("Unsupported output "+command);
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized",commandString);
		
	}
	
	/**
	 * The marker keeps the comma-joined lists above unambiguous: "1,000" becomes "1CSV_COMMA000".
	 * Null passes through as null.
	 */
	private String escapeCsvComma(String str) {
		return (str == null) ? null : str.replaceAll(",", "CSV_COMMA");
			
	}
	
	/**
	 * Registered only while handleTask runs the action and its post-action waits; it sets the
	 * static flag that view-change waits poll.
	 */
	private TTViewChangeListener viewChangeListener = new TTViewChangeListener()
	{
		@Override
		public void onViewChange()
		{
			TTAutomation.setViewChange(true);
		}
	};

	/**
	 * Uses the configured wait timeout as the overall limit and waitInterval as the retry delay.
	 */
	public static TTNativeElement findWebViewWithWait(String locator, long waitInterval, boolean mustBeVisible) throws Exception {
		return findWebViewWithWait(locator, getWaitTimeout(), waitInterval, mustBeVisible);
	}

	/**
	 * Collects every match, then returns the first web view that passes the checks. An element is
	 * skipped when it is hidden and a child of the main window, or when it is not accessible;
	 * hidden elements outside the main window are kept. With mustBeVisible false both checks pass.
	 * ElementNotFound and ElementNotVisible are retried until the timeout; other errors are
	 * rethrown at once.
	 */
	public static TTNativeElement findWebViewWithWait(String locator, long timeout,
			long waitInterval, boolean mustBeVisible) throws Exception {
		TTNativeElement element;
		
		long start = System.currentTimeMillis();
		do
		{
			try
			{
				List<TTNativeElement> webViewList = findElements(locator, false);
				Iterator<TTNativeElement> itr = webViewList.iterator();
				while(itr.hasNext())
				{
					element = itr.next();
					// Skip elements that are hidden inside the main window or not accessible
				    boolean visible = true;
					boolean accessible;
					if(mustBeVisible)
					{
						visible = element.getView().isShown();
						accessible = element.isAccessible(locator, mustBeVisible);
					} else 
					{
						accessible = true;
					}
					if(!visible && element.isMainWindowChild() || !accessible)
					{
						continue;
					}
					// A Cordova web view is returned only if it is the last match in the list. So
					// [Cordova, plain] and [plain, Cordova] both return the plain web view,
					// [Cordova] alone returns it, and [Cordova, TextView] returns nothing because
					// the Cordova view is not last.
					if(element instanceof TTNativeWebViewElement)
					{
						// A Cordova WebView is only taken when it is the last match
						if(!TTClassHelper.isCordovaWebView(element.getView())){
						return element;
						}
						else
						{
							if(!itr.hasNext())
							{
								return element;
							}
						}
					} else
					{
						// Skip any elements which are found that are not webviews since we only want the TTNativeWebViewElements.
						continue;
				}
				}
				
				// No match qualified, so this exception sends the search into the retry path
				// below.
				throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
				
			} catch (TouchTestDriverException e)
			{
				// Check if element was not found or not visible
				if (e.getMessageID().equals("TouchTestDriverException.ElementNotFound")	|| 
					e.getMessageID().equals("TouchTestDriverException.ElementNotVisible")	)
				{
					// Element was not found, check if this implicit wait has timed out yet.
					if(System.currentTimeMillis() - start < timeout)
					{
						// Element was not found and implicit wait has not time out yet, continue trying...
						TTLog.log("Locator \""+ locator +"\" did not match any " + ((mustBeVisible)?"visible":"") + " elements; re-trying.");
						Thread.sleep(waitInterval);
					} else
					{
						// Element was not found and the implicit wait has timed out.
						TTLog.log("Locator \""+ locator +"\" did not match any " + ((mustBeVisible)?"visible":"") + " elements; no remaining wait time.");
						throw e;
					}
				} else 
				{
					// Got some other exception
					throw e;
				}
			}
		} while (true);
	}

	/**
	 * Uses the configured wait timeout as the overall limit and waitInterval as the retry delay.
	 */
	public static TTNativeElement findElementWithWait(String locator, long waitInterval, boolean mustBeVisible) throws Exception
	{
		return findElementWithWait(locator, getWaitTimeout(), waitInterval, mustBeVisible);
	}

	/**
	 * Returns the first match only once it passes the same hidden and accessible checks as
	 * findWebViewWithWait. Unlike there, the isShown check runs even when mustBeVisible is false,
	 * which is only forwarded to isAccessible. With a 10000 ms timeout and a 500 ms interval there
	 * are about 21 attempts.
	 */
	public static TTNativeElement findElementWithWait(String locator, long timeout,
			long waitInterval, boolean mustBeVisible) throws Exception {

		TTNativeElement element;
		
		long start = System.currentTimeMillis();

		do
		{
			try
			{
				element =  findElement(locator);
				// Elements that are hidden inside the main window, or not accessible, count as not visible
				boolean visible = element.getView().isShown();
				boolean accessible = element.isAccessible(locator, mustBeVisible);
				
				if(!visible && element.isMainWindowChild() || !accessible)
				{
					throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
				}
				
				return element;
				
			} catch (TouchTestDriverException e)
			{
				// Check if element was not found or not visible
				if (e.getMessageID().equals("TouchTestDriverException.ElementNotFound")	|| 
					e.getMessageID().equals("TouchTestDriverException.ElementNotVisible")	)
				{
					// Element was not found, check if this implicit wait has timed out yet.
					if(System.currentTimeMillis() - start < timeout)
					{
						// Element was not found and implicit wait has not time out yet, continue trying...
						TTLog.log("Locator \""+ locator +"\" did not match any " + ((mustBeVisible)?"visible":"") + " elements; re-trying.");
						Thread.sleep(waitInterval);
					} else
					{
						// Element was not found and the implicit wait has timed out.
						TTLog.log("Locator \""+ locator +"\" did not match any " + ((mustBeVisible)?"visible":"") + " elements; no remaining wait time.");
						throw e;
					}
				} else 
				{
					// Got some other exception
					throw e;
				}
			}
			
		} while (true);
		
	}
	
	/**
	 * Returns once the web view reports ready. A page that is interactive but not ready is
	 * accepted once the interactive timeout has passed, measured from the start of this call, not
	 * from when the page became interactive. For example, with a 5000 ms interactive timeout and a
	 * 20000 ms wait timeout, a page stuck at interactive is accepted at the first check after 5 s.
	 * Otherwise WebViewNotFound is thrown after the wait timeout.
	 */
	public static void waitForWebView(TTNativeWebViewElement element, long interval) throws Exception {
		
		long start = System.currentTimeMillis();
		for (;;) {
	        boolean ready = element.isReady();
	        
	        if(!ready && element.isInteractive())
	        {
	        	long interactive = System.currentTimeMillis();
	        	if(interactive - start > getWaitInteractiveTimeout())
	        	{
					TTLog.log("WebView has been Interactive for " + (String.valueOf(getWaitInteractiveTimeout()/1000)) + " seconds, proceeding even though not completely loaded.");
	        		// Proceed even though the page is only interactive
	        		break;
	        	}
	        }
			
			if (ready) {
		          break;
		        }
			if(System.currentTimeMillis() - start < getWaitTimeout()){
				TTLog.log("WebViewNotReady, waiting........");
				Thread.sleep(interval);
			}
			else{
				throw new TouchTestDriverException("TouchTestDriverException.WebViewNotFound");
			}
	      }
		
	}
	
	/**
	 * All matches from the root; throws ElementNotFound rather than returning an empty list.
	 */
	public static List<TTNativeElement> findAllElements(String locator) throws Exception {
		return findElements(locator, false);
	}
	/**
	 * First match from the root, with no waiting; ElementNotFound propagates from findElements.
	 */
	public static TTNativeElement findElement(String locator) throws Exception {
		List<TTNativeElement> elements = findElements(locator, true);
		return (elements.isEmpty() ? null : elements.get(0));
	}

	public static List<TTNativeElement> findElements(String locator, boolean returnFirst) throws Exception{
		return findElements(locator, returnFirst, TTNativeElement.rootElement());
	}
	/**
	 * Handles XPath locators and criteria locators differently. XPath is evaluated against the
	 * root's XML hierarchy, and each matched node's __internal_xpath_id__ is turned back into
	 * elements with an "xpath=" lookup on the root. With returnFirst only the first node is
	 * mapped. The finally block resets the XPath ids after every XPath lookup, whether it succeeds
	 * or throws.
	 */
	public static List<TTNativeElement> findElements(String locator, boolean returnFirst, TTNativeElement rootElement) throws Exception {
		List<TTNativeElement> elements = new ArrayList<TTNativeElement>();

		if (rootElement != null)
		{
			elements.add(rootElement);
		}

		Locator dlocator = Locator.fromString(locator);
		
		if(dlocator.isXPath())
		{
			try{
				// Evaluate the XPath against the internal XML hierarchy, then map each
				// matched node back to its element through the internal xpath id.
				String viewHierarchy = rootElement.getInternalXmlHierarchy();
				
				XPathFactory factory = XPathFactory.newInstance();
			    NodeList nodes = (NodeList) factory.newXPath().evaluate(locator, new InputSource(new StringReader(
			                viewHierarchy)), XPathConstants.NODESET);
			    List<TTNativeElement> ttnativeelements = new ArrayList <TTNativeElement>();
			    if (nodes != null && nodes.getLength()>0){
			    	int totalRecords;
			    	if (returnFirst){
			    		totalRecords = 1;
			    	}
			    	else{
			    		totalRecords = nodes.getLength();
			    	}
			        for (int i = 0; i < totalRecords; i++) {
			            Node internalIdField = nodes.item(i).getAttributes().getNamedItem("__internal_xpath_id__");
			            List<TTNativeElement> elementsFound = rootElement.findAllElements(Locator.fromString("xpath=" + internalIdField.getNodeValue()));
			            if (!elementsFound.isEmpty()){
			            	ttnativeelements.addAll(elementsFound);
			            }
			        }
			        return ttnativeelements;
			    }
			    throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound",locator);
			}
			finally{
				TouchTestDriver.getInstance().resetXPathIds();
			}
							
		}

		// For criteria locators the search starts from the root alone; empty criteria give
		// InvalidLocator, and no match gives ElementNotFound.
		List<TTNativeElement> foundElements = new ArrayList<TTNativeElement>();
		for (TTNativeElement element : elements)
		{
			if (dlocator.getCriteria().isEmpty())
			{
				TTLog.log("Returning invalid locator error.");
				throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locator);
			}
			if (returnFirst)
			{
				TTNativeElement found = element.findElement(dlocator);
				if (found != null)
				{
					foundElements.add(found);
					return foundElements;
				}
				continue;
			}
			foundElements.addAll(element.findAllElements(dlocator));
		}

		if (foundElements.size() > 0)
		{
			return foundElements;
		}

		throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
	}

	/**
	 * Passes the raw locator string to the root's own count; with no root the count is 0.
	 */
	public static int findElementCount(String locator) throws Exception {
		TTNativeElement element = TTNativeElement.rootElement();
		if(element != null){
			return element.findElementCount(locator);
		}
		return 0;
	}
	
	/**
	 * The filter is split on commas with any surrounding whitespace, so "a, b ,c" gives [a, b, c];
	 * a null or blank filter gives an empty list. With no element, the root's hierarchy is wrapped
	 * in an XmlHierarchy tag inside a standalone UTF-8 document.
	 */
	private static String buildXmlHierarchy(String filter, TTNativeElement element) throws Exception
	{
		List<String> filterList = new ArrayList<String>();
		if (filter != null && filter.trim().length() > 0)
		{
			filterList = Arrays.asList(filter.split("\\s*,\\s*"));
		}
		if(element!=null){
			return element.getXmlHierarchy(filterList);
		}
		else
		{
			XmlSerializer serializer;
			serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "XmlHierarchy");
			TTNativeElement.rootElement().writeXmlHierarchy(serializer, filterList);

			serializer.endTag("", "XmlHierarchy");
			serializer.endDocument();
			return writer.toString();
		}
	}

	/**
	 * Stores a fatal flag and the message under "error", replacing any earlier error in the same
	 * map, but both counters still grow on every call. Only the exact string "record-only" is
	 * non-fatal: with it totalErrors rises by 1, while null or any other value, even an empty
	 * string, raises both counters.
	 */
	private void recordError(Map<String,Object> attributes, String message, String failureAction, IntHolder totalErrors, IntHolder fatalErrors)
	{
		boolean fatal = (failureAction == null) || !failureAction.equals("record-only");
		Map<String,String> errors = new HashMap<String,String>();
		errors.put("fatal", Boolean.toString(fatal));
		errors.put("message", message);
		attributes.put("error", errors);
		totalErrors.value++;
		if (fatal)
		{
			fatalErrors.value++;
		}
	}
	
	/**
	 * Used for ELEMENT_LABEL, so a label output returns the same text as ELEMENT_TEXT.
	 */
	private String getElementText(TTNativeElement element)
	{	
		return element.getText();
	}

}
