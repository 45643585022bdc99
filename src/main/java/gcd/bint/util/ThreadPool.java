package gcd.bint.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Wraps one fixed-size executor that can be shut down and rebuilt. After either shutdown method
 * the pool field is null, and submit returns null until init runs again.
 */
public class ThreadPool {

    private ExecutorService pool;

    public ThreadPool(int nThreads) {
        // The pool is still null here, so this call does nothing.
        shutdownNow();
        init(nThreads);
    }

    /**
     * Calling this on a live pool interrupts its tasks and replaces it with a pool of nThreads
     * threads.
     */
    public void init(int nThreads) {
        if (pool == null)
            pool = Executors.newFixedThreadPool(nThreads);
        else {
            shutdownNow();
            init(nThreads);
        }
    }

    public Future<?> submit(Runnable runnable) {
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
