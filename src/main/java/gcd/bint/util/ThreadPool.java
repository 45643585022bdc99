package gcd.bint.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPool {

    private ExecutorService pool;

    /**
     * With no pool yet, shutdownNow() does nothing.
     */
    public ThreadPool(int i) {
        shutdownNow();
        init(i);
    }

    /**
     * Calling this on a live pool interrupts its tasks and replaces it with a pool of i threads.
     */
    public void init(int i) {
        if (pool == null)
            pool = Executors.newFixedThreadPool(i);
        else {
            shutdownNow();
            init(i);
        }
    }

    public Future<?> submit(Runnable runnable) {
        // Returns null once the pool has been shut down.
        if (pool != null)
            return pool.submit(runnable);
        else
            return null;
    }

    public void shutdown() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    public void shutdownNow() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }
}
