/*
 * Runs one monitoring session from start to end. A task file requests six metrics, each sampled
 * every 1000 ms, and a simulated GPS fix is set. The launch URI adds MonitorSessionID=1002 to
 * automation session 1001. While pumping the agent, the test fakes the app's own traffic once the
 * first network sample appears. It then parses each printed line as JSON: pushTaskData records are
 * metric batches, and the other records carry task responses, which supply the demographics and
 * the moment stopMonitoring was answered.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A monitoring session started by the launch URI's MonitorSessionID, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

  /**
   * These names are both requested in the task file and checked afterwards; each must show up in
   * at least two samples.
   */
  private static final String[] METRICS = {"MobileBattery", "MobileMemory", "MobileLocation",
      "MobileNetworkBytesRecvd", "MobileNetworkBytesSent", "MobileCPU"};
  /** What the app itself receives and sends while monitored (the device's counters grow by it). */
  private static final int APP_BYTES = 50_000_000;

  private HttpServer httpServer;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  @After
  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  @Test
  public void metricsArePushedAtTheirRateUntilStopAndDemographicsGiveTheDevice() throws Exception {
    // Builds <MetricData> holding one <Metric metric='…' sampleRate='1000'/> element per name.
    StringBuilder metricData = new StringBuilder("<MetricData>");
    for (String metric : METRICS) {
      metricData.append("<Metric metric='").append(metric).append("' sampleRate='1000'/>");
    }
    // The attribute is a JSON object that itself sits as a string inside sessionAttributes, so its
    // quotes reach the task file escaped as \".
    String attribute = "{\\\"name\\\":\\\"MetricData\\\",\\\"value\\\":\\\"" + metricData + "</MetricData>\\\"}";
    // 3.5 s of monitoring, then getDemographics and stopMonitoring, 2.5 s more, then the end.
    String taskFile = "{\"sessionAttributes\":[\"" + attribute + "\"],\"tasks\":[3500,"
        + "[{\"name\":\"getDemographics\",\"id\":3,\"sessionID\":\"1002\",\"data\":null},"
        + "{\"name\":\"stopMonitoring\",\"id\":4,\"sessionID\":\"1002\",\"data\":null}],2500,"
        + "{\"name\":\"terminate\",\"id\":5,\"sessionID\":\"1001\",\"data\":null}]}";
    httpServer = new TestServer(taskFile, "robolectric15TOKEN1001,robolectric15TOKEN1002",
        new PrintStream(received, true, "UTF-8")).start(0);

    // What the device has: a GPS fix.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The later checks expect "48.5, 2.25" from MobileLocation and latitude "48.5" in the
    // demographics.
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.5);
    fix.setLongitude(2.25);
    fix.setTime(System.currentTimeMillis());
    shadowOf(locations).simulateLocation(fix);

    String server = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
    ExampleLauncher.launch(ExampleLauncher.launchUri(server, "Automation", "1001", "1", "TOKEN",
        ExampleLauncher.DRIVER_VERSION) + "&MonitorSessionID=1002");
    Intent agent = null;
    boolean appTraffic = false;
    // Pumps the agent in 100 ms slices, for up to 60 s, until it returns the intent that marks the
    // session's end.
    for (long end = System.currentTimeMillis() + 60000; agent == null && System.currentTimeMillis() < end; ) {
      agent = ExampleLauncher.runUntilAgent(100);
      // Once the network monitors have taken their first sample, the app moves data of its own.
      if (!appTraffic && received().contains("MobileNetworkBytesSent")) {
        // Set only once, after the first MobileNetworkBytesSent sample. The first sample has
        // already been taken, so later samples can report this growth.
        ShadowTrafficStats.setTotalRxBytes(APP_BYTES);
        ShadowTrafficStats.setTotalTxBytes(APP_BYTES);
        appTraffic = true;
      }
    }
    assertNotNull("session ended", agent);

    Map<String, List<String>> values = new HashMap<>();
    // A value of -1 means the stopMonitoring response has not been seen yet. From 0 upward it
    // counts the pushes that come after it, which relies on the output lines arriving in order.
    int pushesAfterStop = -1;
    JSONObject demographics = null;
    for (String line : received().split("\n")) {
      JSONObject record = new JSONObject(line);
      if ("pushTaskData".equals(record.getString("method"))) {
        JSONObject push = record.getJSONArray("body").getJSONObject(0);
        assertEquals("1002", record.getString("sessionID"));
        assertEquals("appActionMonitoring", push.getString("pushActionName"));
        // pushActionContent is a JSON array held in a string. Each element is an object whose
        // single key is the metric name.
        JSONArray batch = new JSONArray(push.getString("pushActionContent"));
        for (int i = 0; i < batch.length(); i++) {
          JSONObject metric = batch.getJSONObject(i);
          String name = metric.keys().next();
          values.computeIfAbsent(name, k -> new ArrayList<>()).add(metric.get(name).toString());
        }
        // Increments only once the stop response has been seen. For example, the stop response
        // followed by one push leaves the count at 1.
        pushesAfterStop += pushesAfterStop >= 0 ? 1 : 0;
      } else {
        JSONArray responses = record.getJSONArray("body");
        for (int i = 0; i < responses.length(); i++) {
          long taskID = responses.getJSONObject(i).getLong("taskID");
          // Task IDs 3 and 4 are the getDemographics and stopMonitoring tasks in the task file.
          if (taskID == 3) {
            demographics = responses.getJSONObject(i).getJSONObject("data").getJSONObject("demographics");
          } else if (taskID == 4) {
            pushesAfterStop = 0;
          }
        }
      }
    }
    for (String metric : METRICS) {
      // Requires at least two samples per metric within the 3.5 s before the stop.
      assertTrue(metric + ": " + values, values.containsKey(metric) && values.get(metric).size() >= 2);
    }
    assertTrue(values.toString(), values.get("MobileBattery").contains("80.0"));
    assertTrue(values.toString(), values.get("MobileLocation").contains("48.5, 2.25"));
    // At most a push already under way when the stop came.
    assertTrue("pushes after stopMonitoring: " + pushesAfterStop, pushesAfterStop >= 0 && pushesAfterStop <= 1);
    // The app's own bytes are reported, less what the driver itself received and sent.
    for (String metric : new String[] {"MobileNetworkBytesRecvd", "MobileNetworkBytesSent"}) {
      long sum = 0;
      for (String value : values.get(metric)) {
        sum += Long.parseLong(value);
      }
      // The samples are summed and the total must be greater than 0 and at most APP_BYTES, since
      // the driver's own traffic is subtracted from the counters.
      assertTrue(metric + ": " + values.get(metric), sum > 0 && sum < APP_BYTES + 1);
    }

    // The demographics, pushed first and answered to getDemographics, give the device's facts.
    assertNotNull(received(), demographics);
    assertEquals("Version " + Build.VERSION.RELEASE,
        demographics.getJSONObject("operatingSystem").getString("releaseName"));
    assertEquals(TTDevice.deviceCPUCount(), demographics.getJSONArray("processors").length());
    // The memory field is the device memory size multiplied by 1000, written as a string.
    assertEquals(String.valueOf(TTDevice.deviceMemorySize() * 1000L), demographics.getString("memory"));
    assertEquals("48.5", demographics.getJSONObject("location").getString("latitude"));
    assertTrue(received(), received().contains("\\\"demographics\\\""));
  }

  private String received() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }
}
