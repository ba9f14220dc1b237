/*
 * This test plays a scripted list of tasks from TestServer on MainActivity and checks the task
 * responses the server received. task and output assemble the JSON. responses parses every
 * postTaskResponses post by task ID, and top pulls the y coordinate out of a rect value. Task 3
 * types "Ann". Task 4 taps greet, then waits 200 ms and waits for the message to match "Hello*".
 * Task 5 long-presses with a pre-action wait, a validation and a propSet. Task 6 taps an id that
 * matches nothing. Task 7 taps "Banana". Task 8 scrolls the list by 60 pixels. Task 9 terminates.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Automation commands from the server stand-in, played back on the example's views. */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

  private HttpServer httpServer;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  /**
   * params must be a JSON object, and rest is either empty or begins with a comma, because it is
   * spliced into data after params. For example, task(6, "tap", "{\"arg1\":\"id=nothing\"}", "")
   * gives {"name":"tap","id":6,"sessionID":"1001","data":{"params":{"arg1":"id=nothing"}}}.
   */
  private static String task(int id, String name, String params, String rest) {
    return "{\"name\":\"" + name + "\",\"id\":" + id + ",\"sessionID\":\"1001\",\"data\":{\"params\":" + params
        + rest + "}}";
  }

  /** An output, validation or propSet; with a comparison it is a wait on that output. */
  private static String output(String command, String locator, String comparison) {
    // The command doubles as the entry's name; an empty comparison leaves it a plain read, while
    // "glob:" or "exact:" values make it a wait in the wait lists.
    return "{\"name\":\"" + command + "\",\"command\":\"" + command + "\",\"errorOnly\":false,\"disabled\":false,"
        + "\"negate\":false,\"params\":{\"arg1\":\"" + locator + "\",\"arg2\":\"" + comparison + "\"}}";
  }

  @After
  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  @Test
  public void commandsRunOnTheViewsAndAMissingElementIsReported() throws Exception {
    String tasks = "[" + task(3, "type", "{\"arg1\":\"id=name\",\"arg2\":\"Ann\"}", "") + ","
        + task(4, "tap", "{\"arg1\":\"id=greet\"}", ",\"postActionWaits\":[{\"name\":\"pause\","
            + "\"command\":\"wait-forTimeDelay\",\"disabled\":false,\"negate\":false,\"params\":{\"arg1\":\"200\"}},"
            + output("output-elementText", "id=message", "glob:Hello*") + "],"
            + "\"outputs\":[" + output("output-elementText", "id=message", "") + "]") + ","
        + task(5, "longPress", "{\"arg1\":\"id=greet\"}", ",\"preActionWaits\":["
            + output("output-elementText", "id=name", "exact:Ann") + "],"
            + "\"validations\":[" + output("output-isElementPresent", "id=greet", "") + "],"
            + "\"propSets\":[" + output("output-elementText", "id=name", "") + "]") + ","
        + task(6, "tap", "{\"arg1\":\"id=nothing\"}", "") + ","
        + task(7, "tap", "{\"arg1\":\"text=Banana\"}", ",\"outputs\":[" + output("output-elementText", "id=message", "")
            + "," + output("output-elementRect", "text=Cherry", "") + "]") + ","
        + task(8, "scroll", "{\"arg1\":\"id=fruits\",\"arg2\":\"60\"}", ",\"postActionWaits\":[{\"name\":\"pause\","
            + "\"command\":\"wait-forTimeDelay\",\"disabled\":false,\"negate\":false,\"params\":{\"arg1\":\"1500\"}}],"
            + "\"outputs\":[" + output("output-elementRect", "text=Cherry", "") + "]") + ","
        + "{\"name\":\"terminate\",\"id\":9,\"sessionID\":\"1001\",\"data\":null}]";
    // The server writes each post it receives as one line into received, which responses() later
    // splits on newlines.
    httpServer = new TestServer(tasks, "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8")).start(0);
    String url = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
    // WaitTimeout=2000 is appended to the launch URI as an extra launch parameter.
    Activity app = ExampleLauncher.launch(ExampleLauncher.launchUri(url, "Automation", "1001", "1", "TOKEN",
        ExampleLauncher.DRIVER_VERSION) + "&WaitTimeout=2000").get();
    // The limit is 120 seconds because the script includes a 1500 ms pause and several waits.
    assertNotNull("session ended", ExampleLauncher.runUntilAgent(120000));

    Map<Integer, JSONObject> responses = responses();
    JSONObject greeted = responses.get(4);
    assertEquals("Hello, Ann!", greeted.getJSONArray("outputs").getJSONObject(0).getString("value"));
    // The reported time of the pause equals the 200 ms the task asked for.
    assertEquals(200, greeted.getJSONArray("postActionWaits").getJSONObject(0).getInt("time"));
    assertEquals("Hello, Ann!", greeted.getJSONArray("postActionWaits").getJSONObject(1)
        .getJSONObject("observedValue").getString("value"));
    JSONObject pressed = responses.get(5);
    // Validation values are reported as strings, so presence comes back as "true".
    assertEquals("true", pressed.getJSONArray("validations").getJSONObject(0).getString("value"));
    assertEquals("Ann", pressed.getJSONArray("propSets").getJSONObject(0).getString("value"));
    JSONObject missing = responses.get(6);
    assertEquals("The locator \"id=nothing\" did not match any elements.",
        missing.getJSONObject("error").getString("message"));
    // The failed tap is still answered with an ordinary action response carrying an error, not a
    // dropped task.
    assertEquals("com.dalnonex.common.conductor.driveractions.AppActionResponse", missing.getString("@class"));
    // The list's item click, which the list posts after the touch, shows the item.
    assertEquals("Banana", responses.get(7).getJSONArray("outputs").getJSONObject(0).getString("value"));
    // The list's delayed scroll moves its rows up by the pixels asked for.
    assertEquals(top(responses.get(7).getJSONArray("outputs").getJSONObject(1)) - 60,
        top(responses.get(8).getJSONArray("outputs").getJSONObject(0)));
    // totalErrors is summed over tasks 3 to 8; with task 6 the only failure, the sum must be
    // exactly 1.
    int errors = 0;
    for (int id = 3; id <= 8; id++) {
      errors += responses.get(id).getInt("totalErrors");
    }
    assertEquals("only the missing element is an error", 1, errors);
    // The terminate task's response must also be posted.
    assertTrue(responses.containsKey(9));

    // The views keep the state the commands left behind: the typed name and the tapped fruit.
    assertEquals("Ann", ((EditText) app.findViewById(R.id.name)).getText().toString());
    assertEquals("Banana", ((TextView) app.findViewById(R.id.message)).getText().toString());
  }

  /** The top of an output-elementRect value, {{x, y}, {width, height}}. */
  private static int top(JSONObject rect) throws Exception {
    // Splitting on runs of braces, commas and spaces leaves an empty first element. For "{{10,
    // 120}, {100, 48}}" this gives "", "10", "120", "100", "48", so index 2 is the top, 120.
    return Integer.parseInt(rect.getString("value").split("[{}, ]+")[2]);
  }

  /** The data of each task response the stand-in received, by task ID. */
  private Map<Integer, JSONObject> responses() throws Exception {
    Map<Integer, JSONObject> responses = new HashMap<Integer, JSONObject>();
    // Each line is one post; only those whose method is postTaskResponses carry task results.
    for (String line : new String(received.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
      JSONObject post = new JSONObject(line);
      if ("postTaskResponses".equals(post.getString("method"))) {
        JSONArray body = post.getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
          // optJSONObject gives null when a response has no data, and a later response for the
          // same task ID replaces an earlier one.
          responses.put(body.getJSONObject(i).getInt("taskID"), body.getJSONObject(i).optJSONObject("data"));
        }
      }
    }
    return responses;
  }
}
