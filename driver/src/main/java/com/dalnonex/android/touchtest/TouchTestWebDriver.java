/*
 * Turns a JSON array of recorded web actions into TTRecordedAction objects and hands each one to
 * TTRecorder. The touchTestWeb flag picks between the plain action names and the web-prefixed
 * ones. The class also holds one pending type entry (value, locator and password flag), which
 * callers set and clear through the accessors.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.util.Log;

import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.codehaus.jackson.map.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TouchTestWebDriver {
  private final String tag = TouchTestWebDriver.class.getSimpleName();
  protected Activity currentActivity;
  protected String driverParams;
  protected HashMap<String, String> launchParams;
  /**
   * The four pending fields are written together by setPendingType, and clearPendingType resets
   * them.
   */
  protected boolean pendingType = false;
  protected boolean pendingTypePassword = false;
  protected String pendingTypeValue = "";
  protected String pendingTypeLocator = "";

  /**
   * True keeps the JSON action names; false, the default, prefixes them, so select becomes
   * webSelect.
   */
  protected boolean touchTestWeb = false;

  public void addJSONRecordedAction(String recorded_actions) {
    Log.i(tag, "recordedActions: (" + recorded_actions + ")");

    // Empty input, the literal null and an empty array are skipped before parsing, so no JSON
    // error is printed for them.
    if (recorded_actions == null ||
        recorded_actions.equals("") ||
        recorded_actions.equals("null") ||
        recorded_actions.equals("[]")) {
      return;
    }

    Collection<Map<String, String>> actions = parseRecordedActions(recorded_actions);
    for (Map<String, String> action : actions) {
      TTRecordedAction recordedAction = null;
      String actionName = action.get("action");
      // A missing or blank name, doubleClick, or any name other than the four handled below leaves
      // recordedAction null, so nothing is recorded.
      if (actionName != null &&
          actionName.trim().length() > 0 &&
          !actionName.equals("doubleClick")) {
        // type sits outside the else-if chain below, but none of those branches match it, so the
        // action built here is kept.
        if (actionName.equals("type")) {
          recordedAction = new TTRecordedActionBuilder()
            .setAction(touchTestWeb ? "type" : "webType")
            .setLocator(action.get("locator"))
            .setValue(action.get("value"))
            .build();
        }
        if (actionName.equals("typePassword")) {
          recordedAction = new TTRecordedActionBuilder()
            .setAction(touchTestWeb ? "typePassword" : "webTypePassword")
            .setLocator(action.get("locator"))
            .setValue(action.get("value"))
            .build();
        }
        else if (actionName.equals("select")) {
          // For select, the JSON value becomes the option locator rather than a value.
          recordedAction = new TTRecordedActionBuilder()
            .setAction(touchTestWeb ? "select" : "webSelect")
            .setLocator(action.get("locator"))
            .setOptionLocator(action.get("value"))
            .build();
        }
        else if (actionName.equals("selectFrame")) {
          recordedAction = new TTRecordedActionBuilder()
            .setAction(touchTestWeb ? "selectFrame" : "webSelectFrame")
            .setLocator(action.get("locator"))
            .build();
        }
      }

      if (recordedAction != null) {
        Log.i(tag, "recordedAction : " + recordedAction);
        // Actions are added one at a time, in the order they appear in the array.
        TTRecorder.addRecordedAction(null, recordedAction);
      }
    }
  }

  private Collection<Map<String, String>> parseRecordedActions(String recorded_actions) {
    Collection<Map<String, String>> actions = new ArrayList<Map<String, String>>();

    try {
      // Elements come back as untyped maps, so "action", "locator" and "value" must be JSON
      // strings.
      actions = new ObjectMapper().readValue(recorded_actions, actions.getClass());
    } catch (Exception oException) {
      // On any parse failure the empty list created above is returned, so the caller records
      // nothing.
      System.out.println("Cannot read JSON : " + recorded_actions + " : "
          + actions.getClass());
      oException.printStackTrace();
    }

    return actions;
  }

  public boolean isPendingType() {
    return pendingType;
  }

  public boolean isPendingTypePassword() {
    return pendingTypePassword;
  }

  public String getPendingTypeValue() {
    return pendingTypeValue;
  }

  public String getPendingTypeLocator() {
    return pendingTypeLocator;
  }

  public void setPendingType(String value, String locator, boolean isPassword) {
    pendingTypeValue = value;
    pendingTypeLocator = locator;
    pendingType = true;
    pendingTypePassword = isPassword;
  }

  public void clearPendingType() {
    // setPendingType always sets pendingType to true, so the flag is cleared again after the
    // value, locator and password flag are blanked.
    setPendingType("", "", false);
    pendingType = false;
  }

  public boolean isTouchTestWeb() {
    return touchTestWeb;
  }
}
