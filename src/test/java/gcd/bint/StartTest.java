/*
 * Follows the app from the launcher through the version gate, session restore, the login screen
 * and sign-in, all against the local server. Host.test changes the server's reported store
 * version, and each test that changes it restores "2.1.0" in finally, because the server is shared
 * across tests. Sign-in is driven by handing success URLs straight to the WebView's client, which
 * is where the app reads the session id or the ban reason. The last test checks that an error
 * answer's connection goes back to the pool.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gcd.bint.activity.AuthActivity;
import gcd.bint.activity.LoginActivity;
import gcd.bint.activity.MainActivity;
import gcd.bint.model.User;
import gcd.bint.util.DB;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** S1 version gate, S2 session restore, S3 login screen, S4 sign-in: from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host host = new Host();

    /**
     * Resolves against whatever activity is on top when called, filling any format arguments.
     */
    private String string(int id, Object... args) {
        return host.top().getString(id, args);
    }

    @Test
    public void newerStoreVersionAsksForTheUpdate() throws Exception {
        // A store version newer than the installed one; the finally block puts back the default so
        // later tests see no update.
        Host.test("store-version", "version", "2.2.0");
        try {
            MainActivity main = host.launch("ru-developer-session");
            assertTrue(host.until(() -> host.shows(main.getString(R.string.dialog_update_app_title)), 10000));
            main.findViewById(R.id.positive).performClick();
            // step lets the click's intent be recorded in host.started.
            host.step();
            assertTrue(host.started.get(0).getDataString().endsWith("id=gcd.bint"));
            assertTrue(main.isFinishing());
        } finally {
            Host.test("store-version", "version", "2.1.0");
        }
    }

    @Test
    public void versionGateComparesNumberByNumber() throws Exception {
        String[][] cases = {{"2.1.0.1", "update"}, {"10.0", "update"}, {"2.0.99", "login"}, {"2.1.0", "login"}, {"<i>2.2</i>", "login"}};
        try {
            for (String[] c : cases) {
                Host.test("store-version", "version", c[0]);
                MainActivity main = host.launch(null);
                assertTrue(c[0], host.until(() -> c[1].equals("update") ? host.shows(main.getString(R.string.dialog_update_app_title))
                        : host.top() instanceof LoginActivity, 10000));
            }
        } finally {
            Host.test("store-version", "version", "2.1.0");
        }
    }

    @Test
    public void storedSessionOpensTheDashboard() {
        // The nickname, clan tag and developer flag come from the server's data for this session.
        MainActivity main = host.dashboard("ru-developer-session");
        assertEquals("Player_RU", User.instance().getNickName());
        assertEquals("BINT", User.instance().getClanTag());
        assertTrue(User.instance().isDeveloper());
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutSessionTheLoginScreenOpens() {
        host.launch(null);
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 10000));
        assertFalse(host.shows(host.top().getString(R.string.dialog_update_app_title)));
    }

    @Test
    public void sessionErrorsLogOutWithTheirMessage() {
        // An expired session lands on the login screen with its message, and the stored session id
        // is removed.
        host.launch("eu-expired-session");
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 10000));
        assertTrue(host.shows(string(R.string.base_session_has_expired)));
        assertFalse(DB.user().containsKey(DB.USER_SESSION_ID));

        host.launch("no-such-session");
        assertTrue(host.until(() -> host.shows(string(R.string.base_session_not_exists)), 10000));
    }

    @Test
    public void loginScreenOpensRegionsAndLinks() {
        // A "message" extra is shown on the login screen.
        LoginActivity login = host.start(LoginActivity.class, new Intent().putExtra("message", "Signed out"));
        assertTrue(host.shows("Signed out"));
        // The region is chosen before the social link is tapped; the region button opens
        // AuthActivity with that region, and the link starts an intent to the external address
        // checked below.
        login.findViewById(R.id.login_button_region_asia).performClick();
        login.findViewById(R.id.login_social_button_telegram).performClick();
        host.step();
        assertTrue(host.top() instanceof AuthActivity);
        assertEquals("asia", host.top().getIntent().getStringExtra("region"));
        assertTrue(host.started.stream().anyMatch(i -> "https://t.me/example_channel".equals(i.getDataString())));
    }

    @Test
    public void signInStoresTheSessionAndOpensTheDashboard() throws Exception {
        AuthActivity auth = host.start(AuthActivity.class, new Intent().putExtra("region", "eu"));
        WebView web = auth.findViewById(R.id.webview);
        // The shadow records the URL the WebView was told to load.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://app.example/api/v3/auth/wg?region=eu", url);
        String success;
        // The auth path is requested from the local server, whose redirect Location header is the
        // success URL the page would reach.
        try (Response redirect = Host.call(url.substring("https://app.example".length()), null)) {
            success = redirect.header("Location");
        }
        // Hands the success URL to the WebView's client as if the page had started loading it.
        shadowOf(web).getWebViewClient().onPageStarted(web, success, null);
        host.step();
        assertTrue(auth.isFinishing());
        String session = DB.user().getString(DB.USER_SESSION_ID, null);
        // The stored session equals the sid at the end of the success URL.
        assertTrue(success.endsWith("?sid=" + session));
        assertTrue(host.until(() -> host.top() instanceof MainActivity && host.top().findViewById(R.id.app_stats) != null, 10000));
        assertEquals("eu", User.instance().getRegion());
    }

    @Test
    public void signInStoresTheSessionWithoutTheParametersAfterIt() {
        AuthActivity auth = host.start(AuthActivity.class, new Intent().putExtra("region", "eu"));
        WebView web = auth.findViewById(R.id.webview);
        // From "?sid=abc&lang=en" only "abc" is stored; the parameters after sid are dropped.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://app.example/api/v3/auth/wg/success?sid=abc&lang=en", null);
        assertEquals("abc", DB.user().getString(DB.USER_SESSION_ID, null));
    }

    @Test
    public void bannedSignInReturnsToLoginWithTheReason() {
        AuthActivity auth = host.start(AuthActivity.class, new Intent().putExtra("region", "ru"));
        WebView web = auth.findViewById(R.id.webview);
        // A banned parameter in place of sid sends the user back to login with its value as the
        // reason.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://app.example/api/v3/auth/wg/success?banned=Cheating", null);
        host.step();
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(host.shows(string(R.string.login_user_is_blocked, "Cheating")));
        // The error text's parent container is made visible, not only the text set.
        assertEquals(View.VISIBLE, ((View) host.top().findViewById(R.id.login_layout_error_message_text).getParent()).getVisibility());
    }

    @Test
    public void anErrorAnswerIsClosedAndItsConnectionFreed() {
        // A client from the app's OkHttp builder, answered through OkHttpResponse with an event
        // that overrides nothing.
        OkHttpClient client = OkHttp.instance().builder().build();
        client.newCall(new Request.Builder().url("https://play.google.com/store/apps/details?id=none").build())
                .enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {}));
        assertTrue(host.until(() -> client.dispatcher().runningCallsCount() == 0, 10000));
        // OkHttp returns a connection to the pool as idle only after the response body is closed,
        // so one idle connection shows the error answer was closed.
        assertEquals(1, client.connectionPool().idleConnectionCount());
    }
}
