/*
 * Shows a short toast, using the application context whenever there is one so that the toast holds
 * no reference to an activity.
 */
package gcd.bint.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Constructing one shows the toast. Works from any thread and any context: off the main thread
 * the toast is posted to the main looper.
 */
public class AppToast {

	public AppToast(Context context, String text) {
		final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		// Looper.myLooper() is null on a thread without a looper, so such threads post as well.
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
		else
			new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
	}
}
