/*
 * Checks ShopActivity, opened from the dashboard tile, against the local server. Prices must land
 * in their own fields; every premium button ends with the unpaid toast until testPaidPurchase
 * supplies a token, and then the server records a check that checkOf finds by token. A shop built
 * directly shows that closing it removes its "purchase" listener from the socket control. The
 * rewarded-ad dialog is checked offline by moving the main looper's clock until the ad request
 * gives up.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gcd.bint.activity.ShopActivity;
import gcd.bint.model.User;
import gcd.bint.service.SocketService;
import gcd.bint.util.purchase.IabHelper;

/** S8 shop, opened from the dashboard tile: prices and purchases through the billing stand-in, rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Rule
    public final Host host = new Host();

    /**
     * The cast throws if the tile leaves some other activity on top.
     */
    private ShopActivity shop(String session) {
        return (ShopActivity) host.tile(session, R.id.shop);
    }

    @Test
    public void showsEachPriceInItsOwnField() {
        ShopActivity shop = shop("ru-developer-session");
        // "---" is the placeholder shown until the prices arrive.
        assertTrue(host.until(() -> !Host.text(shop, R.id.premium_30_days_price).equals("---"), 10000));
        assertEquals("$1.99", Host.text(shop, R.id.premium_30_days_price));
        assertEquals("$8.99", Host.text(shop, R.id.premium_180_days_price));
        assertEquals("$14.99", Host.text(shop, R.id.premium_360_days_price));
    }

    @Test
    public void purchasesEndUnpaidAndAPaidTokenIsCheckedByTheServer() throws Exception {
        String session = Host.signIn("eu");
        ShopActivity shop = shop(session);
        // The toast is reset before each click so every assertion sees that click's toast, not an
        // earlier one.
        for (int premium : new int[]{R.id.premium_30_days, R.id.premium_180_days, R.id.premium_360_days}) {
            ShadowToast.reset();
            shop.findViewById(premium).performClick();
            assertEquals("The purchase was not paid", ShadowToast.getTextOfLatestToast());
        }

        IabHelper.testPaidPurchase("shop-token-" + session);
        shop.findViewById(R.id.premium_360_days).performClick();
        // A one-element array lets the polling lambda keep the found check, since a captured local
        // must be effectively final.
        JSONObject[] check = new JSONObject[1];
        assertTrue(host.until(() -> (check[0] = checkOf("shop-token-" + session)) != null, 10000));
        assertEquals("premium_360_days", check[0].getString("productId"));
        // The check carries the signed-in user's account id.
        assertEquals(User.instance().getAccountId(), check[0].getLong("accountId"));
        assertTrue(host.until(() -> !host.shows(shop.getString(R.string.loading_in_process)), 10000));
        // The server answers unpaid, so premium stays off.
        assertFalse(User.instance().isPremium());
    }

    /**
     * Fetches every recorded check and returns the first with this token, or null if none matches.
     * Any failure is rethrown unchecked so this can be called inside until lambdas.
     */
    static JSONObject checkOf(String token) {
        try {
            JSONArray checks = new JSONArray(Host.call("/test/purchase-checks", null).body().string());
            for (int i = 0; i < checks.length(); i++) {
                if (token.equals(checks.getJSONObject(i).getString("token"))) return checks.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aClosedShopLeavesNoPurchaseListener() {
        // The socket must be connected before the shop opens, so that the shop can register its
        // listener.
        host.dashboard("ru-developer-session");
        SocketService.Control control = SocketService.Control.instance();
        assertTrue(host.until(control::isConnected, 10000));
        // Built directly so the controller can close it.
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        // The result is kept and asserted only after close, so the test fails if the listener
        // never appeared and also if it outlives the shop.
        boolean registered = host.until(() -> control.hasListeners("purchase"), 10000);
        shop.close();
        assertTrue(registered);
        assertFalse(control.hasListeners("purchase"));
    }

    @Test
    public void rewardAdDialogLoadsNoAdOffline() {
        ShopActivity shop = shop("ru-developer-session");
        shop.findViewById(R.id.reward_ad).performClick();
        assertTrue(host.until(() -> host.shows(shop.getString(R.string.dialog_reward_ad_message)), 10000));
        // Declining closes the dialog and never shows the loader.
        shop.findViewById(R.id.negative).performClick();
        assertTrue(host.until(() -> !host.shows(shop.getString(R.string.dialog_reward_ad_message)), 10000));
        assertFalse(host.shows(shop.getString(R.string.loading_in_process)));

        shop.findViewById(R.id.reward_ad).performClick();
        assertTrue(host.until(() -> host.shows(shop.getString(R.string.dialog_reward_ad_title)), 10000));
        shop.findViewById(R.id.positive).performClick();
        // Accepting shows the loader while the ad loads.
        assertTrue(host.until(() -> host.shows(shop.getString(R.string.loading_in_process)), 10000));
        // Offline the ad request runs out of time (the clock is moved on) and the no-ad branch hides the loader.
        assertTrue(host.until(() -> {
            // Each poll moves the main looper's clock 5 s forward so the ad request's timeout can
            // fire without real waiting; real time is capped at 30 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !host.shows(shop.getString(R.string.loading_in_process));
        }, 30000));
    }
}
