/*
 * Tests the login screen that the engine requests through the bridge. The engine thread blocks in
 * showLoginForUser until connect is pressed or the activity is destroyed, and the answer is a
 * string array of what was typed. The tests fill and edit the fields, open the account links in
 * the in-app browser dialog, show the spinner, and follow the options menu into the Preferences
 * activity, whose bandwidth list and version footer are checked. teardown destroys the activity
 * only when a test has not already done so.
 */
package com.brimetia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login screen that the engine asks for, its links, its menu and Preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  /**
   * The address the create-account link must load in the browser dialog.
   */
  private static final String SIGNUP = "http://www.gameservice.example/signup?utm_campaign=Android_Viewer";
  private ActivityController<OnLivePlayerActivity> controller;
  private OnLivePlayerActivity activity;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(OnLivePlayerActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void destroy() {
    // Some tests destroy the activity themselves, and this guard keeps them from being torn down a
    // second time.
    if (!activity.isDestroyed()) {
      controller.pause().stop().destroy();
    }
  }

  /**
   * Starts the request on the engine thread and waits until the username field exists; the
   * returned future stays pending until connect or destroy.
   */
  private FutureTask<String[]> login(String email, String password, boolean saved, String banner)
      throws Exception {
    FutureTask<String[]> answer =
        Engine.call(() -> OnLiveBridge.showLoginForUser(email, password, saved, banner));
    Engine.idleUntil(() -> activity.findViewById(R.id.username) != null);
    return answer;
  }

  /**
   * The return type is inferred from the variable it is assigned to, so callers need no cast.
   */
  private <T extends View> T view(int id) {
    return activity.findViewById(id);
  }

  /**
   * The dialog that was newest before the click is recorded, so the wait ends only when the click
   * has opened a new one.
   */
  private Dialog click(View link) throws Exception {
    Dialog before = ShadowDialog.getLatestDialog();
    link.performClick();
    Engine.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void loginShowsSuggestionsAndConnectReturnsWhatWasTyped() throws Exception {
    FutureTask<String[]> answer = login("ann@example.com", "secret", true, "Maintenance tonight");
    EditText username = view(R.id.username);
    EditText password = view(R.id.password);
    CheckBox remember = view(R.id.remember_password);
    TextView banner = view(R.id.banner);
    assertEquals("ann@example.com", username.getText().toString());
    assertEquals("secret", password.getText().toString());
    // The password is masked, and the saved flag pre-checks remember.
    assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    assertTrue(remember.isChecked());
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals("Maintenance tonight", banner.getText().toString());
    // Filling the screen does not answer the engine; only connect does.
    assertFalse(answer.isDone());

    username.setText("bob@example.com");
    password.setText("hunter2");
    remember.performClick();
    view(R.id.connect_button).performClick();
    // The answer is username, password and the remember box as "true" or "false"; the click
    // flipped it from checked to unchecked.
    assertArrayEquals(new String[] {"bob@example.com", "hunter2", "false"},
        answer.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void emptyLoginHidesBannerAndReturnsEmptyStrings() throws Exception {
    // A null email shows as an empty field, and an empty banner is removed from layout (GONE), not
    // just hidden.
    FutureTask<String[]> answer = login(null, "", false, "");
    assertEquals(View.GONE, view(R.id.banner).getVisibility());
    assertEquals("", ((EditText) view(R.id.username)).getText().toString());
    CheckBox remember = view(R.id.remember_password);
    assertFalse(remember.isChecked());
    remember.performClick();
    view(R.id.connect_button).performClick();
    assertArrayEquals(new String[] {"", "", "true"}, answer.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void destroyingTheActivityWhileLoginWaitsReturnsNull() throws Exception {
    FutureTask<String[]> answer = login("ann@example.com", "", false, null);
    controller.pause().stop().destroy();
    // Destroying the activity answers the waiting engine thread with null instead of an array.
    assertNull(answer.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void spinnerReplacesTheEntryFields() throws Exception {
    login("ann@example.com", "secret", true, null);
    assertEquals(View.INVISIBLE, view(R.id.progress_indicator).getVisibility());
    // The spinner call returns without waiting for the screen, so the test idles until the
    // progress indicator shows, and the entry fields are then hidden behind it.
    Engine.call(() -> { OnLiveBridge.showLoginScreenSpinnerNonblocking(); return null; }).get(5, TimeUnit.SECONDS);
    Engine.idleUntil(() -> view(R.id.progress_indicator).getVisibility() == View.VISIBLE);
    assertEquals(View.INVISIBLE, view(R.id.entry_fields).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.progress_indicator).getVisibility());
  }

  @Test
  public void accountLinksOpenTheMiniBrowser() throws Exception {
    login("", "", false, null);
    Dialog browser = click(view(R.id.create_account_link));
    assertTrue(browser.isShowing());
    WebView web = browser.findViewById(R.id.web_view);
    // The create-account link opens a dialog whose web view loaded the sign-up address; back,
    // forward and done must lie inside the window.
    assertEquals(SIGNUP, shadowOf(web).getLastLoadedUrl());
    Engine.assertInsideWindow(browser.findViewById(R.id.back_button),
        browser.findViewById(R.id.forward_button), browser.findViewById(R.id.done_button));

    // ShadowWebView's loadUrl calls no WebViewClient callbacks: drive the browser's own client.
    View spinner = browser.findViewById(R.id.waiting_for_page_spinner);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, SIGNUP, null);
    // The browser's client shows the page spinner when loading starts and hides it when the page
    // finishes.
    assertEquals(View.VISIBLE, spinner.getVisibility());
    client.onPageFinished(web, SIGNUP);
    assertEquals(View.INVISIBLE, spinner.getVisibility());

    // nor does it keep a history of loads: the pages visited are pushed.
    shadowOf(web).pushEntryToHistory(SIGNUP);
    shadowOf(web).pushEntryToHistory(SIGNUP + "&step=2");
    // With two pages in history, back returns to the first and forward moves on to the second.
    browser.findViewById(R.id.back_button).performClick();
    assertEquals(SIGNUP, web.getOriginalUrl());
    browser.findViewById(R.id.forward_button).performClick();
    assertEquals(SIGNUP + "&step=2", web.getOriginalUrl());

    // Done closes the browser dialog.
    browser.findViewById(R.id.done_button).performClick();
    assertFalse(browser.isShowing());

    // The forgot-password link opens the same kind of dialog on its own page.
    Dialog forgot = click(view(R.id.forgot_password_link));
    assertTrue(forgot.isShowing());
    assertEquals("http://play.gameservice.example/forgot-password",
        shadowOf((WebView) forgot.findViewById(R.id.web_view)).getLastLoadedUrl());
  }

  @Test
  public void menuOpensPreferencesWithBandwidthCutAndVersion() throws Exception {
    login("", "", false, null);
    Menu menu = shadowOf(activity).getOptionsMenu();
    assertNotNull(menu.findItem(R.id.show_preferences));
    shadowOf(activity).clickMenuItem(R.id.show_preferences);
    Intent started = shadowOf(activity).getNextStartedActivity();
    // The menu item starts the Preferences activity, identified by class name.
    assertEquals(Preferences.class.getName(), started.getComponent().getClassName());

    Preferences prefs = Robolectric.buildActivity(Preferences.class, started).setup().get();
    assertTrue(prefs.findPreference("gpuPreference") instanceof CheckBoxPreference);
    assertTrue(prefs.findPreference("audioPreference") instanceof CheckBoxPreference);
    ListPreference bandwidth = (ListPreference) prefs.findPreference("bandwidthPreference");
    // Values in kbps and their labels line up by index: "1500" is shown as "1.5 Mbps".
    assertArrayEquals(new CharSequence[] {"1500", "2000", "3000", "4000"}, bandwidth.getEntryValues());
    assertArrayEquals(new CharSequence[] {"1.5 Mbps", "2 Mbps", "3 Mbps", "4 Mbps"}, bandwidth.getEntries());

    ListView list = prefs.getListView();
    assertEquals(1, list.getFooterViewsCount());
    ListAdapter adapter = list.getAdapter();
    // The one footer is the last adapter item, and it shows the version string.
    TextView footer = (TextView) adapter.getView(adapter.getCount() - 1, null, list);
    assertEquals("stub-1.0", footer.getText().toString());
  }
}
