/*
 * Shows a browser of mods in four pager tabs: a grid of top-level sections, a content list, the
 * user's favorites and the installed mods, all fed by JSON requests and replies over the bound
 * SocketService. Binding the service leads to init(), which builds the tabs once, points the
 * "get_mods" and "search_mods" listeners at one tab, and stores a deferred request that runs when
 * the content tab is attached. Requests go out as JSON bytes through SocketService.Control. Each
 * reply is an Emitter callback that moves to the main thread, where mods() parses it into the
 * bound tab's list. The section set ALL_SECTIONS, the menu's current path PARENT_SECTION_IDS and
 * the IS_SEARCH flag are shared across tabs and decide what the next page request repeats.
 */
package gcd.bint.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.budiyev.android.imageloader.ImageLoader;
import com.google.android.material.tabs.TabLayout;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.ModsSection;
import gcd.bint.service.ISocketService;
import gcd.bint.service.SocketService;
import gcd.bint.util.Action;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.Fonts;
import gcd.bint.util.ServiceConnector;
import gcd.bint.view.RecyclerTouchListener;
import gcd.bint.view.SectionPathItem;
import gcd.bint.view.adapter.ModsAdapters;
import gcd.bint.view.adapter.ModsListAdapter;
import gcd.bint.view.adapter.ViewPagerAdapter;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModsBak extends AppCompatActivity {
    
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1: {
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };
    
    /**
     * On connect, the binder becomes an ISocketService, its running state is copied to StaticVars,
     * and it is handed to SocketService.Control before init() runs. If isRunning() throws
     * RemoteException, init() is skipped for that connection.
     */
    private final ServiceConnector mSocketServiceConnector = new ServiceConnector(SocketService.class, new ServiceConnector.Listener() {
        @Override
        public void connected(IBinder service, Object... args) {
            ISocketService socketService = ISocketService.Stub.asInterface(service);
            try {
                StaticVars.SOCKET_SERVICE_IS_RUNNING = socketService.isRunning();
                // This must come before init(): creating TabMenu registers listeners and emits
                // "get_mods_sections" through Control.instance(), and switchEmitter and
                // getLastMods rely on it too.
                SocketService.Control.instance().init(socketService);
                init();
            } catch(RemoteException e) {
                Timber.e(e);
            }
        }
        
        @Override
        public void disconnected() {}
    });
    
    /**
     * Set by init(). The connector's callback can fire on every bind (onCreate and each onResume),
     * so views and listeners must be built only the first time.
     */
    private boolean initialized;
    
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    
    private TabMenu mTabMenu;
    private TabContent mTabContent;
    private TabContent mTabFavorites;
    private TabContent mTabInstalled;
    
    private ViewPagerAdapter mModsTabsAdapter;
    
    public TabLayout getTabLayout() {
        return mTabLayout;
    }
    
    public ViewPagerAdapter getModsTabsAdapter() {
        return mModsTabsAdapter;
    }
    
    /**
     * Marks which list a TabContent shows. It picks the sort key in initModsList, whether the
     * reply's meta total is stored, whether pending actions run on attach, and which store modIds
     * reads.
     */
    public enum TabType {
        CONTENT, FAVORITES, INSTALLED
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        setContentView(R.layout.mods);
        // The views are only found and filled in init(), after the service connection is up.
        mSocketServiceConnector.bind(null);
    }
    
    private void init() {
        if(initialized) {
            return;
        }
        initialized = true;
        
        mTabLayout = findViewById(R.id.tablayout);
        mViewPager = findViewById(R.id.viewpager);
        
        // Tab positions follow the order the pages are added to mModsTabsAdapter below: 0 menu, 1
        // content, 2 favorites, 3 installed. Selecting position 0 changes nothing here, so replies
        // keep going to the last bound tab.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);
                
                if(position == 1) {
                    mTabCurrent = mTabContent;
                    // Leaving the search field unfocused keeps the soft keyboard from opening when
                    // the user returns to the content tab.
                    Common.clearFocus(mTabContent.mSearchViewEditText);
                    switchEmitter(mTabContent);
                } else if(position == 2) {
                    mTabCurrent = mTabFavorites;
                    switchEmitter(mTabFavorites);
                    // A pending installed-mods load is cancelled. The get_mods reply goes to
                    // whichever tab switchEmitter bound last, so a late installed-mods request
                    // would otherwise fill the favorites list.
                    if(init_installed_mods != null) {
                        Base.getUIHandler().removeCallbacks(init_installed_mods);
                    }
                    // Ids are read and requested only while the list is still empty, so coming
                    // back to the tab reuses what is already loaded. The request is posted with a
                    // one-second delay, and the runnable is kept so that selecting the installed
                    // tab can cancel it.
                    if(mTabFavorites.mModsListAdapter.getItemCount() == 0) {
                        ArrayList<Long> mods_id = modIds(TabType.FAVORITES);
                        Base.getUIHandler().postDelayed(init_favorites_mods = new GetModsByIds(mods_id, mTabFavorites, R.string.mods_section_path_favorites_mods), 1000);
                    }
                } else if(position == 3) {
                    mTabCurrent = mTabInstalled;
                    switchEmitter(mTabInstalled);
                    // Same cancellation as above, in the other direction, so favorites results
                    // never land in the installed list.
                    if(init_favorites_mods != null) {
                        Base.getUIHandler().removeCallbacks(init_favorites_mods);
                    }
                    if(mTabInstalled.mModsListAdapter.getItemCount() == 0) {
                        ArrayList<Long> mods_id = modIds(TabType.INSTALLED);
                        Base.getUIHandler().postDelayed(init_installed_mods = new GetModsByIds(mods_id, mTabInstalled, R.string.mods_section_path_installed_mods), 1000);
                    }
                }
            }
            
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
            
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
        
        // Together with setupWithViewPager, swiping the pager selects the matching tab, so
        // onTabSelected above also runs for swipes.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        
        mTabLayout.setupWithViewPager(mViewPager);
        
        mTabMenu = new TabMenu(this);
        
        mTabContent = new TabContent(this);
        mTabContent.init(TabType.CONTENT);
        
        mTabFavorites = new TabContent(this);
        mTabFavorites.init(TabType.FAVORITES);
        
        mTabInstalled = new TabContent(this);
        mTabInstalled.init(TabType.INSTALLED);
        
        // The add order fixes the page positions that onTabSelected and setCurrentItem(1) rely on.
        mModsTabsAdapter = new ViewPagerAdapter();
        mModsTabsAdapter.add(getResources().getString(R.string.mods_tab_menu_title), mTabMenu);
        mModsTabsAdapter.add(getResources().getString(R.string.mods_tab_content_title), mTabContent);
        // The favorites and installed titles take the number of the user's mods of that kind.
        mModsTabsAdapter.add(String.format(getResources().getString(R.string.mods_tab_favorites_title), modIds(TabType.FAVORITES).size()), mTabFavorites);
        // Each title is formatted with the current id count. For example, three favorite ids put 3
        // into the favorites title. The counts are read only here, so later changes are not shown
        // in the titles.
        mModsTabsAdapter.add(String.format(getResources().getString(R.string.mods_tab_installed_title), modIds(TabType.INSTALLED).size()), mTabInstalled);
        
        mViewPager.setAdapter(mModsTabsAdapter);
        // Opens on the content page. mTabCurrent and the emitter are set to match by hand just
        // below.
        mViewPager.setCurrentItem(1);
        
        mTabCurrent = mTabContent;
        
        Common.changeTabLayoutTextViews(this, mTabLayout, R.string.font_roboto_condensed_bold);
        
        switchEmitter(mTabContent);
        
        // This only stores the first-listing action. It runs once mTabContent is attached to the
        // window.
        getLastMods();
    }
    
    // Re-binds the "get_mods" and "search_mods" socket events to the given tab
    private void switchEmitter(TabContent tab) {
        Emitter events_get_mods = null;
        Emitter events_search_mods = null;
        switch(tab.type) {
            case CONTENT: {
                events_get_mods = initGetModsEmitter(mTabContent);
                events_search_mods = initSearchModsEmitter(mTabContent);
                break;
            }
            case FAVORITES: {
                events_get_mods = initGetModsEmitter(mTabFavorites);
                events_search_mods = initSearchModsEmitter(mTabFavorites);
                break;
            }
            case INSTALLED: {
                events_get_mods = initGetModsEmitter(mTabInstalled);
                events_search_mods = initSearchModsEmitter(mTabInstalled);
                break;
            }
        }
        // The handlers of the previously bound tab are removed first, so each reply fills only the
        // tab just chosen.
        SocketService.Control.instance().off("get_mods");
        SocketService.Control.instance().off("search_mods");
        SocketService.Control.instance().on("get_mods", events_get_mods).on("search_mods", events_search_mods);
    }
    
    private Emitter initGetModsEmitter(TabContent tab) {
        // A reply to a plain listing that holds no mods shows the default empty message.
        return new Emitter(tab, "[EVENT_GET_MODS]", R.string.mods_list_empty_message_default_empty);
    }
    
    private Emitter initSearchModsEmitter(TabContent tab) {
        // Same handler as for get_mods, but an empty result shows the "no search results" message.
        return new Emitter(tab, "[EVENT_SEARCH_MODS]", R.string.mods_list_empty_message_search_no_results);
    }
    
    /**
     * Each pending action field holds a lambda that TabContent.onAttachedToWindow runs for the
     * content tab. Each lambda sets its field back to null, so it runs only once even if the page
     * is detached and attached again.
     */
    private Action mGetLastMods;
    
    public void getLastMods() {
        mGetLastMods = () -> {
            mTabContent.mSectionPath.addView(new SectionPathItem(this).init(getResources().getString(R.string.mods_section_path_default), true));
            // An empty path asks get_mods for mods with no parent section filter. Because loadMore
            // on the content tab reuses this field, later pages continue the same unfiltered
            // listing.
            mTabMenu.PARENT_SECTION_IDS = "";
            getMods(mTabMenu.PARENT_SECTION_IDS, mTabContent.MODS_PAGE, mTabContent.MODS_LIMIT_PER_PAGE);
            mGetLastMods = null;
        };
    }
    
    private Action mGetModsForAddonsOfInteface;
    private boolean IS_MODS_FOR_ADDONS_OF_INTERFACE;
    
    /**
     * The stored action adds its own breadcrumb and requests the mod with id 1 through get_mods.
     */
    public void getModsForAddonsOfInteface() {
        mGetModsForAddonsOfInteface = () -> {
            IS_MODS_FOR_ADDONS_OF_INTERFACE = true;
            ArrayList<Long> mods_id = new ArrayList<>();
            mods_id.add(1L);
            mTabContent.mSectionPath.addView(new SectionPathItem(this).init(getResources().getString(R.string.mods_section_path_mods_for_addons_of_interface), true));
            getModsByIds(mods_id);
            mGetModsForAddonsOfInteface = null;
        };
    }
    
    private Action mGetModsFromIntent;
    
    /**
     * Stores a one-shot request for a single mod id. The breadcrumb text is formatted with
     * intentHandle.
     */
    public void getModsFromIntent(String intentHandle, long modId) {
        mGetModsFromIntent = () -> {
            ArrayList<Long> mods_id = new ArrayList<>();
            mods_id.add(modId);
            mTabContent.mSectionPath.addView(new SectionPathItem(this).init(String.format(getResources().getString(R.string.mods_section_path_intent), intentHandle), true));
            getModsByIds(mods_id);
            mGetModsFromIntent = null;
        };
    }
    
    private Action mGetModsWithActiveDownloadRequest;
    
    /**
     * Like getModsFromIntent, but with a fixed breadcrumb text for a mod that has a download
     * request.
     */
    public void getModsWithActiveDownloadRequest(long modId) {
        mGetModsWithActiveDownloadRequest = () -> {
            ArrayList<Long> mods_id = new ArrayList<>();
            mods_id.add(modId);
            mTabContent.mSectionPath.addView(new SectionPathItem(this).init(getResources().getString(R.string.mods_section_path_mod_with_active_download_request), true));
            getModsByIds(mods_id);
            mGetModsWithActiveDownloadRequest = null;
        };
    }
    
    /**
     * The ids of the favourite mods (the keys of the favorites store) or of the installed ones (the
     * "mod:<id>" status records of ModManager).
     */
    private ArrayList<Long> modIds(TabType type) {
        ArrayList<Long> mods_id = new ArrayList<>();
        for(String key : (type == TabType.FAVORITES ? DB.favorites() : DB.mods()).allKeys()) {
            // A favorites key is used as the id itself. An installed key such as "mod:42" gives 42
            // through the regex group, and keys for which Common.pattern returns null are skipped.
            String id = type == TabType.FAVORITES ? key : Common.pattern(key, "^mod:(\\d+)$");
            if(id != null) {
                mods_id.add(Long.parseLong(id));
            }
        }
        return mods_id;
    }
    
    /**
     * The delayed runnables posted on the UI handler by the tab listener. They are kept so that
     * switching between favorites and installed can remove the one still waiting.
     */
    private GetModsByIds init_installed_mods;
    private GetModsByIds init_favorites_mods;
    
    /**
     * A delayed request for a fixed id list. It resets the given tab's breadcrumb to one final
     * item and then emits get_mods. The reply reaches whichever tab is bound at that moment, which
     * is why the other tab's pending run is cancelled on selection.
     */
    private final class GetModsByIds implements Runnable {
        
        private final ArrayList<Long> mod_ids;
        private final TabContent tab;
        private final int textResId;
        
        private GetModsByIds(ArrayList<Long> mod_ids, TabContent tab, int textResId) {
            this.mod_ids = mod_ids;
            this.tab = tab;
            this.textResId = textResId;
        }
        
        @Override
        public void run() {
            tab.mSectionPath.removeAllViews();
            tab.mSectionPath.addView(new SectionPathItem(ModsBak.this).init(getResources().getString(textResId), true));
            getModsByIds(mod_ids);
        }
    }
    
    /**
     * Called before the first page of a new listing or search, so paging restarts at page 1 and
     * the counter text is rebuilt from zero.
     */
    private void resetValues(TabContent tab) {
        tab.MODS_PAGE = 1;
        tab.MODS_COUNT = 0;
        tab.MODS_TOTAL = 0;
    }
    
    /**
     * Parses one get_mods or search_mods reply for the given tab. It skips replies that are null
     * or an empty object, and needs status "ok". Any exception, including a parse error part-way
     * through, is only logged, so items already added stay in the list.
     */
    private void mods(TabContent tab, byte[] data, String eventForLog, int emptyListMessageResId) {
        Timber.d("%s START", eventForLog);
        try {
            JSONObject response = Converter.newJSONObject(data);
            if(response != null && !response.toString().equals("{}")) {
                Timber.d("%s: %s", eventForLog, response.toString());
                if(response.has("status") && response.getString("status").equals("ok")) {
                    // This must run before initModsList. It reads isLoadMoreInProcess() to decide
                    // whether to add to the count, and initModsList then marks loading as
                    // finished.
                    setTotalCountMods(tab, response);
                    if(response.has("data") && !response.isNull("data") && response.get("data") instanceof JSONArray) {
                        initModsList(tab, response.getJSONArray("data"), emptyListMessageResId);
                    }
                }
            }
        } catch(Exception e) {
            Timber.e(e);
        }
        Timber.d("%s END", eventForLog);
    }
    
    /**
     * Hides the load-more row and ends the adapter's load-more state whatever the result. A
     * non-empty array is sorted and appended after the items already in the adapter. Callers clear
     * the adapter before a new listing, so each page only adds its own sorted batch.
     */
    private void initModsList(TabContent tab, JSONArray data, int emptyListMessageResId) throws JSONException {
        tab.mLoadMore.setVisibility(View.GONE);
        tab.mModsListAdapter.loadMoreIsFinished();
        if(data.length() > 0) {
            tab.mModsListEmptyMessageLayout.setVisibility(View.GONE);
            ArrayList<ModModel> modsList = new ArrayList<>();
            for(int i = 0; i < data.length(); i++) {
                JSONObject _data = data.getJSONObject(i);
                ModModel mod = new ModModel(_data);
                switch(tab.type) {
                    case CONTENT: {
                        break;
                    }
                    case FAVORITES: {
                        break;
                    }
                    case INSTALLED: {
                        break;
                    }
                }
                
                modsList.add(mod);
            }
            // Newest first. Content is sorted twice. Collections.sort is stable, so after the
            // second pass the order is by updatedAt descending, with ties kept in createdAt
            // descending order. For example, A(upd 5, cr 1), B(upd 5, cr 2) and C(upd 9) become C,
            // B, A.
            switch(tab.type) {
                case CONTENT: {
                    Collections.sort(modsList, (item1, item2) -> {
                        if(item1.getCreatedAt() == item2.getCreatedAt()) {
                            return 0;
                        } else {
                            return item1.getCreatedAt() > item2.getCreatedAt() ? -1 : 1;
                        }
                    });
                    Collections.sort(modsList, (item1, item2) -> {
                        if(item1.getUpdatedAt() == item2.getUpdatedAt()) {
                            return 0;
                        } else {
                            return item1.getUpdatedAt() > item2.getUpdatedAt() ? -1 : 1;
                        }
                    });
                    break;
                }
                case FAVORITES: {
                    Collections.sort(modsList, (item1, item2) -> {
                        if(item1.getAddedToFavoritesAt() == item2.getAddedToFavoritesAt()) {
                            return 0;
                        } else {
                            return item1.getAddedToFavoritesAt() > item2.getAddedToFavoritesAt() ? -1 : 1;
                        }
                    });
                    break;
                }
                case INSTALLED: {
                    Collections.sort(modsList, (item1, item2) -> {
                        if(item1.getInstalledAt() == item2.getInstalledAt()) {
                            return 0;
                        } else {
                            return item1.getInstalledAt() > item2.getInstalledAt() ? -1 : 1;
                        }
                    });
                    break;
                }
            }
            // Items are added one by one and the whole list is refreshed once afterwards.
            for(ModModel item : modsList) {
                tab.mModsListAdapter.add(item);
            }
            tab.mModsListAdapter.notifyDataSetChanged();
        } else {
            // An empty page shows the message chosen by the emitter, get_mods or search_mods.
            tab.mModsListEmptyMessageLayout.setVisibility(View.VISIBLE);
            tab.mModsListEmptyMessageText.setText(emptyListMessageResId);
            // The text shrinks from 1.2x to its normal size around its centre over 200 ms.
            // fillAfter keeps it at the final scale.
            ScaleAnimation animation = new ScaleAnimation(1.2f, 1.f, 1.2f, 1.f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(200L);
            tab.mModsListEmptyMessageText.startAnimation(animation);
        }
    }
    
    /**
     * Works only when "meta" is a JSON object, and throws JSONException if "count" (or "total" for
     * content) is missing. Only the content tab stores the total. The other tabs keep MODS_TOTAL
     * at 0, which also stops loadMore there.
     */
    private void setTotalCountMods(TabContent tab, JSONObject response) throws JSONException {
        if(response.has("meta") && response.get("meta") instanceof JSONObject) {
            JSONObject meta = response.getJSONObject("meta");
            switch(tab.type) {
                case CONTENT: {
                    tab.MODS_TOTAL = meta.getInt("total");
                    break;
                }
            }
            int count = meta.getInt("count");
            // During load-more the count adds up, otherwise it is replaced. For example, the first
            // page gives count 4, and the next page (another 4) gives 8, shown in the text
            // together with MODS_TOTAL.
            tab.MODS_COUNT = tab.mModsListAdapter.isLoadMoreInProcess() ? tab.MODS_COUNT + count : count;
            tab.mTotalModsCount.setText(Converter.fromHtml(String.format(getResources().getString(R.string.mods_total_count_value), tab.MODS_COUNT, tab.MODS_TOTAL)));
        }
    }
    
    /**
     * Every section from the last get_mods_sections reply, at all levels. It is static, so it
     * outlives the activity, and TabMenu.load clears and refills it. The section paths,
     * sub-section lists, breadcrumbs and the map passed to ModActivity are all built from it.
     */
    public final static Set<ModsSection> ALL_SECTIONS = new HashSet<>();
    
    /**
     * Ascending by position. Equal positions keep their current order because the sort is stable.
     */
    private void modsSectionsSortByPosition(ArrayList<ModsSection> items) {
        Collections.sort(items, (item1, item2) -> {
            if(item1.getPosition() == item2.getPosition()) {
                return 0;
            } else {
                return item1.getPosition() < item2.getPosition() ? -1 : 1;
            }
        });
    }
    
    /**
     * Sends the game name and the new position. The reply is only logged by the listener
     * registered in TabMenu.
     */
    public void changeModsSectionPosition(int newPosition) {
        try {
            SocketService.Control.instance().emit("change_mods_section_position", new JSONObject().put("game", Game.WOTB.name().toLowerCase()).put("newPosition", newPosition).toString().getBytes());
        } catch(JSONException e) {
            Timber.e(e);
        }
    }
    
    /**
     * Tells loadMore whether the next page should repeat a search or a plain listing. getMods and
     * getModsByIds clear it, and searchMods sets it. It is one flag for the whole activity, not
     * one per tab.
     */
    private boolean IS_SEARCH;
    
    /**
     * An id request carries no game or page. The reply fills the bound tab in one batch, and it
     * never pages because the meta total is stored only for content.
     */
    private void getModsByIds(ArrayList<Long> mods_ids) {
        IS_SEARCH = false;
        try {
            StringBuilder _mods_ids = new StringBuilder();
            for(int i = 0; i < mods_ids.size(); i++) {
                // Joins the ids with commas and no trailing comma. For example, [3, 7] becomes
                // "3,7".
                _mods_ids.append(mods_ids.get(i)).append(i + 1 != mods_ids.size() ? "," : "");
            }
            // An empty id list is sent as "0" instead of an empty string.
            SocketService.Control.instance().emit("get_mods", new JSONObject()
                    .put("mod_ids", _mods_ids.toString().equals("") ? "0" : _mods_ids.toString())
                    .toString().getBytes());
        } catch(JSONException e) {
            Timber.d(e);
        }
    }
    
    /**
     * A null path is sent as "", which asks for mods with no section filter. page is 1-based, and
     * result_count is the tab's page size.
     */
    private void getMods(String parent_sections_ids, int page, int result_count) {
        IS_SEARCH = false;
        parent_sections_ids = parent_sections_ids == null ? "" : parent_sections_ids;
        try {
            SocketService.Control.instance().emit("get_mods", new JSONObject()
                    .put("game", Game.WOTB.name().toLowerCase())
                    .put("parent_sections_ids", parent_sections_ids)
                    .put("page", page)
                    .put("result_count", result_count)
                    .toString().getBytes());
        } catch(JSONException e) {
            Timber.d(e);
        }
    }
    
    /**
     * The first page. It builds the section grid from the get_mods_sections reply and turns a tap
     * on a section into either a sub-section list or a content listing for that section's path.
     */
    private final class TabMenu extends LinearLayout {
        
        private GridLayout mModsSectionsGridLayout;
        
        /**
         * Comma-joined id path of the last chosen section, for example "3,12". goToContent writes
         * it, getLastMods resets it to "", and content load-more reuses it.
         */
        private String PARENT_SECTION_IDS;
        
        public TabMenu(Context context) {
            this(context, null);
        }
        
        public TabMenu(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        
        public TabMenu(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            
            LayoutInflater.from(getContext()).inflate(R.layout.mods_tab_menu, this, true);
            
            mModsSectionsGridLayout = findViewById(R.id.mods_sections_gridlayout);
            
            // These listeners are registered as soon as the menu is built and stay until onDestroy
            // removes them. The request right after this depends on them already being in place.
            SocketService.Control.instance().on("get_mods_sections", new SocketService.EmitterListener() {
                @Override
                public void call(byte[] data) {
                    try {
                        JSONObject response = Converter.newJSONObject(data);
                        if(response != null) {
                            Timber.d("[EVENT_GET_MODS_SECTIONS] response: %s", response.toString());
                            if(response.has("status") && response.getString("status").equals("ok") && response.has("data") && response.get("data") instanceof JSONArray) {
                                TabMenu.this.load(response.getJSONArray("data"));
                            }
                        }
                    } catch(JSONException e) {
                        Timber.e(e);
                    }
                }
            }).on("change_mods_section_position", new SocketService.EmitterListener() {
                @Override
                public void call(byte[] data) {
                    JSONObject response = Converter.newJSONObject(data);
                    if(response != null) {
                        Timber.d("[EVENT_CHANGE_MODS_SECTION_POSITION] response: %s", response.toString());
                    }
                }
            });
            
            getModsSections();
        }
        
        /**
         * Rebuilds ALL_SECTIONS from the reply, then shows only level-0 sections, sorted by
         * position, as grid items. View changes are posted with runOnUiThread, so clearing the
         * grid comes before the new items are added.
         */
        private void load(JSONArray data) throws JSONException {
            runOnUiThread(mModsSectionsGridLayout::removeAllViews);
            ALL_SECTIONS.clear();
            ArrayList<ModsSection> modsSections = new ArrayList<>();
            for(int i = 0; i < data.length(); i++) {
                JSONObject _data = data.getJSONObject(i);
                ModsSection section = new ModsSection(_data.toString());
                ALL_SECTIONS.add(section);
                // Deeper sections are kept only in ALL_SECTIONS. They appear later as sub-section
                // rows under their parent.
                if(section.getLevel() == 0) {
                    modsSections.add(section);
                }
            }
            modsSectionsSortByPosition(modsSections);
            for(ModsSection section : modsSections) {
                // bind runs before addView, so section is set when Item.onAttachedToWindow loads
                // the icon.
                runOnUiThread(() -> {
                    Item item = new Item(ModsBak.this);
                    item.bind(section);
                    mModsSectionsGridLayout.addView(item);
                });
            }
        }
        
        private void getModsSections() {
            try {
                SocketService.Control.instance().emit("get_mods_sections", new JSONObject().put("game", Game.WOTB.name().toLowerCase()).toString().getBytes());
            } catch(JSONException e) {
                Timber.e(e);
            }
        }
        
        /**
         * One grid cell for a top-level section, with an icon, a name and a list of its child
         * sections that starts hidden and is filled on tap.
         */
        private final class Item extends RelativeLayout {
            
            private RelativeLayout mBlock;
            private AppCompatImageView mImage;
            private AppTextView mName;
            
            private ModsAdapters.SubSections mSubSectionsAdapter;
            
            private ListView mSubSectionsListView;
            
            private ModsSection section;
            
            private boolean initialized;
            
            public Item(Context context) {
                this(context, null);
            }
            
            public Item(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
            }
            
            public Item(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                init();
            }
            
            private void init() {
                if(initialized) {
                    return;
                }
                initialized = true;
                
                LayoutInflater.from(getContext()).inflate(R.layout.mods_tab_menu_item, this, true);
                
                // Width 0 with weight 1 and FILL in both specs makes every cell take an equal
                // share of the grid's width.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f), GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                params.width = 0;
                params.height = LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
                
                mBlock = findViewById(R.id.block);
                mImage = findViewById(R.id.image);
                mName = findViewById(R.id.name);
                
                mSubSectionsListView = findViewById(R.id.sub_sections);
                // Tapping a sub-section row goes down the same path as tapping the cell, using
                // that row's section.
                mSubSectionsListView.setAdapter(mSubSectionsAdapter = new ModsAdapters.SubSections((position, item) -> goToContent(item)));
                setOnClickListener(view -> goToContent(section));
            }
            
            private void subSectionsListViewVisibility(boolean visibility) {
                mSubSectionsListView.setVisibility(visibility ? VISIBLE : GONE);
            }
            
            /**
             * Highlights the tapped cell, builds the section's full id path and either opens its
             * children or loads its mods. Errors are only logged.
             */
            private void goToContent(ModsSection item) {
                changeColor(item);
                
                try {
                    // The path is the parent path plus the section's own id. For example, section
                    // 12 under "3" gives "3,12", and a top-level 3 gives "3".
                    PARENT_SECTION_IDS = new StringBuilder()
                            .append((item.getParentSectionIds() != null ? item.getParentSectionIds() + "," : ""))
                            .append((item.getId()))
                            .toString();
                    // A section counts as having children when any section's parent path equals
                    // this path exactly. Then the children are listed instead of loading mods.
                    if(hasSection(PARENT_SECTION_IDS)) {
                        initSubSections(PARENT_SECTION_IDS);
                    } else {
                        go(mTabContent, PARENT_SECTION_IDS);
                    }
                } catch(Exception e) {
                    Timber.e(e);
                }
            }
            
            /**
             * Shows this cell's list filled with the direct children of the path, sorted by
             * position. The name log uses the current locale's language.
             */
            private void initSubSections(String parentSectionIds) {
                mSubSectionsListView.setVisibility(VISIBLE);
                
                ArrayList<ModsSection> sections = new ArrayList<>();
                for(ModsSection section : ALL_SECTIONS) {
                    if(section.getParentSectionIds() != null && section.getParentSectionIds().equals(parentSectionIds)) {
                        sections.add(section);
                    }
                }
                
                modsSectionsSortByPosition(sections);
                
                mSubSectionsAdapter.clear();
                for(int i = 0; i < sections.size(); i++) {
                    ModsSection section = sections.get(i);
                    mSubSectionsAdapter.add(section);
                    Timber.d("section: %s", section.getName(StaticVars.LOCALE.getLanguage()));
                }
                mSubSectionsAdapter.notifyDataSetChanged();
                
                // The list's height is recomputed after the adapter changes so all new rows fit in
                // the cell.
                Common.setListViewHeightBasedOnChildren(mSubSectionsListView);
            }
            
            /**
             * Opens the content page, rebuilds its breadcrumb from the path, empties the list and
             * requests page 1 for the path. Moving the pager to position 1 selects the content
             * tab, and that selection binds the get_mods listener to mTabContent.
             */
            private void go(TabContent tab, String parentSectionIds) {
                mViewPager.setCurrentItem(1);
                
                tab.mSectionPath.removeAllViews();
                String[] _sections = parentSectionIds.split(",");
                if(_sections.length == 0) {
                    tab.mSectionPath.addView(new SectionPathItem(ModsBak.this).init(section.getName(StaticVars.LOCALE.getLanguage()), true));
                } else {
                    // Each id in the path is looked up in ALL_SECTIONS and becomes a breadcrumb.
                    // Only the last one is marked latest. For example, "3,12" gives two items with
                    // 12 marked. Ids with no matching section are skipped.
                    for(int i = 0; i < _sections.length; i++) {
                        for(ModsSection _section : ALL_SECTIONS) {
                            if(_section.getId() == Integer.parseInt(_sections[i])) {
                                boolean is_latest = i + 1 == _sections.length;
                                tab.mSectionPath.addView(new SectionPathItem(ModsBak.this).init(_section.getName(StaticVars.LOCALE.getLanguage()), is_latest));
                                break;
                            }
                        }
                    }
                }
                // Scrolls to the end so the newest breadcrumb stays visible when the path is wider
                // than the screen.
                tab.mSectionPathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                tab.mModsListAdapter.clear();
                tab.mModsListAdapter.notifyDataSetChanged();
                resetValues(tab);
                getMods(parentSectionIds, tab.MODS_PAGE, tab.MODS_LIMIT_PER_PAGE);
            }
            
            private boolean hasSection(String parentSectionIds) {
                for(ModsSection section : ALL_SECTIONS) {
                    if(section.getParentSectionIds() != null && section.getParentSectionIds().equals(parentSectionIds)) {
                        return true;
                    }
                }
                return false;
            }
            
            /**
             * Goes through every grid cell, compares it by id with the given section, shows that
             * cell's sub-section list and selected background, and hides and resets the others.
             * Every child of the grid must be an Item for the cast to hold.
             */
            private void changeColor(ModsSection section) {
                for(int i = 0; i < mModsSectionsGridLayout.getChildCount(); i++) {
                    Item item = (Item) mModsSectionsGridLayout.getChildAt(i);
                    boolean is_section = item.getSection().getId() == section.getId();
                    item.subSectionsListViewVisibility(is_section);
                    item.mBlock.setBackgroundResource(is_section ? R.drawable.bg_mods_tab_sections_item_selected : R.drawable.bg_mods_tab_sections_item_normal);
                }
            }
            
            public ModsSection getSection() {
                return section;
            }
            
            /**
             * Must be called before the item is attached: onAttachedToWindow reads section for the
             * icon.
             */
            private void bind(ModsSection item) {
                this.section = item;
                mName.setText(item.getName(StaticVars.LOCALE.getLanguage()));
            }
            
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The icon loads each time the item is attached, and the bitmap is set on the main
                // thread.
                ImageLoader
                        .with(getContext())
                        .from(section.getIcon())
                        .onLoaded(bitmap -> runOnUiThread(() -> mImage.setImageBitmap(bitmap)))
                        .load();
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The service is unbound while the screen is paused. The listeners stay registered until
        // onDestroy.
        mSocketServiceConnector.unbind(false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Binding again brings connected() back. init() returns at once after the first time, but
        // the running flag and Control are refreshed.
        mSocketServiceConnector.bind(null);
    }
    
    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped, and the four socket listeners this activity
        // registered are removed, so no callback reaches destroyed views.
        handler.removeCallbacksAndMessages(null);
        SocketService.Control.instance().off("get_mods_sections");
        SocketService.Control.instance().off("change_mods_section_position");
        SocketService.Control.instance().off("get_mods");
        SocketService.Control.instance().off("search_mods");
        mSocketServiceConnector.unbind(false);
        super.onDestroy();
        Timber.i("-----[ onDestroy ]-----");
    }
    
    private TabContent mTabCurrent;
    
    /**
     * One list page, used for content, favorites or installed. It holds its own paging counters,
     * search field, breadcrumb path, empty message and adapter. It must be created and then
     * init(type) called once before use.
     */
    private final class TabContent extends LinearLayout {
        
        private TabType type;
        
        /**
         * MODS_PAGE is 1-based and goes up by one on each load-more. MODS_COUNT and MODS_TOTAL
         * feed the counter text, and the page size is 4.
         */
        private int MODS_PAGE = 1;
        private int MODS_LIMIT_PER_PAGE = 4;
        private int MODS_COUNT;
        private int MODS_TOTAL;
        
        /**
         * Gives the anonymous search listener below a short way to reach this tab.
         */
        private final TabContent tab = this;
        
        private RecyclerView mModsList;
        private ModsListAdapter mModsListAdapter;
        private LinearLayoutManager mModsListLinearLayoutManager;
        
        private String SEARCH_VALUE;
        
        private AppTextView mTotalModsCount;
        
        private SearchView mSearchView;
        private EditText mSearchViewEditText;
        
        private LinearLayout mLoadMore;
        
        private FrameLayout mModsListEmptyMessageLayout;
        private AppTextView mModsListEmptyMessageText;
        
        private HorizontalScrollView mSectionPathScrollView;
        private LinearLayout mSectionPath;
        
        private boolean initialized;
        
        public TabContent(Context context) {
            this(context, null);
        }
        
        public TabContent(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        
        public TabContent(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
        
        /**
         * Runs only once per tab. It inflates the page, styles the always-expanded search field,
         * and wires search, paging and item taps.
         */
        private void init(TabType type) {
            if(initialized) {
                return;
            }
            initialized = true;
            
            this.type = type;
            LayoutInflater.from(getContext()).inflate(R.layout.mods_tab_content, this, true);
            
            mSectionPathScrollView = findViewById(R.id.sections_path_scrollview);
            mSectionPath = findViewById(R.id.sections_path);
            
            mTotalModsCount = findViewById(R.id.total_mods_count);
            
            mLoadMore = findViewById(R.id.loadmore);
            
            mModsListEmptyMessageLayout = findViewById(R.id.mods_list_empty_message_layout);
            mModsListEmptyMessageText = findViewById(R.id.mods_list_empty_message_text);
            
            mModsList = findViewById(R.id.mods_list);
            
            mSearchView = findViewById(R.id.search_view);
            // The search field stays expanded, so it shows as an input box and not just an icon.
            mSearchView.setActivated(true);
            mSearchView.onActionViewExpanded();
            mSearchViewEditText = findViewById(androidx.appcompat.R.id.search_src_text);
            mSearchViewEditText.setTypeface(Fonts.get(ModsBak.this, R.string.font_roboto_condensed_regular));
            ImageView magImage = mSearchView.findViewById(androidx.appcompat.R.id.search_button);
            magImage.setColorFilter(Color.RED);
            mSearchViewEditText.setPadding(0, 0, 0, 0);
            mSearchViewEditText.setHintTextColor(Color.parseColor("#CECECE"));
            mSearchViewEditText.setTextColor(Color.WHITE);
            mSearchViewEditText.setTypeface(Fonts.get(getContext(), R.string.font_roboto_condensed_regular));
            mSearchViewEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_h6));
            mSearchViewEditText.clearFocus();
            // These flags keep the keyboard from switching to its full-screen extracted editor,
            // for example in landscape.
            mSearchViewEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            mSearchViewEditText.setOnFocusChangeListener((item, hasFocus) -> {
            
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Timber.d("submit: %s", query);
                    // A blank query sends nothing. It only puts focus back on the field and
                    // consumes the submit.
                    if(query.trim().equals("")) {
                        mSearchViewEditText.setFocusable(true);
                        mSearchViewEditText.requestFocus();
                        return true;
                    }
                    // Runs of spaces become one space. For example, "tank   skin" is sent as "tank
                    // skin", and the same text is shown in the breadcrumb.
                    SEARCH_VALUE = query.replaceAll("( +)", " ");
                    
                    tab.mSectionPath.removeAllViews();
                    tab.mSectionPath.addView(new SectionPathItem(ModsBak.this).init(getResources().getString(R.string.mods_section_path_search), false));
                    tab.mSectionPath.addView(new SectionPathItem(ModsBak.this).init(SEARCH_VALUE, true).isSearchValue());
                    tab.mModsListAdapter.clear();
                    tab.mModsListAdapter.notifyDataSetChanged();
                    tab.mSectionPathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    
                    // A new search starts from page 1, and searchMods marks IS_SEARCH so load-more
                    // keeps searching.
                    resetValues(tab);
                    
                    searchMods(SEARCH_VALUE, tab.MODS_PAGE, tab.MODS_LIMIT_PER_PAGE);
                    
                    return false;
                }
                
                @Override
                public boolean onQueryTextChange(String query) {
                    Timber.d("change: %s", query);
                    return false;
                }
            });
            
            newModsListAdapter();
            
            // On tap, marks the item selected, reports its first view, and opens ModActivity with
            // the mod's JSON and every known section.
            mModsList.addOnItemTouchListener(new RecyclerTouchListener(ModsBak.this, mModsList, new RecyclerTouchListener.GestureListener() {
                private ModModel mod;
                
                @Override
                public void onClick(int position, View view) {
                    try {
                        mod = mModsListAdapter.getItem(position);
                        mModsListAdapter.setSelectedPosition(position);
                        ModsListAdapter.ViewHolder holder = (ModsListAdapter.ViewHolder) mModsList.findViewHolderForAdapterPosition(position);
                        // Only continues when the row's view holder is found for that position.
                        // Otherwise the tap only changes the selection.
                        if(holder != null) {
                            // A view is reported only when Base.ALREADY_VIEWED_MODS.add returns
                            // true, which limits it to the first tap on each id.
                            if(Base.ALREADY_VIEWED_MODS.add(mod.getId())) {
                                SocketService.Control.instance().emit("mods_views", new JSONObject().put("itemId", mod.getId()).toString().getBytes());
                            }
                            // ModActivity reads the mod and the id to section JSON map of every section.
                            HashMap<Integer, String> sections = new HashMap<>();
                            // The section id is the key and the section's JSON text is the value.
                            // A HashMap is Serializable, so it can travel as an Intent extra.
                            for(ModsSection section : ALL_SECTIONS) {
                                sections.put(section.getId(), section.getData().toString());
                            }
                            startActivity(new Intent(ModsBak.this, ModActivity.class).putExtra("sections", sections).putExtra("data", mod.getData().toString()));
                        }
                    } catch(Exception e) {
                        Timber.e(e);
                    }
                }
                
                @Override
                public void onLongClick(int position, View view) {}
            }));
        }
        
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Only the content tab runs the pending actions. Each action that is set runs in this
            // order, adds its breadcrumb and emits its request.
            switch(type) {
                case CONTENT: {
                    runAction(mGetLastMods);
                    runAction(mGetModsForAddonsOfInteface);
                    runAction(mGetModsFromIntent);
                    runAction(mGetModsWithActiveDownloadRequest);
                    break;
                }
            }
        }
        
        private void runAction(Action action) {
            if(action != null) {
                action.action();
            }
        }
        
        /**
         * Sets a vertical layout and a new adapter whose loadMore callback asks for the next page.
         */
        private void newModsListAdapter() {
            mModsList.setLayoutManager(mModsListLinearLayoutManager = new LinearLayoutManager(ModsBak.this));
            mModsList.setAdapter(mModsListAdapter = new ModsListAdapter(ModsBak.this, mModsList, new ModsListAdapter.Listener() {
                @Override
                public void loadMore(int lastItemCount) {
                    // Asks for another page only while the stored total is above the items loaded.
                    // For example, with total 10 and 8 loaded, page 3 is requested. For favorites
                    // and installed the total stays 0, so nothing happens.
                    if(TabContent.this.MODS_TOTAL > lastItemCount) {
                        TabContent.this.mLoadMore.setVisibility(VISIBLE);
                        TabContent.this.MODS_PAGE += 1;
                        // A search repeats with the saved SEARCH_VALUE. A plain listing is paged
                        // only for the content tab, using the menu's current section path.
                        if(IS_SEARCH) {
                            TabContent.this.searchMods(SEARCH_VALUE, TabContent.this.MODS_PAGE, TabContent.this.MODS_LIMIT_PER_PAGE);
                        } else {
                            switch(TabContent.this.type) {
                                case CONTENT: {
                                    ModsBak.this.getMods(mTabMenu.PARENT_SECTION_IDS, TabContent.this.MODS_PAGE, TabContent.this.MODS_LIMIT_PER_PAGE);
                                    break;
                                }
                            }
                        }
                    }
                }
            }));
        }
        
        /**
         * Sends the game, query, page and page size on search_mods. The reply reaches the bound
         * tab through the search emitter.
         */
        private void searchMods(String search_value, int page, int result_count) {
            IS_SEARCH = true;
            try {
                SocketService.Control.instance().emit("search_mods", new JSONObject()
                        .put("game", Game.WOTB.name().toLowerCase())
                        .put("search", search_value)
                        .put("page", page)
                        .put("result_count", result_count)
                        .toString().getBytes());
            } catch(JSONException e) {
                Timber.d(e);
            }
        }
    }
    
    /**
     * The socket callback for one tab and event. It carries the log label and the empty-list
     * message to use when that tab's reply has no mods.
     */
    private final class Emitter extends SocketService.EmitterListener {
        
        private TabContent tab;
        private final String eventNameForLog;
        private final int emptyMessageResId;
        
        private Emitter(TabContent tab, String eventNameForLog, int emptyMessageResId) {
            this.tab = tab;
            this.eventNameForLog = eventNameForLog;
            this.emptyMessageResId = emptyMessageResId;
        }
        
        @Override
        public void call(byte[] data) {
            // The callback is passed to runOnUiThread before parsing, because mods() changes the
            // tab's views.
            runOnUiThread(() -> ModsBak.this.mods(tab, data, eventNameForLog, emptyMessageResId));
        }
    }
}
