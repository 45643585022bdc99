/*
 * Keeps a screen-recording overlay running as a foreground service. onStartCommand passes the
 * screen capture permission from the intent extras to the shared Screen object, enters the
 * foreground and attaches a VideoRecordButton to the window. It then reports the start to the
 * callback a client set through the Binder. onDestroy stops recording and projection, removes the
 * button and notification, and reports destruction unless the task was removed; onUnbind stops the
 * service when a stored flag asks for it.
 */
package gcd.bint.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.tencent.mmkv.MMKV;

import gcd.bint.StaticVars;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.util.Screen;
import gcd.bint.view.overlay.VideoRecordButton;

import java.util.Objects;

import timber.log.Timber;

public class VideoRecordService extends Service {
    private boolean isRunning;
    private boolean isTaskRemoved;
    private VideoRecordButton mVideoRecordButton;

    private IVideoRecordServiceCallback mIVideoRecordServiceCallback;

    public interface CallbackAction {
        void action(IVideoRecordServiceCallback mIVideoRecordServiceCallback) throws Exception;
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new VideoRecordService.Binder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Timber.i("VideoRecord unbinded!");
        final MMKV db = DB.main();
        // Stops only when the flag is set, then clears it so that later unbinds keep the service
        // running.
        if (db.getBoolean("video_record_service_stop_self", false)) {
            Timber.i("VideoRecord stopSelf!");
            stopSelf();
            DB.main().encode("video_record_service_stop_self", false);
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Set before the checks below, so it reads true even when the start returns early.
        isRunning = true;
        if (intent == null) {
            Timber.w("Intent == null");
            return START_NOT_STICKY;
        }
        // Without extras there is no capture permission, so nothing is started.
        if (intent.getExtras() == null) {
            Timber.w("Extras == null");
            return START_NOT_STICKY;
        }
        Timber.i("VideoRecord started!");
        // A missing permission extra throws here, before the foreground notification and the
        // button are set up.
        Screen.getInstance().setPermission(Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("permission")));
        // Oreo and later use the notification from Common under id 2; older versions build a bare
        // high-priority notification under id 1.
        if (StaticVars.SDK_IS_OREO_AND_HIGHER)
            startForeground(2, Common.getNotification(this));
        else
            startForeground(1, new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH).build());
        // The button helpers below act only once this is set, so before a start they do nothing.
        mVideoRecordButton = new VideoRecordButton(this);
        attachAllButtons();
        callback(IVideoRecordServiceCallback::onStartCommand);
        return super.onStartCommand(intent, flags, startId);
    }

    public void attachAllButtons() {
        if (mVideoRecordButton != null) mVideoRecordButton.attachToWindow();
    }

    public void detachAllButtons() {
        if (mVideoRecordButton != null) mVideoRecordButton.detachFromWindow();
    }

    public void showAllButtons() {
        if (mVideoRecordButton != null) mVideoRecordButton.show();
    }

    public void hideAllButtons() {
        if (mVideoRecordButton != null) mVideoRecordButton.hide();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        isTaskRemoved = true;
        stopSelf();
        Timber.i("BattleInterfaces task removed!");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Recording stops before the projection it captures from, and then the overlay and the
        // foreground notification are removed.
        Screen.getInstance().stopVideoRecord();
        Screen.getInstance().stopProjection(true);
        detachAllButtons();
        stopForeground(true);
        // Skipped after onTaskRemoved, which sets isTaskRemoved before stopping the service.
        if (!isTaskRemoved) callback(IVideoRecordServiceCallback::onDestroy);
        super.onDestroy();
        isRunning = false;
        Timber.i("VideoRecord destroyed!");
    }

    private final class Binder extends IVideoRecordService.Stub {

        @Override
        public boolean isRunning() throws RemoteException {
            return VideoRecordService.this.isRunning;
        }

        @Override
        public void setCallback(IVideoRecordServiceCallback mIVideoRecordServiceCallback) throws RemoteException {
            VideoRecordService.this.mIVideoRecordServiceCallback = mIVideoRecordServiceCallback;
        }
    }

    public void callback(final CallbackAction action) {
        // No callback means nothing is sent. A dead or missing receiver is dropped so later calls
        // return early, and other errors are logged.
        if (mIVideoRecordServiceCallback == null) return;
        try {
            action.action(mIVideoRecordServiceCallback);
        } catch (final Exception e) {
            if (e instanceof DeadObjectException || e instanceof NullPointerException)
                mIVideoRecordServiceCallback = null;
            else Timber.e(e);
        }
    }
}
