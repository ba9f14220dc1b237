/*
 * Tests session start through ExampleLauncher against a TestServer on a free port. The server's
 * printed output is kept in one buffer. One test serves a task file and checks the launch, the
 * task loop and the handoff to the agent. The order and content of responses are checked as text.
 * The other tests start no session: a launch with no URI, a session ID already held in the
 * driver's shared preferences, and a Recording launch with another driver version. The last also
 * expects an update dialog to be shown. After each test the server is stopped and the driver
 * singleton's session flag is cleared.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The session start through the woven activity, and the task loop, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

  private HttpServer httpServer;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  private String serve(String taskFile) throws Exception {
    TestServer server = new TestServer(taskFile, "robolectric15TOKEN1001",
        new PrintStream(received, true, "UTF-8"));
    // Port 0 lets the system pick a free port, so the returned URL uses the real one.
    httpServer = server.start(0);
    return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
  }

  private String received() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }

  @After
  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    // Clears the driver singleton's flag, which would otherwise carry into the next test.
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  @Test
  public void sessionAcknowledgesLaunchRunsItsTasksAndTerminates() throws Exception {
    // Served in order: terminate 3 for session 999, then a nested array with initiate 4 for
    // session 1002 and terminate 5 for 1001, then terminate 6. Only 6 is expected to be answered.
    String server = serve("[{\"name\":\"terminate\",\"id\":3,\"sessionID\":\"999\",\"data\":null},"
        + "[{\"name\":\"initiate\",\"id\":4,\"sessionID\":\"1002\",\"data\":{}},"
        + "{\"name\":\"terminate\",\"id\":5,\"sessionID\":\"1001\",\"data\":null}],"
        + "{\"name\":\"terminate\",\"id\":6,\"sessionID\":\"1001\",\"data\":null}]");
    ExampleLauncher.launch(ExampleLauncher.launchUri(server, "Automation", "1001", "7", "TOKEN",
        ExampleLauncher.DRIVER_VERSION));
    // The flag is already set when launch returns, before any looper run.
    assertTrue(TouchTestDriver.getInstance().isSessionStarted());

    // A null intent fails the next assertion, meaning no handoff to the agent within 30 s.
    Intent agent = ExampleLauncher.runUntilAgent(30000);
    assertNotNull("agent launched", agent);
    assertEquals("touchtestagent://", agent.getData().toString());
    String out = received();
    // The launch is acknowledged first; a task of another session is dropped; a batch that fails
    // is abandoned whole; the next terminate is answered.
    assertTrue(out, out.startsWith("{\"method\":\"postTaskResponses\",\"sessionID\":\"1001\",\"body\":[{\"taskID\":7}]}"));
    assertFalse(out, out.contains("\"taskID\":3"));
    assertFalse(out, out.contains("\"taskID\":5"));
    assertTrue(out, out.contains("\"taskID\":6"));
  }

  @Test
  public void launchWithoutTestDetailsStartsNoSession() throws Exception {
    ExampleLauncher.launch(null);
    assertFalse(TouchTestDriver.getInstance().isSessionStarted());
    // No service was started by the launch.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void staleSessionStartsNoSession() throws Exception {
    // Stores the same session ID 1001 that launch then uses. No server is started here, so the
    // session has to be refused without one.
    RuntimeEnvironment.getApplication().getSharedPreferences(TouchTestDriver.TTD_SHARED_PREFERENCES, 0).edit()
        .putString(TouchTestDriver.TTD_SHARED_PREFERENCE_SESSION_ID, "1001").commit();
    ExampleLauncher.launch(ExampleLauncher.launchUri("http://127.0.0.1:9/ttservice", "Automation", "1001", "7",
        "TOKEN", ExampleLauncher.DRIVER_VERSION));
    assertFalse(TouchTestDriver.getInstance().isSessionStarted());
  }

  @Test
  public void recordingWithAnotherDriverVersionStartsNoSessionAndAsksForAnUpdate() throws Exception {
    // Driver version "50" differs from ExampleLauncher.DRIVER_VERSION.
    ExampleLauncher.launch(ExampleLauncher.launchUri("http://127.0.0.1:9/ttservice", "Recording", "1001", "7",
        "TOKEN", "50"));
    assertFalse(TouchTestDriver.getInstance().isSessionStarted());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
