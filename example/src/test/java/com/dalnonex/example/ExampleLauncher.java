package com.dalnonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.security.Security;

/**
 * Does the host's part for the example app, as Android and the device agent would: starts the
 * activity with the launch URI, starts the driver's service when the app asks for it, and runs the
 * main looper until the session hands control back to the device agent or a time limit passes.
 * <p>
 * Run against a server: {@code mvn -q -pl example test -Dtest=ExampleLauncher
 * -Dtouchtest.server=http://127.0.0.1:PORT/ttservice} (settings below).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

  /** The driver version the app was built with; a launch asking for another one is refused. */
  public static final String DRIVER_VERSION = "51";

  public static String launchUri(String server, String task, String sessionId, String taskId, String token,
      String version) {
    return "example://launch?x=1??TTD?Version=" + version + "&SessionID=" + sessionId + "&Task=" + task
        + "&TaskID=" + taskId + "&CoordinatorToken=" + token + "&CloudTestURL=" + server;
  }

  /** Starts the app's activity with the given launch URI (none: a plain launch). */
  public static ActivityController<MainActivity> launch(String uri) {
    return launch(MainActivity.class, uri);
  }

  /** Starts the given activity of the app with the given launch URI (none: a plain launch). */
  public static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity, String uri) {
    if (Boolean.getBoolean("touchtest.log")) {
      ShadowLog.stream = System.out;
    }
    // Android has the "BC" cipher provider that the driver's controller client asks for.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
    // A device always has the sticky battery broadcast; the driver reads it at session start.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // The driver resolves the window manager that holds the app's windows once per process;
    // Robolectric gives each test a new one.
    try {
      java.lang.reflect.Field global = TTActivityManager.class.getDeclaredField("m_windowManagerGlobal");
      global.setAccessible(true);
      global.set(null, WindowManagerGlobal.getInstance());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (uri != null) {
      intent.setData(Uri.parse(uri));
    }
    ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
    showWindows();
    return controller;
  }

  /** Tells each window the app has added that it is visible, as the window manager does. */
  public static void showWindows() {
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    for (String name : windows.getViewRootNames()) {
      View root = windows.getRootView(name);
      if (root != null && root.getWindowVisibility() != View.VISIBLE && root.getViewRootImpl() != null) {
        root.getViewRootImpl().dispatchAppVisibility(true);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the main looper, starting the services the app asks for, until the app launches the device
   * agent or the time passes. Returns the agent's intent, or null.
   */
  public static Intent runUntilAgent(long timeoutMillis) throws InterruptedException {
    return runUntilStarted("touchtestagent", timeoutMillis);
  }

  /** Like runUntilAgent, for the first activity the app starts with a URI of the given scheme. */
  public static Intent runUntilStarted(String scheme, long timeoutMillis) throws InterruptedException {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    long end = System.currentTimeMillis() + timeoutMillis;
    int startId = 0;
    long now = System.currentTimeMillis();
    while (now < end) {
      showWindows();
      Intent service;
      while ((service = app.getNextStartedService()) != null) {
        if (TouchTestService.class.getName().equals(service.getComponent().getClassName())) {
          Robolectric.buildService(TouchTestService.class, service).create().startCommand(0, ++startId);
        }
      }
      Intent started;
      while ((started = app.getNextStartedActivity()) != null) {
        if (started.getData() != null && scheme.equals(started.getData().getScheme())) {
          return started;
        }
      }
      Thread.sleep(10);
      // The app's clock passes with real time, as a device's does, so what it posts with a delay runs.
      long last = now;
      now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
    }
    return null;
  }

  /**
   * Settings (system properties): touchtest.server (the CloudTestURL), touchtest.task (Automation),
   * touchtest.session (1001), touchtest.taskid (1), touchtest.token (TOKEN), touchtest.version (the
   * driver's), touchtest.params (more launch parameters, e.g. &amp;MonitorSessionID=1002),
   * touchtest.activity (the example screen started, MainActivity), touchtest.timeout (seconds, 60).
   */
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    String uri = launchUri(System.getProperty("touchtest.server", "http://127.0.0.1:8080/ttservice"),
        System.getProperty("touchtest.task", "Automation"), System.getProperty("touchtest.session", "1001"),
        System.getProperty("touchtest.taskid", "1"), System.getProperty("touchtest.token", "TOKEN"),
        System.getProperty("touchtest.version", DRIVER_VERSION)) + System.getProperty("touchtest.params", "");
    String screen = System.getProperty("touchtest.activity", "MainActivity");
    System.out.println("Launching the example's " + screen + " with " + uri);
    launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(android.app.Activity.class), uri);
    Intent agent = runUntilAgent(Long.getLong("touchtest.timeout", 60) * 1000);
    System.out.println(agent != null ? "Device agent launched: " + agent.getData() : "No agent launched in time.");
  }
}
