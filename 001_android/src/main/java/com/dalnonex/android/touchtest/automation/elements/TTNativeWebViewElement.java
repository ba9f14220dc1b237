/*
 * Wraps a WebView so test automation can drive the page inside it and read values back, talking to
 * the TTWebViewClient that TouchTestDriver holds for this view, looked up again on every call.
 * Input methods build a task map {name, data:{params:{arg1, arg2}}}, serialize it with Jackson and
 * hand it to performJavaScriptAction. Each query method puts a {command, params} map under
 * "output" in a holder map. performOutput sends that inner map, parses the JSON reply, and stores
 * its "value" field under "return" in the holder, where the caller reads and casts it. An empty
 * reply becomes a WebViewNotLoaded driver exception, which the two presence checks turn into
 * false.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClient;
import com.dalnonex.jackson.map.ObjectMapper;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class TTNativeWebViewElement extends TTNativeElement
{
	protected TTNativeWebViewElement (WebView webView)
	{
		super (webView);
	}

	// general
	public boolean isReady ()
	{
		TTWebViewClient webViewClient = TouchTestDriver.getInstance ().getWebViewClient (this.getView ());
		// Boolean.parseBoolean gives true only for the text "true" in any case, so a null or
		// "undefined" result from the page reads as not ready.
		return Boolean.parseBoolean (webViewClient.evaluateJavaScript ("window.ttr_initialized"));
	}

	@Override
	public WebView getView ()
	{
		// Narrows the stored view to WebView, the type the constructor takes.
		return (WebView)super.getView ();
	}

	// input
	public void webClick (String arg) throws Exception
	{
		// With one argument, the value goes into arg1 and arg2 is sent as an empty string.
		Map<String, Object> action = getSingleArgumentTask ("click", arg);
		this.performAction (action);
	}

	public void webDoubleClick (String arg) throws Exception
	{
		Map<String, Object> action = getSingleArgumentTask ("doubleClick", arg);
		this.performAction (action);
	}

	public void webTypePassword (String value, String arg) throws Exception
	{
		// The typed value goes into arg1 and the locator argument into arg2; performAction keeps
		// this task's parameters out of the log.
		Map<String, Object> action = getTwoArgumentTask ("typePassword", value, arg);
		this.performAction (action);
	}

	public void webSelectFrame (String arg) throws Exception
	{
		Map<String, Object> action = getSingleArgumentTask ("selectFrame", arg);
		this.performAction (action);
	}

	public void webDragAndDrop (String arg, String value) throws Exception
	{
		Map<String, Object> action = getTwoArgumentTask ("dragAndDrop", arg, value);
		this.performAction (action);
	}

	public void webDragAndDropToObject (String apiCallElement, String apiCallLocator) throws Exception
	{
		// Sends the same "dragAndDrop" task as webDragAndDrop; only the parameter names differ,
		// and the first argument still becomes arg1.
		Map<String, Object> action = getTwoArgumentTask ("dragAndDrop", apiCallElement, apiCallLocator);
		this.performAction (action);
	}

	public void webRunScript (String value) throws Exception
	{
		Map<String, Object> action = getSingleArgumentTask ("runScript", value);
		this.performAction (action);
	}

	public void webSelect (String value, String arg) throws Exception
	{
		Map<String, Object> action = getTwoArgumentTask ("select", value, arg);
		this.performAction (action);
	}

	public void webTouchUp (String value) throws Exception
	{
		Map<String, Object> action = getSingleArgumentTask ("touchUp", value);
		this.performAction (action);
	}

	private void performAction (Map<String, Object> action) throws Exception
	{
		TTWebViewClient webViewClient = TouchTestDriver.getInstance ().getWebViewClient (this.getView ());
		// Advances the automation's page-loaded counter before every action is dispatched, so it
		// runs even when the script later fails.
		TTAutomation.nextWebPageLoadedCounter ();
		// password tasks are logged by name only so their arguments stay out of the log
		TTLog.log ("JANE TTNativeWebViewElement.performAction: " + ("typePassword".equals (action.get ("name")) ? action.get ("name") : new ObjectMapper ().writeValueAsString (action)));
		// The page receives the whole task map as one JSON string, for example
		// {"name":"click","data":{"params":{"arg1":"#btn","arg2":""}}}.
		webViewClient.performJavaScriptAction (new ObjectMapper ().writeValueAsString (action));
	}

	// outputs
	@SuppressWarnings("unchecked")
	private void performOutput (Map<String, Object> output) throws Exception
	{
		TTWebViewClient webViewClient = TouchTestDriver.getInstance ().getWebViewClient (this.getView ());

		TTLog.log ("TTNativeWebViewElement.performOutput: " + new ObjectMapper ().writeValueAsString (output.get ("output")));
		// Only the inner command map is sent; the outer holder map stays local and carries the
		// result back to the caller under "return".
		String result = webViewClient.performJavaScriptOutput (new ObjectMapper ().writeValueAsString (output.get ("output")));

		try
		{
			// The reply is read as a JSON object; when there is no content to parse, Jackson
			// raises EOFException, which is handled below, while other parse errors propagate
			// unchanged.
			Map<String, Object> resultObject = new ObjectMapper ().readValue (result, Map.class);
			TTLog.log ("TTNativeWebViewElement.performOutput, result: " + result);
			// A reply of {"value":"Home"} stores "Home"; a JSON null reply parses to a null map
			// and stores an empty string instead.
			output.put ("return", resultObject != null ? resultObject.get ("value") : "");
		}
		catch (EOFException e)
		{
			TTLog.log ("TTNativeWebViewElement.performOutput not ready (" + new ObjectMapper ().writeValueAsString (output.get ("output")) + "), result: " + e);
			// The message ID matches a key in the Exceptions bundle, and callers compare against
			// it to tell an unloaded page from other failures.
			throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
		}
	}

	private Map<String, Object> getSingleArgumentTask (String taskName, String value)
	{
		return getTwoArgumentTask (taskName, value, "");
	}

	/**
	 * Keys are fixed, so getTwoArgumentTask("select", "label=A", "#id") yields {name:"select",
	 * data:{params:{arg1:"label=A", arg2:"#id"}}}.
	 */
	private Map<String, Object> getTwoArgumentTask (String taskName, String value, String arg)
	{
		Map<String, Object> params = new HashMap<String, Object> ();
		params.put ("arg1", value);
		params.put ("arg2", arg);

		Map<String, Object> data = new HashMap<String, Object> ();
		data.put ("params", params);

		Map<String, Object> action = new HashMap<String, Object> ();
		action.put ("name", taskName);
		action.put ("data", data);

		return action;
	}

	private Map<String, Object> getOutput (String command)
	{
		return getOutput (command, "");
	}

	/**
	 * Query commands carry their single argument in arg1 with arg2 always empty, and unlike action
	 * tasks they have no "data" wrapper.
	 */
	private Map<String, Object> getOutput (String command, String arg)
	{
		Map<String, Object> params = new HashMap<String, Object> ();
		params.put ("arg1", arg);
		params.put ("arg2", "");

		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("command", command);
		output.put ("params", params);

		return output;
	}

	public String getHtmlSource () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-htmlSource"));

		performOutput (output);

		return (String)output.get ("return");
	}

	public boolean isElementPresent (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-elementPresent", value));

		// An unloaded page reports the element as absent instead of failing; any other driver
		// exception is rethrown.
		try
		{
			performOutput (output);
			return (Boolean)output.get ("return");
		}
		catch (TouchTestDriverException ex)
		{
			if ("TouchTestDriverException.WebViewNotLoaded" == ex.getMessageID ())
				return false;

			throw ex;
		}
	}

	public boolean isElementReadyForAction (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-elementReadyForAction", value));

		// Same handling as isElementPresent: a page that has not loaded yet means not ready, not
		// an error.
		try
		{
			performOutput (output);
			return (Boolean)output.get ("return");
		}
		catch (TouchTestDriverException ex)
		{
			if ("TouchTestDriverException.WebViewNotLoaded" == ex.getMessageID ())
				return false;

			throw ex;
		}
	}

	public String getInputValue (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-inputValue", value));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getElementText (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-elementText", value));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getAlert () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-alert"));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getConfirmation () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-confirmation"));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getPrompt () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-prompt"));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getBodyText () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-bodyText"));

		performOutput (output);

		return (String)output.get ("return");
	}

	/**
	 * Returned uncast because a script result may be any JSON type, such as a string, number, list
	 * or map.
	 */
	public Object getEval (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-eval", value));

		performOutput (output);

		return output.get ("return");
	}

	public String getInnerHTML (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-innerHTML", value));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getLocation () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-location"));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getTitle () throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-title"));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getXpathCount (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-xpathCount", value));

		performOutput (output);

		return (String)output.get ("return");
	}

	public String getAttributeValue (String value) throws Exception
	{
		Map<String, Object> output = new HashMap<String, Object> ();
		output.put ("output", getOutput ("output-attributeValue", value));

		performOutput (output);

		return (String)output.get ("return");
	}
}
