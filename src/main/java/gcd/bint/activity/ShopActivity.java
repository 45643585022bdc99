/*
 * Runs the premium shop screen: it shows store prices for three premium durations, starts a Google
 * Play purchase when one is tapped, and offers a rewarded video ad behind a confirmation dialog.
 * After a purchase, the store helper's send callback posts the product id and purchase token to
 * the backend. The reply goes through result, which also handles "purchase" events pushed over the
 * bound socket service. Both paths update the user's premium value and show a toast. The in-flight
 * request, loading overlay, ad, socket listener and billing helper are all held in fields so
 * onDestroy can cancel or release them.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import gcd.bint.R;
import gcd.bint.model.User;
import gcd.bint.service.ISocketService;
import gcd.bint.service.SocketService;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.Sound;
import gcd.bint.util.purchase.GooglePlayStore;
import gcd.bint.util.purchase.IabHelper;
import gcd.bint.view.Dialog;
import gcd.bint.view.Loading;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles its own clicks for the three premium tiles and the reward ad button through onClick.
 */
public class ShopActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Main-looper handler; onDestroy clears all of its pending callbacks and messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GooglePlayStore mGooglePlayStore;
    
    /**
     * One client built from the shared OkHttp builder, used for the purchase verification POST.
     */
    private final OkHttpClient okHttp = OkHttp.instance()
            .builder()
            .build();
    
    /**
     * The pending verification call. It is set when send enqueues it and reset to null in both
     * callbacks, so a non-null value in onDestroy means a request is still in flight and gets
     * cancelled.
     */
    private Call mCallSend;
    
    /**
     * Shared by the purchase request and the reward ad flow. Each flow replaces it, so only the
     * most recently created overlay is hidden by later callbacks and by onDestroy.
     */
    Loading mLoading;
    
    RewardedVideoAd mRewardedVideoAd;
    
    /**
     * Kept so the same listener instance can be passed to off in onDestroy; stays null when the
     * socket service was not running at connect time.
     */
    private SocketService.EmitterListener mPurchaseListener;
    
    private final ServiceConnector mSocketServiceConnector = new ServiceConnector(
            SocketService.class,
            new ServiceConnector.Listener() {
                @Override
                public void connected(IBinder service, Object... parameters) {
                    // Wraps the binder as the service's AIDL interface; isRunning is a
                    // cross-process call, hence the RemoteException catch.
                    ISocketService socketService = ISocketService.Stub.asInterface(service);
                    try {
                        if (socketService.isRunning()) {
                            // Subscribes to server-pushed purchase events only while the service
                            // is running, storing the listener in the same expression for later
                            // removal.
                            SocketService.Control.instance().on("purchase", mPurchaseListener = new SocketService.EmitterListener() {
                                @Override
                                public void call(JSONObject object) {
                                    try {
                                        // toString(4) pretty-prints with a four-space indent and,
                                        // like result, can throw JSONException, which is only
                                        // logged.
                                        Timber.i("Response: %s", object.toString(4));
                                        
                                        result(object);
                                    } catch (JSONException ex) {
                                        Timber.e(ex);
                                    }
                                }
                            });
                        } else {
                            Timber.w("SocketService is not running!");
                        }
                    } catch (RemoteException e) {
                        Timber.e(e);
                    }
                }
                
                @Override
                public void disconnected() {
                
                }
            });
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        Common.fullScreenNoTitle(this);
        
        // The background goes on the window's root content frame, so it sits behind whatever
        // layout is inflated into it.
        ContentFrameLayout layout = findViewById(android.R.id.content);
        layout.setBackgroundResource(R.drawable.bg_image);
        
        setContentView(R.layout.shop_activity);
    
        AppCompatImageView premium30daysView = findViewById(R.id.premium_30_days);
        AppCompatImageView premium180daysView = findViewById(R.id.premium_180_days);
        AppCompatImageView premium360daysView = findViewById(R.id.premium_360_days);
    
        AppTextView mPremium30daysPrice = findViewById(R.id.premium_30_days_price);
        AppTextView mPremium180daysPrice = findViewById(R.id.premium_180_days_price);
        AppTextView mPremium360daysPrice = findViewById(R.id.premium_360_days_price);
        
        AppTextView messageBottom = findViewById(R.id.message_bottom);
        
        findViewById(R.id.reward_ad).setOnClickListener(this);
        premium30daysView.setOnClickListener(this);
        premium180daysView.setOnClickListener(this);
        premium360daysView.setOnClickListener(this);
        
        mGooglePlayStore = new GooglePlayStore(this);
        // load fills one price label per SKU; an SKU not listed in the switch leaves every label
        // unchanged.
        mGooglePlayStore.setListener(new GooglePlayStore.Listener() {
            @Override
            public void load(GooglePlayStore.Sku sku, String price) {
                switch (sku) {
                    case PREMIUM_30_DAYS:
                        mPremium30daysPrice.setText(price);
                        break;
    
                    case PREMIUM_180_DAYS:
                        mPremium180daysPrice.setText(price);
                        break;
    
                    case PREMIUM_360_DAYS:
                        mPremium360daysPrice.setText(price);
                        break;
                }
            }
            
            @Override
            public void send(String productId, String token) {
                // Called with the product id and token of a completed store purchase; shows a
                // loading overlay while the server verifies it.
                mLoading = new Loading(ShopActivity.this);
                mLoading.setText(getString(gcd.bint.R.string.loading_in_process));
                mLoading.show();
                
                HttpUrl query = new HttpUrl.Builder()
                        .scheme("https")
                        .host("shop.example")
                        .addPathSegments("api/v3/purchase/googlePlay")
                        .build();
                
                FormBody requestBody = new FormBody.Builder()
                        .add("productId", productId)
                        .add("token", token)
                        .build();
                
                // The Session-Id header identifies the user to the backend; the body carries the
                // product id and purchase token as form fields.
                Request request = new Request.Builder()
                        .url(query)
                        .post(requestBody)
                        .addHeader("Session-Id", User.instance().getSessionId())
                        .build();
                
                mCallSend = okHttp.newCall(request);
                mCallSend.enqueue(new OkHttpResponse(
                        new OkHttpResponse.AbstractEvent() {
                            @Override
                            public void ok(JSONObject json) throws Exception {
                                // Cleared first so onDestroy does not cancel a finished call; the
                                // overlay is hidden before result runs, so a JSONException from
                                // result leaves no overlay behind.
                                mCallSend = null;
                                mLoading.hide();
                                
                                result(json);
                            }
                            
                            @Override
                            public void error(Call call, IOException e) {
                                // On a network failure nothing is credited and the user sees no
                                // message, only a log entry.
                                mCallSend = null;
                                mLoading.hide();
                                
                                Timber.e(e);
                            }
                        }
                ).responseLog());
            }
            
            @Override
            public void error(String message) {
                Timber.e(message);
            }
        });
        
        // Renders the bottom message from an HTML string resource with clickable links.
        Converter.fromHtmlWithLinks(this, messageBottom, 0, getResources().getString(R.string.store_message_bottom));
        
        // Binding leads to the connected callback, which registers the purchase listener.
        mSocketServiceConnector.bind(null);
    }
    
    /**
     * Applies a server purchase result from either the HTTP reply or the socket push. A missing
     * status throws JSONException; statuses other than success and error are ignored. For success
     * the stored premium value is replaced by newPremium and the toast is formatted with
     * purchasedPremiumDays, so 30 fills the string resource's placeholder with 30.
     */
    private void result(JSONObject json) throws JSONException {
        switch (json.getString("status")) {
            case "success":
                User.instance().setPremium(json.getLong("newPremium"));
                
                final int purchasedPremiumDays = json.getInt("purchasedPremiumDays");
                
                Timber.i("Credited %d premium days", purchasedPremiumDays);
                
                // The toast is posted through runOnUiThread so result can be called from whichever
                // thread a callback uses.
                runOnUiThread(() -> new AppToast(this, String.format(getString(R.string.shop_activity_credited_premium_days), purchasedPremiumDays)));
                
                Sound.getInstance().playSound(12);
                
                break;
            
            case "error":
                Timber.w("Error purchase");
                
                break;
        }
    }
    
    @Override
    public void onClick(View view) {
        // The three premium tiles map to their SKU; the reward button asks for confirmation first.
        switch (view.getId()) {
            case R.id.premium_30_days:
                buy(GooglePlayStore.Sku.PREMIUM_30_DAYS);
                break;
                
            case R.id.premium_180_days:
                buy(GooglePlayStore.Sku.PREMIUM_180_DAYS);
                break;
    
            case R.id.premium_360_days:
                buy(GooglePlayStore.Sku.PREMIUM_360_DAYS);
                break;
            
            case R.id.reward_ad:
                new Dialog(this)
                        .canceledOnTouchOutside(false)
                        .title(getResources().getString(R.string.dialog_reward_ad_title))
                        .message(getResources().getString(R.string.dialog_reward_ad_message))
                        .negative(getResources().getString(R.string.no), dialog -> dialog.hide())
                        .positive(getResources().getString(R.string.yes), dialog -> {
                            dialog.hide();
    
                            // The overlay stays up until the ad fails to load or the video starts.
                            mLoading = new Loading(this);
                            mLoading.setText(getString(R.string.loading_in_process));
                            mLoading.show();
                            
                            // Requests a rewarded ad tied to the session id and keeps the returned
                            // ad object; the listener callbacks drive the rest of the flow.
                            mRewardedVideoAd = Common.adsReward(this, User.instance().getSessionId(), new RewardedVideoAdListener() {
                                @Override
                                public void onRewarded(RewardItem rewardItem) {
                                    // The reward itself is only logged here; nothing in this
                                    // screen credits it.
                                    Timber.i("onRewarded! currency: %s, amount: %d", rewardItem.getType(), rewardItem.getAmount());
                                }
    
                                @Override
                                public void onRewardedVideoAdLeftApplication() {
                                    Timber.i("onRewardedVideoAdLeftApplication");
                                }
    
                                @Override
                                public void onRewardedVideoAdClosed() {
                                    Timber.i("onRewardedVideoAdClosed");
                                }
    
                                @Override
                                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                                    Timber.i("onRewardedVideoAdFailedToLoad");
                                    
                                    mLoading.hide();
                                }
    
                                @Override
                                public void onRewardedVideoAdLoaded() {
                                    Timber.i("onRewardedVideoAdLoaded");
                                    
                                    // Shows the ad as soon as it reports loaded, guarded by
                                    // isLoaded.
                                    if (mRewardedVideoAd.isLoaded()) {
                                        mRewardedVideoAd.show();
                                    }
                                }
    
                                @Override
                                public void onRewardedVideoAdOpened() {
                                    Timber.i("onRewardedVideoAdOpened");
                                }
    
                                @Override
                                public void onRewardedVideoStarted() {
                                    Timber.i("onRewardedVideoStarted");
    
                                    mLoading.hide();
                                }
    
                                @Override
                                public void onRewardedVideoCompleted() {
                                    Timber.i("onRewardedVideoCompleted");
                                }
                            });
                        })
                        .show();
                break;
        }
    }
    
    private void buy(GooglePlayStore.Sku sku) {
        // runOnUiThread runs the call at once when already on the UI thread, as it is when coming
        // from onClick.
        runOnUiThread(() -> success(sku, true));
    }
    
    /**
     * Starts the store purchase flow. The product id is the lowercase enum name, so
     * PREMIUM_180_DAYS becomes premium_180_days. Request code 10001 comes back through
     * onActivityResult, and the account id is passed as the purchase's extra payload string.
     */
    private void success(GooglePlayStore.Sku sku, boolean googlePlay) {
        String userId = String.valueOf(User.instance().getAccountId());
        
        if (googlePlay) {
            try {
                mGooglePlayStore.getIabHelper().launchPurchaseFlow(this, sku.name().toLowerCase(), 10001, mGooglePlayStore.mPurchaseFinishedListener, userId);
                
                return;
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Only one billing operation may run at a time; a second tap during a purchase
                // lands here and shows an error toast.
                new AppToast(this, "Ошибка при запуске покупки. Выполняется другая асинхронная операция");
            }
        } else {
            new AppToast(this, "Сервер не отвечает");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first; super runs only when the helper did not handle
        // it.
        if (mGooglePlayStore.getIabHelper() != null && !mGooglePlayStore.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onResume() {
        // The ad exists only after the first reward request, so resume and pause are null-guarded.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }
        
        super.onResume();
    }
    
    @Override
    public void onPause() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(this);
        }
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Releases in this order: pending handler work, the service binding and socket listener,
        // the in-flight request so its callbacks do not touch the destroyed screen, the overlay
        // window, the ad, and then the billing helper.
        handler.removeCallbacksAndMessages(null);
        
        mSocketServiceConnector.unbind(false);
        
        // The purchase push listener goes with the screen that registered it.
        if (mPurchaseListener != null) {
            SocketService.Control.instance().off("purchase", mPurchaseListener);
        }
        
        if (mCallSend != null) {
            mCallSend.cancel();
        }
        
        if (mLoading != null) {
            mLoading.hide();
        }
        
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(this);
        }
        
        if (mGooglePlayStore != null && mGooglePlayStore.getIabHelper() != null) {
            // disposeWhenFinished waits for a running async billing operation to end before
            // releasing the helper.
            mGooglePlayStore.getIabHelper().disposeWhenFinished();
        }
        
        super.onDestroy();
    }
}
