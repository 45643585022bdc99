// Stand-in for the Play billing helper: no billing service is bound, so every purchase flow ends unpaid; only a test may hand over one purchase token (sTestPurchaseToken).
package gcd.bint.util.purchase;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Purchase flows of in-app products, in the shape of the Play billing v3 helper.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Test-only: the token of one purchase the next flow ends with. Nothing in the app sets it.
     */
    static String sTestPurchaseToken;

    /**
     * Starts buying sku. Without a billing service the flow ends at once with
     * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        final String token = sTestPurchaseToken;
        sTestPurchaseToken = null;

        if (token == null) {
            listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable", sku, null);
        } else {
            listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_OK, "OK", sku, token);
        }
    }

    /**
     * Returns true when the result belongs to a purchase flow. No flow starts an activity here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        return false;
    }

    /**
     * Nothing is bound, so there is nothing to release.
     */
    public void disposeWhenFinished() {
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * token is the purchase token when response is BILLING_RESPONSE_RESULT_OK, else null.
         */
        void onIabPurchaseFinished(int response, String message, String sku, @Nullable String token);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
