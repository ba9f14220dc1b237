package com.dalnonex.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A recording session of the example app against the server stand-in: the server serves
 * startRecording and the given tasks, and later ones as the test's user acts. One per test class:
 * the driver keeps per-process state, as on a device.
 */
class RecordingSession {

  private static final String TERMINATE = "{\"name\":\"terminate\",\"id\":99,\"sessionID\":\"1001\",\"data\":null}";

  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private TestServer server;
  private HttpServer httpServer;

  static String task(int id, String name, String params) {
    return "{\"name\":\"" + name + "\",\"id\":" + id + ",\"sessionID\":\"1001\",\"data\":{\"params\":" + params + "}}";
  }

  MainActivity start(String... tasks) throws Exception {
    StringBuilder file = new StringBuilder("[" + task(2, "startRecording",
        "{\"autoCaptureScreenshot\":\"false\",\"autoCaptureScreenshotDelay\":\"0\"}"));
    for (String task : tasks) {
      file.append(',').append(task);
    }
    server = new TestServer(file.append(']').toString(), "robolectric15TOKEN1001",
        new PrintStream(received, true, "UTF-8"));
    httpServer = server.start(0);
    return ExampleLauncher.launch(ExampleLauncher.launchUri(
        "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice", "Recording", "1001", "1", "TOKEN",
        ExampleLauncher.DRIVER_VERSION)).get();
  }

  /** Lets the server answer one more getTasks with the task, as a server does once its user acts. */
  void serveLater(String task) {
    server.serve(task);
  }

  /** Runs the main looper, as runUntilAgent does, until the condition holds. */
  static void runUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      ExampleLauncher.runUntilAgent(10);
    }
  }

  /** Whether the driver has answered the task with that id. */
  boolean answered(int taskId) {
    return new String(received.toByteArray(), StandardCharsets.UTF_8).matches("(?s).*\"taskID\":" + taskId + "[,}].*");
  }

  /** The recorded actions pushed to the server so far, in order. */
  List<JSONObject> recorded() throws Exception {
    List<JSONObject> recorded = new ArrayList<>();
    String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
    // The server writes a long line in pieces: one still being written is read once it is whole.
    for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
      JSONObject json = new JSONObject(line.isEmpty() ? "{}" : line);
      if ("pushTaskData".equals(json.optString("method"))) {
        JSONArray body = json.getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
          recorded.add(new JSONArray(body.getJSONObject(i).getString("pushActionContent")).getJSONObject(0));
        }
      }
    }
    return recorded;
  }

  /** The first recorded action of that name pushed to the server, or null. */
  JSONObject pushed(String action) throws Exception {
    for (JSONObject recorded : recorded()) {
      if (action.equals(recorded.optString("action"))) {
        return recorded;
      }
    }
    return null;
  }

  /** The first shown view of that type in the app's windows, or null. */
  static <T> T findInWindows(Class<T> type) {
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    for (String name : windows.getViewRootNames()) {
      T found = find(windows.getRootView(name), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view) && view.isShown()) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Serves terminate and waits until the session hands back to the device agent. */
  void end() throws Exception {
    serveLater(TERMINATE);
    assertNotNull("session ended", ExampleLauncher.runUntilAgent(20000));
  }

  void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
  }
}
