package gcd.bint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import gcd.bint.service.BINTService;
import gcd.bint.service.SocketService;
import gcd.bint.service.VideoRecordService;

/**
 * Does the host's part of Android under Robolectric, for the start command and the tests: creates the
 * services the app binds and starts, runs their onStartCommand, and starts the activities the app asks
 * for, while the main looper runs.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public Host() {
        StandInServer.start();
        service(SocketService.class);
        service(BINTService.class);
        service(VideoRecordService.class);
    }

    /** The service of that class, created and bindable. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
        }
        return (T) controller.get();
    }

    /** Starts an activity as the launcher or another app would. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity the user now sees: the newest one not finished. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) return activities.get(i).get();
        }
        return null;
    }

    /** Runs the main looper and hands out started services and activities, once. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!ContextShadow.started.isEmpty()) {
            Intent intent = ContextShadow.started.remove(0);
            services.get(classOf(intent)).get().onStartCommand(intent, 0, 1);
        }
        Intent intent;
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i).get();
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                start(classOf(intent).asSubclass(Activity.class), intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds (true) or the time runs out (false). */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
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

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            started.add(service);
            return super.startService(service);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
