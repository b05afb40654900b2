/*
 * Tests the network-shield countdown and the error screen, both of which the engine requests from
 * its own thread through the bridge. Helpers run those bridge calls through Engine.call, wait for
 * the views to appear, and step the main looper's clock one second at a time so each countdown
 * tick can post the next. Engine.calls counts what the screens report back: retry, user exit and
 * auto exit. The error screen is shown only once per activity and stays up after the client thread
 * ends. Each test tears down its own activity, and one test relaunches it to check several link
 * cases.
 */
package com.brimetia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The network shield and the error screen, shown when the engine asks from its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkShieldAndErrorTest {
  private ActivityController<OnLivePlayerActivity> controller;
  private OnLivePlayerActivity activity;

  @Before
  public void launch() {
    Engine.listen();
    controller = Robolectric.buildActivity(OnLivePlayerActivity.class).setup();
    activity = controller.get();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * The countdown view seen before is kept, so the wait ends only when a new block screen has
   * replaced it, even though the id is the same.
   */
  private void showRqmBlock(int ms) throws Exception {
    View before = activity.findViewById(R.id.countdown_text);
    Engine.call(() -> { OnLiveBridge.showRqmBlock(ms); return null; }).get();
    Engine.idleUntil(() -> activity.findViewById(R.id.countdown_text) != before);
  }

  /**
   * The code and description derive from the title: "Lost" gives "Code Lost" and "About Lost".
   */
  private void showDeathMessage(String title, String urlText, String url) throws Exception {
    Engine.call(() -> {
      OnLiveBridge.showDeathMessage(title, "Code " + title, "About " + title, urlText, url);
      return null;
    }).get();
  }

  /** Lets the seconds pass one by one (each tick posts the next from the clock's new time). */
  private static void idleFor(int seconds) {
    for (int i = 0; i < seconds; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }

  @Test
  public void networkShieldCountsDownAndRetriesOrExits() throws Exception {
    // 5000 ms shows "5"; one second later it shows "4", and two more give "2".
    showRqmBlock(5000);
    assertEquals("5", text(R.id.countdown_text));
    Engine.assertInsideWindow(
        activity.findViewById(R.id.retry_button), activity.findViewById(R.id.exit_button));
    idleFor(1);
    assertEquals("4", text(R.id.countdown_text));
    idleFor(2);
    assertEquals("2", text(R.id.countdown_text));

    // Retry and exit each report once when clicked, and no auto exit has fired before zero.
    assertTrue(activity.findViewById(R.id.retry_button).performClick());
    assertEquals(1, Engine.calls("doNetworkShieldUserRetry").size());
    assertTrue(activity.findViewById(R.id.exit_button).performClick());
    assertEquals(1, Engine.calls("doNetworkShieldUserExit").size());
    assertTrue(Engine.calls("doNetworkShieldAutoExit").isEmpty());
    controller.pause().stop().destroy();
  }

  @Test
  public void countdownAutoExitsOnceAndStopsWhenTheScreenIsLeft() throws Exception {
    // 2000 ms reaches "0" after two seconds and reports auto exit once; five more seconds add
    // nothing.
    showRqmBlock(2000);
    idleFor(2);
    assertEquals("0", text(R.id.countdown_text));
    assertEquals(1, Engine.calls("doNetworkShieldAutoExit").size());
    idleFor(5);
    assertEquals(1, Engine.calls("doNetworkShieldAutoExit").size());

    // A second countdown replaced by the error screen after one second never fires its auto exit.
    showRqmBlock(2000);
    idleFor(1);
    showDeathMessage("Lost", "", "");
    Engine.idleUntil(() -> activity.findViewById(R.id.error_title) != null);
    idleFor(5);
    assertEquals(1, Engine.calls("doNetworkShieldAutoExit").size());
    controller.pause().stop().destroy();
  }

  /** The threads waiting in the engine for the client to end (the hub's client thread). */
  private static List<Thread> clientThreads() {
    // Collects every live thread whose stack contains a waitFinished frame.
    List<Thread> threads = new ArrayList<Thread>();
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : entry.getValue()) {
        if (frame.getMethodName().equals("waitFinished")) {
          threads.add(entry.getKey());
        }
      }
    }
    return threads;
  }

  @Test
  public void deathMessageShowsErrorScreenOnceAndStaysWhenClientEnds() throws Exception {
    // The wait ensures the client thread has reached its wait before the test captures it.
    Engine.idleUntil(() -> !clientThreads().isEmpty());
    List<Thread> clients = clientThreads();
    assertFalse(clients.isEmpty());

    showDeathMessage("Session ended", "Help page", "http://help.example/e1");
    Engine.idleUntil(() -> activity.findViewById(R.id.error_title) != null);
    assertEquals("Session ended", text(R.id.error_title));
    assertEquals("Code Session ended", text(R.id.error_code));
    assertEquals("About Session ended", text(R.id.error_description));
    View link = activity.findViewById(R.id.error_link);
    assertEquals(View.VISIBLE, link.getVisibility());
    assertEquals("Help page", text(R.id.error_link));
    assertTrue(link.performClick());
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://help.example/e1", browser.getDataString());

    // A second death message leaves the first error screen in place.
    showDeathMessage("Second", "", "");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Session ended", text(R.id.error_title));

    // Stopping the frontend lets each captured client thread end within five seconds; with the
    // error screen up, the activity does not finish, as it does in the launch test.
    OnLiveLib.stopUserIoFrontend();
    for (Thread client : clients) {
      client.join(5000);
      assertFalse(client.isAlive());
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    assertEquals("Session ended", text(R.id.error_title));
    controller.pause().stop().destroy();
  }

  @Test
  public void errorLinkShowsTheAddressWithoutDisplayTextOpensNothingWithoutAddressAndHidesWithNeither()
      throws Exception {
    // With only an address, the link shows the address and opens it.
    showDeathMessage("Only address", "", "http://help.example/e2");
    Engine.idleUntil(() -> activity.findViewById(R.id.error_link) != null);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.error_link).getVisibility());
    assertEquals("http://help.example/e2", text(R.id.error_link));
    assertTrue(activity.findViewById(R.id.error_link).performClick());
    assertEquals("http://help.example/e2",
        shadowOf(activity).getNextStartedActivity().getDataString());
    controller.pause().stop().destroy();

    // launch is run again to get a fresh activity after the destroy above.
    launch();
    showDeathMessage("Text only", "Help page", null);
    Engine.idleUntil(() -> activity.findViewById(R.id.error_link) != null);
    assertEquals("Help page", text(R.id.error_link));
    // With text but no address, the link shows the text, has no click action and starts nothing.
    assertFalse(activity.findViewById(R.id.error_link).performClick());
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    controller.pause().stop().destroy();

    launch();
    showDeathMessage("No link", null, null);
    Engine.idleUntil(() -> activity.findViewById(R.id.error_link) != null);
    assertEquals("No link", text(R.id.error_title));
    // With neither text nor address, the link is not shown.
    assertFalse(activity.findViewById(R.id.error_link).isShown());
    controller.pause().stop().destroy();
  }
}
