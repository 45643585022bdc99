/*
 * Sends release-build logging to logcat under a default tag, and sends crash reports to the app
 * server over HTTP with a callback that runs whether or not the request got through. Timber calls
 * isLoggable before formatting, so dropped priorities cost only the check.
 */
package gcd.bint.util.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gcd.bint.util.Action;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Timber tree of release builds: info and above go to logcat, verbose and debug are dropped.
 */
public class ReleaseTree extends Timber.Tree {

    private static final String TAG = "BINT";

    @Override
    protected boolean isLoggable(@Nullable String tag, int priority) {
        return priority >= Log.INFO;
    }

    @Override
    protected void log(int priority, @Nullable String tag, @NonNull String message, @Nullable Throwable t) {
        // Timber passes the message with any stack trace already appended, so t is not printed
        // again here.
        Log.println(priority, tag == null ? TAG : tag, message);
    }

    /**
     * Sends a crash report to the app server, then runs onDone (also when sending failed).
     */
    public static void send(String deviceInfo, String stackTrace, Action onDone) {
        HttpUrl url = new HttpUrl.Builder().scheme("https").host("app.example").addPathSegments("api/v3/app/crash").build();
        // A null stack trace is sent as an empty field, since FormBody does not accept null
        // values.
        Request request = new Request.Builder().url(url)
                .post(new FormBody.Builder()
                        .add("deviceInfo", deviceInfo)
                        .add("stackTrace", stackTrace == null ? "" : stackTrace)
                        .build())
                .build();
        // A fresh client is built from the shared builder for this call, and the request is
        // enqueued, so onDone runs on an OkHttp worker thread rather than the main thread.
        OkHttp.instance().builder().build().newCall(request).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void error(Call call, IOException e) {
                Timber.e(e);
            }
        }) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // finally makes onDone run even when the parent handler throws while reading the
                // response.
                try {
                    super.onResponse(call, response);
                } finally {
                    onDone.action();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                // onDone runs after the parent's failure handling, so a failed send still ends the
                // caller's wait.
                onDone.action();
            }
        }.responseLog());
    }
}
