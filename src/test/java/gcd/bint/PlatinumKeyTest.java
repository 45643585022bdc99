/*
 * Opens PlatinumKeyActivity through host.tile and checks it against the local server. The
 * keys-left label must match the server's own count endpoint, and the buy button is wired only
 * while the e-mail is valid. A purchase through IabHelper ends unpaid unless testPaidPurchase
 * supplied a token; with one, the server records a check, read back through ShopTest.checkOf, and
 * answers unpaid, so the placeholder key stays and nothing is saved in DB. A second test stores a
 * key in DB first and checks that tapping it copies it.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gcd.bint.activity.PlatinumKeyActivity;
import gcd.bint.util.DB;
import gcd.bint.util.purchase.IabHelper;
import okhttp3.Response;

/** S7 platinum key screen, opened from the dashboard tile: keys left, e-mail gate, purchase through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatinumKeyTest {

    @Rule
    public final Host host = new Host();

    /**
     * The cast throws if the tile leaves some other activity on top.
     */
    private PlatinumKeyActivity platinumKey(String session) {
        return (PlatinumKeyActivity) host.tile(session, R.id.platinum_key_button);
    }

    @Test
    public void buysOnlyWithAValidEmailAndEndsUnpaid() throws Exception {
        String session = Host.signIn("na");
        PlatinumKeyActivity activity = platinumKey(session);
        int count;
        // The expected count is asked from the server rather than written into the test.
        try (Response response = Host.call("/api/v3/app/loosePlatinumKeysCount", null)) {
            count = new JSONObject(response.body().string()).getInt("count");
        }
        // Both labels fill in asynchronously, so both are polled together for up to 10 s.
        assertTrue(host.until(() -> Host.text(activity, R.id.loose).equals("Keys left: " + count)
                && Host.text(activity, R.id.buy).endsWith(" - $4.99"), 10000));

        EditText email = activity.findViewById(R.id.email);
        Button buy = activity.findViewById(R.id.buy);
        // An address with no dot after the @ is refused: the button has no click listener and is
        // dimmed to half alpha.
        email.setText("player@example");
        assertFalse(buy.hasOnClickListeners());
        assertEquals(0.5f, buy.getAlpha(), 0);
        // A leading space and capital letters are still accepted.
        email.setText(" Player@Example.com");
        assertTrue(buy.hasOnClickListeners());
        assertEquals(1f, buy.getAlpha(), 0);

        // Without a test token the purchase ends with the unpaid toast.
        buy.performClick();
        assertEquals("The purchase was not paid", ShadowToast.getTextOfLatestToast());

        // a paid token (only a test hands one over) goes to the server's check, which answers unpaid: no key
        IabHelper.testPaidPurchase("key-token-" + session);
        buy.performClick();
        // The session is part of the token, so only this run's check can match.
        assertTrue(host.until(() -> ShopTest.checkOf("key-token-" + session) != null, 10000));
        assertEquals("platinum_key", ShopTest.checkOf("key-token-" + session).getString("productId"));
        // Waits for the loading text to disappear, that is, for the server's answer to be handled.
        assertTrue(host.until(() -> !Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.loading_in_process)), 10000));
        // The unpaid answer leaves the placeholder key on screen.
        assertEquals("XXXX-XXXX-XXXX-XXXX-XXXX", Host.text(activity, R.id.platinum_key));
        assertFalse(DB.main().containsKey(DB.LAST_PLATINUM_KEY));
    }

    @Test
    public void copiesTheLastKey() {
        // The key is stored before the activity opens so the screen shows it.
        DB.main().encode(DB.LAST_PLATINUM_KEY, "ABCD-EFGH-IJKL-MNOP-QRST");
        PlatinumKeyActivity activity = platinumKey("ru-developer-session");
        activity.findViewById(R.id.platinum_key).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABCD-EFGH-IJKL-MNOP-QRST", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.platinum_key_activity_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
