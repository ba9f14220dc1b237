/*
 * Instruments WebViews so that test-driver scripts get injected into loaded pages, and so that
 * custom-scheme URLs sent by those scripts are captured instead of followed. injectIfRequired is
 * the entry point. It inspects the class of the attached client. If that class's hierarchy
 * declares both onPageFinished and shouldOverrideUrlLoading, the client stays in place and only
 * JavaScript bridges are added. Otherwise a wrapper replaces it, and every callback is forwarded
 * to the original. The page-load and URL logic sits in public static process methods that the
 * wrapper overrides call. Those methods share static flags and the last loaded URL across all
 * WebViews. getInstalled reads the current client back through reflection on private framework
 * fields.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Wraps the installed WebViewClient.
 */

public class TTWebViewClientWrapper extends WebViewClient {
	/**
	 * Compared against the exact class name of the attached client, so only these two classes are
	 * forced into wrapping. Their subclasses go through the normal inheritance check instead.
	 */
	private final static String iceCreamCordovaClientName = "org.apache.cordova.IceCreamCordovaWebViewClient";
	private final static String cordovaClientName = "org.apache.cordova.CordovaWebViewClient";

	/**
	 * The client that was installed before wrapping; every override forwards to it. It is never
	 * null after construction, because the constructor substitutes a plain WebViewClient.
	 */
	private WebViewClient wrappedClient;
	private WebView webView;

	/**
	 * Any URL starting with one of these three prefixes is claimed by processUrlLoading, so the
	 * WebView does not navigate to it. Only recorder URLs are acted on, and only while recording.
	 */
	private static final String recorderScheme = "ttwr://";
	private static final String automationScheme = "ttwa://";
	private static final String logScheme = "ttlog://";
	private static final String anchorMarker = "#";
	private static final String queryMarker = "?";
	
	/**
	 * Memo of isPointCuttable per client class. It is static, unsynchronized, and grows by one
	 * entry for each distinct class checked.
	 */
	private static final Map<Class, Boolean> cachedPointCutResults = new HashMap<Class, Boolean>();
	/**
	 * Static state shared by every WebView and wrapper. reloadJsRequested and pageLoadStarted are
	 * one-shot flags, both cleared after the next injection.
	 */
	private static String lastLoadedUrl = null;
	private static boolean reloadJsRequested = false;
	private static boolean pageLoadStarted = false;
	
	/**
	 * Enables JavaScript and registers the bridge objects the injected scripts call. The same
	 * evaluator singleton is exposed under two names. TTResources must exist before injectScript
	 * runs, because every injected URL calls TTResources.loadResource.
	 */
	private static void addJavascriptInterfaces(WebView webView) {
		if (TTLog.s_debug) {
			TTLog.debug("Adding TTD Javascript interfaces");
		}
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new TTAUTResourceLoader(), "TTResources");
		webView.addJavascriptInterface(new AUTGetRecordedAction(), "autGetRecordedAction");
		webView.addJavascriptInterface(new AUTCheckActive(), "checkWebViewIsActive");
		webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "touchLocatorJavascriptOutputEvaluator");
		webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "autJavascriptOutputEvaluator");
	}
	
	/**
	 * Forces the next eligible processPageFinished to inject, even when the URL has not changed.
	 */
	public static void reloadJS() {
		reloadJsRequested = true;
	}
	
	/**
	 * Only sets the flag; view, url and favicon are not used.
	 */
	public static void processPageStarted(WebView view, String url, Bitmap favicon) {
		TTLog.debug("onPageStarted ");
		// the next onPageFinished injects the scripts again
		pageLoadStarted = true;
	}
	
	public static void processPageFinished(android.webkit.WebView view, java.lang.String url) {
		// Scheme check is case-insensitive. URLs such as about:blank skip injection but still
		// reach setWebPageLoad at the end.
		String lowerCaseUrl = url.toLowerCase();
		if (lowerCaseUrl.startsWith("http") || lowerCaseUrl.startsWith("file") || lowerCaseUrl.startsWith("data:text/html")) {
			// Computed before lastLoadedUrl is updated, so it compares against the previous page.
			// anchorNavigation is only used in the log message.
			boolean differentUrl = !url.equals(lastLoadedUrl);
			boolean anchorNavigation = isAnchorOfLastUrl(url);
			if (lastLoadedUrl == null || differentUrl) {
				lastLoadedUrl = url;
			}
			if (reloadJsRequested || differentUrl || pageLoadStarted) {
				TTLog.debug("onPageFinished " + view + ", " + url + " : injecting as it is file/http protocol.  Reload JS? " + reloadJsRequested + " Page started loading? " + pageLoadStarted);
				injectScripts(view);
				// Both flags are cleared only when injection runs, so a request made while
				// non-http pages load stays pending.
				reloadJsRequested = false;
				pageLoadStarted = false;
			} else {
				TTLog.debug("onPageFinished page not reloaded --> not reloading JS for " + url + " because new url? " + differentUrl + " (" + lastLoadedUrl + ") and has anchor? " + anchorNavigation + " Page started loading? " + pageLoadStarted);
			}
		} else {
			TTLog.debug("onPageFinished " + view + ", " + url + " : not injecting as not a file/http protocol");
		}
		// Reports a finished page load to automation whether or not scripts were injected.
		TTAutomation.setWebPageLoad(true);
	}

	/**
	 * The returned true stops the wrapper's shouldOverrideUrlLoading from forwarding to the app's
	 * client. Log and automation URLs are swallowed here with no further action.
	 */
	public static boolean processUrlLoading(WebView view, String url) {
		boolean wasHandled = false;

		if (url.startsWith(logScheme) || url.startsWith(recorderScheme)
				|| url.startsWith(automationScheme)) {
			if (TTRecorder.isRecording() == true
					&& url.startsWith(recorderScheme)) {
				handleRecordingUrl(view, url);
			}

			wasHandled = true;
		}

		if (wasHandled) {
			TTLog.debug("shouldOverrideUrlLoading " + view + ", " + url + " (TTD protocol)");
		}
		else {
			TTLog.debug("shouldOverrideUrlLoading " + view + ", " + url);	
		}
		
		return wasHandled;
	}

	private static boolean isAnchorOfLastUrl(String urlString) {
		try {
			URL url = new URL(urlString);
			String anchor = url.getRef();
			String query = url.getQuery();
			TTLog.debug("The anchor reference for " + urlString + " is " + anchor + " and the query string is " + query);
			if (anchor == null) {
				return false;
			} else {
				int urlIndex = urlString.indexOf(anchorMarker);
				// The '?' index is taken only when URL parsing found a query, so a '?' inside the
				// ref alone does not count.
				int queryIndex = query == null ? -1 : urlString.indexOf(queryMarker);
				if (queryIndex >= 0 && urlIndex >= queryIndex) {
					// looks like the anchor is in the query string, not actually an anchor
					return false;
				}
				String documentUrl = urlString.substring(0, urlIndex);
				return lastLoadedUrl != null ? lastLoadedUrl.startsWith(documentUrl) : false;
			}
		} catch (MalformedURLException ex) {
			TTLog.debug("The url given is malformed and not considered a valid URL: " + urlString);
			return false;
		}
	}

	/**
	 * The front end method for subsequent util methods.
	 */
	public static WebViewClient getInstalled(WebView webView) {
		// API 16 and above reads through mProvider; older versions read mCallbackProxy directly.
		// Any reflection failure is caught and logged and yields null, including a missing field
		// or a failed cast.
		WebViewClient installed = null;

		try {
			installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? getClientFromProvider(webView)
					: getClientFromCallbackProxy(webView);
		} catch (Exception e) {
			TTLog.log("Unable get installed web view client", e);
		}

		return installed;
	}

	/**
	 * Reflects the mCallbackProxy field of the given WebView in order to
	 * retrieve the installed WebViewClient.
	 */
	private static WebViewClient getClientFromCallbackProxy(WebView webView) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// getDeclaredField searches only the exact runtime class, not its superclasses, so a field
		// declared on a parent throws NoSuchFieldException. A null proxy yields null.
		WebViewClient client = null;
		String mCallbackProxyName = "mCallbackProxy";
		Field mCallbackProxyField = WebView.class.getDeclaredField(mCallbackProxyName);
		mCallbackProxyField.setAccessible(true);
		Object mCallbackProxyObject = mCallbackProxyField.get(webView);

		if (mCallbackProxyObject != null) {
			String mWebViewClientName = "mWebViewClient";
			Field mWebViewClientField = mCallbackProxyObject.getClass().getDeclaredField(mWebViewClientName);
			mWebViewClientField.setAccessible(true);
			client = (WebViewClient) mWebViewClientField.get(mCallbackProxyObject);
		}

		return client;
	}

	/**
	 * Reflects the following fields to retrieve the installed WebViewClient:
	 *
	 * mProvider ->
	 *   "com.android.webview.chromium.WebViewChromium"
	 *     mContentsClientAdapter
	 *   otherwise
	 *     mCallbackProxy
	 *   -> mWebViewClient
	 */
	private static WebViewClient getClientFromProvider(WebView webView) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		WebViewClient client = null;
		String mProviderName = "mProvider";
		Field mProviderField = WebView.class.getDeclaredField(mProviderName);
		mProviderField.setAccessible(true);
		Object mProviderObject = mProviderField.get(webView);

		if (mProviderObject != null) {
			Field fieldOfMCallbackProxyOrMContentsClientAdapter = null;

			// Exact class-name match, so a subclass of this provider takes the mCallbackProxy
			// branch.
			if (mProviderObject.getClass().getName().equals("com.android.webview.chromium.WebViewChromium")) {
				String mContentsClientAdapterName = "mContentsClientAdapter";
				fieldOfMCallbackProxyOrMContentsClientAdapter = mProviderObject.getClass().getDeclaredField(mContentsClientAdapterName);
			} else {
				String mCallbackProxyName = "mCallbackProxy";
				fieldOfMCallbackProxyOrMContentsClientAdapter = mProviderObject.getClass().getDeclaredField(mCallbackProxyName);
			}

			fieldOfMCallbackProxyOrMContentsClientAdapter.setAccessible(true);
			Object mCallbackProxyOrContentsClientAdapterObject = fieldOfMCallbackProxyOrMContentsClientAdapter.get(mProviderObject);

			if (mCallbackProxyOrContentsClientAdapterObject != null) {
				String mWebViewClientName = "mWebViewClient";
				Field mWebViewClientField = mCallbackProxyOrContentsClientAdapterObject.getClass().getDeclaredField(mWebViewClientName);
				mWebViewClientField.setAccessible(true);
				client = (WebViewClient) mWebViewClientField.get(mCallbackProxyOrContentsClientAdapterObject);
			}
		}

		return client;
	}

	/**
	 * Front end method for subsequent methods.  Injects TTWebViewClientWrapper
	 * if the installed client is not already derived from it and the installed
	 * client is not registered as a special case as determined via reflection
	 * on its class.
	 */
	public static void injectIfRequired(WebView webView, Object attached, String triggerMethodForDebugPurpose) {
		// attached may be null or not a WebViewClient at all; "<null>" is only for logging.
		Class <?> webViewClientClass = attached == null ? null : attached.getClass();
		String webViewClientClassName = webViewClientClass == null ? "<null>" : webViewClientClass.getName();

		if (TTLog.s_debug) {
			TTLog.log("TTWebViewClientWrapper.injectIfRequired from " + triggerMethodForDebugPurpose + " with attached = " + attached + " of class " + webViewClientClassName);
		}

		// Prevents wrapping a wrapper. instanceof is false for null, so null continues on to be
		// wrapped.
		if (attached instanceof TTWebViewClientWrapper) {
			// injection only required if installed client is not already derived from us.
			return;
		}

		WebViewClient realClient = null;
		boolean isPointCuttable = false;

		// A null or non-WebViewClient attached object leaves realClient null and isPointCuttable
		// false. It is therefore wrapped around a default WebViewClient supplied by the
		// constructor.
		if (attached instanceof WebViewClient) {
			realClient = (WebViewClient) attached;
			isPointCuttable = isPointCuttable(webViewClientClass);
		} else {
			TTLog.debug(webViewClientClassName + " is not an instance of WebViewClient.  TTW Client wrapping required.");
		}

		if (isPointCuttable) {
			// The client stays installed, so only the bridges are registered here. The constructor
			// that would add them is never called.
			addJavascriptInterfaces(webView);
			TTLog.debug(webViewClientClassName + " does not need TTW Client wrapping.");
		} else {
			TTLog.debug("TTW Client wrapping required.  Processing " + webViewClientClassName + "...");
			// Replaces the installed client; reading it back via reflection serves only the log
			// line.
			webView.setWebViewClient(new TTWebViewClientWrapper(webView, realClient));
			WebViewClient client = TTWebViewClientWrapper.getInstalled(webView);
			TTLog.debug("Just attached " + client);
		}
	}

	/**
	 * Boolean check for a given class that returns true when
	 * TTWebViewClientWrapper does not need to be injected, false otherwise.
	 */
	private static boolean isPointCuttable(Class <?> clazz) {
		boolean canHandle = false;
		String clazzName = clazz.getName();

		// A hit returns the stored answer without walking the hierarchy again. Misses of every
		// kind are stored, including the base class and the two named classes.
		if (cachedPointCutResults.containsKey(clazz)) {
			canHandle = cachedPointCutResults.get(clazz);

			if (TTLog.s_debug) {
				TTLog.debug(clazzName + " is already cached and " + (canHandle == true ? "can" : "cannot") + " be handled." + (canHandle == false ? "  TTW Client wrapping required." : ""));
			}
		} else {
			// Class equality means a plain WebViewClient declares no overrides of its own.
			if (WebViewClient.class.equals(clazz)) {
				TTLog.debug("Current class is a direct instance of android.widget.WebViewClient.  TTW Client wrapping required.");
			} else if (iceCreamCordovaClientName.equals(clazzName) || cordovaClientName.equals(clazzName)) {
				TTLog.debug(clazzName + " is a special case where point-cutting will not work.  TTW Client wrapping required.");
			} else {
				TTLog.debug(clazzName + " is not cached.  Processing...");
				canHandle = inheritsHandlerMethods(clazz);
			}

			if (TTLog.s_debug) {
				TTLog.debug("Caching " + clazzName + " with class being point-cut able set to " + canHandle);
			}

			cachedPointCutResults.put(clazz, canHandle);
		}

		return canHandle;
	}

	/**
	 * Checks the given class and superclasses up to, but not including,
	 * android.webkit.WebViewClient.
	 */
	private static boolean inheritsHandlerMethods(Class <?> clazz) {
		// Walks up from clazz and stops at WebViewClient or once both methods are found. The two
		// methods may sit on different levels. Example: B declares onPageFinished and its parent A
		// declares shouldOverrideUrlLoading, so B gives true. Only the (WebView, String)
		// signatures count.
		boolean canHandle = false;
		Class <?> currentClazz = clazz;
		boolean foundHandleOverrideUrlLoading = false;
		boolean foundHandleOnPageFinished = false;

		while (currentClazz != WebViewClient.class && canHandle == false) {
			// Once found, a method is not searched for again in higher classes.
			if (foundHandleOnPageFinished == false) {
				foundHandleOnPageFinished = declaresMethod(currentClazz, "onPageFinished", WebView.class, String.class);
			}

			if (foundHandleOverrideUrlLoading == false) {
				foundHandleOverrideUrlLoading = declaresMethod(currentClazz, "shouldOverrideUrlLoading", WebView.class, String.class);
			}

			canHandle = foundHandleOnPageFinished == true && foundHandleOverrideUrlLoading == true;
			currentClazz = currentClazz.getSuperclass();
		}

		return canHandle;
	}

	/**
	 * Boolean check via reflection to report whether the given class
	 * contains the given method.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean declaresMethod(Class <?> clazz, String method, Class... types) {
		// getDeclaredMethod sees only methods declared on that class, not inherited ones, which is
		// why the caller walks the superclasses. A null class returns false. Any other reflection
		// exception is logged and also treated as not found.
		boolean found = false;

		if (clazz == null) {
			return found;
		}

		String clazzName = clazz.getName();

		try {
			clazz.getDeclaredMethod(method, types);
			found = true;
			TTLog.debug("Current class (" + clazzName + ") can handle " + method);
		} catch (NoSuchMethodException nsme) {
			TTLog.debug("Current class (" + clazzName + ") cannot handle " + method);
		} catch (Exception e) {
			TTLog.debug("Current class (" + clazzName + ") failed to handle " + method + " due to: " + e);
		}

		return found;
	}

	/**
	 * Registers the bridges before the caller installs this wrapper. A null client is replaced so
	 * that delegation never hits null.
	 */
	private TTWebViewClientWrapper(WebView webView, WebViewClient callBackProxy) {
		this.webView = webView;
		this.wrappedClient = callBackProxy != null ? callBackProxy : new WebViewClient();
		addJavascriptInterfaces(this.webView);
	}

	private static void injectScripts(WebView webView) {
		// Asks the page whether TTW is defined and finished loading.
		String jsTTWPresentString = "javascript:eval(\"(typeof TTW !== 'undefined') && TTW.loaded;\");";
		// Boolean.valueOf(String) is true only for "true", ignoring case. A null or any other
		// evaluator result therefore leads to a full injection.
		boolean areTTWScriptsLoaded = Boolean
				.valueOf(TTAUTJavaScriptEvaluator.getInstance().execute(webView, jsTTWPresentString));

		if (areTTWScriptsLoaded == false) {
			if (TTLog.s_debug) {
				TTLog.debug("Loading and evaluating all TTW scripts");
			}

			// Concatenated scripts are addressed by index names "0", "1", and so on. The array is
			// used only for its length.
			if (TTAUTResourceLoader.isConcatenated() == true) {
				String[] scripts = TTScriptDataLoader.getScriptData();
				
				for (int i = 0; i < scripts.length; i++) {
					injectScript(webView, String.valueOf(i));
				}
			} else {
				// Each script is a separate loadUrl call, issued in the listed order.
				injectScript(webView, "TTW.js");
				injectScript(webView, "Automation/elementFinders.js");
				injectScript(webView, "Automation/findElement.js");
				injectScript(webView, "Recording/getLocator.js");
				injectScript(webView, "Recording/locatorBuilders.js");
				injectScript(webView, "Automation/automationUtils.js");
				injectScript(webView, "Automation/cookieUtils.js");
				injectScript(webView, "Automation/getOutput.js");
				injectScript(webView, "Automation/performAction.js");
				injectScript(webView, "Automation/performWait.js");
				injectScript(webView, "Automation/TTWAutomation.js");
				injectScript(webView, "Recording/TTWRecorder.js");
				injectScript(webView, "TouchTestLocator/TouchTestLocator.js");
				// TTWinit.js is loaded after all other scripts
				injectScript(webView, "TTWinit.js");
			}
		} else {
			if (TTLog.s_debug) {
				TTLog.debug("All TTW scripts are loaded");
			}
		}
	}
	private static void injectScript(WebView webView, String scriptName) {
		if (TTLog.s_debug) {
			TTLog.debug("Loading and evaluating " + scriptName);
		}

		// The script name sits inside a single-quoted JavaScript string, so it must not contain a
		// quote. The string that loadResource returns is passed to eval.
		webView.loadUrl("javascript:eval(TTResources.loadResource('" + scriptName + "'));");
	}

	private static void handleRecordingUrl(WebView webView, String urlString) {
		if (TTRecorder.isRecording() == true) {

			if (urlString.startsWith("ttwr://pendingType")) {
				try {
					String isPassword = "false";
					URI uri = new URI(urlString);
					List <NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");

					String value = "";
					String locator = "";

					for (NameValuePair param : params) {
						if ("value".equals(param.getName())) {
							value = URLDecoder.decode(param.getValue());
						} else if ("locator".equals(param.getName())) {
							locator = URLDecoder.decode(param.getValue());
						} else if ("isPassword".equals(param.getName())) {
							isPassword = param.getValue();
						}
					}

					if (value.length() > 0 && locator.length() > 0) {
						TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();
						touchTestDriver.setPendingType(value, locator, Boolean.valueOf(isPassword));
					}
				} catch (Exception e) {
					TTLog.log("Unable to record url : " + urlString, e);
				}
			} else if (urlString.startsWith("ttwr://keyboardReturn")) {
				TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();
				if (touchTestDriver.isPendingType()) {
					TTRecorder.recordPendingType();
				}
				TTRecorder.recordKeyboardReturn(webView);
			} else if (urlString.startsWith("ttwr://keyboardTab")) {
				TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();
				if (touchTestDriver.isPendingType()) {
					TTRecorder.recordPendingType();
				}
				TTRecorder.recordKeyboardTab(webView);
			}
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		if (TTLog.s_debug) {
			TTLog.debug("equals " + view + ", " + url + ", " + isReload);
		}

		// Like the other plain overrides, it logs when debugging and forwards its arguments
		// unchanged.
		this.wrappedClient.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public boolean equals(Object o) {
		if (TTLog.s_debug) {
			TTLog.debug("equals " + o);
		}

		// Equality, hash and text all come from the wrapped client. So wrapper.equals(original)
		// returns whatever original.equals(original) returns.
		return this.wrappedClient.equals(o);
	}

	@Override
	public int hashCode() {
		if (TTLog.s_debug) {
			TTLog.debug("hashCode");
		}

		return this.wrappedClient.hashCode();
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if (TTLog.s_debug) {
			TTLog.debug("onFormResubmission " + view + ", " + dontResend + ", " + resend);
		}

		this.wrappedClient.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (TTLog.s_debug) {
			TTLog.debug("onLoadResource " + view + ", " + url);
		}
		this.wrappedClient.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Injection runs before the app's own handler sees the finished page.
		TTWebViewClientWrapper.processPageFinished(view, url);
		this.wrappedClient.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (TTLog.s_debug) {
			TTLog.debug("onPageStarted " + view + ", " + url + ", " + favicon);
		}

		// The flag is set before forwarding, so the next onPageFinished injects again.
		TTWebViewClientWrapper.processPageStarted(view, url, favicon);
		this.wrappedClient.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (TTLog.s_debug) {
			TTLog.debug("onReceivedError " + view + ", " + errorCode + ", " + description + ", " + failingUrl);
		}

		this.wrappedClient.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		if (TTLog.s_debug) {
			TTLog.debug("onReceivedHttpAuthRequest " + view + ", " + handler + ", " + host + ", " + realm);
		}

		this.wrappedClient.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		if (TTLog.s_debug) {
			TTLog.debug("onReceivedSslError " + view + ", " + handler + ", " + error);
		}

		this.wrappedClient.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		if (TTLog.s_debug) {
			TTLog.debug("onScaleChanged " + view + ", " + oldScale + ", " + newScale);
		}

		this.wrappedClient.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		if (TTLog.s_debug) {
			TTLog.debug("onTooManyRedirects " + view + ", " + cancelMsg + ", " + continueMsg);
		}

		this.wrappedClient.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		if (TTLog.s_debug) {
			TTLog.debug("onUnhandledKeyEvent " + view + ", " + event);
		}

		this.wrappedClient.onUnhandledKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		if (TTLog.s_debug) {
			TTLog.debug("shouldOverrideKeyEvent " + view + ", " + event);
		}

		return this.wrappedClient.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Driver-scheme URLs short-circuit here, so the app's client never receives them.
		boolean result = processUrlLoading(view, url);

		if (result == false) {
			result = this.wrappedClient.shouldOverrideUrlLoading(view, url);
		}

		return result;
	}

	@Override
	public String toString() {
		if (TTLog.s_debug) {
			TTLog.debug("toString");
		}

		return this.wrappedClient.toString();
	}

	/**
	 * Bridge registered as checkWebViewIsActive; it answers "active" for any number.
	 */
	static class AUTCheckActive extends AbstractAUTCheckActive {
		@Override
		public String proxySetWebPageLoad(int number) {
			return "active";
		}
	}

	static class AUTGetRecordedAction extends AbstractAUTGetRecordedAction {
		@Override
		public String proxyAddAction(String action) {
			// Wraps the action in brackets, passing a one-element JSON array to the driver, then
			// reports "added" to the script.
			TTLog.log("Add action '"+action+"'");

			TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();

			touchTestDriver.addJSONRecordedAction("[" + action + "]");

			return "added";
		}
	}
}
