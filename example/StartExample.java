/*
 * Starts the player from a launcher intent and fully sets it up with Robolectric. A daemon thread
 * then calls the engine's login callback, which stays blocked while the main thread keeps idling
 * the paused main looper until the posted login screen is built. Once it is built, the decor view
 * is drawn into a bitmap and written as a PNG. The visible texts are printed from a recursive walk
 * of the view tree, and the activity is then taken through pause, stop and destroy.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimetia.client.OnLiveBridge;
import com.brimetia.client.OnLivePlayerActivity;
import com.brimetia.client.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (mvn -Pstart test): the launcher starts OnLivePlayerActivity, then the engine, once
 * started, asks for a login. What the window shows is saved as target/login.png and its texts are
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.brimetia.client", "com.brimetia.client.OnLivePlayerActivity");
    // setup() takes the activity through create, start, resume and making visible, so the decor
    // view exists and is laid out before anything is read from it.
    ActivityController<OnLivePlayerActivity> controller =
        Robolectric.buildActivity(OnLivePlayerActivity.class, launcher).setup();
    OnLivePlayerActivity activity = controller.get();

    // The engine's thread: it blocks until the user connects.
    Thread engine = new Thread(new Runnable() {
      public void run() {
        // The call runs off the main thread so the test can keep the looper turning while it
        // waits; a null answer is printed as the word null rather than joined.
        String[] login = OnLiveBridge.showLoginForUser("player@example.com", "", false, "");
        System.out.println("login answered: " + (login == null ? "null" : String.join(", ", login)));
      }
    });
    // A daemon thread cannot keep the JVM alive if it is still waiting for a login when the test
    // ends.
    engine.setDaemon(true);
    engine.start();
    // Work posted from the engine thread runs only when the main looper is idled, so the loop
    // sleeps to let the post land and then idles, repeating until the username field exists.
    while (activity.findViewById(R.id.username) == null) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }

    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha for
    // the saved image.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/login.png");
    // try-with-resources closes the file even if compress throws; PNG is lossless, so the quality
    // value of 100 has no effect.
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen saved as " + png.getAbsolutePath());
    printTexts(root);
    controller.pause().stop().destroy();
  }

  /**
   * Walks the tree depth-first in child order. A text view prints only when isShown is true, which
   * also needs every ancestor to be visible. Buttons and edit fields are TextView subclasses and
   * print too.
   */
  private static void printTexts(View view) {
    if (view instanceof TextView && view.isShown()) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
