/*
 * Acts as a WebView's chrome client so that every chrome callback is traced through TTLog and then
 * handed to a wrapped client. Each override logs its name and arguments first, then calls the same
 * method on the delegate. Void callbacks do nothing more when there is no delegate, while
 * callbacks that return a value fall back to the framework's WebChromeClient behaviour through
 * super. The delegate is set at construction and is the only state, so tracing does not change
 * what the wrapped client decides.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Wraps a {@link WebChromeClient}, logging each callback before delegating it.
 *
 */
public class TTWebChromeClient extends WebChromeClient {
    
    /**
     * Receives every callback after it is logged. It is null only when null is passed to the
     * one-argument constructor; then void callbacks are dropped and value callbacks use the
     * superclass defaults.
     */
    private WebChromeClient delegate = null;
    
    public TTWebChromeClient() {
        // Wrapping a plain WebChromeClient gives the framework's default handling for every
        // callback, so callers without a client of their own still get normal WebView behaviour
        // plus logging.
        this( new WebChromeClient() );
    }
    
    /**
     * Pass the client already installed on the WebView so its behaviour survives being wrapped.
     * Null is accepted and turns delegation off.
     */
    public TTWebChromeClient(WebChromeClient originalClient) {
        this.delegate = originalClient;
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        TTLog.debug( "onProgressChanged WebView: " + view + ", newProgress: " + newProgress );
        // The field is typed WebChromeClient, so the instanceof test is true for any non-null
        // delegate, and the condition here and in every method below reduces to a null check.
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onProgressChanged( view, newProgress );
        }
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        TTLog.debug( "onCreateWindow WebView: " + view + ", isDialog: " + isDialog + ", isUserGesture: " + isUserGesture + ", resultMsg: " + resultMsg );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // The delegate's result is returned unchanged. False tells the WebView that no window
            // will be created, while true obliges the delegate to send resultMsg.
            return delegate.onCreateWindow( view, isDialog, isUserGesture, resultMsg );
        } else {
            return super.onCreateWindow( view, isDialog, isUserGesture, resultMsg );
        }
    }
    
    @Override
    public void onCloseWindow(WebView window) {
        TTLog.debug( "onCloseWindow WebView: " + window );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onCloseWindow( window );
        }
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        TTLog.debug( "onJsAlert WebView: " + view + ", url: " + url + ", message: " + message + ", result: " + result );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Returning false lets the WebView show its own dialog, while true means the client
            // took over and must complete result; the wrapper only relays that choice.
            return delegate.onJsAlert( view, url, message, result );
        } else {
            return super.onJsAlert( view, url, message, result );
        }
    }
    
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        TTLog.debug( "onJsConfirm WebView: " + view + ", url: " + url + ", message: " + message + ", result: " + result );
        if (delegate != null && delegate instanceof WebChromeClient) {
            return delegate.onJsConfirm( view, url, message, result );
        } else {
            return super.onJsConfirm( view, url, message, result );
        }
    }
    
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        TTLog.debug( "onJsPrompt WebView: " + view + ", url: " + url + ", message: " + message + ", defaultValue: " + defaultValue + ", result: " + result );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // The prompt's answer travels through result, which the delegate confirms or cancels;
            // defaultValue is only logged and passed on.
            return delegate.onJsPrompt( view, url, message, defaultValue, result );
        } else {
            return super.onJsPrompt( view, url, message, defaultValue, result );
        }
    }
    
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        TTLog.debug( "onJsBeforeUnload WebView: " + view + ", url: " + url + ", message: " + message + ", result: " + result );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Relayed like alert and confirm, so a delegate that returns true decides whether the
            // page may leave.
            return delegate.onJsBeforeUnload( view, url, message, result );
        } else {
            return super.onJsBeforeUnload( view, url, message, result );
        }
    }
    
    @Override
    public boolean onJsTimeout() {
        TTLog.debug( "onJsTimeout" );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // With a delegate, its answer decides whether long-running script is interrupted;
            // otherwise the framework default is used.
            return delegate.onJsTimeout();
        } else {
            return super.onJsTimeout();
        }
    }
    
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        TTLog.debug( "onConsoleMessage message: " + message + ", lineNumber: " + lineNumber + ", sourceID: " + sourceID );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onConsoleMessage( message, lineNumber, sourceID );
        }
    }
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        TTLog.debug( "onConsoleMessage consoleMessage: " + consoleMessage );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // The delegate's true or false, meaning handled or not, goes back to the WebView
            // unchanged.
            return delegate.onConsoleMessage( consoleMessage );
        } else {
            return super.onConsoleMessage( consoleMessage );
        }
    }
    
    @Override
    public Bitmap getDefaultVideoPoster() {
        TTLog.debug( "getDefaultVideoPoster, returning a bitmap" );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Value-returning callbacks use super only when there is no delegate; a null from the
            // delegate is returned as it is.
            return delegate.getDefaultVideoPoster();
        } else {
            return super.getDefaultVideoPoster();
        }
    }
    
    @Override
    public View getVideoLoadingProgressView() {
        TTLog.debug( "getVideoLoadingProgressView, returning a view" );
        if (delegate != null && delegate instanceof WebChromeClient) {
            return delegate.getVideoLoadingProgressView();
        } else {
            return super.getVideoLoadingProgressView();
        }
    }
    
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        TTLog.debug( "getVisitedHistory, callback: " + callback );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Without a delegate the callback is never invoked, so this client gives the WebView
            // no visited-history list.
            delegate.getVisitedHistory( callback );
        }
    }
    
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        TTLog.debug( "onExceededDatabaseQuota url: " + url + ", databaseIdentifier: " + databaseIdentifier + ", currentQuota: " + currentQuota + ", estimatedSize: " + estimatedSize + ", totalUsedQuota: " + totalUsedQuota + ", quotaUpdater: " + quotaUpdater );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Any quota change happens only through quotaUpdater in the delegate; with no delegate
            // it is not called here.
            delegate.onExceededDatabaseQuota( url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater );
        }
    }
    
    @Override
    public void onHideCustomView() {
        TTLog.debug( "onHideCustomView" );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onHideCustomView();
        }
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        TTLog.debug( "onGeolocationPermissionsShowPrompt origin: " + origin + ", callback: " + callback );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Permission is granted or denied only by the delegate calling callback; with no
            // delegate this client leaves the request unanswered.
            delegate.onGeolocationPermissionsShowPrompt( origin, callback );
        }
    }
    
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        TTLog.debug( "onGeolocationPermissionsHidePrompt" );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onGeolocationPermissionsHidePrompt();
        }
    }
    
    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        TTLog.debug( "onReachedMaxAppCacheSize spaceNeeded: " + spaceNeeded + ", totalUsedQuota: " + totalUsedQuota + ", quotaUpdater: " + quotaUpdater );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onReachedMaxAppCacheSize( spaceNeeded, totalUsedQuota, quotaUpdater );
        }
    }
    
    @Override
    public void onReceivedTitle(WebView view, String title) {
        TTLog.debug( "onReceivedTitle WebView: " + view + ", title: " + title );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onReceivedTitle( view, title );
        }
    }
    
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        TTLog.debug( "onReceivedIcon WebView: " + view + ", icon: " + icon );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onReceivedIcon( view, icon );
        }
    }
    
    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        TTLog.debug( "onReceivedTouchIconUrl WebView: " + view + ", url: " + url + ", precomposed: " + precomposed );
        if (delegate != null && delegate instanceof WebChromeClient) {
            delegate.onReceivedTouchIconUrl( view, url, precomposed );
        }
    }
    
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        TTLog.debug( "onShowCustomView WebView: " + view + ", callback: " + callback );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // The custom view is shown only if the delegate shows it; with no delegate, the view
            // and callback are dropped after logging.
            delegate.onShowCustomView( view, callback );
        }
    }
    
    @Override
    public void onRequestFocus(WebView view) {
        TTLog.debug( "onRequestFocus WebView: " + view );
        if (delegate != null && delegate instanceof WebChromeClient) {
            // Focus requests are relayed as they are; the wrapper itself never moves focus.
            delegate.onRequestFocus( view );
        }
    }
    
}
