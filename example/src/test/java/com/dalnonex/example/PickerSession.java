/*
 * Starts a TestServer on a free port with a task list and launches PickerActivity against it
 * through a launch URI. Everything the server prints goes into one buffer, which tests read as
 * text. A subclass builds tasks with task, calls launch once per test and polls received(). The
 * @After stop shuts the server and clears the driver's session flag before the next test.
 */
package com.dalnonex.example;

import android.app.Activity;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** A session of PickerActivity with the server stand-in; one per test class. */
abstract class PickerSession {

  private HttpServer httpServer;
  TestServer server;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  /**
   * Nothing is escaped, so data must already be JSON: task(3, "startRecording", "{\"params\":{}}")
   * nests that object as data. The session ID 1001 matches the one launch passes.
   */
  static String task(int id, String name, String data) {
    return "{\"name\":\"" + name + "\",\"id\":" + id + ",\"sessionID\":\"1001\",\"data\":" + data + "}";
  }

  Activity launch(String taskType, String tasks) throws Exception {
    server = new TestServer(tasks, "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8"));
    // Port 0 lets the system pick a free port, so the URL reads the real port back.
    httpServer = server.start(0);
    String url = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
    return ExampleLauncher.launch(PickerActivity.class,
        ExampleLauncher.launchUri(url, taskType, "1001", "1", "TOKEN", ExampleLauncher.DRIVER_VERSION)
            + "&WaitTimeout=2000").get();
  }

  String received() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }

  @After
  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    // The driver is a process-wide singleton, so a flag left set would carry into the next test.
    TouchTestDriver.getInstance().setSessionStarted(false);
  }
}
