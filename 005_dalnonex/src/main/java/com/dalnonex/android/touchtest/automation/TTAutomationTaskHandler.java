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
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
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
 * Processes automation commands
 */
public class TTAutomationTaskHandler implements TTTaskHandler
{
	/**
	 * Implicit wait, in ms, for locating an action's target element. Waits in performWaits use
	 * waitTimeout (30 s) instead.
	 */
	private static final int IMPLICIT_WAIT_TIMEOUT = 20000;
	private Map<String,String> settings;
	/*
	 * View change listener.  Record the view change.
	 */
	private TTViewChangeListener m_viewChangeListener = new TTViewChangeListener()
	{
		// Only sets a flag; the flag is read by the wait-forViewChange polling in performWaits.
		@Override
		public void onViewChange()
		{
			TTAutomation.setViewChange(true);
		}
	};
	// TODO: Make configurable
	private int waitTimeout = 30000; // 30 seconds
	/**
	 * Poll period for waits, also passed as the retry interval to findElementWithWait.
	 */
	private int waitInterval = 500; // .5 seconds
	public static long lastAliveTimeForGesture = 0;
	
	/*
	 * Ctor
	 */
	public TTAutomationTaskHandler(Map<String, String> settings) 
	{
		this.settings = settings;
	}
	
	/**
	 * Process automation task 
	 * 
	 * @param name
	 * @param task
	 */
	@Override
	public Map<String,Object> handleTask(String name, Task task)
	{
		TTLog.log("handleTask name=" + name + ", task=" + task);
		// Enumerate the task JSON
		Map<String,Object> driverAction = (Map<String,Object>) task.getData();
		Collection<Map<String,Object>> preWaits = (Collection<Map<String,Object>>)driverAction.get("preActionWaits");
		Collection<Map<String,Object>> postWaits = (Collection<Map<String,Object>>)driverAction.get("postActionWaits");
		Collection<Map<String,Object>> validations = (Collection<Map<String,Object>>)driverAction.get("validations");
		Collection<Map<String,Object>> outputs = (Collection<Map<String,Object>>)driverAction.get("outputs");
		Collection<Map<String,Object>> propsets = (Collection<Map<String,Object>>)driverAction.get("propSets");
		TTLog.log("driverAction=" + driverAction);
		TTLog.log("preWaits=" + preWaits);
		TTLog.log("postWaits=" + postWaits);
		TTLog.log("validations=" + validations);
		TTLog.log("outputs=" + outputs);
		TTLog.log("propSets=" + propsets);
		
		// JSON response
		Map<String,Object> driverActionResponse		= null;
		Collection<Map<String, Object>> preWaitResponses 	= null;
		Collection<Map<String, Object>> postWaitResponses 	= null;
		Collection<Map<String, Object>> validationResponses 	= null;
		Collection<Map<String, Object>> outputResponses 	= null;
		Collection<Map<String, Object>> propsetResponses 	= null;
		
		
		// Declare return error information
		IntHolder totalErrors = new IntHolder();
		IntHolder fatalErrors = new IntHolder();
		
		// For timing information
		long actionTime = 0;
		long validationsTime = 0;
		long outputsTime = 0;
		long propsetsTime = 0;
		long totalTime = 0;
		
		long startTime = System.currentTimeMillis();
	
		/*
		 * Perform preWaits if provided.
		 */
		if (preWaits != null)
		{
			// The view-change flag is reset only after preWaits. A wait-forViewChange here sees
			// the flag as the previous task left it.
			preWaitResponses = performWaits(preWaits, totalErrors, fatalErrors);
		}
		
		/*
		 * Perform the action if prewaits (if provided) were success.
		 */
		if (fatalErrors.value == 0)
		{
			// Register for view change
			TTAutomation.setViewChange(false); 
			// The flag is cleared before the listener is added, so only changes caused by this
			// action and its postWaits count.
			TTViewChange.getInstance().addListener(m_viewChangeListener);
			try
			{
			
			// Perform Driver Action
		    long actionStartTime = System.currentTimeMillis();
			// Exceptions are caught inside performDriverAction and recorded in its response. The
			// fatal count rises unless failureAction is "record-only", and a fatal error then
			// skips postWaits.
			driverActionResponse = performDriverAction(name, driverAction, totalErrors, fatalErrors);
			actionTime = System.currentTimeMillis() - actionStartTime;

			// Perform any postWaits
			if (postWaits != null && fatalErrors.value == 0) 
			{
				// postWaits run while the listener is still registered, so wait-forViewChange can
				// observe changes the action caused.
				postWaitResponses = performWaits(postWaits, totalErrors, fatalErrors);
			}
			
			}
			finally
			{
			// Remove view change listener
			TTViewChange.getInstance().removeListener(m_viewChangeListener); 
			}
		}
		else
		{
			// Fatal error(s), no JSON response from driver for action has been given.
			driverActionResponse = new HashMap<String, Object>();
		}
						
		// Small wait to provide some rest time between action and output(s).
		try 
		{
			// An interrupt is ignored. This pause counts toward totalTime but toward no section
			// time.
			Thread.sleep(1000);
		} 
		catch (InterruptedException e) 
		{
		}
		
		/*
		 * Perform the outputs (if provided).
		 */
		if (outputs != null)
		{
			long outputStartTime = System.currentTimeMillis();
			// Outputs, validations and propSets run even after fatal errors. Their failures are
			// recorded as record-only, so they raise totalErrors but never fatalErrors.
			outputResponses = performOutputs(outputs, totalErrors, fatalErrors); 
			outputsTime = System.currentTimeMillis() - outputStartTime;
		}
		
		/*
		 * Perform the validations (if provided).
		 */
		if (validations != null)
		{
			long validationStartTime = System.currentTimeMillis();
			// Validations are not retried; each is evaluated once.
			validationResponses = performOutputs(validations, totalErrors, fatalErrors); // Validation and output are same
			validationsTime = System.currentTimeMillis() - validationStartTime;
		}
		
		/*
		 * Perform the propsets (if provided).
		 */
		if (propsets != null)
		{
			long propsetStartTime = System.currentTimeMillis();
			propsetResponses = performOutputs(propsets, totalErrors, fatalErrors); // PropSets and output are same
			propsetsTime = System.currentTimeMillis() - propsetStartTime;
		}
			
		// Timing information
		totalTime = System.currentTimeMillis() - startTime;
		// Values are millisecond strings; a section that did not run reports "0".
		Map<String, String> statistics = new HashMap<String, String>();
		statistics.put("actionTime", Long.toString(actionTime));
		statistics.put("validationsTime", Long.toString(validationsTime));
		statistics.put("outputsTime", Long.toString(outputsTime));
		statistics.put("propSetsTime", Long.toString(propsetsTime));
		statistics.put("totalTime", Long.toString(totalTime));
	
		// Build Driver Action Response (JSON)
		driverActionResponse.put("preActionWaits", preWaitResponses);
		driverActionResponse.put("postActionWaits", postWaitResponses);
		driverActionResponse.put("validations", validationResponses);
		driverActionResponse.put("outputs", outputResponses);
		driverActionResponse.put("propSets", propsetResponses);
		driverActionResponse.put("totalErrors", Integer.toString(totalErrors.value));
		driverActionResponse.put("fatalErrors", Integer.toString(fatalErrors.value));
		driverActionResponse.put("statistics", statistics);
		
		// Hide the automation hud after every action.
		TTAutomationHud.hide();
		
		// Response class name
		driverActionResponse.put("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse");
		
		return driverActionResponse;
	}

	@Override
	public void handleTerminate() 
	{
		// Remove dictionary information
		String sessionID = settings.get("SessionID");		
		// The session entry is removed before the device agent is launched, since launching it may
		// end the app.
		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
		sessionDictionary.removeObjectForKey(sessionID);
		
		TTLog.log("Terminating the automation session. This may cause the app to exit.");
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, TouchTestDriver.getInstance().getActivity());
	}
   
	/*
	 * Action types supported by the driver
	 */
	public enum TTAppAction
	{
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
		WEB_TYPE("webType");
		
		private String action;
		
		TTAppAction(String action) {
	        this.action=action;
	    }
				
		/**
		 * Factory for returning TTAppAction enum
		 * 
		 * @param action
		 * @return TTAppAction
		 */
		public static TTAppAction getAppActionFromString(String action)
		{
			// Names are matched exactly and are case-sensitive. An unknown or null name returns
			// null, and the switch in performDriverAction then throws inside its try, so it is
			// reported as an action error.
			TTAppAction _action = null;
			
			for (TTAppAction appAction : TTAppAction.values())
			{
				if (appAction.action.equals(action))
				{
					_action = appAction;
					break;
				}
			}
			
			return _action;
		}

	}
   
   
	/*
	 * Output action types supported by the driver
	 */
	public enum TTAppActionOutput
	{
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
		IS_ELEMENT_EXCLUSIVE_TOUCH("output-isElementExclusiveTouch"),   
		IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-isElementMultipleTouchEnabled"),   
		IS_ELEMENT_OPAQUE("output-isElementOpaque"),   
		IS_ELEMENT_USER_INTERACTION_ENABLED("output-isElementUserInteractionEnabled"),   
		LOG_ELEMENT("output-logElement"),   
		VIEW_HIERARCHY("output-viewHierarchy"), 
		IS_GESTURE_COMPLETE("output-isGestureComplete"),
		IS_ELEMENT_PRESENT("output-isElementPresent"), 
		IS_ELEMENT_VISIBLE("output-isElementVisible"), 
		IS_ELEMENT_ENABLED("output-isElementEnabled"), 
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
		OS_VERSION("output-operatingSystemVersion");
	
		private String output;
		
		TTAppActionOutput(String _output) {
			output = _output;
	    }
		
		/**
		 * Factory for returning enum instance
		 * 
		 * @param output
		 * @return TTAppActionOutput
		 */
		public static TTAppActionOutput getAppActionOutputFromString(String output)
		{
			// Returns null for an unknown or null command.
			TTAppActionOutput _output = null;
			
			for (TTAppActionOutput appActionOutput : TTAppActionOutput.values())
			{
				if (appActionOutput.output.equals(output))
				{
					_output = appActionOutput;
					break;
				}
			}
			
			return _output;
		}
	}
	
	/**
	 * Performs Driver Action
	 * 
	 * @param actionName
	 * @param driverAction
	 * @param totalErrors
	 * @param fatalErrors
	 * @return
	 */
	private Map<String,Object> performDriverAction(String actionName, Map<String,Object> driverAction, IntHolder totalErrors, IntHolder fatalErrors)
	{
		TTLog.log("performDriverAction [actionName=" + actionName + "]");
				
		TTAppAction action = TTAppAction.getAppActionFromString(actionName);
		String failureAction = (String)driverAction.get("failureAction");
		// params must be present. arg1 is the locator, or another value for element-less actions;
		// arg2 to arg4 depend on the action.
		Map<String,String> params = (Map<String,String>)driverAction.get("params");
		TTLog.log("params=" + params);
		
		
		String locator = params.get("arg1");
		String param2  = params.get("arg2");
		String param3  = params.get("arg3");
		String param4  = params.get("arg4");
		
		TTNativeElement elem = null;
		TTAutomation taps = null;	// Used by actions that do not act on an element.

		// Starts empty; this method only ever adds an "error" entry.
		Map<String,Object> driverActionResponse = new HashMap<String, Object>();
		
		// Display Automation HUD
        TTAutomationHud.search(locator);
        
		try
		{
			/*
			 * Get the element for on which we are performing the action
			 */
			switch (action)
			{
				// The following actions only require a locator, no element object.
				case BACK:
				case KEYBOARD_RETURN:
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
					taps = new TTAutomation();
					break;
					
					// Actions that use the root element when no locator is given
				case TAP :
				case DOUBLE_TAP:
				case LONG_PRESS:
				case PINCH:
				case SWIPE:
				case PAN:
				case ROTATE:
					// A missing or empty locator targets the root element instead of searching.
					if (locator == null || locator.equals(""))
                    {
                        elem = TTNativeElement.rootElement();
                    }
                    else
                    {
                        elem = findElementWithWait(locator, waitInterval);
                    }
					break;
					
					// Actions that require an element
				case PRECISION_PINCH:
				case PINCH_CLOSED: // params.get("arg1") = locator, params.get("arg2") = scale
				case PINCH_OPEN: 
				case PRECISION_PAN:
				case PRECISION_ROTATE:
				case ROTATE_LEFT:
				case ROTATE_RIGHT:
				case TYPE:
				case PAN_TO:
				case SCROLL:
				case SCROLL_TO_VISIBLE:
				case SELECT_SEGMENT:
				case SELECT_PAGE:
				case SET_SWITCH:
				case SET_STEPPER:
				case SET_SLIDER:
					// No root fallback here; these actions need a locator that matches.
					elem = findElementWithWait(locator, waitInterval);
					break;
			}
	
			TTAutomationHud.action(actionName); // display action name on HUD
			TTLog.log("Action: " + action + "[locator=" + locator + "param2=" + param2 + ", param3=" + param3 + ", param4=" + param4 +"]");

			switch (action)
			{
				// param1 = locator, param2 = tap options (JSON)
				case TAP:
				case DOUBLE_TAP:
				case LONG_PRESS:
					Map<String,String> tapOptions;
					if ((param2 != null) && (!param2.isEmpty()))
					{
						ObjectMapper mapper = new ObjectMapper();
						// arg2 must be a JSON object. Malformed JSON throws and is reported as an
						// action error.
						tapOptions = mapper.readValue(param2, Map.class);
					}
					else
					{
						tapOptions = new HashMap<String, String>();
					}
					elem.tapWithOptions(tapOptions);
					break;

				case BACK:
					taps.back();
					break;

				case PINCH:
				case PRECISION_PINCH:
					String scale = param2;
					String precision = param3;
					if (precision != null && (!precision.isEmpty()))
					{
						elem.pinch(scale,precision);
					}
					else
					{
						elem.pinch(scale); // TODO: Android
					}
					break;

				case PINCH_OPEN:
				case PINCH_CLOSED:
					// params.get("arg1") = locator, params.get("arg2") = scale
					scale = param2; 
					elem.pinch(scale); 
					break;

				case TYPE:
					elem.type(param2);
					break;

				case KEYBOARD_RETURN:
					taps.keyboardReturn();
					break;

				case SWIPE:
					String direction = param2;
					precision = param3;
					// A direction takes precedence over precision. With both empty, nothing is
					// done and no error is recorded.
					if (direction != null && (!direction.isEmpty()))
					{
						elem.swipe(direction);
					}
					else if (precision != null && (!precision.isEmpty()))
					{
						// {"touchLocation1":"{140,123}","numberOfTouches":"1","touchLocation0":"{104,47}"}
						ObjectMapper oJSONMapper = new ObjectMapper();
						SwipeParams swipeParams = oJSONMapper.readValue(param3, SwipeParams.class);
						// direction is always null or empty on this branch. Only swipeLocation is
						// read from the parsed arg3.
						elem.swipe(direction,swipeParams.getSwipeLocation());
					}
					break;
					
				case SCROLL:
					elem.scroll(param2); // TODO: param3
					break;

				case SCROLL_TO_VISIBLE:
					elem.scrollToVisible(param2, param3);
					break;

				case PAN:
				case PRECISION_PAN:
					String toOffset = param2;
					precision = param3;
					if (precision != null && (!precision.isEmpty()))
					{
						elem.pan(toOffset,precision);
					}
					else
					{
						elem.pan(toOffset);
					}
					break;

				case PAN_TO:
					// params.get("arg2") = target point "x,y"
					// params.get("arg3") = pan type: ABSOLUTE | RELATIVE
					toOffset = param2;
					// ABSOLUTE, matched case-insensitively, turns the target point into an offset
					// from the view centre. Any other value uses arg2 as the offset directly.
					if (param3.equalsIgnoreCase("ABSOLUTE"))
					{
						Rect viewRect = new Rect();
						elem.getView().getDrawingRect(viewRect);
						
						// Calculate the vector between the target point and 
						// the view center.
						String points[] = toOffset.split(",");
						// Coordinates are truncated toward zero. For example, with a drawing rect
						// of 0,0,200,100 the centre is (100,50). A target of "150.7,20" becomes
						// (150,20), which gives the offset "50,-30". The rect is in the view's own
						// coordinates.
						Point p = new Point((int)Float.parseFloat(points[0]),(int)Float.parseFloat(points[1]));
						int dx = p.x - viewRect.centerX();
						int dy = p.y - viewRect.centerY();
						toOffset = String.valueOf(dx) + "," + String.valueOf(dy);
					}

					elem.pan(toOffset);
					break;

				case ROTATE:
				case PRECISION_ROTATE:
					String angle = param2;
					precision = param3;
					if (precision != null && (!precision.isEmpty()))
					{
						elem.rotate(Float.parseFloat(angle),precision);
					}
					else
					{
						elem.rotate(Float.parseFloat(angle)); // TODO: Android
					}
					break;

				case ROTATE_LEFT:
					// The sign of arg2 is ignored: left always rotates by a positive angle and
					// right by a negative one. For example, "-90" gives 90 for left and -90 for
					// right.
					elem.rotate(Math.abs(Float.parseFloat(param2)));
					break;
				case ROTATE_RIGHT:
					elem.rotate(-1.0f * Math.abs(Float.parseFloat(param2)));
					break;

				case SHAKE:
					taps.shake();
					break;
				case SET_SLIDER:
					elem.setSlider(param2);
					break;
				case SET_STEPPER:
					elem.setStepper(param2);
					break;
				case SET_ORIENTATION:
					// The orientation value comes from arg1, the locator slot.
					taps.setOrientation(locator);
					break;

				case SET_PORTRAIT:
					taps.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case SET_PORTRAIT_UPSIDEDOWN:
					taps.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case SET_LANDSCAPE_LEFT:
					// landscapeLeft maps to reverse landscape and landscapeRight to normal
					// landscape.
					taps.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case SET_LANDSCAPE_RIGHT:
					taps.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case RESET_APP_STATE:
					TTAutomation.resetAppState();
					break;
				case MENU:
				    taps.menu();
				    break;
				case DISMISS:
					taps.dismiss();
					break;
                case SELECT_ITEM: // param1 = Item text
                    taps.selectItem(locator);
                    break;
                default:
                    break;
			}
		}
		catch (Exception e)
		{
			TTLog.logInfo("Failed to perform driver action.", e);
			
			// Error info
			TTAutomationHud.error(e.getMessage()); 
			
			// The message may be null, e.g. for a NullPointerException. performOutputs substitutes
			// the class name, but this call does not.
			initErrorResponse(driverActionResponse, e.getMessage(), failureAction, totalErrors, fatalErrors);
		}

		// Must return some response.
		return driverActionResponse;
	}
		

	/**
	 * Perform a batch of waits
	 * @param waits
	 * @param totalErrors
	 * @param fatalErrors
	 * @return waitResponses
	 */
	private Collection<Map<String,Object>> performWaits(Collection<Map<String,Object>> waits, IntHolder totalErrors, IntHolder fatalErrors)
	{
		Collection<Map<String,Object>> waitResponses = new ArrayList<Map<String,Object>>();
		for (Map<String,Object> wait : waits)
		{
			// A disabled wait still adds an empty map, so there is one response for every wait in
			// the request.
			Map<String,Object> waitResponse = new HashMap<String,Object>();

			String name = (String)wait.get("name");
			// Every wait must carry Boolean "disabled" and "negate" entries; they are unboxed
			// directly.
			boolean disabled = (Boolean)wait.get("disabled");
			String failureAction = (String)wait.get("failureAction");
			boolean negate = (Boolean)wait.get("negate");
			Map<String,String> params = (Map<String,String>)wait.get("params");

			if (disabled)
			{
				TTLog.log("Wait \"" + name + "\" is disabled; ignoring.");
			}
			else
			{
				TTLog.log("Performing Wait [name=" + name + ", failureAction=" + failureAction + ", negate=" + negate + "]...");
				TTAutomationHud.wait(name); // display wait command on HUD

				waitResponse.put("name", name);

				if (isWaitForTimeDelay(wait))
				{
					// {"command":"wait-forTimeDelay","name":"2.0000 (seconds)","negate":false,"params":{"arg1":"2000"},"disabled":false,"failureAction":"fail"}
					String milliseconds = params.get("arg1");
					try 
					{
						// arg1 is a millisecond count, e.g. "2000" for 2 s. An interrupt ends the
						// delay early, yet "time" still reports the requested value.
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
					// This wait relies on the flag set by m_viewChangeListener. If the flag is
					// already true, the wait ends at once and no "time" key is written. The
					// timeout is checked after each sleep, so it can run about 30.5 s at the 500
					// ms interval. negate is not consulted here.
					long startTime = System.currentTimeMillis();

					// Polls every waitInterval until the view changes or the timeout is exceeded.
					while (!TTAutomation.didViewChange())
					{
						try 
						{
							Thread.sleep(waitInterval);
						} 
						catch (InterruptedException e) 
						{
							TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", e);						
						}
						long waitDuration = System.currentTimeMillis() - startTime;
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
					// Nothing to wait for
				}
				else
				{
					// {"command":"wait-forElementToExist","name":"Network","negate":false,"params":{"arg1":"Network"},"disabled":false,"failureAction":"fail"}
					// {"command":"output-elementText","name":"JavaScript5","negate":false,"params":{"arg1":"//android.widget.TextView[@value='javaScriptMainLabel']","arg2":"equalTo(Pong event received)"},"disabled":false,"failureAction":"fail"}
					TTWaitComparison comparison;
					if (isBooleanOutput(wait))
					{
						TTLog.log("Wait \"" + name + "\" is a known boolean operation.");
						// Boolean outputs always compare against "true"; negate is applied in the
						// polling loop below.
						comparison = TTWaitComparison.comparisonWithExactValue("true");
					}
					else
					{
						// The comparison is taken from the highest-numbered argument. For example,
						// {"arg1":"//x","arg2":"equalTo(5)"} has size 2, so arg2 is used. This
						// assumes the keys run from arg1 to argN with no gaps.
						String compareSpecification = params.get("arg" + params.size()); // the last argument contains the comparison
						if ((compareSpecification == null) || compareSpecification.isEmpty())
						{
							TTLog.log("Wait \"" + name + "\" has no comparison value; treating as a boolean operation.");
							// With no comparison, the expected value is "true"; negate is
							// applied in the polling loop below.
							comparison = TTWaitComparison.comparisonWithExactValue("true"); // boolean operation
						}
						else
						{
							TTLog.log("Wait \"" + name + "\" comparing to \"" + compareSpecification + "\"");
							comparison = TTWaitComparison.comparisonWithSpecification(compareSpecification); // other operation
						}
					}

					// Start time of the wait
					TTAutomationTaskHandler.lastAliveTimeForGesture = System.currentTimeMillis();

					// Loop through till the expected value is found, timeout is exhausted, or error occurs.
					while (true)
					{
						String actualValue = null;
						try 
						{
							// ElementNotFound is treated as a null observed value and polling
							// continues. Any other exception records an error and ends this wait.
							actualValue = getOutput(wait);
						} 
						catch (Exception e) 
						{
							// Check for exception indicating element not found
							if (e instanceof TouchTestDriverException &&
								((TouchTestDriverException)e).getMessageID().equals("TouchTestDriverException.ElementNotFound"))
							{
								// Element not found yet; keep waiting
							}
							else 
							{
								TTLog.logInfo("Unexpected exception during wait.", e);
								initErrorResponse(waitResponse, e.getMessage(), failureAction, totalErrors, fatalErrors);
								break;
							}
							actualValue = null;
						}
												
						// Elapsed time is measured from the static lastAliveTimeForGesture, not
						// from a local. Any code that writes that field restarts this wait's
						// clock.
						long waitDuration = System.currentTimeMillis() - lastAliveTimeForGesture;
						waitResponse.put("time", Long.toString(waitDuration));
						
						// negate inverts the match. A negated wait is satisfied once the observed
						// value stops matching the comparison.
						if ((!negate && comparison.matchesValue(actualValue)) || 
							(negate && !comparison.matchesValue(actualValue)))
						{
							TTLog.log("Wait \"" + name + "\" has been satisfied.");
							break;
						}
						
						// Not found, still looking.
						if (waitDuration > waitTimeout)
						{
							TTLog.log("Actual value \"" + actualValue + "\" does not match expected value \"" + comparison.getExpectedValue() + "\" for wait \"" + name + "\"; timeout exceeded.");
							initErrorResponse(waitResponse, "AutomationWaitTimeExceededError", failureAction, totalErrors, fatalErrors);
							initValue(waitResponse, "expectedValue", comparison.getExpectedValue());
							initValue(waitResponse, "observedValue", actualValue);
							break;
						}

						TTLog.log("Actual value \"" + actualValue + "\" does not match expected value \"" + comparison.getExpectedValue() + "\"  for wait \"" + name + "\"; will re-try.");

						try 
						{
							Thread.sleep(waitInterval);
						} 
						catch (InterruptedException e) 
						{
							TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", e);							
						}
					} // while
				}
			}

			waitResponses.add(waitResponse);
		}		
		return waitResponses;
	}
	
	/**
	 * Perform a batch of outputs
	 * 
	 * @param outputs
	 * @param totalErrors
	 * @param fatalErrors
	 * @return Output responses
	 */
	private Collection<Map<String,Object>> performOutputs(Collection<Map<String,Object>> outputs, IntHolder totalErrors, IntHolder fatalErrors)
	{
		// errorOnly must be a non-null Boolean. Such an output runs only if an error was counted
		// earlier, including in this same batch. A skipped output adds no entry.
		Collection<Map<String,Object>> outputResponses = new ArrayList<Map<String,Object>>();
		for (Map<String,Object> output : outputs)
		{
			String name = (String)output.get("name");
			Boolean errorOnly = (Boolean)output.get("errorOnly");

			if (errorOnly && totalErrors.value <= 0)
			{
				TTLog.log("Skipping error-only output \"" + name + "\" since no errors have occurred.");
				continue;
			}

			TTAutomationHud.output(name); // display output command on HUD

			Map<String,Object> outputResponse = new HashMap<String,Object>();
			try 
			{
				String value = getOutput(output);
				// A null value leaves the response with only its name.
				if (value != null) 
				{
					outputResponse.put("value", value);					
				}
			}
			catch (Exception e) 
			{
				TTLog.logInfo("Output failed.", e);							
				initErrorResponse(outputResponse, (e.getMessage() == null) ?  e.getClass().getName() : e.getMessage(), "record-only", totalErrors, fatalErrors);
			}
			
			outputResponse.put("name", name);
			outputResponses.add(outputResponse);
		}
		
		return outputResponses;
	}
	
	/**
	 * Get an output value
	 * 
	 * @param output
	 * @return Output value
	 * @throws Exception
	 */
	private String getOutput(Map<String,Object> output) throws Exception
	{
		String command = (String)output.get("command");
		Map<String,String> params = (Map<String,String>)output.get("params");

		// Factory
		TTAppActionOutput actionOutput = TTAppActionOutput.getAppActionOutputFromString(command);

		String locator = params.get("arg1");

		TTNativeElement elem = null;

		// Some actions do not require an element to exist.  In those cases,
		// 'elem' is left null.
		switch (actionOutput)
		{
		// The following actions only require a locator, no element object.
		case IS_ELEMENT_PRESENT:
			// A single attempt with no implicit wait; repeated polling comes from the caller.
			// ElementNotFound maps to "false", and other driver errors propagate.
			try 
			{
				elem = findElement(locator); // if exception, not present.
				return "true";
			}
			catch (TouchTestDriverException et)
			{
				if (et.getMessageID().equals("TouchTestDriverException.ElementNotFound")) 
				{
					return "false";
				}
				throw et;
			}
		case VIEW_HIERARCHY: // view hierarchy can apply to all windows, or specific ones.
			// With no locator, elem stays null and the hierarchy of all windows is built below.
			if ((locator == null) || locator.isEmpty())
			{
				// All windows
			}
			else
			{
				elem = findElement(locator);
			}
			break;
			
		case ELEMENT_TEXT:
		case ELEMENT_INNERTEXT:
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
		case IS_ELEMENT_EXCLUSIVE_TOUCH:
		case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
		case IS_ELEMENT_OPAQUE:
		case IS_ELEMENT_USER_INTERACTION_ENABLED:
		case LOG_ELEMENT:
		case IS_ELEMENT_VISIBLE:
		case IS_ELEMENT_ENABLED:
		case SELECTED_SEGMENT_LABEL:
		case SELECTED_SEGMENT_INDEX:			
			// All these actions must use elements
			elem = findElement(locator);
		}

		/*
		 * Compute the output value.
		 */
		switch (actionOutput)
		{
		case ELEMENT_TEXT:
			return elem.getText();

		case ELEMENT_INNERTEXT:
			return elem.getInnerText();

		case ELEMENT_TEXT_LENGTH:
			String text = elem.getText();				
			// Null text counts as length 0.
			return Integer.toString((text == null) ? 0 : text.length());

		case ELEMENT_COUNT:
			int count = 0;
			// An empty locator yields "0" without searching. The count covers only the root view,
			// not alerts, dialog views or spinner items.
			if (locator != null && (!locator.isEmpty()))
			{
				count = findElementCount(locator);
			}
			return Integer.toString(count);

		case CAPTURE_SCREENSHOT:
			return TTScreenShot.screenshot();
			
		case ELEMENT_VALUE:
			return elem.getValue();

		case ELEMENT_NAME:
			// returns getResourceName(int resid)
			int id = elem.getID();
			// getResourceName throws Resources.NotFoundException for an id with no resource name,
			// such as View.NO_ID.
			return TouchTestDriver.getInstance().getActivity().getResources().getResourceName(id);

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

		case ELEMENT_CONTENT_MODE:
		case ELEMENT_CONTENT_SCALE_FACTOR:
		case ELEMENT_CONTENT_STRETCH:
			// UIKit Specific property; not used on Android
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", command); 

		case ELEMENT_FRAME:
			return elem.getFrame();

		case ELEMENT_TAG:
			return elem.getTag();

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

		case VIEW_HIERARCHY:
			if (elem != null)
			{
				// Locator specific window.
				return elem.getViewHierarchy();
			}
			else
			{
				// Include dialog views, the spinner dialog and the root view
				StringBuilder sb = new StringBuilder();
				
				// Dialog views come first, then the spinner dialog, then the root view. The parts
				// are joined with no separator.
				synchronized (TTDialogHelper.s_dialogViewElementLock) 
				{
					if (TTDialogHelper.s_dialogViewElements.size() > 0)
					{
						for (WeakReference<View> viewElement: TTDialogHelper.s_dialogViewElements) 
						{
							View view = viewElement.get();
							if (view != null)
							{
								sb.append(TTNativeElement.elementWithView(view).getViewHierarchy());						
							}
						}					
					}
				}

				// Include most-recently-created Spinner dialog (if any)
				if (TTAutomation.getMostRecentSpinner() != null)
				{
					TTSpinner spinner = new TTSpinner(TTAutomation.getMostRecentSpinner());
		            View spinnerDialogView = spinner.getDialogView();
		            if (spinnerDialogView != null)
		            {
						sb.append(TTNativeElement.elementWithView(spinnerDialogView).getViewHierarchy());
		            }
				}
				
				// Also the parent view of everything else.
				TTNativeElement rootElement = TTNativeElement.rootElement();
				sb.append(rootElement.getViewHierarchy());
					
				return sb.toString();
			}
			
		case IS_GESTURE_COMPLETE:  // indicates if the app action has completed.
			return Boolean.toString(TTAppActionStatus.isAppActionComplete());

		case IS_ELEMENT_VISIBLE:
			return Boolean.toString(elem.isDisplayed());

		case IS_ELEMENT_ENABLED:
			return Boolean.toString(elem.isEnabled());

		case DEVICE_ORIENTATION:
			TTAutomation deviceAutomation = new TTAutomation(); // instance method
			return deviceAutomation.getOrientation();

		case INTERFACE_ORIENTATION:
			TTAutomation interfaceAutomation = new TTAutomation(); // instance method
			return interfaceAutomation.getInterfaceOrientation();

		case IS_DEVICE_PORTRAIT:
			TTAutomation devicePortraitAutomation = new TTAutomation(); // instance method
			String devicePortraitOrientation = devicePortraitAutomation.getOrientation();
			// contains() also matches longer names that start with the same text. For example,
			// "UIDeviceOrientationPortraitUpsideDown" counts as portrait.
			boolean isPortrait = devicePortraitOrientation.contains("UIDeviceOrientationPortrait");
			return Boolean.toString(isPortrait);
		case IS_DEVICE_LANDSCAPE:
			TTAutomation deviceLandscapeAutomation = new TTAutomation(); // instance method
			String deviceLandscapeOrientation = deviceLandscapeAutomation.getOrientation();
			boolean isLandscape = deviceLandscapeOrientation.contains("UIDeviceOrientationLandscape");
			return Boolean.toString(isLandscape);
		case IS_INTERFACE_PORTRAIT:
			TTAutomation interfacePortraitAutomation = new TTAutomation(); // instance method
			String interfacePortraitOrientation = interfacePortraitAutomation.getInterfaceOrientation();
			boolean isInterfacePortrait = interfacePortraitOrientation.contains("UIInterfaceOrientationPortrait");
			return Boolean.toString(isInterfacePortrait);
		case IS_INTERFACE_LANDSCAPE:
			TTAutomation interfaceLandscapeAutomation = new TTAutomation(); // instance method
			String interfaceLandscapeOrientation = interfaceLandscapeAutomation.getInterfaceOrientation();
			boolean isInterfaceLandscape = interfaceLandscapeOrientation.contains("UIInterfaceOrientationLandscape");
			return Boolean.toString(isInterfaceLandscape);

		case OS_NAME:
			return "Android";
		case OS_VERSION:
			return Build.VERSION.RELEASE;
			
		// APP_INTERNAL_VALUE reaches this branch and is reported as not recognized.
		default:
			TTLog.log("Unsupported output " + actionOutput);
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", command); 
		}
	}

	/**
	 * Find element with IMPLICIT_WAIT_TIMEOUT
	 * 
	 * @param locator
	 * @param waitInterval
	 * @return TTNativeElement
	 * @throws Exception
	 */
	public static TTNativeElement findElementWithWait(String locator, long waitInterval) throws Exception
	{
		return findElementWithWait(locator, IMPLICIT_WAIT_TIMEOUT, waitInterval);
	}


	/**
	 * Find the specified element with Implicit Wait timeout
	 * 
	 * @param locator The locator string to find.
	 * @param timeout The implicit wait timeout.
	 * @param waitInterval The time in milliseconds to wait between attempts.
	 * @return TTNativeElement
	 */
	public static TTNativeElement findElementWithWait(String locator, long timeout, long waitInterval) throws Exception
	{
		// Retries only on ElementNotFound; any other TouchTestDriverException, such as
		// InvalidLocator, is rethrown at once. Elapsed time is checked before each sleep, so the
		// last attempt can start up to one interval past the timeout. For example, with a 20000 ms
		// timeout and a 500 ms interval, a failure at 19.9 s sleeps until about 20.4 s and tries
		// once more before throwing.
		TTNativeElement element = null;

		// Retry until the element is found or the timeout is exceeded.
		long startTime = System.currentTimeMillis();

		while (true)
		{
			try 
			{
				element = findElement(locator); // could throw if not found
				break;
			} 
			catch (TouchTestDriverException e)
			{
				// Check for invalid locator no need to retry
				if (!e.getMessageID().equals("TouchTestDriverException.ElementNotFound"))
				{
					throw e; // other touchtest driver errors (invalid locator, etc)
				}

				long waitTime = System.currentTimeMillis() - startTime;
				if (waitTime < timeout) 
				{
					TTLog.log("Locator \"" + locator + "\" did not match any elements; re-trying.");
					// An interrupt during this sleep is not caught here; it leaves this method as
					// an InterruptedException.
					Thread.sleep((long)waitInterval);				
				}
				else
				{
					TTLog.log("Locator \"" + locator + "\" did not match any elements; no remaining wait time.");
					throw e; // element not found within the timeout.
				}
			}
		}

		return element;
	}

	/**
	 * Find the specified element
	 *  
	 * @param locator
	 * @return TTNativeElement
	 * @throws Exception
	 */
	public static TTNativeElement findElement(String locator) throws Exception
	{
		TTNativeElement element = null;
		
		// We should perform the search on all windows, including alerts.
		List<TTNativeElement> elementsList = new ArrayList<TTNativeElement>();
		
		// Include alerts (if any)
		synchronized (TTDialogHelper.s_alertElementLock) 
		{
			// The locks are held only while collecting candidates; the search itself runs after
			// they are released. Cleared weak references are skipped.
			if (TTDialogHelper.s_alertElements.size() > 0)
			{
				for (WeakReference<Dialog> dialogElement: TTDialogHelper.s_alertElements) 
				{
					Dialog dialog = dialogElement.get();
					if (dialog != null)
					{
						elementsList.add(TTNativeElement.elementWithDialog(dialog));
					}
				}
			}
		}
		
		// Dialog views (such as date/time pickers)
		synchronized (TTDialogHelper.s_dialogViewElementLock) 
		{
			if (TTDialogHelper.s_dialogViewElements.size() > 0)
			{
				for (WeakReference<View> viewElement: TTDialogHelper.s_dialogViewElements) 
				{
					View view = viewElement.get();
					if (view != null)
					{
						elementsList.add(TTNativeElement.elementWithView(view));
					}
				}					
			}
		}
				
		// Include spinner dialog items
        Spinner mostRecentSpinner = TTAutomation.getMostRecentSpinner();
        if (mostRecentSpinner != null)
        {
            SpinnerAdapter adapter = mostRecentSpinner.getAdapter();
            for (int pos=0; pos < adapter.getCount(); pos++)
            {
                // TODO: Get center of spinner text.
                View view = adapter.getView(pos, null, null);
                elementsList.add(TTNativeElement.elementWithView(view));
            }
        }
		
		// Normal view elements
		elementsList.add(TTNativeElement.rootElement()); // must be last

		// Try alerts, then dialog views, then spinner items, then root
		for (TTNativeElement element2: elementsList)
		{
			// The locator is parsed for each candidate. One with no parts throws InvalidLocator on
			// the first pass, before any search. The root element is always in the list, so that
			// check is always reached.
			TTLocator loc = TTLocator.initWithString(locator);
			if (loc.getParts().size() > 0)
			{	
				element = element2.findElement(loc);
				if (element != null)
				{
					break;
				}
			}
			else
			{
				TTLog.log("Returning invalid locator error.");
				throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locator); 
			}
		}
		
		if (element == null)
		{
			// This message ID is what the retry loops check to keep waiting.
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator); 
		}

		return element;
	}

	/**
	 * Find the number of specified elements
	 *
	 * @param locator
	 * @return int value count
	 * @throws Exception
	 */
	public static int findElementCount(String locator) throws Exception
	{
		TTNativeElement element = TTNativeElement.rootElement();

		return element.findElementCount(locator);
	}
	
	/*
	 *  Wait Types
	 */
	/**
	 * Returns true if wait is for a time delay
	 * 
	 * @param wait
	 * @return true if wait-forTimeDelay
	 */
	private final boolean isWaitForTimeDelay(Map<String,Object> wait)
	{
		return isWaitForCommand(wait, "wait-forTimeDelay");
	}

	/**
	 * Returns true if wait is forViewChange
	 * 
	 * @param wait
	 * @return true if wait-forViewChange
	 */
	private final boolean isWaitForViewChange(Map<String, Object> wait)
	{
		return isWaitForCommand(wait, "wait-forViewChange");
	}

	/**
	 * Returns true if wait is for an alert to be dismissed
	 * 
	 * @param wait
	 * @return true if wait-forAlertDismissed
	 */
	private final boolean isWaitForAlertDismissed(Map<String, Object> wait)
	{
		return isWaitForCommand(wait, "wait-forAlertDismissed");
	}

	/**
	 * Returns true if wait is the same as the command string
	 * 
	 * @param wait
	 * @param command string to check
	 * @return true if wait command string is same as the provided command string
	 */
	private final boolean isWaitForCommand(Map<String,Object> wait, String command)
	{
		// A missing command compares unequal, so the map matches no wait type.
		return command.equals((String)wait.get("command"));
	}
	
	/**
	 * Boolean Wait Output
	 * 
	 * @param output from the script
	 * @return true if the command produces a boolean output
	 */
	private boolean isBooleanOutput(Map<String,Object> output)
	{
		String command = (String)output.get("command");
		
		TTAppActionOutput actionOutput = TTAppActionOutput.getAppActionOutputFromString(command);
				
		// These outputs return "true" or "false", so a wait on them expects "true".
		switch (actionOutput)
		{
		case IS_ELEMENT_EXCLUSIVE_TOUCH:
		case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
		case IS_ELEMENT_OPAQUE:
		case IS_ELEMENT_USER_INTERACTION_ENABLED:
		case IS_GESTURE_COMPLETE:
		case IS_ELEMENT_PRESENT:
		case IS_ELEMENT_VISIBLE:
		case IS_ELEMENT_ENABLED:
		case IS_DEVICE_PORTRAIT:
		case IS_DEVICE_LANDSCAPE:
		case IS_INTERFACE_PORTRAIT:
		case IS_INTERFACE_LANDSCAPE:
			return true;
		default:
			return false;
		}
	}

	/*
	 * Explicit Holder Types
	 */
	
	/**
	 * Used by performWaits and performOutputs to return a total
	 * errors instance and total fatal errors instance.
	 *
	 */
	private final static class IntHolder
	{
		/**
		 * A mutable box, so the helpers can update counters owned by handleTask.
		 */
		public int value;
	}
	

	/**
	 * If errors occurred, returns them to the driver with fatal indicated (default).
	 * @param response
	 * @param errorMessage
	 * @param failureAction (fatal unless record-only)
	 * @param totalErrors
	 * @param fatalErrors
	 */
	private void initErrorResponse(Map<String,Object> response, String errorMessage, String failureAction, IntHolder totalErrors, IntHolder fatalErrors)
	{
		// Indicate fatal error.
		boolean fatal = (failureAction == null || !failureAction.equals("record-only"));

		// Error detail.
		Map<String,Object> errorResponse = new HashMap<String,Object>();
		// Fatal unless failureAction is exactly "record-only"; a null failureAction counts as
		// fatal. A second call overwrites any earlier "error" entry, but each call still
		// increments totalErrors.
		errorResponse.put("fatal", Boolean.toString(fatal));
		errorResponse.put("message", errorMessage);
		response.put("error", errorResponse);
		
		totalErrors.value++;

		if (fatal)
		{
			fatalErrors.value++;
		}
	}
	
	/**
	 * Handles a nested value object in the response.
	 * @param response
	 * @param type (of expectedValue or observedValue)
	 * @param value
	 */
	private void initValue(Map<String,Object> response, String type, String value)
	{
		Map<String,String> keyValue = new HashMap<String,String>();
		// Nested form, e.g. "expectedValue" maps to {"value":"5"}.
		keyValue.put("value", value);
		response.put(type, keyValue);
	}
	
	/*
	 * Locator helpers
	 */
	private String getLabel(TTNativeElement elem)
	{
		// The label is the element's text.
		return elem.getText();
	}
	
	/**
	 * JSON parameters of a pan gesture
	 *
	 */
	static class PanParams
	{
		String panLocation;
		String touchLocation1;
		String numberOfTouches;
		String touchLocation0;
		/**
		 * @return the panLocation
		 */
		public String getPanLocation() {
			return panLocation;
		}
		/**
		 * @param panLocation the panLocation to set
		 */
		public void setPanLocation(String panLocation) {
			this.panLocation = panLocation;
		}
		/**
		 * @return the touchLocation1
		 */
		public String getTouchLocation1() {
			return touchLocation1;
		}
		/**
		 * @param touchLocation1 the touchLocation1 to set
		 */
		public void setTouchLocation1(String touchLocation1) {
			this.touchLocation1 = touchLocation1;
		}
		/**
		 * @return the numberOfTouches
		 */
		public String getNumberOfTouches() {
			return numberOfTouches;
		}
		/**
		 * @param numberOfTouches the numberOfTouches to set
		 */
		public void setNumberOfTouches(String numberOfTouches) {
			this.numberOfTouches = numberOfTouches;
		}
		/**
		 * @return the touchLocation0
		 */
		public String getTouchLocation0() {
			return touchLocation0;
		}
		/**
		 * @param touchLocation0 the touchLocation0 to set
		 */
		public void setTouchLocation0(String touchLocation0) {
			this.touchLocation0 = touchLocation0;
		}
	}
	
	/**
	 * JSON parameters of a swipe gesture
	 *
	 */
	static class SwipeParams
	{
		/**
		 * Bound by Jackson from the swipe arg3 JSON; only swipeLocation is read in this class.
		 */
		String swipeLocation;
		String touchLocation1;
		String numberOfTouches;
		String touchLocation0;
		/**
		 * @return the swipeLocation
		 */
		public String getSwipeLocation() {
			return swipeLocation;
		}
		/**
		 * @param swipeLocation the swipeLocation to set
		 */
		public void setSwipeLocation(String swipeLocation) {
			this.swipeLocation = swipeLocation;
		}
		/**
		 * @return the touchLocation1
		 */
		public String getTouchLocation1() {
			return touchLocation1;
		}
		/**
		 * @param touchLocation1 the touchLocation1 to set
		 */
		public void setTouchLocation1(String touchLocation1) {
			this.touchLocation1 = touchLocation1;
		}
		/**
		 * @return the numberOfTouches
		 */
		public String getNumberOfTouches() {
			return numberOfTouches;
		}
		/**
		 * @param numberOfTouches the numberOfTouches to set
		 */
		public void setNumberOfTouches(String numberOfTouches) {
			this.numberOfTouches = numberOfTouches;
		}
		/**
		 * @return the touchLocation0
		 */
		public String getTouchLocation0() {
			return touchLocation0;
		}
		/**
		 * @param touchLocation0 the touchLocation0 to set
		 */
		public void setTouchLocation0(String touchLocation0) {
			this.touchLocation0 = touchLocation0;
		}
	}
}
