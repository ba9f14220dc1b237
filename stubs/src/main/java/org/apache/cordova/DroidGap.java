/*
 * Stand-in for the Cordova 3.x API (org.apache.cordova): the activity of a Cordova app. init()
 * creates its web view (the appView field the driver reads by reflection) with a Cordova client
 * and shows it.
 */
package org.apache.cordova;

import android.app.Activity;

public class DroidGap extends Activity implements CordovaInterface {
  protected CordovaWebView appView;

  public void init() {
    appView = new CordovaWebView(this);
    appView.setWebViewClient(new CordovaWebViewClient(this, appView));
    setContentView(appView);
  }
}
