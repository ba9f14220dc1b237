/*
 * Stand-in for the Cordova 3.x API (org.apache.cordova): the web view client Cordova installs on
 * its web view. It keeps the activity and the view it serves.
 */
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {
  protected CordovaInterface cordova;
  protected CordovaWebView appView;

  public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
    this.cordova = cordova;
    this.appView = view;
  }
}
