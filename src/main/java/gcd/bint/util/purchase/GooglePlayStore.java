// Stand-in for Google Play billing: prices come from a fixed list and purchases end unpaid (see IabHelper).
package gcd.bint.util.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's in-app products: loads their prices and hands finished purchases to the listener.
 */
public class GooglePlayStore {
    private final IabHelper mIabHelper = new IabHelper();
    private Listener listener;

    /**
     * Failed purchases go to listener.error, paid ones to listener.send.
     */
    public final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (response, message, sku, token) -> {
        if (listener == null) return;

        if (response == IabHelper.BILLING_RESPONSE_RESULT_OK && token != null) {
            listener.send(sku, token);
        } else {
            listener.error(String.format("Purchase of %s failed: %s (%d)", sku, message, response));
        }
    };

    /**
     * Prices are reported on the main thread after the caller has set its listener.
     */
    public GooglePlayStore(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;

            for (Sku sku : Sku.values()) {
                listener.load(sku, sku.price);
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
        PLATINUM_KEY("$4.99"),
        PREMIUM_30_DAYS("$1.99"),
        PREMIUM_180_DAYS("$8.99"),
        PREMIUM_360_DAYS("$14.99");

        private final String price;

        Sku(String price) {
            this.price = price;
        }
    }

    public interface Listener {
        void load(Sku sku, String price);

        void send(String productId, String purchaseToken);

        void error(String message);
    }
}
