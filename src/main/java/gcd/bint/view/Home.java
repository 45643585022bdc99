/*
 * Builds a home screen with three swipeable tabs. The mods tab holds stats fields and a link to
 * the mods list. The addons tab holds addon modules, startup options and the background service
 * toggle. The video tab lists recorded video files. The outer view inflates its layout, links the
 * tab strip and pager both ways, then registers the three inner tab views in a fixed order; as
 * inner classes they share the hosting activity `base` and the key-value store `main`. The addons
 * tab asks the socket service for mod 1 each time it is attached and picks its install/upgrade or
 * main panel from the reply.
 */
package gcd.bint.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tencent.mmkv.MMKV;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.activity.Base;
import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ModsBak;
import gcd.bint.model.AddonsModuleModel;
import gcd.bint.model.ModModel;
import gcd.bint.model.ServiceStartUpOption;
import gcd.bint.model.VideoRecordModel;
import gcd.bint.service.BINTService;
import gcd.bint.service.ISocketServiceEmitter;
import gcd.bint.service.SocketService;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.ModManager;
import gcd.bint.util.Screen;
import gcd.bint.util.ServiceTools;
import gcd.bint.view.adapter.AddonsModulesAdapter;
import gcd.bint.view.adapter.ServiceStartUpOptionsAdapter;
import gcd.bint.view.adapter.VideoRecordsAdapter;
import gcd.bint.view.adapter.ViewPagerAdapter;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppResizableImageView;
import gcd.bint.widget.AppScrollView;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Root view of the home screen; every constructor path ends in the three-argument one, which casts
 * its context to Base, so it can only be created with a Base activity as context.
 */
public final class Home extends RelativeLayout {

    /**
     * MMKV store shared by the inner tabs for the tips-visibility flag and the first-service-start
     * marker.
     */
    private final MMKV main;
    /**
     * Hosting activity; the inner tabs use it for dialogs, UI-thread posting, starting activities
     * and starting, binding or stopping the service.
     */
    private Base base;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;

    private TabMods mTabMods;
    private TabAddons mTabAddons;
    private TabVideoRecord mTabVideoRecord;

    {
        // Instance initializers run after the super constructor but before the rest of the
        // constructor body, so `main` is set before any inner tab reads it.
        main = DB.main();
    }

    public Home(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A context that is not a Base makes this cast throw ClassCastException.
        base = (Base) context;

        // Attaching to this view (third argument true) makes the layout's views children of Home,
        // which is why the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.main_home, this, true);

        mTabLayout = findViewById(R.id.tablayout);
        mViewPager = findViewById(R.id.viewpager);

        // Selecting a tab moves the pager to the same position; the page listener below covers the
        // other direction, swipes updating the tab strip.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // setupWithViewPager also fills the tab strip from the adapter's page titles once the
        // adapter is set below, so tabs are not created by hand.
        mTabLayout.setupWithViewPager(mViewPager);

        mViewPagerAdapter = new ViewPagerAdapter();

        // Pages are added in this order, so position 0 is mods, 1 is addons and 2 is video
        // records; the titles come from string resources.
        String tabModsTitle = getResources().getString(R.string.main_home_tab_mods_title);
        mTabMods = new TabMods(getContext());
        mViewPagerAdapter.add(tabModsTitle, mTabMods);

        String tabAddonsTitle = getResources().getString(R.string.main_home_tab_addons_title);
        mTabAddons = new TabAddons(getContext());
        mViewPagerAdapter.add(tabAddonsTitle, mTabAddons);

        String tabVideoRecordTitle = getResources().getString(R.string.main_home_tab_video_record_title);
        mTabVideoRecord = new TabVideoRecord(getContext());
        mViewPagerAdapter.add(tabVideoRecordTitle, mTabVideoRecord);

        // The adapter is set only after all three pages are added, so the pager and the tab strip
        // see the complete list at once.
        mViewPager.setAdapter(mViewPagerAdapter);

        // The font change runs last because the tab text views exist only after the adapter has
        // been set and the tabs built from it.
        Common.changeTabLayoutTextViews(getContext(), mTabLayout, R.string.font_roboto_condensed_bold);
    }

    /**
     * Gives outside code the pager, for example to switch pages by position.
     */
    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * These accessors let outside code reach the tab views directly, for example to change the
     * recording button label or fill in service stats.
     */
    public TabVideoRecord getTabVideoRecord() {
        return mTabVideoRecord;
    }

    public TabAddons getTabAddons() {
        return mTabAddons;
    }

    public TabMods getTabMods() {
        return mTabMods;
    }

    /**
     * Lists recorded videos in a ListView; a click opens the file through the activity and a
     * delete request shows a confirmation dialog.
     */
    public final class TabVideoRecord extends GridLayout implements View.OnClickListener {

        /**
         * Filled one record at a time from the constructor's background loop; it is only touched
         * on the UI thread.
         */
        private final VideoRecordsAdapter mVideoRecordsAdapter;

        private final AppTextView mServiceToggle;
        private final ListView mRecords;

        public TabVideoRecord(Context context) { this(context, null); }
        public TabVideoRecord(Context context, AttributeSet attrs) { this(context, attrs, 0); }
        public TabVideoRecord(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(getContext()).inflate(R.layout.video_record_activity, this, true);

            mRecords = findViewById(R.id.records);
            mServiceToggle = findViewById(R.id.service_toggle);

            mVideoRecordsAdapter = new VideoRecordsAdapter(new VideoRecordsAdapter.Listener() {
                @Override
                public void onClick(int position, VideoRecordModel record) {
                    // The record's stored path is wrapped in a File and handed to Common.openFile
                    // with the activity as context.
                    Common.openFile(base, new File(record.getFilePath()));
                }
                @Override
                public void onDelete(int position, VideoRecordModel record) {
                    base.getDialog(base)
                            .setCanceledOnTouchOutside(true)
                            .setCanceledOnBackPressed(true)
                            .setTitle(getResources().getString(R.string.dialog_delete_video_record_title))
                            .setMessage(getResources().getString(R.string.dialog_delete_video_record_message))
                            .setButtonNegative(getResources().getString(R.string.cancel), v -> {
                                base.getDialog().hide();
                            })
                            .setButtonPositive(getResources().getString(R.string.delete), v -> {
                                base.getDialog().hide();
                            })
                            .show();
                }
            });

            mRecords.setAdapter(mVideoRecordsAdapter);

            mServiceToggle.setOnClickListener(this);

            // Collects every file under the video directory, recursively: the regex "^(.*?)"
            // matches any name, and DirectoryFileFilter.DIRECTORY makes the scan descend into each
            // subdirectory. The scan runs synchronously on the constructing thread.
            Collection<File> filesSet = FileUtils.listFiles(Screen.getInstance().getVideoDir(), (new RegexFileFilter("^(.*?)")), DirectoryFileFilter.DIRECTORY);
            // Copied into an ArrayList because Collections.sort needs a mutable List, not a
            // Collection.
            List<File> filesList = new ArrayList<>(filesSet);

            // Sorts ascending by modification time, so the oldest file comes first; for times 200
            // and 50 the comparator returns 1 and the 50 file moves ahead. Collections.sort is
            // stable, so files with equal times keep their listing order.
            Collections.sort(filesList, (file1, file2) -> {
                if (file1.lastModified() == file2.lastModified()) {
                    return 0;
                } else {
                    if (file1.lastModified() < file2.lastModified()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // Records are added one at a time, in the sorted order, on the UI thread that owns
            // the adapter.
            new Thread(() -> {
                // The background thread only builds the record models; each adapter update is
                // posted to the UI thread, and those posts run in the order they were made.
                for (File file : filesList) {
                    final VideoRecordModel record = new VideoRecordModel(file.getAbsolutePath());
                    base.runOnUiThread(() -> setRecord(record));
                }
            }).start();
        }

        /**
         * Appends one record and refreshes the list; it must run on the UI thread because it
         * changes the data behind a ListView.
         */
        public void setRecord(final VideoRecordModel record) {
            mVideoRecordsAdapter.add(record);
            mVideoRecordsAdapter.notifyDataSetChanged();
        }

        /**
         * true sets the "stop service" label and false the "start service" label; only the text
         * changes.
         */
        public void setActionOnServiceButton(final boolean recording) {
            mServiceToggle.setText(recording ? R.string.main_home_tab_video_record_stop_service_button : R.string.main_home_tab_video_record_start_service_button);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.service_toggle:

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows one of two panels. The prepare panel asks to install or upgrade mod 1. The main panel
     * holds addon modules, startup options, service stats, the game button and service on/off
     * controls. checkModListener picks the panel from the socket reply.
     */
    public final class TabAddons extends RelativeLayout implements View.OnClickListener {
        /**
         * The upper-case fields are view references looked up once in the constructor and reused
         * by the listener and click handler.
         */
        private AppScrollView PREPARE;
        private AppTextView PREPARE_TEXT;
        private AppTextView PREPARE_INSTALLED_VERSION;
        private AppTextView PREPARE_REQUIRED_VERSION;
        private GridLayout MOD_VERSION;
        private AppButton PREPARE_ACTION;

        private GridLayout MAIN;
        private ListView ADDONS_MODULES;
        private LinearLayout ADDONS_MODULES_TIPS;
        private AppButton ADDONS_MODULES_TIPS_HIDE;
        private AppButton GO_TO_BINT_MODPACK;
        private AppTextView mServiceStatsRam;
        private AppTextView mServiceStatsCpu;
        private AppTextView mServiceStatsTraffic;
        private ListView mServiceStartUpOptions;
        private AppButton TO_GAME;
        private AppResizableImageView SERVICE_TOGGLE_IMAGE;
        /**
         * Separate tap targets: service_on calls enableService and service_off calls
         * disableService.
         */
        private View VIEW_SERVICE_ON;
        private View VIEW_SERVICE_OFF;

        private AddonsModulesAdapter mAddonsModulesAdapter;
        private ServiceStartUpOptionsAdapter mServiceStartUpOptionsAdapter;

        /**
         * Re-requests the mod status each time this tab is attached to a window, so the visible
         * panel follows the latest reply.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            checkModStatus();
        }
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
        public TabAddons(Context context) { this(context, null); }
        public TabAddons(Context context, AttributeSet attrs) { this(context, attrs, 0); }
        public TabAddons(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(getContext()).inflate(R.layout.main_home_tab_addons, this, true);

            PREPARE = findViewById(R.id.prepare);
            PREPARE_TEXT = findViewById(R.id.prepare_text);
            PREPARE_INSTALLED_VERSION = findViewById(R.id.installed_version);
            PREPARE_REQUIRED_VERSION = findViewById(R.id.required_version);
            MOD_VERSION = findViewById(R.id.mod_version);
            PREPARE_ACTION = findViewById(R.id.prepare_action);

            MAIN = findViewById(R.id.main);
            ADDONS_MODULES = findViewById(R.id.addons_modules);
            ADDONS_MODULES_TIPS = findViewById(R.id.addons_modules_tips);
            ADDONS_MODULES_TIPS_HIDE = findViewById(R.id.addons_modules_tips_hide);
            GO_TO_BINT_MODPACK = findViewById(R.id.go_to_bint_modpack);
            mServiceStatsRam = findViewById(R.id.service_stats_ram);
            mServiceStatsCpu = findViewById(R.id.service_stats_cpu);
            mServiceStatsTraffic = findViewById(R.id.service_stats_traffic);
            mServiceStartUpOptions = findViewById(R.id.service_startup_options);

            TO_GAME = findViewById(R.id.to_game);
            SERVICE_TOGGLE_IMAGE = findViewById(R.id.service_toggle_image);
            VIEW_SERVICE_ON = findViewById(R.id.service_on);
            VIEW_SERVICE_OFF = findViewById(R.id.service_off);

            // Visibility is set only when the key has been stored; until then the layout's own
            // default applies. After the hide button stores false, later constructions start with
            // the tips GONE.
            if (main.contains("tips_visibility_addons_modules"))
                ADDONS_MODULES_TIPS.setVisibility(main.getBoolean("tips_visibility_addons_modules", false) ? View.VISIBLE : View.GONE);

            // Callbacks are keyed by the DB key strings passed to AddonsModuleModel below, so
            // those strings must match exactly, spelling included.
            mAddonsModulesAdapter = new AddonsModulesAdapter(new AddonsModulesAdapter.Listener() {
                @Override
                public void info(String key) {
                    switch (key) {
                        case "enable_palyers_stats":

                            break;
                        case "enable_chat_text":

                            break;
                        case "enable_chat_voice":

                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void settings(String key) {
                    switch (key) {
                        case "enable_palyers_stats":

                            break;
                        case "enable_chat_text":

                            break;
                        case "enable_chat_voice":

                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onClick(int position, AddonsModuleModel module) {
                    switch (module.getDBKey()) {
                        case "enable_palyers_stats":

                            break;
                        case "enable_chat_text":

                            break;
                        case "enable_chat_voice":

                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onLongClick(int position, AddonsModuleModel module) {

                }
            });

            // The three modules are added with their DB keys; enableService reads isEnabled on
            // each of them.
            mAddonsModulesAdapter.add(new AddonsModuleModel(getResources().getString(R.string.main_home_tab_addons_module_players_stats), "enable_palyers_stats"));
            mAddonsModulesAdapter.add(new AddonsModuleModel(getResources().getString(R.string.main_home_tab_addons_module_chat_text), "enable_chat_text"));
            mAddonsModulesAdapter.add(new AddonsModuleModel(getResources().getString(R.string.main_home_tab_addons_module_chat_voice), "enable_chat_voice"));

            ADDONS_MODULES.setAdapter(mAddonsModulesAdapter);

            // The only handled option is "enable_auto_scan": a click passes that option's current
            // enabled state to the activity through setAutoScan.
            mServiceStartUpOptionsAdapter = new ServiceStartUpOptionsAdapter(new ServiceStartUpOptionsAdapter.Listener() {
                @Override
                public void info(String dbKey) {
                    switch (dbKey) {
                        case "enable_auto_scan":

                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onClick(int position, ServiceStartUpOption option) {
                    switch (option.getDBKey()) {
                        case "enable_auto_scan":
                            base.setAutoScan(option.isEnabled());
                            break;
                        default:
                            break;
                    }
                }
            });

            mServiceStartUpOptionsAdapter.add(new ServiceStartUpOption(getResources().getString(R.string.main_home_tab_addons_startup_option_auto_scan), "enable_auto_scan"));

            mServiceStartUpOptions.setAdapter(mServiceStartUpOptionsAdapter);

            // Sets the game button label from StaticVars.WOTB_IS_RUNNING once, at construction.
            changeToGameButtonText();

            ADDONS_MODULES_TIPS_HIDE.setOnClickListener(this);
            PREPARE_ACTION.setOnClickListener(this);
            GO_TO_BINT_MODPACK.setOnClickListener(this);
            TO_GAME.setOnClickListener(this);
            VIEW_SERVICE_ON.setOnClickListener(this);
            VIEW_SERVICE_OFF.setOnClickListener(this);

            // Reflects the static running flag at construction only; later changes require another
            // call to changeImageByServiceStatus.
            changeImageByServiceStatus(StaticVars.BINT_SERVICE_IS_RUNNING);

            // Service is already running: bind to it
            if (StaticVars.BINT_SERVICE_IS_RUNNING) {
                Timber.d("BattleInterfaces is running! > BIND");
                base.bindToBattleInterfaces();
            }
        }

        /**
         * The stats text views are exposed so code outside this view can write the RAM, CPU and
         * traffic figures.
         */
        public AppTextView getServiceStatsRam() {
            return mServiceStatsRam;
        }

        public AppTextView getServiceStatsCpu() {
            return mServiceStatsCpu;
        }

        public AppTextView getServiceStatsTraffic() {
            return mServiceStatsTraffic;
        }

        /**
         * true shows the "go to game" label and false the "launch game" label; call this again
         * whenever the flag changes.
         */
        public void changeToGameButtonText() {
            TO_GAME.setText(StaticVars.WOTB_IS_RUNNING ? getResources().getString(R.string.main_home_tab_addons_go_to_game) : getResources().getString(R.string.main_home_tab_addons_launch_game));
        }

        /**
         * Sends a "get_mods" request whose body is the JSON text {"mod_ids":"1"} as bytes in the
         * platform default charset; the reply is handled by checkModListener.
         */
        public void checkModStatus() {
            try {
                JSONObject data = new JSONObject();
                data.put("mod_ids", "1");

                // The one-shot listener is registered before the emit, so a fast reply cannot
                // arrive while nothing is listening for it.
                SocketService.Control.instance().once("get_mods", checkModListener);
                SocketService.Control.instance().emit("get_mods", data.toString().getBytes());
            } catch (JSONException e) {
                Timber.d(e);
            }
        }

        /**
         * Starts the service only if at least one addon module is enabled. With none, the device
         * vibrates briefly and a toast is shown. On the first start (no marker stored), a tips
         * overlay appears over the activity content and the service starts from its callbacks;
         * later starts go straight to the activity.
         */
        public void enableService() {
            boolean isChecked = false;
            // The loop does not stop early; any single enabled module is enough to set the flag.
            for (AddonsModuleModel module : mAddonsModulesAdapter.getModules()) {
                if (module.isEnabled()) isChecked = true;
            }

            if (!isChecked) {
                Common.vibrate(100);

                new AppToast(base, getResources().getString(R.string.main_home_tab_addons_modules_activated));

            } else {
                // Only the key's presence is tested; the stored value 1 is never read here.
                if (!main.containsKey("tips_first_start_service")) {
                    final AddonsModulesTips tips = new AddonsModulesTips(base);
                    // android.R.id.content is the activity's content root, so the tips view is
                    // drawn over the whole screen until next() removes it.
                    final ContentFrameLayout root = base.findViewById(android.R.id.content);

                    tips.bind(mAddonsModulesAdapter.getModules(), new AddonsModulesTips.CloseListener() {
                        @Override
                        public void close() {
                            // Only close() stores the marker; start() does not, so the tips are
                            // shown again on the next start.
                            main.encode("tips_first_start_service", 1);
                            next();
                        }
                        @Override
                        public void start() {
                            next();
                        }
                        // Removes the overlay first, then asks the activity to start the service.
                        private void next() {
                            root.removeView(tips);
                            base.startBattleInterfaces();
                        }
                    });

                    root.addView(tips);
                } else {
                    base.startBattleInterfaces();
                }
            }
        }

        /**
         * Unbinds from the service through the activity, then stops the BINTService class through
         * ServiceTools.
         */
        public void disableService() {
            base.unbindBattleInterfaces(true);
            ServiceTools.stop(base, BINTService.class);
        }

        /**
         * Only swaps the toggle drawable; it does not change StaticVars or the service itself.
         */
        public void changeImageByServiceStatus(final boolean isrun) {
            SERVICE_TOGGLE_IMAGE.setImageResource(isrun ? R.drawable.toggle_switch_on : R.drawable.toggle_switch_off);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.prepare_action:
                // The prepare button and the modpack link share this branch: both open ModActivity
                // with the current user parcel and mod id 1.
                case R.id.go_to_bint_modpack:
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user", base.user);
                    // Same mod id that checkModStatus requests, so the opened screen matches the
                    // status shown here.
                    bundle.putLong("mod_id", 1);

                    Intent intent = new Intent(base, ModActivity.class).putExtras(bundle);
                    getContext().startActivity(intent);
                    break;
                case R.id.addons_modules_tips_hide:
                    // Stores false so later constructions of this tab start with the tips hidden,
                    // then hides them now.
                    main.encode("tips_visibility_addons_modules", false);

                    ADDONS_MODULES_TIPS.setVisibility(View.GONE);
                    break;
                case R.id.service_off:
                    disableService();
                    break;
                case R.id.service_on:
                    enableService();
                    break;
                case R.id.to_game:
                    // Launches an external app by its package name through
                    // Common.launchNewActivity.
                    Common.launchNewActivity(base, "net.wargaming.wot.blitz");
                    break;
                default:
                    break;
            }
        }

        /**
         * Handles the "get_mods" reply. It is a binder stub, so the call can arrive off the UI
         * thread, which is why every view change is posted with runOnUiThread.
         */
        private final ISocketServiceEmitter.Stub checkModListener = new SocketService.EmitterListener() {
            @Override
            public void call(final byte[] data) {
                JSONObject object = Converter.newJSONObject(data);

                // A null or empty object is ignored. Otherwise the reply must have status "ok" and
                // a JSONArray "data"; an empty array is logged and ignored, and only the first
                // element is used.
                if (object != null && !object.toString().equals("{}")) {
                    Timber.d("[EVENT_GET_MODS] Get Mod id=1: %s", object.toString());

                    try {
                        if (object.has("status") && object.getString("status").equals("ok")) {
                            if (object.has("data") && !object.isNull("data") && object.get("data") instanceof JSONArray) {
                                JSONArray array = object.getJSONArray("data");

                                if (array.length() == 0) {
                                    Timber.i("array.length() == 0");
                                    return;
                                }

                                // The Check is built from the mod model before the UI post, and
                                // its requiredUpgrade and installedVersion fields are read inside
                                // it.
                                final ModModel model = new ModModel(array.getJSONObject(0));
                                final ModManager.Check check = new ModManager.Check(model);

                                base.runOnUiThread(() -> {
                                    // Three outcomes. Installed and needing an upgrade: the
                                    // prepare panel with both versions and the upgrade button.
                                    // Installed and current: the main panel. Not installed: the
                                    // prepare panel with install text and the version row hidden.
                                    if (new ModManager.Check(model).installed()) {
                                        if (check.requiredUpgrade) {
                                            MAIN.setVisibility(View.GONE);
                                            PREPARE.setVisibility(View.VISIBLE);
                                            MOD_VERSION.setVisibility(View.VISIBLE);
                                            PREPARE_TEXT.setText(Converter.fromHtml(getResources().getString(R.string.main_home_tab_addons_prepare_action_text_upgrade)));
                                            // The version row shows the locally installed version
                                            // next to the version from the server's model.
                                            PREPARE_INSTALLED_VERSION.setText(check.installedVersion);
                                            PREPARE_REQUIRED_VERSION.setText(model.getVersion());
                                            PREPARE_ACTION.setText(R.string.main_home_tab_addons_prepare_action_button_upgrade);
                                        } else {
                                            MAIN.setVisibility(View.VISIBLE);
                                            PREPARE.setVisibility(View.GONE);
                                            MOD_VERSION.setVisibility(View.GONE);
                                        }
                                    } else {
                                        MAIN.setVisibility(View.GONE);
                                        PREPARE.setVisibility(View.VISIBLE);
                                        MOD_VERSION.setVisibility(View.GONE);
                                        PREPARE_TEXT.setText(Converter.fromHtml(getResources().getString(R.string.main_home_tab_addons_prepare_action_text_install)));
                                        PREPARE_ACTION.setText(R.string.main_home_tab_addons_prepare_action_button_install);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is logged and the panels stay as they were.
                        Timber.e(e);
                    }
                }
            }
        };
    }

    /**
     * Inflates the mods tab, gives the dev-log RecyclerView a vertical list layout and opens the
     * mods list screen when go_to_mods is tapped.
     */
    private final class TabMods extends RelativeLayout implements View.OnClickListener {

        private final RecyclerView mDevLogList;
        private final FrameLayout mAdBlock;
        private final AppTextView mTotalMods;
        private final AppTextView mTotalViews;
        private final AppTextView mTotalInstalls;
        private final FrameLayout mGoToMods;
        private final ViewPagerAdapter mViewPagerAdapter;

        public TabMods(Context context) { this(context, null); }
        public TabMods(Context context, AttributeSet attrs) { this(context, attrs, 0); }
        public TabMods(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater.from(getContext()).inflate(R.layout.main_home_tab_mods, this, true);

            mDevLogList = findViewById(R.id.dev_log_list);
            mAdBlock = findViewById(R.id.adBlock);
            mTotalMods = findViewById(R.id.total_mods);
            mTotalViews = findViewById(R.id.total_views);
            mTotalInstalls = findViewById(R.id.total_installs);
            mGoToMods = findViewById(R.id.go_to_mods);
            mGoToMods.setOnClickListener(this);

            // A RecyclerView lays out no items until it has a layout manager; this one uses the
            // activity as context.
            mDevLogList.setLayoutManager(new LinearLayoutManager(base));

            mViewPagerAdapter = new ViewPagerAdapter();
        }
        /**
         * Formats with the default locale's grouping, then replaces each run of whitespace with a
         * dot. With a plain-space grouping separator, 1234567 would become 1.234.567; with comma
         * grouping, 1,234,567 stays unchanged.
         */
        private String modsStatsNumberFormat(long number) {
            return NumberFormat.getInstance().format(number).replaceAll("\\s+", ".");
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens ModsBak and passes the current user from the activity as a parcelable
                // extra.
                case R.id.go_to_mods:
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user", base.user);

                    Intent intent = new Intent(getContext(), ModsBak.class);
                    intent.putExtras(bundle);
                    getContext().startActivity(intent);
                    break;
                default:
                    break;
            }
        }
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
    }

    /**
     * The shorter constructors delegate with null attributes and style 0, so every instance goes
     * through the same setup and cast.
     */
    public Home(Context context) {
        this(context, null);
    }

    public Home(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
