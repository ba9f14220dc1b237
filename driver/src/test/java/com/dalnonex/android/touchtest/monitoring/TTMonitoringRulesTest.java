/*
 * Tests the monitoring rules with a faked device total from ShadowTrafficStats.
 * TTNetworkBytesRecvdMonitor subtracts the bytes reported through updateDataRecvdByTTD from each
 * received-bytes sample. TTMonitoringTaskHandler starts from settings plus a list of metric maps,
 * reports pushed metrics through getMonitoringData, and clears them on stopMonitoring.
 */
package com.dalnonex.android.touchtest.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the monitoring session's pushes rest on. */
@RunWith(RobolectricTestRunner.class)
public class TTMonitoringRulesTest {

  @Test
  public void theDriversOwnBytesAreLeftOutAndWhatExceedsADeltaCarriesOver() {
    // The total is 10,000 when the monitor is created. The 300 bytes and the rise to 10,400 both
    // happen before the first sample.
    ShadowTrafficStats.setTotalRxBytes(10_000);
    TTNetworkBytesRecvdMonitor monitor = new TTNetworkBytesRecvdMonitor(1000);
    TTNetworkBytesRecvdMonitor.updateDataRecvdByTTD(300);
    ShadowTrafficStats.setTotalRxBytes(10_400);
    // The first sample is the baseline: 0, and what the driver received before it is dropped.
    assertEquals("0", monitor.getMetricData());

    // Next sample: the total rises by 500, which is below the driver's 800, so the result is 0.
    // The remaining 300 waits for the sample after it.
    TTNetworkBytesRecvdMonitor.updateDataRecvdByTTD(800);
    ShadowTrafficStats.setTotalRxBytes(10_900);
    assertEquals("0", monitor.getMetricData());
    // A rise of 1,000 minus the 300 carried over gives 700.
    ShadowTrafficStats.setTotalRxBytes(11_900);
    // 300 of the driver's 800 bytes were still to leave out.
    assertEquals("700", monitor.getMetricData());
  }

  @Test
  public void aMetricIsPushedOnceItsRateHasPassedAndNothingAfterStop() {
    // The metrics have rates 0 and 3600000, plus a third with an unrecognised name.
    Map<String, String> settings = new HashMap<String, String>();
    settings.put("SessionID", "none");
    ArrayList<LinkedHashMap<String, String>> metrics = new ArrayList<LinkedHashMap<String, String>>();
    metrics.add(metric("MobileNetworkBytesSent", "0"));
    metrics.add(metric("MobileNetworkBytesRecvd", "3600000"));
    metrics.add(metric("MobileUnknown", "0"));
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("metrics", metrics);

    // Right after start, only the rate-0 metric is pushed, as a one-entry JSON text. The
    // 3600000-rate metric and MobileUnknown are missing.
    TTMonitoringTaskHandler.startMonitoring(settings, data);
    Collection<String> pushed = TTMonitoringTaskHandler.getMonitoringData();
    assertEquals(Collections.singletonList("{ \"MobileNetworkBytesSent\" : \"0\" }"), new ArrayList<String>(pushed));

    TTMonitoringTaskHandler.stopMonitoring();
    assertTrue(TTMonitoringTaskHandler.getMonitoringData().isEmpty());
  }

  /**
   * Builds one metric entry in the shape startMonitoring reads: a "metric" name and a "sampleRate"
   * string.
   */
  private static LinkedHashMap<String, String> metric(String name, String sampleRate) {
    LinkedHashMap<String, String> metric = new LinkedHashMap<String, String>();
    metric.put("metric", name);
    metric.put("sampleRate", sampleRate);
    return metric;
  }
}
