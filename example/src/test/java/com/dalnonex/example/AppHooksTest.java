/*
 * These tests run MainActivity against a local TestServer and check that an
 * output-appInternalValue result comes from the ExampleTouchTestApi the activity installs. serve
 * starts the server with a task list, collects everything the server receives into received, and
 * builds the launch URI. The test types a name, clicks greet, runs the looper until the agent is
 * launched, and then searches the received text.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The app's hook into the driver: the TouchTestApi that the example hands in. */
@RunWith(RobolectricTestRunner.class)
public class AppHooksTest {

  private HttpServer httpServer;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  private String serve(String tasks) throws Exception {
    // start(0) binds a free port, which is read back on the next line to build the service URL.
    httpServer = new TestServer(tasks, "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8")).start(0);
    String server = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
    return ExampleLauncher.launchUri(server, "Automation", "1001", "1", "TOKEN", ExampleLauncher.DRIVER_VERSION);
  }

  @After
  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    // The driver is a process-wide singleton, so clearing its session flag keeps one test's
    // session from leaking into the next.
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  @Test
  public void appInternalValueComesFromTheAppsHook() throws Exception {
    // Task 2 is a noOp whose only output asks for the app-internal value named "message"; task 3
    // ends the session.
    String uri = serve("[{\"name\":\"noOp\",\"id\":2,\"sessionID\":\"1001\",\"data\":{\"params\":{},"
        + "\"outputs\":[{\"name\":\"greeting\",\"command\":\"output-appInternalValue\",\"errorOnly\":false,"
        + "\"params\":{\"arg1\":\"message\",\"arg2\":\"\"}}]}},"
        + "{\"name\":\"terminate\",\"id\":3,\"sessionID\":\"1001\",\"data\":null}]");
    MainActivity activity = ExampleLauncher.launch(uri).get();
    ((EditText) activity.findViewById(R.id.name)).setText("Ann");
    ((Button) activity.findViewById(R.id.greet)).performClick();

    // runUntilAgent returns null if the agent is not launched within 30 seconds.
    assertNotNull("session ended", ExampleLauncher.runUntilAgent(30000));
    String out = new String(received.toByteArray(), StandardCharsets.UTF_8);
    // The output's value is what the example's hook answers for "message".
    assertTrue(out, out.contains("\"value\":\"Hello, Ann!\"") && out.contains("\"name\":\"greeting\""));
  }
}
