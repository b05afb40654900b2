/*
 * Tests the in-game screen that the engine's showClient call puts up on OnLivePlayerActivity under
 * Robolectric. Each test launches the activity with a view intent and commits the gpu and audio
 * preferences. It then has the engine thread call the bridge and drives the resulting video view,
 * keys, options menu and warning view on the test thread. What the bridge sends back to the engine
 * is read as recorded text lines, which Engine.calls selects by prefix. close walks every activity
 * through pause, stop and destroy after each test.
 */
package com.brimetia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.KeyEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;

/** The in-game screen and its network-quality warning, from the engine's showClient(). */
@RunWith(RobolectricTestRunner.class)
public class InGameTest {
  /**
   * Kept so close can drive the lifecycle of the activity that launch built.
   */
  private ActivityController<OnLivePlayerActivity> controller;
  private OnLivePlayerActivity activity;

  @Before
  public void launch() {
    Engine.listen();
    controller = Robolectric.buildActivity(OnLivePlayerActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.example/start"))).setup();
    activity = controller.get();
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
  }

  /**
   * The preferences are written with commit, which is synchronous, before showClient runs, so the
   * screen is built with these choices; the first child of video_holder is the video view that the
   * gpu flag selects.
   */
  private View showClient(boolean gpu, boolean audio) throws Exception {
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("gpuPreference", gpu).putBoolean("audioPreference", audio).commit();
    engine(OnLiveBridge::showClient);
    Engine.idleUntil(() -> activity.findViewById(R.id.video_holder) != null);
    return ((ViewGroup) activity.findViewById(R.id.video_holder)).getChildAt(0);
  }

  /**
   * Wraps the Runnable as a Callable that returns null so Engine.call yields a FutureTask; get
   * blocks until the engine thread has run it and rethrows any failure there as an
   * ExecutionException.
   */
  private static void engine(Runnable callback) throws Exception {
    Engine.call(() -> { callback.run(); return null; }).get();
  }

  private boolean keyboardShown() {
    return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
        .isSoftInputVisible();
  }

  /**
   * One pointer at x 10, y 20 with down and event time both now; the engine line ends with the
   * action number and these coordinates, so ACTION_DOWN (0) gives " 0 0 10.0 20.0" and
   * ACTION_CANCEL (3) gives " 0 3 10.0 20.0".
   */
  private void touch(View view, int action) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 20, 0));
  }

  private List<String> keys() {
    List<String> keys = new ArrayList<String>();
    // 14 is the length of "keyboardEvent ", so only the arguments stay, for example "65 true".
    for (String line : Engine.calls("keyboardEvent ")) keys.add(line.substring(14));
    return keys;
  }

  @Test
  public void bitmapViewDrawsFramesAndAudioPlaysAt48000UntilScreenIsLeft() throws Exception {
    // The listener can run on whichever thread writes audio, so a copy-on-write list lets the test
    // thread read it at the same time.
    List<AudioTrack> tracks = new CopyOnWriteArrayList<AudioTrack>();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      // Only tracks written at 48000 Hz count, so a track at another rate cannot end the wait
      // below.
      if (format.getSampleRate() == 48000) tracks.add(track);
    });
    View video = showClient(false, true);
    assertTrue(video instanceof OnLiveViewBitmap);
    Bitmap frame = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
    video.draw(new Canvas(frame));
    // The pixel sampled is the middle of the bottom row of the drawn frame.
    assertEquals(0xFF204080, frame.getPixel(video.getWidth() / 2, video.getHeight() - 1));
    touch(video, MotionEvent.ACTION_DOWN);
    assertTrue(Engine.calls("touchEvent ").get(0).endsWith(" 0 0 10.0 20.0"));
    touch(video, MotionEvent.ACTION_CANCEL); // a cancelled gesture reaches the engine as cancel
    assertTrue(Engine.calls("touchEvent ").get(1).endsWith(" 0 3 10.0 20.0"));

    Engine.idleUntil(() -> !tracks.isEmpty());
    assertFalse("no sound at 48000 Hz", tracks.isEmpty());
    AudioTrack track = tracks.get(0);
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    // Leaving the screen for the network block removes video_holder, and the uninitialized state
    // afterwards shows the track was released along with it.
    engine(() -> OnLiveBridge.showRqmBlock(5000));
    Engine.idleUntil(() -> activity.findViewById(R.id.video_holder) == null);
    assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
  }

  @Test
  public void openGlViewTakesTouchesAndNoAudioWhenTurnedOff() throws Exception {
    List<Object> heard = new CopyOnWriteArrayList<Object>();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(track));
    View video = showClient(true, false);
    assertTrue(video instanceof OnLiveViewOpenGL);
    touch(video, MotionEvent.ACTION_DOWN);
    // The GL view still forwards the touch, so exactly one touch line is recorded.
    assertEquals(1, Engine.calls("touchEvent ").size());
    assertTrue(heard.isEmpty());
  }

  @Test
  public void keysGoThroughTheTranslator() throws Exception {
    showClient(false, false);
    int[][] presses = { {KEYCODE_A}, {KEYCODE_SHIFT_LEFT, KEYCODE_A},
        {KEYCODE_AT}, {KEYCODE_ALT_LEFT, KEYCODE_A} };
    // Each press pushes its keys down in order and releases them in reverse, so a modifier is held
    // around the key it modifies.
    for (int[] keys : presses) {
      for (int key : keys) activity.onKeyDown(key, new KeyEvent(ACTION_DOWN, key));
      for (int i = keys.length - 1; i >= 0; i--) {
        activity.onKeyUp(keys[i], new KeyEvent(ACTION_UP, keys[i]));
      }
    }
    // Fourteen lines in all: two for the plain A and four for each of the three other presses.
    assertEquals(Arrays.asList("65 true", "65 false",
        "160 true", "65 true", "65 false", "160 false", // shift A
        "160 true", "50 true", "50 false", "160 false", // @ is shift 2
        "160 true", "49 true", "49 false", "160 false"), // alt A is !
        keys());

    // keys without a mapping are not handled and send nothing
    assertFalse(activity.onKeyDown(KEYCODE_CAMERA, new KeyEvent(ACTION_DOWN, 27)));
    assertFalse(activity.onKeyDown(KEYCODE_BUTTON_A, new KeyEvent(ACTION_DOWN, 96)));
    // Still fourteen, so neither unmapped key added a line.
    assertEquals(14, keys().size());
  }

  @Test
  public void backSendsEscapeOnTrackedReleaseAndLongMenuTogglesKeyboard() throws Exception {
    showClient(false, false);
    KeyEvent down = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
    assertTrue(activity.dispatchKeyEvent(down));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK)));
    // The pair is sent on the release, and both dispatches report the event handled.
    assertEquals(Arrays.asList("27 true", "27 false"), keys());

    // This down goes through dispatch, so the cancel flag is the only difference from the first
    // pair.
    activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
    activity.dispatchKeyEvent(changeFlags( // cancelled
        new KeyEvent(ACTION_UP, KEYCODE_BACK), FLAG_CANCELED));
    activity.onKeyUp(KEYCODE_BACK, // not tracked
        new KeyEvent(ACTION_UP, KEYCODE_BACK));
    // Neither the cancelled release nor the untracked one added a line.
    assertEquals(2, keys().size());

    KeyEvent menu = new KeyEvent(ACTION_DOWN, KEYCODE_MENU);
    // A long press of menu toggles the soft keyboard: the first shows it, a long press of back in
    // between leaves it up, and the second menu long press hides it.
    activity.onKeyLongPress(KEYCODE_MENU, menu);
    assertTrue(keyboardShown());
    activity.onKeyLongPress(KEYCODE_BACK, down);
    assertTrue(keyboardShown());
    activity.onKeyLongPress(KEYCODE_MENU, menu);
    assertFalse(keyboardShown());
  }

  @Test
  public void inServiceMenuTogglesKeyboardOverlayAndGamepad() throws Exception {
    showClient(false, false);
    Menu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    // The in-game menu has exactly three items.
    assertEquals(3, menu.size());
    assertEquals("Gamepad", menu.findItem(R.id.toggle_joystick).getTitle().toString());

    assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.toggle_overlay)));
    // Toggling the overlay sends one modifier-wrapped pair of lines.
    assertEquals(Arrays.asList("164 true", "79 true", "79 false", "164 false"), keys());

    activity.onOptionsItemSelected(menu.findItem(R.id.toggle_keyboard));
    assertTrue(keyboardShown());

    View pad = activity.findViewById(R.id.joystick_holder);
    // Each selection of the gamepad item flips the pad between visible and invisible.
    activity.onOptionsItemSelected(menu.findItem(R.id.toggle_joystick));
    assertEquals(View.VISIBLE, pad.getVisibility());
    activity.onOptionsItemSelected(menu.findItem(R.id.toggle_joystick));
    assertEquals(View.INVISIBLE, pad.getVisibility());
  }

  @Test
  public void rqmWarningShowsAndHides() throws Exception {
    showClient(false, false);
    View warning = activity.findViewById(R.id.rqm_warn);
    assertEquals(View.INVISIBLE, warning.getVisibility());
    // The bridge call can return before the view has changed, so the test idles until the
    // visibility flips each way.
    engine(OnLiveBridge::showRqmWarning);
    Engine.idleUntil(() -> warning.getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, warning.getVisibility());
    engine(OnLiveBridge::hideRqmWarning);
    Engine.idleUntil(() -> warning.getVisibility() != View.VISIBLE);
    assertEquals(View.INVISIBLE, warning.getVisibility());
  }
}
