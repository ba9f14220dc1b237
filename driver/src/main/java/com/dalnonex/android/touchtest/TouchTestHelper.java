/*
 * Static helpers used by the driver: they parse launch parameters, run work on the cached
 * activity's UI thread while the caller waits, and check the app's package name.
 */
package com.dalnonex.android.touchtest;

import android.content.Context;

import java.util.HashMap;

public class TouchTestHelper {

  /**
   * Splits on "&" and takes each pair at its first "=". A pair without "=", or one that starts
   * with "=", is dropped, and a repeated key keeps its last value. For example,
   * "Task=Recording&SessionID=s1&x" gives two entries.
   */
  public static HashMap<String, String> getLaunchParams(String str) {
    String[] pairs = str.split("&");
    HashMap<String, String> params = new HashMap<>();

    for (String pair : pairs) {
      int idx = pair.indexOf("=");

      if (idx > 0) {
        String param = pair.substring(0, idx);
        String value = pair.substring(idx + 1);

        TTLog.log(param + "=" + value);

        params.put(param, value);
      }
    }

    return params;
  }

  /**
   * Blocks the caller until the runnable has finished and rethrows any Exception it threw. Posting
   * while holding the lock means the completion notify cannot run before wait releases the lock.
   * When called on the UI thread, the runnable runs at once, and because the lock is reentrant,
   * done is already true before the wait.
   */
  public static void runOnUiThread(final Runnable runnable) throws Exception {
    final Object lock = new Object();
    final Exception[] exceptionHolder = new Exception[1];
    final boolean[] done = new boolean[1];

    Runnable notifyingRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          runnable.run();
        }
        catch (Exception ex) {
          exceptionHolder[0] = ex;
        }

        synchronized(lock) {
          done[0] = true;
          lock.notify();
        }
      }
    };

    synchronized(lock) {
      TouchTestCache.getInstance().getActivity().runOnUiThread(notifyingRunnable);
      while (!done[0]) {
        lock.wait();
      }
    }

    if (exceptionHolder[0] != null) {
      TTLog.log("Exception occurred in UI thread.", exceptionHolder[0]);
      throw exceptionHolder[0];
    }
  }

  public static boolean isTouchTestWeb(Context context) {
    String packageName = context.getApplicationInfo().packageName;
    return packageName.equals("com.dalnonex.android.touchtest.web");
  }
}
