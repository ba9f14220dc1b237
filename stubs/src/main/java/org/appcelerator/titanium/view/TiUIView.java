/*
 * Stand-in for the cross-platform app framework's view wrapper
 * (org.appcelerator.titanium.view.TiUIView): made for a TiViewProxy, it holds the native Android
 * view that shows it.
 */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIView {
  protected TiViewProxy proxy;
  protected View nativeView;

  public TiUIView(TiViewProxy proxy) {
    this.proxy = proxy;
  }

  public View getNativeView() {
    return nativeView;
  }

  public void setNativeView(View view) {
    this.nativeView = view;
  }
}
