/*
 * Runs a Socket.IO connection inside an Android service and lets client processes use it over
 * Binder IPC. onStartCommand reads the user from the start intent, builds the socket for a
 * namespace taken from the user's region, adds session and app headers to every transport request,
 * and connects. Clients reach the socket through Control, a process-wide wrapper around the
 * ISocketService proxy, and the Binder forwards those calls to the socket. Listeners are wrapped
 * so that each socket event becomes empty, string or bytes calls on a remote
 * ISocketServiceEmitter. Connect, disconnect, start and destroy are reported to the single
 * ISocketServiceCallback a client sets.
 */
package gcd.bint.service;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.mmkv.MMKV;

import gcd.bint.App;
import gcd.bint.model.Game;
import gcd.bint.model.User;
import gcd.bint.util.DB;
import gcd.bint.util.OkHttp;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class SocketService extends Service {

    /**
     * Passed to reconnectionAttempts in onStartCommand: the manager gives up after this many
     * failed reconnects.
     */
    public static final int RECONNECT_ATTEMPT = 5;
    public static final String EVENT_WARNING = "warning";
    public static final String EVENT_USER_DATA = "user_data";
    public static final String EVENT_ONLINE_USERS = "online-users";
    public static final String EVENT_GET_STATS = "get_stats";
    public static final String EVENT_CHAT_MESSAGE = "chat-message";
    public static final String EVENT_CHAT_VOICE = "chat_voice";
    public static final String EVENT_REMOVE_MESSAGE = "remove-message";
    public static final String EVENT_SEARCH_MODS = "search_mods";
    public static final String EVENT_UPDATE_MODS_SECTION = "update_mods_section";
    public static final String EVENT_ADD_MODS_SECTION = "add_mods_section";
    public static final String EVENT_DELETE_MODS_SECTION = "delete_mods_section";
    public static final String EVENT_CHANGE_MODS_SECTION_POSITION = "change_mods_section_position";
    public static final String EVENT_GET_MODS = "get_mods";
    public static final String EVENT_GET_MODS_SECTIONS = "get_mods_sections";
    public static final String EVENT_MODS_VIEWS = "mods_views";
    public static final String EVENT_MODS_LIKES = "mods_likes";
    public static final String EVENT_MODS_INSTALLS = "mods_installs";
    public static final String EVENT_CONFIG_ERROR = "config_error";
    public static final String EVENT_OVERLAY_CHAT_TEXT = "chat_battle_text";
    public static final String EVENT_OVERLAY_CHAT_VOICE = "chat_battle_voice";
    public static final String EVENT_MODS_DOWNLOAD_REQUEST = "mods_download_request";
    public static final String EVENT_VOICE_TRANSFER = "voice_data_transfer";
    public static final String EVENT_MODS_DOWNLOAD_REQUEST_TEST = "mods_download_request_test";
    public static final String EVENT_GET_PING = "get_ping";
    public static final String EVENT_SERVER_ERROR = "server_error";
    public static final String EVENT_CHECK_USER_PREMIUM = "check_user_premium";
    public static final String EVENT_USER_BAN = "user_ban";
    public static final String EVENT_USER_IS_BANNED = "user_is_banned";
    public static final String EVENT_MOD_COMMENT = "mod-comment";
    public static final String EVENT_LOG_OUT_BATTLE = "logout_battle";
    public static final String EVENT_LOG_OUT_ACCOUNT = "logout_account";
    public static final String MODS_COMMENTS = "mods_comments";
    public static final String TEST = "test";

    /**
     * Set only by onStartCommand and null until then, so the Binder methods that use it need the
     * service to have been started, not just bound.
     */
    private Socket socket;
    /**
     * True from a start with an intent until onDestroy; clients read it through Binder.isRunning.
     */
    private boolean isRunning;
    /**
     * Set when the app's task is removed, so onDestroy skips the disconnect and destroy callbacks.
     */
    private boolean isTaskRemoved;

    /**
     * Set by Binder.setCallback; callback() clears it when a call finds the remote side dead or
     * missing.
     */
    public ISocketServiceCallback mISocketServiceCallback;

    /**
     * Lets callback() invoke any callback method, such as ISocketServiceCallback::onConnect, with
     * one shared error handling; the method may throw RemoteException.
     */
    private interface CallbackAction {
        void action(ISocketServiceCallback mISocketServiceCallback) throws Exception;
    }

    public interface IEmitter {
        void call(String data);

        void call(byte[] data);

        void call(JSONObject data);

        void call(JSONArray data);
    }

    /**
     * Base receiver that a client subclasses, overriding the call variants it needs; the Binder
     * invokes empty, string or bytes, and each forwards to a call overload.
     */
    public static class EmitterListener extends ISocketServiceEmitter.Stub {

        @Override
        public void empty() {
            call();
        }

        @Override
        public void string(final String data) {
            try {
                if (data.startsWith("{"))
                    call(new JSONObject(data));
                else if (data.startsWith("["))
                    call(new JSONArray(data));
                else call(data);
            } catch (final JSONException e) {
                // Text that starts like JSON but does not parse, such as "{oops", is only logged,
                // and no call overload runs.
                Timber.e(e);
            }
        }

        @Override
        public void bytes(final byte[] data) {
            call(data);
        }

        public void call() {
        }

        public void call(final Object data) {
        }

        public void call(final String data) {
        }

        public void call(final byte[] data) {
        }

        public void call(final JSONObject data) {
        }

        public void call(final JSONArray data) {
        }
    }

    /**
     * Process-wide singleton over the ISocketService proxy; init must supply a bound proxy first.
     * Every method catches its failure and returns a default (false, this or nothing) instead of
     * throwing.
     */
    public static final class Control {

        private static Control instance;
        private ISocketService service;

        /**
         * Created lazily on first use; the instance keeps whatever proxy init stored last.
         */
        public static Control instance() {
            if (Control.instance == null)
                Control.instance = new Control();
            return Control.instance;
        }

        /**
         * Until this runs, each call hits a null service and throws NullPointerException, which
         * exception() swallows, so the call does nothing.
         */
        public void init(final ISocketService service) {
            this.service = service;
        }

        public boolean isConnected() {
            try {
                return this.service.isConnected();
            } catch (final Exception e) {
                exception(e);
            }
            return false;
        }

        public boolean hasListeners(final String event) {
            try {
                return this.service.hasListeners(event);
            } catch (final Exception e) {
                exception(e);
            }
            return false;
        }

        /**
         * Returns this so that registrations can be chained, even when the call failed.
         */
        public Control once(final String event, final ISocketServiceEmitter emitter) {
            try {
                this.service.once(event, emitter);
            } catch (final Exception e) {
                exception(e);
            }
            return this;
        }

        public Control on(final String event, final ISocketServiceEmitter emitter) {
            try {
                this.service.on(event, emitter);
            } catch (final Exception e) {
                exception(e);
            }
            return this;
        }

        public void emit(final String event) {
            try {
                this.service.emitEmpty(event);
            } catch (final Exception e) {
                exception(e);
            }
        }

        /**
         * The Binder parses a string that starts with "{" or "[" as JSON before sending it. If
         * parsing fails, the event is not sent, and the -1 from emitString is ignored here.
         */
        public void emit(final String event, final String data) {
            try {
                this.service.emitString(event, data);
            } catch (final Exception e) {
                exception(e);
            }
        }

        public void emit(final String event, final byte[] data) {
            try {
                this.service.emitBytes(event, data);
            } catch (final Exception e) {
                exception(e);
            }
        }

        /**
         * Sent as text, which the Binder re-parses from its leading "{" into a JSONObject, so the
         * server receives an object, not a string.
         */
        public void emit(final String event, final JSONObject data) {
            try {
                this.service.emitString(event, data.toString());
            } catch (final Exception e) {
                exception(e);
            }
        }

        public void emit(final String event, final JSONArray data) {
            try {
                this.service.emitString(event, data.toString());
            } catch (final Exception e) {
                exception(e);
            }
        }

        public void off(final String event) {
            try {
                this.service.off(event);
            } catch (final Exception e) {
                exception(e);
            }
        }

        public void off(final String event, ISocketServiceEmitter emitter) {
            try {
                this.service.offListener(event, emitter);
            } catch (final Exception e) {
                exception(e);
            }
        }

        public void offAll() {
            try {
                this.service.offAll();
            } catch (final Exception e) {
                exception(e);
            }
        }

        /**
         * A dead remote or a missing proxy drops the proxy, so later calls fail the same quiet way
         * until init runs again; other errors are logged and the proxy is kept.
         */
        private void exception(final Exception e) {
            if (e instanceof DeadObjectException || e instanceof NullPointerException)
                this.service = null;
            else Timber.e(e);
        }
    }

    /**
     * Runs in the service process and forwards every ISocketService call to the socket.
     */
    private final class Binder extends ISocketService.Stub {

        /**
         * Maps each socket-side wrapper to the remote receiver it forwards to, so offListener can
         * find the wrapper for a receiver. Entries are added by on and removed only by
         * offListener; off and offAll leave them in place.
         */
        private final HashMap<Emitter.Listener, ISocketServiceEmitter> listeners = new HashMap<>();

        @Override
        public boolean isRunning() throws android.os.RemoteException {
            return SocketService.this.isRunning;
        }

        @Override
        public void setCallback(final ISocketServiceCallback mISocketServiceCallback) {
            SocketService.this.mISocketServiceCallback = mISocketServiceCallback;
        }

        @Override
        public boolean hasListeners(final String event) throws RemoteException {
            return SocketService.this.socket.hasListeners(event);
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return SocketService.this.socket.connected();
        }

        @Override
        public void on(final String event, final ISocketServiceEmitter listener) throws RemoteException {
            // A fresh wrapper is made per call, so registering one receiver twice for an event
            // adds two entries and delivers each event twice.
            final Emitter.Listener emitter = data -> on(event, data, listener);
            listeners.put(emitter, listener);
            SocketService.this.socket.on(event, emitter);
        }

        @Override
        public void once(final String event, final ISocketServiceEmitter listener) {
            // The once wrapper is not stored in listeners, so offListener cannot remove it;
            // off(event) or offAll can, and the socket drops it after its first delivery.
            SocketService.this.socket.once(event, data -> on(event, data, listener));
        }

        @Override
        public void off(final String event) throws RemoteException {
            SocketService.this.socket.off(event);
        }

        @Override
        public void offListener(String event, ISocketServiceEmitter emitter) throws RemoteException {
            // Removes only the first entry whose receiver equals the given one and whose wrapper
            // the socket holds for the event passed in. That wrapper is then unsubscribed from it.
            final Iterator<Map.Entry<Emitter.Listener, ISocketServiceEmitter>> iterator = listeners.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Emitter.Listener, ISocketServiceEmitter> it = iterator.next();
                // listeners(event) is the socket's current list, so a map entry whose wrapper off
                // or offAll already removed never matches here.
                if (it.getValue().equals(emitter) && SocketService.this.socket.listeners(event).contains(it.getKey())) {
                    iterator.remove();
                    SocketService.this.socket.off(event, it.getKey());
                    break;
                }
            }
        }

        @Override
        public int emitEmpty(final String event) {
            SocketService.this.socket.emit(event);
            return 0;
        }

        @Override
        public int emitString(final String event, final String data) {
            // A null payload sends the event with no arguments and counts as success.
            if (data == null) SocketService.this.socket.emit(event);
            else {
                try {
                    if (data.startsWith("{"))
                        SocketService.this.socket.emit(event, new JSONObject(data));
                    else if (data.startsWith("["))
                        SocketService.this.socket.emit(event, new JSONArray(data));
                    else SocketService.this.socket.emit(event, data);
                    // 0 reports the event as sent; -1 means the text began like JSON but failed to
                    // parse, so nothing was sent.
                    return 0;
                } catch (final JSONException e) {
                    Timber.e(e);
                    return -1;
                }
            }
            return 0;
        }

        @Override
        public int emitBytes(final String event, final byte[] data) {
            SocketService.this.socket.emit(event, data);
            return 0;
        }

        @Override
        public void offAll() {
            // Removes every listener on the socket, including the connect and disconnect handlers
            // set in onStartCommand, so onConnect and onDisconnect no longer reach the callback
            // afterwards.
            SocketService.this._off();
        }

        /**
         * Socket.IO passes listener arguments as an Object array. JSON values cross the process
         * boundary as text, and EmitterListener.string rebuilds them.
         */
        private void on(final String event, final Object[] args, final ISocketServiceEmitter emitter) {
            try {
                // An event without arguments is reported as an empty event.
                if (args.length == 0) {
                    emitter.empty();
                } else {
                    // Each argument is delivered as its own call, so an event carrying a JSON
                    // object and a byte array gives one string call and then one bytes call.
                    for (final Object data : args) {
                        if (data instanceof byte[]) emitter.bytes((byte[]) data);
                        else if (data instanceof JSONObject)
                            emitter.string(((JSONObject) data).toString());
                        else if (data instanceof JSONArray)
                            emitter.string(((JSONArray) data).toString());
                        else emitter.string((String) data);
                    }
                }
            } catch (final android.os.RemoteException e) {
                // The receiver's process is gone, so every listener of this event is removed from
                // the socket, including those of other receivers.
                if (e instanceof DeadObjectException)
                    SocketService.this.socket.off(event);
                else Timber.e(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each Binder built here keeps its own listeners map.
        return new Binder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        final MMKV db = DB.main();
        Timber.i("SocketService unbinded!");
        // The service stops on unbind only when this flag is set, and the flag is cleared so the
        // next unbind does not stop it again.
        if (db.getBoolean("socket_service_stop_self", false)) {
            Timber.i("SocketService stopSelf!");
            stopSelf();
            db.encode("socket_service_stop_self", false);
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A restart by the system after the process died brings no intent and so no user. The
        // service is left not running, so the next bind from MainActivity starts it with the user.
        if (intent == null) {
            Timber.w("Intent == null");
            return START_NOT_STICKY;
        }
        isRunning = true;
        Timber.i("SocketService started!");
        // A start intent without the user extra throws here, before any socket exists.
        final User user = Objects.requireNonNull(intent.getParcelableExtra("user"));
        Timber.d("---------- User.instance = %b", User.instance() == null);
        Timber.d("---------- getNickName = %s", User.instance().getNickName());
        Timber.d("---------- getRegion = %s", User.instance().getRegion());
        // Read once per start and sent by the header lambda below on every request, so a session
        // id stored later takes effect only on the next start.
        final String sessionId = DB.user().getString("session_id", null);
        try {
            // The same OkHttp client serves both polling calls and the WebSocket, for the library
            // defaults as well as for these options.
            final OkHttpClient client = OkHttp.instance().builder().build();
            IO.setDefaultOkHttpWebSocketFactory(client);
            IO.setDefaultOkHttpCallFactory(client);
            final IO.Options options = new IO.Options();
            options.callFactory = client;
            options.webSocketFactory = client;
            options.secure = true;
            options.upgrade = true;
            // forceNew gives this start its own manager instead of one cached for the same URL.
            options.forceNew = true;
            options.reconnection = true;
            options.reconnectionAttempts = RECONNECT_ATTEMPT;
            // Reconnects start 1000 ms after a drop, and a connection attempt that takes longer
            // than 30000 ms counts as failed.
            options.reconnectionDelay = 1000;
            options.timeout = 30000;
            // The root socket's manager opens a socket for the region namespace; for example,
            // region "EU" gives "/wotb/eu". Only that namespace socket is stored and connected.
            socket = IO.socket("https://socket.example", options).io().socket("/wotb/" + User.instance().getRegion().toLowerCase());
            // The manager emits EVENT_TRANSPORT for each transport it creates, such as polling and
            // then the WebSocket upgrade, so the headers reach every transport's requests.
            socket.io().on(Manager.EVENT_TRANSPORT, args -> {
                ((Transport) args[0]).on(Transport.EVENT_REQUEST_HEADERS, params -> {
                    @SuppressWarnings("unchecked") final Map<String, List<String>> headers = (Map<String, List<String>>) params[0];
                    headers.put("User-Agent", Collections.singletonList("android"));
                    headers.put("App-Version", Collections.singletonList(App.getInstance().INFO.versionName));
                    headers.put("Session-Id", Collections.singletonList(sessionId));
                    headers.put("Game", Collections.singletonList(Game.WOTB.name()));
                    // The Platinum-Key header is sent only when the user carries a key.
                    if (user.getPlatinumKey() != null)
                        headers.put("Platinum-Key", Collections.singletonList(user.getPlatinumKey()));
                }).on(Transport.EVENT_RESPONSE_HEADERS, headers -> {
                    @SuppressWarnings("unchecked") final Map<String, List<String>> responseHeaders = (Map<String, List<String>>) headers[0];
                    for (final Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                        final String header = entry.getKey();
                        final List<String> value = entry.getValue();
                        if (value != null) {
                            for (final String element : value) {

                            }
                        }
                    }
                });
            });
            // Through callback(), as no client may have set a callback yet.
            socket.on(Socket.EVENT_CONNECT, objects -> callback(ISocketServiceCallback::onConnect));
            socket.on(Socket.EVENT_DISCONNECT, objects -> callback(ISocketServiceCallback::onDisconnect));
            // Connecting runs asynchronously, so onStartCommand is reported right away, before
            // onConnect.
            socket.connect();
            callback(ISocketServiceCallback::onStartCommand);
        } catch (final URISyntaxException e) {
            Timber.e(e);
        }
        // The default result of Service.onStartCommand asks the system to recreate the service
        // after its process is killed, and that is how the null intent handled above arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    private void _off() {
        if (socket != null) socket.off();
    }

    private void _disconnect() {
        if (socket != null && socket.connected()) {
            socket.disconnect();
            Timber.i("Socket disconnected");
        }
    }

    private boolean _isConnected() {
        return socket != null && socket.connected();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Marked before stopSelf so that the onDestroy which follows skips the disconnect and
        // destroy callbacks.
        isTaskRemoved = true;
        stopSelf();
        Timber.i("SocketService task removed!");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (!isTaskRemoved) {
            callback(ISocketServiceCallback::onDisconnect);
            callback(ISocketServiceCallback::onDestroy);
        }
        // Listeners are removed before disconnecting, so the EVENT_DISCONNECT handler cannot send
        // a second onDisconnect after the one above.
        _off();
        _disconnect();
        isRunning = false;
        super.onDestroy();
        Timber.i("SocketService destroyed!");
    }

    private void callback(final CallbackAction action) {
        // Without a callback nothing is reported, and events that occur before setCallback are not
        // queued.
        if (mISocketServiceCallback == null) return;
        try {
            action.action(mISocketServiceCallback);
        } catch (final Exception e) {
            // A dead or missing receiver is dropped so later calls return early; other failures
            // are logged and the callback is kept.
            if (e instanceof DeadObjectException || e instanceof NullPointerException)
                mISocketServiceCallback = null;
            else Timber.e(e);
        }
    }
}
