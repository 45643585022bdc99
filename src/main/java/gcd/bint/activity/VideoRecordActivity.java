/*
 * Lists recorded video files from the recordings directory, lets the user share or delete each
 * one, and starts or stops the recording service from a toggle button. Starting goes through a
 * chain: toggle click, then the record-audio permission, then the overlay permission on
 * Marshmallow and higher, then the screen-capture request made by Screen.init. Its result in
 * onActivityResult binds the service and passes along the capture Intent. Once connected, a
 * callback is registered that updates the shared StaticVars.VIDEO_RECORD_SERVICE_IS_RUNNING flag
 * and posts to the main-looper handler, which appends finished recordings and flips the button.
 * onDestroy drops pending messages, unbinds, and stops watching the overlay op.
 */
package gcd.bint.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.VideoRecordModel;
import gcd.bint.service.IVideoRecordService;
import gcd.bint.service.IVideoRecordServiceCallback;
import gcd.bint.service.VideoRecordService;
import gcd.bint.util.Action;
import gcd.bint.util.Common;
import gcd.bint.util.Screen;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.ServiceTools;
import gcd.bint.util.io.IO;
import gcd.bint.view.Dialog;
import gcd.bint.view.Loading;
import gcd.bint.view.adapter.VideoRecordsAdapter;
import gcd.bint.widget.AppTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

import timber.log.Timber;

public class VideoRecordActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Request codes. RECORD_AUDIO comes back through onRequestPermissionsResult, while media
     * projection and overlay come back through onActivityResult.
     */
    private final int REQUEST_PERMISSION_RECORD_AUDIO = 1;
    private final int REQUEST_PERMISSION_MEDIA_PROJECTION = 2;
    private final int REQUEST_PERMISSION_OVERLAY = 3;
    
    /**
     * Message codes for the handler below. Service callbacks may run off the main thread, so every
     * UI change they cause is posted here instead of being done directly.
     */
    private final int HM_START_SERVICE = 1;
    private final int HM_SET_RECORD = 2;
    private final int HM_ACTION_SERVICE_BUTTON = 3;
    
    /**
     * Bound to the main looper, so setRecord and setActionOnServiceButton always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HM_START_SERVICE: {
                    requestScreenCapturePermissionAndStartService();
                    break;
                }
                
                case HM_SET_RECORD: {
                    // HM_SET_RECORD carries the finished file path under the key "file_path" and
                    // appends it as a new list row.
                    setRecord(new VideoRecordModel(msg.getData().getString("file_path")));
                    break;
                }
                
                case HM_ACTION_SERVICE_BUTTON: {
                    // HM_ACTION_SERVICE_BUTTON carries the running state under the key "value";
                    // true shows the stop style.
                    setActionOnServiceButton(msg.getData().getBoolean("value"));
                    break;
                }
                
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };
    
    Dialog mDialog;
    private Loading mLoading;
    
    private ListView mRecords;
    VideoRecordsAdapter mVideoRecordsAdapter;
    private AppTextView mServiceToggle;
    
    private IVideoRecordService mIVideoRecordService;
    /**
     * bind(null, data) in onActivityResult forwards the screen-capture Intent, which arrives here
     * as objects[0].
     */
    private final ServiceConnector mVideoRecordServiceConnector = new ServiceConnector(VideoRecordService.class, new ServiceConnector.Listener() {
        @Override
        public void connected(IBinder iBinder, Object... objects) {
            mIVideoRecordService = IVideoRecordService.Stub.asInterface(iBinder);
            
            try {
                // Resyncs the shared flag with the real service state before the callback is
                // installed.
                StaticVars.VIDEO_RECORD_SERVICE_IS_RUNNING = mIVideoRecordService.isRunning();
                mIVideoRecordService.setCallback(new IVideoRecordServiceCallback.Stub() {
                    // Holds the path from the latest start() so that stop() can report which file
                    // was finished.
                    private String filePath;
                    
                    @Override
                    public void onStartCommand() {
                        StaticVars.VIDEO_RECORD_SERVICE_IS_RUNNING = true;
                    }
    
                    @Override
                    public void start(String filePath) {
                        this.filePath = filePath;
                        
                        Timber.i("File path: %s", filePath);
                    }
                    
                    @Override
                    public void stop() {
                        // A stop() with no earlier start() adds nothing to the list.
                        if (filePath == null) return;
    
                        Bundle bundle = new Bundle();
                        bundle.putString("file_path", filePath);
    
                        Common.sendMessage(handler, HM_SET_RECORD, bundle);
                    }
                    
                    @Override
                    public void onDestroy() {
                        StaticVars.VIDEO_RECORD_SERVICE_IS_RUNNING = false;
    
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("value", false);
    
                        Common.sendMessage(handler, HM_ACTION_SERVICE_BUTTON, bundle);
                    }
                });
    
                // The button switches to its running look as soon as binding succeeds, before the
                // service is started below.
                Bundle bundle = new Bundle();
                bundle.putBoolean("value", true);
    
                Common.sendMessage(handler, HM_ACTION_SERVICE_BUTTON, bundle);
                
                // The service is started only if it is not already running, with the capture
                // Intent under the key "permission". A wrong objects[0] would throw and be caught
                // below.
                if (!mIVideoRecordService.isRunning()) {
                    Bundle intentBundle = new Bundle();
                    intentBundle.putParcelable("permission", (Intent) objects[0]);
                    
                    ServiceTools.start(VideoRecordActivity.this, VideoRecordService.class, intentBundle, true);
                }
            } catch (Exception e) {
                // A DeadObjectException means the service process has died, so the stale proxy is
                // dropped. Other failures are only logged.
                if (e instanceof DeadObjectException) {
                    mIVideoRecordService = null;
                } else {
                    Timber.e(e);
                }
            }
        }
    
        @Override
        public void disconnected() {
    
        }
    });
    
    // PERMISSIONS LISTENERS
    private AppOpsManager.OnOpChangedListener mOverlayPermissionsListener;
    
    private ContentFrameLayout content;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        
        // The window's content frame gets the background before setContentView fills it.
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);
                
        setContentView(R.layout.video_record_activity);
        
        mRecords = findViewById(R.id.records);
        mServiceToggle = findViewById(R.id.service_toggle);
    
        mVideoRecordsAdapter = new VideoRecordsAdapter(new VideoRecordsAdapter.Listener() {
            @Override
            public void onClick(int position, VideoRecordModel object) {
                File file = new File(object.getFilePath());
                Uri uri;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(VideoRecordActivity.this, getPackageName(), file);
                } else {
                    uri = Uri.fromFile(file);
                }
    
                ShareCompat.IntentBuilder.from(VideoRecordActivity.this)
                        .setStream(uri)
                        .setType("video/mp4").setChooserTitle("Share video...").startChooser();
            }
            
            @Override
            public void onDelete(final int position, final VideoRecordModel object) {
                mDialog = new Dialog(VideoRecordActivity.this);
                mDialog.canceledOnTouchOutside(true)
                        .canceledOnBackPressed(true)
                        .title(getResources().getString(R.string.dialog_delete_video_record_title))
                        .message(getResources().getString(R.string.dialog_delete_video_record_message))
                        .negative(getResources().getString(R.string.cancel), dialog -> dialog.hide())
                        .positive(getResources().getString(R.string.delete), (dialog -> {
                            dialog.hide();
                    
                            // The row is removed in the progress callback, using the position
                            // captured when the delete dialog opened.
                            IO.delete(VideoRecordActivity.this, null, new File(object.getFilePath()), false, new IO.DeleteListener() {
                                @Override
                                public void progress(File file, int total, int folders, int files, int errors) {
                                    Timber.i("Delete video record: %s\nTotal=%d, Dirs=%d, Files=%d", file.getAbsolutePath(), total, folders, files);
    
                                    Common.vibrate(50L);
                                    mVideoRecordsAdapter.getItems().remove(position);
                                    mVideoRecordsAdapter.notifyDataSetInvalidated();
                                }
        
                                @Override
                                public void error(IO.Error error) {
        
                                }
        
                                @Override
                                public void warning(IO.Warning warning) {
        
                                }
                            });
                        })).show();
            }
        });
        
        mRecords.setAdapter(mVideoRecordsAdapter);
        
        mServiceToggle.setOnClickListener(this);
        
        // The regex "^(.*?)" matches every file name, and DirectoryFileFilter.DIRECTORY makes the
        // listing recurse into subdirectories.
        List<File> availableRecords = new ArrayList<>(FileUtils.listFiles(Screen.getInstance().getVideoDir(), new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY));
        
        // Sorts ascending by last-modified time, so the oldest comes first. For times 200 and 100,
        // the file at 100 is listed first. Equal times return 0, and Collections.sort is stable,
        // so ties keep their listing order.
        Collections.sort(availableRecords, (f1, f2) -> {
            if (f1.lastModified() == f2.lastModified()) {
                return 0;
            } else {
                return f1.lastModified() < f2.lastModified() ? -1 : 1;
            }
        });
        
        // The button starts from the static flag, which keeps its value from earlier connections
        // within the same process.
        setActionOnServiceButton(StaticVars.VIDEO_RECORD_SERVICE_IS_RUNNING);
        
        // Existing files go in oldest first, and recordings finished later are appended at the end
        // through HM_SET_RECORD.
        for (File f : availableRecords) {
            setRecord(new VideoRecordModel(f.getAbsolutePath()));
        }
    }
    
    /**
     * Appends one row and refreshes the list. It is called once per file at startup and once per
     * stop() callback.
     */
    public void setRecord(VideoRecordModel object) {
        mVideoRecordsAdapter.add(object);
        mVideoRecordsAdapter.notifyDataSetChanged();
    }
    
    /**
     * Running shows the stop text on a red background; stopped shows the start text on a dark blue
     * background.
     */
    public void setActionOnServiceButton(boolean isRunning) {
        mServiceToggle.setText(isRunning ? R.string.main_home_tab_video_record_stop_service_button : R.string.main_home_tab_video_record_start_service_button);
        mServiceToggle.setBackgroundResource(isRunning ? R.drawable.bg_button_red : R.drawable.bg_button_dark_blue);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.service_toggle:
                // The flag is not cleared here. It becomes false when the service reports
                // onDestroy, and that callback also resets the button.
                if (StaticVars.VIDEO_RECORD_SERVICE_IS_RUNNING) {
                    mVideoRecordServiceConnector.unbind(true);
                    ServiceTools.stop(VideoRecordActivity.this, VideoRecordService.class);
                } else startService();
                break;
        }
    }
    
    /**
     * First step of the start chain. If audio permission is already held, the flow skips straight
     * to the overlay check.
     */
    private void startService() {
        if (Common.checkPermission(VideoRecordActivity.this, Manifest.permission.RECORD_AUDIO)) {
            requestOverlayPermissions();
        } else showPermissionDialog(() -> requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_RECORD_AUDIO));
    }
    
    /**
     * Closing the dialog with the negative button finishes the whole activity rather than just
     * dismissing it.
     */
    private void showPermissionDialog(Action action) {
        mDialog = new Dialog(VideoRecordActivity.this);
        mDialog.canceledOnTouchOutside(false)
                .title(getString(R.string.dialog_record_audio_permission_title))
                .message(getString(R.string.dialog_record_audio_permission_message))
                .negative(getString(R.string.exit), dialog -> finish())
                .positive(getString(R.string.grant), dialog -> {
                    dialog.hide();
                    action.action();
                }).show();
    }
    
    /**
     * "Try again" restarts the chain from startService, so every permission is checked again.
     */
    private void showDialogNotGrantedPermission(String permission, Action action) {
        mDialog = new Dialog(VideoRecordActivity.this);
        mDialog.canceledOnTouchOutside(false)
                .title(getString(R.string.dialog_not_granted_permission_title))
                .message(String.format(getString(R.string.dialog_not_granted_permission_message), permission))
                .negative(getString(R.string.exit), dialog -> finish())
                .positive(getString(R.string.try_again), dialog -> {
                    dialog.hide();
                    action.action();
                }).show();
    }
    
    private void requestPermission(String permission, int code) {
        ActivityCompat.requestPermissions(VideoRecordActivity.this, new String[]{ permission }, code);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays can be empty when the request was interrupted, so the code returns
        // before indexing them.
        if (permissions.length == 0) {
            Timber.e("permissions.length == 0 :: requestCode=%d", requestCode);
            return;
        }
        
        // Each request asks for exactly one permission, so only the first result is checked.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showDialogNotGrantedPermission(permissions[0], () -> startService());
        } else {
            // A grant for any other code is passed on to the superclass.
            if (requestCode == REQUEST_PERMISSION_RECORD_AUDIO) {
                requestOverlayPermissions();
            } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Below Marshmallow there is no runtime overlay check, so the flow goes straight to screen
     * capture.
     */
    private void requestOverlayPermissions() {
        if (StaticVars.SDK_IS_MARSHMALLOW_AND_HIGHER) {
            if (!Common.canDrawOverlays(VideoRecordActivity.this)) {
                dialogOverlayPermissions();
            } else requestScreenCapturePermissionAndStartService();
        } else requestScreenCapturePermissionAndStartService();
    }
    
    private void requestScreenCapturePermissionAndStartService() {
        // The capture result is expected back in onActivityResult under
        // REQUEST_PERMISSION_MEDIA_PROJECTION.
        Screen.getInstance().init(VideoRecordActivity.this, REQUEST_PERMISSION_MEDIA_PROJECTION, null);
    }
    
    
    public void dialogOverlayPermissions() {
        mDialog = new gcd.bint.view.Dialog(this);
        mDialog.canceledOnTouchOutside(true)
                .title(getString(R.string.dialog_overlay_permission_title))
                .message(getString(R.string.dialog_overlay_permission_message))
                .negative(getString(R.string.cancel), dialog -> dialog.hide())
                .positive(getString(R.string.grant), dialog -> {
                    dialog.hide();
            
                    // The listener unregisters itself on its first call, whatever op changed. Only
                    // a change to this package's SYSTEM_ALERT_WINDOW op brings the existing
                    // activity to the front and, after 500 ms, continues with the screen-capture
                    // request.
                    Common.grantOverlayPermissions(this, REQUEST_PERMISSION_OVERLAY, mOverlayPermissionsListener = (op, packageName) -> {
                        App.getInstance().APP_OPS_MANAGER.stopWatchingMode(mOverlayPermissionsListener);
                        
                        if (VideoRecordActivity.this.getPackageName().equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                            startActivity(new Intent(VideoRecordActivity.this, VideoRecordActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    
                            handler.sendEmptyMessageDelayed(HM_START_SERVICE, 500);
                        }
                    });
                }).show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The overlay settings result is ignored, because the app-ops listener above carries
            // the flow forward.
            case REQUEST_PERMISSION_OVERLAY:
                break;
            case REQUEST_PERMISSION_MEDIA_PROJECTION: {
                // If capture is cancelled or returns no data, nothing is bound and the button
                // keeps its current state.
                if (resultCode != Activity.RESULT_OK) {
                    Timber.i("resultCode: %d", resultCode);
    
                    return;
                }
    
                if (data == null) {
                    Timber.i("permission == null");
    
                    return;
                }
                
                // The capture Intent becomes objects[0] in connected().
                mVideoRecordServiceConnector.bind(null, data);
                break;
            }
            
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Pending service messages are dropped so they cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        
        // Unlike the toggle path, ServiceTools.stop is not called here.
        mVideoRecordServiceConnector.unbind(false);
        
        if (mLoading != null) {
            mLoading.hide();
            mLoading = null;
        }
        
        if (mDialog != null) {
            mDialog.hide();
            mDialog = null;
        }
        
        // The listener exists only if the overlay dialog's grant button was pressed, and it may
        // already have unregistered itself.
        if (mOverlayPermissionsListener != null) {
            App.getInstance().APP_OPS_MANAGER.stopWatchingMode(mOverlayPermissionsListener);
        }
        
        super.onDestroy();
    }
}
