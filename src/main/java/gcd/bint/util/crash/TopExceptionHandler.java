/*
 * Catches any throwable that escapes a thread and turns it into a crash screen. The constructor
 * registers the instance as the default handler for every thread. uncaughtException converts the
 * throwable to text, starts CrashActivity with it under the "STACK_TRACE" extra, then ends the
 * process.
 */
package gcd.bint.util.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import gcd.bint.activity.CrashActivity;
import gcd.bint.util.Common;

import timber.log.Timber;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public TopExceptionHandler(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Timber.v("uncaught exception ");
        String report = Common.throwableToString(e);
        Timber.v("report[" + report + "]");

        notifyDialog(report);
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    private void notifyDialog(String report) {
        try {
            Timber.v("Creating Dialog for: %s", report);
            Intent intent = new Intent(context, CrashActivity.class);
            intent.putExtra("STACK_TRACE", report);
            // Needed because the stored context need not be an Activity, and Android refuses to
            // start an activity from a non-Activity context without a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }
}
