/*
 * Hooks AspectJ advice into web view loading and WebViewClient callbacks so that a recording
 * wrapper client gets installed on web views and page events reach the recording utilities. Before
 * calls to loadUrl, postUrl, loadData and loadDataWithBaseURL on a WebView, it reads the installed
 * client and asks TTWebViewClientWrapperUtilities to inject its wrapper if required. After
 * Cordova's DroidGap init, it hands the activity to TTWebViewRecorderHelper. Around advice on
 * onPageStarted, onPageFinished and shouldOverrideUrlLoading notifies the utilities first and then
 * runs the intercepted method. A single shared instance is built in a static initializer and
 * served through aspectOf.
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
import com.dalnonex.android.touchtest.recording.TTWebViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapperUtilities;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class WebViewAspect
{
    /**
     * Set once by the static initializer and left null if construction threw, which is the state
     * hasAspect and aspectOf test.
     */
    public static WebViewAspect singletonInstance;
    /**
     * Keeps the throwable from a failed construction so aspectOf can attach it as the cause of
     * NoAspectBoundException.
     */
    private static Throwable initFailureCause;

    static {
        // Catching Throwable stops a failed construction from failing class initialization; the
        // failure surfaces later through aspectOf instead.
        try {
            WebViewAspect.initSingletonInstance();
        } catch (final Throwable throwable) {
            initFailureCause = throwable;
        }
    }

    /**
     * Runs after DroidGap.init, matched either as a call or as an execution. An Activity target
     * goes to the recorder helper; any other target, including a null one, is only logged.
     */
    @After(value = "(DroidGap_init() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", argNames = "")
    public void afterDroidGapInit(final JoinPoint thisJoinPoint) {
        final Object cordovaActivityFromJoint = thisJoinPoint.getTarget();
        if (cordovaActivityFromJoint instanceof Activity) {
            TTWebViewRecorderHelper.injectListenersIntoCordovaDroidGapIfNecessary((Activity) cordovaActivityFromJoint);
        }
        else {
            TTLog.log("Expected an instance of activity, got " + cordovaActivityFromJoint + " instead.");
        }
    }

    /**
     * The !within clause keeps init calls made from the tool's own recording and touchlocator
     * packages from being advised.
     */
    @Pointcut(value = "((call(* org.apache.cordova.DroidGap.init(..)) || execution(* org.apache.cordova.DroidGap.init(..))) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", argNames = "")
    void DroidGap_init() {
    }

    /**
     * The pointcut matches loadUrl on any type, so the instanceof check limits the advice to
     * WebView targets. The first argument is used only in the message passed to injectIfRequired.
     */
    @Before(value = "(WebView_loadUrl() && (args(..) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))))", argNames = "")
    public void beforeWebViewLoadUrl(final JoinPoint thisJoinPoint) {
        if (thisJoinPoint.getTarget() instanceof WebView) {
            final Object url = thisJoinPoint.getArgs()[0];
            final WebView webView = (WebView) thisJoinPoint.getTarget();
            final WebViewClient originalClient = TTWebViewClientWrapperUtilities.getInstalled(webView);
            TTWebViewClientWrapperUtilities.injectIfRequired(webView, originalClient, "ajbefore WebView_loadUrl(\"" + url + "\") with client " + originalClient);
        }
    }

    /**
     * A call pointcut, so the advice is woven at the app's call sites rather than inside WebView
     * itself.
     */
    @Pointcut(value = "(call(* loadUrl(..)) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", argNames = "")
    void WebView_loadUrl() {
    }

    /**
     * Mirrors the loadUrl advice for postUrl, so a POST navigation also gets the same injection
     * check before it starts.
     */
    @Before(value = "(WebView_postUrl() && (args(..) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))))", argNames = "")
    public void beforeWebViewPostUrl(final JoinPoint thisJoinPoint) {
        if (thisJoinPoint.getTarget() instanceof WebView) {
            final Object url = thisJoinPoint.getArgs()[0];
            final WebView webView = (WebView) thisJoinPoint.getTarget();
            final WebViewClient originalClient = TTWebViewClientWrapperUtilities.getInstalled(webView);
            TTWebViewClientWrapperUtilities.injectIfRequired(webView, originalClient, "ajbefore WebView_postUrl(\"" + url + "\") with client " + originalClient);
        }
    }

    @Pointcut(value = "(call(* postUrl(..)) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))", argNames = "")
    void WebView_postUrl() {
    }

    /**
     * Unlike the URL hooks, this excludes only the recording package, so calls from touchlocator
     * code are advised too. No argument is read.
     */
    @Before(value = "(WebView_loadData() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "")
    public void beforeWebViewLoadData(final JoinPoint thisJoinPoint) {
        if (thisJoinPoint.getTarget() instanceof WebView) {
            final WebView webView = (WebView) thisJoinPoint.getTarget();
            final WebViewClient originalClient = TTWebViewClientWrapperUtilities.getInstalled(webView);
            TTWebViewClientWrapperUtilities.injectIfRequired(webView, originalClient, "ajbefore WebView_loadData");
        }
    }

    @Pointcut(value = "(call(* loadData(..)) && !within(com.dalnonex.android.touchtest.recording..*))", argNames = "")
    void WebView_loadData() {
    }

    @Before(value = "(WebView_loadDataWithBaseURL() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "")
    public void beforeWebViewLoadDataWithBaseURL(final JoinPoint thisJoinPoint) {
        if (thisJoinPoint.getTarget() instanceof WebView) {
            final WebView webView = (WebView) thisJoinPoint.getTarget();
            final WebViewClient originalClient = TTWebViewClientWrapperUtilities.getInstalled(webView);
            // Injection is kept on the main thread. When loadDataWithBaseURL is called from
            // another thread, the work is posted through the current activity's runOnUiThread,
            // while originalClient is still read on the calling thread before posting.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                final TTCurrentActivity current;
                final Activity activity;
                // The assignments inside the condition stop at the first null. Either a missing
                // current activity record or a record without an activity leads to the log branch,
                // and no injection happens.
                if ((current = TTActivityManager.getInstance().getCurrentActivity()) != null && (activity = current.getActivity()) != null) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TTWebViewClientWrapperUtilities.injectIfRequired(webView, originalClient, "ajbefore WebView_loadDataWithBaseURL");
                            }
                        });
                    }
                    catch (Exception e) {
                        TTLog.log("Unable to process webview : " + webView, e);
                    }
                }
                else {
                    TTLog.log("Unable to process webview without having a current activity :" + webView + " with context " + webView.getContext());
                }
            }
            else {
                TTWebViewClientWrapperUtilities.injectIfRequired(webView, originalClient, "ajbefore WebView_loadDataWithBaseURL");
            }
        }
    }

    @Pointcut(value = "(call(* loadDataWithBaseURL(..)) && !within(com.dalnonex.android.touchtest.recording..*))", argNames = "")
    void WebView_loadDataWithBaseURL() {
    }

    /**
     * Matches by method name and a two-argument shape only, so the instanceof check decides
     * whether processPageFinished is told about the page. The intercepted method runs in both
     * branches, after the notification when there is one.
     */
    @Around(value = "(execution(* onPageFinished(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "webview,url,ajc$aroundClosure")
    public void aroundOnPageFinished(final WebView webview, final String url, final AroundClosure ajc$aroundClosure, final JoinPoint thisJoinPoint) {
        try {
            if (thisJoinPoint.getTarget() instanceof WebViewClient) {
                TTWebViewClientWrapperUtilities.processPageFinished(webview, url);
                proceedOnPageFinished(webview, url, ajc$aroundClosure);
            }
            else {
                proceedOnPageFinished(webview, url, ajc$aroundClosure);
            }
        }
        catch (Throwable throwable) {
            // rethrow never returns; the throw keyword only satisfies the compiler's flow checks,
            // and the original throwable, checked or not, reaches the caller unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Runs the intercepted method with the same arguments; Conversions.voidValue discards its
     * result.
     */
    static void proceedOnPageFinished(final WebView view, final String url, final AroundClosure continuation) throws Throwable {
        Conversions.voidValue(continuation.run(new Object[]{view, url}));
    }

    /**
     * Same pattern as onPageFinished: processPageStarted sees the event before the app's own
     * onPageStarted runs, and favicon is passed through as received.
     */
    @Around(value = "(execution(* onPageStarted(..)) && (args(webview, url, favicon) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "webview,url,favicon,ajc$aroundClosure")
    public void aroundOnPageStarted(final WebView webview, final String url, final Bitmap favicon, final AroundClosure ajc$aroundClosure, final JoinPoint thisJoinPoint) {
        try {
            if (thisJoinPoint.getTarget() instanceof WebViewClient) {
                TTWebViewClientWrapperUtilities.processPageStarted(webview, url, favicon);
                proceedOnPageStarted(webview, url, favicon, ajc$aroundClosure);
            }
            else {
                proceedOnPageStarted(webview, url, favicon, ajc$aroundClosure);
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static void proceedOnPageStarted(final WebView view, final String url, final Bitmap favicon, final AroundClosure continuation) throws Throwable {
        Conversions.voidValue(continuation.run(new Object[]{view, url, favicon}));
    }

    /**
     * First makes sure the wrapper is installed, using the client whose method is executing, then
     * lets processUrlLoading claim the URL. If it returns true, true is returned and the app's
     * method is skipped. If it returns false, the app's method runs and its answer is returned. So
     * a true from processUrlLoading means the app's shouldOverrideUrlLoading never runs for that
     * URL.
     */
    @Around(value = "(execution(* shouldOverrideUrlLoading(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))", argNames = "webview,url,ajc$aroundClosure")
    public boolean aroundShouldOverrideUrlLoading(final WebView webview, final String url, final AroundClosure ajc$aroundClosure, final JoinPoint thisJoinPoint) {
        try {
            if (thisJoinPoint.getTarget() instanceof WebViewClient) {
                TTWebViewClientWrapperUtilities.injectIfRequired(webview, (WebViewClient) thisJoinPoint.getTarget(), "ajaround WebViewClient_shouldOverrideUrlLoading");
                final boolean processUrlLoading = TTWebViewClientWrapperUtilities.processUrlLoading(webview, url);
                if (!processUrlLoading) {
                    return proceedShouldOverrideUrlLoading(webview, url, ajc$aroundClosure);
                }
                return processUrlLoading;
            }
            else {
                return proceedShouldOverrideUrlLoading(webview, url, ajc$aroundClosure);
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Conversions.booleanValue unboxes the Boolean returned by the closure so the advice can
     * return a primitive.
     */
    static boolean proceedShouldOverrideUrlLoading(final WebView view, final String url, final AroundClosure continuation) throws Throwable {
        return Conversions.booleanValue(continuation.run(new Object[]{view, url}));
    }

    /**
     * Throws NoAspectBoundException, carrying the stored failure, when the static initializer
     * could not create the instance; otherwise it returns the same shared object on every call.
     */
    public static WebViewAspect aspectOf() {
        if (WebViewAspect.singletonInstance == null) {
            throw new NoAspectBoundException("com_dalnonex_android_touchtest_aspects_WebViewAspect", WebViewAspect.initFailureCause);
        }
        return WebViewAspect.singletonInstance;
    }

    /**
     * Lets callers test for the instance without triggering the exception that aspectOf would
     * throw.
     */
    public static boolean hasAspect() {
        return WebViewAspect.singletonInstance != null;
    }

    private static void initSingletonInstance() {
        WebViewAspect.singletonInstance = new WebViewAspect();
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
