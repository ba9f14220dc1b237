/*
 * Keeps a touchtest WebViewClient wrapper installed on the app's WebViews and feeds page events to
 * it. Before loadUrl, loadData and loadDataWithBaseURL calls on a WebView, it reads the installed
 * client and passes it, with a text naming the trigger, to
 * TTWebViewClientWrapper.injectIfRequired. If loadDataWithBaseURL is called off the main thread,
 * that injection is posted to the current activity's UI thread. Around onPageStarted,
 * onPageFinished and shouldOverrideUrlLoading in WebViewClient subclasses, it notifies the wrapper
 * and then runs the original method. The exception is shouldOverrideUrlLoading, which skips the
 * original when processUrlLoading returns true.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class WebViewAspect {

    /**
     * Holds whatever postClinit threw, so aspectOf can report it as the cause of
     * NoAspectBoundException.
     */
    private static Throwable initFailureCause;
    public static WebViewAspect perSingletonInstance;

    static {
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }


    /*
     * WebView Hooks
    */

    @Pointcut(value = "(call(* loadUrl(..)) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", argNames = "")
    void WebView_loadUrl() {
    }

    /**
     * The pointcut matches any method named loadUrl, so the advice checks the target type itself.
     * Calls from the recording and touchlocator packages are excluded, so loads made by the
     * touchtest code do not re-enter this hook.
     */
    @Before(value = "(WebView_loadUrl() && (args(..) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))))", argNames = "")
    public void beforeWebViewLoadUrl(JoinPoint joinPoint) {
        Object target = joinPoint.getTarget();
        if (target instanceof WebView) {
            Object[] args = joinPoint.getArgs();
            // Both WebView.loadUrl overloads take the URL first; here it only feeds the
            // description text.
            final Object url = args[0];
            final WebView webView = (WebView) joinPoint.getTarget();
            // The currently installed client is passed to injectIfRequired as the original client.
            WebViewClient originalClient = TTWebViewClientWrapper.getInstalled(webView);

            TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadUrl(\"" + url + "\") with client " + originalClient);
        }
    }

    /**
     * Unlike loadUrl, this pointcut excludes only the recording package, so loadData calls from
     * touchlocator code are matched.
     */
    @Pointcut(value = "(call(* loadData(..)) && !within(com.dalnonex.android.touchtest.recording..*))", argNames = "")
    void WebView_loadData() {
    }

    @Before(value = "(WebView_loadData() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "")
    public void beforeWebViewLoadData(JoinPoint joinPoint) {
        Object target = joinPoint.getTarget();
        if (target instanceof WebView) {
            WebView webView = (WebView) joinPoint.getTarget();
            WebViewClient originalClient = TTWebViewClientWrapper.getInstalled(webView);

            TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadData");
        }
    }

    @Pointcut(value = "(call(* loadDataWithBaseURL(..)) && !within(com.dalnonex.android.touchtest.recording..*))", argNames = "")
    void WebView_loadDataWithBaseURL() {
    }

    @Before(value = "(WebView_loadDataWithBaseURL() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "")
    public void beforeWebViewLoadDataWithBaseURL(JoinPoint joinPoint) {
        Object target = joinPoint.getTarget();
        if (target instanceof WebView) {
            final WebView webView = (WebView) joinPoint.getTarget();
            final WebViewClient originalClient = TTWebViewClientWrapper.getInstalled(webView);

            // WebView must be used on the UI thread. From a background thread the injection is
            // posted through runOnUiThread and runs after this advice returns, while the
            // loadDataWithBaseURL call proceeds at once.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                TTCurrentActivity current = TTActivityManager.getInstance().getCurrentActivity();
                Activity activity;
                // activity is assigned only when current is non-null, and both must be non-null
                // before anything is posted.
                if (current != null && (activity = current.getActivity()) != null) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadDataWithBaseURL");
                            }
                        });
                    } catch (Exception e) {
                        // A failure to post is logged rather than thrown, so the intercepted load
                        // still proceeds, without injection.
                        TTLog.log("Unable to process webview : " + webView, e);
                    }
                } else {
                    // Without a current activity nothing is injected for this call; only a log
                    // line is written.
                    TTLog.log("Unable to process webview without having a current activity :" + webView + " with context " + webView.getContext());
                }
            } else {
                TTWebViewClientWrapper.injectIfRequired(webView, originalClient, "ajbefore WebView_loadDataWithBaseURL");
            }
        }
    }

    /**
     * Execution pointcuts match any class with these method names, so the target is checked for
     * WebViewClient before the wrapper is told. Calls from the recording package are excluded.
     */
    @Around(value = "(execution(* onPageFinished(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "webview,url,ajc$aroundClosure")
    public void aroundOnPageFinished(WebView webview, String url, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint) {
        try {
            Object target = thisJoinPoint.getTarget();
            if (target instanceof WebViewClient) {
                TTWebViewClientWrapper.processPageFinished(webview, url);
                // processPageFinished runs before the app's own onPageFinished, with the same
                // webview and url.
                proceedOnPageFinished(webview, url, ajc$aroundClosure);
            } else {
                proceedOnPageFinished(webview, url, ajc$aroundClosure);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void proceedOnPageFinished(WebView webview, String url, AroundClosure ajc$aroundClosure) throws Throwable {
        // run invokes the original onPageFinished with the bound arguments, and voidValue discards
        // its void result.
        Conversions.voidValue(ajc$aroundClosure.run(new Object[]{webview, url}));
    }

    @Around(value = "(execution(* onPageStarted(..)) && (args(webview, url, favicon) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "webview,url,favicon,ajc$aroundClosure")
    public void aroundOnPageStarted(WebView webview, String url, Bitmap favicon, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint) {
        try {
            Object target = thisJoinPoint.getTarget();
            if (target instanceof WebViewClient) {
                // The wrapper is notified of the page start, with its favicon, before the app's
                // handler runs.
                TTWebViewClientWrapper.processPageStarted(webview, url, favicon);
                proceedOnPageStarted(webview, url, favicon, ajc$aroundClosure);
            } else {
                proceedOnPageStarted(webview, url, favicon, ajc$aroundClosure);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void proceedOnPageStarted(WebView webview, String url, Bitmap favicon, AroundClosure ajc$aroundClosure) throws Throwable {
        Conversions.voidValue(ajc$aroundClosure.run(new Object[]{webview, url, favicon}));
    }

    @Around(value = "(execution(* shouldOverrideUrlLoading(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "webview,url,ajc$aroundClosure")
    public boolean aroundShouldOverrideUrlLoading(WebView webview, String url, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint) {
        try {
            Object target = thisJoinPoint.getTarget();
            if (target instanceof WebViewClient) {

                // Injection is checked again here, with the executing client passed as the
                // original client.
                TTWebViewClientWrapper.injectIfRequired(webview, (WebViewClient) thisJoinPoint.getTarget(), "ajaround WebViewClient_shouldOverrideUrlLoading");

                // When processUrlLoading returns true, the app's shouldOverrideUrlLoading is
                // skipped and true is returned to WebView. When it returns false, the original
                // runs and its result is returned.
                boolean ttdProtocol = TTWebViewClientWrapper.processUrlLoading(webview, url);

                if (!ttdProtocol) {
                    return proceedShouldOverrideUrlLoading(webview, url, ajc$aroundClosure);
                }
                return ttdProtocol;
            } else {
                return proceedShouldOverrideUrlLoading(webview, url, ajc$aroundClosure);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static boolean proceedShouldOverrideUrlLoading(WebView webview, String url, AroundClosure ajc$aroundClosure) throws Throwable {
        // booleanValue unboxes the Object that the closure returns into the boolean that
        // shouldOverrideUrlLoading must return.
        return Conversions.booleanValue(ajc$aroundClosure.run(new Object[]{webview, url}));
    }

    /* (non-Javadoc)
     * @see org.aspectj.lang.NoAspectBoundException#<init>(java.lang.String, java.lang.Throwable)
     */
    public static WebViewAspect aspectOf() {
        // The instance is null only if static initialization failed, and the stored throwable
        // becomes the exception's cause.
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com_dalnonex_android_touchtest_aspects_WebViewAspect", initFailureCause);
        }
        return perSingletonInstance;
    }

    public static boolean hasAspect() {
        // Reports whether static initialization produced an instance, without throwing.
        return perSingletonInstance != null;
    }

    private static void postClinit() {
        perSingletonInstance = new WebViewAspect();
    }

    // Rethrows any throwable unchecked, so the advice keeps its signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
