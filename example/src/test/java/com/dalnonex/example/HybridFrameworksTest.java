package com.dalnonex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.recording.listener.webkit.TTCordovaWebViewClientWrapper;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Apps built on the hybrid frameworks (stand-ins), with the driver woven in. */
@RunWith(RobolectricTestRunner.class)
public class HybridFrameworksTest {

  @Test
  public void cordovaInitWrapsTheAppWebViewClientForCordova3() {
    CordovaAppActivity activity = Robolectric.buildActivity(CordovaAppActivity.class).setup().get();
    WebView appView = (WebView) shadowOf(activity).getContentView();
    assertTrue(String.valueOf(appView), appView instanceof CordovaWebView);
    WebViewClient client = shadowOf(appView).getWebViewClient();
    assertTrue(String.valueOf(client), client instanceof TTCordovaWebViewClientWrapper);
    assertTrue(appView.getSettings().getJavaScriptEnabled());
  }
}
