/*
 * Tests the static helpers of the wrapping web client. processUrlLoading returns true for URLs it
 * handles itself, and isProtocolSupported checks the URL scheme. processPageFinished and
 * processPageStarted decide when the page scripts are evaluated in a web view again. Script
 * evaluation only shows after the main looper is idled. Also checks that
 * TTAUTJavaScriptEvaluator.encodeQuote turns single quotes into the &quot; entity.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The web client's rules: which URLs are the driver's, when the page scripts go in again. */
@RunWith(RobolectricTestRunner.class)
public class TTWebViewClientWrapperUtilitiesTest {

  @Test
  public void driverUrlsAreConsumedAndOthersLeftToTheApp() {
    // The ttwr:, ttwa: and ttlog: schemes are handled when they open the URL. The same text later
    // in an https URL is left to the app.
    WebView view = new WebView(RuntimeEnvironment.getApplication());
    assertTrue(TTWebViewClientWrapperUtilities.processUrlLoading(view, "ttwr://keyboardTab"));
    assertTrue(TTWebViewClientWrapperUtilities.processUrlLoading(view, "ttwa://done"));
    assertTrue(TTWebViewClientWrapperUtilities.processUrlLoading(view, "ttlog://message"));
    assertFalse(TTWebViewClientWrapperUtilities.processUrlLoading(view, "https://example.com/ttwr://"));
    // Scheme matching ignores case ("FILE:"), and about:blank is not supported.
    assertTrue(TTWebViewClientWrapperUtilities.isProtocolSupported("FILE:///page.html"));
    assertFalse(TTWebViewClientWrapperUtilities.isProtocolSupported("about:blank"));
  }

  /** A web view on screen (the scripts are posted to the view). */
  private static WebView shownWebView() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    WebView view = new WebView(activity);
    activity.setContentView(view);
    return view;
  }

  @Test
  public void scriptsGoInForANewPageOrAReloadOnly() {
    // The first finish of a page evaluates the scripts, which include "ttr_initialized".
    WebView view = shownWebView();
    TTWebViewClientWrapperUtilities.processPageFinished(view, "http://host/a.html?x=1");
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("ttr_initialized"));
    // An anchor of the page is the same page; a '#' in the query string is not an anchor.
    assertTrue(TTWebViewClientWrapperUtilities.isAnchorOfInjectedPage("http://host/a.html#top"));
    assertFalse(TTWebViewClientWrapperUtilities.isAnchorOfInjectedPage("http://host/b.html#top"));
    assertFalse(TTWebViewClientWrapperUtilities.isAnchorOfInjectedPage("http://host/a.html"));

    // The same URL finishing in another view with no start before it evaluates nothing. After
    // processPageStarted for that URL, the next finish evaluates the scripts again.
    WebView other = shownWebView();
    TTWebViewClientWrapperUtilities.processPageFinished(other, "http://host/a.html?x=1");
    ShadowLooper.idleMainLooper();
    assertEquals(null, shadowOf(other).getLastEvaluatedJavascript());
    TTWebViewClientWrapperUtilities.processPageStarted(other, "http://host/a.html?x=1", null);
    TTWebViewClientWrapperUtilities.processPageFinished(other, "http://host/a.html?x=1");
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(other).getLastEvaluatedJavascript().contains("ttr_initialized"));
  }

  @Test
  public void quotesInOutputArgumentsAreEncoded() {
    // Each single quote becomes &quot;, and text without quotes comes back unchanged.
    assertEquals("it&quot;s &quot;x", TTAUTJavaScriptEvaluator.encodeQuote("it's 'x"));
    assertEquals("plain", TTAUTJavaScriptEvaluator.encodeQuote("plain"));
  }
}
