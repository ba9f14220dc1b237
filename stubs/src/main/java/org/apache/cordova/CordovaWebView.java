/*
 * Stand-in for the Cordova 3.x API (org.apache.cordova): the web view of a Cordova app. The
 * driver reads CORDOVA_VERSION by reflection to pick its Cordova 3.x client wrapper.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
  public static final String CORDOVA_VERSION = "3.0.0";

  public CordovaWebView(Context context) {
    super(context);
  }
}
