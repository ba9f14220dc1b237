/*
 * Drives a WebView for test automation by running injected JavaScript and sending synthetic
 * touches. Page actions are built as nested maps ("name", then "data"/"params" with "arg1" to
 * "arg3"), turned into JSON and handed to the evaluator's performAction, with a fixed pause after
 * each. Queries are built as command maps, put under "output" in a holder map and sent to
 * getOutput; performOutput writes the answer back into the same holder under "return", where
 * runOutputCommand reads it. Readiness checks compare the page's window.ttr_initialized flag and
 * document.readyState. Typing, tapping, panning and select handling combine touch helpers with
 * these JavaScript actions.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnonex.json.JsonException;
import com.dalnonex.json.JsonObject;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.android.view.MotionEventBuilder;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTWebToucher;
import com.dalnonex.android.touchtest.locator.ParsedLocator;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.web.TTCustomWebView;
import com.dalnonex.android.utils.TTUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTNativeWebViewElement extends TTNativeElement {
    protected TTNativeWebViewElement(WebView view, boolean isChild) {
        super(view, isChild);
    }

    /**
     * The evaluator returns both values as strings. Boolean.valueOf is true only for "true" in any
     * case, so "undefined" or null counts as not initialized. A page whose state is "interactive"
     * returns false here even when the flag is set.
     */
    public boolean isReady() {
        String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(),
            "window.ttr_initialized");
        String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(),
                "document.readyState");
        TTLog.debug("TouchTest recording initialized? " + initialized + "; document ready state? "
            + readyState);
        boolean ready = Boolean.valueOf(initialized) && "complete".equalsIgnoreCase(readyState);
        TTLog.debug("WebView is ready? " + ready);
        return(ready);
    }

    /**
     * True only for the exact state "interactive"; once the page reaches "complete" this returns
     * false, so a caller wanting "at least interactive" must also ask isReady.
     */
    public boolean isInteractive() {
        String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(),
            "window.ttr_initialized");
        String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(),
                "document.readyState");
        TTLog.debug("TouchTest recording initialized? " + initialized + "; document ready state? "
            + readyState);
        boolean ready = Boolean.valueOf(initialized) && "interactive".equalsIgnoreCase(readyState);
        TTLog.debug("WebView is interactive? " + ready);
        return ready;
    }

    /**
     * A reload is wanted only when the flag reads the literal "undefined" while the document is
     * already interactive or complete. A flag of "false" or null does not trigger it.
     */
    public boolean needsJSReload() {
        String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(),
            "window.ttr_initialized");
        String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(),
                "document.readyState");
        TTLog.debug("TouchTest recording initialized? " + initialized + "; document ready state? " +
            readyState);
        boolean reload = "undefined".equalsIgnoreCase(initialized) &&
                ("complete".equalsIgnoreCase(readyState) || "interactive".equalsIgnoreCase(readyState));
        TTLog.debug("WebView needs to realod its scripts? " + reload);
        return(reload);
    }

    /**
     * The constructor accepts only a WebView, so this cast holds for every instance and lets
     * callers use WebView methods without casting.
     */
    @Override
    public WebView getView() {
        return (WebView)super.getView();
    }

    /**
     * loadUrl is posted to the UI thread, because Android requires WebView methods to run there.
     */
    public void webOpen(final String url) throws Exception {
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                getView().loadUrl(url);
            }
        });
    }

    /**
     * Options are string values: "tapOffset" as "x,y" floats, "tapCount" as an integer and
     * "duration" in seconds. A malformed entry is logged and its default kept. Offsets stay at -1
     * when no valid offset is given.
     */
    public String webClick(String locatorString, Map options) throws Exception {
        float offsetX = -1.0F;
        float offsetY = -1.0F;
        int tapCount = 1;
        long duration = TTWebToucher.DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS;
        if (options != null) {
            String tapOffset = (String) options.get("tapOffset");
            // An offset without a comma is ignored. With "5,abc", offsetX becomes 5 before the
            // second parse fails, so offsetX stays 5 while offsetY stays -1.
            if (tapOffset != null && tapOffset.contains(",") == true) {
                try {
                    String[] parts = tapOffset.split(",");
                    offsetX = Float.parseFloat(parts[0]);
                    offsetY = Float.parseFloat(parts[1]);
                } catch (Exception e) {
                    TTLog.log("Invalid offset, must be x,y : " + tapOffset);
                }
            }
            String tapCountStr = (String) options.get("tapCount");
            if (tapCountStr != null) {
                try {
                    tapCount = Integer.parseInt(tapCountStr);
                } catch (Exception e) {
                    TTLog.log("tapCount parsing error (" + tapCountStr + "), taking 1");
                }
            }
            String tapDuration = (String) options.get("duration");
            if (tapDuration != null) {
                try {
                    // Seconds become whole milliseconds, so "0.25" gives 250 and "1.5" gives 1500;
                    // any fraction of a millisecond is truncated.
                    duration = (long)(Float.parseFloat(tapDuration)*1000);
                } catch (Exception e) {
                    TTLog.log("tapDuration parsing error (" + tapDuration + "), " +
                            "taking " + duration);
                }
            }
        }
        return TTWebToucher.webTap(getView(), locatorString, offsetX, offsetY,
                tapCount, duration);
    }

    /**
     * The offset is parsed without checking for a comma. "5" sets offsetX to 5, then parts[1]
     * throws, is caught and logged, and offsetY stays -1.
     */
    public void webPan(String locatorString, String offsetStr, String panInfos) throws Exception {
        float offsetX = -1.0F;
        float offsetY = -1.0F;
        if (offsetStr != null) {
            try {
                String[] parts = offsetStr.split(",");
                offsetX = Float.parseFloat(parts[0]);
                offsetY = Float.parseFloat(parts[1]);
            } catch (Exception e) {
                TTLog.log("Invalid offset, must be x,y : " + offsetStr);
            }
        }
        // A panInfos string opening with "[[[" is passed whole to TTWebToucher.webPan. Anything
        // else, null included, falls back to a synthesized pan from the element by the offset.
        if (panInfos != null && panInfos.startsWith("[[[")) {
            TTWebToucher.webPan(getView(), locatorString, offsetX, offsetY, panInfos);
        } else {
            webPanWithOffset(locatorString, offsetX, offsetY);
        }
    }

    /**
     * The pan starts at the element's location found by JavaScript. The offsets are scaled by the
     * screen density, so 50 at density 2.0 pans 100 pixels. The events from MotionEventBuilder are
     * then dispatched in order.
     */
    private void webPanWithOffset(String locatorString, final float offsetXFactor,
                                final float offsetYFactor)
                                throws Exception {
        final PointF viewLocation = TTWebToucher.getViewLocationFromJS(getView(), locatorString,
            -1.0F, -1.0F).point;
        // The density is read inside a UI-thread runnable and carried out through this holder,
        // then read back after the runOnUiThread call.
        final TTAbstractScreenShot.TTResultHolder densityHolder = new TTAbstractScreenShot.TTResultHolder();
        TouchTestHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = TTActivityManager.getInstance().getCurrentActivity().getActivity().getApplicationContext();
                densityHolder.floatValue = context.getResources().getDisplayMetrics().density;
            }
        });
        float offsetX = offsetXFactor*densityHolder.floatValue;
        float offsetY = offsetYFactor*densityHolder.floatValue;

        MotionEvent[] pointsList = MotionEventBuilder.createPanEvents(viewLocation.x, viewLocation.y,
                offsetX, offsetY, 10, 20);

        dispatchMotionEvents(pointsList);
    }

    /**
     * Same tap helper with a tap count of 2.
     */
    public void webDoubleClick(String locatorString) throws Exception {
        TTWebToucher.webTap(getView(), locatorString, 2);
    }

    // Types text into input field
    public void webType(String locatorString, String textToType) throws Exception {
        // For a TTCustomWebView, scale-change tracking is reset and started before the field is
        // tapped, so that resetWebViewZoomLevel at the end can restore the zoom.
        TTCustomWebView customWebView = null;
        if (getView() instanceof TTCustomWebView) {
            customWebView = (TTCustomWebView) getView();
            customWebView.resetKeepingTrackOfScaleChange();
            customWebView.startKeepingTrackOfScaleChange();
        }

        // Order matters: the tap focuses the field, the empty value clears it, the pause lets that
        // settle, and only then are the keys pressed.
        TTWebToucher.webTap(getView(), locatorString, 1);
        setInputValue(locatorString, "");
        Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
        TTAutomation.keyPress(textToType);
        // If key presses left the field empty, the JavaScript "type" action sets the text, with
        // arg1 the locator and arg2 the text. Empty text skips this, since an empty field is then
        // expected.
        if (textToType.length() > 0 && getInputValue(locatorString).isEmpty()) {
            performAction2(buildActionTwoArgs("type", locatorString, textToType));
            Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
        }

        // Cleanup runs only when no earlier step threw: hide the keyboard, stop tracking scale
        // changes and restore the zoom.
        if (customWebView != null) {
            TTUtils.dismissKeyboard(customWebView, 0);
            customWebView.stopKeepingTrackOfScaleChange();
            customWebView.resetWebViewZoomLevel();
        }
    }


    /**
     * Same sequence as webType. The password travels through key presses and, if needed, the
     * "type" action, whose parameters performAction2 does not log.
     */
    public void webTypePassword(String locatorString, String textToType) throws Exception {
        TTCustomWebView customWebView = null;
        if (getView() instanceof TTCustomWebView) {
            customWebView = (TTCustomWebView) getView();
            customWebView.resetKeepingTrackOfScaleChange();
            customWebView.startKeepingTrackOfScaleChange();
        }

        TTWebToucher.webTap(getView(), locatorString, 1);
        setInputValue(locatorString, "");
        Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
        TTAutomation.keyPress(textToType);
        if (textToType.length() > 0 && getInputValue(locatorString).isEmpty()) {
            performAction2(buildActionTwoArgs("type", locatorString, textToType));
            Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
        }

        if (customWebView != null) {
            TTUtils.dismissKeyboard(customWebView, 0);
            customWebView.stopKeepingTrackOfScaleChange();
            customWebView.resetWebViewZoomLevel();
        }
    }


    /**
     * Each of the following wrappers sends one named JavaScript action. Unused arguments are sent
     * as empty strings.
     */
    public void webSelectFrame(String target) throws Exception {
        performAction2(buildAction("selectFrame", target));
    }

    public void webDragAndDrop(String startXPath, String endXPath) throws Exception {
        performAction2(buildActionTwoArgs("dragAndDrop", startXPath, endXPath));
    }

    /**
     * Sends the same "dragAndDrop" action as webDragAndDrop, so the page cannot tell the two
     * apart.
     */
    public void webDragAndDropToObject(String src, String tgt) throws Exception {
        performAction2(buildActionTwoArgs("dragAndDrop", src, tgt));
    }

    public void webRunScript(String script) throws Exception {
        performAction2(buildAction("runScript", script));
    }

    /**
     * The only action with three arguments: locator, location and direction become arg1, arg2 and
     * arg3.
     */
    public void webScroll(String locatorString, String scrollLocation,
            String scrollDirection) throws Exception {
        performAction2(buildActionThreeArgs("scroll", locatorString, scrollLocation,
            scrollDirection));
    }

    /**
     * A native popup that is already open is used directly. Otherwise the select is tapped and the
     * popup is awaited. If no popup appears in time, selection falls back to JavaScript.
     */
    public void webSelect(String selectLocator, String optionLocator) throws Exception {
        boolean found = (TTActivityManager.getInstance().getCurrentActivity().getPopup() != null);
        if (!found) {
            TTWebToucher.webTap(getView(), selectLocator, 1.f, 1.f, 1,
                    TTWebToucher.DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS);
            found = waitForPopup();
        }
        if (found) {
            // "label=" is rewritten to "text=" so the option matches a native view's text:
            // "label=Red" becomes "text=Red".
            TTNativeElement popupElement = TTNativeElement.elementWithView(TTActivityManager.getInstance().getCurrentActivity().getPopup(), false);
            TTNativeElement option_ele = popupElement.findElement(ParsedLocator.parse(optionLocator.replace("label=", "text=")));
            if (option_ele == null) {
                // When the option is not found at once, the popup's list is scrolled from the top
                // and the search retried.
                option_ele = findInScrollableList(optionLocator.replace("label=", "text="), popupElement);
            }
            if (option_ele == null) {
                throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", optionLocator);
            }
            option_ele.tapWithOptions(new HashMap());

            // If the popup is still open after the option was tapped, a "Done" button is tapped
            // when present, to close it.
            if (TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) {
                TTNativeElement doneButton = popupElement.findElement(ParsedLocator.parse("text=Done"));
                if (doneButton != null) {
                    doneButton.tapWithOptions(new HashMap());
                }
            }
        } else {
            TTLog.log("Unable to find popup window. Defaulting to javascript to select option.");
            // The JavaScript result is a string; anything other than "true" in any case counts as
            // not found.
            if (!Boolean.valueOf(TTAUTJavaScriptEvaluator.getInstance().performWebSelectJavaScript(getView(), selectLocator, optionLocator))) {
                throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", optionLocator);
            }
        }
    }

    /**
     * Returns null when the popup view is not a ViewGroup or has no ListView. Otherwise the first
     * ListView is scrolled and the locator searched again across the whole popup.
     */
    private TTNativeElement findInScrollableList(String optionLocator, TTNativeElement popupElement) throws Exception {
        if (popupElement.getView() instanceof ViewGroup) {
            ListView lv = findListView((ViewGroup) popupElement.getView());
            if (lv != null) {
                TTNativeElement.elementWithView(lv, false).scrollToVisible(optionLocator, "scrollFromTop");
                return popupElement.findElement(ParsedLocator.parse(optionLocator));
            }

        }
        return null;
    }

    /**
     * Searches depth-first in child order and returns the first ListView found. Each ViewGroup
     * child's subtree is searched before its next sibling. The root itself is never tested.
     */
    private ListView findListView(ViewGroup root) {
        int childCount = root.getChildCount();
        for (int i=0; i < childCount; i++) {
            if (root.getChildAt(i) instanceof ListView) {
                return (ListView)root.getChildAt(i);
            } else if (root.getChildAt(i) instanceof ViewGroup) {
                ListView listView = findListView((ViewGroup) root.getChildAt(i));
                if (listView != null) {
                    return listView;
                }
            }
        }
        return null;
    }

    /**
     * Polls for the popup every waitInterval and returns true as soon as one exists. It returns
     * false once the elapsed milliseconds reach getWaitTimeout, so a popup appearing during the
     * last sleep is still noticed by the next loop check.
     */
    private boolean waitForPopup() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        while (TTActivityManager.getInstance().getCurrentActivity().getPopup() == null) {
            if (System.currentTimeMillis() - startTime >= TTAutomationTaskHandler.getWaitTimeout()) {
                return false;
            }
            TTLog.log("waiting for webSelect popup dialog...");
            Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
        }
        return true;
    }

    public void webTouchUp(String locatorString) throws Exception {
        performAction2(buildAction("touchUp", locatorString));
    }

    /**
     * The action map is sent as a JSON string. The pause afterwards gives every action the same
     * fixed delay before the next step runs.
     */
    private void performAction2(Map<String, Object> actionDict)
            throws Exception {
        JsonObject actionDictJson = new JsonObject(actionDict);
        // Only the action name is logged, the parameters may hold typed secrets
        TTLog.log("JDOE TTNativeWebViewElement.performAction: "
                + actionDict.get("name"));
        TTAUTJavaScriptEvaluator.getInstance().performAction(getView(), actionDictJson.toString());
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
	}

    /**
     * The JavaScript answer is stored in command under "return". A JSON object yields its trimmed
     * "value": '{"value":" 3 "}' gives "3", and a JSON null value gives "". Text that is not a
     * JSON object is returned unchanged: "abc" gives "abc".
     */
    private void performOutput(Map<String, Object> command) throws Exception {
        Map outputDict = (Map) command.get("output");
        JsonObject outputDictJson = new JsonObject(outputDict);

        String resultString = TTAUTJavaScriptEvaluator.getInstance().getOutput(getView(), outputDictJson.toString());
        TTLog.log("TTNativeWebViewElement.performOutput, result: " + resultString);

        // if resultString is not dictionary, just return it back to the caller as a string:
        JsonObject resultDict;
        try {
            resultDict = new JsonObject(resultString);
            try {
                Object value = resultDict.get("value");
                String returnString = "";
                // Both a Java null and the JSON null sentinel leave the empty string as the
                // answer.
                if (value != null && value.getClass() != JsonObject.NULL.getClass())
                    returnString = value.toString().trim();
                if (TTLog.s_debug)
                    TTLog.debug("TTNativeWebViewElement.performOutput: output put into the dictionary: " + value);
                command.put("return", returnString);
            } catch (JsonException err) {
                TTLog.log("TTNativeWebViewElement.performOutput not ready ("
                        + outputDictJson.toString() + "), result: " + err);
                command.put("return", "");

                throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
            }
        } catch (JsonException err) {
            if (TTLog.s_debug)
                TTLog.debug("TTNativeWebViewElement.performOutput: output put into the dictionary: " + resultString);
            command.put("return", resultString);
            return;
        }
    }

    /**
     * arg2 is filled with "" so the script always receives both keys.
     */
    private Map<String, Object> buildAction(String name, String param1) {
        return buildActionTwoArgs(name, param1, "");
    }

    /**
     * The result nests as {"name": name, "data": {"params": {"arg1": param1, "arg2": param2}}}.
     */
    private Map<String, Object> buildActionTwoArgs(String name, String param1, String param2) {
        Map<String, String> data_params = new HashMap<String, String>();
        data_params.put("arg1", param1);
        data_params.put("arg2", param2);
        Map<String, Object> action_data = new HashMap<String, Object>();
        action_data.put("params", data_params);
        Map<String, Object> action = new HashMap<String, Object>();
        action.put("name", name);
        action.put("data", action_data);
        return action;
    }

    private Map<String, Object> buildActionThreeArgs(String name, String param1,
            String param2, String param3) {
        Map<String, String> data_params = new HashMap<String, String>();
        data_params.put("arg1", param1);
        data_params.put("arg2", param2);
        data_params.put("arg3", param3);
        Map<String, Object> action_data = new HashMap<String, Object>();
        action_data.put("params", data_params);
        Map<String, Object> action = new HashMap<String, Object>();
        action.put("name", name);
        action.put("data", action_data);
        return action;
    }

    /**
     * This and the next four checks are true only when the script answers "true" in any case. A
     * page not yet loaded gives false rather than an error.
     */
    public boolean isElementChecked(String target) throws Exception {
        return(isOutputTrue("output-elementChecked", target));
    }

    public boolean isElementPresent(String target) throws Exception {
        return(isOutputTrue("output-elementPresent", target));
    }

    public boolean isElementVisible(String target) throws Exception {
        return(isOutputTrue("output-elementVisible", target));
    }

    public boolean isElementReadyForAction(String target) throws Exception {
        return(isOutputTrue("output-elementReadyForAction", target));
    }

    public boolean isTextPresent(String text) throws Exception {
        return(isOutputTrue("output-textPresent", text));
    }

    /**
     * A command with no argument, so arg1 is sent as "".
     */
    public String getHtmlSource() throws Exception {
        return (runOutputCommand("output-htmlSource"));
    }

    private Map<String, Object> buildSimpleCommand(String name) {
        return buildCommand(name, "");
    }

    /**
     * Unlike actions, queries nest as {"command": name, "params": {"arg1": param1, "arg2": ""}},
     * with no "data" level. runOutputCommand puts this map under "output".
     */
    private Map<String, Object> buildCommand(String name, String param1) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("arg1", param1);
        params.put("arg2", "");

        Map<String, Object> command = new HashMap<String, Object>();
        command.put("command", name);
        command.put("params", params);
        return command;
    }

    /**
     * The value is URL-encoded as UTF-8 before it reaches the evaluator: "a b&c" is sent as
     * "a+b%26c".
     */
    public void setInputValue(String locator, String value) throws Exception {
        TTAUTJavaScriptEvaluator.getInstance().setInputValue(getView(), locator, URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * webType and webTypePassword use this to check whether key presses filled the field.
     */
    public String getInputValue(String target) throws Exception {
        return (runOutputCommand("output-inputValue", target));
    }

    public String getElementText(String target) throws Exception {
        return (runOutputCommand("output-elementText", target ));
    }

    public String getAlert() throws Exception {
        return (runOutputCommand("output-alert"));
    }

    public String getConfirmation() throws Exception {
        return (runOutputCommand("output-confirmation"));
    }

    public String getPrompt() throws Exception {
        return (runOutputCommand("output-prompt"));
    }

    public String getBodyText() throws Exception {
        return (runOutputCommand("output-bodyText"));
    }

    public String getCookies() throws Exception {
        return (runOutputCommand("output-cookie"));
    }

    public String getCookieByName(String target) throws Exception {
        return (runOutputCommand("output-cookieByName", target ));
    }

    /**
     * Declared as Object, but the value is the string from runOutputCommand.
     */
    public Object getEval(String script) throws Exception {
        return (runOutputCommand("output-eval", script));
    }

    public String getInnerHTML(String target) throws Exception {
        return (runOutputCommand("output-innerHTML", target));
    }

    public String getLocation() throws Exception {
        return (runOutputCommand("output-location"));
    }

    public String getTitle() throws Exception {
        return (runOutputCommand("output-title"));
    }

    public String getXpathCount(String target) throws Exception {
        return (runOutputCommand("output-xpathCount", target));
    }

    public String getAllElementText(String target) throws Exception {
        return (runOutputCommand("output-allElementText", target));
    }

    public String getAllAttributeValue(String target) throws Exception {
        return (runOutputCommand("output-allAttributeValue", target));
    }

    public String getAttributeValue(String target) throws Exception {
        return (runOutputCommand("output-attributeValue", target));
    }

    /**
     * Any answer other than "true" gives false. WebViewNotLoaded gives false instead of
     * propagating; every other driver error is rethrown.
     */
    private boolean isOutputTrue(String test, String... params) throws Exception {
        try {
            return (runOutputCommand(test, params).equalsIgnoreCase("true"));
        } catch (TouchTestDriverException ex) {
            if ("TouchTestDriverException.WebViewNotLoaded" == ex.getMessageID()) {
                return (false);
            } else {
                throw ex;
            }
        }
    }

    /**
     * The name is passed through unchanged as the query's command name, so any output type the
     * script supports can be requested.
     */
    public String getAccessorOutput(String name, String param1) throws Exception {
        return runOutputCommand(name, param1);
    }

    /**
     * Only zero or one argument can be sent. Two or more leave output null, which is logged and
     * raised as CommandNotSupported.
     */
    private String runOutputCommand(String outputType, String... params) throws Exception {
        Map<String, Object> command = new HashMap<String, Object>();
        Map<String, Object> output = null;
        if (params.length == 1)
            output = buildCommand(outputType, params[0]);
        else if (params.length == 0)
            output = buildSimpleCommand(outputType);
        if (output == null) {
            TTLog.log("The number of arguments passed (" + params.length + ") is not supported.");
            throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported");
        }
        command.put("output", output);
        performOutput(command);

        // Reads the answer that performOutput stored under "return" in this same map.
        return command.get("return").toString();
    }
}
