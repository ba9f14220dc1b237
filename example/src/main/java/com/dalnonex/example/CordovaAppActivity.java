package com.dalnonex.example;

import android.os.Bundle;

import org.apache.cordova.DroidGap;

/**
 * A Cordova 3.x app's screen: its activity is a DroidGap, whose init() creates the app's web view
 * with Cordova's own client.
 */
public class CordovaAppActivity extends DroidGap {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
  }
}
