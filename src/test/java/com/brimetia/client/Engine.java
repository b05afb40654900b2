package com.brimetia.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plays the engine's side. Its calls run on a worker thread, as the engine's do, and
 * the lines that the engine stand-in prints for each call it receives are collected.
 */
final class Engine {
  private static final List<String> printed = new ArrayList<String>();

  /**
   * Autoflush is on. Lines given to println(String) are recorded, then written through unchanged.
   */
  private static final class Tee extends PrintStream {
    Tee(PrintStream out) {
      super(out, true);
    }

    @Override
    public void println(String line) {
      synchronized (printed) {
        printed.add(line);
      }
      super.println(line);
    }
  }

  private Engine() {
  }

  /** Forgets what was printed so far and starts collecting. */
  static void listen() {
    synchronized (printed) {
      printed.clear();
    }
    // Wraps System.out only once, so repeated calls do not stack Tees or double the lines.
    if (!(System.out instanceof Tee)) {
      System.setOut(new Tee(System.out));
    }
  }

  /** The stand-in's lines so far that start with the given call name. */
  static List<String> calls(String name) {
    List<String> result = new ArrayList<String>();
    synchronized (printed) {
      for (String line : printed) {
        // This is a prefix match, so callers add a trailing space to keep longer call names out.
        // Null lines are skipped.
        if (line != null && line.startsWith(name)) {
          result.add(line);
        }
      }
    }
    return result;
  }

  /** Runs an engine callback on its own thread. */
  static <T> FutureTask<T> call(Callable<T> callback) {
    FutureTask<T> task = new FutureTask<T>(callback);
    Thread thread = new Thread(task, "engine");
    // A daemon thread, so a callback that blocks forever cannot keep the test JVM alive. get() on
    // the task rethrows the callback's exception wrapped in ExecutionException.
    thread.setDaemon(true);
    thread.start();
    return task;
  }

  /** Runs the main thread's posted work until the condition holds (five seconds at most). */
  static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      // After five seconds this returns without failing. Callers must assert what they waited for.
      if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
        return;
      }
      Thread.sleep(5);
    }
  }

  /** Fails unless each view is laid out wholly inside its window on the test's screen. */
  static void assertInsideWindow(View... views) {
    for (View view : views) {
      int[] at = new int[2];
      view.getLocationInWindow(at);
      View window = view.getRootView();
      // The message names the view by its resource entry, so every view passed in needs an id. A
      // zero width also fails, which catches views that were never laid out.
      assertTrue(view.getResources().getResourceEntryName(view.getId()) + " lies outside its window",
          view.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
              && at[0] + view.getWidth() <= window.getWidth()
              && at[1] + view.getHeight() <= window.getHeight());
    }
  }
}
