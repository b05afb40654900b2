/*
 * Each test gets the client screen and its virtual gamepad on a landscape hdpi screen, drives
 * panels with synthetic touches, and checks what reaches the engine. Setup starts the player with
 * a VIEW intent and turns off the GPU and audio preferences. It then runs showClient on an engine
 * thread, idles until joystick_holder exists, picks the joystick menu item and lets layout settle.
 * Touches are dispatched to the holder at points given in each panel's 208-unit space. The
 * assertions compare the last updateGamepadStatus line the engine printed, minus trailing zeros,
 * and the drawable resource each panel shows.
 */
package com.brimetia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brimetia.client.R.drawable.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The virtual gamepad, on a landscape screen where the panels do not overlap; hdpi, so touches are
 * scaled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-hdpi")
public class GamepadTest {
  private static final int DPAD = R.id.dpad_panel, ABXY = R.id.abxy_panel;
  private static final int LEFT = R.id.left_stick_panel, RIGHT = R.id.right_stick_panel;
  /**
   * An all-zero status line loses every trailing " 0" in last(), leaving just "0".
   */
  private static final String REST = "0";
  private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP;
  private static final int MOVE = MotionEvent.ACTION_MOVE;
  /**
   * A pointer-down for the pointer at index 1, with the index stored in the action's pointer-index
   * bits: 5 | (1 << 8) = 261.
   */
  private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

  private ActivityController<OnLivePlayerActivity> controller;
  private OnLivePlayerActivity activity;
  private View holder;

  @Before
  public void showGamepad() throws Exception {
    // Capturing starts before the activity is built, so every engine line from this test is kept.
    Engine.listen();
    controller = Robolectric.buildActivity(OnLivePlayerActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.example/start"))).setup();
    activity = controller.get();
    // commit writes synchronously, so both flags are stored before the client screen is posted.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("gpuPreference", false).putBoolean("audioPreference", false).commit();
    // get() returns once the engine-thread call has returned; the screen itself appears only after
    // the looper is idled below.
    Engine.call(() -> { OnLiveBridge.showClient(); return null; }).get();
    Engine.idleUntil(() -> activity.findViewById(R.id.joystick_holder) != null);
    // Shows the gamepad through the same options-item path a user's menu pick takes.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.toggle_joystick));
    layout();
    holder = activity.findViewById(R.id.joystick_holder);
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
  }

  private void layout() {
    // Advances the paused looper's clock by 100 ms and runs the due work, including layout passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Holder coordinates of a point given in the panel's 208-unit space. */
  private float[] at(int id, float x, float y) {
    Rect r = new Rect();
    // The hit rect is in the parent's coordinates, which are the coordinates touch() dispatches
    // into the holder.
    activity.findViewById(id).getHitRect(r);
    // Every panel is scaled by the d-pad's width: a 312-pixel d-pad gives 1.5, so (104, 30) lands
    // 156 and 45 pixels in from the panel's corner.
    float scale = activity.findViewById(DPAD).getWidth() / 208f;
    return new float[] {r.left + x * scale, r.top + y * scale};
  }

  /**
   * ids and points are parallel, one pointer each; ids are pointer ids, not indexes.
   */
  private void touch(int action, int[] ids, float[]... points) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
    for (int i = 0; i < ids.length; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = ids[i];
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = points[i][0];
      coords[i].y = points[i][1];
    }
    long now = SystemClock.uptimeMillis();
    // After the coordinates come meta state 0, button state 0, x and y precision 1, device 0, edge
    // flags 0, source 0 and flags 0.
    holder.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, properties, coords,
        0, 0, 1, 1, 0, 0, 0, 0));
  }

  private void touch(int action, int id, float x, float y) {
    // Single-finger touches always use pointer id 0.
    touch(action, new int[] {0}, at(id, x, y));
  }

  private int sent() {
    // The trailing space in the prefix keeps out other lines that merely begin with the same word.
    return Engine.calls("updateGamepadStatus ").size();
  }

  /** The engine's last gamepad state, without its trailing zeros. */
  private String last() {
    // substring(20) drops the 20-character prefix, and the regex strips trailing zeros, so "0 255
    // 0 0" becomes "0 255". It fails if no status line has been sent.
    return Engine.calls("updateGamepadStatus ").get(sent() - 1).substring(20).replaceAll("( 0)+$", "");
  }

  private int image(int id) {
    // The resource id the panel's current drawable was created from, so pressed and normal images
    // can be told apart.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void panelsReachTheEngineAndShowPressedStates() throws Exception {
    // Rows hold the panel, a point in 208-space, the expected status, and the pressed and released
    // drawables. Button bits go in the first field, while the triggers put 255 in the second or
    // third field.
    Object[][] presses = {
        {DPAD, 104, 30, "1", hud_dpad_up_press, hud_dpad_normal},
        {DPAD, 104, 150, "2", hud_dpad_down_press, hud_dpad_normal},
        {DPAD, 30, 104, "4", hud_dpad_left_press, hud_dpad_normal},
        {DPAD, 180, 104, "8", hud_dpad_right_press, hud_dpad_normal},
        {ABXY, 104, 180, "4096", hud_abxypad_a_press, hud_abxypad_normal},
        {LEFT, 150, 30, "256", hud_bl_bumper_press, hud_bl_normal},
        {LEFT, 40, 30, "0 255", hud_bl_trigger_press, hud_bl_normal},
        {RIGHT, 40, 30, "512", hud_br_bumper_press, hud_br_normal},
        {RIGHT, 150, 30, "0 0 255", hud_br_trigger_press, hud_br_normal},
        {R.id.start_button, 10, 10, "16", word_hud_start_press, word_hud_start_normal},
        {R.id.back_button, 10, 10, "32", word_hud_select_press, word_hud_select_normal}};
    for (Object[] p : presses) {
      int id = (Integer) p[0];
      touch(DOWN, id, (Integer) p[1], (Integer) p[2]);
      assertEquals(p[3], last());
      assertEquals(p[4], image(id));
      touch(UP, id, (Integer) p[1], (Integer) p[2]);
      assertEquals(REST, last());
      assertEquals(p[5], image(id));
    }

    // The record button sends no gamepad state and no key while held; all four key events arrive
    // on release, with the outer key pressed first and released last.
    touch(DOWN, R.id.record_button, 10, 10);
    assertEquals(word_hud_record_press, image(R.id.record_button));
    assertTrue(Engine.calls("keyboardEvent").isEmpty());
    touch(UP, R.id.record_button, 10, 10);
    assertEquals(word_hud_record_normal, image(R.id.record_button));
    assertEquals(Arrays.asList("keyboardEvent 164 true", "keyboardEvent 66 true",
        "keyboardEvent 66 false", "keyboardEvent 164 false"), Engine.calls("keyboardEvent"));
  }

  @Test
  public void sideSwitchersFlipTheirPanels() throws Exception {
    // Rows hold the switcher, the panel that moves to the bottom, the panel that moves to the top,
    // a hit point on the moved panel, and its bits.
    int[][] sides = {
        {R.id.left_side_switcher, DPAD, LEFT, 104, 30, 1},
        {R.id.right_side_switcher, ABXY, RIGHT, 104, 180, 4096}};
    for (int[] side : sides) {
      touch(DOWN, side[0], 10, 10);
      assertEquals(hud_switcher_press, image(side[0]));
      touch(UP, side[0], 10, 10);
      assertEquals(hud_switcher_normal, image(side[0]));
      // Layout has to run before the panels' new bounds can be read.
      layout();
      assertEquals(holder.getHeight(), activity.findViewById(side[1]).getBottom());
      assertEquals(0, activity.findViewById(side[2]).getTop());
      // the moved panel is hit where it now is
      touch(DOWN, side[1], side[3], side[4]);
      assertEquals(side[5] + "", last());
      touch(UP, side[1], side[3], side[4]);

      // A second tap on the switcher restores the original order.
      touch(DOWN, side[0], 10, 10);
      touch(UP, side[0], 10, 10);
      layout();
      assertEquals(0, activity.findViewById(side[1]).getTop());
      assertEquals(holder.getHeight(), activity.findViewById(side[2]).getBottom());
    }
  }

  @Test
  public void abxyIsSplitByTheDiagonals() throws Exception {
    // Rows are x, y, bits. Measured from the centre (104, 104), the larger offset picks the
    // button: (200, 20) is (+96, -84), so right gives 8192, while (180, 10) is (+76, -94), so top
    // gives 32768.
    int[][] points = {{200, 20, 8192}, {180, 10, 32768}, {200, 180, 8192}, {180, 200, 4096},
        {20, 200, 4096}, {10, 180, 16384}, {20, 40, 16384}, {40, 20, 32768}};
    for (int[] p : points) {
      touch(DOWN, ABXY, p[0], p[1]);
      assertEquals(p[2] + "", last());
      touch(UP, ABXY, p[0], p[1]);
    }
  }

  @Test
  public void sticksHaveDeadZoneZeroPointAndSign() throws Exception {
    for (int id : new int[] {LEFT, RIGHT}) { // first touches put the zero at the centre
      touch(DOWN, id, 20, 84);
      touch(UP, id, 20, 84);
    }
    // left stick: up and to the left, beyond the circle, is full negative x, full positive y
    touch(DOWN, LEFT, 20, 84);
    // The fourth and fifth fields are the left stick's x and y, and ±32767 are the extremes.
    assertEquals("0 0 0 -32767 32767", last());
    assertEquals(hud_bl_stick_press, image(LEFT));
    // a slight move from the zero starts at the dead zone's edge
    touch(MOVE, LEFT, 108, 164);
    // The two moves are four units either side of (104, 168) and give equal values of opposite
    // sign, so the zero lies there; 6066 is what a tiny move reaches.
    assertEquals("0 0 0 6066 6066", last());
    touch(MOVE, LEFT, 100, 172);
    assertEquals("0 0 0 -6066 -6066", last());
    touch(UP, LEFT, 100, 172);
    assertEquals(REST, last());
    assertEquals(hud_bl_normal, image(LEFT));

    // right stick: a touch near the zero sends nothing and becomes the zero
    int sent = sent();
    touch(DOWN, RIGHT, 110, 160);
    assertEquals(sent, sent());
    assertEquals(hud_br_stick_press, image(RIGHT));
    touch(MOVE, RIGHT, 111, 159);
    // The sixth and seventh fields are the right stick's x and y; a one-unit move right and up
    // gives 6004 and 6005.
    assertEquals("0 0 0 0 0 6004 6005", last());
    touch(UP, RIGHT, 111, 159);
    assertEquals(REST, last());
    assertEquals(hud_br_normal, image(RIGHT));
  }

  @Test
  public void heldPanelIgnoresSecondFingerHighPointerIdsAreDroppedAndCancelReleasesAll() throws Exception {
    float[] up = at(DPAD, 104, 30);
    touch(DOWN, new int[] {0}, up);
    int sent = sent();
    // A second finger on the d-pad that is already held changes neither the state nor the image.
    touch(SECOND_DOWN, new int[] {0, 1}, up, at(DPAD, 104, 180));
    assertEquals(sent, sent());
    assertEquals(hud_dpad_up_press, image(DPAD));
    // Pointer id 10 is dropped, so start sends nothing and keeps its normal image.
    touch(SECOND_DOWN, new int[] {0, 10}, up, at(R.id.start_button, 10, 10));
    assertEquals(sent, sent());
    assertEquals(word_hud_start_normal, image(R.id.start_button));

    touch(SECOND_DOWN, new int[] {0, 2}, up, at(ABXY, 104, 180));
    // The two held panels combine as bits: 4096 | 1 = 4097; lifting the second finger leaves 1.
    assertEquals("4097", last());
    touch(SECOND_UP, new int[] {0, 2}, up, at(ABXY, 104, 180));
    assertEquals("1", last());
    touch(UP, new int[] {0}, up);
    assertEquals(REST, last());

    // a cancelled two-finger gesture frees both panels
    touch(DOWN, new int[] {0}, up);
    touch(SECOND_DOWN, new int[] {0, 2}, up, at(ABXY, 104, 180));
    touch(MotionEvent.ACTION_CANCEL, new int[] {0, 2}, up, at(ABXY, 104, 180));
    assertEquals(REST, last());
    assertEquals(hud_abxypad_normal, image(ABXY));
    // After the cancel, ABXY takes a fresh press alone, giving 4096.
    touch(DOWN, ABXY, 104, 180);
    assertEquals("4096", last());
  }
}
