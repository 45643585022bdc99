/*
 * Runs as a foreground service that drives the overlay windows: two team player lists, chat
 * buttons, a chat list, an info panel and a premium notice. onStartCommand loads tank and map JSON
 * into shared static fields, starts binding to SocketService, then builds and attaches the
 * overlays. scan() installs a screen-capture listener. When a frame is recognised and no overlay
 * is showing, startPCR runs a PCR task that fills the lists row by row. The scanned names are then
 * searched through WoTBApi, and the matches are posted to a remote stats endpoint whose reply
 * rewrites the rows. Socket "get_stats" events rewrite rows later and may open voice transfers,
 * view work is funnelled through a main-looper Handler, and the bound client is reached only
 * through one stored IBINTServiceCallback.
 */
package gcd.bint.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.PlayerModel;
import gcd.bint.model.StrInt;
import gcd.bint.model.TankModel;
import gcd.bint.model.User;
import gcd.bint.model.VoiceTransfer;
import gcd.bint.service.SocketService.Control;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.PCR;
import gcd.bint.util.Screen;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.WoTBApi;
import gcd.bint.view.Overlay;
import gcd.bint.view.overlay.OverlayServiceButton;
import gcd.bint.view.overlay.PlayerList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * onStartCommand must run before scan() or the Binder messages. It creates the player lists and
 * mNoPremium, and several later paths use them without null checks.
 */
public final class BINTService extends Service {

    /**
     * Message codes for the main-thread handler; the Binder and the scan code send them with a
     * Bundle carrying a "visibility" or "value" key.
     */
    private final int HM_DEMO_PLAYER_LIST = 1;
    private final int HM_RESIZE_PLAYER_LIST = 2;
    private final int HM_ADD_PLAYER_TO_LIST = 3;
    private final int HM_ATTACH_REQUIRED_PREMIUM = 4;

    //region OkHttp

    private final OkHttpClient okHttp = OkHttp.instance().builder().build();
    /**
     * Holds the most recent stats POST so onDestroy can cancel it; each scan that reaches the
     * request step overwrites it.
     */
    private Call mCallSetTempApiData;

    //endregion

    //region Handler

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HM_DEMO_PLAYER_LIST:
                    // Only GONE and VISIBLE are handled; any other visibility value, such as
                    // INVISIBLE, matches no case and does nothing.
                    final int visibility = msg.getData().getInt("visibility");
                    switch (visibility) {
                        case View.GONE:
                            if (mPlayerListAllies != null && mPlayerListEnemies != null) {
                                mPlayerListAllies.hideWithAnimation();
                                mPlayerListEnemies.hideWithAnimation();
                            }
                            break;

                        case View.VISIBLE:
                            if (mPlayerListAllies != null && mPlayerListEnemies != null) {
                                // Both lists are filled with demo rows first. The isShown checks
                                // then skip the show animation for a list already on screen.
                                mPlayerListAllies.demo();
                                mPlayerListEnemies.demo();
                                if (!mPlayerListAllies.isShown()) {
                                    mPlayerListAllies.showWithAnimation();
                                }
                                if (!mPlayerListEnemies.isShown()) {
                                    mPlayerListEnemies.showWithAnimation();
                                }
                                // Because of the one-shot flag in
                                // calculatePlayerStatsListsMaxScale, only the first demo or scan
                                // in this service's life triggers the measurement.
                                calculatePlayerStatsListsMaxScale();
                            }
                            break;
                    }
                    break;

                case HM_RESIZE_PLAYER_LIST: {
                    if (mPlayerListAllies != null && mPlayerListEnemies != null) {
                        // The same scale value goes to both lists, so allies and enemies always
                        // keep the same size after a resize request.
                        final int value = msg.getData().getInt("value");
                        mPlayerListAllies.scale(value);
                        mPlayerListEnemies.scale(value);
                    }

                    break;
                }

                case HM_ATTACH_REQUIRED_PREMIUM: {
                    if (msg.getData().getBoolean("value")) {
                        // Unlike the other cases, there is no null check here, so this message
                        // depends on onStartCommand having created mNoPremium.
                        mNoPremium.attachToWindow();
                    } else {
                        mNoPremium.detachFromWindow();
                    }
                    break;
                }

                // Codes without a case, HM_ADD_PLAYER_TO_LIST included, fall through to the
                // default Handler behaviour.
                default:
                    super.handleMessage(msg);
            }
        }
    };

    //endregion

    //region Variables

    private final ServiceConnector mSocketServiceConnector = new ServiceConnector(SocketService.class, new ServiceConnector.Listener() {
        @Override
        public void connected(IBinder service, Object... object) {
            // The binder is wrapped as the socket service's interface. The order matters: Control
            // must be initialised with this stub before onEventListeners registers through
            // Control.instance().
            ISocketService stub = ISocketService.Stub.asInterface(service);
            try {
                StaticVars.SOCKET_SERVICE_IS_RUNNING = stub.isRunning();

                Control.instance().init(stub);

                onEventListeners();
            } catch (RemoteException e) {
                Timber.e(e);
            }
        }

        // A disconnect leaves the registered listeners in place; they are removed only by
        // offEventListeners in onDestroy.
        @Override
        public void disconnected() {

        }
    });

    /**
     * The current recognition task. Each new scan replaces it, and scannedPlayers lowers its
     * number_of_players for every name the search did not return.
     */
    private PCR pcr;

    /**
     * Scanned players that the name search matched, with account_id filled in. They are read by
     * getFoundPlayerByAccountId, getFoundAccountId and the voice-transfer setup, and cleared at
     * the start of each scan.
     */
    private final ArrayList<PCR.Player> mFoundPlayers = new ArrayList<>();

    /**
     * Pairs of nickname and tank id, one per row read by PCR. The stats handlers use them to
     * rebuild a TankModel for each nickname; duplicates are appended, not merged.
     */
    public final ArrayList<StrInt> mNicknameWithTankId = new ArrayList<>();

    /**
     * Set by Binder.setCallback; callback() clears it when the remote side turns out to be dead.
     */
    private IBINTServiceCallback mIBINTServiceCallback;

    private OverlayServiceButton mOverlayServiceButton;
    private PlayerList mPlayerListAllies;
    private PlayerList mPlayerListEnemies;
    private Overlay.Dev.BattleLoadingScreenProgress mBattleLoadingScreenProgress;
    private Overlay.Chat.Text.Button mChatTextButton;
    private Overlay.Chat.Text.List mChatTextList;
    private Overlay.Chat.Voice.Button mChatVoiceButton;

    /**
     * Voice transfers keyed by nickname; clearVoiceTransfers destroys them all together at each
     * new scan and in onDestroy.
     */
    private final HashMap<String, VoiceTransfer> mVoiceTransfers = new HashMap<>();

    private Overlay.Info mInfo;

    private Overlay.NoPremium mNoPremium;

    /**
     * Set by the capture listener while a recognised frame is handed on, which keeps a second
     * frame from entering in the meantime.
     */
    public boolean SCAN_PROCESS_LOCK;

    /**
     * Guards startPCR against starting a second pass. It is reset only by the PCR error callback
     * or at the start of scannedPlayers.
     */
    private boolean IS_SCANING_PROCESS;
    private long START_TIME_OF_SCAN;
    /**
     * Set by onTaskRemoved so that onDestroy skips the client onDestroy callback.
     */
    private boolean IS_TASK_REMOVED;

    /**
     * Byte counters. Validated "get_stats" payloads increase the accepted one, and callers of
     * addTransfferedTrafficInBytes increase the transferred one.
     */
    private long ACCEPTED_TRAFFIC_IN_BYTES;
    private long TRANSFERRED_TRAFFIC_IN_BYTES;

    /**
     * Lets callback() run any client call that may throw inside one shared error handler.
     */
    private interface CallbackAction {
        void action(IBINTServiceCallback callback) throws Exception;
    }

    /**
     * Reported through Binder.isRunning. It becomes true on the first onStartCommand, even one
     * that returns early, and false at the end of onDestroy.
     */
    private boolean isRunning;

    //endregion

    //region OnBind and OnUnbind

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Binder instance, but every instance reads and writes this same
        // service's state.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.i("BINT Service unbinded!");
        // The stored flag is one-shot: it is reset to false after stopSelf, so only the next
        // unbind after it is set stops the service.
        if (DB.main().getBoolean("bint_service_stop_self", false)) {
            Timber.i("BINT Service stopSelf!");
            stopSelf();
            DB.main().encode("bint_service_stop_self", false);
        }
        return super.onUnbind(intent);
    }

    //endregion

    //region onStartCommand

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is set before the intent checks, so a start that returns early still reports the
        // service as running.
        isRunning = true;

        if (intent == null) {
            Timber.w("Intent == null");
            // An early return here skips the foreground notification, the socket binding and the
            // creation of every overlay.
            return START_NOT_STICKY;
        }

        if (intent.getExtras() == null) {
            Timber.w("Extras == null");
            return START_NOT_STICKY;
        }

        Timber.i("BINT Service started!");

        // If the "permission" extra is missing, requireNonNull throws a NullPointerException and
        // the start fails.
        Screen.getInstance().setPermission(Objects.requireNonNull(intent.getExtras().getParcelable("permission")));

        try {
            // Both parses share one try block, so a JSONException on tanks_data also leaves
            // MAPS_DATA unassigned. The exception is only logged and the start goes on; a missing
            // extra throws a NullPointerException, which this catch does not handle.
            StaticVars.TANKS_DATA = new JSONObject(Objects.requireNonNull(intent.getExtras().getString("tanks_data")));
            StaticVars.MAPS_DATA = new JSONObject(Objects.requireNonNull(intent.getExtras().getString("maps_data")));
        } catch (JSONException e) {
            Timber.e(e);
        }

        // On Oreo and later the notification comes from Common.getNotification with id 1. Earlier
        // versions get a bare high-priority notification with id 0.
        startForeground(StaticVars.SDK_IS_OREO_AND_HIGHER ? 1 : 0, StaticVars.SDK_IS_OREO_AND_HIGHER ? Common.getNotification(this) : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH).build());

        // Binding is asynchronous; the socket listeners are registered later, in the connector's
        // connected callback.
        mSocketServiceConnector.bind(null);

        mInfo = new Overlay.Info(this);

        mNoPremium = new Overlay.NoPremium(this);

        // The boolean picks the allies list. Both lists start hidden until a scan finishes or a
        // demo shows them.
        mPlayerListAllies = new PlayerList(this, true);
        mPlayerListAllies.hide();

        mPlayerListEnemies = new PlayerList(this, false);
        mPlayerListEnemies.hide();

        mOverlayServiceButton = new OverlayServiceButton(this);

        // The chat overlays exist only when enabled in stored settings; otherwise they stay null,
        // and every helper below checks for that.
        if (DB.main().getBoolean("enable_chat_text", false)) {
            mChatTextList = new Overlay.Chat.Text.List(this);
            mChatTextButton = new Overlay.Chat.Text.Button(this);
        }

        if (DB.main().getBoolean("enable_chat_voice", false)) {
            mChatVoiceButton = new Overlay.Chat.Voice.Button(this);
        }

        attachChatTextList();
        attachPlayerLists();
        attachAllButtons();

        // This is a no-op if no client has set a callback yet.
        callback(IBINTServiceCallback::onStartCommand);

        // Uses the default Service result, which is sticky unless the app targets a very old SDK.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //region Getters

    public Overlay.NoPremium getNoPremium() {
        return mNoPremium;
    }

    public PlayerList getPlayerListAllies() {
        return mPlayerListAllies;
    }

    public PlayerList getPlayerListEnemies() {
        return mPlayerListEnemies;
    }

    public OverlayServiceButton getPlayerStatsButton() {
        return mOverlayServiceButton;
    }

    /**
     * true returns the allies list, false the enemies list.
     */
    public PlayerList getPlayerList(boolean isAllies) {
        return isAllies ? mPlayerListAllies : mPlayerListEnemies;
    }

    //endregion

    //region Scan

    public void scan() {
        // Installs a capture listener that judges every frame, replacing any earlier one, and then
        // starts capture; each frame either hides the visible overlays or may start a recognition
        // pass.
        Timber.i("startScan");
        Screen.getInstance().setImageCaptureListener(new Screen.AbstractListener() {
            @Override
            public void bitmap(Bitmap bitmap) {
                // The frame is classified even when overlays are visible, but in that branch the
                // result is not used.
                final PCR.CheckBitmap checkBitmap = PCR.isBattleLoadingScreen(bitmap);

                // While any overlay is showing, a frame only detaches the premium notice and hides
                // the buttons, the lists and the chat list. A pass can therefore start only on a
                // later frame, once everything is hidden.
                if (viewsIsVisible()) {
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("value", false);
                    Common.sendMessage(handler, HM_ATTACH_REQUIRED_PREMIUM, bundle);

                    handler.post(() -> {
                        hideAllButtons();
                        hidePlayerLists();
                        hideChatTextList();
                    });
                } else {
                    // The lock blocks other frames while this one is handed on; check() releases
                    // it at once, and from there the IS_SCANING_PROCESS guard in startPCR blocks
                    // repeats.
                    if (checkBitmap.isFirstNicknameFounded && !SCAN_PROCESS_LOCK) {
                        Timber.i("--->>> isFirstNicknameFounded");
                        SCAN_PROCESS_LOCK = true;
                        // Projection is stopped before the bitmap goes to PCR.
                        Screen.getInstance().stopProjection(false);

                        check(bitmap);
                    }
                }
            }

            @Override
            public void error(Throwable e) {
                Timber.e(e);
            }

            @Override
            public void stop() {
            }

            private void check(Bitmap bitmap) {
                SCAN_PROCESS_LOCK = false;

                startPCR(bitmap);
            }
        });
        Screen.getInstance().startImageCapture();
    }

    /**
     * A linear search that returns the first player with a matching account_id, or null when there
     * is none.
     */
    public PCR.Player getFoundPlayerByAccountId(long accountId) {
        PCR.Player player = null;

        for (PCR.Player p : mFoundPlayers) {
            if (p.account_id == accountId) {
                player = p;
                break;
            }
        }

        return player;
    }

    /**
     * Matches nicknames case-insensitively and returns the first account_id found, or 0 when no
     * player matches; callers treat only values above 0 as a hit.
     */
    public long getFoundAccountId(String nickname) {
        long accountId = 0;
        for (PCR.Player player : mFoundPlayers) {
            if (player.nickname.equalsIgnoreCase(nickname)) {
                accountId = player.account_id;
                break;
            }
        }

        return accountId;
    }

    /**
     * Runs one recognition pass over the captured bitmap. It resets the per-battle state and wires
     * the PCR listener that fills the lists and then starts the remote stats lookup.
     */
    private void startPCR(Bitmap bitmap) {
        if (IS_SCANING_PROCESS) {
            return;
        }

        IS_SCANING_PROCESS = true;
        START_TIME_OF_SCAN = System.currentTimeMillis();

        // The previous battle's voice transfers, matches and tank pairs are dropped first, so
        // lookups during this pass see only this pass's players.
        clearVoiceTransfers();
        mFoundPlayers.clear();
        mNicknameWithTankId.clear();

        // A still-running older task is cancelled, with interruption allowed, before the field is
        // pointed at the new one.
        if (pcr != null && pcr.getStatus() == AsyncTask.Status.RUNNING) {
            pcr.cancel(true);
        }

        pcr = (PCR) new PCR(bitmap, new PCR.Listener() {
            @Override
            public void prepare() {
                if (mPlayerListAllies != null) {
                    mPlayerListAllies.clear();
                }

                if (mPlayerListEnemies != null) {
                    mPlayerListEnemies.clear();
                }

                // Showing the chat list and buttons is posted to the main handler because these
                // are view calls.
                handler.post(() -> {
                    showChatTextList();
                    showAllButtons();
                });
            }

            @Override
            public void averageRating(int allies, int enemies) {
                Timber.i("[AVERAGE_RATING] Allies: %d, Enemies: %d", allies, enemies);
            }

            @Override
            public void readPlayerRow(PlayerModel pm) {
                Timber.i("[READ_PLAYER_ROW] Nickname: %s", pm.getNickName());

                // Each row goes to the list chosen by its isAllies flag; pl is null only if the
                // lists were never created.
                final PlayerList pl = getPlayerList(pm.isAllies());
                if (pl != null) {
                    pl.add(pm);
                }

                mNicknameWithTankId.add(new StrInt(pm.getNickName(), pm.getTank().getBintId()));
            }

            @Override
            public void error(String errorCode) {
                Timber.e("PCR: %s", errorCode);

                // Releasing the guard lets a later frame start a new pass; the socket is also told
                // to leave the battle.
                IS_SCANING_PROCESS = false;

                Control.instance().emit("logout_battle");
            }

            @Override
            public void scannedPlayers(ArrayList<PCR.Player> scannedPlayers) throws Exception {
                Timber.i("[FINISH]");

                // The guard is released before the network and JSON work, so an exception further
                // down still leaves a new scan possible.
                IS_SCANING_PROCESS = false;

                StringBuilder nicknames = new StringBuilder();

                // The names are joined with commas and no trailing separator: names a, b and c
                // give "a,b,c", and an empty list gives "".
                for (int i = 0; i < scannedPlayers.size(); i++) {
                    nicknames.append(scannedPlayers.get(i).nickname).append(i + 1 == scannedPlayers.size() ? "" : ",");
                }

                Timber.i("Nicknames: %s", nicknames.toString());

                final WoTBApi wotb = new WoTBApi(User.instance().getRegion());
                final JSONArray found_players = wotb.search(nicknames.toString());

                // When the search returns null, the method stops here: no USER_NOT_FOUND rows are
                // written and no stats request is sent.
                if (found_players == null) {
                    Timber.w("found_players == null");
                    return;
                }

                for (int i = 0; i < found_players.length(); i++) {
                    final JSONObject player = found_players.getJSONObject(i);

                    Timber.d("Found player: %s", player.toString());

                    final String nickname = player.getString("nickname");

                    // Names match case-insensitively, and the scanned player's nickname is
                    // overwritten with the spelling the search returned.
                    for (PCR.Player p : scannedPlayers) {
                        if (nickname.equalsIgnoreCase(p.nickname)) {
                            p.account_id = player.getLong("account_id");
                            p.nickname = nickname;
                            mFoundPlayers.add(p);
                        }
                    }
                }

                for (PCR.Player p : scannedPlayers) {
                    final String nickname = p.nickname;

                    // A scanned player the search did not return lowers the expected player
                    // count by one. Its row is replaced by a USER_NOT_FOUND row with zeroed stats.
                    if (!mFoundPlayers.contains(p)) {
                        pcr.number_of_players--;

                        Timber.d("Player not found --> number_of_players: %d", pcr.number_of_players);

                        // Any name the allies list does not report is routed to the enemies list.
                        boolean isAllies = mPlayerListAllies.hasName(nickname);

                        PlayerList pl = getPlayerList(isAllies);
                        int index = pl.getPosition(nickname);

                        TankModel t = null;

                        // There is no break, so the last matching pair wins, and t stays null when
                        // no row was read under that nickname.
                        for (StrInt s : mNicknameWithTankId) {
                            if (s.getString().equalsIgnoreCase(nickname)) {
                                t = new TankModel(s.getInt());
                            }
                        }

                        pl.set(index, new PlayerModel(PlayerModel.Status.USER_NOT_FOUND.getValue(), nickname, 0, "", "0", "0", "0", "0", "0", "0", "0", "0", t));
                    }
                }

                // The request body is a JSON array with one object per matched player, built by
                // toJSONObject(null).
                final JSONArray players = new JSONArray();
                for (PCR.Player p : mFoundPlayers) {
                    players.put(p.toJSONObject(null));
                }

                Timber.d("Players: %s", players.toString());

                final HttpUrl url = new HttpUrl.Builder()
                        .scheme("https")
                        .host("bint.dev")
                        .addPathSegments("api/v3/wotb/getPlayerStats")
                        .build();

                // The body is sent as JSON, and the header carries the current user's session id.
                final RequestBody requestBody = RequestBody.create(StaticVars.APPLICATION_JSON, players.toString());

                final Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Session-Id", User.instance().getSessionId())
                        .build();

                // The call is kept in the field for onDestroy to cancel; enqueue returns at once
                // and the reply is handled asynchronously.
                mCallSetTempApiData = okHttp.newCall(request);
                mCallSetTempApiData.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                    @Override
                    public void ok(JSONObject json) throws Exception {
                        // "ok" rewrites rows, "premium_required" asks the handler to attach the
                        // premium notice, and "error" is only logged; any other status does
                        // nothing.
                        switch (json.getString("status")) {
                            case "ok":
                                final JSONArray json_players = json.getJSONArray("players");

                                for (int i = 0; i < json_players.length(); i++) {
                                    final JSONObject json_player = json_players.getJSONObject(i);

                                    json_player.getLong("account_id");

                                    final String nickname = json_player.getString("nickname");

                                    json_player.getInt("tank_id");

                                    final JSONObject stats = json_player.getJSONObject("stats");

                                    TankModel t = null;

                                    for (StrInt s : mNicknameWithTankId) {
                                        if (s.getString().equalsIgnoreCase(nickname)) {
                                            t = new TankModel(s.getInt());
                                        }
                                    }

                                    // When a tank is known, its block in the stats has tank_id
                                    // swapped for the local bint_id and its winrate copied into t.
                                    // This happens before Converter.getSelectedRating reads the
                                    // same stats object.
                                    if (t != null) {
                                        if (stats.has("tank")) {
                                            stats.getJSONObject("tank").remove("tank_id");
                                            stats.getJSONObject("tank").put("bint_id", t.getBintId());

                                            if (stats.getJSONObject("tank").has("bint_winrate")) {
                                                t.setWinrate(stats.getJSONObject("tank").getInt("bint_winrate"));
                                            }
                                        }
                                    }

                                    // Each getString throws if its key is missing, and that leaves
                                    // the rest of the players in this response unprocessed.
                                    final String clan_tag = stats.getString("clan_tag");
                                    final String battles = stats.getString("battles");
                                    final String bint_winrate = stats.getString("bint_winrate");
                                    final String bint_damage = stats.getString("bint_damage");
                                    final String bint_eff = stats.getString("bint_eff");
                                    final String bint_wn6 = stats.getString("bint_wn6");
                                    final String bint_wn7 = stats.getString("bint_wn7");
                                    final String bint_wn8 = stats.getString("bint_wn8");
                                    final String alldata_bint_wn = Converter.getSelectedRating(stats);
                                    // Players without a platoon object get platoon number 0.
                                    final int platoon_number = json_player.has("platoon") ? json_player.getJSONObject("platoon").getInt("number") : 0;

                                    PlayerList playerList;

                                    if (mPlayerListAllies.hasName(nickname)) {
                                        playerList = mPlayerListAllies;
                                    } else {
                                        playerList = mPlayerListEnemies;
                                    }

                                    // Every row rewritten from this response is marked
                                    // IS_BINT_USER_ONLINE, at the position its nickname already
                                    // holds in the chosen list.
                                    playerList.set(playerList.getPosition(nickname), new PlayerModel(PlayerModel.Status.IS_BINT_USER_ONLINE.getValue(), nickname, platoon_number, clan_tag, battles, bint_winrate, bint_damage, bint_eff, bint_wn6, bint_wn7, bint_wn8, alldata_bint_wn, t));
                                }

                                // The client's rateApp callback fires only after every player in
                                // an "ok" reply has been written.
                                callback(IBINTServiceCallback::rateApp);
                                break;

                            case "premium_required":
                                final Bundle bundle = new Bundle();
                                bundle.putBoolean("value", true);
                                // Sent through the handler so that attaching the notice happens on
                                // the main thread.
                                Common.sendMessage(handler, HM_ATTACH_REQUIRED_PREMIUM, bundle);
                                break;

                            case "error":
                                Timber.i("Error");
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
            public void finish() {
                // Both lists are scaled to the stored size, 100 if none is set. Unlike the prepare
                // callback, this uses the lists without null checks.
                final int PLAYER_LIST_SIZE = DB.main().getInt("player_list_size", 100);

                mPlayerListAllies.scale(PLAYER_LIST_SIZE);
                mPlayerListEnemies.scale(PLAYER_LIST_SIZE);

                mPlayerListAllies.showWithAnimation();
                mPlayerListEnemies.showWithAnimation();

                mOverlayServiceButton.setVisibility(View.VISIBLE);

                calculatePlayerStatsListsMaxScale();
            }
        }).execute(this);
    }

    /**
     * A one-shot flag that is never reset, so the maximum-scale probe runs at most once per
     * service instance.
     */
    private boolean isCalculatePlayerStatsListsMaxScale;

    private void calculatePlayerStatsListsMaxScale() {
        if (!isCalculatePlayerStatsListsMaxScale) {
            isCalculatePlayerStatsListsMaxScale = true;

            final int PLAYER_LIST_SIZE = DB.main().getInt("player_list_size", 100);

            // The new thread only posts the work, so the scale calls themselves run on the main
            // thread.
            new Thread(() -> handler.post(() -> {
                // Grow both lists step by step until neither can be scaled further
                for (int i = 1; i < 1001; i++) {
                    // Because && short-circuits, enemies is scaled at step i only once allies
                    // returned 0 for that same i. The loop ends at the first i where both return
                    // 0, and after 1000 steps otherwise.
                    if (mPlayerListAllies.scale(i) == 0 && mPlayerListEnemies.scale(i) == 0) {
                        Timber.i("Stop at maximum progress: %d", i);
                        break;
                    }
                }

                // After probing, both lists go back to the stored size.
                mPlayerListAllies.scale(PLAYER_LIST_SIZE);
                mPlayerListEnemies.scale(PLAYER_LIST_SIZE);
            })).start();
        }
    }

    //endregion

    //region onConfigurationChanged

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //endregion

    //region Accepted and transferred traffic

    public void addAcceptedTrafficInBytes(byte[] bytes) {
        // A null array counts as zero bytes.
        this.ACCEPTED_TRAFFIC_IN_BYTES += bytes == null ? 0 : bytes.length;
    }

    public void addTransfferedTrafficInBytes(byte[] bytes) {
        this.TRANSFERRED_TRAFFIC_IN_BYTES += bytes == null ? 0 : bytes.length;
    }

    //endregion

    //region VoiceTransfers

    public void clearVoiceTransfers() {
        // Every transfer is destroyed before the map is emptied.
        for (Map.Entry<String, VoiceTransfer> voiceTransferEntry : mVoiceTransfers.entrySet()) {
            final VoiceTransfer voiceTransfer = voiceTransferEntry.getValue();
            voiceTransfer.destroy();
        }
        mVoiceTransfers.clear();
    }

    //endregion

    //region Socket event listeners

    private void ping() {
        // Emits "get_ping" with the current time in milliseconds as decimal text bytes, posted
        // through the main handler.
        handler.post(() -> Control.instance().emit("get_ping", String.valueOf(System.currentTimeMillis()).getBytes()));
    }

    /**
     * Kept in a field so offEventListeners can remove this exact instance.
     */
    private final SocketService.EmitterListener mPingListener = new SocketService.EmitterListener() {
        @Override
        public void call(byte[] bytes) {
            ping();
        }
    };

    private void onEventListeners() {
        // If the socket is already connected, one ping goes out now; otherwise the listener sends
        // a ping on each "connect" event.
        if (Control.instance().isConnected()) {
            ping();
        } else {
            Control.instance().on("connect", mPingListener);
        }

        Control.instance().on("get_stats", new SocketService.EmitterListener() {
            @Override
            public void call(byte[] bytes) {
                // Payloads that do not parse or carry no "status" are dropped and are not counted
                // as accepted traffic.
                final JSONObject json = Converter.newJSONObject(bytes);
                if (json == null || !json.has("status")) {
                    return;
                }

                addAcceptedTrafficInBytes(bytes);

                Timber.d("[EVENT_GET_STATS]: %s", json.toString());

                try {
                    // Only "needed_get_stats", "ok" and "not_real_user" are handled; any exception
                    // in a branch is logged and the event is dropped.
                    switch (json.getString("status")) {
                        case "needed_get_stats":
                            Timber.d("needed_get_stats: %s", json.toString());
                            final long account_id = json.getLong("account_id");

                            getFoundPlayerByAccountId(account_id);
                            break;

                        case "ok": {
                            // Rebuilds the row the same way as the HTTP reply does, except that
                            // the status comes from the optional "online" flag.
                            final JSONObject data = json.getJSONObject("data");

                            final String nickname = data.getString("nickname");

                            TankModel t = null;

                            for (StrInt s : mNicknameWithTankId) {
                                if (s.getString().equalsIgnoreCase(nickname)) {
                                    t = new TankModel(s.getInt());
                                }
                            }

                            final JSONObject stats = data.getJSONObject("stats");

                            if (t != null) {
                                if (stats.has("tank")) {
                                    stats.getJSONObject("tank").remove("tank_id");
                                    stats.getJSONObject("tank").put("bint_id", t.getBintId());

                                    if (stats.getJSONObject("tank").has("bint_winrate")) {
                                        t.setWinrate(stats.getJSONObject("tank").getInt("bint_winrate"));
                                    }
                                }
                            }

                            final String clan_tag = stats.getString("clan_tag");
                            final String battles = stats.getString("battles");
                            final String bint_winrate = stats.getString("bint_winrate");
                            final String bint_damage = stats.getString("bint_damage");
                            final String bint_eff = stats.getString("bint_eff");
                            final String bint_wn6 = stats.getString("bint_wn6");
                            final String bint_wn7 = stats.getString("bint_wn7");
                            final String bint_wn8 = stats.getString("bint_wn8");
                            final String alldata_bint_wn = Converter.getSelectedRating(stats);
                            final int platoon_number = data.has("platoon") ? data.getJSONObject("platoon").getInt("number") : 0;

                            // Stays NO_BINT_USER when the data has no "online" key.
                            PlayerModel.Status status = PlayerModel.Status.NO_BINT_USER;

                            if (data.has("online")) {
                                if (data.getBoolean("online")) {
                                    status = PlayerModel.Status.IS_BINT_USER_ONLINE;
                                    // A voice transfer is opened only for an online user whose
                                    // name was matched by the search (account id above 0). put
                                    // replaces any earlier entry stored under that nickname.
                                    long accountId = getFoundAccountId(nickname);
                                    if (accountId > 0) {
                                        mVoiceTransfers.put(nickname, new VoiceTransfer(BINTService.this, accountId, nickname));
                                    }
                                } else {
                                    status = PlayerModel.Status.IS_BINT_USER_NO_ONLINE;
                                }
                            }

                            PlayerList playerList;

                            if (mPlayerListAllies.hasName(nickname)) {
                                playerList = mPlayerListAllies;
                            } else {
                                playerList = mPlayerListEnemies;
                            }

                            playerList.set(playerList.getPosition(nickname), new PlayerModel(status.getValue(), nickname, platoon_number, clan_tag, battles, bint_winrate, bint_damage, bint_eff, bint_wn6, bint_wn7, bint_wn8, alldata_bint_wn, t));
                            break;
                        }

                        case "not_real_user": {
                            Timber.i("Not real user!");
                            // Hiding the chat list and player lists and showing the info panel
                            // with its text are posted to the main handler, in that order.
                            handler.post(() -> {
                                hideChatTextList();
                                hidePlayerLists();
                                attachInfo();

                                mInfo.setText(BINTService.this.getString(R.string.overlay_info_not_real_user));
                            });
                            break;
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
    }

    private void offEventListeners() {
        // The ping listener is removed by instance, while "get_stats" is removed by event name
        // alone.
        Control.instance().off("connect", mPingListener);
        Control.instance().off("get_stats");
    }

    //endregion

    //region Views actions

    public boolean viewsIsVisible() {
        // Returns true when any of seven overlays is shown. The service button is not among them,
        // so the button alone does not block a scan.
        final boolean mChatTextButtonIsShown = mChatTextButton != null && mChatTextButton.isShown();
        final boolean mChatVoiceButtonIsShown = mChatVoiceButton != null && mChatVoiceButton.isShown();
        final boolean mPlayerListAlliesIsShown = mPlayerListAllies != null && mPlayerListAllies.isShown();
        final boolean mPlayerListEnemiesIsShown = mPlayerListEnemies != null && mPlayerListEnemies.isShown();
        final boolean mChatTextListIsShown = mChatTextList != null && mChatTextList.isShown();
        final boolean mInfoIsShown = mInfo != null && mInfo.isShown();
        final boolean mNoPremiumIsShown = mNoPremium != null && mNoPremium.isShown();
        return mChatTextButtonIsShown
                || mChatVoiceButtonIsShown
                || mPlayerListAlliesIsShown
                || mPlayerListEnemiesIsShown
                || mChatTextListIsShown
                || mInfoIsShown
                || mNoPremiumIsShown;
    }

    public void secureFlagForAllViews(boolean enable) {
        // Only these four views take the secure flag; null ones are skipped.
        if (mChatTextButton != null) mChatTextButton.secureFlag(enable);
        if (mChatVoiceButton != null) mChatVoiceButton.secureFlag(enable);
        if (mPlayerListAllies != null) mPlayerListAllies.secureFlag(enable);
        if (mPlayerListEnemies != null) mPlayerListEnemies.secureFlag(enable);
    }

    public boolean checkEnableSecureFlagForAllViews() {
        // Returns true only when all four views exist and have the flag, so with a chat overlay
        // disabled (null) it is always false.
        return mChatTextButton != null && mChatTextButton.isSecureFlagEnable()
                && mChatVoiceButton != null && mChatVoiceButton.isSecureFlagEnable()
                && mPlayerListAllies != null && mPlayerListAllies.isSecureFlagEnable()
                && mPlayerListEnemies != null && mPlayerListEnemies.isSecureFlagEnable();
    }

    public boolean viewsIsAttachedToWindow() {
        // Returns true when at least one of these four views is attached; the other overlays are
        // not checked.
        final boolean mChatTextButtonIsAttachedToWindow = mChatTextButton != null && mChatTextButton.isAttachedToWindow();
        final boolean mChatVoiceButtonIsAttachedToWindow = mChatVoiceButton != null && mChatVoiceButton.isAttachedToWindow();
        final boolean mPlayerListAlliesIsAttachedToWindow = mPlayerListAllies != null && mPlayerListAllies.isAttachedToWindow();
        final boolean mPlayerListEnemiesIsAttachedToWindow = mPlayerListEnemies != null && mPlayerListEnemies.isAttachedToWindow();
        return mChatTextButtonIsAttachedToWindow
                || mChatVoiceButtonIsAttachedToWindow
                || mPlayerListAlliesIsAttachedToWindow
                || mPlayerListEnemiesIsAttachedToWindow;
    }

    public void attachBattleLoadingScreenProgress() {
        if (mBattleLoadingScreenProgress != null) {
            mBattleLoadingScreenProgress.attachToWindow();
        }
    }

    public void detachBattleLoadingScreenProgress() {
        if (mBattleLoadingScreenProgress != null) {
            mBattleLoadingScreenProgress.detachFromWindow();
        }
    }

    public void attachInfo() {
        if (mInfo != null) mInfo.attachToWindow();
    }

    public void detachInfo() {
        if (mInfo != null) mInfo.detachFromWindow();
    }

    public boolean noPremiumIsShown() {
        return mNoPremium != null && mNoPremium.isShown();
    }

    public void attachAllButtons() {
        if (mOverlayServiceButton != null) mOverlayServiceButton.attachToWindow();
        if (mChatTextButton != null) mChatTextButton.attachToWindow();
        if (mChatVoiceButton != null) mChatVoiceButton.attachToWindow();
    }

    public void detachAllButtons() {
        if (mOverlayServiceButton != null) mOverlayServiceButton.detachFromWindow();
        if (mChatTextButton != null) mChatTextButton.detachFromWindow();
        if (mChatVoiceButton != null) mChatVoiceButton.detachFromWindow();
    }

    public void showAllButtons() {
        // The service button is shown by setting its visibility, while the chat buttons use their
        // own show and hide methods.
        if (mChatTextButton != null) mChatTextButton.show();
        if (mChatVoiceButton != null) mChatVoiceButton.show();
        if (mOverlayServiceButton != null) mOverlayServiceButton.setVisibility(View.VISIBLE);
    }

    public void hideAllButtons() {
        if (mOverlayServiceButton != null) mOverlayServiceButton.setVisibility(View.GONE);
        if (mChatTextButton != null) mChatTextButton.hide();
        if (mChatVoiceButton != null) mChatVoiceButton.hide();
    }

    public void attachChatTextList() {
        if (mChatTextList != null) mChatTextList.attachToWindow();
    }

    public void detachChatTextList() {
        if (mChatTextList != null) mChatTextList.detachFromWindow();
    }

    public void showChatTextList() {
        if (mChatTextList != null) mChatTextList.show();
    }

    public void hideChatTextList() {
        if (mChatTextList != null) mChatTextList.hide();
    }

    public void attachPlayerLists() {
        if (mPlayerListAllies != null) mPlayerListAllies.attachToWindow();
        if (mPlayerListEnemies != null) mPlayerListEnemies.attachToWindow();
    }

    public void detachPlayerLists() {
        if (mPlayerListAllies != null) mPlayerListAllies.detachFromWindow();
        if (mPlayerListEnemies != null) mPlayerListEnemies.detachFromWindow();
    }

    public void showPlayerLists() {
        if (mPlayerListAllies != null) mPlayerListAllies.show();
        if (mPlayerListEnemies != null) mPlayerListEnemies.show();
    }

    public void hidePlayerLists() {
        if (mPlayerListAllies != null) mPlayerListAllies.hide();
        if (mPlayerListEnemies != null) mPlayerListEnemies.hide();
    }

    //endregion

    //region onTaskRemoved and onDestroy

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The flag is set before stopSelf so that onDestroy skips the client callback.
        IS_TASK_REMOVED = true;
        stopSelf();
        Timber.i("BINT Service task removed!");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Pending messages and posted runnables are dropped so that none of them touches the
        // overlays after they are detached below.
        handler.removeCallbacksAndMessages(null);

        // Cancels an in-flight stats request so its reply does not rewrite rows after teardown.
        if (mCallSetTempApiData != null) {
            mCallSetTempApiData.cancel();
            mCallSetTempApiData = null;
        }

        // Socket listeners come off before the unbind further down.
        offEventListeners();

        if (mChatVoiceButton != null) {
            // Recording stops before the voice transfers are destroyed.
            mChatVoiceButton.stopRecord();
        }

        clearVoiceTransfers();

        detachBattleLoadingScreenProgress();
        detachInfo();

        if (mNoPremium != null) mNoPremium.detachFromWindow();

        detachAllButtons();
        detachPlayerLists();
        detachChatTextList();

        mSocketServiceConnector.unbind(false);

        // Screen capture and projection both stop, so no more frames reach the scan listener.
        Screen.getInstance().stopImageCapture();
        Screen.getInstance().stopProjection(false);

        if (!IS_TASK_REMOVED) {
            callback(IBINTServiceCallback::onDestroy);
        }

        // Cleared last, so isRunning stays true through the whole teardown.
        isRunning = false;

        super.onDestroy();
        Timber.i("BINT Service destroyed!");
    }

    //endregion

    //region Binder

    private final class Binder extends IBINTService.Stub {

        @Override
        public boolean isRunning() throws RemoteException {
            // Binder methods run on binder threads; the view-changing ones only post messages to
            // the main handler.
            return isRunning;
        }

        @Override
        public void demoPlayerList(int visibility) throws RemoteException {
            final Bundle bundle = new Bundle();
            bundle.putInt("visibility", visibility);
            Common.sendMessage(handler, HM_DEMO_PLAYER_LIST, bundle);
        }

        @Override
        public void resizePlayerList(int value) throws RemoteException {
            final Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            Common.sendMessage(handler, HM_RESIZE_PLAYER_LIST, bundle);
        }

        @Override
        public void
        setCallback(IBINTServiceCallback callback) {
            // Replaces any earlier callback; passing null turns callback() into a no-op.
            mIBINTServiceCallback = callback;
        }

        @Override
        public void visibility(int visibility, int type) throws RemoteException {
        }
    }

    //endregion

    //region Callback

    private void callback(CallbackAction action) {
        // With no client registered, the action is skipped.
        if (mIBINTServiceCallback == null) {
            return;
        }

        try {
            action.action(mIBINTServiceCallback);
        } catch (Exception e) {
            // A DeadObjectException or a NullPointerException drops the stored callback, so later
            // calls become no-ops. Any other exception is logged and the callback is kept.
            if (e instanceof DeadObjectException || e instanceof NullPointerException) {
                mIBINTServiceCallback = null;
            } else {
                Timber.e(e);
            }
        }
    }

    //endregion

}
