/*
 * Launches an automation session with "50" as the launch URI's last argument, against a TestServer
 * whose only task is openApp. The test waits for the app to open the task's URL, checks that the
 * session parameters were appended, and checks that the output reports the version mismatch.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnonex.android.stubs.server.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** An automation launch of another driver version, then openApp, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

  @Test
  public void versionMismatchIsReportedAndOpenAppOpensItsUrlWithTheSession() throws Exception {
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    TestServer server = new TestServer("[{\"name\":\"openApp\",\"id\":2,\"sessionID\":\"1001\","
        + "\"data\":{\"params\":{\"url\":\"other://app?x=1??TTD?Version=51\"}}}]",
        "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8"));
    // Port 0 picks a free port. The resulting URL is reused below as the expected CloudTestURL.
    String url = "http://127.0.0.1:" + server.start(0).getAddress().getPort() + "/ttservice";
    ExampleLauncher.launch(ExampleLauncher.launchUri(url, "Automation", "1001", "7", "TOKEN", "50"));

    // Waits up to 30 s for a started intent matching "other", and gets null if none appears.
    Intent opened = ExampleLauncher.runUntilStarted("other", 30000);
    assertNotNull("openApp launched its URL", opened);
    // An exact match: the task's URL is kept as written, and SessionID, Task, TaskID=2 (the
    // openApp task's id), CoordinatorToken and CloudTestURL are appended in that order.
    assertEquals("other://app?x=1??TTD?Version=51&SessionID=1001&Task=Automation&TaskID=2"
        + "&CoordinatorToken=TOKEN&CloudTestURL=" + url, opened.getData().toString());
    String out = new String(received.toByteArray(), StandardCharsets.UTF_8);
    assertTrue(out, out.contains("App Update Required: Server Version 50 does not match driver version 51."));
  }
}
