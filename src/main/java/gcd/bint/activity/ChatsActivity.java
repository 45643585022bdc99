/*
 * Runs one chat screen: it joins a channel and optional room over the app's socket service, loads
 * paged history over HTTPS and shows both in a RecyclerView. Socket callbacks and HTTP responses
 * never touch views directly; each packs its JSON into a Bundle and posts it to a main-looper
 * Handler, which builds ChatMessage rows and updates the adapter. onCreate must read the channel
 * and room extras before it builds the event name, the socket listeners and the first history
 * request, since all three use them. onDestroy undoes the setup: it leaves the room, drops the
 * listeners and cancels pending calls. A nested BaseAdapter with its own Row view renders message
 * stats, clan tag and role colours.
 */
package gcd.bint.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.DateFormat;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.Role;
import gcd.bint.model.User;
import gcd.bint.model.UserAgent;
import gcd.bint.service.SocketService;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;
import gcd.bint.util.Keyboard;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.view.Dialog;
import gcd.bint.view.Loading;
import gcd.bint.view.RecyclerTouchListener;
import gcd.bint.view.adapter.ChatMessagesAdapter;
import gcd.bint.widget.AppEditText;
import gcd.bint.widget.AppResizableImageView;
import gcd.bint.widget.AppTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ChatsActivity extends AppCompatActivity {
    /**
     * Callbacks raised by MessagesAdapter rows: a nickname tap passes its text, and a message tap
     * passes the ChatMessage, the latter only for developers, administrators and moderators.
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    private interface MessagesListener {
        void clickOnNickName(final String nick);
        void clickOnMessage(final ChatMessage message);
    }

    private ContentFrameLayout content;
    private AppTextView mTopInfo;
    AppEditText mInput;

    private Loading mLoading;

    /**
     * Set from the required "channel" extra; its lowercase name goes into the socket event name,
     * every emitted message and the history query.
     */
    private ChatMessage.Channel channel;
    private ModModel mod;
    /**
     * Optional room from the intent; null means no "room" key or query parameter is sent anywhere.
     */
    private String room;

    private RecyclerView mMessages;
    ChatMessagesAdapter mChatMessagesAdapter;
    private LinearLayoutManager mRecyclerViewLayoutManager;

    /**
     * Total reported in the history response meta; loadMore compares it with the adapter's item
     * count to decide whether another page exists.
     */
    long TOTAL_MESSAGES;
    private long COUNT_MESSAGES;
    /**
     * History page number; starts at 1 for the initial load and is incremented before each further
     * request, so the second request asks for page 2.
     */
    int PAGE = 1;

    private final int REQUEST_CODE_BAN_HAMMER = 1;

    /**
     * Socket event name for this channel and room, kept so onDestroy can unsubscribe exactly the
     * same name.
     */
    private String EVENT;

    private Call mCallGetLastMessages;
    Call mCallDeleteMessage;

    LinearLayout mLoadMore;
    Dialog mDialog;

    /**
     * Background style of the last built row: 0 and 1 alternate as stripes, 2 marks the user's own
     * message.
     */
    private int MESSAGE_BACKGROUND;

    private final int HM_ADD_MESSAGE = 1;
    private final int HM_REMOVE_MESSAGE = 2;
    /**
     * Bound to the main looper so every adapter change runs on the UI thread, whatever thread the
     * socket or HTTP callback that posted the Message ran on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case HM_ADD_MESSAGE: {
                    try {
                        // load_more is set on every history row and absent for live socket
                        // messages; finish_load_more is set only on the last row of a page fetched
                        // by scrolling.
                        boolean isLoadMore = m.getData().getBoolean("load_more", false);
                        boolean isFinishLoadMore = m.getData().getBoolean("finish_load_more", false);

                        @SuppressWarnings("ConstantConditions")
                        JSONObject json = new JSONObject(m.getData().getString("data"));
                        Timber.d("Chat message: %s", json);

                        // Flips the stripe: 1 becomes 0, while 0 and 2 become 1. For example,
                        // after an own message (2) the next row gets 1, then 0.
                        MESSAGE_BACKGROUND = MESSAGE_BACKGROUND == 1 ? 0 : 1;

                        // A message counts as the user's own when its message text begins with the
                        // current user's nickname.
                        boolean isMyMessage = json.getString("message").startsWith(User.instance().getNickName());
                        // Own messages force style 2 and also store it, so the stripe restarts
                        // from 1 on the next row.
                        MESSAGE_BACKGROUND = isMyMessage ? 2 : MESSAGE_BACKGROUND;

                        int message_background = isMyMessage ? 2 : MESSAGE_BACKGROUND;
                        ChatMessage chatMessage = new ChatMessage(json, message_background);
                        // Live socket messages go to the top (index 0). History rows, page 1
                        // included, arrive with load_more set and are appended at the bottom.
                        mChatMessagesAdapter.add(isLoadMore ? mChatMessagesAdapter.getItemCount() : 0, chatMessage);
                        // mLoadMore is made visible in loadMore and hidden only here, on the last
                        // row of a scrolled page.
                        if (isFinishLoadMore) {
                            mLoadMore.setVisibility(View.GONE);
                            mChatMessagesAdapter.loadMoreIsFinished();
                        }
                        mChatMessagesAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
                break;

                // Removal is keyed by the server message id; an event without an id yields 0
                // through optLong.
                case HM_REMOVE_MESSAGE: {
                    long id = m.getData().getLong("id");
                    mChatMessagesAdapter.remove(id);
                    mChatMessagesAdapter.notifyDataSetChanged();
                } break;

                default:
                    super.handleMessage(m);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.fullScreenNoTitle(this);

        // The window's content frame gets the background image before the layout is inflated into
        // it, so the image shows behind the chat layout.
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.chats_activity);

        mTopInfo = findViewById(R.id.top_info);
        mInput = findViewById(R.id.input);
        mMessages = findViewById(R.id.messages);
        mLoadMore = findViewById(R.id.loadmore);

        // requireNonNull makes a missing channel extra fail at once with a NullPointerException
        // rather than later, when names are built from it.
        channel = (ChatMessage.Channel) Objects.requireNonNull(getIntent().getSerializableExtra("channel"));
        room = getIntent().getStringExtra("room");

        Timber.d("Room: %s", room);

        // The mod extra is a JSON string; when it is present, the top bar shows the mod's name in
        // the current locale's language.
        if (getIntent().hasExtra("mod")) {
            try {
                String model = getIntent().getStringExtra("mod");
                @SuppressWarnings("ConstantConditions")
                JSONObject json = new JSONObject(model);
                mod = new ModModel(json);

                mTopInfo.setVisibility(View.VISIBLE);
                mTopInfo.setText(String.format(getString(R.string.mod_comments_activity_top_info), mod.getName(StaticVars.LOCALE.getLanguage())));
            } catch (JSONException e) {
                Timber.e(e);
                // A malformed mod extra closes the screen; the return stops onCreate before any
                // socket listener is registered or the room is joined.
                finish();
                return;
            }
        }

        // Example: a channel whose lowercase name is abc gives chat-abc without a room and
        // chat-abc-7 with room 7.
        EVENT = "chat-" + channel.name().toLowerCase() + (room == null ? "" : "-" + room);

        // The listeners only serialize the JSON into a Bundle and post it to the handler, leaving
        // all view work to the main thread.
        SocketService.Control.instance().on(EVENT, new SocketService.EmitterListener() {
            @Override
            public void call(final JSONObject json) {
                Timber.i("Response: %s", json.toString());

                Bundle b = new Bundle();
                b.putString("data", json.toString());
                Common.sendMessage(handler, HM_ADD_MESSAGE, b);
            }
        }).on("remove-message", new SocketService.EmitterListener() {
            @Override
            public void call(final JSONObject json) {
                Timber.i("Response: %s", json.toString());

                Bundle b = new Bundle();
                b.putLong("id", json.optLong("id"));
                Common.sendMessage(handler, HM_REMOVE_MESSAGE, b);
            }
        }).on("user_is_banned", new SocketService.EmitterListener() {
            @Override
            public void call(final JSONObject json) {
                Timber.i("Response: %s", json.toString());
            }
        });

        mInput.setFocusChangeListener((v, hasFocus) -> {
        });

        // Keeps the keyboard from switching to a fullscreen extract editor, for example in
        // landscape.
        mInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            // Any of these actions, including IME_NULL from a hardware Enter key, sends the
            // message, so sending works whatever action button the keyboard shows.
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_NULL
            ) {

                // Empty input sends nothing; the event is still consumed and focus stays on the
                // field.
                if (TextUtils.isEmpty(v.getText())) {
                    mInput.setFocusable(true);
                    mInput.requestFocus();

                    return true;
                }

                try {
                    // room() emits on the same chat-message event, but with a join or leave key
                    // instead of a message key.
                    JSONObject message = new JSONObject()
                            .put("channel", channel.name().toLowerCase())
                            .put("message", mInput.getText());

                    if (room != null) {
                        message.put("room", room);
                    }

                    SocketService.Control.instance().emit("chat-message", message);
                } catch (JSONException e) {
                    Timber.e(e);
                }

                // Cleared only after the emit, so the text is read before it disappears.
                if (!TextUtils.isEmpty(v.getText()))
                    {assert mInput.getText() != null; mInput.getText().clear();}

                return true;
            }

            return false;
        });

        // The adapter must exist before the touch listener and the first history page, whose
        // handler messages add to it.
        newChatMessagesAdapter();

        mMessages.addOnItemTouchListener(new RecyclerTouchListener(this, mMessages, new RecyclerTouchListener.GestureListener() {
            @Override
            public void onClick(final int position, final View view) {
                try {
                    mChatMessagesAdapter.getItem(position);

                    mChatMessagesAdapter.setSelectedPosition(position);
                    ChatMessagesAdapter.ViewHolder vh = (ChatMessagesAdapter.ViewHolder) mMessages.findViewHolderForAdapterPosition(position + 1);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onLongClick(int position, View view) {
            }
        }));

        // The join is emitted before page 1 is requested; live rows go to the top and history rows
        // to the bottom, so both can arrive in any order.
        room("join");

        getHistory(PAGE, false);
    }

    /**
     * One client per activity, shared by the history and delete requests; each Call is kept in a
     * field so onDestroy can cancel it.
     */
    @SuppressWarnings("NullableProblems")
    final OkHttpClient okHttp = OkHttp.instance().builder().build();

    /**
     * GET last messages
     */
    final void getHistory(final int page, final boolean loadMore) {

        // Example: page 2 with room 7 asks for api/v3/chat/history with game=wotb, the channel
        // name, page=2 and room=7.
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("api.example")
                .addPathSegments("api/v3/chat/history")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("channel", channel.name().toLowerCase())
                .addQueryParameter("page", String.valueOf(page));

        if (room != null) {
            builder.addQueryParameter("room", room);
        }

        // The session id from the User singleton is sent as the Session-Id header, as it is on the
        // delete request.
        Request request = new Request.Builder()
                .addHeader("Session-Id", User.instance().getSessionId())
                .url(builder.build())
                .build();

        // Overwriting the field means onDestroy can cancel only the most recent history call.
        mCallGetLastMessages = okHttp.newCall(request);
        mCallGetLastMessages.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(@NonNull final JSONObject json) throws Exception {
                // Cleared first, so onDestroy does not cancel a call that has already answered.
                mCallGetLastMessages = null;

                JSONObject meta = json.getJSONObject("meta");
                // optLong gives 0 when total is missing, and then loadMore never fetches another
                // page.
                TOTAL_MESSAGES = meta.optLong("total");
                COUNT_MESSAGES = meta.optLong("count");

                JSONArray data = json.getJSONArray("data");
                // Rows are posted in array order and each history row is appended, so the server's
                // order is kept from top to bottom.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject chat = data.getJSONObject(i);

                    Bundle b = new Bundle();
                    b.putString("data", chat.toString());
                    b.putBoolean("load_more", true);
                    // Only the last row of a scrolled page carries finish_load_more; a 20-row page
                    // sets it at i = 19, while page 1 (loadMore false) never sets it.
                    b.putBoolean("finish_load_more", loadMore && (i + 1) == data.length());
                    Common.sendMessage(handler, HM_ADD_MESSAGE, b);
                }
            }
        }));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // C H A T   M E S S A G E S   A D A P T E R

    private void newChatMessagesAdapter() {
        mMessages.setLayoutManager(mRecyclerViewLayoutManager = new LinearLayoutManager(this));
        mChatMessagesAdapter = new ChatMessagesAdapter(this, mMessages, new ChatMessagesAdapter.Listener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void nickname(String nick) {
                // Prefills an address to the tapped user and puts the cursor after it; nick Bob
                // gives "Bob, " with the selection at 5.
                mInput.setText(String.format("%s, ", nick));
                mInput.setSelection(mInput.getText() != null ? mInput.getText().length() : 0);
                mInput.setFocusable(true);
                mInput.requestFocus();

                Keyboard.show(mInput, 350);
            }

            @Override
            public void message(ChatMessage message) {
                // Only developers and moderators reach the ban screen; taps from everyone else are
                // ignored.
                if (! User.instance().isDeveloper() && ! User.instance().isModerator()) {
                    return;
                }

                Timber.d("Click on message:\nOwner = %d\nMessage = %s", message.getOwner(), message);
                // The result comes back to onActivityResult under REQUEST_CODE_BAN_HAMMER.
                startActivityForResult(new Intent(ChatsActivity.this, BanHammerActivity.class).putExtra("message", message), REQUEST_CODE_BAN_HAMMER);
            }

            @Override
            public void delete(final ChatMessage message) {
                ChatsActivity.this.mDialog = new Dialog(ChatsActivity.this);
                ChatsActivity.this.mDialog.type(Dialog.Type.WARNING)
                                          .canceledOnBackPressed(true)
                                          .canceledOnTouchOutside(true)
                                          .title(getString(R.string.dialog_delete_chat_message_title))
                                          .message(message.getMessage())
                                          .negative(getString(R.string.cancel), Dialog::hide)
                                          .positive(getString(R.string.delete), dialog -> {
                    // The dialog is hidden before the request; the POST sends the message id as a
                    // form field named id.
                    dialog.hide();

                    HttpUrl deleteMessage = new HttpUrl.Builder()
                        .scheme("https")
                        .host("api.example")
                        .addPathSegments("api/v3/chat/deleteMessage")
                        .build();

                                              FormBody body = new FormBody.Builder()
                        .add("id", String.valueOf(message.getId()))
                        .build();

                                              Request request = new Request.Builder()
                        .url(deleteMessage)
                        .post(body)
                        .addHeader("Session-Id", User.instance().getSessionId())
                        .build();

                                              mCallDeleteMessage = okHttp.newCall(request);
                                              mCallDeleteMessage.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                        @Override
                        public void ok(@NonNull final JSONObject json) throws Exception {
                            // The callback only clears the call field; the list changes only
                            // through the remove-message socket event handled above.
                            mCallDeleteMessage = null;
                            String status = json.getString("status");
                            switch (status) {
                                case "ok":
                                    break;

                                case "error":
                                    break;

                                    default:
                                        break;
                            }
                        }

                        @Override
                        public void error(@NonNull final Call call, @NonNull final IOException e) {
                            // A network failure clears the field and logs the error, with no
                            // retry.
                            mCallDeleteMessage = null;
                            Timber.e(e);
                        }
                    }).responseLog());
                }).show();
            }

            @Override
            public void loadMore() {
                // A next page is fetched only while the server total exceeds the rows held: total
                // 120 with 50 rows fetches page 2, while total 50 with 50 rows does nothing.
                if (TOTAL_MESSAGES > mChatMessagesAdapter.getItemCount()) {
                    mLoadMore.setVisibility(View.VISIBLE);
                    getHistory(++PAGE, true);
                }
            }
        });
        mMessages.setAdapter(mChatMessagesAdapter);
    }

    /**
     * BaseAdapter that keeps at most 100 messages, with new ones at index 0, and renders each
     * through a Row view reused via convertView.
     */
    static class MessagesAdapter extends BaseAdapter {
        final MessagesListener listener;
        final ArrayList<ChatMessage> messages;

        MessagesAdapter(final MessagesListener listener) {
            this.messages = new ArrayList<>();
            this.listener = listener;
        }

        /**
         * The newest message goes to index 0; on the 101st message, the entry at index 100, the
         * oldest, is dropped.
         */
        void add(final ChatMessage chatMessage) {
            this.messages.add(0, chatMessage);

            if (this.messages.size() > 100) {
                this.messages.remove(100);
            }
        }

        /**
         * The same 100-item cap, trimmed from the end: with 100 items, inserting at index 100
         * removes the item just added, while inserting at 0 removes the old last one.
         */
        void add(final int position, final ChatMessage chatMessage) {
            this.messages.add(position, chatMessage);

            if (this.messages.size() > 100) {
                this.messages.remove(100);
            }
        }

        boolean contains(final ChatMessage chatMessage) {
            return this.messages.contains(chatMessage);
        }

        /**
         * Compares message text exactly; the first match returns true, and an empty list returns
         * false.
         */
        boolean containsBy(String text) {
            for (ChatMessage chatMessage : this.messages) {
                if (chatMessage.getMessage().equals(text)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return this.messages.size();
        }

        @Override
        public Object getItem(final int position) {
            return this.messages.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id is just the position, so it shifts when rows are inserted above.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Only a fresh Row inflates the layout; a reused one is only rebound, so bind must
            // reset every property it sets conditionally.
            if (convertView == null) {
                convertView = new Row(parent.getContext());
            }

            ((Row) convertView).bind(position, this.messages.get(position), this.listener);

            return convertView;
        }

        class Row extends ConstraintLayout {
            final AppResizableImageView mUserAgent;
            final AppTextView mNickName, mClanTag, mWinrate, mSelectedRating, mBattles, mMessage, mTime;

            Row(@NonNull final Context context) {
                this(context, null);
            }

            Row(@NonNull final Context context, @Nullable final AttributeSet attrs) {
                this(context, attrs, 0);
            }

            Row(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
                super(context, attrs, defStyleAttr);

                LayoutInflater.from(context).inflate(R.layout.chat_message_row, this, true);

                mUserAgent = findViewById(R.id.user_agent);
                mNickName = findViewById(R.id.nickname);
                mClanTag = findViewById(R.id.clan_tag);
                mWinrate = findViewById(R.id.winrate);
                mSelectedRating = findViewById(R.id.selected_rating);
                mBattles = findViewById(R.id.battles);
                mMessage = findViewById(R.id.message);
                mTime = findViewById(R.id.time);
            }

            @SuppressLint("SetTextI18n")
            void bind(final int position, final ChatMessage msg, final MessagesListener listener) {
                mUserAgent.setVisibility(View.INVISIBLE);
                // Enum.valueOf throws IllegalArgumentException for any agent string that is not a
                // UserAgent constant after upper-casing; ANDROID gets its own icon and every other
                // constant the desktop one.
                UserAgent userAgent = UserAgent.valueOf(msg.getUserAgent().toUpperCase());
                mUserAgent.setVisibility(View.VISIBLE);
                mUserAgent.setImageResource(userAgent == UserAgent.ANDROID ? R.drawable.user_agent_android : R.drawable.user_agent_desktop);

                // Winrate: the text shows at most two digits, the color uses the full value
                String winrate = msg.getStats().optString("bint_winrate");
                // Example: "53.72" shows as 53, while colorWinrate still receives "53.72"; a blank
                // value shows only the percent sign.
                String shortWinrate = winrate.trim().equals("") ? "" : winrate.length() > 2 ? winrate.substring(0, 2) : winrate;
                mWinrate.setText(Converter.fromHtml(String.format("%s<small>%%</small>", shortWinrate)));
                mWinrate.setTextColor(Colors.colorWinrate(getContext(), winrate));

                // Rating
                String selected_rating = Converter.getSelectedRating(msg.getStats());
                // An empty rating shows 0, and a decimal keeps its integer part, so "1234.56"
                // becomes "1234", which also feeds the colour.
                selected_rating = selected_rating.equals("") ? "0" : selected_rating.contains(".") ? selected_rating.split("\\.")[0] : selected_rating;
                mSelectedRating.setText(String.format("%s", selected_rating));
                mSelectedRating.setTextColor(Colors.colorDamage(getContext(), selected_rating));

                // Battles
                String battles = msg.getStats().optString("battles");
                mBattles.setText(Converter.fromHtml(String.format("%s<small>k</small>", Converter.stringNumberDivision(battles, 1000))));
                mBattles.setTextColor(Colors.colorBattles(getContext(), battles));

                // Tag
                mClanTag.setTextColor(Color.parseColor("#EEDCDCDC"));
                String clanTag = msg.getStats().optString("clan_tag");
                if (clanTag.equals("")) {
                    mClanTag.setVisibility(View.GONE);
                } else {
                    mClanTag.setVisibility(View.VISIBLE);
                    mClanTag.setText(String.format("[%s]", clanTag));

                    // && binds tighter than ||, so WG is highlighted in any region, BINT only when
                    // the user's region is eu, and B-INT only when it is ru.
                    if (clanTag.equals("WG")
                    ||  clanTag.equals("BINT")   && User.instance().getRegion().equals("eu")
                    ||  clanTag.equals("B-INT")  && User.instance().getRegion().equals("ru")
                    ) {
                        mClanTag.setTextColor(Color.parseColor("#FFB000"));
                    }
                }

                // Nickname
                mNickName.setText(msg.getNickname());
                final int ORANGE = Color.parseColor("#F98900");
                roles:
                for (String r : msg.getRoles()) {
                    switch (Role.valueOf(r)) {
                        case Developer:
                            mNickName.setTextColor(ORANGE);
                            mNickName.setTypeface(Fonts.get(getContext(), R.string.font_roboto_condensed_bold));
                            // Developer style wins over any later role
                            break roles;

                        case WarGaming:
                            mNickName.setTextColor(ORANGE);
                            break;

                        case Tester:
                            mNickName.setTextColor(Color.parseColor("#6EAFFF"));
                            break;

                        case Administrator:
                            mNickName.setTextColor(ORANGE);
                            break;

                        case ModMaker:
                            mNickName.setTextColor(Colors.COLOR_BLUE);
                            break;

                        case Moderator:
                            mNickName.setTextColor(ORANGE);
                            break;

                        case User:
                            mNickName.setTextColor(Color.WHITE);
                            break;

                        default:
                            mNickName.setTextColor(Color.parseColor("#99cecece"));
                            break;
                    }
                }
                // Passes the nickname as displayed to clickOnNickName.
                mNickName.setOnClickListener(v -> listener.clickOnNickName(mNickName.getText().toString()));

                mMessage.setText(msg.getMessage());
                mMessage.setOnClickListener(v -> {
                    // Permission is checked at tap time, not at bind time, so it reflects the
                    // user's roles when the tap happens.
                    if (User.instance().isDeveloper() || User.instance().isAdministrator() || User.instance().isModerator()) {
                        listener.clickOnMessage(msg);
                    }
                });

                mTime.setText(Common.date(msg.getCreatedAt(), DateFormat.HH_MM_SS));
                // Reset to the default colour on every bind, and background 2 then overrides it
                // with white, so a reused own-message row does not carry white text to other rows.
                mMessage.setTextColor(Color.parseColor("#FF99CCCC"));

                // Background values other than 0, 1 or 2 leave the row's previous background in
                // place.
                switch (msg.getBackground()) {
                    case 0:
                        setBackgroundResource(R.drawable.bg_chat_message_0);
                    break;

                    case 1:
                        setBackgroundResource(R.drawable.bg_chat_message_1);
                    break;

                    case 2:
                        setBackgroundResource(R.drawable.bg_chat_message_2);
                        mMessage.setTextColor(Color.parseColor("#FFFFFF"));
                    break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // M E T H O D S

    private void room(String method) {
        // Builds {method: true, channel, room if set} and emits it on chat-message; onCreate calls
        // it with "join" and onDestroy with "leave".
        try {
            JSONObject message = new JSONObject()
                    .put(method, true)
                    .put("channel", channel.name().toLowerCase());

            if (room != null) {
                message.put("room", room);
            }

            SocketService.Control.instance().emit("chat-message", message);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // E V E N T S

    @Override
    protected void onActivityResult(final int requestCode, final int result, final Intent intent) {
        switch (requestCode) {
            case (REQUEST_CODE_BAN_HAMMER):
                // The ban hammer result needs no handling here
                break;

            default:
                super.onActivityResult(requestCode, result, intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        // Leaves the room and drops the chat, removed-message and ban listeners before cancelling
        // requests, so no new rows are posted.
        room("leave");
        SocketService.Control.instance().off(EVENT);
        SocketService.Control.instance().off("remove-message");
        SocketService.Control.instance().off("user_is_banned");

        // Last messages
        if (mCallGetLastMessages != null) {
            // ok() clears this field on success, so a non-null field means the latest history
            // request has not answered successfully and is cancelled here.
            mCallGetLastMessages.cancel();
            mCallGetLastMessages = null;
        }

        // Delete message
        if (mCallDeleteMessage != null) {
            mCallDeleteMessage.cancel();
            mCallDeleteMessage = null;
        }

        // loading
        if (mLoading != null) {
            mLoading.hide();
            mLoading = null;
        }

        super.onDestroy();

        Timber.i("-----[ onDestroy ]-----");
    }
}
