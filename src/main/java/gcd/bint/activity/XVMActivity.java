/*
 * Runs the screen that switches the capture service on and off, sets the size of the player list
 * the service draws, and opens the mod screen. Turning the toggle on fetches tanks data and then
 * maps data, and stores both gzipped. It then asks for overlay permission where needed, and after
 * that for screen capture. Only when capture is granted in onActivityResult does the activity bind
 * to BINTService and start it with the user, the capture intent and both payloads.
 * StaticVars.BINT_SERVICE_IS_RUNNING is shared state: the service callback sets it, and the
 * toggle, the seek bar and onCreate read it. onDestroy sets mLoading to null, and the later
 * network callbacks test that field to learn the screen was left.
 */
package gcd.bint.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.ModsSection;
import gcd.bint.model.Singleton;
import gcd.bint.model.User;
import gcd.bint.service.BINTService;
import gcd.bint.service.IBINTService;
import gcd.bint.service.IBINTServiceCallback;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.util.LoadMod;
import gcd.bint.util.ModManager;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpDownloader;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.Screen;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.ServiceTools;
import gcd.bint.util.io.GZip;
import gcd.bint.view.Dialog;
import gcd.bint.view.Loading;
import gcd.bint.view.RateAppView;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class XVMActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that tell results apart in onActivityResult. 1 is passed to Screen for capture
     * and 2 to Common.grantOverlayPermissions.
     */
    private final int REQUEST_PERMISSION_MEDIA_PROJECTION = 1;
    private final int REQUEST_PERMISSION_OVERLAY = 2;
    /**
     * The what value the handler turns into loading-dialog text; the text travels in the message
     * data under the key "message".
     */
    private final int HM_LOADING_MESSAGE = 1;

    /**
     * One client serves both the tanks and the maps requests, so dispatcher().cancelAll() in
     * onDestroy reaches both of them; the sections request is built on its own client and is
     * cancelled through its Call.
     */
    private final OkHttpClient okHttp = OkHttp.instance().builder().build();

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case HM_LOADING_MESSAGE: {
                    // A message can arrive when no loading dialog exists, and it is then dropped.
                    if (mLoading != null) {
                        mLoading.setText(message.getData().getString("message"));
                    }
                    break;
                }
                default:
                    super.handleMessage(message);
            }
        }
    };

    private ContentFrameLayout content;
    private IBINTService mIBINTService;
    private Dialog mDialog;
    private AppOpsManager.OnOpChangedListener mOverlayPermissionsListener;
    private LoadMod mLoadMod;
    private String mTanksData;
    private String mMapsData;

    /**
     * On connect, the binder is wrapped in the AIDL proxy, the running state is read once, and a
     * callback is registered that keeps the static flag in step with the service. A
     * DeadObjectException means the service died during these calls, so the proxy is dropped and
     * the BINTService helper skips all later calls.
     */
    private final ServiceConnector mBINTServiceConnector = new ServiceConnector(BINTService.class, new ServiceConnector.Listener() {
        @Override
        public void connected(IBinder service, Object... objects) {
            mIBINTService = IBINTService.Stub.asInterface(service);

            try {
                StaticVars.BINT_SERVICE_IS_RUNNING = mIBINTService.isRunning();

                mIBINTService.setCallback(new IBINTServiceCallback.Stub() {
                    @Override
                    public void onStartCommand() throws RemoteException {
                        StaticVars.BINT_SERVICE_IS_RUNNING = true;
                    }

                    @Override
                    public void systemInfo() throws RemoteException { }

                    @Override
                    public void rateApp() throws RemoteException {
                        if (!DB.main().getBoolean("rate_app_dont_show_again", false)) {
                            // The view is added through the main-looper handler rather than
                            // directly, and nothing is added once the user has stored
                            // "rate_app_dont_show_again" as true.
                            handler.post(() -> content.addView(new RateAppView(XVMActivity.this)));
                        }
                    }

                    @Override
                    public void onDestroy() throws RemoteException {
                        StaticVars.BINT_SERVICE_IS_RUNNING = false;
                    }
                });
            } catch (Exception e) {
                if (e instanceof DeadObjectException) {
                    mIBINTService = null;
                } else {
                    Timber.e(e);
                }
            }
        }

        @Override
        public void disconnected() { }
    });

    private Call mCallGameVersion;
    private File mDownloadsDir, modApk;
    private Uri tree;
    private Loading mLoading;
    private OkHttpDownloader mOkHttpDownloader;
    private AppTextView mModNotInstalled;
    private AppButton mOpenModButton;
    private ConstraintLayout mPremiumRequired;
    private AppButton mBuyPremiumButton;
    private AppButton mBuyPlatinumKeyButton;
    private AppButton mScanTestButton;

    private SwitchCompat mServiceToggle;
    private AppCompatSeekBar mPlayerListSize;

    /**
     * Filled by the LoadMod callback and passed on to ModActivity as a JSON string.
     */
    private JSONObject mModData;
    private Call mCallLoadModsSections;
    /**
     * Maps a section id to that section's data as a JSON string; it is null until the first
     * open_mod click and again after a failed fetch.
     */
    private HashMap<Integer, String> mModsSections;

    private int player_list_size_progress;
    private boolean isSeekable;
    private AppTextView mPlayerListSizeProgressValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("----- onCreate -----");
        Common.fullScreenNoTitle(this);

        // The android.R.id.content frame is taken before the layout is inflated into it. Its
        // background shows behind the layout, and RateAppView is later added to this frame on top
        // of the layout.
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.xvm_activity);

        mServiceToggle = findViewById(R.id.service_toggle);

        // The first external files directory gets a "Downloads" folder; the log line is written
        // only when mkdirs actually creates it.
        mDownloadsDir = getExternalFilesDirs("Downloads")[0];
        if (!mDownloadsDir.exists()) {
            if (mDownloadsDir.mkdirs()) {
                Timber.i("Create dir: %s", mDownloadsDir.getAbsolutePath());
            }
        }

        mPremiumRequired = findViewById(R.id.premium_required);

        mBuyPremiumButton = findViewById(R.id.buy_premium);
        mBuyPlatinumKeyButton = findViewById(R.id.buy_platinum_key);

        mScanTestButton = findViewById(R.id.scan_test);

        // The purchase block is shown and its buttons wired only for a user with neither a
        // platinum key nor premium; otherwise those buttons get no listener.
        if (User.instance().getPlatinumKey() == null && !User.instance().isPremium()) {
            mPremiumRequired.setVisibility(View.VISIBLE);
            mBuyPremiumButton.setOnClickListener(this);
            mBuyPlatinumKeyButton.setOnClickListener(this);
        }

        mScanTestButton.setOnClickListener(this);

        mOpenModButton = findViewById(R.id.open_mod);
        mOpenModButton.setOnClickListener(this);

        // The toggle is set before its listener is attached, so restoring the running state does
        // not start the download chain.
        mServiceToggle.setChecked(StaticVars.BINT_SERVICE_IS_RUNNING);

        mServiceToggle.setTrackResource(StaticVars.BINT_SERVICE_IS_RUNNING ? R.drawable.switch_track_on : R.drawable.switch_track_off);

        mServiceToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mServiceToggle.setTrackResource(R.drawable.switch_track_on);

                // A fresh dialog is made each time the toggle goes on, and the callbacks below
                // test this field to learn whether the screen is still open.
                mLoading = new Loading(this);
                mLoading.setText(getString(R.string.loading_get_tanks_data));
                mLoading.show();

                // The two requests run in strict sequence: tanks, then maps, then startService. A
                // failure at either step stops the chain and turns the toggle off. Each payload is
                // stored gzipped and kept in a field, because both are passed to the service when
                // it starts.
                okHttp.newCall(new Request.Builder().url("https://game-api.example/tanks/tanks.json").build()).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                    @Override
                    public void ok(JSONObject response) throws Exception {
                        // Only the response's "data" object is kept, as a string: in the field for
                        // the service bundle and, compressed, under "tanks_data".
                        mTanksData = response.getJSONObject("data").toString();
                        DB.main().encode("tanks_data", GZip.compress(mTanksData));

                        Bundle b = new Bundle();
                        b.putString("message", getString(R.string.loading_get_maps_data));

                        // The next step's text reaches the dialog through the handler as
                        // HM_LOADING_MESSAGE rather than through a direct call on mLoading.
                        Common.sendMessage(handler, HM_LOADING_MESSAGE, b);

                        okHttp.newCall(new Request.Builder().url("https://game-api.example/maps/maps.json").build()).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                            @Override
                            public void ok(JSONObject response) throws Exception {
                                // Nothing starts once the screen is left. The dialog is hidden
                                // before the permission flow, which may open system screens or its
                                // own dialog.
                                if (mLoading == null) return;
                                mLoading.hide();

                                mMapsData = response.getJSONObject("data").toString();
                                DB.main().encode("maps_data", GZip.compress(mMapsData));

                                // This is the activity's own startService, not the Context method:
                                // it checks overlay permission and then requests capture.
                                startService();
                            }

                            @Override
                            public void error(Call call, IOException e) {
                                loadingFailed();
                            }
                        }));
                    }

                    @Override
                    public void error(Call call, IOException e) {
                        loadingFailed();
                    }
                }));
            } else {
                // Unchecking, including the setChecked(false) made by loadingFailed, unbinds and
                // stops the service whether or not it was running.
                mServiceToggle.setTrackResource(R.drawable.switch_track_off);
                mBINTServiceConnector.unbind(true);
                ServiceTools.stop(this, BINTService.class);
            }
        });

        mPlayerListSize = findViewById(R.id.player_list_size);

        // Returning isSeekable from the touch listener decides whether touches are consumed before
        // the seek bar sees them: false lets the bar move, and true would hold it still.
        mPlayerListSize.setOnTouchListener((v, event) -> isSeekable);

        // 100 is the default size, as the service applies it, until the user saves another value.
        player_list_size_progress = DB.main().getInt("player_list_size", 100);
        mPlayerListSize.setProgress(player_list_size_progress);

        mPlayerListSizeProgressValue = findViewById(R.id.player_list_size_progress_value);
        mPlayerListSizeProgressValue.setText(String.valueOf(player_list_size_progress));

        mPlayerListSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The value -1 marks that no change was accepted yet, so onStopTrackingTouch saves
            // nothing when every change came while the service was off.
            private int progress = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the service is off, drags neither change the label nor reach the service,
                // so the label keeps the stored value.
                if (StaticVars.BINT_SERVICE_IS_RUNNING) {
                    this.progress = progress;
                    Timber.d("progress: %d", progress);
                    mPlayerListSizeProgressValue.setText(String.valueOf(progress));
                    BINTService(service -> service.resizePlayerList(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                visibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                visibility(View.GONE);
                // Only the last value accepted while the service ran is saved, and only at the end
                // of the drag. For example, a drag from 100 to 140 stores 140, and the next
                // onCreate shows 140.
                if (progress != -1) DB.main().encode("player_list_size", progress);
            }

            // The start of a drag asks the service to show a demo list, with VISIBLE, and the end
            // hides it, with GONE. With the service off, only a toast appears, and only at the
            // start.
            private void visibility(int visibility) {
                if (StaticVars.BINT_SERVICE_IS_RUNNING) {
                    BINTService(service -> service.demoPlayerList(visibility));
                } else if (visibility == View.VISIBLE) {
                    new AppToast(XVMActivity.this, getString(R.string.xvm_activity_players_stats_list_size_toast));
                }
            }
        });

        // The activity rebinds on creation only if the service is already running. Otherwise
        // binding happens after capture is granted.
        if (StaticVars.BINT_SERVICE_IS_RUNNING) mBINTServiceConnector.bind(null);

        mDownloadsDir = getExternalFilesDirs("Downloads")[0];
        if (!mDownloadsDir.exists()) {
            if (mDownloadsDir.mkdirs()) {
                Timber.i("Create dir: %s", mDownloadsDir.getAbsolutePath());
            }
        }

        mModNotInstalled = findViewById(R.id.mod_not_installed);

        // The callback keeps the mod data and works out the installed state on its calling thread.
        // The "not installed" label and the open button are shown only when ModManager.Check
        // reports the mod missing, and that view change goes through runOnUiThread.
        mLoadMod = new LoadMod(this, 1L, modData -> {
            mModData = modData;

            ModModel modModel = new ModModel(modData);

            ModManager.Check modManagerCheck = new ModManager.Check(modModel);

            int visibility = modManagerCheck.installed() ? View.GONE : View.VISIBLE;

            runOnUiThread(() -> {
                mModNotInstalled.setVisibility(visibility);
                mOpenModButton.setVisibility(visibility);
            });
        });

    }

    @Override
    public void onClick(View view) {
        // open_mod loads the sections once and then opens ModActivity. The other three ids each
        // start their own activity.
        switch (view.getId()) {
            case R.id.open_mod: {
                // The sections are fetched only while the map is null. Once the map exists, later
                // clicks open the mod directly with its current contents; a failed fetch clears it.
                if (mModsSections == null) {
                    mModsSections = new HashMap<>();

                    mLoading = new Loading(this);
                    mLoading.setText(getString(R.string.loading_default));
                    mLoading.show();

                    HttpUrl modsSectionsUrl = new HttpUrl.Builder()
                            .scheme("https")
                            .host("game-api.example")
                            .addPathSegments("api/v3/mods/sections")
                            .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                            .build();

                    mCallLoadModsSections = OkHttp.instance()
                            .builder()
                            .build()
                            .newCall(new Request.Builder().url(modsSectionsUrl).build());

                    mCallLoadModsSections.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                        @Override
                        public void ok(JSONArray response) throws Exception {
                            mCallLoadModsSections = null;
                            // The mod is not opened once the screen is left.
                            if (mLoading == null) return;
                            mLoading.hide();

                            // Each array element becomes a ModsSection. For example, two sections
                            // with ids 3 and 7 give a map with two entries, keyed 3 and 7.
                            for (int i = 0; i < response.length(); i++) {
                                ModsSection section = new ModsSection(response.getJSONObject(i).toString());
                                // Each section is keyed by its id and stored as its data's JSON
                                // string, so the map can be passed as a Serializable extra.
                                mModsSections.put(section.getId(), section.getData().toString());
                            }

                            openMod(mModData);
                        }

                        @Override
                        public void error(Call call, IOException e) {
                            mCallLoadModsSections = null;
                            // The next click fetches the sections again.
                            mModsSections = null;
                            // An error can arrive after onDestroy has already cleared the dialog.
                            if (mLoading != null) mLoading.hide();
                        }
                    }));
                } else {
                    openMod(mModData);
                }
                break;
            }
            case R.id.buy_platinum_key: {
                startActivity(new Intent(this, PlatinumKeyActivity.class));
                break;
            }
            case R.id.buy_premium: {
                startActivity(new Intent(this, ShopActivity.class));
                break;
            }
            case R.id.scan_test: {
                startActivity(new Intent(this, ScanTestActivity.class));
                break;
            }
        }
    }

    /**
     * A failed tanks or maps request: the dialog goes and the toggle is off again, unless the
     * screen was left.
     */
    private void loadingFailed() {
        // setChecked runs the toggle listener and changes views, so this runs on the UI thread.
        // Setting the toggle to false goes through the listener's off branch.
        runOnUiThread(() -> {
            if (mLoading == null) return;
            mLoading.hide();
            mServiceToggle.setChecked(false);
        });
    }

    private void openMod(JSONObject modData) {
        // The sections map travels as a Serializable HashMap extra and the mod data as its JSON
        // string.
        startActivity(new Intent(this, ModActivity.class).putExtra("sections", mModsSections).putExtra("data", modData.toString()));
    }

    private void startService() {
        // On Marshmallow and higher without overlay permission, the dialog comes first and capture
        // is requested only after the grant; otherwise capture is requested at once.
        if (StaticVars.SDK_IS_MARSHMALLOW_AND_HIGHER && !Common.canDrawOverlays(this)) {
            dialogOverlayPermissions();
        } else {
            requestScreenPermissionAndStartService();
        }
    }

    /**
     * Screen is given request code 1, so the user's answer arrives in onActivityResult under
     * REQUEST_PERMISSION_MEDIA_PROJECTION. The bundle holds "test" as 1.
     */
    private void requestScreenPermissionAndStartService() {
        Bundle b = new Bundle();
        b.putInt("test", 1);
        Screen.getInstance().init(this, REQUEST_PERMISSION_MEDIA_PROJECTION, b);
    }

    public void dialogOverlayPermissions() {
        // The dialog is kept in a field so onDestroy can hide it; both buttons hide it and clear
        // the field themselves.
        mDialog = new Dialog(this);
        mDialog.canceledOnTouchOutside(true)
                .title(getString(R.string.dialog_overlay_permission_title))
                .message(getString(R.string.dialog_overlay_permission_message))
                .negative(getString(R.string.cancel), dialog -> {
                    dialog.hide();
                    mDialog = null;
                })
                .positive(getString(R.string.grant), dialog -> {
                    dialog.hide();
                    mDialog = null;

                    // The listener is kept in a field so onDestroy can stop watching. It also
                    // stops watching on its own first call, whatever op or package set it off.
                    Common.grantOverlayPermissions(this, REQUEST_PERMISSION_OVERLAY, mOverlayPermissionsListener = (op, packageName) -> {
                        App.getInstance().APP_OPS_MANAGER.stopWatchingMode(mOverlayPermissionsListener);

                        // Only a change to this package's overlay op brings this activity back to
                        // the front, reusing the existing instance through REORDER_TO_FRONT. The
                        // capture request then follows after 500 ms.
                        if (getPackageName().equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                            startActivity(new Intent(this, XVMActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                            handler.postDelayed(this::requestScreenPermissionAndStartService, 500);
                        }
                    });
                })
                .show();
    }

    /**
     * Every service call goes through here and does nothing while no proxy is held. A
     * DeadObjectException or NullPointerException drops the proxy, so later calls are skipped
     * until the connector connects again; any other exception is only logged.
     */
    private void BINTService(BINTServiceAction action) {
        if (mIBINTService == null) return;
        try {
            action.action(mIBINTService);
        } catch (Exception e) {
            if (e instanceof DeadObjectException || e instanceof NullPointerException) {
                mIBINTService = null;
            } else {
                Timber.e(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_PERMISSION_OVERLAY: {
                break;
            }
            case REQUEST_PERMISSION_MEDIA_PROJECTION: {
                // A refused capture, or a result with no intent, is only logged.
                if (resultCode != Activity.RESULT_OK) {
                    Timber.i("resultCode: %d", resultCode);
                } else if (intent == null) {
                    Timber.i("permission == null");
                } else {
                    Singleton.instance.setNickname("JHVDAYVYAVCXYVB");
                    // Binding and starting are both requested here; the bundle carries the user,
                    // the capture intent, and the tanks and maps strings kept from the two
                    // requests.
                    mBINTServiceConnector.bind(null);
                    Bundle b = new Bundle();
                    b.putParcelable("user", User.instance());
                    b.putParcelable("permission", intent);
                    b.putString("tanks_data", mTanksData);
                    b.putString("maps_data", mMapsData);
                    ServiceTools.start(this, BINTService.class, b, true);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes queued loading-text messages and the delayed capture request, so neither runs
        // after destruction.
        handler.removeCallbacksAndMessages(null);

        // The service is not stopped here, so it keeps running after the screen is left; only the
        // toggle's off branch stops it.
        mBINTServiceConnector.unbind(false);

        if (mLoading != null) {
            mLoading.hide();
            // Clearing the field is the signal the pending network callbacks test before they
            // touch the UI or start the service.
            mLoading = null;
        }

        if (mDialog != null) {
            mDialog.hide();
            mDialog = null;
        }

        if (mOverlayPermissionsListener != null) {
            App.getInstance().APP_OPS_MANAGER.stopWatchingMode(mOverlayPermissionsListener);
        }

        if (mOkHttpDownloader != null) {
            mOkHttpDownloader.cancel();
            mOkHttpDownloader = null;
        }

        if (mCallGameVersion != null) {
            mCallGameVersion.cancel();
            mCallGameVersion = null;
        }

        // The tanks, maps and sections requests end; their callbacks find no loading dialog.
        okHttp.dispatcher().cancelAll();
        if (mCallLoadModsSections != null) {
            mCallLoadModsSections.cancel();
            mCallLoadModsSections = null;
        }

        super.onDestroy();
    }

    /**
     * Lets service calls be written as lambdas that may throw, such as RemoteException, so the
     * BINTService helper handles each failure in one place.
     */
    private interface BINTServiceAction {
        void action(IBINTService service) throws Exception;
    }
}
