// Stand-in for the budiyev image-loader library: decodes an http(s) URL (app's OkHttp client) or a local file off the main thread, sampled to size(w,h).
package com.budiyev.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import gcd.bint.util.OkHttp;
import org.apache.commons.io.FileUtils;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

public final class ImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * The context argument is ignored in this stub, and nothing is cached, so every load reads and
     * decodes the source again, unlike the library, which keeps memory and storage caches.
     */
    public static ImageRequest with(Context context) {
        return new ImageRequest();
    }

    public interface LoadCallback {
        /** Called on a worker thread with the decoded bitmap. */
        void onLoaded(Bitmap bitmap);
    }

    public interface DisplayCallback {
        /** Called on the main thread after the bitmap was set on the view. */
        void onDisplayed(Bitmap bitmap, ImageView view);
    }

    public static final class ImageRequest {
        private Object mSource;
        private int mWidth, mHeight, mFadeDuration;
        private LoadCallback mLoadCallback;
        private DisplayCallback mDisplayCallback;

        /** A URL or path String, a File, or any object whose toString() is one. */
        public ImageRequest from(Object source) {
            mSource = source;
            return this;
        }

        public ImageRequest size(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public ImageRequest fade(int duration) {
            mFadeDuration = duration;
            return this;
        }

        public ImageRequest onLoaded(LoadCallback callback) {
            mLoadCallback = callback;
            return this;
        }

        public ImageRequest onDisplayed(DisplayCallback callback) {
            mDisplayCallback = callback;
            return this;
        }

        public void load() {
            load(null);
        }

        public void load(ImageView view) {
            if (mSource == null) return;
            final Handler main = new Handler(Looper.getMainLooper());
            EXECUTOR.execute(() -> {
                Bitmap bitmap = null;
                try {
                    bitmap = decode();
                } catch (Exception e) {
                    Timber.w(e, "Image not loaded: %s", mSource);
                }
                if (bitmap == null) return;
                if (mLoadCallback != null) mLoadCallback.onLoaded(bitmap);
                if (view == null) return;
                final Bitmap image = bitmap;
                main.post(() -> {
                    view.setImageBitmap(image);
                    if (mFadeDuration > 0) {
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(mFadeDuration);
                    }
                    if (mDisplayCallback != null) mDisplayCallback.onDisplayed(image, view);
                });
            });
        }

        private Bitmap decode() throws Exception {
            byte[] bytes;
            String source = mSource.toString();
            if (source.startsWith("http://") || source.startsWith("https://")) {
                try (Response response = OkHttp.instance().builder().build()
                        .newCall(new Request.Builder().url(source).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) return null;
                    bytes = response.body().bytes();
                }
            } else {
                bytes = FileUtils.readFileToByteArray(mSource instanceof File ? (File) mSource
                        : new File(source.startsWith("file://") ? source.substring(7) : source));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        /**
         * Largest power of two that keeps both sides at least the requested size.
         */
        private int sampleSize(BitmapFactory.Options bounds) {
            int sample = 1;
            if (mWidth <= 0 || mHeight <= 0) return sample;
            while (bounds.outWidth / (sample * 2) >= mWidth && bounds.outHeight / (sample * 2) >= mHeight) sample *= 2;
            return sample;
        }
    }
}
