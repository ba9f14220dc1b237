package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapperUtilities;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.webkit.AbstractAUTGetRecordedAction;
import com.dalnonex.android.touchtest.recording.listener.webkit.AbstractTTAUTJavaScriptEvaluator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's web view (WebActivity) with the driver woven in. Robolectric's WebView runs no page
 * script: the tests call the web view client as the WebView does, and answer through the bridges as
 * the page scripts do.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

  private HttpServer httpServer;
  private ActivityController<WebActivity> webScreen;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  /** Starts the server stand-in with the tasks and launches the app for a session of that kind. */
  private void startSession(String kind, String tasks) throws Exception {
    TestServer server = new TestServer(tasks, "robolectric15TOKEN1001", new PrintStream(received, true, "UTF-8"));
    httpServer = server.start(0);
    ExampleLauncher.launch(ExampleLauncher.launchUri("http://127.0.0.1:" + httpServer.getAddress().getPort()
        + "/ttservice", kind, "1001", "1", "TOKEN", ExampleLauncher.DRIVER_VERSION));
  }

  private String received() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }

  /** Opens the web screen; the page finishes loading as the WebView tells its client. */
  private WebView openPage() {
    webScreen = Robolectric.buildActivity(WebActivity.class).setup();
    WebView page = (WebView) webScreen.get().findViewById(R.id.page);
    WebViewClient client = shadowOf(page).getWebViewClient();
    // The driver keeps the last page's URL; each test's app loads its page for the first time.
    TTWebViewClientWrapperUtilities.reloadJS();
    client.onPageStarted(page, WebActivity.PAGE_URL, null);
    client.onPageFinished(page, WebActivity.PAGE_URL);
    ShadowLooper.idleMainLooper();
    return page;
  }

  @After
  public void stop() {
    if (webScreen != null) {
      webScreen.pause().stop().destroy();
    }
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  @Test
  public void pageLoadWrapsClientAddsBridgesAndEvaluatesScripts() {
    WebView page = openPage();
    ShadowWebView shadow = shadowOf(page);
    assertEquals(WebActivity.PAGE_URL, shadow.getLastLoadedUrl());
    WebViewClient client = shadow.getWebViewClient();
    assertTrue(String.valueOf(client), client instanceof TTWebViewClientWrapper);
    assertTrue(page.getSettings().getJavaScriptEnabled());
    for (String bridge : new String[] {"TTResources", "autGetRecordedAction", "checkWebViewIsActive",
        "touchLocatorJavascriptOutputEvaluator", "autJavascriptOutputEvaluator"}) {
      assertNotNull(bridge, shadow.getJavascriptInterface(bridge));
    }
    // The page scripts were evaluated in the page, the init script last.
    String last = shadow.getLastEvaluatedJavascript();
    assertTrue(last, last.contains("window.ttr_initialized = true"));
  }

  @Test
  public void recordingPushesTheActionsThePageReports() throws Exception {
    // The screenshot task waits for the main thread, which this test runs: the session holds
    // there until the page has reported its actions.
    startSession("Recording", "[{\"name\":\"startRecording\",\"id\":2,\"sessionID\":\"1001\",\"data\":null},"
        + "{\"name\":\"captureScreenshot\",\"id\":3,\"sessionID\":\"1001\",\"data\":{\"params\":{\"uid\":\"s1\"}}},"
        + "{\"name\":\"stopRecording\",\"id\":4,\"sessionID\":\"1001\",\"data\":null},"
        + "{\"name\":\"terminate\",\"id\":5,\"sessionID\":\"1001\",\"data\":null}]");
    WebView page = openPage();
    long end = System.currentTimeMillis() + 20000;
    while (!TTRecorder.isRecording() && System.currentTimeMillis() < end) {
      ExampleLauncher.runUntilAgent(1);
    }
    assertTrue("recording", TTRecorder.isRecording());

    // The page's recorder: typing kept by the driver until the return key, and a select.
    WebViewClient client = shadowOf(page).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(page, "ttwr://pendingType?value=Ann&locator=id%253Dname&isPassword=false"));
    assertTrue(client.shouldOverrideUrlLoading(page, "ttwr://keyboardReturn"));
    ((AbstractAUTGetRecordedAction) shadowOf(page).getJavascriptInterface("autGetRecordedAction"))
        .addAction("{\"action\":\"select\",\"locator\":\"id=fruit\",\"value\":\"label=Banana\"}");
    while (!received().contains("webSelect") && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertNotNull("agent launched", ExampleLauncher.runUntilAgent(20000));

    String out = received().replace("\\", "");
    assertTrue(out, out.contains("\"action\":\"webType\"") && out.contains("\"value\":\"Ann\""));
    assertTrue(out, out.contains("\"action\":\"webKeyboardReturn\""));
    assertTrue(out, out.contains("\"action\":\"webSelect\"") && out.contains("label=Banana"));
  }

  /**
   * Answers the driver's calls into the page as the page scripts do, from another thread (a device
   * calls the bridges on its own thread): the page is loaded and ready, its elements are present,
   * and the element the driver inspects lies at (10, 20), 100 x 40.
   */
  private Thread answerAsThePage(final WebView page, final List<String> asked) {
    Thread pageThread = new Thread(() -> {
      AbstractTTAUTJavaScriptEvaluator bridge =
          (AbstractTTAUTJavaScriptEvaluator) shadowOf(page).getJavascriptInterface("autJavascriptOutputEvaluator");
      String answered = null;
      while (!Thread.currentThread().isInterrupted()) {
        String url = shadowOf(page).getLastLoadedUrl();
        if (url != answered && url != null) {
          answered = url;
          asked.add(url);
          if (url.contains("'window.ttr_initialized'")) {
            bridge.didFinishOutputEvaluation("window.ttr_initialized", "true");
          } else if (url.contains("'document.readyState'")) {
            bridge.didFinishOutputEvaluation("document.readyState", "complete");
          } else if (url.contains("TTWAutomation_performOutput(")) {
            bridge.didFinishOutputEvaluation("output", "{\"value\":\"true\"}");
          } else if (url.contains("TouchTestLocator.inspectWithLocator(\"id=greet\")")) {
            bridge.didFinishOutputEvaluation("inspectWithLocator", "{\"x\":10,\"y\":20,\"w\":100,\"h\":40,\"type\":\"button\"}");
          }
        }
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    pageThread.start();
    return pageThread;
  }

  @Test
  public void webClickAsksThePageForTheElementAndTapsIt() throws Exception {
    // Robolectric's WebView measures itself empty, so the task selects the web view (no hit test).
    startSession("Automation", "[{\"name\":\"selectUIWebView\",\"id\":2,\"sessionID\":\"1001\",\"data\":"
        + "{\"params\":{\"arg1\":\"kindof=android.webkit.WebView\"}}},{\"name\":\"webClick\",\"id\":4,\"sessionID\":\"1001\",\"data\":"
        + "{\"params\":{\"arg1\":\"id=greet\"}}},{\"name\":\"terminate\",\"id\":3,\"sessionID\":\"1001\",\"data\":null}]");
    WebView page = openPage();
    List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    Thread pageThread = answerAsThePage(page, asked);
    try {
      assertNotNull("agent launched", ExampleLauncher.runUntilAgent(30000));
    } finally {
      pageThread.interrupt();
    }
    assertTrue(asked.toString(), asked.contains("javascript:window.TouchTestLocator.inspectWithLocator(\"id=greet\");"));
    String response = null;
    for (String line : received().split("\n")) {
      response = line.contains("\"taskID\":4") ? line : response;
    }
    assertNotNull(received(), response);
    assertTrue(response, response.contains("\"totalErrors\":\"0\""));
  }
}
