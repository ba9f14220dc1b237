/*
 * This test launches CrashActivity against a TestServer with no tasks and waits until
 * TTActivityManager reports that activity. It then clicks the crash button and catches the
 * exception that escapes the main looper. It hands that exception to the main thread's
 * uncaught-exception handler while ExitTrap intercepts System.exit. Finally it checks that the
 * exit status is 0, that the device agent is launched, and that the driver logged the same
 * throwable.
 */
package com.dalnonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dalnonex.android.stubs.server.TestServer;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

/** The driver's crash handler, installed at session start, on an exception from the app's code. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

  private HttpServer httpServer;

  @After
  public void stop() {
    if (httpServer != null) {
      httpServer.stop(0);
    }
    TouchTestDriver.getInstance().setSessionStarted(false);
  }

  /** Refuses System.exit (recording its status), so the app's exit cannot end the test JVM. */
  private static final class ExitTrap extends SecurityManager {
    /**
     * Stays null unless checkExit is called.
     */
    Integer status;

    /**
     * Empty overrides allow every other permission check, so installing the trap blocks nothing
     * but exit.
     */
    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
    }

    @Override
    public void checkExit(int status) {
      // The status is recorded before throwing, so the assertion can read it after the exit is
      // refused.
      this.status = status;
      throw new SecurityException("exit refused in the test");
    }
  }

  @Test
  public void anExceptionFromTheAppIsLoggedHandsBackToTheAgentAndExits() throws Exception {
    CrashActivity activity = ExampleLauncher.launch(CrashActivity.class, launchUri()).get();
    // The user taps the button once the session runs and the driver has found the screen.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
        && TTActivityManager.getInstance().getLastContextFound() != activity; ) {
      // The looper runs in 20 ms slices until the driver has found the activity or 30 seconds
      // pass.
      ExampleLauncher.runUntilAgent(20);
    }
    // Posting the click makes it run inside the next looper run, where the thrown exception
    // surfaces from runUntilAgent.
    new Handler(Looper.getMainLooper()).post(activity.findViewById(R.id.crash)::performClick);
    IllegalStateException crash = null;
    try {
      ExampleLauncher.runUntilAgent(30000);
    } catch (IllegalStateException e) {
      crash = e;
    }
    assertNotNull("the button's exception escaped the main looper", crash);

    // What the runtime does with an exception that escapes the main thread: its handler gets it.
    Thread main = Thread.currentThread();
    ExitTrap exitTrap = new ExitTrap();
    SecurityManager previous = System.getSecurityManager();
    System.setSecurityManager(exitTrap);
    try {
      // The handler's call to System.exit throws SecurityException from the trap, which the catch
      // below absorbs.
      main.getUncaughtExceptionHandler().uncaughtException(main, crash);
    } catch (SecurityException exitRefused) {
      // The handler ended the app.
    } finally {
      // The previous security manager is restored even if the handler fails in another way.
      System.setSecurityManager(previous);
    }
    assertEquals(Integer.valueOf(0), exitTrap.status);
    // Looper work queued by the handler runs here, and that work must launch the agent within 5
    // seconds.
    Intent agent = ExampleLauncher.runUntilAgent(5000);
    assertNotNull("agent launched", agent);
    assertEquals("touchtestagent://", agent.getData().toString());
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TouchTestDriver")) {
      // A log item counts only if it carries the very throwable caught above and its message names
      // the main thread.
      logged |= item.throwable == crash && item.msg.startsWith("Uncaught exception in thread \"" + main.getName());
    }
    assertTrue("the crash is logged", logged);
  }

  private String launchUri() throws Exception {
    // An empty task list lets the session start with nothing to run, leaving the crash as the only
    // event.
    httpServer = new TestServer("[]", "robolectric15TOKEN1001", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).start(0);
    String server = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/ttservice";
    return ExampleLauncher.launchUri(server, "Automation", "1001", "1", "TOKEN", ExampleLauncher.DRIVER_VERSION);
  }
}
