/*
 * Robolectric tests of the account screen. Each test opens the screen through the shared Host
 * rule, reaching it from the dashboard with a given session and its account tile. The tests then
 * check what the screen shows, how the platinum key field reacts and how logout behaves. The
 * premium case first signs in a fresh session and sets its expiry through Host.test.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gcd.bint.activity.AccountActivity;
import gcd.bint.activity.LoginActivity;
import gcd.bint.model.User;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;

/** S6 account screen, opened from the dashboard tile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final Host host = new Host();

    private AccountActivity account(String session) {
        return (AccountActivity) host.tile(session, R.id.account);
    }

    @Test
    public void showsNicknameClanAndPremium() throws Exception {
        AccountActivity account = account("ru-developer-session");
        assertTrue(host.shows("Player_RU [BINT]"));
        // A user without premium sees 0 days, with "---" in place of the expiry date.
        assertTrue(host.shows(Converter.fromHtml(account.getString(R.string.account_activity_premium, 0, account.getString(R.string.day2), "---")).toString()));

        String session = Host.signIn("eu");
        // Five days plus a minute, so the time the test takes can't drop the shown count to 4
        // days.
        long expiry = System.currentTimeMillis() + 5 * 86400000L + 60000;
        Host.test("premium", "session", session, "premium", String.valueOf(expiry));
        AccountActivity premium = account(session);
        assertTrue(Host.texts(premium.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Premium: 5 ")
                && !t.endsWith("---")));
    }

    @Test
    public void platinumKeyIsCheckedAndRefused() {
        AccountActivity account = account("ru-developer-session");
        EditText key = account.findViewById(R.id.platinum_key);
        key.setText("AAAA-BBBB");
        // A partial key stays white, since nothing is checked before the full length is typed.
        assertEquals(Color.WHITE, key.getCurrentTextColor());
        key.setText("aaaa-bbbb-cccc-dddd-eeee");
        // The full-length key is checked and refused, which turns the text red; the answer comes
        // asynchronously, hence the wait of up to 10 seconds.
        assertTrue(host.until(() -> key.getCurrentTextColor() == Color.RED, 10000));
        assertEquals("AAAA-BBBB-CCCC-DDDD-EEEE", key.getText().toString());
        // A refused key is kept neither in memory nor in storage.
        assertNull(User.instance().getPlatinumKey());
        assertFalse(DB.user().containsKey(DB.PLATINUM_KEY));
    }

    @Test
    public void logoutNeedsALongPress() {
        AccountActivity account = account("ru-developer-session");
        account.findViewById(R.id.logout).performClick();
        // step lets the posted toast and any other pending work run before the asserts.
        host.step();
        assertEquals(account.getString(R.string.main_toast_logout), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof AccountActivity);

        // Only the long press signs out: the login screen opens and the stored session id is
        // removed.
        account.findViewById(R.id.logout).performLongClick();
        host.step();
        assertTrue(host.top() instanceof LoginActivity);
        assertFalse(DB.user().containsKey(DB.USER_SESSION_ID));
    }
}
