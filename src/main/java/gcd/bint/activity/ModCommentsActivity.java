/*
 * Shows and sends comments for a single mod, parsed from the JSON "mod" intent extra. Two sources
 * feed one adapter. Live socket events named "mod-comment-<id>" and paged HTTP history are both
 * packed into Bundles and posted as HM_ADD_COMMENT to a main-looper handler, so only that handler
 * touches the adapter. Typed text is emitted over the socket as "mod-comment", and the adapter's
 * loadMore callback requests the next history page. onDestroy removes queued messages, cancels the
 * pending history call and unregisters the socket event.
 */
package gcd.bint.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.User;
import gcd.bint.service.SocketService;
import gcd.bint.util.Common;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.view.RecyclerTouchListener;
import gcd.bint.view.adapter.ChatMessagesAdapter;
import gcd.bint.widget.AppEditText;
import gcd.bint.widget.AppTextView;

import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModCommentsActivity extends AppCompatActivity
{
    /**
     * Holds the last requested history page. It starts at 1 and is pre-incremented on each
     * loadMore, so the second request asks for page 2.
     */
    private int PAGE                      = 1;
    /**
     * Row background index: 0 and 1 alternate for other users, and 2 marks the user's own
     * messages.
     */
    private int BACKGROUND;
    /**
     * Holds the per-mod socket event name so that onDestroy can unregister the same event.
     */
    private String EVENT;
    private final int HM_ADD_COMMENT      = 1;
    
    private ContentFrameLayout content;
    private RecyclerView mMessages;
    private AppEditText mInput;
    private AppTextView mTopInfo;
    private LinearLayout mLoadMore;
    
    /**
     * Holds the most recent history request so it can be cancelled in onDestroy; it is cleared
     * once a response succeeds.
     */
    private       Call mCallGetLastComments;
    
    private       LinearLayoutManager mRecyclerViewLayoutManager;
    private       ChatMessagesAdapter mChatMessagesAdapter;
    
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even though messages are
     * sent from socket and OkHttp callbacks.
     */
    private final Handler             handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {
                case HM_ADD_COMMENT:
                    try {
                        boolean
                                loadMore       = msg.getData().getBoolean("load_more", false),
                                finishLoadMore = msg.getData().getBoolean("finish_load_more", false);
                        String dat = msg.getData().getString("data");
                        // Both senders in this class always put "data" in the bundle.
                        Objects.requireNonNull(dat);
                        JSONObject data = new JSONObject(dat);
                        Timber.d("data: %s", data);
                        // alternate row backgrounds, own messages get their own one
                        BACKGROUND = (BACKGROUND == 1) ? 0 : 1;
                        // A message counts as the user's own when its text starts with the current
                        // nickname. With a null nickname, no message counts as own.
                        boolean isMyMessage = User.instance().getNickName() != null && data.getString("message").startsWith(User.instance().getNickName());
                        // The toggle above has already run, so the alternation continues after an
                        // own message. For example, from 0 the toggle gives 1, an own message
                        // stores 2, and the next message toggles 2 to 1.
                        BACKGROUND = isMyMessage ? 2 : BACKGROUND;
                        // Live comments go to the top; history pages, the first included, are appended at the bottom.
                        mChatMessagesAdapter.add(loadMore ? mChatMessagesAdapter.getItemCount() : 0, new ChatMessage(data, BACKGROUND));
                        // Set only on the last comment of a load-more page: it hides the load-more
                        // row and tells the adapter the load has finished.
                        if(finishLoadMore) {
                            mLoadMore.setVisibility(View.GONE);
                            mChatMessagesAdapter.loadMoreIsFinished();
                        }
                        // The whole list is refreshed after every single inserted comment.
                        mChatMessagesAdapter.notifyDataSetChanged();
                    }
                    catch(JSONException e) { Timber.e(e); }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    
    private final OkHttpClient okHttp = OkHttp.instance().builder().build();
    
    private ModModel mod;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.i("----- onCreate -----");
        try {
            String modStr = getIntent().getStringExtra("mod");
            // A missing extra throws NullPointerException here, which the JSONException handler
            // does not catch.
            Objects.requireNonNull(modStr);
            JSONObject mod = new JSONObject(modStr);
            this.mod = new ModModel(mod);
        }
        catch(JSONException e) {
            Timber.e(e);
            // On bad JSON the activity finishes and returns before any view or socket setup.
            finish();
            return;
        }
        
        Common.fullScreenNoTitle(this);
    
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);
        
        setContentView(R.layout.mod_comments_activity);
        
        mTopInfo = findViewById(R.id.top_info);
        mInput = findViewById(R.id.input);
        mMessages = findViewById(R.id.messages);
        mLoadMore = findViewById(R.id.loadmore);
        
        // The mod name is shown in the current locale language, inserted into the format string.
        mTopInfo.setText(String.format(getString(R.string.mod_comments_activity_top_info), mod.getName(StaticVars.LOCALE.getLanguage())));
        
        // These flags keep the editor inline instead of switching to a fullscreen extract editor
        // in landscape.
        mInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Every action listed below counts as "send"; any other action returns false so default
        // handling applies.
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            switch(actionId) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    // With empty input nothing is sent, the field keeps focus and the action is
                    // consumed.
                    if(TextUtils.isEmpty(v.getText())) {
                        v.setFocusable(true);
                        v.requestFocus();
                        return true;
                    }
                    
                    if(mInput.getText() != null) {
                        String message = mInput.getText().toString();
                        try {
                            // The text is cut to its first 1000 characters, so a 1500-character
                            // entry sends characters 0 to 999.
                            SocketService.Control
                                    .instance()
                                    .emit(
                                            "mod-comment",
                                            new JSONObject()
                                                    .put("modId", mod.getId())
                                                    .put("message", (message.length() > 1000 ? message.substring(0, 1000) : message))
                                    );
                        }
                        catch(JSONException e) { Timber.e(e); }
                    }
                    
                    // The input is cleared after the emit attempt, even when building the JSON
                    // failed.
                    if(!TextUtils.isEmpty(v.getText())) Objects.requireNonNull(mInput.getText()).clear();
                    
                    return true;
            }
            return false;
        });
    
        // The adapter must exist before history or socket messages reach the handler, which uses
        // it without a null check.
        newModsListAdapter();
    
        mMessages.addOnItemTouchListener(new RecyclerTouchListener(
                this,
                mMessages,
                new RecyclerTouchListener.GestureListener() {
                    @Override
                    public void onLongClick(int position, View view) {}
                    
                    @Override
                    public void onClick(int position, View view)
                    {
                        try {
                            // A tap marks the row as selected; any exception from the adapter is
                            // logged and not rethrown.
                            mChatMessagesAdapter.setSelectedPosition(position);
                        }
                        catch(Exception e) {
                            Timber.e(e);
                        }
                    }
                }
        ));
        
        // The event name is per mod; mod id 42 gives "mod-comment-42".
        EVENT = "mod-comment-" + mod.getId();
        SocketService.Control.instance().on(EVENT, new SocketService.EmitterListener() {
            @Override
            public void call(JSONObject data)
            {
                // The callback only serialises the payload and hands it to the handler, leaving
                // adapter changes to the main thread.
                Bundle bundle = new Bundle();
                bundle.putString("data", data.toString());
                Common.sendMessage(handler, HM_ADD_COMMENT, bundle);
            }
        });
        
        // The first page is requested with isLoadMore false, so none of its comments set
        // finish_load_more.
        getModComments(PAGE, false);
    }
    
    private void getModComments(int page, boolean isLoadMore)
    {
        // For mod id 7 and page 2, the query becomes game=wotb&channel=mod&room=7&page=2.
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("modhub.example")
                .addPathSegments("api/v3/chat/history")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("channel", "mod")
                .addQueryParameter("room", String.valueOf(mod.getId()))
                .addQueryParameter("page", String.valueOf(page));
        
        // OkHttp rejects a null header value, so a session id must exist before history is
        // requested.
        Request request = new Request.Builder()
                .addHeader("Session-Id", User.instance().getSessionId())
                .url(builder.build())
                .build();
        
        mCallGetLastComments = okHttp.newCall(request);
        mCallGetLastComments.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(JSONObject data) throws Exception
            {
                // The reference is cleared so onDestroy does not cancel a call that has already
                // completed.
                mCallGetLastComments = null;
                JSONArray comments = data.getJSONArray("data");
                for(int i = 0; i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", comment.toString());
                    bundle.putBoolean("load_more", true);
                    // Only the last item of a load-more page carries the finish flag; for a
                    // 20-item page that is i = 19. An empty page posts no message at all.
                    bundle.putBoolean("finish_load_more", isLoadMore && ((i + 1) == comments.length()));
                    // Each comment is posted as its own message with load_more set, so history is
                    // appended at the bottom in response order.
                    Common.sendMessage(handler, HM_ADD_COMMENT, bundle);
                }
            }
        }));
    }
    
    private void newModsListAdapter()
    {
        // Also stores the layout manager in its field.
        mMessages.setLayoutManager(mRecyclerViewLayoutManager = new LinearLayoutManager(this));
        mChatMessagesAdapter = new ChatMessagesAdapter(this, mMessages, new ChatMessagesAdapter.Listener() {
            @Override
            public void loadMore() { getModComments(++PAGE, true); }
            
            @Override
            public void nickname(String nickname) {}
            
            @Override
            public void message(ChatMessage message) {}
            
            @Override
            public void delete(ChatMessage message) {}
        });
        mMessages.setAdapter(mChatMessagesAdapter);
    }
    
    @Override
    protected void onDestroy()
    {
        // Dropping queued messages keeps late socket or HTTP results from touching views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        
        if(mCallGetLastComments != null) {
            mCallGetLastComments.cancel();
            mCallGetLastComments = null;
        }
        
        // Unregisters the event registered in onCreate, so later comments stop reaching this
        // handler.
        SocketService.Control.instance().off(EVENT);
        
        super.onDestroy();
    }
}
