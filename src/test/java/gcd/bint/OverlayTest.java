/*
 * Tests the battle overlay under Robolectric: XVMActivity opened from the dashboard tile, its
 * service toggle, the overlay permission dialog and the capture request, then the floating windows
 * BINTService adds. running() chains toggling on, allowing overlays and answering the capture
 * request, so the service adds its stats button; scan() then writes a LoadingScreen frame and
 * long-presses that button, so the service reads the roster into the ally and enemy PlayerLists.
 * Premium is granted per test through Host.test and taken back in a finally. Chat tests connect a
 * second socket.io client as the other player and record what it receives; every such socket is
 * closed after each test. Overlay windows are found through ShadowWindowManagerImpl, and rows by
 * walking a PlayerList's first child's first child.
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
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ShopActivity;
import gcd.bint.activity.XVMActivity;
import gcd.bint.model.PlayerModel;
import gcd.bint.service.BINTService;
import gcd.bint.service.SocketService;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.audio.VoiceRecorder;
import gcd.bint.util.io.GZip;
import gcd.bint.view.Loading;
import gcd.bint.view.Overlay;
import gcd.bint.view.overlay.PlayerList;
import gcd.bint.view.overlay.PlayerListRow;

/** O1–O5 battle overlay: from the dashboard's tile, the service's overlay windows, a loading-screen frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class OverlayTest {

    /**
     * Supplies the dashboard, the record of started intents, the top activity and the polling
     * waits used throughout.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Used for the package name, system services and string resources in the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every client other() connects is kept here, so closeSockets can close it after the test.
     */
    private final List<Socket> sockets = new ArrayList<>();

    @After
    public void closeSockets() {
        // Closes the other player's connections after each test, so they do not outlive it.
        sockets.forEach(Socket::close);
    }

    private XVMActivity open(String session) {
        // The tile must open XVMActivity; the cast fails otherwise.
        return (XVMActivity) host.tile(session, R.id.blitz_overlay);
    }

    /** The last activity intent the app started, its own or another app's. */
    private Intent last() {
        // Callers must have started at least one activity first, or get(-1) throws.
        return host.started.get(host.started.size() - 1);
    }

    /**
     * Needs an intent with an explicit component: one without would make getComponent() null.
     */
    private boolean outside(Intent intent) {
        return !intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private void idle(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due, for work the app
        // posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Turns the toggle on and waits for the tanks and maps, then for the overlay dialog or the capture request. */
    private void toggleOn(XVMActivity xvm) {
        SwitchCompat toggle = xvm.findViewById(R.id.service_toggle);
        // Setting false first makes the next call a real change, so the listener fires even if the
        // toggle was already on.
        toggle.setChecked(false);
        // The count before the change lets the wait tell a newly started outside intent from
        // earlier ones.
        int before = host.started.size();
        toggle.setChecked(true);
        // Either the capture request (an intent to another package) or the permission dialog's
        // title proves the toggle's work finished.
        assertTrue(host.until(() -> host.started.size() > before && outside(last()) || shows(xvm, R.string.dialog_overlay_permission_title), 10000));
    }

    private boolean shows(Activity activity, int text) {
        // Looks for the string among all texts of the activity's window, which includes a dialog
        // shown in its content.
        return Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(text));
    }

    /** The service started from the toggle, the overlay allowed and the capture granted. */
    private BINTService running(XVMActivity xvm) {
        // Allowing overlays first makes toggleOn end at the capture request instead of the dialog.
        ShadowSettings.setCanDrawOverlays(true);
        toggleOn(xvm);
        // Answers the capture request with RESULT_OK and an arbitrary data intent; the service
        // only starts its overlay after this.
        shadowOf(xvm).receiveResult(last(), Activity.RESULT_OK, new Intent("capture"));
        BINTService service = host.service(BINTService.class);
        // Waits for both the stats button and the static running flag, since tests use the button
        // right away and the flag is set separately.
        assertTrue(host.until(() -> service.getPlayerStatsButton() != null && StaticVars.BINT_SERVICE_IS_RUNNING, 10000));
        return service;
    }

    private static void touch(View view, int action, long down) {
        // The event is at (0, 0) of the view; down is the gesture's start time and the event time
        // is now.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** Presses a button for millis and lets it go where it was. */
    private void press(View view, long millis) {
        // Down and up share one down time so they form one gesture, and the clock moves by millis
        // between them: scan holds 400 ms for a long press, the tap tests 100 ms.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down);
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        touch(view, MotionEvent.ACTION_UP, down);
        host.step();
    }

    /** Writes the loading screen, long-presses the service button and waits for the rows. */
    private void scan(BINTService service, LoadingScreen screen, int rows) throws Exception {
        // The loading-screen frame must be written before the long press, because the press is
        // what makes the service read it.
        screen.write(app);
        press(service.getPlayerStatsButton(), 400);
        // The expected count covers both lists together, e.g. the nine-player roster splits into
        // five allies and four enemies.
        assertTrue(host.until(() -> rows(service.getPlayerListAllies()).size() + rows(service.getPlayerListEnemies()).size() == rows, 10000));
    }

    private static List<PlayerListRow> rows(PlayerList list) {
        List<PlayerListRow> rows = new ArrayList<>();
        // Rows sit in the container that is the first child of the list's first child; the size
        // bar scales that same container.
        ViewGroup box = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) rows.add((PlayerListRow) box.getChildAt(i));
        return rows;
    }

    private static PlayerListRow row(BINTService service, String nickname) {
        // Searches allies, then enemies, and gives null when no row has that nickname, so a
        // missing player ends in a NullPointerException in the caller.
        for (PlayerList list : new PlayerList[]{service.getPlayerListAllies(), service.getPlayerListEnemies()}) {
            for (PlayerListRow row : rows(list)) if (row.getPlayer().getNickName().equals(nickname)) return row;
        }
        return null;
    }

    /** The overlay windows of that class. */
    private static <T extends View> List<T> windows(Class<T> type) {
        // Reads every view the shadow window manager holds and keeps those of the given class, in
        // the order the manager lists them.
        List<T> views = new ArrayList<>();
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (type.isInstance(view)) views.add(type.cast(view));
        }
        return views;
    }

    @Test
    public void overlayPermissionRefusedThenGranted() {
        XVMActivity xvm = open("ru-developer-session");
        // Overlays are not yet allowed, so the toggle ends at the permission dialog.
        toggleOn(xvm);
        xvm.findViewById(R.id.negative).performClick();
        host.step();
        // Refusing starts nothing outside the app: the last started intent is still one of the
        // app's own.
        assertFalse(outside(last()));

        toggleOn(xvm);
        xvm.findViewById(R.id.positive).performClick();
        host.step();
        // Accepting opens the system's manage-overlay settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, last().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are granted both through Settings and through the AppOps mode, as both are
        // checks the platform offers for this permission.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        host.step();
        // The step brings the app back with XVMActivity on top, as after returning from settings.
        assertEquals(xvm, host.top());
        // Half a second of looper time lets delayed work run; then the capture request, with a
        // component of another package, must be the last started intent.
        idle(500);
        host.step();
        assertNotNull(last().getComponent());
        assertTrue(outside(last()));
    }

    @Test
    public void captureRefusedThenGrantedRunsTheServiceUntilToggledOff() throws Exception {
        XVMActivity xvm = open("ru-developer-session");
        ShadowSettings.setCanDrawOverlays(true);
        toggleOn(xvm);
        // The toggle must have fetched tanks and maps and stored the "data" object of each gzipped
        // in DB, compared here as JSON text.
        try (Response tanks = Host.call("/tanks/tanks.json", null); Response maps = Host.call("/maps/maps.json", null)) {
            assertEquals(new JSONObject(tanks.body().string()).getJSONObject("data").toString(), GZip.decompress(DB.main().decodeBytes("tanks_data")));
            assertEquals(new JSONObject(maps.body().string()).getJSONObject("data").toString(), GZip.decompress(DB.main().decodeBytes("maps_data")));
        }
        // Refusing capture must leave the service without its stats button.
        shadowOf(xvm).receiveResult(last(), Activity.RESULT_CANCELED, null);
        host.step();
        assertNull(host.service(BINTService.class).getPlayerStatsButton());

        BINTService service = running(xvm);
        // With capture granted, the service runs in the foreground with notification id 1 and its
        // button attached to a window.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(service.getPlayerStatsButton().isAttachedToWindow());
        ((SwitchCompat) xvm.findViewById(R.id.service_toggle)).setChecked(false);
        // Turning the toggle off must stop BINTService, seen as the next stopped service.
        host.step();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BINTService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void premiumNoticeAndTheOverlayModPage() throws Exception {
        XVMActivity xvm = open("ru-developer-session");
        // A developer without premium sees the premium notice, and its button leads to the shop.
        assertEquals(View.VISIBLE, xvm.findViewById(R.id.premium_required).getVisibility());
        xvm.findViewById(R.id.buy_premium).performClick();
        host.step();
        assertTrue(host.top() instanceof ShopActivity);

        host.top().finish();
        // The open_mod button opens ModActivity for mod 1, with a non-empty sections map fetched
        // for it.
        xvm.findViewById(R.id.open_mod).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        Intent intent = host.top().getIntent();
        assertEquals(1, new JSONObject(intent.getStringExtra("data")).getLong("id"));
        assertTrue(((HashMap<?, ?>) intent.getSerializableExtra("sections")).size() > 0);
    }

    private static boolean loading(Activity activity) {
        // A request's progress shows as a Loading view added to the content frame; none left means
        // the loading has ended.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof Loading) return true;
        return false;
    }

    @Test
    public void failedRequestsEndTheirLoadingAndTheModSectionsAreFetchedAgain() throws Exception {
        // The first click fails offline; the second, online, must fetch the sections again rather
        // than reuse the failed result.
        XVMActivity xvm = open("ru-developer-session");
        // each request goes to a port nothing listens on, as when the network is down
        StandInServer.offline(() -> xvm.findViewById(R.id.open_mod).performClick());
        assertTrue(host.until(() -> !loading(xvm), 10000));
        xvm.findViewById(R.id.open_mod).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        assertTrue(((HashMap<?, ?>) host.top().getIntent().getSerializableExtra("sections")).size() > 0);

        StandInServer.offline(() -> {
            // Started offline, turning the toggle on must end the loading and turn the toggle back
            // off when its requests fail.
            XVMActivity offline = host.start(XVMActivity.class, new Intent());
            ((SwitchCompat) offline.findViewById(R.id.service_toggle)).setChecked(true);
            assertTrue(host.until(() -> !loading(offline) && !((SwitchCompat) offline.findViewById(R.id.service_toggle)).isChecked(), 10000));
        });
    }

    @Test
    public void leavingWhileTheModSectionsLoadEndsTheRequest() throws Exception {
        // Any exception thrown on any thread is collected here instead of crashing, and the
        // previous handler is put back in the finally.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            ActivityController<XVMActivity> left = Robolectric.buildActivity(XVMActivity.class).setup();
            // a port that takes the request and never answers, so it is still pending when the screen goes
            try (ServerSocket down = new ServerSocket(0)) {
                // ServerSocket(0) binds a free port that never answers; the click's request goes
                // there, and the screen is then torn down while it waits.
                StandInServer.via(down.getLocalPort(), () -> left.get().findViewById(R.id.open_mod).performClick());
                left.pause().stop().destroy();
            }
            // False means no uncaught exception arrived within two seconds of the screen's
            // destruction.
            assertFalse(host.until(() -> !uncaught.isEmpty(), 2000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void sizeBarShowsDemoListsAndSavesTheSize() {
        XVMActivity xvm = open("ru-developer-session");
        TextView value = xvm.findViewById(R.id.player_list_size_progress_value);
        // The size shown before any change is 100, the default.
        assertEquals("100", value.getText().toString());

        BINTService service = running(xvm);
        SeekBar bar = xvm.findViewById(R.id.player_list_size);
        long down = SystemClock.uptimeMillis();
        // Down at the middle and moves to a third of the width; while the bar is dragged the
        // service shows demo lists, seven rows in the allies list.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 3f, bar.getHeight() / 2f, 0));
        host.step();
        assertEquals(7, rows(service.getPlayerListAllies()).size());
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, bar.getHeight() / 2f, 0));
        host.step();
        // the lists follow the bar as it moves
        for (PlayerList list : new PlayerList[]{service.getPlayerListAllies(), service.getPlayerListEnemies()}) {
            // Each list's row container scales to progress / 100, e.g. 0.25 for a progress of 25,
            // within 0.01.
            assertEquals(bar.getProgress() / 100f, ((ViewGroup) list.getChildAt(0)).getChildAt(0).getScaleX(), 0.01f);
        }
        assertEquals(View.VISIBLE, service.getPlayerListEnemies().getVisibility());
        // Releasing the bar and letting a second pass saves the size under player_list_size, shows
        // it in the label and hides the demo lists.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, bar.getWidth() / 4f, bar.getHeight() / 2f, 0));
        idle(1000);
        host.step();
        assertEquals(String.valueOf(bar.getProgress()), value.getText().toString());
        assertEquals(bar.getProgress(), DB.main().getInt("player_list_size", 0));
        assertEquals(View.GONE, service.getPlayerListAllies().getVisibility());
    }

    @Test
    public void scanFillsTheListsAndAsksForPremium() throws Exception {
        // A developer session without premium, so the scan ends with the premium notice.
        BINTService service = running(open("ru-developer-session"));
        // The roster frame holds nine players, listed by the ally order checked next.
        scan(service, LoadingScreen.roster(), 9);
        assertEquals(List.of("Player_RU", "ModMaker_RU", "Ghost_Gunner", "Hill_Camper", "Rush_B"),
                rows(service.getPlayerListAllies()).stream().map(r -> r.getPlayer().getNickName()).collect(Collectors.toList()));
        // the default size 100 keeps the lists at their own size once their largest size is measured
        // (the measure leaves them a little under it)
        for (PlayerList list : new PlayerList[]{service.getPlayerListAllies(), service.getPlayerListEnemies()}) {
            // Waits for the measure to change the scale from 1, then expects a value within 0.02
            // of 1 at size 100.
            View box = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
            assertTrue(host.until(() -> box.getScaleX() != 1f, 10000));
            assertEquals(1f, box.getScaleX(), 0.02f);
        }
        // the rows come in while the scan still runs: the lists are shown when it ends
        assertTrue(host.until(() -> Host.texts(row(service, "Night_Owl")).contains("121"), 10000));
        // Without premium, the notice window is attached once the scan ends.
        assertTrue(host.until(() -> service.getNoPremium().isAttachedToWindow(), 10000));
        // the game's account search found the stand-in's users only
        assertEquals(PlayerModel.Status.USER_NOT_FOUND, row(service, "Ghost_Gunner").getPlayer().getEnumStatus());
        // A player found by the game's account search but not an app user gets NO_BINT_USER; one
        // not found gets USER_NOT_FOUND.
        assertEquals(PlayerModel.Status.NO_BINT_USER, row(service, "Banned_RU").getPlayer().getEnumStatus());
    }

    /** Gives the session's user premium for the body, then takes it back. */
    private static void premium(String session, Body body) throws Exception {
        // Premium lasts until a day (86400000 ms) from now; the finally resets it to "0" even if
        // the body fails, so later tests start without it.
        Host.test("premium", "session", session, "premium", String.valueOf(System.currentTimeMillis() + 86400000L));
        try {
            body.run();
        } finally {
            Host.test("premium", "session", session, "premium", "0");
        }
    }

    /**
     * Lets the premium bodies throw checked exceptions, which Runnable would not.
     */
    private interface Body {
        void run() throws Exception;
    }

    /** The other player of the battle: a plain socket.io client of the stand-in's ru mod maker, recording what it gets. */
    private Socket other(List<String> events, String... names) {
        IO.Options options = new IO.Options();
        // forceNew gives this client its own manager, so it shares no connection with the app's
        // socket.
        options.forceNew = true;
        // Connects as the ru mod maker's session, so the app sees ModMaker_RU as the other player.
        options.extraHeaders = Map.of("Session-Id", List.of("ru-modmaker-session"));
        OkHttpClient client = new OkHttpClient();
        // One OkHttpClient serves both polling and the websocket.
        options.callFactory = client;
        options.webSocketFactory = client;
        Socket socket = IO.socket(URI.create(StandInServer.start() + "/wotb/ru"), options);
        // Records "name payload": voice events by their byte length, all others decoded as text,
        // so every recorded event must carry a byte[] as its first argument.
        for (String name : names) socket.on(name, args -> events.add(name + " " + (args[0] instanceof byte[] && name.startsWith("voice")
                ? ((byte[]) args[0]).length : new String((byte[]) args[0]))));
        sockets.add(socket.connect());
        return socket;
    }

    /** The roster scanned from the session's dashboard, with the stats of its two app users on their rows. */
    private BINTService scanned(String session) throws Exception {
        // With premium, the two app users in the roster get their winrates on their rows, 58% and
        // 51%.
        BINTService service = running(open(session));
        scan(service, LoadingScreen.roster(), 9);
        assertTrue(host.until(() -> Host.texts(row(service, "Player_RU")).contains("58%") && Host.texts(row(service, "ModMaker_RU")).contains("51%"), 10000));
        return service;
    }

    @Test
    public void premiumUserGetsStatsOnTheRows() throws Exception {
        // A real sign-in session, so premium can be granted to its user.
        String session = Host.signIn("ru");
        premium(session, () -> {
            BINTService service = scanned(session);
            // With premium the notice on XVMActivity is gone, and the premium window is never
            // attached after the scan.
            assertEquals(View.GONE, host.last(XVMActivity.class).findViewById(R.id.premium_required).getVisibility());
            assertEquals(PlayerModel.Status.USER_NOT_FOUND, row(service, "Ghost_Gunner").getPlayer().getEnumStatus());
            assertFalse(service.getNoPremium().isAttachedToWindow());
        });
    }

    @Test
    public void tapTogglesTheListsAndARowCopiesItsSummary() throws Exception {
        String session = Host.signIn("ru");
        premium(session, () -> {
            BINTService service = scanned(session);
            // A 100 ms press is a tap: the first hides both lists after the 500 ms idle, the
            // second shows them again.
            press(service.getPlayerStatsButton(), 100);
            idle(500);
            assertEquals(View.GONE, service.getPlayerListAllies().getVisibility());
            assertEquals(View.GONE, service.getPlayerListEnemies().getVisibility());
            press(service.getPlayerStatsButton(), 100);
            assertEquals(View.VISIBLE, service.getPlayerListEnemies().getVisibility());

            row(service, "Player_RU").findViewById(R.id.row).performClick();
            // Summary format: tank name, winrate, then the short average-damage label in lower
            // case and the damage, e.g. "T-34: 58%, " plus label plus "-1820".
            String summary = "T-34: 58%, " + app.getString(R.string.rating_average_damage_short).toLowerCase() + "-1820";
            assertEquals(summary, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
            // The copy is confirmed by a toast showing the copied summary.
            assertEquals(app.getString(R.string.copy_to_clipboard, summary), ShadowToast.getTextOfLatestToast());
            // a player without a tank: the summary starts at the winrate
            PlayerListRow tankless = row(service, "Ghost_Gunner");
            // Rebinding the row with a model that has no tank makes the next click copy a summary
            // without the tank part.
            tankless.bind(new PlayerModel(3, "Ghost_Gunner", 0, "", "0", "0", "0", "0", "0", "0", "0", "0", null));
            tankless.findViewById(R.id.row).performClick();
            assertEquals("0%, " + app.getString(R.string.rating_average_damage_short).toLowerCase() + "-0",
                    ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        });
    }

    @Test
    public void socketStatsPingAndBattleTextChatBetweenTwoPlayers() throws Exception {
        String session = Host.signIn("ru");
        List<String> events = new CopyOnWriteArrayList<>();
        // Text chat must be enabled before the service starts for its chat windows to be added.
        DB.main().encode("enable_chat_text", true);
        Socket other = other(events, "chat_battle_text");
        premium(session, () -> {
            XVMActivity xvm = open(session);
            List<String> pings = new CopyOnWriteArrayList<>();
            // Registered before the service runs so the first ping is caught; its payload is a
            // millisecond timestamp, checked to be within a minute of now.
            SocketService.Control.instance().on("get_ping", new SocketService.EmitterListener() {
                @Override
                public void call(byte[] data) {
                    pings.add(new String(data));
                }
            });
            BINTService service = running(xvm);
            assertTrue(host.until(() -> !pings.isEmpty(), 10000));
            assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(pings.get(0))) < 60000);

            scan(service, LoadingScreen.roster(), 9);
            assertTrue(host.until(() -> Host.texts(row(service, "ModMaker_RU")).contains("51%"), 10000));
            // The first chat list window; its adapter observer keeps a copy of the rows at every
            // change, so short-lived states can still be asserted.
            Overlay.Chat.Text.List list = windows(Overlay.Chat.Text.List.class).get(0);
            ListView messages = list.findViewById(R.id.listview);
            List<List<String>> shown = new CopyOnWriteArrayList<>();
            messages.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    shown.add(chat(messages));
                }
            });
            // The other player's message to the platoon room must appear as "ModMaker_RU: Cover
            // me".
            other.emit("chat_battle_text", "{\"room\":\"ru-platoon\",\"chat_message\":\"Cover me\"}".getBytes());
            assertTrue(host.until(() -> shown.contains(List.of("ModMaker_RU: Cover me")), 10000));

            // A short press of the chat button opens the input window, whose field is used next.
            press(windows(Overlay.Chat.Text.Button.class).get(0), 100);
            EditText input = windows(Overlay.Chat.Text.Input.class).get(0).findViewById(R.id.edittext);
            // typing on a hardware keyboard keeps the input
            input.requestFocus();
            // Key down and up go through the pre-IME path, as a hardware keyboard's would.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) input.dispatchKeyEventPreIme(new KeyEvent(action, KeyEvent.KEYCODE_A));
            assertTrue(input.hasFocus());
            input.setText("On my way");
            // IME_ACTION_DONE sends the text; the other player receives it with Player_RU's
            // nickname.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertTrue(host.until(() -> events.stream().anyMatch(e -> e.contains("\"nickname\":\"Player_RU\"") && e.contains("On my way")), 10000));
            // newest first
            assertTrue(host.until(() -> shown.stream().anyMatch(rows -> !rows.isEmpty() && rows.get(0).equals("Player_RU [BINT]: On my way")), 10000));
            // another editor action, with no key event, is left to the field
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        });
    }

    /** The battle chat's rows as the list shows them: nickname, [clan tag] when there is one, message. */
    private static List<String> chat(ListView messages) {
        // getView with no recycled view builds a fresh row for each item, so a row's texts come
        // only from that item.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            View row = messages.getAdapter().getView(i, null, messages);
            TextView clan = row.findViewById(R.id.clan_tag);
            // The clan tag is added only when its view is visible, e.g. "Player_RU [BINT]: On my
            // way".
            rows.add(((TextView) row.findViewById(R.id.nickname)).getText() + (clan.getVisibility() == View.VISIBLE ? " " + clan.getText() : "")
                    + ": " + ((TextView) row.findViewById(R.id.message)).getText());
        }
        return rows;
    }

    @Test
    public void pushToTalkVoiceBetweenTwoPlayers() throws Exception {
        String session = Host.signIn("ru");
        List<String> events = new CopyOnWriteArrayList<>();
        // Voice chat is enabled and the microphone allowed before the service starts.
        DB.main().encode("enable_chat_voice", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // a microphone's read blocks for real time: SystemClock.sleep would move the looper's clock
                // and let the recorder flood the socket
                try {
                    // Every read returns size, as if the buffer had been filled.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Every buffer the app plays is collected, to check the other player's voice comes out.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        // The other player listens for the events suffixed -10000001, the forms in which the app's
        // talk reaches it.
        Socket other = other(events, "chat_voice-10000001", "voice_data_transfer-10000001");
        premium(session, () -> {
            BINTService service = scanned(session);

            View button = windows(Overlay.Chat.Voice.Button.class).get(0);
            long down = SystemClock.uptimeMillis();
            // Held for 500 ms the press starts a talk and sends voice data; the release must then
            // send a stop, and the first event is the start.
            touch(button, MotionEvent.ACTION_DOWN, down);
            idle(500);
            assertTrue(host.until(() -> events.stream().anyMatch(e -> e.startsWith("voice_data_transfer-10000001 ")), 10000));
            touch(button, MotionEvent.ACTION_UP, down);
            assertTrue(host.until(() -> events.stream().anyMatch(e -> e.contains("\"action\":\"stop\"")), 10000));
            assertTrue(events.get(0).contains("\"action\":\"start\""));
            // a press of 200 to 300 ms starts and stops the talk too, and the microphone stays off
            events.clear();
            down = SystemClock.uptimeMillis();
            // Held for 250 ms, the press must still give exactly two chat_voice events, a start
            // and a stop.
            touch(button, MotionEvent.ACTION_DOWN, down);
            idle(250);
            touch(button, MotionEvent.ACTION_UP, down);
            idle(1000);
            // (a voice chunk of the first talk may still arrive: only the talk's events are compared)
            assertTrue(host.until(() -> events.stream().filter(e -> e.startsWith("chat_voice")).count() == 2
                    && events.stream().anyMatch(e -> e.startsWith("chat_voice") && e.contains("\"action\":\"stop\"")), 10000));
            assertFalse(VoiceRecorder.isRecording);
            // a long press the system cancels ends its talk
            events.clear();
            // ACTION_CANCEL after a hold must end the talk as a release would.
            down = SystemClock.uptimeMillis();
            touch(button, MotionEvent.ACTION_DOWN, down);
            idle(250);
            touch(button, MotionEvent.ACTION_CANCEL, down);
            assertTrue(host.until(() -> events.stream().anyMatch(e -> e.startsWith("chat_voice") && e.contains("\"action\":\"stop\"")), 10000));
            // a drag starts no talk; a swipe up talks to the whole battle until the release
            events.clear();
            // A sideways move of a full button width is a drag, not a talk; the next press moves
            // up by twice the button height before release.
            down = SystemClock.uptimeMillis();
            touch(button, MotionEvent.ACTION_DOWN, down);
            button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, button.getWidth(), 0, 0));
            idle(500);
            touch(button, MotionEvent.ACTION_UP, down);
            down = SystemClock.uptimeMillis();
            touch(button, MotionEvent.ACTION_DOWN, down);
            button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 0, -2 * button.getHeight(), 0));
            touch(button, MotionEvent.ACTION_UP, down);
            assertTrue(host.until(() -> events.stream().anyMatch(e -> e.startsWith("chat_voice") && e.contains("\"action\":\"stop\"")), 10000));
            // The swipe up's talk starts in the "all" room.
            assertTrue(events.stream().filter(e -> e.startsWith("chat_voice")).findFirst().get().contains("\"action\":\"start\",\"room\":\"all\""));

            View indicator = row(service, "ModMaker_RU").findViewById(R.id.chat_voice_indicator);
            // The other player's start shows the talk indicator on its row, its 1024 bytes are
            // played, and its stop hides the indicator.
            other.emit("chat_voice", "{\"action\":\"start\",\"room\":\"platoon\"}".getBytes());
            assertTrue(host.until(() -> indicator.getVisibility() == View.VISIBLE, 10000));
            byte[] voice = new byte[1024];
            Arrays.fill(voice, (byte) 3);
            other.emit("voice_data_transfer", voice);
            assertTrue(host.until(() -> played.stream().mapToInt(b -> b.length).sum() >= 1024, 10000));
            other.emit("chat_voice", "{\"action\":\"stop\",\"room\":\"platoon\"}".getBytes());
            assertTrue(host.until(() -> indicator.getVisibility() != View.VISIBLE, 10000));
        });
    }

    @Test
    public void scanWithoutTheUserShowsTheNotRealUserBanner() throws Exception {
        String session = Host.signIn("ru");
        premium(session, () -> {
            BINTService service = running(open(session));
            // The frame holds only ModMaker_RU and Banned_RU, so the signed-in user's own nickname
            // is missing from the battle.
            scan(service, new LoadingScreen().player(true, 0, 0, "ModMaker_RU", 1).player(false, 0, 0, "Banned_RU", 2), 2);
            assertTrue(host.until(() -> !windows(Overlay.Info.class).isEmpty(), 10000));
            // The info window shows the not-real-user text, compared after the same HTML
            // conversion, and the allies list stays hidden.
            assertEquals(Converter.fromHtml(app.getString(R.string.overlay_info_not_real_user)).toString(),
                    Host.texts(windows(Overlay.Info.class).get(0)).get(0));
            assertEquals(View.GONE, service.getPlayerListAllies().getVisibility());
        });
    }
}
