/*
 * Lists mod sections and the mods in a chosen section, loading more mods page by page as the list
 * scrolls. At the top level the sections come from the server. A screen opened for a subsection
 * gets them from the intent instead. initSections stores them in a multimap keyed by parent id and
 * shows only the children of the current parent. Choosing a section that has children opens a new
 * instance of this screen; otherwise getMods loads that section's mods. Network callbacks change
 * views only by posting to the main thread, and the handler's clear and add messages keep the list
 * in the order they were sent.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.HashMultimap;

import gcd.bint.R;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.ModsSection;
import gcd.bint.model.User;
import gcd.bint.util.Common;
import gcd.bint.util.Fonts;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.view.RecyclerTouchListener;
import gcd.bint.view.adapter.ModsListAdapter;
import gcd.bint.view.adapter.ModsSectionsAdapter;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModsActivity extends AppCompatActivity implements View.OnClickListener {
    private final OkHttpClient okHttp = OkHttp.instance().builder().build();
    /**
     * These are the handler's message codes. Clear empties the mods list and shows the spinner;
     * add appends one mod parsed from the bundle's data string.
     */
    private final int HANDLER_MESSAGE_CLEAR_MODS_LIST = 1;
    private final int HANDLER_MESSAGE_ADD_MOD = 2;
    /**
     * Bound to the main looper, so getMods' network callback can queue list changes that then run
     * in the order they were sent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case HANDLER_MESSAGE_CLEAR_MODS_LIST: {
                    mModsListAdapter.clear();
                    mModsLoading.setVisibility(View.VISIBLE);
                    mModsListTips.setVisibility(View.GONE);
                    break;
                }
                case HANDLER_MESSAGE_ADD_MOD: {
                    try {
                        // The first mod to arrive replaces both the first-load spinner and the
                        // load-more row.
                        if (mModsLoading.isShown()) {
                            mModsLoading.setVisibility(View.GONE);
                        }
                        if (mLoadMore.isShown()) {
                            mLoadMore.setVisibility(View.GONE);
                        }
                        // A mod whose data string is not valid JSON is logged and skipped. The
                        // rest of the page still arrives, one message per mod.
                        mModsListAdapter.add(new ModModel(new JSONObject(Objects.requireNonNull(msg.getData().getString("data")))));
                        mModsListAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    };
    private ContentFrameLayout content;
    /**
     * Raw section array, null until initSections parses it. It is passed on to child screens and
     * used to build the id-to-data maps sent to other activities.
     */
    private JSONArray sections_data;
    /**
     * Sections grouped by parent id. If a section's id appears as a key, that section has
     * children.
     */
    private final HashMultimap<Integer, ModsSection> sections = HashMultimap.create();

    /**
     * Kept so that getMods and onDestroy can cancel them.
     */
    private Call mCallGetSections, mCallGetMods;

    private LinearLayout mLoadMore;
    private SearchView mSearchView;
    private EditText mSearchViewEditText;
    private AppButton mAddModButton;
    private ProgressBar mModsLoading, mSectionLoading;
    private ListView mSectionsList;
    private RecyclerView mModsList;
    private AppTextView mModsListTips;
    private ModsSectionsAdapter mModsSectionsAdapter;
    private ModsListAdapter mModsListAdapter;
    private LinearLayoutManager mModsListLinearLayoutManager;
    /**
     * TOTAL is the server's total mod count for the current section. PAGE starts at 1 and goes up
     * by one with each load-more request, and each page holds LIMIT mods.
     */
    private int TOTAL, COUNT;
    private int PAGE = 1, LIMIT = 10;
    /**
     * Section whose mods are shown; load-more requests reuse it.
     */
    private int SECTION_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.mods_activity);

        mSearchView = findViewById(R.id.search_view);
        mSearchViewEditText = findViewById(R.id.search_src_text);
        mAddModButton = findViewById(R.id.add_mod);
        mSectionLoading = findViewById(R.id.sections_loading);
        mModsLoading = findViewById(R.id.mods_loading);
        mSectionsList = findViewById(R.id.sections);
        mModsListTips = findViewById(R.id.mods_tips);
        mModsList = findViewById(R.id.mods);
        mLoadMore = findViewById(R.id.loadmore);

        mSearchView.setActivated(true);
        mSearchView.onActionViewExpanded();
        mSearchViewEditText.setTypeface(Fonts.get(this, R.string.font_roboto_condensed_regular));
        Common.clearFocus(mSearchViewEditText);
        ((ImageView) mSearchView.findViewById(R.id.search_button)).setColorFilter(Color.RED);
        mSearchViewEditText.setPadding(0, 0, 0, 0);
        mSearchViewEditText.setHintTextColor(Color.parseColor("#CECECE"));
        mSearchViewEditText.setTextColor(Color.WHITE);
        mSearchViewEditText.setTypeface(Fonts.get(this, R.string.font_roboto_condensed_regular));
        mSearchViewEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_h6));
        mSearchViewEditText.clearFocus();
        // IME extract and fullscreen modes are turned off, so the keyboard doesn't replace the
        // screen with a full-screen edit box.
        mSearchViewEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        mSearchViewEditText.setOnFocusChangeListener((v, hasFocus) -> {
        });

        // Query changes are only logged. Returning false leaves SearchView's default handling in
        // place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Timber.d("change: %s", newText);
                return false;
            }
        });

        // A section with children opens a new instance of this screen and passes the whole section
        // array, so the child screen doesn't fetch it again. A section without children resets
        // PAGE to 1 and loads its first page.
        mModsSectionsAdapter = new ModsSectionsAdapter(sections, (position, section) -> {
            if (sections.containsKey(section.getId())) {
                startActivity(new Intent(this, ModsActivity.class)
                        .putExtra("parent_section", section.getId())
                        .putExtra("sections_data", sections_data.toString()));
            } else {
                Timber.i("Load mods");
                getMods(section.getId(), PAGE = 1, LIMIT, false);
            }
        });
        mSectionsList.setAdapter(mModsSectionsAdapter);

        // Both extras are present only when the screen was opened from a parent section. The top
        // level fetches the sections itself and shows the children of parent 0.
        if (getIntent().hasExtra("parent_section") && getIntent().hasExtra("sections_data")) {
            initSections(getIntent().getIntExtra("parent_section", 0), Objects.requireNonNull(getIntent().getStringExtra("sections_data")));
        } else {
            HttpUrl.Builder build = new HttpUrl.Builder().scheme("https").host("server.example").addPathSegments("api/v3/mods/sections")
                    .addQueryParameter("game", Game.WOTB.name().toLowerCase());
            Request request = new Request.Builder().url(build.build()).build();
            (mCallGetSections = okHttp.newCall(request)).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                @Override
                public void error(Call call, IOException e) {
                    // The spinner stops; the failure is logged.
                    runOnUiThread(() -> mSectionLoading.setVisibility(View.GONE));
                    Timber.e(e);
                }

                @Override
                public void ok(@NonNull JSONArray response) throws Exception {
                    // initSections changes views, so it runs on the main thread.
                    runOnUiThread(() -> initSections(0, response.toString()));
                }
            }));
        }

        mModsList.setLayoutManager(mModsListLinearLayoutManager = new LinearLayoutManager(this));
        // Example: with TOTAL 25 and LIMIT 10, lists of 10 and 20 items request pages 2 and 3. At
        // 25 items no further request is made.
        mModsListAdapter = new ModsListAdapter(this, mModsList, lastItemCount -> {
            Timber.d("loadMore: count=%d > lastItemCount=%d", TOTAL, lastItemCount);
            // Another page is requested only while the server's total exceeds the items already
            // loaded. TOTAL is written by the previous response.
            if (TOTAL > lastItemCount) {
                mLoadMore.setVisibility(View.VISIBLE);
                getMods(SECTION_ID, ++PAGE, LIMIT, true);
            }
        });
        mModsList.addOnItemTouchListener(new RecyclerTouchListener(this, mModsList, new RecyclerTouchListener.GestureListener() {
            // Maps section id to section data string. It is filled once, on the first click, and
            // hides the activity's multimap of the same name inside this listener.
            private final HashMap<Integer, String> sections = new HashMap<>();

            @Override
            public void onClick(int position, View view) {
                try {
                    ModModel item = mModsListAdapter.getItem(position);
                    mModsListAdapter.setSelectedPosition(position);

                    // A click opens the mod only if its item has a bound view holder; otherwise
                    // the click is ignored.
                    ModsListAdapter.ViewHolder holder = (ModsListAdapter.ViewHolder) mModsList.findViewHolderForAdapterPosition(position);
                    if (holder == null) {
                        return;
                    }

                    // If sections_data hasn't loaded yet, this loop throws and the click is only
                    // logged.
                    if (sections.size() == 0) {
                        for (int i = 0; i < sections_data.length(); i++) {
                            ModsSection section = new ModsSection(sections_data.getJSONObject(i).toString());
                            sections.put(section.getId(), section.getData().toString());
                        }
                    }

                    // The detail screen gets the id-to-data map and the clicked mod's JSON.
                    startActivity(new Intent(ModsActivity.this, ModActivity.class)
                            .putExtra("sections", sections)
                            .putExtra("data", item.getData().toString())
                    );
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onLongClick(int position, View view) {

            }
        }));
        mModsList.setAdapter(mModsListAdapter);
    }

    private void initSections(int parent, String data) {
        try {
            sections_data = new JSONArray(data);
            List<ModsSection> loadSections = new ArrayList<>();
            for (int i = 0; i < sections_data.length(); i++) {
                ModsSection section = new ModsSection(sections_data.getJSONObject(i).toString());
                // Every section goes into the multimap, not just the shown ones, so a click on a
                // shown section can check whether it has children.
                sections.put(section.getParent(), section);
                if (section.getParent() == parent) {
                    loadSections.add(section);
                }
            }
            // Sorted by position before being added, so the adapter gets them in display order.
            sortByPosition(loadSections);
            mSectionLoading.setVisibility(View.GONE);
            for (ModsSection section : loadSections) {
                mModsSectionsAdapter.add(section);
            }
            mModsSectionsAdapter.notifyDataSetChanged();
            // The add button gets its listener only here, after sections_data has been set, so its
            // click handler has the array to read.
            if (User.instance().isModModerationAllowed()) {
                mAddModButton.setOnClickListener(this);
                mAddModButton.setVisibility(View.VISIBLE);
            } else {
                mAddModButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    private void sortByPosition(List<ModsSection> elements) {
        // Sections are sorted ascending by position. Equal positions compare as 0, and
        // Collections.sort is stable, so such sections keep their order in the array.
        Collections.sort(elements, (a, b) -> {
            if (a.getPosition() == b.getPosition()) {
                return 0;
            }
            return a.getPosition() < b.getPosition() ? -1 : 1;
        });
    }

    private void getMods(int sectionId, int page, int limit, boolean more) {
        // Without a session id no request is sent, and the list stays as it is.
        if (User.instance().getSessionId() == null) {
            return;
        }
        // A fresh load (more is false) records the section for later load-more requests and clears
        // the list. A load-more keeps the items already shown.
        if (!more) {
            SECTION_ID = sectionId;
            // The previous section's request is dropped, so its mods and total don't follow.
            if (mCallGetMods != null) mCallGetMods.cancel();
            Common.sendMessage(handler, HANDLER_MESSAGE_CLEAR_MODS_LIST, null);
        }
        // Example: section 7, page 2 gives mods?game=wotb&section=7&page=2&limit=10.
        HttpUrl.Builder build = new HttpUrl.Builder().scheme("https").host("server.example").addPathSegments("api/v3/mods")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("section", String.valueOf(sectionId))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("limit", String.valueOf(limit));
        Request request = new Request.Builder().addHeader("Session-Id", User.instance().getSessionId()).url(build.build()).build();
        (mCallGetMods = okHttp.newCall(request)).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {

            @Override
            public void ok(@NonNull JSONObject response) throws Exception {
                JSONObject meta = response.getJSONObject("meta");
                // TOTAL from the meta block is what the load-more check compares against. COUNT is
                // stored next to it.
                TOTAL = meta.getInt("total");
                COUNT = meta.getInt("count");

                JSONArray data = response.getJSONArray("data");

                // Each mod is sent to the handler as its own message holding the raw JSON string,
                // so it is parsed into a ModModel on the main thread.
                for (int i = 0; i < data.length(); i++) {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data.optJSONObject(i).toString());
                    Common.sendMessage(handler, HANDLER_MESSAGE_ADD_MOD, bundle);
                }
                // A section without mods hides the spinner and shows the tips again.
                if (data.length() == 0 && !more) handler.post(() -> {
                    mModsLoading.setVisibility(View.GONE);
                    mModsListTips.setVisibility(View.VISIBLE);
                });
                // Queued after the page's mods, so scrolling asks for the next page only once
                // they are in the list.
                handler.post(mModsListAdapter::loadMoreIsFinished);
            }
        }).responseLog());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Builds a new id-to-data map from every section on each click and passes it to the
            // moderation screen.
            case R.id.add_mod: {
                try {
                    HashMap<Integer, String> sections = new HashMap<>();
                    for (int i = 0; i < sections_data.length(); i++) {
                        ModsSection section = new ModsSection(sections_data.getJSONObject(i).toString());
                        sections.put(section.getId(), section.getData().toString());
                    }
                    startActivity(new Intent(this, ModModerationActivity.class).putExtra("sections", sections));
                } catch (JSONException e) {
                    Timber.e(e);
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending clear and add messages are dropped first, so none run after destroy. Earlier
        // mods calls have ended or were cancelled by getMods, so only the most recent is left.
        handler.removeCallbacksAndMessages(null);
        if (mCallGetSections != null) {
            // Cancels the sections request in case it is still running when the screen is
            // destroyed.
            mCallGetSections.cancel();
        }
        if (mCallGetMods != null) {
            mCallGetMods.cancel();
        }
        super.onDestroy();
    }
}
