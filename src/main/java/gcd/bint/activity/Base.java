/*
 * Two static members that outlive any single activity instance and are shared by every screen in
 * the process.
 */
package gcd.bint.activity;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base screen of the older main activity. What the older screens (ModsBak) still reach through it:
 * the UI handler and the set of mods whose view was already counted in this process.
 */
public class Base extends AppCompatActivity {

    /**
     * Synchronized so that worker threads can read and fill it; it only empties when the process
     * ends.
     */
    public static final Set<Long> ALREADY_VIEWED_MODS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    public static Handler getUIHandler() {
        return UI_HANDLER;
    }
}
