/*
 * Static helpers that check whether a service class resolves through the package manager and
 * start, stop or restart it by explicit intent. Failures are logged through Timber and never
 * thrown, so callers get no result back apart from the boolean from isNull.
 */
package gcd.bint.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import gcd.bint.StaticVars;

import timber.log.Timber;

@SuppressWarnings("unused")
public class ServiceTools {

    public static boolean isNull(Context ctx, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(ctx, serviceClass);
        // resolveService gives null when no service component matches the explicit intent, and
        // isNull then logs and returns true.
        ResolveInfo info = ctx.getPackageManager()
                .resolveService(intent, PackageManager.GET_SHARED_LIBRARY_FILES);
        if (info == null) {
            Timber.e("Unable to start service \"%s\" not found", intent);
            return true;
        } else {
            Timber.i(info.serviceInfo.toString());
            return false;
        }
    }

    public static void start(Context ctx, Class<? extends Service> serviceClass, Bundle args,
                             boolean foreground) {
        Intent i = new Intent(ctx, serviceClass);
        if (args != null) {
            i.putExtras(args);
        }
        try {
            // startForegroundService is used only when foreground is requested and
            // StaticVars.SDK_IS_OREO_AND_HIGHER is set; otherwise startService is used.
            ComponentName c = foreground && StaticVars.SDK_IS_OREO_AND_HIGHER
                    ? ctx.startForegroundService(i)
                    : ctx.startService(i);
            // A null component means the service could not be found, which is only warned about
            // here.
            if (c == null) {
                Timber.w("Component: %s is null", serviceClass.toString());
            }
        } catch (SecurityException | IllegalStateException e) {
            Timber.e(e);
        }
    }

    public static void stop(Context ctx, Class<? extends Service> serviceClass) {
        try {
            ctx.stopService(new Intent(ctx, serviceClass));
        } catch (SecurityException | IllegalStateException e) {
            Timber.e(e);
        }
    }

    public static void restart(Context ctx, Class<? extends Service> serviceClass, Bundle args,
                               boolean foreground) {
        // Stop runs before start, and args reach only the new start.
        stop(ctx, serviceClass);
        start(ctx, serviceClass, args, foreground);
    }
}
