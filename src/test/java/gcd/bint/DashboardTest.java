/*
 * Robolectric tests that sign in through Host, wait for MainActivity's dashboard to fill in, and
 * compare what it shows with the same server endpoints queried directly. A fresh Host rule starts
 * StandInServer and the app's services before each test and closes activities, services and the
 * socket after it. Anything loaded asynchronously is awaited with host.until, which keeps stepping
 * the main looper until a condition holds or 10 seconds pass. Screens opened by the app are
 * checked through host.started and host.top rather than through real navigation.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gcd.bint.activity.AccountActivity;
import gcd.bint.activity.ChatsActivity;
import gcd.bint.activity.DVPLConverterActivity;
import gcd.bint.activity.LoginActivity;
import gcd.bint.activity.MainActivity;
import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ModsActivity;
import gcd.bint.activity.PlatinumKeyActivity;
import gcd.bint.activity.ShopActivity;
import gcd.bint.activity.ToolsActivity;
import gcd.bint.activity.VideoRecordActivity;
import gcd.bint.activity.XVMActivity;
import gcd.bint.util.Converter;
import okhttp3.Response;

/** S5 main dashboard and S10 tools menu, signed in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * JUnit applies a rule only from a public field; its constructor runs before each test, so the
     * server and services exist before any activity starts.
     */
    @Rule
    public final Host host = new Host();

    /**
     * GETs the path (null body) and parses the whole body as one JSON object; try-with-resources
     * closes the response before any assertion runs.
     */
    private static JSONObject json(String url) throws Exception {
        try (Response response = Host.call(url, null)) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void showsStatsModsLogTotalsAndOnlineCounts() throws Exception {
        // The session comes from a fresh sign-in redirect for region na, and the dashboard view is
        // already present when this returns.
        MainActivity main = host.dashboard(Host.signIn("na"));
        RecyclerView log = main.findViewById(R.id.mods_log_list);
        // Stats text, log rows and the NA online spinner arrive separately, so all three must be
        // done before any value is compared.
        assertTrue(host.until(() -> Host.text(main, R.id.app_stats).length() > 0 && log.getAdapter().getItemCount() > 0
                && main.findViewById(R.id._online_na_loading).getVisibility() == View.GONE, 10000));

        JSONObject stats = json("/api/v3/app/stats?days=30");
        // Each figure is looked for, formatted by Converter.numberFormat, anywhere inside the one
        // stats text, so labels and order around the numbers don't matter.
        for (String key : new String[]{"total_users", "last_auth_users", "total_chat_messages", "total_mods_comments"}) {
            assertTrue(key, Host.text(main, R.id.app_stats).contains(Converter.numberFormat(stats.getLong(key))));
        }
        // Every log entry from the endpoint must become exactly one row in the list.
        assertEquals(json("/api/v3/mods/logs?game=wotb").getJSONArray("data").length(), log.getAdapter().getItemCount());
        assertEquals(Converter.numberFormat(json("/api/v3/mods/stats?game=wotb").getLong("modsCount")), Host.text(main, R.id.total_mods));
        // All non-digits are stripped before parsing, e.g. "1 234 online" becomes 1234; the shown
        // text is the failure message.
        assertTrue(Host.text(main, R.id.online_players_na), Integer.parseInt(Host.text(main, R.id.online_players_na).replaceAll("\\D", "")) >= 1);
    }

    @Test
    public void modsLogEntryOpensItsMod() throws Exception {
        MainActivity main = host.dashboard("ru-developer-session");
        RecyclerView log = main.findViewById(R.id.mods_log_list);
        // Waits for laid-out child rows, not just an adapter count, because the taps below need a
        // real row view.
        assertTrue(host.until(() -> log.getChildCount() > 0, 10000));
        // a sections request that fails is made again on the next tap
        StandInServer.offline(() -> {
            // With the server unreachable the tap must end its loading indicator without opening
            // the mod screen.
            log.getChildAt(0).performClick();
            assertTrue(host.until(() -> !host.shows(main.getString(R.string.loading_default)), 10000));
        });
        assertFalse(host.top() instanceof ModActivity);
        // The second tap, with the server back, must fetch the sections again and open the mod.
        log.getChildAt(0).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        Intent intent = host.top().getIntent();
        long itemId = json("/api/v3/mods/logs?game=wotb").getJSONArray("data").getJSONObject(0).getLong("itemId");
        // The default 0 makes a missing mod_id extra fail, unless the first entry's itemId is
        // itself 0.
        assertEquals(itemId, intent.getLongExtra("mod_id", 0));
        JSONArray sections = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        // The sections endpoint answers a JSON array while the intent carries a serialized
        // HashMap, so only their sizes are compared.
        assertEquals(sections.length(), ((HashMap<?, ?>) intent.getSerializableExtra("sections")).size());
    }

    @Test
    public void serverErrorOverTheSocketLogsOut() throws Exception {
        String session = Host.signIn("ru");
        MainActivity main = host.dashboard(session);
        // The RU online spinner going away is the sign that the dashboard has finished its startup
        // loading before the session is expired.
        assertTrue(host.until(() -> main.findViewById(R.id._online_ru_loading).getVisibility() == View.GONE, 10000));
        // The server's expire-session test endpoint ends this session; the app must react by
        // returning to LoginActivity.
        Host.test("expire-session", "session", session);
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 10000));
        // The expiry message is searched among the visible texts of the login screen's window.
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains(main.getString(R.string.base_session_has_expired)));
    }

    @Test
    public void tilesOpenTheirScreens() {
        MainActivity main = host.dashboard("ru-developer-session");
        // Nine tiles but eight expected screens: the tanks tile opens nothing here, because this
        // test never calls installGame.
        int[] tiles = {R.id.platinum_key_button, R.id.account, R.id.chats, R.id.shop, R.id.mods, R.id.video_record,
                R.id.blitz_overlay, R.id.tools, R.id.tanks};
        // All taps happen before a single step, so every queued intent is opened in that one step.
        for (int tile : tiles) main.findViewById(tile).performClick();
        host.step();
        // A set of class names, so the order of taps and any duplicate launches don't matter.
        Set<String> opened = host.started.stream().map(i -> i.getComponent().getClassName()).collect(Collectors.toSet());
        assertEquals(Stream.of(PlatinumKeyActivity.class, AccountActivity.class, ChatsActivity.class, ShopActivity.class,
                ModsActivity.class, VideoRecordActivity.class, XVMActivity.class, ToolsActivity.class)
                .map(Class::getName).collect(Collectors.toSet()), opened);
        // the tanks tile needs the game
        assertEquals(main.getString(R.string.toast_game_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = host.dashboard("ru-developer-session");
        // The first back press only shows the toast and keeps the activity alive.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.toast_double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        // A second press right after the first finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerAdShowsUnlessPremium() throws Exception {
        // A plain asia sign-in without premium gets exactly one banner view in adBlock.
        MainActivity plain = host.dashboard(Host.signIn("asia"));
        assertEquals(1, ((FrameLayout) plain.findViewById(R.id.adBlock)).getChildCount());

        String session = Host.signIn("asia");
        // Premium ends 86400000 ms (24 hours) from now, so it is active while the dashboard loads.
        Host.test("premium", "session", session, "premium", String.valueOf(System.currentTimeMillis() + 86400000L));
        MainActivity premium = host.dashboard(session);
        assertEquals(0, ((FrameLayout) premium.findViewById(R.id.adBlock)).getChildCount());
    }

    @Test
    public void toolsMenuOpensTheDvplConverter() {
        // host.tile returns the screen the tools tile opened; the converter tap only queues an
        // intent, which the following step opens.
        host.tile("ru-developer-session", R.id.tools).findViewById(R.id.dvpl_converter).performClick();
        host.step();
        assertTrue(host.top() instanceof DVPLConverterActivity);
    }
}
