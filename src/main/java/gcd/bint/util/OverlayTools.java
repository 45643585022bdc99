/*
 * Static helpers for overlay views that are added directly to the app's WindowManager. They build
 * default layout params, attach and detach views, switch the secure flag, and save or restore a
 * window position under a key. Attach, update and remove all check view.getParent() first, so a
 * call on a view in the wrong state is skipped instead of reaching WindowManager.
 */
package gcd.bint.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import gcd.bint.App;
import gcd.bint.StaticVars;

import timber.log.Timber;

public class OverlayTools {
    private static final WindowManager WM = App.getInstance().WINDOW_MANAGER;

    public static void secureFlag(final View view, final WindowManager.LayoutParams layoutParams, final boolean enable) {
        // Passes FLAG_SECURE or 0 as the value, with FLAG_SECURE as the mask, and then pushes the
        // params only if the view is attached.
        Common.setFlags(layoutParams, enable ? WindowManager.LayoutParams.FLAG_SECURE : 0,
                WindowManager.LayoutParams.FLAG_SECURE);

        updateViewLayout(view, layoutParams);
    }

    public static boolean isSecureFlagEnable(final WindowManager.LayoutParams layoutParams) {
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    public static void updateViewLayout(final View view, final WindowManager.LayoutParams layoutParams) {
        // A view that is not attached is skipped, and the same params object takes effect later
        // when attachToWindow adds it.
        if (view.getParent() != null) WM.updateViewLayout(view, layoutParams);
    }

    public static void attachToWindow(final Context context, final View view, final WindowManager.LayoutParams layoutParams) {
        // A view is added only in horizontal orientation and only when it is not already attached;
        // in any other case the call does nothing.
        if (Common.isOrientationHorizontal(context) && view.getParent() == null)
            WM.addView(view, layoutParams);
    }

    public static void detachFromWindow(final View view) {
        // WindowManager throws when asked to remove a view it does not hold, so a view that is not
        // attached is only logged.
        if (view.getParent() != null) WM.removeView(view);
        else Timber.i("%s is not attached to window!", view.toString());
    }

    public static WindowManager.LayoutParams initDefaultWMLP(final int width, final int height) {
        // FLAG_NOT_FOCUSABLE lets key input reach whatever lies beneath the overlay, and
        // TRANSLUCENT allows transparent pixels.
        return new WindowManager.LayoutParams(width, height,
                StaticVars.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH //вью, в которой не произошло событие, получит об этом событии увед. ACTION_OUTSIDE
                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
    }

    public static void savePosition(final WindowManager.LayoutParams layoutParams, final String key) {
        // The position is written as x, then "x", then y: x=120 and y=45 give "120x45", the form
        // that restorePosition splits apart.
        DB.main().encode(key, layoutParams.x + "x" + layoutParams.y);
    }

    public static void restorePosition(final WindowManager.LayoutParams layoutParams, final String key) {
        final String position = DB.main().getString(key, null);

        // When no position has been saved, the window goes to 0,0.
        if (position == null) {
            layoutParams.y = 0;
            layoutParams.x = 0;
        } else {
            // Splitting on "x" also handles negative values: "-20x45" gives -20 and 45.
            final String[] array = position.split("x");
            layoutParams.x = Integer.parseInt(array[0]);
            layoutParams.y = Integer.parseInt(array[1]);
        }
    }
}
