/*
 * Acts as the Android system around the app under Robolectric: the constructor starts
 * StandInServer and creates the three services with their bindings registered, and tests then
 * start activities through launch, dashboard or start. What the app asks for meanwhile, started
 * activities in Robolectric's shadows and started or stopped services in ContextShadow's lists,
 * waits until step drains it: the looper is idled, onStartCommand is delivered, stopped services
 * are replaced, queued activities are opened, and for-result launches are paired so results reach
 * their caller once the child finishes. until repeats step while the app works on other threads.
 * The static helpers call the server over OkHttp and read texts off views.
 */
package gcd.bint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;

import gcd.bint.activity.MainActivity;
import gcd.bint.service.BINTService;
import gcd.bint.service.SocketService;
import gcd.bint.service.VideoRecordService;
import gcd.bint.util.DB;
import io.socket.client.Socket;

/**
 * Does the host's part of Android under Robolectric, for the start command and the tests: creates the
 * services the app binds and starts, runs their onStartCommand, and starts the activities the app asks
 * for, handing back the results of those started for one, while the main looper runs. As a rule
 * ({@code @Rule public final Host host = new Host();}) it ends all of it after each test.
 */
public final class Host extends ExternalResource {

    /**
     * Robolectric makes a new application per test, so each Host holds the one of its own test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; step swaps in a new one when a service is stopped, so
     * service(type) returns the current instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept in start order with the newest last; top, last and after rely on this order, and open
     * moves a reordered activity to the end.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * The server starts first and the services next, so every binding is registered before any
     * activity binds.
     */
    public Host() {
        StandInServer.start();
        service(SocketService.class);
        service(BINTService.class);
        service(VideoRecordService.class);
    }

    /** The service of that class, created and bindable. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // The first call for a class builds and creates the service and registers its onBind
        // binder for bindService; later calls return that same instance.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
        }
        // The cast holds because each controller was built from the class it is stored under.
        return (T) controller.get();
    }

    /**
     * Ends what the test started, as the system would: its activities are finished and destroyed, then its
     * services, and the socket's connection is closed, even one still connecting, before the next test's
     * application is made: the socket library's event thread is shared by the whole JVM.
     */
    @Override
    protected void after() {
        // Newest first, as a back stack unwinds; services are destroyed only after every activity
        // has been closed.
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).close();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        // Runs whatever the teardown posted to the main looper before the socket is touched.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The private socket field is read by reflection; service() still finds the destroyed
            // instance, because after leaves the map untouched.
            Field field = SocketService.class.getDeclaredField("socket");
            field.setAccessible(true);
            Socket socket = (Socket) field.get(service(SocketService.class));
            if (socket != null) socket.close();
            // FileProvider keeps its roots for the process; the next test's application has other folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field or blocked access ends the test as an error.
            throw new IllegalStateException(e);
        }
        // Polls every 20 ms, for at most 10 seconds, until no thread named EventThread is left; an
        // interrupt stops the wait early.
        long end = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("EventThread"))
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts an activity as the launcher or another app would. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume to a visible window before it
        // is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity the user now sees: the newest one not finished. */
    public Activity top() {
        // Scans from the newest end; null when nothing was started or every activity is finishing.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) return activities.get(i).get();
        }
        return null;
    }

    /** The newest started activity of that class, finished or not. */
    public <T extends Activity> T last(Class<T> type) {
        // Unlike top this also returns a finishing activity; open uses it to find the instance to
        // bring forward.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) return type.cast(activities.get(i).get());
        }
        return null;
    }

    /** Runs the main looper, hands out started services and activities and destroys stopped services, once. */
    public void step() {
        // Idling first lets posted work issue its starts before they are drained.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started service class must already have a controller; every delivery uses flags 0
        // and start id 1.
        while (!ContextShadow.started.isEmpty()) {
            Intent intent = ContextShadow.started.remove(0);
            services.get(classOf(intent)).get().onStartCommand(intent, 0, 1);
        }
        while (!ContextShadow.stopped.isEmpty()) {
            // A stopped service is destroyed and a fresh one is created at once, so the next bind
            // gets a new binder.
            Class<? extends Service> type = classOf(ContextShadow.stopped.remove(0)).asSubclass(Service.class);
            ServiceController<? extends Service> stopped = services.remove(type);
            if (stopped != null) stopped.destroy();
            service(type); // the next bind makes a new one
        }
        Intent intent;
        // Drains every activity intent Robolectric recorded on the application, in the order
        // started.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Robolectric keeps one list of all started activities and one with their request codes.
            ShadowActivity.IntentForResult request = activities.isEmpty() ? null : shadowOf(activities.get(0).get()).getNextStartedActivityForResult();
            // The caller is the top screen before the new one opens, i.e. the screen that asked.
            Activity caller = top();
            int opened = activities.size();
            open(intent);
            // Pairs only when a request code is non-negative and open really added an activity; a
            // reorder or another package adds none. E.g. caller A asks with code 7, B lands at
            // index opened, so results maps B to {A, 7}.
            if (request != null && request.requestCode >= 0 && caller != null && activities.size() > opened) {
                results.put(activities.get(opened).get(), new Object[]{caller, request.requestCode});
            }
        }
        // Iterates a copy of the keys, because entries are removed inside the loop.
        for (Activity activity : new ArrayList<>(results.keySet())) {
            if (!activity.isFinishing()) continue;
            Object[] request = results.remove(activity);
            // Hands the finished activity's result code and data to the caller's onActivityResult;
            // the entry was removed, so this happens only once.
            shadowOf((Activity) request[0]).callOnActivityResult((Integer) request[1],
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        // Runs what the delivered results and newly opened screens posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activities started for a result: the caller and the request code each result goes back to. */
    private final Map<Activity, Object[]> results = new HashMap<>();

    /** The system's permission dialog: the user grants all the activity last asked for. */
    public void grantRequestedPermissions(Activity activity) {
        // Only the most recent request is answered; a second pending request stays unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for every
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        step();
    }

    /** The game stand-in's launcher activity. */
    public static final ComponentName GAME_LAUNCHER = new ComponentName("net.wargaming.wot.blitz", "net.wargaming.wot.blitz.Launcher");

    /**
     * Installs the game (net.wargaming.wot.blitz, stand-in: stubs/game): a package with a launcher
     * activity ({@link #GAME_LAUNCHER}) whose APK holds the assets tree stubs/game/assets, and its files
     * folder packs on the shared storage holding stubs/game/packs. Returns that folder.
     */
    public File installGame() {
        // basedir, when the build sets it, otherwise the working directory, is where stubs/game is
        // resolved.
        Path game = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/game").toPath();
        File packs = new File(Environment.getExternalStorageDirectory(), "Android/data/net.wargaming.wot.blitz/files/packs");
        // Sorted paths put each folder before its contents, so folders are made, and their zip
        // entries written, before their files; the root relativizes to "" and matches neither
        // branch.
        try (Stream<Path> files = Files.walk(game)) {
            File apk = File.createTempFile("net.wargaming.wot.blitz", ".apk");
            apk.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                for (Path path : (Iterable<Path>) files.sorted()::iterator) {
                    String name = game.relativize(path).toString();
                    if (name.startsWith("packs")) {
                        // Cutting "packs" keeps the leading separator, e.g. "packs/a/b" becomes
                        // the packs folder plus "/a/b".
                        File target = new File(packs, name.substring("packs".length()));
                        if (Files.isDirectory(path)) target.mkdirs();
                        else Files.copy(path, target.toPath());
                    } else if (name.startsWith("assets")) {
                        // Robolectric lists an APK's asset folders only when the folders have their own entries.
                        zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
                        // Folders get an entry only; files also get their bytes.
                        if (!Files.isDirectory(path)) Files.copy(path, zip);
                    }
                }
            }
            PackageInfo info = new PackageInfo();
            info.packageName = "net.wargaming.wot.blitz";
            info.versionName = "7.0.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // The app finds the assets through the package's source directory, so both source
            // paths point at the temporary zip.
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
            ShadowPackageManager packages = shadowOf(app.getPackageManager());
            packages.installPackage(info);
            // The MAIN/LAUNCHER filter lets a launch-intent lookup for the package resolve to
            // GAME_LAUNCHER.
            packages.addActivityIfNotPresent(GAME_LAUNCHER);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(GAME_LAUNCHER, launcher);
            return packs;
        } catch (IOException e) {
            // Any file error fails the test unchecked, so callers declare nothing.
            throw new UncheckedIOException(e);
        }
    }

    /** Every activity intent the app started, its own screens and others (browser, store). */
    public final List<Intent> started = new ArrayList<>();

    private void open(Intent intent) {
        // Every intent is recorded, but only explicit components of this app's own package become
        // activities; the rest, browser or store, are only recorded.
        started.add(intent);
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            Activity front = last(classOf(intent).asSubclass(Activity.class));
            // Brought to the front, not made again
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && front != null && !front.isFinishing()) {
                ActivityController<? extends Activity> controller = activities.stream().filter(c -> c.get() == front).findFirst().get();
                activities.remove(controller);
                activities.add(controller);
            } else {
                start(classOf(intent).asSubclass(Activity.class), intent);
            }
        }
    }

    /** Starts the app from the launcher, signed in when a session of the stand-in is given. */
    public MainActivity launch(String session) {
        // The session is stored before the activity is created so MainActivity reads it during
        // startup; null leaves the stored value as it is.
        if (session != null) DB.user().encode(DB.USER_SESSION_ID, session);
        // Carries no component, just as the launcher's intent does.
        return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app signed in and waits for the main dashboard. */
    public MainActivity dashboard(String session) {
        MainActivity main = launch(session);
        // app_stats existing means the dashboard layout is in place; "dashboard" is the failure
        // message.
        assertTrue("dashboard", until(() -> main.findViewById(R.id.app_stats) != null, 10000));
        return main;
    }

    /** Signed in on the dashboard, taps that tile and returns the screen it opened. */
    public Activity tile(String session, int tile) {
        // If the tile opens nothing, top is still the dashboard itself.
        dashboard(session).findViewById(tile).performClick();
        step();
        return top();
    }

    /** Calls the stand-in server as a test; redirects are not followed. */
    public static Response call(String url, RequestBody post) throws IOException {
        // StandInServer.start() supplies the base address prepended to the path; the caller must
        // close the returned response.
        Request.Builder request = new Request.Builder().url(StandInServer.start() + url);
        if (post != null) request.post(post);
        // A new client per call with redirects off, so signIn can read the redirect's Location
        // header itself.
        return new OkHttpClient.Builder().followRedirects(false).build().newCall(request.build()).execute();
    }

    /** The JSON object the stand-in answers to a GET sent with that session, as the app sends it. */
    public static JSONObject get(String url, String session) throws IOException, JSONException {
        // The session travels in the Session-Id header, as the app sends it.
        Request request = new Request.Builder().url(StandInServer.start() + url).header("Session-Id", session).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A new session of the region's user, from the stand-in's sign-in redirect. */
    public static String signIn(String region) throws IOException {
        try (Response redirect = call("/api/v3/auth/wg?region=" + region, null)) {
            // The greedy ".*sid=" removes everything through the last "sid=", e.g. "x?sid=abc"
            // gives "abc"; a response without Location throws.
            return redirect.header("Location").replaceFirst(".*sid=", "");
        }
    }

    /** Calls a test-only endpoint of the stand-in with form fields (name, value, ...). */
    public static void test(String path, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        // Fields come in name and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        try (Response response = call("/test/" + path, form.build())) {
            // Any non-2xx answer throws, with the response's description as the message.
            if (!response.isSuccessful()) throw new IOException(response.toString());
        }
    }

    /** Steps until the condition holds (true) or the time runs out (false). */
    public boolean until(BooleanSupplier condition, long millis) {
        // One step always runs, even with 0 ms, and the condition is checked before the clock, so
        // a condition true on the last pass still wins.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The pause gives the app's network and socket threads time to deliver before the
                // next step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Taps the view as a finger would, a touch down and up at its centre (for lists that read touches). */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, e.g. a 100x40 view at (10, 20) is tapped at (60, 40).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down, a short press, both dispatched from the root
        // as real touches would be.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    /** Whether the screen the user sees shows that text. */
    public boolean shows(String text) {
        // With no unfinished activity nothing is shown, so the answer is false.
        return top() != null && texts(top().getWindow().getDecorView()).contains(text);
    }

    /** The text of the activity's text view with that id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the text view with that id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees add
        // nothing.
        if (!view.isShown()) return texts;
        // Empty texts are skipped; the rest are gathered depth first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Keeps the intents of started services whole: on SDK 35 Robolectric's own list keeps only their
     * filter, without the extras. Installed for every run by robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {
        static final List<Intent> started = new ArrayList<>();
        static final List<Intent> stopped = new ArrayList<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // The whole intent is recorded before delegating, so Robolectric's own bookkeeping
            // still happens.
            started.add(service);
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            // Recorded so step can destroy and replace the stopped service.
            stopped.add(service);
            return super.stopService(service);
        }

        @Resetter
        public static void reset() {
            // Clears both lists, so nothing queued by one test reaches the next.
            started.clear();
            stopped.clear();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Loads the component's class by name; an intent without a component throws here.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class missing from the classpath fails the test as an error.
            throw new IllegalStateException(e);
        }
    }
}
