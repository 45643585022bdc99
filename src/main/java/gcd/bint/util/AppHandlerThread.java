/*
 * A HandlerThread that starts itself on construction and, once its looper is ready, creates a
 * Handler bound either to the main looper (ui true) or to its own looper; getHandler returns null
 * until then.
 */
package gcd.bint.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class AppHandlerThread extends HandlerThread {

  public Handler getHandler() {
    return handler;
  }

  private Handler handler;
  private final boolean ui;

  public AppHandlerThread() {
    this(false);
  }

  public AppHandlerThread(String name) {
    this(name, false);
  }

  public AppHandlerThread(boolean ui) {
    this("Thread-" + Common.randomString(10), ui);
  }

  public AppHandlerThread(String name, boolean ui) {
    super(name);
    this.ui = ui;
    start();
  }

  @Override
  protected void onLooperPrepared() {
    handler = new Handler(ui ? Looper.getMainLooper() : getLooper());
  }

  @Override
  public boolean quit() {
    // Pending messages are dropped before the looper stops, so queued work never runs after quit.
    handler.removeCallbacksAndMessages(null);
    boolean result = super.quit();
    interrupt();
    return result;
  }
}
