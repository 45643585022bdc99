/*
 * Tests the video-record screen in landscape. Tapping the service toggle starts a chain: the
 * audio-permission dialog, the runtime permission, the overlay dialog and its settings screen,
 * then the screen-capture prompt. The helpers answer each step in that order. Once the chain
 * completes, the service runs in the foreground and puts a VideoRecordButton on the window
 * manager, and tapping that button starts or stops a recording. lastRequest ties successive
 * permission answers together, so each answer must meet a freshly asked prompt. Other tests build
 * minimal MP4 headers for the recordings list and check that the StopWatch ticks without the stack
 * growing.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import gcd.bint.activity.VideoRecordActivity;
import gcd.bint.model.DateFormat;
import gcd.bint.model.VideoRecordModel;
import gcd.bint.service.VideoRecordService;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.util.Screen;
import gcd.bint.util.StopWatch;
import gcd.bint.view.Dialog;
import gcd.bint.view.overlay.VideoRecordButton;

/** V1 screen video recording through the service's overlay button, V2 the recorded-videos list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // the overlay button is only shown in landscape
public class VideoRecordTest {

    @Rule
    public final Host host = new Host();

    private final Application app = RuntimeEnvironment.getApplication();

    private VideoRecordActivity open() {
        return host.start(VideoRecordActivity.class, new Intent());
    }

    /**
     * Searches the content view's children from last to first, so the newest dialog is found.
     * Gives null when no dialog is open.
     */
    private static Dialog dialog(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof Dialog) return (Dialog) content.getChildAt(i);
        }
        return null;
    }

    /** Lets the main looper's clock run (animations, delayed messages). */
    private void idle(long millis) {
        // Advances the paused main looper's clock by the given time, running every message that
        // falls due, then lets the host step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.step();
    }

    /** Taps a button of the newest dialog, whose title is given, once it has opened. */
    private void answer(Activity activity, int title, int button) {
        Dialog dialog = dialog(activity);
        assertEquals(activity.getString(title), Host.text(dialog, R.id.title));
        View block = dialog.findViewById(R.id.block);
        // Polls in 200 ms steps, for up to 10000 ms, until the dialog's block is shown at full
        // opacity, so the click comes only after the dialog has finished opening.
        assertTrue(host.until(() -> {
            idle(200);
            return block.isShown() && block.getAlpha() == 1;
        }, 10000));
        dialog.findViewById(button).performClick();
        // A further 200 ms lets the click's effects run, such as closing this dialog and opening
        // the next step.
        idle(200);
    }

    /**
     * The prompt answered last. It is compared by reference, so an answer fails if the app did not
     * ask again.
     */
    private ShadowActivity.PermissionsRequest lastRequest;

    /** The system's permission prompt, asked anew. */
    private void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request != null && request != lastRequest);
        lastRequest = request;
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // A denial leaves the shadow's permission state as it was and only reports DENIED.
        // Revoking needs denyPermissions, as the refusals test does.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        // No system prompt exists under Robolectric, so the result is handed straight to the
        // activity with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.step();
    }

    /** The overlay settings screen: the user allows drawing over other apps. */
    private void allowOverlay() {
        // Sets both the Settings shadow and the app-op mode, so either way of asking whether
        // overlays are allowed answers yes. The 500 ms idle then runs what the app posts
        // meanwhile.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        idle(500);
    }

    /** The system's screen-capture prompt. */
    private void answerCapture(Activity activity, int result) {
        // The capture intent is built again so it matches, by filterEquals, the one the activity
        // started for a result. receiveResult then delivers the result with that request's code.
        Intent prompt = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        shadowOf(activity).receiveResult(prompt, result, new Intent());
        host.step();
    }

    private boolean started(String action) {
        return host.started.stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** The service's overlay buttons on the screen. */
    private static List<View> buttons() {
        // getViews lists the views added to this window manager. Only the service's
        // VideoRecordButtons are kept.
        return ((ShadowWindowManagerImpl) Shadow.extract(App.getInstance().WINDOW_MANAGER)).getViews().stream()
                .filter(VideoRecordButton.class::isInstance).collect(Collectors.toList());
    }

    /** A finger's tap on the view, through its window. */
    private static void tap(View view) {
        // Sends DOWN then UP at the view's centre through its root view, so touch handling runs as
        // for a real finger, not just performClick. Example: a view at (100, 40), 80×60 in size,
        // is tapped at (140, 70).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void toggleStartsTheServiceWhoseButtonRecordsAVideoRow() {
        VideoRecordActivity activity = open();
        View toggle = activity.findViewById(R.id.service_toggle);
        ListView records = activity.findViewById(R.id.records);

        tap(toggle);
        host.step();
        // First the record-audio dialog, then the runtime permission granted, then the overlay
        // dialog, whose positive button opens the overlay settings.
        answer(activity, R.string.dialog_record_audio_permission_title, R.id.positive);
        answerPermission(activity, true);
        answer(activity, R.string.dialog_overlay_permission_title, R.id.positive);
        assertTrue(started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        allowOverlay();
        answerCapture(activity, Activity.RESULT_OK);

        // A foreground notification shows the capture consent started the service in the
        // foreground.
        assertNotNull(shadowOf(host.service(VideoRecordService.class)).getLastForegroundNotification());
        assertEquals(activity.getString(R.string.main_home_tab_video_record_stop_service_button), ((TextView) toggle).getText());
        assertEquals(1, buttons().size());
        View button = buttons().get(0);

        tap(button);
        assertTrue(Screen.getInstance().isRecording());
        // Waits up to 10000 ms for the button's stopwatch to read two seconds of recording.
        assertTrue(host.until(() -> "00:00:02".equals(Host.text(button, R.id.stopwatch)), 10000));
        tap(button);
        assertFalse(Screen.getInstance().isRecording());
        host.step();
        assertEquals(View.GONE, button.findViewById(R.id.stopwatch).getVisibility());
        // Stopping leaves exactly one file in the video directory, and the list's only row is
        // named by that file's modification time.
        File[] videos = Screen.getInstance().getVideoDir().listFiles();
        assertEquals(1, videos.length);
        assertEquals(1, records.getAdapter().getCount());
        assertEquals(Common.date(videos[0].lastModified(), DateFormat.DD_MM_YYYY_HH_MM_SS), Host.text(records.getChildAt(0), R.id.name));

        tap(toggle);
        host.step();
        assertEquals(activity.getString(R.string.main_home_tab_video_record_start_service_button), ((TextView) toggle).getText());
        assertTrue(buttons().isEmpty());
        // the stop is meant for the video service, not the socket service
        assertFalse(DB.main().getBoolean(DB.SOCKET_SERVICE_STOP_SELF, false));
    }

    @Test
    public void refusalsEndThePermissionChain() {
        VideoRecordActivity activity = open();
        View toggle = activity.findViewById(R.id.service_toggle);

        tap(toggle);
        host.step();
        answer(activity, R.string.dialog_record_audio_permission_title, R.id.positive);
        answerPermission(activity, false);
        // Denial brings the not-granted dialog. Its positive button asks for the permission again,
        // with a new dialog and a new prompt.
        answer(activity, R.string.dialog_not_granted_permission_title, R.id.positive); // try again
        answer(activity, R.string.dialog_record_audio_permission_title, R.id.positive);
        answerPermission(activity, true);
        // Declining the overlay dialog ends the chain without opening the overlay settings.
        answer(activity, R.string.dialog_overlay_permission_title, R.id.negative);
        assertFalse(started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertNull("each answered dialog closed", dialog(activity));

        // Overlays are now allowed and audio was granted above, so the next tap goes straight to
        // the capture prompt.
        ShadowSettings.setCanDrawOverlays(true);
        tap(toggle);
        host.step();
        // A cancelled capture leaves no foreground notification and no button, and the toggle
        // still offers to start.
        answerCapture(activity, Activity.RESULT_CANCELED);
        assertNull(shadowOf(host.service(VideoRecordService.class)).getLastForegroundNotification());
        assertTrue(buttons().isEmpty());
        assertEquals(activity.getString(R.string.main_home_tab_video_record_start_service_button), ((TextView) toggle).getText());

        // With audio denied again the chain restarts, and the dialog's negative button finishes
        // the activity.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(toggle);
        host.step();
        answer(activity, R.string.dialog_record_audio_permission_title, R.id.negative); // exit
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds one MP4 box: a big-endian 4-byte size (8 header bytes plus the parts), the
     * 4-character type, then the parts. Example: box("free") alone is 8 bytes with size 8.
     * writeBytes writes one byte per character.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(8 + Arrays.stream(parts).mapToInt(p -> p.length).sum());
        data.writeBytes(type);
        for (byte[] part : parts) data.write(part);
        return out.toByteArray();
    }

    /**
     * Packs each value as 4 big-endian bytes.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    /** An MP4 file's header boxes: the movie's duration (ms) and one H.264 video track of that size. */
    private static File mp4(String name, int width, int height, int duration, long modified) throws IOException {
        File file = new File(Screen.getInstance().getVideoDir(), name);
        // mvhd: version and flags, creation and modification times, timescale 1000, duration, then
        // 80 zero bytes, filling the 100-byte version-0 body. With timescale 1000 the duration is
        // in milliseconds.
        Files.write(file.toPath(), box("moov", box("mvhd", ints(0, 0, 0, 1000, duration), new byte[80]),
                box("trak", box("mdia", box("hdlr", ints(0, 0), "vide".getBytes(), new byte[13]),
                        box("minf", box("stbl", box("stsd", ints(0, 1), box("avc1", new byte[24], ints(width << 16 | height), new byte[50]))))))));
        // Modification times set 1600000000000 ms older than 1700000000000 ms, which gives the
        // list its order.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void listShowsVideosNewestFirstSharesAndDeletes() throws Exception {
        File older = mp4("a.mp4", 1280, 720, 3000, 1600000000000L);
        File newer = mp4("b.mp4", 640, 360, 1500, 1700000000000L);
        VideoRecordActivity activity = open();
        ListView records = activity.findViewById(R.id.records);
        host.step();

        // The newer file, b.mp4, must come first.
        assertEquals(2, records.getChildCount());
        assertEquals(Common.date(newer.lastModified(), DateFormat.DD_MM_YYYY_HH_MM_SS), Host.text(records.getChildAt(0), R.id.name));
        // Shows width x height, the duration as written, and the size in kB. These files are only
        // a few hundred bytes long, so they show 0kb.
        assertEquals("640x360 - 1500 - 0kb", Host.text(records.getChildAt(0), R.id.info));
        assertEquals("1280x720 - 3000 - 0kb", Host.text(records.getChildAt(1), R.id.info));

        records.getChildAt(0).performClick();
        host.step();
        // The last started intent carries the actual send intent in EXTRA_INTENT.
        Intent share = host.started.get(host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses authority gcd.bint and the path "videos/" plus the file's path
        // relative to the external files directory.
        assertEquals("content://gcd.bint/videos/" + app.getExternalFilesDir(null).toPath().relativize(newer.toPath()), uri.toString());

        // Deletes the second row, the older file. After confirming, that file is gone from disk
        // and from the adapter.
        records.getChildAt(1).findViewById(R.id.delete).performClick();
        host.step();
        answer(activity, R.string.dialog_delete_video_record_title, R.id.positive);
        assertFalse(older.exists());
        assertEquals(1, records.getAdapter().getCount());
        assertEquals(newer.getPath(), ((VideoRecordModel) records.getAdapter().getItem(0)).getFilePath());
    }

    @Test
    public void stopwatchTicksInConstantStack() throws Exception {
        int[] depths = new int[2];
        // StopWatch is used here as a thread (join, getStackTrace). The override records the stack
        // depth at the first and the thousandth tick, then cancels.
        StopWatch watch = new StopWatch(1) {
            private int ticks;

            @Override
            public void onTick(long millis, long sec, long min, long hour) {
                if (++ticks == 1) depths[0] = getStackTrace().length;
                if (ticks == 1000) {
                    depths[1] = getStackTrace().length;
                    cancel();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        // If 1000 ticks do not arrive within 60000 ms, join returns with depths[1] still 0 and the
        // check fails. Equal depths show ticks are not delivered through ever deeper calls.
        watch.join(60000);
        assertEquals(depths[0], depths[1]);
    }
}
