/*
 * Thread that starts itself on construction and calls onTick once per interval with the running
 * total split into clock fields. It calls onFinish once after cancel is seen.
 */
package gcd.bint.util;

public abstract class StopWatch extends Thread {

    private boolean cancel;
    private long millis;
    private int interval;

    protected StopWatch(int forInterval) {
        interval = forInterval;
        start();
    }

    public void run() {
        // cancel is read only after each sleep, so onFinish can come up to one interval after it.
        do {
            tick();
        } while (!cancel);
        onFinish();
    }

    private void tick() {
        // millis is the sum of intervals, not wall time; at an interval of 1000 after 3661 ticks
        // it is 3661000, giving sec 1, min 1 and hour 1.
        millis += interval;
        long sec = millis / 1000 % 60;
        long min = millis / 60000 % 60;
        long hour = millis / 3600000 % 24;
        onTick(
                millis,
                sec,
                min,
                hour
        );
        Common.sleep(interval);
    }

    public void cancel() {
        cancel = true;
    }

    public abstract void onTick(long millis, long sec, long min, long hour);

    public abstract void onFinish();
}
