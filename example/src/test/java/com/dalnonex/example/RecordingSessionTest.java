package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A recording session on the example app: the user's actions reach the server stand-in as recorded actions. */
@RunWith(RobolectricTestRunner.class)
public class RecordingSessionTest {

  private HttpServer httpServer;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  /** The user acts once the driver takes up stopRecording, which then waits until the user is done. */
  private final CountDownLatch userCanAct = new CountDownLatch(1);
  private final CountDownLatch userDone = new CountDownLatch(1);

  private String serve(String taskFile) throws Exception {
    httpServer = new TestServer(taskFile, "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8")).start(0);
    return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
  }

  private String received() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }

  @After
  public void stop() {
    userDone.countDown();
    ShadowLog.stream = null;
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
    // Ends the session's loops (poll, push), as a shutdown does, so they don't outlive the test.
    TTShutdownEvent.getSharedManager().setSystemShuttingDown(true);
  }

  private static void await(CountDownLatch latch) {
    try {
      latch.await(60, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static void waitFor(java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * A finger's tap at the middle of the view, through the window, a moment after the last one (the
   * recorder drops events older than the last); waits until the tap has reached the server (by then
   * the recorder has given the view its listeners, as it does for a view first acted on).
   */
  private void tap(Activity activity, View view, String locator) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + view.getWidth() / 2f;
    float y = at[1] + view.getHeight() / 2f;
    View decor = activity.getWindow().getDecorView();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    long down = SystemClock.uptimeMillis();
    decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));
    waitFor(() -> received().replace("\\", "").contains(locator));
  }

  private static String task(String name, int id, String data) {
    return "{\"name\":\"" + name + "\",\"id\":" + id + ",\"sessionID\":\"1001\",\"data\":" + data + "}";
  }

  @Test
  public void userActionsAreRecordedAndPushed() throws Exception {
    String server = serve("[" + task("startRecording", 3, "{\"params\":{\"autoCaptureScreenshot\":\"false\",\"autoCaptureScreenshotDelay\":\"\"}}") + ","
        + task("stopRecording", 4, "null") + "," + task("terminate", 5, "null") + "]");
    Activity activity = ExampleLauncher.launch(ExampleLauncher.launchUri(server, "Recording", "1001", "7", "TOKEN",
        ExampleLauncher.DRIVER_VERSION)).get();
    // The driver logs each task it handles: hold its task thread (not the server) at the stop until
    // the user has acted, and at the terminate until the stop has reached the server.
    ShadowLog.stream = new PrintStream(Boolean.getBoolean("touchtest.log") ? System.out : OutputStream.nullOutputStream(), true) {
      @Override public void println(String line) {
        if (line.endsWith("Stopping the recording.")) {
          userCanAct.countDown();
          await(userDone);
        } else if (line.endsWith("Session terminated.")) {
          waitFor(() -> received().contains("recordingStopped"));
        }
        super.println(line);
      }
    };
    while (userCanAct.getCount() > 0) {
      ExampleLauncher.runUntilAgent(50);
    }
    EditText name = (EditText) activity.findViewById(R.id.name);
    tap(activity, name, "\"id\":\"name\"");
    name.setText("Ann");
    tap(activity, activity.findViewById(R.id.greet), "\"id\":\"greet\"");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Hello, Ann!", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    ListView fruits = (ListView) activity.findViewById(R.id.fruits);
    tap(activity, fruits.getChildAt(1), "\"id\":\"fruits\"");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals("Banana", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    View decor = activity.getWindow().getDecorView();
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    // Text typed last is held until the next action; the stop records it.
    name.setText("Bob");
    userDone.countDown();

    Intent agent = ExampleLauncher.runUntilAgent(20000);
    String out = received();
    assertNotNull("agent launched after " + out, agent);
    String pushed = out.replace("\\", "");
    int at = 0;
    for (String expected : new String[] {"\"action\":\"tap\",\"locator\":\"{\"locators\":{\"xpath\":{},\"id\":\"name\"",
        "\"action\":\"type\"", "Ann", "\"action\":\"tap\"", "\"id\":\"greet\"", "\"action\":\"tap\"", "\"id\":\"fruits\"",
        "\"action\":\"type\"", "Bob", "\"action\":\"recordingStopped\""}) {
      at = pushed.indexOf(expected, at);
      assertTrue(expected + " in order in " + pushed, at >= 0);
    }
  }
}
