/*
 * Sells a platinum key. A valid email unlocks the buy button, and Google Play billing runs the
 * purchase. The purchase token is then posted to the server, which replies with the key. The key
 * can also arrive through a "purchase" event on the socket service. Both paths meet in success(),
 * which saves the key under "last_platinum_key", shows it and reloads the server's count of
 * remaining keys, which is also fetched at startup. onDestroy cancels a pending token upload,
 * hides the loading view, unbinds the socket service and disposes the billing helper.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import gcd.bint.R;
import gcd.bint.model.User;
import gcd.bint.service.ISocketService;
import gcd.bint.service.SocketService;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.purchase.GooglePlayStore;
import gcd.bint.util.purchase.IabHelper;
import gcd.bint.view.Loading;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppEditText;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PlatinumKeyActivity extends AppCompatActivity implements View.OnClickListener {
    private Loading mLoading;
    private AppTextView mLoose;
    private AppButton mBuy;
    private AppEditText mEmail;
    private AppTextView mPlatinumKey;
    private AppTextView mPlatinumKeyTips;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient okHttp = OkHttp.instance().builder().build();
    /**
     * Holds the token upload only while it is in flight; both callbacks reset it to null, so
     * onDestroy cancels just a pending request.
     */
    private Call mCallSend;
    private GooglePlayStore mGooglePlayStore;
    /**
     * Passed to launchPurchaseFlow; the same code returns through onActivityResult, where it is
     * handed to the billing helper.
     */
    private final int REQUEST_PURCHASE_FINISHED = 1;
    /**
     * On connect, a "purchase" listener is registered only if the service reports it is running;
     * success() posts its work to the UI thread, so it can be called from the listener's thread.
     */
    private final ServiceConnector mSocketServiceConnector = new ServiceConnector(SocketService.class, new ServiceConnector.Listener() {
        @Override
        public void connected(IBinder service, Object... args) {
            ISocketService socketService = ISocketService.Stub.asInterface(service);
            try {
                if(socketService.isRunning()) {
                    SocketService.Control.instance().on("purchase", new SocketService.EmitterListener() {
                        @Override
                        public void call(JSONObject json) {
                            try {
                                // toString(4) can throw JSONException; the catch then logs it and
                                // success() is skipped for that event.
                                Timber.i("Response: %s", json.toString(4));
                                success(json);
                            } catch (JSONException e) {
                                Timber.e(e);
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
        public void disconnected() {}
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        findViewById(android.R.id.content).setBackgroundResource(R.drawable.bg_image);
        setContentView(R.layout.platinum_key_activity);
        mLoose = findViewById(R.id.loose);
        mEmail = findViewById(R.id.email);
        mPlatinumKeyTips = findViewById(R.id.platinum_key_tips);
        mPlatinumKey = findViewById(R.id.platinum_key);
        mBuy = findViewById(R.id.buy);

        // mBuy gets its click listener only from the watcher below, so it does nothing until the
        // email field holds a valid address.
        mPlatinumKey.setOnClickListener(this);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmail = Common.validateEmail(Objects
                        .requireNonNull(s)
                        .toString()
                        .toLowerCase()
                        .trim()
                        .replaceAll("( +)", ""));

                if(!isEmail) {
                    mBuy.setOnClickListener(null);
                    mBuy.setAlpha(0.5f);
                } else {
                    mBuy.setOnClickListener(PlatinumKeyActivity.this);
                    mBuy.setAlpha(1f);
                }
            }
        });
        // The placeholder pattern is shown until a key has been saved by success().
        mPlatinumKey.setText(DB.main().getString("last_platinum_key", "XXXX-XXXX-XXXX-XXXX-XXXX"));
        Converter.fromHtmlWithLinks(this, findViewById(R.id.bottom_text), 0, getResources().getString(R.string.platinum_key_activity_bottom_text));

        mGooglePlayStore = new GooglePlayStore(this);
        mGooglePlayStore.setListener(new GooglePlayStore.Listener() {

            @Override
            public void load(GooglePlayStore.Sku sku, String price) {
                // The price is appended to the current label, e.g. "Buy" and "$1.99" give "Buy -
                // $1.99"; each further load call appends again.
                switch (sku) {
                    case PLATINUM_KEY:
                        mBuy.setText(String.format("%s - %s", mBuy.getText(), price));
                        break;
                }
            }

            @Override
            public void send(String productId, String purchaseToken) {
                mLoading = new Loading(PlatinumKeyActivity.this);
                mLoading.setText(getString(R.string.loading_in_process));
                mLoading.show();

                HttpUrl url = new HttpUrl.Builder().scheme("https").host("app.example")
                        .addPathSegments("api/v3/purchase/googlePlay")
                        .build();

                FormBody form = new FormBody.Builder()
                        .add("productId", productId)
                        .add("token", purchaseToken)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(form)
                        .addHeader("Session-Id", User.instance().getSessionId())
                        .build();

                mCallSend = okHttp.newCall(request);
                mCallSend.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                    @Override
                    public void ok(JSONObject json) throws Exception {
                        mCallSend = null;
                        mLoading.hide();
                        // A "success" status goes to success(json), "error" is only logged, and
                        // any other status is ignored; the overlay is hidden in every case.
                        switch (json.getString("status")) {
                            case "success":
                                success(json);
                                break;
                            case "error":
                                Timber.w("Error purchase");
                                break;
                        }
                    }

                    @Override
                    public void error(Call call, IOException e) {
                        mCallSend = null;
                        mLoading.hide();
                        Timber.e(e);
                    }
                }).responseLog());
            }

            @Override
            public void error(String msg) {
                Timber.e(msg);
            }
        });

        mSocketServiceConnector.bind(null);

        setLoose();
    }

    /**
     * optString returns an empty string when "platinumKey" is absent, and that empty value is then
     * saved and shown. The key is saved, the remaining count is refreshed and the key tips are
     * revealed, all on the UI thread.
     */
    private void success(JSONObject json) {
        runOnUiThread(() -> {
            DB.main().encode("last_platinum_key", json.optString("platinumKey"));
            setLoose();
            mPlatinumKey.setText(json.optString("platinumKey"));
            mPlatinumKey.setAlpha(1f);
            mPlatinumKeyTips.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Fires an unauthenticated GET for the number of unsold keys; only status "ok" updates the
     * label, formatted through the platinum_key_activity_loose string and posted to the UI thread.
     */
    private void setLoose() {
        Call call = okHttp.newCall(new Request.Builder()
                .url(new HttpUrl.Builder().scheme("https").host("app.example")
                        .addPathSegments("api/v3/app/loosePlatinumKeysCount")
                        .build())
                .get()
                .build()
        );
        call.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(JSONObject json) throws Exception {
                switch (json.getString("status")) {
                    case "ok":
                        runOnUiThread(() -> mLoose.setText(String.format(
                                getString(R.string.platinum_key_activity_loose),
                                json.optInt("count")
                        )));
                        break;
                }
            }

            @Override
            public void error(Call call, IOException e) {
                Timber.e(e);
            }
        }).responseLog());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy:
                try {
                    // The product id is the enum name lowercased ("platinum_key"), and the last
                    // argument is the raw email text; a purchase already in progress throws
                    // IabAsyncInProgressException, which is only logged.
                    mGooglePlayStore.getIabHelper().launchPurchaseFlow(
                            PlatinumKeyActivity.this,
                            GooglePlayStore.Sku.PLATINUM_KEY.name().toLowerCase(),
                            REQUEST_PURCHASE_FINISHED,
                            mGooglePlayStore.mPurchaseFinishedListener,
                            Objects.requireNonNull(mEmail.getText()).toString()
                    );
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Timber.e(e);
                }
                break;
            case R.id.platinum_key:
                // Copies whatever the key label shows, including the placeholder, and confirms
                // with a toast.
                Common.clipboard(null, mPlatinumKey.getText().toString());
                new AppToast(this, getString(R.string.platinum_key_activity_copied_to_clipboard));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // When the helper is null the result is dropped, and super is not called either; otherwise
        // super gets only the results the helper does not claim.
        if (mGooglePlayStore.getIabHelper() != null) {
            // Pass on the activity result to the helper for handling
            if (!mGooglePlayStore.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before super.onDestroy so that callbacks cannot touch the finished screen's
        // views or the loading overlay.
        handler.removeCallbacksAndMessages(null);
        mSocketServiceConnector.unbind(false);
        if(mCallSend != null) mCallSend.cancel();
        if(mLoading != null) mLoading.hide();
        if(mGooglePlayStore != null) {
            if(mGooglePlayStore.getIabHelper() != null)
                mGooglePlayStore.getIabHelper().disposeWhenFinished();
        }
        super.onDestroy();
    }

}
