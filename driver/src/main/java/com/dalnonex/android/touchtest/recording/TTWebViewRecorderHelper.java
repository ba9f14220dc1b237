/*
 * Finds the WebView that a Cordova DroidGap activity keeps in its private appView field and hands
 * it, with its currently installed WebViewClient, to
 * TTWebViewClientWrapperUtilities.injectIfRequired. Any reflection failure, such as a missing
 * Cordova class, only prints a stack trace and leaves appView null, so nothing is injected.
 */
package com.dalnonex.android.touchtest.recording;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapperUtilities;

import java.lang.reflect.Field;

public final class TTWebViewRecorderHelper {
  public static void injectListenersIntoCordovaDroidGapIfNecessary(Activity activity) {
    // Use reflection to get the DroidGap app view
    WebView appView = null;
    try {
      TTLog.log("Attempting to retrieve the CordovaWebView object via reflection from activity=" + activity);

      Class<?> droidClass = Class.forName("org.apache.cordova.DroidGap");
      Field appViewField = droidClass.getDeclaredField("appView");
      appViewField.setAccessible(true);
      // Field.get throws IllegalArgumentException when the activity is not a DroidGap, which the
      // catch below absorbs.
      appView = (WebView) appViewField.get(activity);
      appViewField.setAccessible(false);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    if (null != appView && appView instanceof WebView) {
      // Look up the currently installed WebViewClient
      WebViewClient client = TTWebViewClientWrapperUtilities.getInstalled(appView);

      //inject the modified webviewclient
      TTWebViewClientWrapperUtilities.injectIfRequired(appView, client,
          "Injected into cordova client " + client);
    }
  }
}
