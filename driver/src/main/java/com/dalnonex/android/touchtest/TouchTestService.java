/*
 * Android service that, for each start request carrying an intent, passes the intent's
 * sessionSettings map to a new TTGetTasks runnable on its own thread. Its static methods forward
 * their arguments to TouchTestDriver.
 */
package com.dalnonex.android.touchtest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;

import java.util.HashMap;

public final class TouchTestService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent leaves nothing to run, so no thread is started.
    if (intent != null) {
      HashMap<String, String> sessionSettings = (HashMap<String, String>)intent.getSerializableExtra("sessionSettings");
      TTGetTasks tasksRunnable = new TTGetTasks(sessionSettings);
      // onStartCommand runs on the main thread, so the task work is moved off it, with one new
      // thread per start request.
      Thread tasksThread = new Thread(tasksRunnable);
      tasksThread.start();
    }

    // Do not recreate the service if it is killed
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // API method
  private static void am(Object caller, Object activity) {
    TouchTestDriver.am(caller, activity);
  }

  private static Object ht(Object caller, Object event) {
    return TouchTestDriver.ht(caller, event);
  }

  private static Object gl(Object caller, Object target) {
    return TouchTestDriver.gl(caller, target);
  }

  public static void setTouchTestId(View v, String touchTestId) {
    TouchTestDriver.getInstance().setTouchTestId(v, touchTestId);
  }
}
