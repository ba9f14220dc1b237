/*
 * Automates the web page inside an Android WebView for touch tests. Taps and pans go through
 * TTWebToucher and native gestures at screen points, while other actions and queries are
 * serialized to JSON and run in the page by TTAUTJavaScriptEvaluator. Actions are nested maps of
 * the form {name, data:{params:{arg1,arg2[,arg3]}}} sent by performAction2, which then sleeps for
 * waitInterval. Queries go through fetchOutput: it builds a {command, params} map and wraps it
 * under "output", and performOutput writes the page's answer back into the same map under
 * "return". The readiness checks read window.ttr_initialized and document.readyState, and
 * webSelect drives the native popup that a web select opens.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.graphics.PointF;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnonex.common.json.JsonSerializer;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.action.gesture.GestureActionBuilder;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTWebToucher;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

/**
 * The TTNativeWebViewElement automates the web content of an Android WebView
 */
@SuppressWarnings(
{ "unchecked", "unused" })
public class TTNativeWebViewElement extends TTNativeElement
{

	// The WebView is handed to the superclass, and getView later casts the stored view back to
	// WebView.
	protected TTNativeWebViewElement(WebView webview, boolean isMainWindowChild)
	{
		super(webview, isMainWindowChild);
	}

	public boolean isReady()
	{
		// Both values come back from the page as strings in two separate evaluations.
		// Boolean.valueOf yields true only for "true" (any case), so null or "undefined" makes the
		// page not ready even when readyState is "complete".
		String ttrInitialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("ttrInitialized = " + ttrInitialized + ", readyState=" + readyState);
		boolean isReady = (Boolean.valueOf(ttrInitialized)) && ("complete".equalsIgnoreCase(readyState));
		TTLog.debug("isReady = " + Boolean.valueOf(isReady));
		return isReady;
	}

	public boolean isInteractive()
	{
		String ttrInitialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("ttrInitialized = " + ttrInitialized + ", readyState=" + readyState);
		// Same check as isReady, but it accepts readyState "interactive" instead of "complete".
		// The two methods can never both be true at once.
		boolean isInteractive = (Boolean.valueOf(ttrInitialized)) && ("interactive".equalsIgnoreCase(readyState));
		TTLog.debug("isInteractive = " + Boolean.valueOf(isInteractive));
		return isInteractive;
	}

	public boolean needsJSReload()
	{
		String ttrInitialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("ttrInitialized = " + ttrInitialized + ", readyState=" + readyState);
		// True when the page has finished loading but reports the flag as the literal string
		// "undefined". A flag of "false" or "true" gives false here.
		boolean needsJSReload = ("undefined".equalsIgnoreCase(ttrInitialized)) && ("complete".equalsIgnoreCase(readyState));
		TTLog.debug("needsJSReload = " + Boolean.valueOf(needsJSReload));
		return needsJSReload;
	}

	@Override
	public WebView getView()
	{
		// Covariant override so the callers in this class get WebView methods without casting.
		return (WebView) super.getView();
	}

	/** Loads the given URL in the WebView on the UI thread */
	public void webOpen(final String url) throws Exception
	{
		// WebView methods have to be called on the Android UI thread, so loadUrl is posted there
		// rather than called from the automation thread.
		TouchTestHelper.runOnUiThread(new Runnable()
		{
			public void run()
			{
				getView().loadUrl(url);
			}
		});
	}

	public void webClick(String locator, Map parameters) throws Exception
	{
		// The web page loaded counter is advanced before the tap is sent, as in webDoubleClick and
		// webSelect.
		TTAutomation.nextWebPageLoadedCounter();
		// The value -1 means no offset was given. Both values are passed to webTap unchanged.
		int tapOffsetX = -1;
		int tapOffsetY = -1;
		int tapCount = 1;

		if (parameters != null)
		{
			String tapOffset = (String) parameters.get("tapOffset");
			// The offset is read only when it contains a comma. For "10,20" X=10 and Y=20. A parse
			// failure keeps whatever was set before it, so "5," sets X=5, then offsets[1] is out
			// of range and Y stays -1.
			if (tapOffset != null && tapOffset.contains(","))
			{
				try
				{
					String[] offsets = tapOffset.split(",");
					tapOffsetX = Integer.valueOf(offsets[0]).intValue();
					tapOffsetY = Integer.valueOf(offsets[1]).intValue();
				} catch (Exception exception)
				{
					TTLog.log("Invalid offset, must be x,y : " + tapOffset);
				}
			}
			// A tapCount that does not parse keeps the default of 1. Values such as "0" or "-3"
			// parse and are passed on unchecked.
			String tapCountS = (String) parameters.get("tapCount");
			if (tapCountS != null)
			{
				try
				{
					tapCount = Integer.parseInt(tapCountS);
				} catch (Exception exception)
				{
					TTLog.log("tapCount parsing error (" + tapCountS + "), taking 1");
				}
			}
		}
		TTWebToucher.webTap(getView(), locator, tapOffsetX, tapOffsetY, tapCount);
	}

	/** Pans from the located element by the given x,y offset */
	public void webPan(String locator, String offset, String startOffsetI) throws Exception
	{
		// With no offset or an unparsable one, the pan uses -1,-1. In performPanAtLocator this
		// becomes a real movement of -1 times the display scale.
		float offsetX = -1.0F;
		float offsetY = -1.0F;

		if (offset != null)
		{
			try
			{
				String[] offsets = offset.split(",");
				offsetX = Float.parseFloat(offsets[0]);
				offsetY = Float.parseFloat(offsets[1]);
			} catch (Exception exception)
			{
				TTLog.log("Invalid offset, must be x,y : " + offset);
			}
		}

		String startOffsetJS = startOffsetI;

		// A start offset beginning with "[[[" is handed as is to TTWebToucher.webPan. Anything
		// else, including null, pans by native gesture from the element's located point.
		if ((startOffsetJS != null) && (startOffsetJS.startsWith("[[[")))
		{
			TTWebToucher.webPan(getView(), locator, offsetX, offsetY, startOffsetJS);
		} else
		{
			performPanAtLocator(locator, offsetX, offsetY);
		}
	}

	private void performPanAtLocator(String locator, float offsetX, float offsetY) throws Exception
	{
		// The element's screen point is resolved through JavaScript, with -1,-1 meaning no tap
		// offset inside it.
		PointF touchPoint = TTWebToucher.getViewLocationFromJS(getView(), locator, -1.0F, -1.0F).point;

		// The holder carries the scale out of the UI-thread Runnable, and it is read after
		// runOnUiThread returns.
		final TTAbstractScreenShot.TTResultHolder displayScale = new TTAbstractScreenShot.TTResultHolder();

		TouchTestHelper.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// On API 16 and above the image processor's scaling is used. Older devices use a
				// scale of 1.0, so the offset passes through unscaled.
				if (Build.VERSION.SDK_INT >= 16)
				{
					float displayScaleT = TTAbstractScreenShot.getImageProcessor().getScaling();

					displayScale.floatValue = displayScaleT;
				} else
				{
					displayScale.floatValue = 1.0F;
				}
			}
		});
		// The page offset is converted to screen units. For example, an offset of 100,50 with a
		// scale of 2.0 pans 200,100 pixels from the touch point.
		float scaleW = offsetX * displayScale.floatValue;
		float scaleH = offsetY * displayScale.floatValue;
		performAction2(GestureActionBuilder.buildPan(touchPoint.x, touchPoint.y, scaleW, scaleH, 10, 20L));
	}

	/** Double taps the given locator. Advances the web page loaded counter first */
	public void webDoubleClick(String locator) throws Exception
	{
		// A double click is a webTap with a tap count of 2 and no offset.
		TTAutomation.nextWebPageLoadedCounter();
		TTWebToucher.webTap(getView(), locator, 2);
	}

	/**
	 * Taps the given locator, clears it and types the text. Falls back to a script action when the field stays empty
	 */
	public void webType(String locator, String text) throws Exception
	{
		// Tapping first focuses the field, and then the value is cleared in the page through
		// setInputValue before any keys are sent.
		TTWebToucher.webTap(getView(), locator, 1);
		clearInputValue(locator);
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		TTAutomation.keyPress(text);
		// getInputValue returns "" when the page answer has no "value", so an unreadable field
		// also triggers the scripted "type" fallback. Empty text never reaches the fallback.
		if ((text.length() > 0) && (getInputValue(locator).isEmpty()))
		{
			performAction2(buildActionTwoArgs("type", locator, text));
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
	}

	/**
	 * Taps the given locator, clears it and types the password. Falls back to a script action when the field stays empty
	 */
	public void webTypePassword(String locator, String password) throws Exception
	{
		// Same sequence as webType, including the "type" fallback action carrying the password as
		// arg2.
		TTWebToucher.webTap(getView(), locator, 1);
		clearInputValue(locator);
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		TTAutomation.keyPress(password);
		if ((password.length() > 0) && (getInputValue(locator).isEmpty()))
		{
			performAction2(buildActionTwoArgs("type", locator, password));
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
	}

	public void webSelectFrame(String locator) throws Exception
	{
		// The locator becomes arg1 and arg2 is "".
		performAction2(buildActionOneArg("selectFrame", locator));
	}

	/** Execute drag and drop on the given locator */
	public void webDragAndDrop(String secondLocator, String firstLocator) throws Exception
	{
		// secondLocator is sent as arg1 and firstLocator as arg2.
		performAction2(buildActionTwoArgs("dragAndDrop", secondLocator, firstLocator));
	}

	/** Execute drag and drop on the given locator */
	public void webDragAndDropToObject(String secondLocator, String firstLocator) throws Exception
	{
		// Sends exactly the same "dragAndDrop" action as webDragAndDrop.
		performAction2(buildActionTwoArgs("dragAndDrop", secondLocator, firstLocator));
	}

	/** Runs a script in the web page */
	public void webRunScript(String javaScript) throws Exception
	{
		// The script text travels as arg1 of a "runScript" action. No result is read back, so use
		// getEval to obtain a value.
		performAction2(buildActionOneArg("runScript", javaScript));
	}

	/** Sends a scroll action for the given locator */
	public void webScroll(String locator, String firstLocator, String secondLocator) throws Exception
	{
		// This is the only action here with three arguments, sent as arg1, arg2 and arg3.
		performAction2(buildActionThreeArgs("scroll", locator, firstLocator, secondLocator));
	}

	public void webSelect(String locator, String value) throws Exception
	{
		TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();

		// If a popup is already showing, it is used directly and no tap is sent. Otherwise the
		// element is tapped at offset 1,1 and the code polls for a popup. A timeout in
		// waitForPopup is not checked, so the code goes on with whatever getPopup returns.
		if (currentActivity.getPopup() == null)
		{
			TTAutomation.nextWebPageLoadedCounter();
			TTWebToucher.webTap(getView(), locator, 1.0F, 1.0F, 1);

			waitForPopup();

			currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		}
		TTNativeElement popup = TTNativeElement.elementWithView(currentActivity.getPopup(), false);

		// Popup entries are native views, so every "label=" in the locator is rewritten to
		// "text=". For example, "label=Red" becomes "text=Red".
		TTNativeElement element = popup.findElement(LocatorParser.parse(value.replace("label=", "text=")));
		if (element == null)
		{
			// Entries outside the visible part of a list are not found by findElement, so the
			// first ListView in the popup is scrolled before searching again.
			element = findElementByScrolling(value.replace("label=", "text="), popup);
		}
		if (element != null)
		{
			element.tapWithOptions(new HashMap());
			currentActivity = TTActivityManager.getInstance().getCurrentActivity();
			// If the popup is still open after the tap, a "Done" button is looked up in the popup
			// element taken before the tap and tapped if present.
			if (currentActivity.getPopup() != null)
			{
				TTNativeElement done = popup.findElement(LocatorParser.parse("text=Done"));
				if (done != null)
				{
					done.tapWithOptions(new HashMap());
				}
			}
		} else
		{
			// The error reports the value as given, before the label-to-text rewrite.
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", value);
		}
	}

	private TTNativeElement findElementByScrolling(String value, TTNativeElement parentElement)
		throws Exception
	{
		// Only a ViewGroup popup can be searched. The ListView is scrolled from the top until the
		// value shows, and then the whole popup is searched again.
		if ((parentElement.getView() instanceof ViewGroup))
		{
			ViewGroup viewGroup = (ViewGroup) parentElement.getView();
			ListView listView = findListView(viewGroup);
			if (listView != null)
			{
				TTNativeElement element = TTNativeElement.elementWithView(listView, false);
				element.scrollToVisible(value, "scrollFromTop");
				return parentElement.findElement(LocatorParser.parse(value));
			}
		}
		return null;
	}

	private ListView findListView(ViewGroup viewgroup)
	{
		// Depth-first search in child order. A child ListView is returned before its siblings'
		// subtrees are visited, and a ListView's own children are never searched.
		int count = viewgroup.getChildCount();
		for (int i = 0; i < count; i++)
		{
			if ((viewgroup.getChildAt(i) instanceof ListView))
			{
				return (ListView) viewgroup.getChildAt(i);
			}
			if ((viewgroup.getChildAt(i) instanceof ViewGroup))
			{
				ListView listView = findListView((ViewGroup) viewgroup.getChildAt(i));
				if (null != listView)
				{
					return listView;
				}
			}
		}
		return null;
	}

	private boolean waitForPopup() throws InterruptedException
	{
		// Polls every waitInterval until a popup appears (true) or getWaitTimeout milliseconds
		// pass (false). An existing popup returns true at once.
		long startTime = System.currentTimeMillis();
		TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		while (currentActivity.getPopup() == null)
		{
			if (System.currentTimeMillis() - startTime < TTAutomationTaskHandler.getWaitTimeout())
			{
				TTLog.log("waiting for webSelect popup dialog...");
				Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
				currentActivity = TTActivityManager.getInstance().getCurrentActivity();
			} else
			{
				return false;
			}
		}
		return true;
	}

	/** Sends a touch-up action for the given locator */
	public void webTouchUp(String locator) throws Exception
	{
		performAction2(buildActionOneArg("touchUp", locator));
	}

	private void performAction2(Map<String, Object> aMap) throws Exception
	{
		TTLog.log("JORIN TTNativeWebViewElement.performAction: " + aMap.get("name"));
		// The whole action map is serialized, so the page side receives name and data together.
		// The sleep after every action gives the page time to react before the next step.
		TTAUTJavaScriptEvaluator.getInstance().performAction(getView(), new JsonSerializer().toJson(aMap));
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
	}

	private void performOutput(Map<String, Object> aMap) throws Exception
	{
		TTLog.log("TTNativeWebViewElement.performOutput: " + new JsonSerializer().toJson(aMap.get("output")));
		// Only the inner command map under "output" is serialized and evaluated.
		String result = TTAUTJavaScriptEvaluator.getInstance().getOutput(getView(), new JsonSerializer().toJson(aMap.get("output")));
		TTLog.log("TTNativeWebViewElement.performOutput, result: " + result);
		// The page answer "true" or "false" is stored as is. Any other answer is parsed as a JSON
		// object, and its "value" field is stored as a string, so {"value":42} gives "42" and a
		// missing value gives "".
		if ((result.toString().equalsIgnoreCase("true")) || (result.toString().equalsIgnoreCase("false")))
		{
			aMap.put("return", result.toString());
		} else
		{
			try
			{
				Map<String, Object> objectMap = new JsonSerializer().fromJson(result, Map.class);
				String returnVal = null;
				if ((objectMap != null) && (objectMap.get("value") != null))
				{
					returnVal = objectMap.get("value").toString();
				}
				aMap.put("return", returnVal != null ? returnVal : "");
			}
			catch (EOFException exception)
			{
				// An EOFException from the parser is reported as WebViewNotLoaded, which
				// evaluateBooleanOutput turns into false.
				TTLog.log("TTNativeWebViewElement.performOutput not ready (" + new JsonSerializer().toJson(aMap.get("output")) + "), result: " + exception);
				throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
			}
		}
	}

	private Map<String, Object> buildActionOneArg(String name, String arg)
	{
		// arg2 is filled with "" so every action carries both keys.
		return buildActionTwoArgs(name, arg, "");
	}

	private Map<String, Object> buildActionTwoArgs(String name, String arg1, String arg2)
	{
		Map<String, String> args = new HashMap();
		args.put("arg1", arg1);
		args.put("arg2", arg2);
		Map<String, Object> params = new HashMap();
		params.put("params", args);

		Map<String, Object> action = new HashMap();
		action.put("name", name);
		action.put("data", params);

		return action;
	}

	private Map<String, Object> buildActionThreeArgs(String name, String arg1, String arg2, String arg3)
	{
		Map<String, String> args = new HashMap();
		args.put("arg1", arg1);
		args.put("arg2", arg2);
		args.put("arg3", arg3);
		Map<String, Object> params = new HashMap();
		params.put("params", args);

		Map<String, Object> action = new HashMap();
		action.put("name", name);
		action.put("data", params);

		return action;
	}

	private Map<String, Object> buildCommandNoArg(String command)
	{
		// Commands differ in shape from actions: they use "command" and a flat "params" map, with
		// no "name" or "data" keys.
		return buildCommandOneArg(command, "");
	}

	private Map<String, Object> buildCommandOneArg(String command, String arg)
	{
		Map<String, String> args = new HashMap();
		args.put("arg1", arg);
		args.put("arg2", "");

		Map<String, Object> action = new HashMap();
		action.put("command", command);
		action.put("params", args);

		return action;
	}

	public boolean isElementPresent(String locator) throws Exception
	{
		// A page that is not yet loaded reports false here instead of throwing.
		return evaluateBooleanOutput("output-elementPresent", new String[] { locator });
	}

	public boolean isElementVisible(String locator) throws Exception
	{
		return evaluateBooleanOutput("output-elementVisible", new String[] { locator });
	}

	public boolean isElementReadyForAction(String locator) throws Exception
	{
		return evaluateBooleanOutput("output-elementReadyForAction", new String[] { locator });
	}

	public boolean isTextPresent(String text) throws Exception
	{
		return evaluateBooleanOutput("output-textPresent", new String[] { text });
	}

	public String getHtmlSource() throws Exception
	{
		// Queries without arguments send arg1 and arg2 as empty strings.
		return fetchOutput("output-htmlSource");
	}

	public void clearInputValue(String locator) throws Exception
	{
		// The value is set directly through the evaluator, not sent as an action map, so no
		// waitInterval sleep follows.
		TTAUTJavaScriptEvaluator.getInstance().setInputValue(getView(), locator, "");
	}

	public String getInputValue(String locator) throws Exception
	{
		return fetchOutput("output-inputValue", new String[] { locator });
	}

	public String getElementText(String locator) throws Exception
	{
		return fetchOutput("output-elementText", new String[] { locator });
	}

	public String getAlert() throws Exception
	{
		return fetchOutput("output-alert");
	}

	public String getConfirmation() throws Exception
	{
		return fetchOutput("output-confirmation");
	}

	public String getPrompt() throws Exception
	{
		return fetchOutput("output-prompt");
	}

	public String getBodyText() throws Exception
	{
		return fetchOutput("output-bodyText");
	}

	public String getCookies() throws Exception
	{
		return fetchOutput("output-cookie");
	}

	public String getCookieByName(String cookieName) throws Exception
	{
		return fetchOutput("output-cookieByName", new String[] { cookieName });
	}

	public Object getEval(String string) throws Exception
	{
		// The result is always the String from fetchOutput, even though the return type is Object.
		return fetchOutput("output-eval", new String[] { string });
	}

	public String getInnerHTML(String locator) throws Exception
	{
		return fetchOutput("output-innerHTML", new String[] { locator });
	}

	public String getLocation() throws Exception
	{
		return fetchOutput("output-location");
	}

	public String getTitle() throws Exception
	{
		return fetchOutput("output-title");
	}

	public String getXpathCount(String xpathString) throws Exception
	{
		return fetchOutput("output-xpathCount", new String[] { xpathString });
	}

	public String getAllElementText(String string) throws Exception
	{
		return fetchOutput("output-allElementText", new String[] { string });
	}

	public String getAllAttributeValue(String string) throws Exception
	{
		return fetchOutput("output-allAttributeValue", new String[] { string });
	}

	public String getAttributeValue(String string) throws Exception
	{
		return fetchOutput("output-attributeValue", new String[] { string });
	}

	private boolean evaluateBooleanOutput(String function, String... arg1) throws Exception
	{
		try
		{
			// Any answer other than "true" (any case), including "", counts as false.
			return fetchOutput(function, arg1).equalsIgnoreCase("true");
		} catch (TouchTestDriverException exception)
		{
			// Only the WebViewNotLoaded message ID is turned into false. Any other driver error is
			// rethrown to the caller.
			if ("TouchTestDriverException.WebViewNotLoaded" == exception.getMessageID()) {
				return false;
			}
			throw exception;
		}
	}

	private String fetchOutput(String function, String... args) throws Exception
	{
		Map<String, Object> outputCommand = new HashMap();
		Map<String, Object> query = null;
		// Only zero or one argument is supported. Any other count leaves the query null and raises
		// CommandNotSupported.
		if (args.length == 1)
		{
			query = buildCommandOneArg(function, args[0]);
		} else if (args.length == 0)
		{
			query = buildCommandNoArg(function);
		}
		if (query == null)
		{
			TTLog.log("The number of arguments passed (" + args.length + ") is not supported.");
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported");
		}
		outputCommand.put("output", query);
		performOutput(outputCommand);

		// When performOutput returns normally it has always stored a non-null "return" value, so
		// this toString call receives a string.
		String result = outputCommand.get("return").toString();

		return result;
	}


}
