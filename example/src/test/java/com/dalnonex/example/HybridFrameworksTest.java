/*
 * Four Robolectric tests check the driver inside apps built on hybrid frameworks. Two of them
 * start a TestServer on a free port with a JSON task list, launch the app with a URI that points
 * at that server, and pump the agent until the session ends. They then check the server's printed
 * output, which received() decodes, along with the state of the views. The other two need no
 * server: they build a Cordova or Titanium view and check how the driver wires itself into it.
 * stop() tears down whatever a test created and resets the driver's session flag.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.webkit.WebViewClient;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTCordovaWebViewClientWrapper;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Apps built on the hybrid frameworks (stand-ins), with the driver woven in. */
@RunWith(RobolectricTestRunner.class)
public class HybridFrameworksTest {

  private HttpServer httpServer;
  /**
   * Collects everything the TestServer prints. The PrintStream is created with autoflush on, so
   * each printed line reaches this buffer straight away.
   */
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  /**
   * Holds the activity a test built, so that stop() can pause, stop and destroy it. It stays null
   * in tests that build none.
   */
  private ActivityController<?> screen;

  /**
   * The screen is torn down before the server is stopped. The session flag lives on the driver
   * singleton, so it is cleared here or it would still be set when the next test starts.
   */
  @After
  public void stop() {
    if (screen != null) {
      screen.pause().stop().destroy();
    }
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  /** Starts the server stand-in with the tasks and launches the app for a session of that kind. */
  private void startSession(String kind, String tasks) throws Exception {
    // start(0) lets the system pick a free port. The actual port is read back from getAddress() to
    // build the launch URI.
    httpServer = new TestServer(tasks, "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8")).start(0);
    ExampleLauncher.launch(ExampleLauncher.launchUri("http://127.0.0.1:" + httpServer.getAddress().getPort()
        + "/ttservice", kind, "1001", "1", "TOKEN", ExampleLauncher.DRIVER_VERSION));
  }

  /**
   * Decodes the whole buffer on each call, so a polling loop sees all output up to that moment.
   */
  private String received() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void setMapRegionMovesTheMap() throws Exception {
    // The setMapRegion task finds the map by class and asks for centre 37.5,-122.25 and span
    // 0.5,0.25. Then terminate ends the session.
    startSession("Automation", "[{\"name\":\"setMapRegion\",\"id\":2,\"sessionID\":\"1001\",\"data\":"
        + "{\"params\":{\"arg1\":\"kindof=com.google.android.maps.MapView\",\"arg2\":\"37.5,-122.25\",\"arg3\":\"0.5,0.25\"}}},"
        + "{\"name\":\"terminate\",\"id\":3,\"sessionID\":\"1001\",\"data\":null}]");
    // The map screen is built after the launch. It exists before runUntilAgent pumps the tasks.
    screen = Robolectric.buildActivity(MapScreenActivity.class).setup();
    MapView map = (MapView) screen.get().findViewById(R.id.map);
    // Returns non-null once the session has ended, and null if 30 s pass first.
    assertNotNull("agent launched", ExampleLauncher.runUntilAgent(30000));
    assertTrue(received(), received().contains("\"totalErrors\":\"0\""));
    // The MapView works in millionths of a degree. So 37.5 becomes 37500000, -122.25 becomes
    // -122250000, and the spans 0.5 and 0.25 become 500000 and 250000.
    assertEquals(37500000, map.getMapCenter().getLatitudeE6());
    assertEquals(-122250000, map.getMapCenter().getLongitudeE6());
    assertEquals(500000, map.getLatitudeSpan());
    assertEquals(250000, map.getLongitudeSpan());
  }

  @Test
  public void cordovaInitWrapsTheAppWebViewClientForCordova3() {
    // Passes only if the content view is a CordovaWebView whose client is the driver's wrapper,
    // with JavaScript turned on.
    CordovaAppActivity activity = Robolectric.buildActivity(CordovaAppActivity.class).setup().get();
    WebView appView = (WebView) shadowOf(activity).getContentView();
    assertTrue(String.valueOf(appView), appView instanceof CordovaWebView);
    WebViewClient client = shadowOf(appView).getWebViewClient();
    assertTrue(String.valueOf(client), client instanceof TTCordovaWebViewClientWrapper);
    assertTrue(appView.getSettings().getJavaScriptEnabled());
  }

  @Test
  public void popupClickIsRecordedWhileRecording() throws Exception {
    // The screenshot task waits for the main thread, which this test runs: the session holds
    // there while the popup is used.
    startSession("Recording", "[{\"name\":\"startRecording\",\"id\":2,\"sessionID\":\"1001\",\"data\":null},"
        + "{\"name\":\"captureScreenshot\",\"id\":3,\"sessionID\":\"1001\",\"data\":{\"params\":{\"uid\":\"s1\"}}},"
        + "{\"name\":\"stopRecording\",\"id\":4,\"sessionID\":\"1001\",\"data\":null},"
        + "{\"name\":\"terminate\",\"id\":5,\"sessionID\":\"1001\",\"data\":null}]");
    ActivityController<PopupFormActivity> form = Robolectric.buildActivity(PopupFormActivity.class).setup();
    // Stored so that stop() destroys the popup's activity even if an assertion fails.
    screen = form;
    // Both waits below share one 20 s deadline.
    long end = System.currentTimeMillis() + 20000;
    // Pumps the agent in 1 ms slices until the startRecording task has run.
    while (!TTRecorder.isRecording() && System.currentTimeMillis() < end) {
      ExampleLauncher.runUntilAgent(1);
    }
    assertTrue("recording", TTRecorder.isRecording());

    // The popup's content view is the Confirm button. performClick returns true only when a click
    // listener handled it.
    View confirm = form.get().showPopup().getContentView();
    assertTrue(confirm.performClick());
    // Only sleeps and never pumps the looper, until the recorded tap's push shows up in the
    // output.
    while (!received().contains("appActionRecording") && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    // Pumping again lets the held tasks, stopRecording and terminate run to the end of the
    // session.
    assertNotNull("agent launched", ExampleLauncher.runUntilAgent(20000));
    // The recorded action arrives as JSON escaped inside a string. Dropping the backslashes lets
    // the plain key and value pairs be matched.
    String out = received().replace("\\", "");
    assertTrue(out, out.contains("\"action\":\"tap\"") && out.contains("\"text\":\"Confirm\""));
    assertEquals("Confirmed", ((TextView) shadowOf(form.get()).getContentView()).getText().toString());
  }

  @Test
  public void titaniumViewGetsItsTouchTestId() {
    // The activity serves only as the context for the button.
    MainActivity activity = ExampleLauncher.launch(null).get();
    TiViewProxy proxy = new TiViewProxy();
    proxy.setProperty("touchTestId", "okButton");
    TiUIView tiView = new TiUIView(proxy);
    android.widget.Button button = new android.widget.Button(activity);
    tiView.setNativeView(button);
    // The touchTestId property set on the proxy is what the driver reports for the native view
    // attached to it.
    assertEquals("okButton", com.dalnonex.android.touchtest.TouchTestDriver.getInstance().getTouchTestId(button));
  }
}
