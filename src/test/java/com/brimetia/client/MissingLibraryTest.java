/*
 * Tests the dialog that the activity shows when the engine library cannot be loaded: a title from
 * resources, a message naming the app and carrying at least one link, and finishing the activity
 * only after OK.
 */
package com.brimetia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The missing-library dialog: runs in its own JVM, where the engine library cannot be found.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingLibraryTest {

  @Test
  public void missingLibraryDialogNamesTheAppLinksAndFinishesOnOk() {
    // No Engine.listen call here, so launch takes the missing-library path.
    OnLivePlayerActivity activity = Robolectric.buildActivity(OnLivePlayerActivity.class).setup().get();

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.missing_library_title), shadowOf(dialog).getTitle().toString());
    TextView message = (TextView) dialog.findViewById(android.R.id.message);
    assertTrue(message.getText().toString().contains(activity.getString(R.string.app_name)));
    // getUrls lists the URL spans in the message, so at least one link must be present.
    assertTrue(message.getUrls().length > 0);

    assertFalse(activity.isFinishing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs any work the click posted before finishing is checked.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}
