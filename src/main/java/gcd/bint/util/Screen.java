/*
 * Owns one MediaProjection per consent and shares it between frame capture and video recording.
 * init asks the user, setPermission stores the result, and getMediaProjection makes the projection
 * on first use, along with a handler thread that runs every projection, reader and display
 * callback. startImageCapture feeds frames from an ImageReader, or from the frame file, to the
 * AbstractListener, and recordVideo drives a MediaRecorder. Every state-changing method locks the
 * instance, and so does the projection's onStop callback, which tears everything down. Only
 * stopProjection(true) gives the projection up.
 */
package gcd.bint.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import gcd.bint.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Process-wide screen capture through MediaProjection, shared by BINTService (frames for PCR) and
 * VideoRecordService (video recordings). Frames come from an ImageReader and recordings from a
 * MediaRecorder, each through its own VirtualDisplay mirroring the real display.
 */
public class Screen {
    /**
     * When no MediaProjection can be had from the stored permission (no device, as under
     * Robolectric), startImageCapture reads frames from this file under the app's external files
     * dir instead, every FRAME_FILE_INTERVAL ms on a background thread.
     */
    private static final String FRAME_FILE = "scan/frame.png";
    /**
     * 500 ms gives about two frames a second.
     */
    private static final long FRAME_FILE_INTERVAL = 500;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static Screen instance;

    /**
     * Consent Intent; setPermission compares it by reference.
     */
    private Intent mPermission;
    private MediaProjection mMediaProjection;
    /**
     * Started once in getMediaProjection and reused by every later projection, reader and display.
     */
    private Handler mHandler;

    private AbstractListener mImageCaptureListener;
    private ImageReader mImageReader;
    /**
     * Kept across capture restarts; only its surface is swapped.
     */
    private VirtualDisplay mImageDisplay;
    private Thread mFrameFileThread;

    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVideoDisplay;
    private FileOutputStream mVideoStream;
    private File mVideoFile;
    private VideoRecordCallback mVideoCallback;
    /**
     * Guards recordVideo and stopVideoRecord against a double start or stop.
     */
    private boolean mIsRecording;

    public static synchronized Screen getInstance() {
        if (instance == null) {
            instance = new Screen();
        }
        return instance;
    }

    /**
     * Asks the user for screen capture. The result Intent comes back to the activity's
     * onActivityResult with this request code and is passed on to setPermission by the service.
     */
    public void init(Activity activity, int requestCode, @Nullable Bundle options) {
        final MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode, options);
    }

    /**
     * Stores the capture consent. The projection itself is made on first use, because on API 29+
     * the service must be in the foreground first. A new consent ends the old projection.
     */
    public synchronized void setPermission(Intent data) {
        // Passing the same Intent again keeps the running projection; any other Intent, null
        // included, stops the capture, the recording and the projection.
        if (mPermission != data) {
            stopProjection(true);
        }
        mPermission = data;
    }

    public synchronized void setImageCaptureListener(AbstractListener listener) {
        mImageCaptureListener = listener;
    }

    /**
     * (Re)starts frame delivery to the listener on a background thread. The same projection is
     * kept between calls, since on API 34+ one consent starts only one projection.
     */
    public synchronized void startImageCapture() {
        // Stopping first means a restart never leaves two readers or frame threads running; the
        // old listener gets stop if a capture was running.
        stopImageCapture();

        // The listener is captured here, so setImageCaptureListener affects only the next start.
        final AbstractListener listener = mImageCaptureListener;
        final MediaProjection projection = getMediaProjection();

        if (projection == null) {
            readFrameFile(listener);
            return;
        }

        final DisplayMetrics metrics = getDisplayMetrics();
        // maxImages 2 together with acquireLatestImage drops older frames, so a slow listener
        // always gets the newest one.
        mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(reader -> {
            Bitmap frame = null;
            try (Image image = reader.acquireLatestImage()) {
                if (image != null) frame = toBitmap(image);
            } catch (Exception e) {
                if (listener != null) listener.error(e);
            }
            // The image is closed before the listener runs, so it may stop the capture.
            if (frame != null && listener != null) listener.bitmap(frame);
        }, mHandler);
        // One display per projection: API 34 allows a projection only one createVirtualDisplay.
        if (mImageDisplay == null) {
            mImageDisplay = projection.createVirtualDisplay("Screen capture", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, mHandler);
        } else {
            mImageDisplay.setSurface(mImageReader.getSurface());
        }
    }

    /**
     * Stops frame delivery. Safe to call from the frame thread.
     */
    public synchronized void stopImageCapture() {
        // Computed before the teardown, so stop is sent only when a capture was actually running.
        final boolean running = mImageReader != null || mFrameFileThread != null;

        if (mFrameFileThread != null) {
            mFrameFileThread.interrupt();
            mFrameFileThread = null;
        }
        if (mImageReader != null) {
            // Detaching the surface stops the display from drawing into the reader before the
            // reader closes, while the display is kept for the next start.
            mImageDisplay.setSurface(null);
            mImageReader.close();
            mImageReader = null;
        }

        // stop goes to the current listener, which may differ from the one captured at start.
        if (running && mImageCaptureListener != null) mImageCaptureListener.stop();
    }

    /**
     * Stops the image capture. With all, also the video recording and the projection itself, so
     * the stored consent is used up; without it the projection stays for the next capture.
     */
    public synchronized void stopProjection(boolean all) {
        stopImageCapture();

        if (!all) return;

        stopVideoRecord();

        // The display is released before the projection stops.
        if (mImageDisplay != null) {
            mImageDisplay.release();
            mImageDisplay = null;
        }
        if (mMediaProjection != null) {
            // The field is cleared before stop(), so the onStop callback fails its identity check
            // and does not run stopProjection again.
            final MediaProjection projection = mMediaProjection;
            mMediaProjection = null;
            projection.stop();
        }
    }

    public synchronized boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Starts recording the screen (and the microphone) into a new mp4 file in getVideoDir(). The
     * callback gets the display's resume/stop events and the file path.
     */
    public synchronized void recordVideo(VideoRecordCallback callback) {
        // A second call while recording is ignored, and its callback gets no path.
        if (mIsRecording) return;

        final DisplayMetrics metrics = getDisplayMetrics();
        mVideoFile = new File(getVideoDir(), "video_" + System.currentTimeMillis() + ".mp4");
        // The callback holds the path even when the start fails below and the file is deleted.
        callback.recordFilePath = mVideoFile.getAbsolutePath();

        try {
            // The recorder writes through a descriptor of a file made here (setOutputFile(File)
            // needs API 26).
            mVideoStream = new FileOutputStream(mVideoFile);

            mMediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: sources, then output format, then output file, size
            // and encoders, then prepare; out of order it throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mVideoStream.getFD());
            mMediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 6 Mbit/s at 30 fps.
            mMediaRecorder.setVideoEncodingBitRate(6 * 1000 * 1000);
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.prepare();

            // Fetched after prepare, because the recorder's input surface exists only once it is
            // prepared.
            final MediaProjection projection = getMediaProjection();

            // Without a projection only the microphone track gets data.
            if (projection != null) {
                // The callback gets this display's resume and stop events on the handler thread.
                mVideoDisplay = projection.createVirtualDisplay("Video record", metrics.widthPixels, metrics.heightPixels,
                        metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), callback, mHandler);
            } else {
                Timber.w("Video record without a media projection");
            }

            mMediaRecorder.start();
            mIsRecording = true;
            // Without a display (no device) the recording reports the display's events itself.
            if (projection == null) (mVideoCallback = callback).onResumed();

            Timber.i("Video record started: %s", mVideoFile);
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
            // Releases whatever was set up and deletes the file. mVideoCallback is still null at
            // this point, so onStopped is not called.
            releaseVideoRecord(true);
        }
    }

    /**
     * Stops and finalises the running recording. Releasing its display ends with the callback's
     * onStopped.
     */
    public synchronized void stopVideoRecord() {
        if (!mIsRecording) return;

        // Cleared first so that a re-entrant call, for example through onStopped or the
        // projection's onStop, returns at once.
        mIsRecording = false;

        boolean failed = false;
        try {
            // MediaRecorder.stop throws RuntimeException when no data was received.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // No data was recorded: the file is not a valid video.
            Timber.e(e);
            failed = true;
        }

        // On failure the file is deleted; otherwise it is kept.
        releaseVideoRecord(failed);

        Timber.i("Video record stopped");
    }

    /**
     * Directory of the recordings, made when missing.
     */
    public File getVideoDir() {
        final File dir = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir may return null when storage is unavailable; the mkdirs result is
        // not checked.
        if (dir != null && !dir.exists()) dir.mkdirs();
        return dir;
    }

    //PRIVATES

    private void releaseVideoRecord(boolean deleteFile) {
        // The recorder is released before its display, and before the stream whose descriptor it
        // writes through.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mVideoDisplay != null) {
            mVideoDisplay.release();
            mVideoDisplay = null;
        }
        if (mVideoStream != null) {
            try {
                mVideoStream.close();
            } catch (IOException e) {
                Timber.e(e);
            }
            mVideoStream = null;
        }
        if (deleteFile && mVideoFile != null) mVideoFile.delete();
        mVideoFile = null;
        // Set only for recordings without a display; recordings with a display get onStopped from
        // the display's release above.
        if (mVideoCallback != null) {
            mVideoCallback.onStopped();
            mVideoCallback = null;
        }
    }

    /**
     * The projection of the stored consent, made once and kept until it stops; null when there is
     * no consent or it gives no projection.
     */
    @Nullable
    private MediaProjection getMediaProjection() {
        // Without a consent this returns null without trying; an existing projection is returned
        // as it is.
        if (mMediaProjection != null || mPermission == null) return mMediaProjection;

        if (mHandler == null) {
            // The handler thread is made only on the first real attempt.
            final HandlerThread thread = new HandlerThread("Screen");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }

        try {
            final MediaProjectionManager manager = (MediaProjectionManager) App.getInstance().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A failure is logged and leaves the projection null, so image capture falls back to
            // the frame file and recording to the microphone alone.
            mMediaProjection = manager.getMediaProjection(Activity.RESULT_OK, mPermission);
        } catch (RuntimeException e) {
            Timber.e(e);
        }

        if (mMediaProjection != null) {
            final MediaProjection projection = mMediaProjection;
            // Must be registered before a virtual display is made (API 34).
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    synchronized (Screen.this) {
                        // Ignores the stop of an older projection that has already been replaced.
                        if (mMediaProjection != projection) return;
                        // Cleared before stopProjection so that it does not call stop() again on a
                        // projection that has already stopped.
                        mMediaProjection = null;
                        stopProjection(true);
                    }
                }
            }, mHandler);
        }

        return mMediaProjection;
    }

    /**
     * Reads the frame file repeatedly, as long as the capture runs (see FRAME_FILE).
     */
    private void readFrameFile(final AbstractListener listener) {
        // Resolved under getExternalFilesDir(null), for example files/scan/frame.png.
        final File file = new File(App.getInstance().getExternalFilesDir(null), FRAME_FILE);

        mFrameFileThread = new Thread(() -> {
            // The interrupt from stopImageCapture ends the loop either here or during the sleep.
            while (!Thread.currentThread().isInterrupted()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    // A file that is not a decodable image yields null and is skipped without
                    // notice; a missing file raises FileNotFoundException and goes to error. The
                    // listener runs on this thread without holding the Screen lock.
                    final Bitmap frame = BitmapFactory.decodeStream(in);
                    if (frame != null && listener != null) listener.bitmap(frame);
                } catch (IOException e) {
                    if (listener != null) listener.error(e);
                }

                try {
                    Thread.sleep(FRAME_FILE_INTERVAL);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so the loop must be left
                    // explicitly.
                    break;
                }
            }
        }, "Screen frame file");
        mFrameFileThread.start();
    }

    private static DisplayMetrics getDisplayMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display, system bars included, so captures and
        // videos cover the whole screen.
        App.getInstance().WINDOW_MANAGER.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Copies an RGBA_8888 image into a bitmap of the image's size (rows may be padded).
     */
    private static Bitmap toBitmap(Image image) {
        final Image.Plane plane = image.getPlanes()[0];
        // A padded row holds rowStride / pixelStride pixels. For example, 1080 wide with a row
        // stride of 4352 bytes and 4 bytes per pixel gives a 1088-px bitmap, which is then cropped
        // to 1080.
        final Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());

        // createBitmap returns the source itself when the crop covers all of it, so that bitmap
        // must not be recycled.
        final Bitmap frame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
        if (frame != padded) padded.recycle();

        return frame;
    }

    //PUBLIC TYPES

    /**
     * Frame consumer. bitmap runs on a background thread with a full-screen ARGB frame that stays
     * valid after the call.
     */
    public static abstract class AbstractListener {
        public void bitmap(Bitmap bitmap) {
        }

        public void error(Throwable e) {
        }

        public void stop() {
        }
    }

    /**
     * Events of the recording's virtual display, plus the path of the file being recorded.
     */
    public static abstract class VideoRecordCallback extends VirtualDisplay.Callback {
        /**
         * Written by Screen.recordVideo, which as the outer class can reach this private field.
         */
        private String recordFilePath;

        public String getRecordFilePath() {
            return recordFilePath;
        }
    }
}
