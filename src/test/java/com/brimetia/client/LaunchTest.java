/*
 * Tests the launch of OnLivePlayerActivity from a view intent and the answers the bridge gives the
 * engine about the attached activity. Setup has the engine listen, then builds the activity
 * through setup. The first test follows the client from start to stop across the lifecycle, and
 * the second reads the bridge's static getters while the activity is attached.
 */
package com.brimetia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launch, and what the engine asks the bridge for, from the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private ActivityController<OnLivePlayerActivity> controller;
  private OnLivePlayerActivity activity;

  @Before
  public void launch() throws Exception {
    Engine.listen();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.example/start"));
    controller = Robolectric.buildActivity(OnLivePlayerActivity.class, intent).setup();
    activity = controller.get();
  }

  @Test
  public void launchShowsBlankScreenAndRunsClientUntilDestroyed() throws Exception {
    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof FrameLayout);
    // At launch the content holds only one empty FrameLayout.
    assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());

    // The frontend is started once, off the main thread, with the intent's URI as its last
    // argument.
    Engine.idleUntil(() -> !Engine.calls("startUserIoFrontend").isEmpty());
    assertEquals(1, Engine.calls("startUserIoFrontend").size());
    assertTrue(Engine.calls("startUserIoFrontend").get(0).endsWith("http://play.example/start"));
    assertTrue(Engine.calls("stopUserIoFrontend").isEmpty());

    // Destroying the activity stops the frontend exactly once.
    controller.pause().stop().destroy();
    assertEquals(1, Engine.calls("stopUserIoFrontend").size());
    // the client thread ends and, with no error screen up, finishes the activity
    Engine.idleUntil(() -> activity.isFinishing());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void bridgeAnswersFromTheAttachedActivity() {
    // The data directory is the activity's private "OnLive App" directory.
    assertEquals(activity.getDir("OnLive App", 0).getPath(), OnLiveBridge.getDataDirectory());

    DisplayMetrics metrics = new DisplayMetrics();
    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    String[] info = OnLiveBridge.getSystemInfo();
    // Four entries: model, resolution as width x height from the display metrics, and at index 3
    // the kernel version property; index 2 is not checked.
    assertEquals(4, info.length);
    assertEquals(Build.MODEL, info[0]);
    assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, info[1]);
    assertEquals(System.getProperty("os.version"), info[3]);

    int[] dimensions = OnLiveBridge.getDeviceDimensions();
    // The first two dimensions are fixed values, and the last two are the display's width and
    // height.
    assertEquals(832, dimensions[0]);
    assertEquals(464, dimensions[1]);
    assertEquals(display.getWidth(), dimensions[2]);
    assertEquals(display.getHeight(), dimensions[3]);
    controller.pause().stop().destroy();
  }
}
