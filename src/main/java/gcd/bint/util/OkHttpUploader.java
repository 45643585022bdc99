/*
 * Builds a single multipart form POST from parts whose bodies come from create(), and reports
 * per-file upload progress while OkHttp streams them. The constructor passes the shared Listener
 * and the file count into each Body, sums the file sizes, and prepares a Call that carries the
 * session header. start enqueues that call and cancel aborts it. Each Body copies its file to the
 * network sink in 2048-byte reads, limits how often it sends progress callbacks, and calls done
 * after its file is written.
 */
package gcd.bint.util;

import gcd.bint.model.User;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OkHttpUploader {
    private final Listener listener;
    private final Call call;
    private final OkHttpClient okHttp = OkHttp.instance().builder().build();
    private int filesCount;
    private long totalContentLength;

    public OkHttpUploader(HttpUrl.Builder urlBuilder, Listener listener, List<MultipartBody.Part> multipartBodyParts) {
        this.listener = listener;
        this.filesCount = multipartBodyParts.size();

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (MultipartBody.Part part : multipartBodyParts) {
            // Every part must have been built with create(), because any other RequestBody fails
            // this cast with ClassCastException.
            OkHttpUploader.Body body = (OkHttpUploader.Body) part.body();
            body.listener = listener;
            body.filesCount = filesCount;

            // The total is only the sum of the raw file sizes, so it leaves out multipart
            // boundaries and part headers and is smaller than the bytes actually sent.
            this.totalContentLength += body.file.length();

            requestBodyBuilder.addPart(part);
        }

        RequestBody requestBody = requestBodyBuilder.build();

        // The Call is built once here, and an OkHttp Call can run only once, so each uploader can
        // be started only once.
        this.call = okHttp.newCall(new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Session-Id", User.instance().getSessionId())
                .post(requestBody)
                .build()
        );
    }

    public OkHttpUploader(HttpUrl.Builder urlBuilder, Listener listener, MultipartBody.Part... parts) {
        this(urlBuilder, listener, Arrays.asList(parts));
    }

    public int getFilesCount() { return filesCount; }

    public long getTotalContentLength() {
        return totalContentLength;
    }

    /**
     * A non-null media type string overrides the guess from the file name; create(File) passes
     * null so the guess is used.
     */
    public static RequestBody create(final File file, final String mediaType) {
        return new OkHttpUploader.Body(file, mediaType);
    }

    public static RequestBody create(final File file) {
        return new OkHttpUploader.Body(file, null);
    }

    public void start(final OkHttpResponse.AbstractEvent callbacks) {
        call.enqueue(new OkHttpResponse(callbacks).responseLog());
    }

    public void cancel() {
        call.cancel();
    }

    public static class Body extends RequestBody {
        private final File file;
        private final String contentType;
        private long filesCount;
        /**
         * Counts writeTo calls on this body, not the part's position in the request, so a body
         * that is written twice reports 2.
         */
        private int uploadFileNumber;
        private Listener listener;
        /**
         * Holds the time of the last callback and survives across writeTo calls.
         */
        private long lastProgress;

        Body(File file) {
            this.file = file;
            this.contentType = null;
        }

        Body(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }

        @Override public MediaType contentType() {
            // An explicit type wins; otherwise the type is guessed from the file extension, and an
            // unknown extension gives null, which leaves the part without a Content-Type.
            String type = contentType == null ? URLConnection.guessContentTypeFromName(file.getName()) : contentType;
            return type == null ? null : MediaType.parse(type);
        }

        @Override public long contentLength() {
            // The length is declared before any bytes are written, so the file must not change
            // size until writeTo finishes.
            return file.length();
        }

        @Override public void writeTo(BufferedSink sink) throws IOException {
            uploadFileNumber++;

            try (Source source = Okio.source(file)) {
                Buffer buffer = new Buffer();

                long total = 0;
                long read;
                long currentBytes = 0;

                // Each read moves up to 2048 bytes into the buffer and the write drains exactly
                // that many, so the buffer is empty again at the start of each pass.
                while ((read = source.read(buffer, 2048)) != -1) {
                    sink.write(buffer, read);

                    total += read;
                    // currentBytes counts only the bytes since the last callback and is reset
                    // after each report, so the transferred value passed to the listener is a
                    // delta and not a running total.
                    currentBytes += read;

                    // progress is reported at most every 250 ms and once the whole file is written
                    if (listener != null) {
                        if ((System.currentTimeMillis() > lastProgress + 250)
                                || (total >= contentLength())) {

                            lastProgress = System.currentTimeMillis();

                            // The percent uses integer math on the running total: 1500 of 6000
                            // bytes gives (100*1500)/6000 = 25. An empty file never enters the
                            // loop, so this division never sees zero.
                            listener.uploadFile(uploadFileNumber, file, currentBytes, (int) ((100 * total) / contentLength()));

                            currentBytes = 0;
                        }
                    }
                }
            }
            // Runs after the source is closed, once for each writeTo call, even when no progress
            // callback fired.
            if (listener != null) listener.done(file);
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Both callbacks run on the thread that writes the request body.
     */
    public interface Listener {
        void uploadFile(int fileNumber, File file,
                        long transferred, int progress);

        void done(File file);
    }
}
