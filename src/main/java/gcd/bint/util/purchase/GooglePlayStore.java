/*
 * Links the app's product list to the billing helper. The constructor queues a price query for
 * every Sku and builds the purchase callback, and both report through one listener that may be set
 * later. Results that arrive while the listener is still null are dropped. Sku names map to store
 * ids by lowercasing, so PREMIUM_30_DAYS becomes "premium_30_days".
 */
package gcd.bint.util.purchase;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import gcd.bint.widget.AppToast;

/**
 * The app's in-app products on Google Play: asks the billing helper for their prices and hands
 * finished purchases to the listener.
 */
public class GooglePlayStore {
    private final IabHelper mIabHelper;
    private Listener listener;

    /**
     * Paid purchases go to listener.send for the server's check; any other answer is shown to
     * the user and goes to listener.error.
     */
    public final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    /**
     * The prices arrive later, on the main thread, after the caller has set its listener.
     */
    public GooglePlayStore(Activity activity) {
        mIabHelper = new IabHelper(activity);
        mPurchaseFinishedListener = (response, message, sku, token) -> {
            // The field is read when the callback fires, so a listener set after construction is
            // used.
            if (listener == null) return;

            // Success needs both the OK code and a token; an OK answer without a token is shown to
            // the user and reported as an error.
            if (response == IabHelper.BILLING_RESPONSE_RESULT_OK && token != null) {
                listener.send(sku, token);
            } else {
                new AppToast(activity, message);
                listener.error(String.format("Purchase of %s failed: %s (%d)", sku, message, response));
            }
        };

        List<String> skus = new ArrayList<>();
        // Every product is queried, each under its lowercased name.
        for (Sku sku : Sku.values()) skus.add(sku.name().toLowerCase());

        mIabHelper.queryInventoryAsync(skus, prices -> {
            if (listener == null) return;

            for (Sku sku : Sku.values()) {
                // Products missing from the answer get no load call.
                String price = prices.get(sku.name().toLowerCase());
                if (price != null) listener.load(sku, price);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    /**
     * Products; the store id is name().toLowerCase().
     */
    public enum Sku {
        PREMIUM_30_DAYS,
        PREMIUM_180_DAYS,
        PREMIUM_360_DAYS,
        PLATINUM_KEY
    }

    public interface Listener {
        void load(Sku sku, String price);

        void send(String productId, String purchaseToken);

        void error(String message);
    }
}
