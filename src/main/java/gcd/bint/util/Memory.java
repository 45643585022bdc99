/*
 * Reports memory figures and asks the runtime to reclaim memory. System-wide free RAM comes back
 * in MiB, and this process's used heap in KiB.
 */
package gcd.bint.util;

import android.app.ActivityManager;

import gcd.bint.App;

import timber.log.Timber;

public class Memory
{
    public static final long MINIMUM_RECOMMENDED_RAM = 120L;
    
    public static long getFreeMemory()
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        App.getInstance().ACTIVITY_MANAGER.getMemoryInfo(memoryInfo);
        // Dividing by 1048576 (1024 × 1024) turns bytes into MiB.
        return memoryInfo.availMem / 1048576L;
    }
    
    public static long getUsedSize() {
        // Stays -1 if reading the runtime figures throws.
        long size = -1;
        try {
            Runtime info = Runtime.getRuntime();
            size = (info.totalMemory() / 1024L) - (info.freeMemory() / 1024L);
        } catch (final Exception e) {
            Timber.e(e);
        }
        return size;
    }
    
    /**
     * Finalization runs first so that objects it releases can be collected by the gc requests that
     * follow. Those requests are hints only.
     */
    public static void freeMemory()
    {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
}
