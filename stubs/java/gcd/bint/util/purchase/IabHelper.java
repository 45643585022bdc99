// Stand-in for Google Play's in-app billing helper and its billing service (not to be had here): it answers a price for each SKU asked about and every purchase flow as unpaid; only a test's own call (testPaidPurchase) hands it a paid purchase's token.
package gcd.bint.util.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** The store's product list: the price of each in-app product id. */
    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("premium_30_days", "$1.99");
        PRICES.put("premium_180_days", "$8.99");
        PRICES.put("premium_360_days", "$14.99");
        PRICES.put("platinum_key", "$4.99");
    }

    private static String sPaidToken;

    /**
     * The context is ignored here, while Google's billing helper keeps it to bind to the billing
     * service.
     */
    public IabHelper(Context context) {
    }

    /** Test-only: the next purchase flow ends paid with this token. Nothing in the app calls it. */
    public static void testPaidPurchase(String token) {
        sPaidToken = token;
    }

    /** Answers the price of each asked SKU the store lists, on the main thread, as the service would later. */
    public void queryInventoryAsync(List<String> skus, QueryInventoryFinishedListener listener) {
        Map<String, String> prices = new HashMap<>();
        for (String sku : skus) {
            if (PRICES.containsKey(sku)) prices.put(sku, PRICES.get(sku));
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onQueryInventoryFinished(prices));
    }

    /** Ends the flow at once: unpaid, unless a test handed over a paid token. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        String token = sPaidToken;
        sPaidToken = null;
        if (token == null) {
            listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_USER_CANCELED, "The purchase was not paid", sku, null);
        } else {
            listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_OK, "OK", sku, token);
        }
    }

    /** No flow starts the store's purchase screen here, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        return false;
    }

    /**
     * Empty here. Google's billing helper unbinds from the billing service once its pending work
     * is done.
     */
    public void disposeWhenFinished() {
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(Map<String, String> prices);
    }

    public interface OnIabPurchaseFinishedListener {
        /** token is the purchase token when response is BILLING_RESPONSE_RESULT_OK, else null. */
        void onIabPurchaseFinished(int response, String message, String sku, @Nullable String token);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
