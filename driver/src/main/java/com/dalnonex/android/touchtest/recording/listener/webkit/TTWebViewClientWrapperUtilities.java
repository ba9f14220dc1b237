/*
 * Connects a WebView to the test driver's in-page scripts and to its recording and automation
 * hooks. The entry point is injectIfRequired. It either registers the JavaScript interfaces
 * directly, when the app's WebViewClient overrides both needed callbacks, or installs a wrapping
 * client. processPageStarted, processPageFinished and processUrlLoading are called from those page
 * callbacks. They share the static fields currentPageUrl, reloadJs and pageLoading, which decide
 * when loadScripts injects the scripts again. getInstalled reads the currently installed client
 * back out of WebView internals by reflection, choosing field names by platform level and provider
 * class.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.appcelerator.kroll.common.Log;

public class TTWebViewClientWrapperUtilities {
	private static final String iceCreamCordovaWebViewClientClassName = "org.apache.cordova.IceCreamCordovaWebViewClient";
	private static final String cordovaWebViewClientClassName = "org.apache.cordova.CordovaWebViewClient";
	private static final String cordovaWebViewClassName = "org.apache.cordova.CordovaWebView";

	private static final String wrapperFactoryClassName = "com.dalnonex.android.touchtest.recording.listener.webkit.TTCordovaWebViewClientWrapperFactory";
	private static final String wrapperMethodName = "getCordovaWebViewClientWrapper";

	/**
	 * Custom URL schemes that page scripts navigate to so they can signal the driver;
	 * processUrlLoading claims any URL starting with one of them.
	 */
	private static final String recorderUrlPrefix = "ttwr://";
	private static final String automationUrlPrefix = "ttwa://";
	private static final String logUrlPrefix = "ttlog://";

	private static final String anchorMarker = "#", queryMarker = "?";
	/**
	 * Passed as the blocking flag to loadScript and evaluateScript; true runs the script at once
	 * on the calling thread, and false posts it to the view's queue.
	 */
	public static final boolean BLOCKING = true;

	/**
	 * Per-class result of isPointCuttable, so the class hierarchy is scanned only once per client
	 * class; it also caches false for classes that are never scanned.
	 */
	private static final Map<Class, Boolean> pointCutCache = new HashMap<Class, Boolean>();
	/**
	 * URL of the last finished page; processPageFinished compares against it to decide whether to
	 * inject again, and isAnchorOfInjectedPage tests anchors against it.
	 */
	private static String currentPageUrl = null;
	/**
	 * Both flags force the next processPageFinished to inject and are cleared there once injection
	 * runs; reloadJs is set by reloadJS and pageLoading by processPageStarted.
	 */
	private static boolean reloadJs = false, pageLoading = false;
	public static boolean s_injectJSByString = false;

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public static void init(WebView webView) {
		if (TTLog.s_debug) {
			TTLog.debug("Adding TTD Javascript interfaces");
		}
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new TTAUTResourceLoader(), "TTResources");
		webView.addJavascriptInterface(new AUTGetRecordedAction(), "autGetRecordedAction");
		webView.addJavascriptInterface(new AUTCheckActive(), "checkWebViewIsActive");
		// The same evaluator instance is exposed under two names, so scripts calling either name
		// reach one shared object.
		webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "touchLocatorJavascriptOutputEvaluator");
		webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "autJavascriptOutputEvaluator");

		s_injectJSByString = injectByString();
	}

	/**
	 * Returns true only on API levels 16 and 18; on those, concatenated scripts are injected as
	 * javascript: URLs by loadScript instead of through evaluateScript.
	 */
	public static Boolean injectByString() {
		boolean needSpecialHandle = false;
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			needSpecialHandle = true;
			TTLog.log("Special script injection enabled.");
		}
		return needSpecialHandle;
	}

	public static final boolean isProtocolSupported(final String url) {
		if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("file")) {
			return true;
		} else {
			return false;
		}
	}

	public static void processPageFinished(WebView view, String url) {
		if (isProtocolSupported(url)) {
			final boolean hasNewBaseURL = !url.equals(currentPageUrl), isPageAnchor = isAnchorOfInjectedPage(url);
			if (currentPageUrl == null || hasNewBaseURL) {
				// Keep track of page change to know when to reinject
				// JS
				// after a reload of the webview
				currentPageUrl = url;
			}

			if (reloadJs || hasNewBaseURL == true || pageLoading == true) {
				TTLog.debug("onPageFinished " + view + ", " + url + " : injecting as it is file/http protocol.  " + "Reload JS? " + reloadJs + " Page started loading? " + pageLoading);
				loadScripts(view);
				// Flags are cleared only after injecting, so a page start or reload request stays
				// pending until a supported URL finishes.
				reloadJs = false;
				pageLoading = false;
			} else {
				TTLog.debug("onPageFinished page not reloaded --> not reloading JS for " + url + " because new url? " + hasNewBaseURL + " (" + currentPageUrl + ") and has anchor? " + isPageAnchor + " Page started loading? " + pageLoading);
			}
		} else {
			TTLog.debug("onPageFinished " + view + ", " + url + " : not injecting as not a file/http protocol");
		}

		TTAutomation.setWebPageLoad(true);
	}

	/**
	 * Process the call to shouldOverrideUrlLoading(WebView view, String url). 
	 * 
	 * @param view
	 * @param url
	 * @return true if the url uses one of the TTD protocols
	 */
	public static boolean processUrlLoading(WebView view, String url) {
		boolean isTtdUrl = false;
		if (url.startsWith(logUrlPrefix)) {
			isTtdUrl = true;
		} else if (url.startsWith(recorderUrlPrefix)) {
			isTtdUrl = true;
			if (TTRecorder.isRecording()) {
				recordUrl(view, url);
			}
		} else if (url.startsWith(automationUrlPrefix)) {
			isTtdUrl = true;
		}
		if (isTtdUrl) {
			TTLog.debug("shouldOverrideUrlLoading " + view + ", " + url + " (TTD protocol)");
		} else {
			TTLog.debug("shouldOverrideUrlLoading " + view + ", " + url);
		}

		return isTtdUrl;
	}

	public static boolean isAnchorOfInjectedPage(final String url) {
		try {
			URL urlObj = new URL(url);
			final String anchorRef = urlObj.getRef();
			final String queryString = urlObj.getQuery();

			TTLog.debug("The anchor reference for " + url + " is " + anchorRef + " and the query string is " + queryString);

			if (anchorRef == null) {
				return false;
			} else {
				int refIndex = url.indexOf(anchorMarker), queryIndex = -1;
				if (queryString != null) {
					queryIndex = url.indexOf(queryMarker);
				}

				if (queryIndex >= 0) {
					if (refIndex >= queryIndex) {
						// The # belongs to the query string, not a
						// reference to an anchor
						return false;
					}
				}

				String page = url.substring(0, refIndex);

				return currentPageUrl != null ? currentPageUrl.startsWith(page) : false;
			}
		} catch (MalformedURLException e) {
			TTLog.debug("The url given is malformed and not considered a valid URL: " + url);
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static WebViewClient getInstalled(final WebView view) {
		WebViewClient client = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				client = processAndroid16AndMore(view);
			} else {
				client = processAndroid15AndLess(view);
			}
		} catch (Exception e) {
			// Report it in logs in all cases
			TTLog.log("Unable get installed web view client", e);
		}
		return client;
	}

	@SuppressWarnings({ "deprecation", "rawtypes", "unused" })
	public static WebViewClient processAndroid15AndLess(WebView view) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		WebViewClient client = null;
		Class wv = WebView.class;
		Field cp = wv.getDeclaredField("mCallbackProxy");
		cp.setAccessible(true);
		Object callbackProxy = cp.get(view);
		if (callbackProxy != null) {
			Class cpc = callbackProxy.getClass();
			Field wvc = cpc.getDeclaredField("mWebViewClient");
			wvc.setAccessible(true);
			client = (WebViewClient) wvc.get(callbackProxy);
		}
		return client;
	}

	@SuppressWarnings({ "deprecation", "rawtypes" })
	public static WebViewClient processAndroid16AndMore(WebView view) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		WebViewClient client = null;
		Class wv = WebView.class;
		Field cp = wv.getDeclaredField("mProvider");
		cp.setAccessible(true);
		Object chromeProvider = cp.get(view);
		if (chromeProvider != null)
		{
			String className = chromeProvider.getClass().getName();
			Class cpc = chromeProvider.getClass();

			Log.d("processAndroid16AndMore", "class name: " + className + ", " + cpc);
			if (className.equals("com.android.webview.chromium.WebViewChromium")) 
			{
				cp = cpc.getDeclaredField("mContentsClientAdapter");
			}
			else if (className.equals("com.android.webview.chromium.WebViewChromiumForO")) 
			{
				cp = cpc.getSuperclass().getDeclaredField("mContentsClientAdapter");
			}
			else 
			{
				cp = cpc.getDeclaredField("mCallbackProxy");
			}

			cp.setAccessible(true);
			Object callbackProxy = cp.get(chromeProvider);
			if (callbackProxy != null) 
			{
				Class cpc2 = callbackProxy.getClass();
				String className2 = cpc2.getName();
				Field wvc;
				if (className2.equals("com.android.webview.chromium.WebViewContentsClientAdapterForO")) 
				{
					wvc = cpc2.getSuperclass().getDeclaredField("mWebViewClient");
				}
				else if (className2.equals("com.android.webview.chromium.Ap")) 
				{
					wvc = cpc2.getDeclaredField("x");
				}
				else {
					wvc = cpc2.getDeclaredField("mWebViewClient");
				}
				wvc.setAccessible(true);
				client = (WebViewClient) wvc.get(callbackProxy);
			}
		}
		return client;
	}

	/**
	 * Makes the next processPageFinished inject again even if the URL has not changed.
	 */
	public static void reloadJS() {
		reloadJs = true;
	}

	public static void processPageStarted(WebView webview, String url, Bitmap favicon) {
		TTLog.debug("onPageStarted ");
		// Marks that a navigation started, so the next finished page injects again even for a
		// repeated URL.
		pageLoading = true;
	}

	/**
	 * An already wrapped client is left alone. A WebViewClient whose own hierarchy declares both
	 * onPageFinished and shouldOverrideUrlLoading only gets the interfaces from init. Any other
	 * value, including null or a non-client object, is wrapped; in that case a null client is
	 * passed to the wrapper and the result replaces the view's client.
	 */
	public static void injectIfRequired(WebView webView, Object attached, final String triggerMethodForDebugPurpose) {
		Class attachedClass = attached == null ? null : attached.getClass();
		final String resolvedClassName = (attachedClass == null ? "<null>" : attachedClass.getName());

		if (TTLog.s_debug) {
			TTLog.log("TTWebViewClientWrapper.injectIfRequired from " + triggerMethodForDebugPurpose + " with attached = " + attached + " of class " + resolvedClassName);
		}

		if (attached instanceof TTWebViewClientWrapper) {
			// nothing to do
		} else {
			boolean canPointCut = false;

			WebViewClient attachedWebViewClient = null;

			if (attached instanceof WebViewClient) {
				attachedWebViewClient = (WebViewClient) attached;
				canPointCut = isPointCuttable(attachedClass);
			} else {
				TTLog.debug(resolvedClassName + " is not an instance of WebViewClient.  TTW Client wrapping required.");
			}

			if (canPointCut) {
				init(webView);
				TTLog.debug(resolvedClassName + " does not need TTW Client wrapping.");
			} else {
				TTLog.debug("TTW Client wrapping required.  Processing " + resolvedClassName + "...");

				attachedWebViewClient = wrapClient(webView, attachedWebViewClient);
				webView.setWebViewClient(attachedWebViewClient);

				TTLog.debug("Just attached " + getInstalled(webView));
			}

		}
	}

	/**
	 * A Cordova WebView is detected by exact class name, and its version is read from a public
	 * CORDOVA_VERSION field. Only a version starting with "3." uses the factory method found by
	 * reflection; any other or unreadable version gets the generic wrapper. If the factory lookup
	 * or call fails, the unwrapped client is returned, so the caller then sets the original client
	 * again.
	 */
	private static WebViewClient wrapClient(WebView webView, final WebViewClient attachedWebViewClient) {
		WebViewClient result = null;

		String cordovaVersion = null;
		if (cordovaWebViewClassName.equalsIgnoreCase(webView.getClass().getName())) {
			try {
				// Determine what version of Cordova we are working with.
				cordovaVersion = (String) webView.getClass().getField("CORDOVA_VERSION").get(webView);
				TTLog.log("Cordova Framework version number: " + cordovaVersion);
			} catch (Exception e) {
				TTLog.log("Unable to obtain the Cordova Framework version number from CordovaWebViewClient class.", e);
			}
		}

		if ((cordovaVersion == null) || (cordovaVersion.startsWith("3.") == false)) {
			result = new TTWebViewClientWrapper(webView, attachedWebViewClient);
		} else {
			try {
				// Detected that we are integrating with Cordova 3.x
				// The wrapper is obtained reflectively from the Cordova-specific factory.
				Method m;
				Class factory = Class.forName(wrapperFactoryClassName);
				if (factory != null) {
					m = factory.getMethod(wrapperMethodName, WebView.class, WebViewClient.class);
					if (m != null) {
						result = (WebViewClient) m.invoke(null, webView, attachedWebViewClient);
					}
				}
			} catch (Exception e) {
				TTLog.log("Exception looking for " + wrapperFactoryClassName + " class.", e);
				result = attachedWebViewClient;
			}
		}

		return result;
	}

	/**
	 * Returns whether the class can be handled through the TTD point-cuts.
	 * <p/>
	 * This method looks at the class and traverses through its class hierarchy
	 * to see if the required methods to be overridden have been overridden as
	 * TTD needs them for its implementation of the point-cut strategy. Note that
	 * this method will never look at the WebViewClient class as it cannot be
	 * point-cut and requires TTW wrapping.
	 *
	 * @param clazz
	 * @return true if the class can be point-cut, false if TTW wrapping is required.
	 */
	private static boolean isPointCuttable(final Class<?> clazz) {
		final String className = clazz.getName();
		boolean result = false;
		// A cached false is returned without scanning again, so a class's result never changes for
		// the life of the process.
		if (pointCutCache.containsKey(clazz)) {
			result = pointCutCache.get(clazz);
			if (TTLog.s_debug) {
				TTLog.debug(className + " is already cached and " + (result ? "can" : "cannot") + " be handled." + (result ? "" : "  TTW Client wrapping required."));
			}
		} else {
			if (WebViewClient.class.equals(clazz)) {
				TTLog.debug("Current class is a direct instance of android.widget.WebViewClient.  " + "TTW Client wrapping required.");
			} else if (iceCreamCordovaWebViewClientClassName.equals(className) || cordovaWebViewClientClassName.equals(className)) {
				// Keeps record that we cannot point-cut this one, so TTW
				// wrapping required.
				TTLog.debug(className + " is a special case where point-cutting will not work.  " + "TTW Client wrapping required.");
			} else {
				TTLog.debug(className + " is not cached.  Processing...");
				// Want to iterate only through the classes between the
				// instance's class and the WebViewClient class and only
				// retrieving methods which explicitly get declared.
				result = scanPointCutMethods(clazz);
			}
			if (TTLog.s_debug) {
				TTLog.debug("Caching " + className + " with class " + "being point-cut able set to " + result);
			}
			pointCutCache.put(clazz, result);
		}
		return result;
	}

	/**
	 * Walks up from clazz and stops before WebViewClient, which is itself never checked. Each flag
	 * stays true once found, and the loop stops as soon as both are set. Example: A extends B
	 * extends WebViewClient; A declares shouldOverrideUrlLoading and B declares onPageFinished;
	 * the first pass sets one flag, the second sets the other, and the result is true.
	 */
	private static boolean scanPointCutMethods(final Class<?> clazz) {
		boolean result = false;
		boolean onPageFinishedSet = false, shouldOverrideUrlLoadingSet = false;
		Class<?> currentClass = clazz;
		while (currentClass != WebViewClient.class && !result) {
			if (!onPageFinishedSet) {
				onPageFinishedSet = declaresMethod(currentClass, "onPageFinished", WebView.class, String.class);
			}
			if (!shouldOverrideUrlLoadingSet) {
				shouldOverrideUrlLoadingSet = declaresMethod(currentClass, "shouldOverrideUrlLoading", WebView.class, String.class);
			}
			result = onPageFinishedSet && shouldOverrideUrlLoadingSet;
			currentClass = currentClass.getSuperclass();
		}
		return result;
	}

	/**
	 * getDeclaredMethod only sees methods declared on this exact class with exactly these
	 * parameter types, so inherited methods and overloads with other parameters count as absent.
	 * Any lookup failure gives false.
	 */
	private static boolean declaresMethod(final Class<?> clazz, final String methodName, final Class<?>... parameterTypes) {
		if (clazz == null) {
			return false;
		}

		final String className = clazz.getName();
		try {
			clazz.getDeclaredMethod(methodName, parameterTypes);
			TTLog.debug("Current class (" + className + ") can handle " + methodName);
			return true;
		} catch (final NoSuchMethodException noMethodExc) {
			TTLog.debug("Current class (" + className + ") cannot handle " + methodName);
		} catch (final Exception excp) {
			TTLog.debug("Current class (" + className + ") failed to handle " + methodName + " due to: " + excp);
		}
		return false;
	}

	public static void reloadJSScripts(TTNativeWebViewElement webViewElement) {
		loadScripts(webViewElement.getView());
	}

	public static void loadScripts(WebView webView) {
		loadScripts(webView, false);
	}

	/**
	 * In concatenated mode, the scripts are referred to by their index as a string ("0", "1",
	 * ...), one per entry of the script data array, and the early return skips the final log.
	 * Otherwise the named files are evaluated in the listed order, from TTW.js to TTWinit.js.
	 * Non-blocking calls post one runnable per script to the view's queue in that same order.
	 */
	public static void loadScripts(final WebView view, boolean blocking) {
		if (TTLog.s_debug) {
			TTLog.debug("Loading and evaluating all TTW scripts");
		}
		if (TTAUTResourceLoader.isConcatenated()) {
			String[] array = TTScriptDataLoader.getScriptData();

			if (s_injectJSByString) {
				for (int i = 0; i < array.length; i++) {
					loadScript(view, String.valueOf(i), blocking);
				}
			} else {
				for (int i = 0; i < array.length; i++) {
					evaluateScript(view, String.valueOf(i), blocking);
				}
			}
			return;
		} else {
			// individual script files
			evaluateScript(view, "TTW.js", blocking);
			evaluateScript(view, "Automation/elementFinders.js", blocking);
			evaluateScript(view, "Automation/findElement.js", blocking);
			evaluateScript(view, "Recording/getLocator.js", blocking);
			evaluateScript(view, "Recording/locatorBuilders.js", blocking);
			evaluateScript(view, "Automation/automationUtils.js", blocking);
			evaluateScript(view, "Automation/cookieUtils.js", blocking);
			evaluateScript(view, "Automation/getOutput.js", blocking);
			evaluateScript(view, "Automation/performAction.js", blocking);
			evaluateScript(view, "Automation/performWait.js", blocking);
			evaluateScript(view, "Automation/TTWAutomation.js", blocking);
			evaluateScript(view, "Recording/TTWRecorder.js", blocking);
			evaluateScript(view, "TouchTestLocator/TouchTestLocator.js", blocking);
			evaluateScript(view, "TTWinit.js", blocking);
		}
		if (TTLog.s_debug) {
			TTLog.debug("All TTW scripts are loaded");
		}
	}

	/**
	 * Blocking mode loads the script text at once as a javascript: URL; non-blocking mode defers
	 * the same work to a runnable on the view's queue.
	 */
	private static void loadScript(final WebView view, final String name, boolean blocking) {
		if (blocking == BLOCKING) {
			if (TTLog.s_debug) {
				TTLog.debug("Loading and evaluating in Main thread " + name);
			}
			view.loadUrl("javascript:" + TTAUTResourceLoader.loadScript(name));
		} else {
			view.post(new TTLoadScriptRunnable(name, view));
		}
	}

	/**
	 * Evaluates a single named script, posted to the view's message queue.
	 *
	 * @param view
	 * @param name
	 */
	public static void loadScriptByEval(final WebView view, final String name) {
		// Always posts, so it may be called from threads other than the view's.
		evaluateScript(view, name, !BLOCKING);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void evaluateScript(final WebView view, final String name, boolean blocking) {
		if (blocking == BLOCKING) {
			if (TTLog.s_debug) {
				TTLog.debug("Loading and evaluating in Main thread " + name);
			}
			// From KitKat the script text is run directly and the result is dropped through a null
			// callback. Older levels have the page fetch the script through the TTResources
			// interface and eval it, which works only after init has run on this view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				view.evaluateJavascript(TTAUTResourceLoader.loadScript(name), null);
			} else {
				view.loadUrl("javascript:" + "eval(TTResources.loadResource('" + name + "'));");
			}
		} else {
			view.post(new TTEvaluateScriptRunnable(name, view));
		}
	}

	private static void recordUrl(WebView view, String url) {
		if (TTRecorder.isRecording()) {
			if (url.startsWith(recorderUrlPrefix + "pendingType")) {
				try {
					boolean isPassword = false;
					String value = "", locator = "", passwordValue = "false";
					URI uri = new URI(url);
					List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
					for (NameValuePair param : params) {
						if ("value".equals(param.getName())) {
							value = URLDecoder.decode(param.getValue());
						} else if ("locator".equals(param.getName())) {
							locator = URLDecoder.decode(param.getValue());
						} else if ("isPassword".equals(param.getName())) {
							passwordValue = param.getValue();
						}
					}
					if (value.length() > 0 && locator.length() > 0) {
						isPassword = Boolean.valueOf(passwordValue);
						TouchTestDriver.getInstance().setPendingType(value, locator, isPassword);
					}
				} catch (Exception e) {
					TTLog.log("Unable to record url : " + url, e);
				}
			} else if (url.startsWith(recorderUrlPrefix + "keyboardReturn")) {
				// Any pending typed text is recorded first, so the recording keeps text entry
				// before the key press.
				if (TouchTestDriver.getInstance().isPendingType()) {
					TTRecorder.recordPendingType();
				}
				TTRecorder.recordKeyboardReturn(view);
			} else if (url.startsWith(recorderUrlPrefix + "keyboardTab")) {
				if (TouchTestDriver.getInstance().isPendingType()) {
					TTRecorder.recordPendingType();
				}
				TTRecorder.recordKeyboardTab(view);
			}
		}
	}

	/**
	 * Bridge object exposed as autGetRecordedAction. Each action string from the page is wrapped
	 * in brackets to form a one-element JSON array, and the string "added" is returned to the
	 * script.
	 */
	public static class AUTGetRecordedAction extends AbstractAUTGetRecordedAction {
		@Override
		public String proxyAddAction(String action) {
			TTLog.log("Add action '" + action + "'");
			TouchTestDriver.getInstance().addJSONRecordedAction("[" + action + "]");
			return "added";
		}
	}

	/**
	 * Bridge object exposed as checkWebViewIsActive; it ignores its argument and always answers
	 * "active".
	 */
	public static class AUTCheckActive extends AbstractAUTCheckActive {
		@Override
		public String proxySetWebPageLoad(int i) {
			return "active";
		}
	}
}
