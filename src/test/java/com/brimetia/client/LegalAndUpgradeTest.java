/*
 * Tests the modal dialogs that the engine opens through the bridge: EULA, terms, third-party
 * notices and the upgrade prompt. Each bridge call runs on the engine thread through Engine.call
 * and blocks there, and the returned FutureTask holds the answer. Meanwhile the test finds the
 * newest dialog through ShadowDialog, acts on its buttons, keys or touches, and then reads the
 * answer with a time limit. Destroying the activity while a dialog waits must also release the
 * engine thread with a false answer.
 */
package com.brimetia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The EULA, the terms and the upgrade prompt: the engine asks from its own thread and
 * waits for the answer that the dialog's buttons give.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalAndUpgradeTest {
  private ActivityController<OnLivePlayerActivity> controller;
  private OnLivePlayerActivity activity;

  @Before
  public void launch() {
    Engine.listen();
    // Built without an intent, unlike the in-game and launch tests.
    controller = Robolectric.buildActivity(OnLivePlayerActivity.class).setup();
    activity = controller.get();
  }

  /** Waits until a dialog other than the given one shows (idling lays it out). */
  private Dialog dialogAfter(Dialog previous) throws InterruptedException {
    // Comparing by identity with the previous dialog lets several dialogs in one test be told
    // apart; null is passed for the first.
    Engine.idleUntil(() -> ShadowDialog.getLatestDialog() != previous
        && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  private static void click(Dialog dialog, int id) {
    // performClick returns true only when a click listener ran, so a button without one fails
    // here.
    assertTrue(dialog.findViewById(id).performClick());
  }

  private static TextView text(Dialog dialog, int id) {
    return (TextView) dialog.findViewById(id);
  }

  private static <T> T answer(FutureTask<T> future) throws Exception {
    // The five-second limit makes a lost answer fail the test instead of hanging it.
    return future.get(5, TimeUnit.SECONDS);
  }

  @Test
  public void eulaAgreeIsEnabledOnlyAtTheEndAndAnswersTrue() throws Exception {
    FutureTask<Boolean> eula = Engine.call(() -> OnLiveBridge.showEula());
    Dialog dialog = dialogAfter(null);
    assertTrue(text(dialog, R.id.legal_text).getText().toString().startsWith("END USER LICENSE"));
    TextView agree = text(dialog, R.id.agree_button);
    DetectorScrollView scroll = (DetectorScrollView) dialog.findViewById(R.id.scroll_container);
    // bottom is the furthest scroll offset: with content 1000 high in a 400-high view it is 600,
    // and the half-way check scrolls to 300.
    int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
    assertTrue("the text needs scrolling", bottom > 0);
    Engine.assertInsideWindow(dialog.findViewById(R.id.cancel_button), agree);

    // Until the end is reached, agree is disabled and its text is not white, and the engine is
    // still waiting.
    assertFalse(agree.isEnabled());
    assertFalse(Color.WHITE == agree.getCurrentTextColor());
    scroll.scrollTo(0, bottom / 2);
    assertFalse(agree.isEnabled());
    assertFalse(eula.isDone());

    // Reaching the last offset enables agree and turns its text white.
    scroll.scrollTo(0, bottom);
    assertTrue(agree.isEnabled());
    assertEquals(Color.WHITE, agree.getCurrentTextColor());
    click(dialog, R.id.agree_button);
    assertTrue(answer(eula));
    assertFalse(dialog.isShowing());
    controller.pause().stop().destroy();
  }

  @Test
  public void tosCancelBackAndTouchOutsideAnswerFalse() throws Exception {
    FutureTask<Boolean> tos = Engine.call(() -> OnLiveBridge.showTos());
    Dialog dialog = dialogAfter(null);
    assertTrue(text(dialog, R.id.legal_text).getText().toString().startsWith("TERMS"));
    // Cancel answers false and closes the terms.
    click(dialog, R.id.cancel_button);
    assertFalse(answer(tos));
    assertFalse(dialog.isShowing());

    FutureTask<Boolean> eula = Engine.call(() -> OnLiveBridge.showEula());
    Dialog second = dialogAfter(dialog);
    // A full back press, down then up, cancels the dialog and answers false.
    second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(answer(eula));
    assertFalse(second.isShowing());

    FutureTask<Boolean> outside = Engine.call(() -> OnLiveBridge.showEula());
    Dialog third = dialogAfter(second);
    // A touch outside the dialog is consumed; the answer arrives only after the main looper
    // handles the cancel, hence the wait.
    assertTrue(third.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0)));
    Engine.idleUntil(outside::isDone); // the dialog's cancel message
    assertFalse(answer(outside));
    assertFalse(third.isShowing());
    controller.pause().stop().destroy();
  }

  @Test
  public void destroyFreesAnEngineThreadWaitingOnTheEula() throws Exception {
    FutureTask<Boolean> eula = Engine.call(() -> OnLiveBridge.showEula());
    dialogAfter(null);
    // Tearing the activity down while the EULA waits releases the engine thread with false.
    controller.pause().stop().destroy();
    assertFalse(answer(eula));
  }

  @Test
  public void thirdPartyLegalNeedsNoAgreement() throws Exception {
    // A login screen is opened only to get its legal link; its own answer must stay pending
    // throughout.
    FutureTask<String[]> login =
        Engine.call(() -> OnLiveBridge.showLoginForUser("me@example.com", "", false, ""));
    Engine.idleUntil(() -> activity.findViewById(R.id.legal_link) != null);
    assertTrue(activity.findViewById(R.id.legal_link).performClick());
    Dialog dialog = dialogAfter(null);
    assertTrue(text(dialog, R.id.legal_text).getText().toString().startsWith("THIRD PARTY"));
    TextView done = text(dialog, R.id.agree_button);
    // Third-party notices need no agreement: the button reads Done and is enabled at once, cancel
    // is hidden and the scroll hint is empty.
    assertEquals("Done", done.getText().toString());
    assertTrue(done.isEnabled());
    assertEquals(View.INVISIBLE, dialog.findViewById(R.id.cancel_button).getVisibility());
    assertEquals("", text(dialog, R.id.scroll_to_agree_bar).getText().toString());
    click(dialog, R.id.agree_button);
    assertFalse(dialog.isShowing());
    // Closing the notices does not answer the waiting login.
    assertFalse("the login still waits", login.isDone());
    controller.pause().stop().destroy();
  }

  @Test
  public void upgradeOpensThePageAndAnswersTrueContinueBackAndDismissAnswerFalse() throws Exception {
    FutureTask<Boolean> upgrade = Engine.call(() -> OnLiveBridge.showUpgradePrompt());
    Dialog dialog = dialogAfter(null);
    Engine.assertInsideWindow(
        dialog.findViewById(R.id.upgrade_button), dialog.findViewById(R.id.continue_button));
    // Upgrade answers true and starts a view intent for a web page.
    click(dialog, R.id.upgrade_button);
    assertTrue(answer(upgrade));
    assertFalse(dialog.isShowing());
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertTrue(page.getDataString().startsWith("http"));

    FutureTask<Boolean> cont = Engine.call(() -> OnLiveBridge.showUpgradePrompt());
    Dialog second = dialogAfter(dialog);
    click(second, R.id.continue_button);
    // Continue answers false and starts nothing.
    assertFalse(answer(cont));
    assertFalse(second.isShowing());
    assertEquals(null, shadowOf(activity).getNextStartedActivity());

    FutureTask<Boolean> back = Engine.call(() -> OnLiveBridge.showUpgradePrompt());
    Dialog third = dialogAfter(second);
    third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Engine.idleUntil(back::isDone);
    assertFalse(answer(back));
    assertFalse(third.isShowing());

    // Destroying the activity while the prompt shows answers false.
    FutureTask<Boolean> dismissed = Engine.call(() -> OnLiveBridge.showUpgradePrompt());
    dialogAfter(third);
    controller.pause().stop().destroy();
    assertFalse(answer(dismissed));
  }
}
