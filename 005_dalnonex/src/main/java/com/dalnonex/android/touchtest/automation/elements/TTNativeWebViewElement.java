/*
 * Drives a WebView from native test code by sending JSON commands to script in the page, through
 * the web view client that the driver singleton keeps for this view. Each action is built as a
 * nested map, serialized, and passed to performJavaScriptAction. Each query builds a command map
 * and wraps it under "output" in a holder map. performOutput sends the inner map, parses the JSON
 * reply, and writes its "value" back into the holder under "return", where the public getter reads
 * and casts it. A reply that ends while it is being parsed becomes a TouchTestDriverException with
 * ID WebViewNotLoaded.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.webkit.WebView;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClient;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

public class TTNativeWebViewElement extends TTNativeElement {

	protected TTNativeWebViewElement(WebView view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}

	@Override
	public WebView getView() {
		return (WebView) super.getView();
	}

	/**
	 * parseBoolean is true only for the text "true" in any case, so any other reply from the page,
	 * null included, reads as not ready.
	 */
	public boolean isReady() {
		return Boolean
				.parseBoolean(TouchTestDriver
						.getInstance()
						.getWebViewClient(this.getView())
						.evaluateJavaScript("window.ttr_initialized"));
	}

	// *********** web action methods ***********

	public void webClick(String locator) throws Exception {
		// A simple action carries the locator in arg1 and an empty arg2.
		performAction(buildSimpleAction("click", locator));
	}

	public void webDoubleClick(String locator) throws Exception {
		performAction(buildSimpleAction("doubleClick", locator));
	}

	public void webType(String locator, String text) throws Exception {
		performAction(buildActionWithArgs("type", locator, text));
	}

	public void webTypePassword(String locator, String text) throws Exception {
		performAction(buildActionWithArgs("typePassword", locator, text));
	}

	public void webSelectFrame(String locator) throws Exception {
		performAction(buildSimpleAction("selectFrame", locator));
	}

	/**
	 * Both drag methods send the same action name, "dragAndDrop"; only arg2 differs, holding an
	 * offset here and a destination locator in webDragAndDropToObject.
	 */
	public void webDragAndDrop(String locator, String offset) throws Exception {
		performAction(buildActionWithArgs("dragAndDrop", locator, offset));
	}

	public void webDragAndDropToObject(String locatorOfObjectToBeDragged, String locatorOfDragDestinationObject)
			throws Exception {
		performAction(buildActionWithArgs("dragAndDrop", locatorOfObjectToBeDragged, locatorOfDragDestinationObject));
	}

	/**
	 * The script text itself travels as arg1 in place of a locator.
	 */
	public void webRunScript(String script) throws Exception {
		performAction(buildSimpleAction("runScript", script));
	}

	public void webSelect(String locator, String optionOrValueAtCurrentIndex) throws Exception {
		performAction(buildActionWithArgs("select", locator, optionOrValueAtCurrentIndex));
	}

	public void webTouchUp(String locator) throws Exception {
		performAction(buildSimpleAction("touchUp", locator));
	}

	@SuppressWarnings("unchecked")
	private void performAction(Map<String, Object> action) throws Exception {
		// The client is looked up again for every call rather than held in a field.
		TTWebViewClient wc = TouchTestDriver.getInstance().getWebViewClient(this.getView());
		// The page-loaded counter is advanced before each action is sent, not after.
		TTAutomation.nextWebPageLoadedCounter();
		// For typePassword only the action name is logged, so the typed text does not reach the
		// log.
		TTLog.log("KARO TTNativeWebViewElement.performAction: " + ("typePassword".equals(action.get("name")) ? action.get("name") : new JsonMapper().toJson(action)));
		wc.performJavaScriptAction(new JsonMapper().toJson(action));
	}

	@SuppressWarnings("unchecked")
	private void performOutput(Map<String, Object> output) throws Exception {
		TTWebViewClient wc = TouchTestDriver.getInstance().getWebViewClient(this.getView());
		TTLog.log("TTNativeWebViewElement.performOutput: " + new JsonMapper().toJson(output.get("output")));
		// Only the inner command map is serialized and sent; the holder map stays on the native
		// side to receive the result.
		String result = wc.performJavaScriptOutput(new JsonMapper().toJson(output.get("output")));
		try {
			Map<String, Object> resultObj = new JsonMapper().fromJson(result, Map.class);

			TTLog.log("TTNativeWebViewElement.performOutput, result: " + result);
			// If parsing yields null, "return" is set to an empty string. Otherwise it is whatever
			// "value" held: for example, a reply of {"value":true} stores Boolean true.
			Object actualResult = "";
			if (resultObj != null) {
				actualResult = resultObj.get("value");
			}
			output.put("return", actualResult);
		}
		catch (java.io.EOFException e) {
			TTLog.log("TTNativeWebViewElement.performOutput not ready (" + new JsonMapper().toJson(output.get("output")) + "), result: " + e);
			throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
		}
	}

	private Map<String, Object> buildSimpleAction(String name, String locator) {
		return buildActionWithArgs(name, locator, "");
	}

	/**
	 * Example: webType("id=q", "abc") builds
	 * {"name":"type","data":{"params":{"arg1":"id=q","arg2":"abc"}}}.
	 */
	private Map<String, Object> buildActionWithArgs(String name,
			String firstArg, String secondArg) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("arg1", firstArg);
		params.put("arg2", secondArg);

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("params", params);

		Map<String, Object> action = new HashMap<String, Object>();
		action.put("name", name);
		action.put("data", data);
		return action;
	}

	private Map<String, Object> buildOutputAction(String outputName) {
		return buildOutputCommand(outputName, "");
	}

	/**
	 * Output commands have no "data" level, and the name goes under "command". For example,
	 * isElementPresent("id=q") sends
	 * {"command":"output-elementPresent","params":{"arg1":"id=q","arg2":""}}.
	 */
	private Map<String, Object> buildOutputCommand(String outputName, String option) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("arg1", option);
		params.put("arg2", "");

		Map<String, Object> output = new HashMap<String, Object>();
		output.put("command", outputName);
		output.put("params", params);
		return output;
	}

	// *********** web output methods ***********

	public String getHtmlSource() throws Exception {
		// Each getter uses a fresh holder map, which performOutput fills under "return".
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-htmlSource"));
		performOutput(output);
		return (String) output.get("return");
	}

	public boolean isElementPresent(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-elementPresent", locator));
		try {
			performOutput(output);
			return (Boolean) output.get("return");
		} catch (TouchTestDriverException e) {
			// Only the not-loaded case answers false, since nothing can be found in a page that
			// has not loaded; any other driver exception goes to the caller.
			if ("TouchTestDriverException.WebViewNotLoaded" == e
					.getMessageID()) {
				return false;
			} else {
				throw e;
			}
		}
	}

	public boolean isElementReadyForAction(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-elementReadyForAction", locator));
		try {
			performOutput(output);
			return (Boolean) output.get("return");
		} catch (TouchTestDriverException e) {
			// As in isElementPresent, a web view that has not loaded counts as the element not
			// being ready, rather than as an error.
			if ("TouchTestDriverException.WebViewNotLoaded" == e
					.getMessageID()) {
				return false;
			} else {
				throw e;
			}
		}
	}

	public String getInputValue(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-inputValue", locator));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getElementText(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-elementText", locator));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getAlert() throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-alert"));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getConfirmation() throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-confirmation"));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getPrompt() throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-prompt"));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getBodyText() throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-bodyText"));
		performOutput(output);
		return (String) output.get("return");
	}

	/**
	 * The result is returned uncast, because evaluated script may give back any JSON type.
	 */
	public Object getEval(String javascript) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-eval", javascript));
		performOutput(output);
		return output.get("return");
	}

	public String getInnerHTML(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-innerHTML", locator));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getLocation() throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-location"));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getTitle() throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputAction("output-title"));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getXpathCount(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-xpathCount", locator));
		performOutput(output);
		return (String) output.get("return");
	}

	public String getAttributeValue(String locator) throws Exception {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("output", buildOutputCommand("output-attributeValue", locator));
		performOutput(output);
		return (String) output.get("return");
	}

}
