/*
 * Stand-in for the cross-platform app framework's logging class
 * (org.appcelerator.kroll.common.Log); it hands on to android.util.Log.
 */
package org.appcelerator.kroll.common;

public class Log {
  public static int d(String tag, String msg) {
    return android.util.Log.d(tag, msg);
  }
}
