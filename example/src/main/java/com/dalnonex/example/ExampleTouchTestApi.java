package com.dalnonex.example;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TouchTestApi;

import java.util.Map;

/**
 * What the example offers the driver, as a host app does: an app-internal value is the text of the
 * view whose id has the value's name ("name", "message"). The example has no indicator to hide and
 * nothing to pause around a screenshot.
 */
public class ExampleTouchTestApi implements TouchTestApi, TouchTestApi.ViewPropertyGetter,
    TouchTestApi.ViewPropertyHandler {

  private final Activity activity;

  public ExampleTouchTestApi(Activity activity) {
    this.activity = activity;
  }

  @Override
  public ViewPropertyGetter getViewPropertyGetter() {
    return this;
  }

  @Override
  public ViewPropertyHandler getViewPropertyHandler() {
    return this;
  }

  @Override
  public String handleViewProperty(String propertyName, Map<String, String> params) {
    int id = activity.getResources().getIdentifier(propertyName, "id", activity.getPackageName());
    View view = id == 0 ? null : activity.findViewById(id);
    return view instanceof TextView ? ((TextView) view).getText().toString() : "";
  }

  @Override
  public String runAPI(String method, Map<String, Object> params) {
    return null;
  }

  @Override
  public void hideVisibleIndicatorForDurationWithTouch(int duration, boolean touch, boolean visible) {
  }

  @Override
  public void setInteractionEnabled(boolean enabled) {
  }

  @Override
  public void ignoreViewSynchronously(View view) {
  }

  @Override
  public void stopIgnoringViewSynchronously(View view) {
  }
}
