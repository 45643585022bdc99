/*
 * Streams one HTTP response body into a file, with progress reports at most every
 * PROGRESS_INTERVAL ms. The constructor builds a client from OkHttp.instance() and enqueues the
 * call right away. The callback truncates the target and copies the body in 8 KiB reads, calling
 * progress between reads and done at the end. cancel sets a flag that is checked between reads and
 * cancels the call, so a blocked read fails with an IOException, which is then not logged.
 */
package gcd.bint.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

/**
 * Downloads url into target, starting in the constructor; the work and the listener calls run on
 * an OkHttp thread. A failure is only logged: done() is called only for a complete file.
 */
public class OkHttpDownloader {

    /**
     * Least time between two progress calls.
     */
    private static final long PROGRESS_INTERVAL = 250;

    private final Call call;
    /**
     * Volatile because cancel writes it on the caller's thread while the OkHttp thread reads it.
     */
    private volatile boolean canceled;

    public interface Listener {
        /**
         * bytesTotal and progress (0-100) are -1 and 0 while the size is unknown, and so is the
         * etaInMilliSeconds then.
         */
        void progress(long bytesTotal, long bytesDownloaded, int progress, double downloadedBytesPerSecond, long etaInMilliSeconds);

        void done();
    }

    public OkHttpDownloader(String url, File target, Listener listener) {
        call = OkHttp.instance().builder().build().newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the body on every path, the early returns included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        Timber.e("Download failed: %d %s", response.code(), url);
                        return;
                    }
                    File parent = target.getParentFile();
                    // The mkdirs result only decides the log line; a directory that could not be
                    // made shows up as an IOException from FileOutputStream.
                    if (parent != null && !parent.exists() && parent.mkdirs())
                        Timber.i("Create dir: %s", parent.getAbsolutePath());
                    long total = body.contentLength();
                    long downloaded = 0;
                    // reported starts at 0, so the first read always reports.
                    long start = System.currentTimeMillis(), reported = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target, false)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Stops writing between reads; done is then never called.
                            if (canceled) return;
                            out.write(buffer, 0, read);
                            downloaded += read;
                            long now = System.currentTimeMillis();
                            // The downloaded == total check forces a final 100% report even inside
                            // the interval. When the size is unknown, total is -1 and never
                            // matches.
                            if (now - reported >= PROGRESS_INTERVAL || downloaded == total) {
                                reported = now;
                                // Max(1) avoids dividing by zero when the first read lands in the
                                // same millisecond as the start.
                                double bytesPerSecond = downloaded * 1000d / Math.max(1, now - start);
                                // Example: with total 1,000,000 and 250,000 bytes after 500 ms,
                                // the rate is 500,000 B/s, progress is 25 and the eta is 750,000 *
                                // 1000 / 500,000 = 1500 ms.
                                listener.progress(total, downloaded,
                                        total > 0 ? (int) (downloaded * 100 / total) : 0,
                                        bytesPerSecond,
                                        total > 0 ? (long) ((total - downloaded) * 1000 / Math.max(1d, bytesPerSecond)) : -1);
                            }
                        }
                    }
                    // A cancel after the last read still suppresses done.
                    if (!canceled) listener.done();
                } catch (IOException e) {
                    // The IOException caused by call.cancel is expected and is not logged.
                    if (!canceled) Timber.e(e);
                }
            }
        });
    }

    /**
     * Stops the download; no listener call follows.
     */
    public void cancel() {
        canceled = true;
        call.cancel();
    }
}
