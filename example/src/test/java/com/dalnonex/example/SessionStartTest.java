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
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  @Test
  public void launchWithTestDetailsStartsSessionAndTerminateHandsBackToAgent() throws Exception {
    String server = serve("[{\"name\":\"terminate\",\"id\":2,\"sessionID\":\"1001\",\"data\":null}]");
    ExampleLauncher.launch(ExampleLauncher.launchUri(server, "Automation", "1001", "7", "TOKEN",
        ExampleLauncher.DRIVER_VERSION));
    assertTrue(TouchTestDriver.getInstance().isSessionStarted());

    Intent agent = ExampleLauncher.runUntilAgent(20000);
    assertNotNull("agent launched", agent);
    assertEquals("touchtestagent://", agent.getData().toString());
    String out = received();
    assertTrue(out, out.contains("\"body\":[{\"taskID\":7}]"));
    assertTrue(out, out.contains("\"taskID\":2"));
  }

  @Test
  public void launchWithoutTestDetailsStartsNoSession() throws Exception {
    ExampleLauncher.launch(null);
    assertFalse(TouchTestDriver.getInstance().isSessionStarted());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }
}
