/*
 * Drives the chat screens and SocketService under Robolectric against the server that
 * StandInServer.start() addresses. Each test opens a chat from the dashboard with a fixed or
 * signed-in session. It then checks the adapter's rows against history pages fetched straight from
 * the HTTP API with OkHttp. Where a job crosses users, client() opens a second Socket.IO
 * connection that joins the same room and posts messages, and it collects what it receives in the
 * received list, which the tests poll. The @After hook closes that socket. Every wait goes through
 * host.until with a millisecond limit and is asserted true.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gcd.bint.activity.BanHammerActivity;
import gcd.bint.activity.ChatsActivity;
import gcd.bint.activity.MainActivity;
import gcd.bint.activity.ModActivity;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.DateFormat;
import gcd.bint.service.SocketService;
import gcd.bint.util.Common;
import gcd.bint.util.ServiceConnector;
import gcd.bint.view.adapter.ChatMessagesAdapter;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** C1–C6 chats and the socket service; a second socket client plays another user where a job crosses users. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * As a JUnit rule, Host wraps each test and gives the dashboard, top-activity, stepping and
     * waiting helpers that every test here leans on.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Stays null in tests that never call client(), which is why closeClients checks it before
     * closing.
     */
    private Socket other;

    /** What the other user's socket received on their room's event and on remove-message. */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /**
     * Runs after every test, pass or fail, so the second user's socket never stays connected into
     * the next test.
     */
    @After
    public void closeClients() {
        if (other != null) other.close();
    }

    /** Another user's socket (session of the stand-in), joined to a chat room. */
    private void client(String session, String channel, String room) throws Exception {
        IO.Options options = new IO.Options();
        // One OkHttpClient carries both the HTTP polling calls and the websocket transport of this
        // Socket.IO client.
        OkHttpClient http = new OkHttpClient();
        options.callFactory = http;
        options.webSocketFactory = http;
        // forceNew gives this socket its own manager instead of a cached one for the same URL, so
        // it connects with its own Session-Id header.
        options.forceNew = true;
        options.extraHeaders = Collections.singletonMap("Session-Id", Collections.singletonList(session));
        other = IO.socket(StandInServer.start() + "/wotb/ru", options);
        // The room event is chat-<channel>, plus -<room> when a room is given: channel general
        // with no room listens on chat-general, and channel mod in room 42 on chat-mod-42.
        other.on("chat-" + channel + (room == null ? "" : "-" + room), args -> received.add((JSONObject) args[0]));
        other.on("remove-message", args -> received.add((JSONObject) args[0]));
        other.connect();
        // The connection is asserted up before joining, so a socket that never connects fails here
        // rather than in a later wait.
        assertTrue(host.until(other::connected, 10000));
        // A join payload carries join true and no message; post() sends the same event name with a
        // message instead.
        other.emit("chat-message", new JSONObject().put("join", true).put("channel", channel).put("room", room));
    }

    private void post(String channel, String room, String message) throws Exception {
        other.emit("chat-message", new JSONObject().put("channel", channel).put("room", room).put("message", message));
    }

    /**
     * remove-message payloads land in the same list but have no message field, so they never match
     * a non-empty text.
     */
    private boolean receivedMessage(String message) {
        return received.stream().anyMatch(json -> message.equals(json.optString("message")));
    }

    /**
     * Reads the server's history directly with the given session, so the expected rows never come
     * from the app; the room parameter is left out when room is null, as for the general channel.
     */
    private static JSONArray history(String session, String channel, String room, int page) throws Exception {
        String url = StandInServer.start() + "/api/v3/chat/history?game=wotb&channel=" + channel + "&page=" + page
                + (room == null ? "" : "&room=" + room);
        Request request = new Request.Builder().url(url).header("Session-Id", session).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Only the data array of the body is returned, and try-with-resources closes the
            // response.
            return new JSONObject(response.body().string()).getJSONArray("data");
        }
    }

    /**
     * The chats tile on the dashboard opens the general chat; opened() then waits until it has
     * loaded.
     */
    private ChatsActivity generalChat(String session) {
        host.dashboard(session).findViewById(R.id.chats).performClick();
        return opened();
    }

    private ChatsActivity opened() {
        // Waits first for ChatsActivity on top and then for at least one adapter row, so callers
        // can read row 0 at once.
        assertTrue(host.until(() -> host.top() instanceof ChatsActivity, 10000));
        ChatsActivity chats = (ChatsActivity) host.top();
        assertTrue(host.until(() -> adapter(chats).getItemCount() > 0, 10000));
        return chats;
    }

    /**
     * The cast holds as long as ChatsActivity puts a ChatMessagesAdapter on the messages list.
     */
    private static ChatMessagesAdapter adapter(ChatsActivity chats) {
        return (ChatMessagesAdapter) ((RecyclerView) chats.findViewById(R.id.messages)).getAdapter();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so this is
     * only used for rows near the top, such as 0 and 1.
     */
    private static View row(ChatsActivity chats, int position) {
        return ((RecyclerView) chats.findViewById(R.id.messages)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The adapter's rows from that position on are those messages, in that order. */
    private static void assertRows(JSONArray expected, ChatMessagesAdapter adapter, int from) throws Exception {
        // Compares ids only: with a first page of 20 messages, from = 20 checks the first message
        // of page 2 against adapter row 20.
        for (int i = 0; i < expected.length(); i++) assertEquals(expected.getJSONObject(i).getLong("id"), adapter.getItem(from + i).getId());
    }

    private static void send(ChatsActivity chats, String text) {
        EditText input = chats.findViewById(R.id.input);
        input.setText(text);
        // Fires the editor action the keyboard's send key would, which is the path the activity
        // sends on.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void socketServiceDeliversEventsWithoutPayloadAndReconnectsAfterADrop() throws Exception {
        String session = Host.signIn("eu");
        host.dashboard(session);
        SocketService.Control control = SocketService.Control.instance();
        assertTrue(host.until(control::isConnected, 10000));
        // Counts connect events only after the first connection is up, so a count of 1 means
        // exactly one reconnect.
        AtomicInteger connects = new AtomicInteger();
        // The no-argument call() override is the listener form through which the service delivers
        // an event without a payload.
        control.on("connect", new SocketService.EmitterListener() {
            @Override
            public void call() {
                connects.incrementAndGet();
            }
        });
        // The server's test hook drops this session's socket; the service must reconnect on its
        // own, with nothing from the test.
        Host.test("drop-socket", "session", session);
        // Passes only when the listener has fired exactly once and the control again reports
        // connected.
        assertTrue(host.until(() -> connects.get() == 1 && control.isConnected(), 15000));
    }

    @Test
    public void socketServiceRestartedWithoutAnIntentAndAReceiverTakenOffEachEvent() throws Exception {
        // the system restarts the sticky service after the process died: no intent; the app starts it again
        host.service(SocketService.class).onStartCommand(null, Service.START_FLAG_RETRY, 1);
        // The normal start from the dashboard follows, and the connection must still come up after
        // the null-intent start.
        host.dashboard("ru-developer-session");
        SocketService.Control control = SocketService.Control.instance();
        assertTrue(host.until(control::isConnected, 10000));
        // one receiver on several events, taken off each in turn
        SocketService.EmitterListener receiver = new SocketService.EmitterListener();
        List<String> events = List.of("a", "b", "c", "d");
        for (String event : events) control.on(event, receiver);
        for (String event : events) {
            // Each off must leave its own event with no listener, although the same receiver is
            // still registered on the later events.
            control.off(event, receiver);
            assertFalse(event, control.hasListeners(event));
        }
    }

    @Test
    public void generalChatPagesLiveMessagesAndSending() throws Exception {
        String session = "ru-developer-session";
        ChatsActivity chats = generalChat(session);
        ChatMessagesAdapter adapter = adapter(chats);
        // Both pages are fetched before any scrolling, so the expected order is fixed by the
        // server alone.
        JSONArray page1 = history(session, "general", null, 1), page2 = history(session, "general", null, 2);
        // On opening, only page 1 is loaded: the count equals its length.
        assertEquals(page1.length(), adapter.getItemCount());
        assertRows(page1, adapter, 0);
        ChatMessage newest = adapter.getItem(0);
        // createdAt is in seconds, so it is multiplied by 1000 for the millisecond time that
        // Common.date formats as HH_MM_SS.
        assertTrue(Host.texts(row(chats, 0)).contains(Common.date(newest.getCreatedAt() * 1000L, DateFormat.HH_MM_SS)));

        // older pages as the user scrolls to the end of the list, each newest first; a recycled row keeps no developer's font
        RecyclerView messages = chats.findViewById(R.id.messages);
        Typeface plain = ((TextView) row(chats, 1).findViewById(R.id.nickname)).getTypeface();
        // Scrolls a third of the height at a time until the list can go no further. After each
        // step, every visible row must show a non-plain nickname font exactly when its author has
        // the Developer role, which catches a recycled row keeping a developer's font.
        while (messages.canScrollVertically(1)) {
            messages.scrollBy(0, messages.getHeight() / 3);
            for (int i = 0; i < messages.getChildCount(); i++) {
                View row = messages.getChildAt(i);
                boolean developer = Arrays.asList(adapter.getItem(messages.getChildAdapterPosition(row)).getRoles()).contains("Developer");
                assertEquals(developer, !plain.equals(((TextView) row.findViewById(R.id.nickname)).getTypeface()));
            }
        }
        // Reaching the end loads page 2 after page 1, and no more rows than the two pages hold.
        assertTrue(host.until(() -> adapter.getItemCount() == page1.length() + page2.length(), 10000));
        assertRows(page2, adapter, page1.length());

        // The mod maker joins general and posts; the new message must show at the top, position 0.
        client("ru-modmaker-session", "general", null);
        post("general", null, "Hello from the mod maker");
        assertTrue(host.until(() -> adapter.getItem(0).getMessage().equals("Hello from the mod maker"), 10000));

        // Sending must reach the other user's socket, empty the input and put the sender's own
        // message at the top.
        send(chats, "Hi, mod maker");
        assertTrue(host.until(() -> receivedMessage("Hi, mod maker"), 10000));
        assertEquals("", ((EditText) chats.findViewById(R.id.input)).getText().toString());
        assertTrue(host.until(() -> adapter.getItem(0).getMessage().equals("Hi, mod maker"), 10000));
    }

    @Test
    public void modDiscussionFromTheModPage() throws Exception {
        String session = "ru-developer-session";
        MainActivity main = host.dashboard(session);
        RecyclerView log = main.findViewById(R.id.mods_log_list);
        // Waits for the mods log to lay out at least one row before opening the first mod.
        assertTrue(host.until(() -> log.getChildCount() > 0, 10000));
        log.getChildAt(0).performClick();
        // Text in the comment counter marks the mod page as loaded, so the counter's image is
        // clickable with data behind it.
        assertTrue(host.until(() -> host.top() instanceof ModActivity
                && ((TextView) host.top().findViewById(R.id.counter_of_comments)).length() > 0, 10000));
        // The mod_id extra becomes the room of the mod channel; getLongExtra yields 0 when the
        // extra is absent.
        String room = String.valueOf(host.top().getIntent().getLongExtra("mod_id", 0));
        host.top().findViewById(R.id.counter_of_comments_image).performClick();
        ChatsActivity chats = opened();
        // Unlike the general chat, a mod discussion shows the top_info header.
        assertEquals(View.VISIBLE, chats.findViewById(R.id.top_info).getVisibility());
        assertRows(history(session, "mod", room, 1), adapter(chats), 0);

        client("ru-modmaker-session", "mod", room);
        post("mod", room, "A question about this mod");
        assertTrue(host.until(() -> adapter(chats).getItem(0).getMessage().equals("A question about this mod"), 10000));
        send(chats, "An answer");
        assertTrue(host.until(() -> receivedMessage("An answer"), 10000));
    }

    @Test
    public void aClosedChatLeavesNoSocketListeners() {
        host.dashboard("ru-developer-session");
        SocketService.Control control = SocketService.Control.instance();
        assertTrue(host.until(control::isConnected, 10000));
        // setup() takes the chat through create, start and resume, registering its socket
        // listeners; close() takes it through destroy.
        ActivityController<ChatsActivity> chat = Robolectric.buildActivity(ChatsActivity.class,
                new Intent().putExtra("channel", ChatMessage.Channel.GENERAL)).setup();
        boolean registered = control.hasListeners("remove-message");
        chat.close();
        // Asserting that listeners existed before close keeps the final check from passing on a
        // chat that never registered any.
        assertTrue(registered);
        assertFalse(control.hasListeners("remove-message") || control.hasListeners("user_is_banned"));
    }

    @Test
    public void tappingANicknameMentionsItsAuthor() {
        ChatsActivity chats = generalChat("ru-developer-session");
        EditText input = chats.findViewById(R.id.input);
        row(chats, 0).findViewById(R.id.nickname).performClick();
        // Advances the main looper by one second so that focus and keyboard work posted by the
        // click has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(adapter(chats).getItem(0).getNickname() + ", ", input.getText().toString());
        assertTrue(input.hasFocus());
        // The soft keyboard must be shown through the app's own input method manager.
        assertTrue(shadowOf(App.getInstance().INPUT_METHOD_MANAGER).isSoftInputVisible());

        // typing on with a hardware keyboard keeps the input
        View root = chats.getWindow().getDecorView();
        for (KeyEvent key : new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)}) {
            // Each key event goes through pre-IME and normal dispatch from the decor view, as the
            // window delivers it, before focus is checked again.
            root.dispatchKeyEventPreIme(key);
            root.dispatchKeyEvent(key);
        }
        assertTrue(input.hasFocus());
    }

    @Test
    public void staffDeleteAMessageForEveryone() throws Exception {
        ChatsActivity chats = generalChat("ru-developer-session");
        ChatMessagesAdapter adapter = adapter(chats);
        client("ru-modmaker-session", "general", null);
        post("general", null, "Delete me");
        assertTrue(host.until(() -> adapter.getItem(0).getMessage().equals("Delete me"), 10000));
        // The id is kept to match the removal payload and to confirm that row 0 changed
        // afterwards.
        long id = adapter.getItem(0).getId();

        row(chats, 0).findViewById(R.id.delete).performClick();
        String title = chats.getString(R.string.dialog_delete_chat_message_title);
        // The confirmation dialog is found by its title text anywhere in the chat's window, and
        // its positive button by id.
        assertTrue(host.until(() -> Host.texts(chats.getWindow().getDecorView()).contains(title), 10000));
        chats.findViewById(R.id.positive).performClick();
        // A removal reaches the other user as a payload with this id and no message field, which
        // sets it apart from chat messages in received.
        assertTrue(host.until(() -> received.stream().anyMatch(json -> json.optLong("id") == id && !json.has("message")), 10000));
        assertTrue(host.until(() -> adapter.getItem(0).getId() != id, 10000));
    }

    @Test
    public void moderatorOpensTheBanHammerFromAMessage() {
        ChatsActivity chats = generalChat("eu-moderator-session");
        ChatMessage message = adapter(chats).getItem(0);
        // A moderator's tap on a message body opens BanHammerActivity, which must show the owner
        // in brackets before the nickname, and the sender's IP.
        row(chats, 0).findViewById(R.id.message).performClick();
        assertTrue(host.until(() -> host.top() instanceof BanHammerActivity, 10000));
        List<String> texts = Host.texts(host.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("[" + message.getOwner() + "] " + message.getNickname()));
        assertTrue(texts.toString(), texts.contains(message.getIp()));
    }

    @Test
    public void plainUsersGetNeitherDeleteNorBanHammer() throws Exception {
        ChatsActivity chats = generalChat(Host.signIn("asia"));
        assertEquals(View.GONE, row(chats, 0).findViewById(R.id.delete).getVisibility());
        row(chats, 0).findViewById(R.id.message).performClick();
        // One step lets any activity the tap started come up before the top is checked.
        host.step();
        assertFalse(host.top() instanceof BanHammerActivity);
    }

    @Test
    public void aBindingLeftBeforeItConnectsIsReleased() {
        ServiceConnector connector = new ServiceConnector(SocketService.class, new ServiceConnector.Listener() {
            public void connected(IBinder service, Object... args) {
            }

            public void disconnected() {
            }
        });
        // Two binds before the service connects, then a single unbind, must still leave no bound
        // connection once the looper has run.
        connector.bind(null);
        connector.bind(null);
        connector.unbind(false);
        host.step();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
