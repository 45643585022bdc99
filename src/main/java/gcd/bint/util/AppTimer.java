/*
 * A CountDownTimer that starts as soon as it is built, ticking every millisecond unless given
 * another interval. Each tick passes the remaining time to the listener, split into seconds,
 * minutes and hours. The notify flag decides whether onFinish reaches the listener.
 */
package gcd.bint.util;

import android.os.CountDownTimer;

import timber.log.Timber;

public class AppTimer extends CountDownTimer {

  public static final int INTERVAL_ONE_MILLISECOND = 1;

  private final Listener listener;
  public boolean isRunning;
  private boolean notify = true;

  public AppTimer(long millisInFuture, Listener listener) {
    this(millisInFuture, INTERVAL_ONE_MILLISECOND, listener);
  }

  public AppTimer(long millisInFuture, long countDownInterval, Listener listener) {
    super(millisInFuture, countDownInterval);
    this.listener = listener;
    cancel();
    start();
  }

  @Override
  public void onTick(long millisUntilFinished) {
    isRunning = true;
    // For 3,723,500 ms: 3723 % 60 = 3 s, 62 % 60 = 2 min, 1 % 24 = 1 h; index 0 is not passed on.
    long[] time = {0, millisUntilFinished / 1_000 % 60, millisUntilFinished / 60_000 % 60, millisUntilFinished / 3_600_000 % 24};
    if (listener != null) listener.process(millisUntilFinished, time[1], time[2], time[3]);
  }

  public void finish() {
    finish(false);
  }

  public void finishWithNotify() {
    finish(true);
  }

  /**
   * This stores whether onFinish calls the listener; cancel() itself does not trigger onFinish,
   * so a notifying finish calls it here.
   */
  private void finish(boolean notify) {
    // The flag persists, so after finish(false) any later onFinish also skips the listener.
    this.notify = notify;
    isRunning = false;
    cancel();
    if (notify) onFinish();
  }

  @Override
  public void onFinish() {
    Timber.i("Timer::onFinish");
    isRunning = false;
    if (notify) listener.finish();
  }

  public interface Listener {

    void process(long millisUntilFinished, long seconds, long minutes, long hours);

    void finish();
  }
}
