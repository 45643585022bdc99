/*
 * Shows one mod's details and runs its download, install, upgrade and delete on the device. Mod
 * data arrives either as a JSON extra or through LoadMod. init then fills the views, reports a
 * view and asks the server for a download request. When that request's countdown ends,
 * initActionButton sets the action button from the installed state and the archive file. Download,
 * install and delete report from worker callbacks and reach the views through the main-thread
 * handler's numbered messages, while the PROCESS flag marks a running job and blocks back
 * navigation and archive deletion.
 */
package gcd.bint.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.gridlayout.widget.GridLayout;

import com.budiyev.android.imageloader.ImageLoader;
import com.google.android.gms.ads.AdSize;
import com.tencent.mmkv.MMKV;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.AssetsModels;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.DateFormat;
import gcd.bint.model.Game;
import gcd.bint.model.InstallOption;
import gcd.bint.model.ModModel;
import gcd.bint.model.ModsSection;
import gcd.bint.model.User;
import gcd.bint.util.Action;
import gcd.bint.util.AppTimer;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.ImageProcessing;
import gcd.bint.util.LoadMod;
import gcd.bint.util.ModManager;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpDownloader;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.YouTube;
import gcd.bint.util.io.IO;
import gcd.bint.view.Dialog;
import gcd.bint.view.InstallOptionsList;
import gcd.bint.view.Loading;
import gcd.bint.view.RateAppView;
import gcd.bint.view.SectionPathItem;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppScrollView;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as the single click listener for every tappable view registered in onCreate; onClick
 * switches on the view id to choose the job.
 */
public class ModActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for onActivityResult. The directory lookup returns the game files directory
     * together with the action code it was started with. The tank picker returns the tanks chosen
     * for one install option row.
     */
    private final int REQUEST_CODE_GET_EXTERNAL_FILES_DIR = 1, REQUEST_CODE_SELECTED_TANKS = 3;

    /**
     * The handler's messages. The three _ENABLE messages read an "enable" flag; the three
     * _VISIBILITY messages read "visibility".
     */
    private final int HANDLER_MESSAGE_PROGRESS_BAR_VISIBILITY = 0,
            HANDLER_MESSAGE_PROGRESS_BAR = 1,
            HANDLER_MESSAGE_SET_DOWNLOAD_REQUEST_BUTTON_TEXT = 2,
            HANDLER_MESSAGE_SET_DIALOG_MESSAGE = 3,
            HANDLER_MESSAGE_SHOW_ACTION_LAYOUT = 4,
            HANDLER_MESSAGE_SET_ACTION_BUTTON_TEXT_AND_BACKGROUND = 5,
            HANDLER_MESSAGE_DELETE_ARCHIVE_LAYOUT_VISIBILITY = 6,
            HANDLER_MESSAGE_MOD_INSTALLED = 7,
            HANDLER_MESSAGE_ACTION_BUTTON_ENABLE = 8,
            HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE = 9,
            HANDLER_MESSAGE_DELETE_ARCHIVE_BUTTON_ENABLE = 10,
            HANDLER_MESSAGE_INSTALL_OPTIONS_LAYOUT_VISIBILITY = 11,
            HANDLER_MESSAGE_RESET_INSTALL_OPTIONS = 12;

    private ContentFrameLayout content;
    private AppScrollView mRoot;
    private AppTextView mModId, mModName;
    private AppCompatImageView mShareButton, mEditButton, mFavoritesButton;
    private HorizontalScrollView mSectionPathScrollView;
    private LinearLayout mSectionPath;
    private AppTextView mCreatedAt, mAuthorName, mUpdatedAt,
            mImagesCount, mVideosCount,
            mCounterOfViews, mCounterOfLikes, mCounterOfDislikes;
    private AppCompatImageView mCommentsCounterImage, mCounterOfViewsImage, mCounterOfLikesImage, mCounterOfDislikesImage;
    private FrameLayout mAdBlock;
    private LinearLayout mImagesAndVideos;
    private AppTextView mCommentsCounter;
    private AppCompatImageView mCounterOfInstallationImage, mCounterOfDeletionImage;
    private AppCompatImageView mGameButton;
    private AppTextView mNotCompatible, mModVersion, mCompatibility, mArchiveLength, mDescFull, mProgressBarInfo;
    private AppTextView mCounterOfInstallation, mCounterOfDeletion;
    private ContentLoadingProgressBar mProgressBar;
    private AppCompatImageView mProgressBarHide;
    private GridLayout mDownloadRequestLayout;
    private LinearLayout mInstallOptionsLayout;
    private InstallOptionsList mInstallOptionsList;
    /**
     * Row whose tank-selection option started TanksActivity; onActivityResult writes the chosen
     * tanks into this row and marks it done.
     */
    private InstallOptionsList.Row mSelectedInstallOptionRow;
    private AppTextView mDownloadRequestTips;
    private AppButton mDownloadRequestButton, mBuyPremium;
    private GridLayout mActionLayout;
    private AppTextView mActionInfo;
    private AppButton mActionButton;
    private ConstraintLayout mDeleteArchiveLayout;
    private AppCompatImageView mDeleteArchive;

    /**
     * Current mode of mActionButton, set only through setActionButton and read by onClick to
     * choose download, install, upgrade, delete or cancel.
     */
    private ActionButton action;

    /**
     * Last dialog shown. The handler rewrites its message during a conflict countdown, and
     * onDestroy hides it.
     */
    Dialog mDialog;
    /**
     * Countdown for the download request's waiting time; while it runs, taps on the download
     * request button are ignored.
     */
    AppTimer mTimer;

    /**
     * Map of section id to name passed in by the caller. init reads it without a null check to
     * build the section path, and it is forwarded to the moderation screen and to a conflicting
     * mod's screen.
     */
    HashMap<Integer, String> sections;

    /**
     * In preview mode share, favorites, votes and comments do nothing, the counters show fixed
     * numbers, and init returns before any archive, option or download request work.
     */
    private boolean isPreview;
    ModModel mod;

    /**
     * Document tree Uri returned with the game files directory and passed to IO.delete and
     * ModManager; it is null until a directory lookup succeeds.
     */
    private Uri tree;

    /**
     * One client serves the stats and download-request calls, and each call is kept in a field so
     * onDestroy can cancel it.
     */
    private final OkHttpClient okHttp = OkHttp.instance().builder().build();
    private Call
            mCallViews,
            mCallLoadMod,
            mCallLikes,
            mCallInstalls,
            mCallDownloadRequest;
    private OkHttpDownloader mOkHttpDownloader;
    /**
     * PROCESS is true while a download, install or delete runs; back press and archive deletion
     * are refused while it is set. CONFLICTED_FILES_ALLOWED carries the user's approval of
     * conflicting files into the next ModManager run.
     */
    private boolean PROCESS, CONFLICTED_FILES_ALLOWED;
    /**
     * Downloaded archive, named by mod id inside the app's Mods folder, so mod 42 uses Mods/42. It
     * is set in init after the preview return, so it stays null in preview.
     */
    private File archive;
    private Loading mLoading;
    private ModManager mModManager;
    private LoadMod mLoadMod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("-----[ onCreate ]-----");
        Common.fullScreenNoTitle(this);

        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        isPreview = getIntent().getBooleanExtra("is_preview", false);

        // init calls sections.get without a null check, so every caller must pass this extra.
        sections = (HashMap<Integer, String>) getIntent().getSerializableExtra("sections");
        setContentView(R.layout.mod_activity);
        mRoot = findViewById(R.id.root);
        mModId = findViewById(R.id.mod_id);
        mShareButton = findViewById(R.id.share_button);
        mModName = findViewById(R.id.mod_name);
        mSectionPathScrollView = findViewById(R.id.sections_path_scrollview);
        mSectionPath = findViewById(R.id.sections_path);
        mEditButton = findViewById(R.id.edit);
        mFavoritesButton = findViewById(R.id.favorites_button);
        mCreatedAt = findViewById(R.id.created_at);
        mAuthorName = findViewById(R.id.mod_author_name);
        mUpdatedAt = findViewById(R.id.updated_at);
        mAdBlock = findViewById(R.id.adBlock);
        mImagesCount = findViewById(R.id.images_count);
        mVideosCount = findViewById(R.id.videos_count);
        mImagesAndVideos = findViewById(R.id.images_and_videos);
        mCounterOfViewsImage = findViewById(R.id.counter_of_views_image);
        mCounterOfViews = findViewById(R.id.counter_of_views);
        mCounterOfLikesImage = findViewById(R.id.counter_of_likes_image);
        mCounterOfLikes = findViewById(R.id.counter_of_likes);
        mCounterOfDislikesImage = findViewById(R.id.counter_of_dislikes_image);
        mCounterOfDislikes = findViewById(R.id.counter_of_dislikes);
        mCommentsCounter = findViewById(R.id.counter_of_comments);
        mCommentsCounterImage = findViewById(R.id.counter_of_comments_image);
        mCounterOfInstallationImage = findViewById(R.id.counter_of_installation_image);
        mCounterOfInstallation = findViewById(R.id.counter_of_installation);
        mCounterOfDeletionImage = findViewById(R.id.counter_of_deletion_image);
        mCounterOfDeletion = findViewById(R.id.counter_of_deletion);
        mNotCompatible = findViewById(R.id.not_compatible);
        mModVersion = findViewById(R.id.mod_version);
        mCompatibility = findViewById(R.id.compatibility);
        mArchiveLength = findViewById(R.id.archive_length);
        mDescFull = findViewById(R.id.desc_full);
        mProgressBar = findViewById(R.id.progressbar);
        mProgressBarInfo = findViewById(R.id.progressbar_info);
        mProgressBarHide = findViewById(R.id.progressbar_hide);
        mDownloadRequestTips = findViewById(R.id.download_request_tips);
        mDownloadRequestButton = findViewById(R.id.download_request);
        mBuyPremium = findViewById(R.id.buy_premium);
        mDownloadRequestLayout = findViewById(R.id.download_request_layout);
        mInstallOptionsLayout = findViewById(R.id.install_options_layout);
        mInstallOptionsList = findViewById(R.id.install_options_list);
        mActionLayout = findViewById(R.id.action_layout);
        mActionInfo = findViewById(R.id.action_info);
        mActionButton = findViewById(R.id.action_button);
        mDeleteArchiveLayout = findViewById(R.id.delete_archive_layout);
        mDeleteArchive = findViewById(R.id.delete_archive);
        mGameButton = findViewById(R.id.game);

        // Every listener points at onClick, which switches on the view id.
        mShareButton.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        mFavoritesButton.setOnClickListener(this);
        mCounterOfLikesImage.setOnClickListener(this);
        mCounterOfDislikesImage.setOnClickListener(this);
        mCommentsCounterImage.setOnClickListener(this);
        mProgressBarHide.setOnClickListener(this);
        mDownloadRequestButton.setOnClickListener(this);
        mBuyPremium.setOnClickListener(this);
        mActionButton.setOnClickListener(this);
        mDeleteArchive.setOnClickListener(this);
        mGameButton.setOnClickListener(this);

        // Banner ads go only to users with no platinum key whose ads() flag is set.
        if (User.instance().getPlatinumKey() == null
                && User.instance().ads()) {
            Common.ads(this, AdSize.BANNER, mAdBlock);
        }
        ((HorizontalScrollView) mImagesAndVideos.getParent()).getLayoutParams().height = Common.getDisplaySize(false).y / 4;
        // The progress bar takes an eighth of the display height, and the hide button is as wide
        // as the bar is tall, so both are 240 px on a 1920 px display.
        int progressBarHeight = Common.getDisplaySize(false).y / 8;
        mProgressBar.getLayoutParams().height = progressBarHeight;
        mProgressBarHide.getLayoutParams().width = progressBarHeight;
        // Called directly rather than through the handler, because onCreate already runs on the
        // main thread.
        progressBar(View.GONE);
        // Only SELECT_TANKS rows react to taps; other option kinds fall through the switch.
        mInstallOptionsList.init(new InstallOptionsList.Listener() {
            @Override
            public void event(int position, InstallOptionsList.Row row) {
                switch (row.getOption().getEnumId()) {
                    case SELECT_TANKS:
                        // Picking tanks needs the game installed. Without the game only a toast
                        // appears and no row is remembered, so a later result is ignored.
                        if (App.getInstance().getPackageInfo("net.wargaming.wot.blitz") == null) {
                            // Игра не установлена
                            String message = getString(R.string.toast_game_not_installed);
                            new AppToast(ModActivity.this, message);
                        } else {
                            // Remembered so onActivityResult knows which row receives the selected
                            // tanks.
                            mSelectedInstallOptionRow = row;
                            startActivityForResult(new Intent(ModActivity.this, TanksActivity.class)
                                            .putExtra("select_tanks", true)
                                    , REQUEST_CODE_SELECTED_TANKS);
                        }
                        break;
                }
            }
        });
        // A full JSON payload goes straight to init. With only an id, LoadMod fetches the data and
        // init runs on the UI thread. A parse or init failure is only logged and leaves the screen
        // partly filled.
        if (getIntent().hasExtra("data")) {
            try {
                init(new JSONObject(getIntent().getStringExtra("data")));
            } catch (Exception e) {
                Timber.e(e);
            }
        } else if (getIntent().hasExtra("mod_id")) {
            long modId = getIntent().getLongExtra("mod_id", 0);
            LoadMod.Listener loadModListener = dataObject -> runOnUiThread(() -> {
                try {
                    init(dataObject);
                } catch (Exception e) {
                    Timber.e(e);
                }
            });
            // Kept so onDestroy can cancel the load.
            mLoadMod = new LoadMod(this, modId, loadModListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_button:
                // Preview data has nothing to share, so the tap returns early.
                if (isPreview) return;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                // The shared text is the localized mod name followed by a link ending in the mod
                // id.
                String shareBody = mod.getName(StaticVars.LOCALE.getLanguage()) + "\nhttps://sharelink.example/id/" + mod.getId();
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                break;
            case R.id.edit:
                // No isPreview check here; init shows the edit button only outside preview, for
                // developers and for the mod's owner.
                startActivity(new Intent(this, ModModerationActivity.class)
                        .putExtra("sections", sections)
                        .putExtra("data", mod.getData().toString())
                );
                break;
            case R.id.favorites_button:
                if (isPreview) return;
                // Passing false makes favorites toggle the stored state instead of only reading
                // it.
                favorites(mod, false);
                break;
            case R.id.counter_of_likes_image:
                if (isPreview) return;
                // Only the request goes out here; the counters change in like() after the server
                // answers ok.
                sendLikes(ModModel.Types.LIKE);
                break;
            case R.id.counter_of_dislikes_image:
                if (isPreview) return;
                sendLikes(ModModel.Types.DISLIKE);
                break;
            case R.id.counter_of_comments_image:
                if (isPreview) return;
                startActivity(new Intent(this, ChatsActivity.class)
                        .putExtra("channel", ChatMessage.Channel.MOD)
                        .putExtra("room", String.valueOf(mod.getId()))
                        .putExtra("mod", mod.getData().toString()));
                break;
            case R.id.progressbar_hide:
                progressBarVisibility(View.GONE);
                break;
            case R.id.download_request:
                Timber.i("mTimer: %b - %b", (mTimer != null), (mTimer != null && mTimer.isRunning));
                // A running countdown means a request is already registered, so no second
                // REGISTRATION is sent.
                if (mTimer != null && mTimer.isRunning) return;
                sendDownloadRequest(DownloadRequestAction.REGISTRATION, null);
                break;
            case R.id.buy_premium:
                startActivity(new Intent(this, ShopActivity.class));
                break;
            case R.id.action_button:
                // One button does five jobs, and action, set by setActionButton, decides which one
                // runs.
                switch (action) {
                    case DOWNLOAD:
                        warningDialogBeforeProcess(getString(R.string.dialog_download_mod_title),
                                getString(R.string.dialog_download_mod_message),
                                this::download
                        );
                        break;
                    case INSTALL:
                        // Installing is blocked while any required install option, such as a tank
                        // selection, is not done; the scan stops at the first such row.
                        boolean exists_required_and_not_done_install_options = false;
                        for (int position = 0; position < mInstallOptionsList.getChildCount(); position++) {
                            InstallOptionsList.Row row = (InstallOptionsList.Row) mInstallOptionsList.getChildAt(position);
                            if (row.getOption().isRequired() && !row.getOption().isDone()) {
                                exists_required_and_not_done_install_options = true;
                                break;
                            }
                        }
                        if (exists_required_and_not_done_install_options) {
                            Common.vibrate(50);
                            final String message = getString(R.string.toast_install_mod_exists_required_and_not_done_install_options);
                            new AppToast(ModActivity.this, message);
                        } else {
                            // Action code 1 makes onActivityResult call install with the directory
                            // it finds.
                            warningDialogBeforeProcess(getString(R.string.dialog_install_mod_title),
                                    getString(R.string.dialog_install_mod_message),
                                    () -> getExternalFilesDir(1)
                            );
                        }
                        break;
                    case UPGRADE:
                        // Non-premium users see an extra note in the message, and premium users
                        // get an empty string in its place. Code 3 deletes the installed files,
                        // then downloads and installs again.
                        warningDialogBeforeProcess(getString(R.string.dialog_upgrade_mod_title),
                                String.format(getString(R.string.dialog_upgrade_mod_message), User.instance().isPremium() ? "" : getString(R.string.dialog_upgrade_mod_message_not_premium_user)),
                                () -> getExternalFilesDir(3)
                        );
                        break;
                    case DELETE:
                        // Code 2 only deletes the installed files.
                        warningDialogBeforeProcess(getString(R.string.dialog_delete_mod_title),
                                getString(R.string.dialog_delete_mod_message),
                                () -> getExternalFilesDir(2)
                        );
                        break;
                    case CANCEL:
                        // Acts only while a download is running. Cancelling removes the partial
                        // archive and returns the button to DOWNLOAD, and deleteArchive's callback
                        // asks the server for the download request again.
                        if (mOkHttpDownloader != null) {
                            mOkHttpDownloader.cancel();
                            mOkHttpDownloader = null;
                            enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, true);
                            setActionButton(ActionButton.DOWNLOAD);
                            deleteArchive(false);
                            PROCESS = false;
                        }
                        break;
                }
                break;
            case R.id.delete_archive:
                // While a job runs the archive cannot be removed, and the user gets a vibration
                // and a toast. After confirmation, deleteArchive vibrates and hides the options
                // and archive layouts.
                if (PROCESS) {
                    Common.vibrate(200);
                    new AppToast(this, getString(R.string.mod_view_required_wait_for_process_to_complete));
                    return;
                }
                mDialog = new Dialog(this);
                mDialog.type(Dialog.Type.WARNING)
                        .canceledOnBackPressed(true)
                        .canceledOnTouchOutside(true)
                        .title(getString(R.string.dialog_delete_mod_archive_title))
                        .message(getString(R.string.dialog_delete_mod_archive_message))
                        .negative(getString(R.string.cancel), Dialog::hide)
                        .positive(getString(R.string.delete), dialog -> {
                            dialog.hide();
                            deleteArchive(true);
                        })
                        .show();
                break;
            case R.id.game:
                // Opens the game by its package name.
                Common.launchNewActivity(ModActivity.this, "net.wargaming.wot.blitz");
                break;
            default:
                break;
        }
    }

    /**
     * Overloads the platform's getExternalFilesDir(String) with an int parameter. It starts the
     * directory lookup screen, and the action code comes back in the result intent: 1 installs, 2
     * deletes, 3 deletes and then reinstalls.
     */
    private void getExternalFilesDir(int action) {
        startActivityForResult(new Intent(this, GetExternalFilesDirActivity.class)
                .putExtra("action", action), REQUEST_CODE_GET_EXTERNAL_FILES_DIR);
    }

    /**
     * Shows a cancellable warning. The action runs only from the positive button, after the dialog
     * is hidden, and the dialog is stored in mDialog so onDestroy can hide it.
     */
    private void warningDialogBeforeProcess(String title, String message, Action action) {
        mDialog = new Dialog(this);
        mDialog.type(Dialog.Type.WARNING)
                .canceledOnBackPressed(true)
                .canceledOnTouchOutside(true)
                .negative(getResources().getString(R.string.cancel), Dialog::hide)
                .title(title)
                .message(message)
                .positive(getResources().getString(R.string.yes), dialog -> {
                    dialog.hide();
                    action.action();
                }).show();
    }

    /**
     * True for premium users, or when the mod needs no waiting time.
     */
    private boolean allowedForDownload() {
        return User.instance().isPremium()
                || mod.getRequiredWaitingTime() == 0;
    }

    /**
     * Posts through the handler so worker threads can call it. progressBar(int) below touches the
     * views directly and needs the main thread.
     */
    private void progressBarVisibility(int visibility) {
        Bundle data = new Bundle();
        data.putInt("visibility", visibility);
        Common.sendMessage(handler, HANDLER_MESSAGE_PROGRESS_BAR_VISIBILITY, data);
    }

    /**
     * The bar, its info text and its hide button always share one visibility.
     */
    private void progressBar(int visibility) {
        mProgressBar.setVisibility(visibility);
        mProgressBarInfo.setVisibility(visibility);
        mProgressBarHide.setVisibility(visibility);
    }

    /**
     * Fills the views from the mod JSON. Outside preview it also sets the archive path and install
     * options, reports the view and asks for the download request. It throws on malformed JSON,
     * and both callers log the error and stop.
     */
    private void init(@NonNull JSONObject dataObject) throws Exception {
        mod = new ModModel(dataObject);
        mModId.setText(String.format(StaticVars.LOCALE, "ID: %d", mod.getId()));
        // In preview an empty name shows as three dashes.
        mModName.setText((isPreview && mod.getName(StaticVars.LOCALE.getLanguage()).equals("")) ? "---" : mod.getName(StaticVars.LOCALE.getLanguage()));
        // Outside preview the edit button appears for developers, or when the owner's account_id
        // equals the current user's account id.
        mEditButton.setVisibility((!isPreview && (User.instance().isDeveloper() || mod.getOwner().getLong("account_id") == User.instance().getAccountId())) ? View.VISIBLE : View.GONE);
        // Common.buildModSections fills sectionNames starting from the mod's section. Each name
        // becomes a path item, and only the last one gets true as its final-item flag.
        final String sectionName = sections.get(mod.getSection());
        if (sectionName != null) {
            ArrayList<String> sectionNames = new ArrayList<>();
            Common.buildModSections(sections, new ModsSection(sectionName), sectionNames);
            for (int i = 0; i < sectionNames.size(); i++) {
                mSectionPath.addView(new SectionPathItem(this).init(sectionNames.get(i), (i + 1) == sectionNames.size()));
            }
        } else if (isPreview) {
            mSectionPath.addView((new SectionPathItem(this).init("Preview section", true)));
        }
        // Preview dates use the current time instead of the mod's timestamps.
        mCreatedAt.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_tab_info_created_at), Common.date((isPreview ? System.currentTimeMillis() : mod.getCreatedAt()), DateFormat.DD_MM_YY_HH_MM))));
        // The author falls back to the unknown-author string when the author object is null or its
        // name is empty.
        mAuthorName.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_tab_info_author), (mod.getAuthor() != null && !mod.getAuthor().optString("name").equals("")) ? mod.getAuthor().optString("name") : getString(R.string.mod_view_tab_info_author_unknown))));
        mUpdatedAt.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_tab_info_updated_at), Common.date((isPreview ? System.currentTimeMillis() : mod.getUpdatedAt()), DateFormat.DD_MM_YY_HH_MM))));
        // With init true, favorites only reads the stored state to set the star.
        favorites(mod, true);
        // With neither list the whole media strip is hidden; otherwise a missing list counts as 0.
        if (mod.getVideos() == null && mod.getImages() == null) {
            ((HorizontalScrollView) mImagesAndVideos.getParent()).setVisibility(View.GONE);
        } else {
            mVideosCount.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_videos_count), mod.getVideos() == null ? 0 : mod.getVideos().length())));
            mImagesCount.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_images_count), mod.getImages() == null ? 0 : mod.getImages().length())));
            // Positions index the media viewer's list, videos first, so images follow the videos.
            final int videos = mod.getVideos() == null ? 0 : mod.getVideos().length();
            for (int i = 0; i < videos; i++) {
                setMedia(i, mod.getVideos().getString(i), true);
            }
            // With 2 videos and 3 images, the videos take positions 0 and 1 and the images take 2,
            // 3 and 4.
            if (mod.getImages() != null) {
                for (int i = 0; i < mod.getImages().length(); i++) {
                    setMedia(videos + i, mod.getImages().getString(i), false);
                }
            }
        }
        mCounterOfViews.setText(Converter.numberFormat(isPreview ? 1000000 : mod.getCounterOfViews()));
        // A blue eye marks a mod the user has already viewed; sendViews sets the same icon after a
        // successful report.
        if (mod.isHasViewedByUser()) {
            mCounterOfViewsImage.setImageDrawable(Common.newImageWithColorFilter(this, R.drawable.ic_eye_outline, Colors.COLOR_BLUE));
        }
        mCounterOfLikes.setText(Converter.numberFormat(isPreview ? 1000000 : mod.getCounterOfLikes()));
        mCounterOfDislikes.setText(Converter.numberFormat(isPreview ? 1000000 : mod.getCounterOfDislikes()));
        // Both icons are reset first and then at most one turns blue. LIKE colors the like icon,
        // any other non-negative value colors the dislike icon, and a negative value leaves both
        // plain.
        mCounterOfLikesImage.setImageResource(R.drawable.ic_like);
        mCounterOfDislikesImage.setImageResource(R.drawable.ic_like);
        if (mod.getUserLike() >= 0) {
            if (mod.getUserLike() == ModModel.Types.LIKE.getNumVal())
                mCounterOfLikesImage.setImageDrawable(Common.newImageWithColorFilter(this, R.drawable.ic_like, Colors.COLOR_BLUE));
            else
                mCounterOfDislikesImage.setImageDrawable(Common.newImageWithColorFilter(this, R.drawable.ic_like, Colors.COLOR_BLUE));
        }
        mCommentsCounter.setText(Converter.numberFormat(isPreview ? 1000000 : mod.getCounterOfComments()));
        mCounterOfInstallation.setText(Converter.numberFormat(isPreview ? 1000000 : mod.getCounterOfInstallations()));
        mCounterOfDeletion.setText(Converter.numberFormat(isPreview ? 1000000 : mod.getCounterOfDeletions()));
        // In preview an empty version or compatibility shows 1.0.0.
        mModVersion.setText(Converter.fromHtml(String.format(getString(R.string.mod_activity_mod_version), (isPreview && mod.getVersion().equals("")) ? "1.0.0" : mod.getVersion())));
        final String compatibility = (isPreview && mod.getCompatibility().equals("")) ? "1.0.0" : mod.getCompatibility();
        mCompatibility.setText(Converter.fromHtml(String.format(getString(R.string.mod_activity_mod_сompatibility), compatibility)));
        // This needs the game installed. Its version is compared with the stated compatibility,
        // and a result of 1 shows the warning and tints the field red. The game button then shows
        // the game's own icon.
        PackageInfo pInfo = App.getInstance().getPackageInfo("net.wargaming.wot.blitz");
        if (pInfo != null) {
            boolean isNotCompatible = Common.compareVersions(pInfo.versionName, compatibility, 3) == 1;
            if (isNotCompatible) {
                mNotCompatible.setVisibility(View.VISIBLE);
                mCompatibility.setBackgroundColor(getResources().getColor(R.color.red_roza));
            }
            mGameButton.setImageDrawable(getPackageManager().getApplicationIcon(pInfo.applicationInfo));
            mGameButton.setVisibility(View.VISIBLE);
        }
        // The archive size is shown in units of 1000 bytes, so 5,242,880 bytes show as 5242;
        // preview shows 1024000000.
        mArchiveLength.setText(Converter.fromHtml(String.format(getString(R.string.mod_activity_mod_archive_length), Converter.numberFormat(isPreview ? 1024000000 : (mod.getArchiveLength() / 1000)))));
        String descriptionText;
        // A desc key means the model's localized getter is used. Otherwise desc_full is read
        // directly and falls back to its en entry when the current language is missing.
        // getJSONObject throws when neither key exists.
        if (mod.getData().has("desc")) {
            descriptionText = mod.getDesc(ModModel.Desc.FULL, StaticVars.LOCALE.getLanguage());
            // Only a preview with empty text shows dashes; outside preview an empty description
            // stays empty.
            descriptionText = (!isPreview || !descriptionText.equals("") ? descriptionText : "---");
        } else {
            final JSONObject jsonObject = mod.getData().getJSONObject("desc_full");
            if (jsonObject.has(StaticVars.LOCALE.getLanguage())) {
                descriptionText = jsonObject.getString(StaticVars.LOCALE.getLanguage());
            } else {
                descriptionText = jsonObject.getString("en");
            }
        }
        Converter.fromHtmlWithLinks(this, mDescFull, 0, descriptionText);
        // Preview stops here, with the download request layout hidden.
        if (isPreview) {
            mDownloadRequestLayout.setVisibility(View.GONE);
            return;
        }
        // Splits the waiting time in milliseconds into hours, minutes and seconds. For 3,725,000
        // ms, 3725 s leaves 5 s, 62 min leaves 2 min, and the hours are 1. Hours wrap at 24, so 25
        // h shows as 1.
        int seconds = (int) (mod.getRequiredWaitingTime() / 1000) % 60;
        int minutes = (int) ((mod.getRequiredWaitingTime() / (1000 * 60)) % 60);
        int hours = (int) ((mod.getRequiredWaitingTime() / (1000 * 60 * 60)) % 24);
        mDownloadRequestTips.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_tab_installation_manager_download_request_tips), hours, minutes, seconds)));
        // Uses the first external files directory for Mods and creates it when missing; a failed
        // mkdirs only skips the log line.
        File file = getExternalFilesDirs("Mods")[0];
        if (!file.exists()) {
            if (file.mkdirs()) {
                Timber.i("Created: %s", file.getAbsolutePath());
            }
        }
        archive = new File(file.getAbsolutePath() + "/" + mod.getId());
        // Options are parsed one by one. A JSON error stops the loop, keeps the rows added so far
        // and is only logged.
        if (mod.getInstallOptions() != null) {
            try {
                for (int i = 0; i < mod.getInstallOptions().length(); i++) {
                    JSONObject option = mod.getInstallOptions().getJSONObject(i);
                    mInstallOptionsList.add(new InstallOption(option));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        // Send views
        sendViews();

        // Get Download Request
        DownloadRequestAction downloadRequestAction = (User.instance().getPlatinumKey() == null)
                && !User.instance().isPremium()
                ? DownloadRequestAction.GET : DownloadRequestAction.CHANGE;
        // Users with no platinum key and no premium only GET an existing request, and the others
        // use CHANGE. The reply may start the countdown whose end reveals the action button.
        sendDownloadRequest(downloadRequestAction, null);

        // A leftover archive from an earlier visit shows its delete control at once.
        if (archive.exists()) {
            deleteArchiveLayout(View.VISIBLE);
        }
    }

    /**
     * Adds one media tile and picks its URL. In preview, a src starting with / is a local file
     * path and anything else becomes a server image path. Otherwise a src starting with { is JSON
     * whose url is used, a video src is used as it is, and an image src becomes a server image
     * path.
     */
    private void setMedia(int position, String src, boolean video) throws JSONException {
        MediaRow mediaRow = new MediaRow(this);
        mImagesAndVideos.addView(mediaRow);
        String imageLink = "https://apihost.example/images/mods/" + src;
        String url;
        if (isPreview) {
            url = src.startsWith("/") ? src : imageLink;
        } else if (src.startsWith("{")) {
            final JSONObject jsonObject = new JSONObject(src);
            url = jsonObject.getString("url");
        } else if (video) { // YouTube video
            url = src;
        } else { // Images
            url = imageLink;
        }
        // The viewer gets both full lists as JSON strings plus the tapped position, and is started
        // with is_preview set to true.
        mediaRow.bind(position, url, video, (position1, data) -> startActivity(new Intent(this, ModMediaActivity.class)
                .putExtra("is_preview", true)
                .putExtra("videos", (mod.getVideos() == null) ? null : mod.getVideos().toString())
                .putExtra("images", (mod.getImages() == null) ? null : mod.getImages().toString())
                .putExtra("position", position1)));
    }

    /**
     * A non-static inner view, so its loaders can post to the activity's handler.
     */
    class MediaRow extends FrameLayout {
        final AppCompatImageView mImage, mYoutube;
        final ProgressBar mProgressBar;

        MediaRow(Context context) {
            this(context, null);
        }

        MediaRow(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        MediaRow(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            LayoutInflater.from(getContext()).inflate(R.layout.mod_media_row, this, true);
            mImage = findViewById(R.id.image);
            mProgressBar = findViewById(R.id.progressbar);
            mYoutube = findViewById(R.id.youtube);
        }

        /**
         * http URLs load through ImageLoader; videos show the play mark and use the HQ thumbnail
         * from YouTube.get, and without one the tile stays on its progress state. Other URLs are
         * local files decoded on a new thread within 1280x720 and set through the handler.
         */
        void bind(int position, String url, boolean video, MediaRowListener listener) {
            setOnClickListener(v -> listener.onClick(position, url));
            if (url.startsWith("http")) {
                if (video) {
                    mYoutube.setVisibility(View.VISIBLE);
                    final YouTube.Images youTube = YouTube.get(url);
                    if (youTube.HQ != null) {
                        setImage(youTube.HQ);
                    }
                } else {
                    setImage(url);
                }
            } else {
                new Thread(() -> {
                    final Bitmap bitmap = ImageProcessing.decodeSampledBitmapFromFile(url, 1280, 720);
                    handler.post(() -> {
                        mImage.setImageBitmap(bitmap);
                        mProgressBar.setVisibility(GONE);
                    });
                }).start();
            }
        }

        /**
         * The loaded bitmap is posted to the main thread before it touches the image view and the
         * spinner.
         */
        void setImage(String url) {
            ImageLoader.with(getContext())
                    .from(url)
                    .size(1280, 720)
                    .onLoaded(bitmap -> handler.post(() -> {
                        mImage.setImageBitmap(bitmap);
                        mProgressBar.setVisibility(GONE);
                    }))
                    .load();
        }
    }

    private interface MediaRowListener {
        void onClick(int position, String data);
    }

    /**
     * Posts a progress value and an optional HTML info line; a null info leaves the previous text
     * in place.
     */
    private void progressBar(int progress, String info) {
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        data.putString("info", info);
        Common.sendMessage(handler, HANDLER_MESSAGE_PROGRESS_BAR, data);
    }

    /**
     * Runs on the main looper, so the numbered messages sent from download, install, delete and
     * timer callbacks change the views on the UI thread, in the order they were sent.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MESSAGE_PROGRESS_BAR_VISIBILITY:
                    // A message without data reads visibility 0, which is View.VISIBLE. The
                    // prepare callbacks of install and delete send no data to show the bar this
                    // way.
                    ModActivity.this.progressBar(msg.getData().getInt("visibility"));
                    break;
                case HANDLER_MESSAGE_PROGRESS_BAR:
                    // The first progress update also shows the bar when it is hidden.
                    if (!mProgressBar.isShown()) {
                        ModActivity.this.progressBar(View.VISIBLE);
                    }
                    mProgressBar.setProgress((msg.getData().getInt("progress")));
                    final String progressInfo = msg.getData().getString("info");
                    if (progressInfo != null) {
                        mProgressBarInfo.setText(Converter.fromHtml(progressInfo));
                    }
                    break;
                case HANDLER_MESSAGE_SET_DOWNLOAD_REQUEST_BUTTON_TEXT:
                    mDownloadRequestButton.setAllCaps(false);
                    // Hours, minutes and seconds come from the AppTimer tick in startTimer.
                    mDownloadRequestButton.setText(Converter.fromHtml(String.format(getString(R.string.mod_view_tab_installation_manager_button_download_request_timer),
                            msg.getData().getLong("hours"),
                            msg.getData().getLong("minutes"),
                            msg.getData().getLong("seconds"))));
                    break;
                case HANDLER_MESSAGE_SET_DIALOG_MESSAGE:
                    // Rewrites the conflict dialog's text on each timer tick, and is ignored when
                    // no dialog is set.
                    if (mDialog != null) {
                        mDialog.message(msg.getData().getString("data"));
                    }
                    break;
                case HANDLER_MESSAGE_SHOW_ACTION_LAYOUT:
                    // The countdown is over, so the request layout gives way to the action layout.
                    mDownloadRequestLayout.setVisibility(View.GONE);
                    mActionLayout.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_MESSAGE_SET_ACTION_BUTTON_TEXT_AND_BACKGROUND:
                    mActionButton.setText(msg.getData().getString("text"));
                    mActionButton.setBackgroundResource(msg.getData().getInt("background"));
                    break;
                case HANDLER_MESSAGE_DELETE_ARCHIVE_LAYOUT_VISIBILITY:
                    ModActivity.this.deleteArchiveLayout(msg.getData().getInt("visibility"));
                    break;
                case HANDLER_MESSAGE_MOD_INSTALLED:
                    mCounterOfInstallationImage.setImageDrawable(Common.newImageWithColorFilter(ModActivity.this, R.drawable.ic_arrow_no_body, Colors.COLOR_BLUE));
                    break;
                case HANDLER_MESSAGE_ACTION_BUTTON_ENABLE:
                    final boolean actionButtonEnabled = msg.getData().getBoolean("enable");
                    // Disabled controls stay visible at half opacity and stop taking clicks; the
                    // same pattern holds for the two cases below.
                    mActionButton.setClickable(actionButtonEnabled);
                    mActionButton.setAlpha(actionButtonEnabled ? 1 : .5f);
                    break;
                case HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE:
                    final boolean hideButtonEnabled = msg.getData().getBoolean("enable");
                    mProgressBarHide.setClickable(hideButtonEnabled);
                    mProgressBarHide.setAlpha(hideButtonEnabled ? 1 : .5f);
                    break;
                case HANDLER_MESSAGE_DELETE_ARCHIVE_BUTTON_ENABLE:
                    final boolean deleteArchiveEnabled = msg.getData().getBoolean("enable");
                    mDeleteArchive.setClickable(deleteArchiveEnabled);
                    mDeleteArchive.setAlpha(deleteArchiveEnabled ? 1 : .5f);
                    break;
                case HANDLER_MESSAGE_INSTALL_OPTIONS_LAYOUT_VISIBILITY:
                    mInstallOptionsLayout.setVisibility(msg.getData().getInt("visibility"));
                    break;
                case HANDLER_MESSAGE_RESET_INSTALL_OPTIONS:
                    mInstallOptionsList.resetAll();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Favorites are keyed by mod id in the favorites MMKV store, with the time of adding as the
     * value. With init true the state is only read; with false it is toggled first. The star then
     * shows orange at full opacity, or plain at 0.7.
     */
    private void favorites(@NonNull ModModel mod, boolean init) {
        final MMKV kv = DB.favorites();
        String modId = String.valueOf(mod.getId());
        boolean favorites = kv.containsKey(modId);
        if (!init) {
            if (favorites) kv.remove(modId);
            else kv.encode(modId, System.currentTimeMillis());
            favorites = !favorites;
        }
        mFavoritesButton.setImageResource(favorites ? R.drawable.ic_star_orange : R.drawable.ic_star);
        mFavoritesButton.setAlpha(favorites ? 1f : .7f);
    }

    /**
     * Applies a vote the server has accepted. Voting the same way twice clears the vote
     * (WITHOUT_LIKE); otherwise the vote is set and the opposite icon reset. The opposite counter
     * is decremented only when the previous vote was the opposite one.
     */
    public void like(boolean isLike) {
        if (isLike) {
            final boolean likeSet = mod.getUserLike() == ModModel.Types.LIKE.getNumVal();
            final boolean dislikeSet = mod.getUserLike() == ModModel.Types.DISLIKE.getNumVal();
            mod.setUserLike((likeSet ? ModModel.Types.WITHOUT_LIKE : ModModel.Types.LIKE).getNumVal());
            // Example: the user had DISLIKE, with 10 likes and 4 dislikes. Pressing like sets
            // LIKE, raises likes to 11 and lowers dislikes to 3, and the branch below then writes
            // both counts and colors only the like icon.
            dis_like(mCounterOfLikes, mCounterOfLikesImage, true, !likeSet);
            if (dislikeSet) dis_like(mCounterOfDislikes, mCounterOfDislikesImage, false, false);
            long countLikes = mod.getCounterOfLikes();
            // The texts are rewritten from the model after dis_like has set them, so both views
            // end up matching the model's counters.
            if (mod.getUserLike() == ModModel.Types.LIKE.getNumVal()) {
                mCounterOfLikes.setText(String.valueOf(countLikes));
                mCounterOfLikesImage.setImageDrawable(Common.newImageWithColorFilter(this, R.drawable.ic_like, Colors.COLOR_BLUE));
                mCounterOfDislikes.setText(String.valueOf(mod.getCounterOfDislikes()));
                mCounterOfDislikesImage.setImageResource(R.drawable.ic_like);
            } else {
                mCounterOfLikes.setText(String.valueOf(countLikes));
                mCounterOfLikesImage.setImageResource(R.drawable.ic_like);
            }
        } else {
            // Mirrors the like branch: a second dislike clears the vote, and an earlier like is
            // taken back.
            final boolean likeSet = mod.getUserLike() == ModModel.Types.LIKE.getNumVal();
            final boolean dislikeSet = mod.getUserLike() == ModModel.Types.DISLIKE.getNumVal();
            mod.setUserLike((dislikeSet ? ModModel.Types.WITHOUT_LIKE : ModModel.Types.DISLIKE).getNumVal());
            dis_like(mCounterOfDislikes, mCounterOfDislikesImage, false, !dislikeSet);
            if (likeSet) dis_like(mCounterOfLikes, mCounterOfLikesImage, true, false);
            long countDislikes = mod.getCounterOfDislikes();
            if (mod.getUserLike() == ModModel.Types.DISLIKE.getNumVal()) {
                mCounterOfLikes.setText(String.valueOf(mod.getCounterOfLikes()));
                mCounterOfLikesImage.setImageResource(R.drawable.ic_like);
                mCounterOfDislikes.setText(String.valueOf(countDislikes));
                mCounterOfDislikesImage.setImageDrawable(Common.newImageWithColorFilter(this, R.drawable.ic_like, Colors.COLOR_BLUE));
            } else {
                mCounterOfDislikes.setText(String.valueOf(countDislikes));
                mCounterOfDislikesImage.setImageResource(R.drawable.ic_like);
            }
        }
    }

    /**
     * Adds or removes one from the matching counter, clamped at 0, so 0 minus one stays 0.
     */
    private void dis_like(@NonNull AppTextView tv, @NonNull AppCompatImageView iv, boolean isLike, boolean set) {
        // The new count is written into the model so the next vote starts from it, and the icon
        // turns blue only when the vote is being set.
        long count = (isLike ? mod.getCounterOfLikes() : mod.getCounterOfDislikes()) + (set ? 1 : -1);
        if (count < 0) count = 0;
        if (isLike) mod.setCounterOfLikes(count);
        else mod.setCounterOfDislikes(count);
        tv.setText(String.valueOf(count));
        if (set)
            iv.setImageDrawable(Common.newImageWithColorFilter(this, R.drawable.ic_like, Colors.COLOR_BLUE));
        else iv.setImageResource(R.drawable.ic_like);
    }

    /**
     * Reports one view of the mod and needs both a session and a loaded mod. On ok the model is
     * marked viewed, and the eye icon turns blue through runOnUiThread, since the reply callback
     * may run off the main thread.
     */
    private void sendViews() {
        if (User.instance().getSessionId() == null) {
            return;
        }
        if (mod == null) {
            return;
        }
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("apihost.example")
                .addPathSegments("api/v3/mods/stats/views")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("itemId", String.valueOf(mod.getId()))
                .build();
        Request request = new Request.Builder()
                .addHeader("Session-Id", User.instance().getSessionId())
                .url(httpUrl)
                .build();
        mCallViews = okHttp.newCall(request);
        mCallViews.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(JSONObject object) throws Exception {
                switch (object.getString("status")) {
                    case "ok":
                        mod.setIsViewedByUser();
                        runOnUiThread(() -> mCounterOfViewsImage.setImageDrawable(Common.newImageWithColorFilter(ModActivity.this, R.drawable.ic_eye_outline, Colors.COLOR_BLUE)));
                        break;
                    case "error":

                        break;
                }
            }
        }).responseLog());
    }

    /**
     * Pressing the same vote again sends WITHOUT_LIKE. Local counters change only after the server
     * answers "ok". Without a session nothing is sent.
     */
    private void sendLikes(ModModel.Types type) {
        if (User.instance().getSessionId() == null) {
            return;
        }
        // value follows like()'s toggle: with userLike set to LIKE, pressing like sends
        // WITHOUT_LIKE and pressing dislike sends DISLIKE.
        final int value = type == ModModel.Types.LIKE
                ? (mod.getUserLike() == ModModel.Types.LIKE.getNumVal() ? ModModel.Types.WITHOUT_LIKE : ModModel.Types.LIKE).getNumVal()
                : (mod.getUserLike() == ModModel.Types.DISLIKE.getNumVal() ? ModModel.Types.WITHOUT_LIKE : ModModel.Types.DISLIKE).getNumVal();
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("apihost.example")
                .addPathSegments("api/v3/mods/stats/likes")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("itemId", String.valueOf(mod.getId()))
                .addQueryParameter("value", String.valueOf(value))
                .build();
        Request request = new Request.Builder()
                .addHeader("Session-Id", User.instance().getSessionId())
                .url(httpUrl)
                .build();
        mCallLikes = okHttp.newCall(request);
        mCallLikes.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(JSONObject object) throws Exception {
                switch (object.getString("status")) {
                    case "ok":
                        // like() works out the toggle again from the same userLike, so the UI
                        // lands where the sent value says.
                        runOnUiThread(() -> like(type == ModModel.Types.LIKE));
                        break;
                    case "error":

                        break;
                }
            }
        }).responseLog());
    }

    /**
     * Reports an install or a removal. On ok it updates the installed flag and the count:
     * INSTALLED adds 1, and REMOVED subtracts 1 with 0 as the floor, so a count of 0 stays 0.
     * Other types change nothing.
     */
    private void sendInstalls(ModModel.Types value) {
        if (User.instance().getSessionId() == null) {
            return;
        }
        if (mod == null) {
            return;
        }
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("apihost.example")
                .addPathSegments("api/v3/mods/stats/installs")
                .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                .addQueryParameter("itemId", String.valueOf(mod.getId()))
                .addQueryParameter("value", String.valueOf(value.getNumVal()))
                .build();
        Request request = new Request.Builder()
                .addHeader("Session-Id", User.instance().getSessionId())
                .url(httpUrl)
                .build();
        mCallInstalls = okHttp.newCall(request);
        mCallInstalls.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(JSONObject object) throws Exception {
                switch (object.getString("status")) {
                    case "ok":
                        switch (value) {
                            case INSTALLED:
                                mod.setUserInstalled(true);
                                mod.setCounterOfInstallations(mod.getCounterOfInstallations() + 1);
                                updateUI();
                                break;
                            case REMOVED:
                                mod.setUserInstalled(false);
                                long countInstallations = mod.getCounterOfInstallations() - 1;
                                mod.setCounterOfInstallations(countInstallations <= 0 ? 0 : countInstallations);
                                updateUI();
                                break;
                        }
                        break;
                    case "error":

                        break;
                }
            }

            // Refreshes the count, and the arrow is blue only while the mod is marked installed.
            private void updateUI() {
                runOnUiThread(() -> {
                    mCounterOfInstallation.setText(String.valueOf(mod.getCounterOfInstallations()));
                    if (mod.isUserInstalled()) {
                        mCounterOfInstallationImage.setImageDrawable(Common.newImageWithColorFilter(ModActivity.this, R.drawable.ic_arrow_no_body, Colors.COLOR_BLUE));
                    } else {
                        mCounterOfInstallationImage.setImageResource(R.drawable.ic_arrow_no_body);
                    }
                });
            }
        }).responseLog());
    }

    /**
     * Path segment of the download-request endpoint, lowercased to get, registration or change.
     */
    enum DownloadRequestAction {
        GET, REGISTRATION, CHANGE
    }

    /**
     * What runs on its own when the waiting countdown ends; null means the action button is only
     * set from the current state.
     */
    enum DownloadRequestNextAction {
        DOWNLOAD, INSTALL, DOWNLOAD_AND_INSTALL
    }

    /**
     * Modes of the single action button; setActionButton maps each one to a label and a
     * background.
     */
    private enum ActionButton {
        DOWNLOAD, INSTALL, UPGRADE, DELETE, CANCEL
    }

    /**
     * Asks the server about this mod's download request. ok starts the countdown, exists starts it
     * only for this game and mod id, and empty does nothing. conflict means another mod holds the
     * request; a dialog then offers to cancel, open that mod or CHANGE the request to this one.
     */
    final void sendDownloadRequest(@NonNull DownloadRequestAction action, @Nullable DownloadRequestNextAction nextAction) {
        if (User.instance().getSessionId() == null) {
            return;
        }
        if (mod == null) {
            return;
        }
        Request request = new Request.Builder()
                .addHeader("Session-Id", User.instance().getSessionId())
                .url(new HttpUrl.Builder()
                        .scheme("https")
                        .host("apihost.example")
                        .addPathSegments("api/v3/mods/downloadRequest")
                        .addPathSegment(action.name().toLowerCase())
                        .addQueryParameter("game", Game.WOTB.name().toLowerCase())
                        .addQueryParameter("itemId", String.valueOf(mod.getId()))
                        .build())
                .build();
        mCallDownloadRequest = okHttp.newCall(request);
        mCallDownloadRequest.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(JSONObject object) throws Exception {
                switch (object.getString("status")) {
                    case "ok":
                        startTimer(object.getLong("requiredWaitingTime"), nextAction);
                        break;
                    case "exists":
                        // Both keys must be present, and a reply about another item is ignored.
                        if (object.has("data") && object.has("requiredWaitingTime")) {
                            final JSONObject dataObject = object.getJSONObject("data");
                            if (dataObject.getString("game").equalsIgnoreCase(Game.WOTB.name())
                                    && dataObject.getLong("itemId") == mod.getId()) {
                                startTimer(object.getLong("requiredWaitingTime"), nextAction);
                            }
                        }
                        break;
                    case "empty":
                        break;
                    case "conflict": // Download conflict with another mod
                        // mod_first is the mod that currently holds the request.
                        final ModModel mod_first = new ModModel(object.getJSONObject("mod"));
                        final long requiredWaitingTime_first = object.getLong("requiredWaitingTime");
                        mDialog = new Dialog(ModActivity.this);
                        mDialog
                                .type(Dialog.Type.WARNING)
                                .canceledOnBackPressed(false)
                                .canceledOnTouchOutside(false)
                                .title(getString(R.string.dialog_mods_download_request_conflict_item_id_title))
                                .message(conflictModMessage(0, mod_first, 0, 0, 0, mod.getRequiredWaitingTime()))
                                .negative(getString(R.string.cancel), dialog -> {
                                    dialog.hide();
                                    // Each of the three buttons stops the conflict timer before it
                                    // acts.
                                    mTimer.finish();
                                    mTimer = null;
                                })
                                .neutral(getString(R.string.dialog_mods_download_request_conflict_item_id_neutral), dialog -> {
                                    dialog.hide();
                                    mTimer.finish();
                                    mTimer = null;
                                    // Opens the conflicting mod in a new screen with the same
                                    // sections map.
                                    startActivity(new Intent(ModActivity.this, ModActivity.class)
                                            .putExtra("sections", sections)
                                            .putExtra("data", mod_first.getData().toString())
                                    );
                                })
                                .positive(getString(R.string.dialog_mods_download_request_conflict_item_id_positive), dialog -> {
                                    dialog.hide();
                                    mTimer.finish();
                                    mTimer = null;
                                    // CHANGE moves the request to this mod and keeps nextAction
                                    // for when the new countdown ends.
                                    sendDownloadRequest(DownloadRequestAction.CHANGE, nextAction);
                                })
                                .show();
                        // The timer is created on the UI thread, and each tick rebuilds the dialog
                        // text through the handler. Its finish does nothing, so the dialog stays
                        // until a button is pressed.
                        runOnUiThread(() -> mTimer = new AppTimer(requiredWaitingTime_first, new AppTimer.Listener() {
                            @Override
                            public void process(long milliSeconds, long seconds, long minutes, long hours) {
                                Bundle data = new Bundle();
                                data.putString("data", conflictModMessage(milliSeconds, mod_first, hours, minutes, seconds, mod.getRequiredWaitingTime()));
                                Common.sendMessage(handler, HANDLER_MESSAGE_SET_DIALOG_MESSAGE, data);
                            }

                            @Override
                            public void finish() {
                            }
                        }));
                        break;
                }
            }

            // Replaces mTimer on the UI thread, and its ticks show the remaining time on the
            // request button. When it finishes, a null nextAction sets the button from the current
            // state. Otherwise DOWNLOAD downloads, INSTALL asks for the game directory with code
            // 1, and DOWNLOAD_AND_INSTALL downloads and then installs.
            private void startTimer(final long requiredWaitingTime, @Nullable final DownloadRequestNextAction nextAction) {
                runOnUiThread(() -> mTimer = new AppTimer(requiredWaitingTime, new AppTimer.Listener() {
                    @Override
                    public void process(long milliSeconds, long seconds, long minutes, long hours) {
                        Bundle data = new Bundle();
                        data.putLong("hours", hours);
                        data.putLong("minutes", minutes);
                        data.putLong("seconds", seconds);
                        Common.sendMessage(handler, HANDLER_MESSAGE_SET_DOWNLOAD_REQUEST_BUTTON_TEXT, data);
                    }

                    @Override
                    public void finish() {
                        Timber.i("Show Action layout");
                        Common.sendMessage(handler, HANDLER_MESSAGE_SHOW_ACTION_LAYOUT, null);
                        Timber.i("Init Action button");
                        if (nextAction == null) {
                            initActionButton();
                        } else {
                            switch (nextAction) {
                                case DOWNLOAD:
                                    download();
                                    break;
                                case INSTALL:
                                    getExternalFilesDir(1);
                                    break;
                                case DOWNLOAD_AND_INSTALL:
                                    download(true);
                                    break;
                            }
                        }
                    }
                })
                );
            }
        }).responseLog());
    }

    /**
     * The mode is stored first so onClick sees it at once. The label and background then go
     * through the handler, so worker callbacks may call this method.
     */
    private void setActionButton(ActionButton value) {
        action = value;
        final Bundle data = new Bundle();
        switch (value) {
            case DOWNLOAD:
                data.putString("text", getString(R.string.download));
                data.putInt("background", R.drawable.bg_button_green);
                break;
            case INSTALL:
                data.putString("text", getString(R.string.install));
                data.putInt("background", R.drawable.bg_button_blue);
                break;
            case UPGRADE:
                data.putString("text", getString(R.string.upgrade));
                data.putInt("background", R.drawable.bg_button_purple);
                break;
            case DELETE:
                data.putString("text", getString(R.string.delete));
                data.putInt("background", R.drawable.bg_button_black);
                break;
            case CANCEL:
                data.putString("text", getString(R.string.cancel));
                data.putInt("background", R.drawable.bg_button_red);
                break;
        }
        Common.sendMessage(handler, HANDLER_MESSAGE_SET_ACTION_BUTTON_TEXT_AND_BACKGROUND, data);
    }

    /**
     * state is the handler message id of the control to toggle, one of the three _ENABLE messages.
     */
    private void enableButton(int state, boolean isEnable) {
        Bundle data = new Bundle();
        data.putBoolean("enable", isEnable);
        Common.sendMessage(handler, state, data);
    }

    /**
     * An installed mod gets UPGRADE when ModManager.Check requires an upgrade, and DELETE
     * otherwise, and its arrow turns blue. Otherwise an archive whose size equals the mod's
     * archive length gets INSTALL, plus the option list when there are options. A size mismatch
     * deletes the archive, and no archive gets DOWNLOAD.
     */
    final void initActionButton() {
        final ModManager.Check check = new ModManager.Check(mod);
        if (check.installed()) {
            mod.setUserInstalled(true);
            Common.sendMessage(handler, HANDLER_MESSAGE_MOD_INSTALLED, null);
            if (check.requiredUpgrade) {
                setActionButton(ActionButton.UPGRADE);
            } else {
                setActionButton(ActionButton.DELETE);
            }
        } else {
            if (archive != null && archive.exists()) {
                // Example: a download stopped at 3,000,000 of 5,000,000 bytes fails this check, so
                // the partial file is removed instead of installed, and deleteArchive's callback
                // asks for the request again.
                if (archive.length() == mod.getArchiveLength()) {
                    if (mod.getInstallOptions() != null) {
                        installOptionsLayoutVisibility(View.VISIBLE);
                    }
                    setActionButton(ActionButton.INSTALL);
                } else {
                    deleteArchive(false);
                }
            } else {
                setActionButton(ActionButton.DOWNLOAD);
            }
        }
    }

    /**
     * Builds the conflict text from three parts. First comes the other mod's name. Second, the _2
     * text when the remaining time rounds to 0 s, or the _1 text with HH:MM:SS. Third, this mod's
     * waiting time as HH:MM:SS. For example, 499 ms rounds to 0, 500 ms rounds to 1, and 3,725,000
     * ms formats as 01:02:05.
     */
    final String conflictModMessage(long milliSeconds, @NonNull ModModel mod_first, long hours, long minutes, long seconds, long requiredWaitingTime) {
        return String.format(getString(R.string.dialog_mods_download_request_conflict_item_id_message),
                mod_first.getName(StaticVars.LOCALE.getLanguage()),
                Math.round(milliSeconds / 1000.0) == 0
                        ? getString(R.string.dialog_mods_download_request_conflict_item_id_message_2)
                        : String.format(getString(R.string.dialog_mods_download_request_conflict_item_id_message_1), String.format(StaticVars.LOCALE, "%02d:%02d:%02d", hours, minutes, seconds)),
                String.format(StaticVars.LOCALE, "%02d:%02d:%02d", (requiredWaitingTime / (1000 * 60 * 60)) % 24, (requiredWaitingTime / (1000 * 60)) % 60, (requiredWaitingTime / 1000) % 60));
    }

    private void installOptionsLayoutVisibility(int visibility) {
        Bundle data = new Bundle();
        data.putInt("visibility", visibility);
        Common.sendMessage(handler, HANDLER_MESSAGE_INSTALL_OPTIONS_LAYOUT_VISIBILITY, data);
    }

    /**
     * Changes the view directly and must run on the main thread; deleteArchiveLayoutVisibility
     * below posts the same change through the handler.
     */
    private void deleteArchiveLayout(int visibility) {
        mDeleteArchiveLayout.setVisibility(visibility);
    }

    private void deleteArchiveLayoutVisibility(int visibility) {
        Bundle data = new Bundle();
        data.putInt("visibility", visibility);
        Common.sendMessage(handler, HANDLER_MESSAGE_DELETE_ARCHIVE_LAYOUT_VISIBILITY, data);
    }

    /**
     * Deletes the archive through IO using the saved tree. Each progress callback may vibrate,
     * then hides the install options and archive layouts and asks the server for the download
     * request again. That request leads back to initActionButton when its countdown ends.
     */
    private void deleteArchive(boolean vibrate) {
        IO.delete(this, tree, archive, false, new IO.DeleteListener() {

            @Override
            public void progress(@NonNull File delete, int totalFiles, int totalDirs, int totalFilesDeleted, int totalUnknownDeleted) {
                Timber.i("Delete mod archive: %s\nTotal=%d, Dirs=%d, Files=%d", delete.getAbsolutePath(), totalFiles, totalDirs, totalFilesDeleted);
                if (vibrate) {
                    Common.vibrate(100);
                }
                installOptionsLayoutVisibility(View.GONE);
                deleteArchiveLayoutVisibility(View.GONE);
                sendDownloadRequest(DownloadRequestAction.GET, null);
            }

            @Override
            public void error(@NonNull IO.Error e) {

            }

            @Override
            public void warning(@NonNull IO.Warning w) {
            }
        });
    }

    final void download() {
        download(false);
    }

    /**
     * Downloads to the archive file while showing progress; meanwhile the button becomes CANCEL
     * and the hide button is disabled. install true is the upgrade path: once the download is done
     * and the mod has no install options, it asks for the game directory with code 1 straight
     * away.
     */
    final void download(final boolean install) {
        PROCESS = true;
        setActionButton(ActionButton.CANCEL);
        progressBarVisibility(View.VISIBLE);
        enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, false);
        mOkHttpDownloader = new OkHttpDownloader("https://apihost.example/api/v3/mods/download/" + mod.getId(), archive, new OkHttpDownloader.Listener() {
            @Override
            public void progress(long bytesTotal, long bytesDownloaded, int progress, double downloadedBytesPerSecond, long etaInMilliSeconds) {
                Timber.d("Downloader progress: progress=%d, etaInMilliSeconds=%s, downloadedBytesPerSecond=%s", progress, etaInMilliSeconds, bytesDownloaded / 1000);
                // Sizes and the speed are passed in units of 1000 bytes.
                _progress(progress, etaInMilliSeconds, (long) (downloadedBytesPerSecond / 1000), bytesDownloaded / 1000, bytesTotal / 1000);
            }

            @Override
            public void done() {
                Timber.d("Download completed!");
                ModActivity.this.enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, true);
                ModActivity.this.setActionButton(ActionButton.INSTALL);
                ModActivity.this.deleteArchiveLayoutVisibility(View.VISIBLE);
                ModActivity.this.progressBar(100, null);
                if (ModActivity.this.mod.getInstallOptions() != null) {
                    ModActivity.this.installOptionsLayoutVisibility(View.VISIBLE);
                }
                if (install) {
                    if (ModActivity.this.mod.getInstallOptions() == null) {
                        ModActivity.this.getExternalFilesDir(1);
                    }
                } else {
                    // PROCESS is cleared here only for a plain download.
                    ModActivity.this.PROCESS = false;
                }
                // Scrolls to the bottom so the action and option controls come into view.
                ModActivity.this.runOnUiThread(() -> ModActivity.this.mRoot.fullScroll(View.FOCUS_DOWN));
            }

            // Example: progress 40, an eta of 12,500 ms, 850 kB/s and 2,000 of 5,000 kB show as 40
            // %, 12 sec, 850 kb/sec and 2000 / 5000. An eta of -1 shows as --.
            private void _progress(int progress, long etaInMilliSeconds, long downloadedBytesPerSecond, long bytesDownloaded, long bytesTotal) {
                ModActivity.this.progressBar(progress,
                        String.format("<b><font color='#F4C153'>%s</font></b><small><font color='#CECECE'>%%</font></small> " +
                                        "<b><font color='#F4C153'>%s</font></b> <small><font color='#CECECE'>sec</font></small> " +
                                        "<b><font color='#F4C153'>%s</font></b> <small><font color='#CECECE'>kb/sec</font></small> " +
                                        "<b><font color='#F4C153'>%s</font></b> / <b><font color='#F4C153'>%s</font></b>",
                                String.valueOf(progress),
                                String.valueOf(etaInMilliSeconds == -1 ? "--" : etaInMilliSeconds / 1000),
                                String.valueOf(downloadedBytesPerSecond),
                                String.valueOf(bytesDownloaded),
                                String.valueOf(bytesTotal)
                        ));
            }
        });
    }


    /**
     * Installs the downloaded archive into the game directory parent with the chosen install
     * options through ModManager. prepare disables the three controls and progress shows the files
     * done. A conflict asks the user, and error and finish give the controls back.
     */
    private void install(final File parent) {
        PROCESS = true;
        mModManager = new ModManager(ModActivity.this, tree, mod, archive, parent, mInstallOptionsList.getOptions(), new ModManager.InstallListener() {
            private int totalFilesCount;
            private boolean exists_mod_id_1;

            @Override
            public void prepare() {
                ModActivity.this.enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, false);
                ModActivity.this.enableButton(HANDLER_MESSAGE_ACTION_BUTTON_ENABLE, false);
                ModActivity.this.enableButton(HANDLER_MESSAGE_DELETE_ARCHIVE_BUTTON_ENABLE, false);
                Common.sendMessage(handler, HANDLER_MESSAGE_PROGRESS_BAR_VISIBILITY, null);
                ModActivity.this.progressBar(0, null);
            }

            @Override
            public void progress(int totalFilesCount, int position, @NonNull File file) {
                // The percent is position / (total / 100), so 50 of 250 files gives 20. The total
                // is saved for finish's closing 100 % report.
                ModActivity.this.progressInfo(this.totalFilesCount = totalFilesCount, position, (int) (position / (totalFilesCount / 100.0)));
                Timber.d("Create: totalFiles=%d, FileNumber=%d, isDir=%b\nPath=%s", totalFilesCount, position, file.isDirectory(), file.getAbsolutePath());
            }

            @Override
            public void conflict(@NonNull ArrayList<ModManager.FileData> files) {
                // The conflicting paths are listed as HTML lines. If any of them belongs to mod id
                // 1, a different title and message and a Delete button replace the list.
                StringBuilder conflictedFiles = new StringBuilder();
                for (ModManager.FileData fileData : files) {
                    conflictedFiles.append("<font color='#DCDCDC'>").append(fileData.it.getAbsolutePath()).append("</font><br>");
                    if (fileData.mod_id == 1) {
                        exists_mod_id_1 = true;
                    }
                }
                mDialog = new Dialog(ModActivity.this);
                mDialog
                        .type(Dialog.Type.WARNING)
                        .canceledOnBackPressed(false)
                        .canceledOnTouchOutside(false)
                        .title(getString(exists_mod_id_1 ?
                                R.string.dialog_install_mod_conflicted_files_exists_mod_id_1_title :
                                R.string.dialog_install_mod_conflicted_files_title
                        ))
                        .message(exists_mod_id_1 ?
                                getString(R.string.dialog_install_mod_conflicted_files_exists_mod_id_1_message) :
                                String.format(getString(R.string.dialog_install_mod_conflicted_files_message), conflictedFiles.toString())
                        )
                        .negative(getString(R.string.cancel), dialog -> {
                            dialog.hide();
                            ModActivity.this.progressBarVisibility(View.GONE);
                            ModActivity.this.setActionButton(ActionButton.INSTALL);
                            ModActivity.this.enableButtons();
                        })
                        .positive(getString(exists_mod_id_1 ? R.string.delete : R.string.allow), dialog -> {
                            dialog.hide();
                            CONFLICTED_FILES_ALLOWED = true;
                            ModActivity.this.getExternalFilesDir(1);
                        })
                        .show();
                // The job counts as stopped while the dialog waits for an answer.
                ModActivity.this.PROCESS = false;
            }

            @Override
            public void error(@NonNull ModManager.Error error, @NonNull Throwable e) {
                // Any error gives back the controls and clears PROCESS. Only a missing archive
                // gets a dialog; an unknown error is only logged.
                ModActivity.this.enableButtons();
                ModActivity.this.PROCESS = false;
                switch (error) {
                    case ERROR_UNKNOWN_ERROR:
                        Timber.e(e);
                        break;
                    case ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_NOT_EXISTS:
                        mDialog = new Dialog(ModActivity.this);
                        mDialog.type(Dialog.Type.WARNING)
                                .type(Dialog.Type.WARNING)
                                .canceledOnBackPressed(false)
                                .canceledOnTouchOutside(false)
                                .title(getString(R.string.dialog_install_mod_file_not_exists_title))
                                .message(getString(R.string.dialog_install_mod_file_not_exists_message))
                                .positive(getString(R.string.ok), Dialog::hide).show();
                        break;
                }
            }

            @Override
            public void finish() {
                // On success the options are reset for the next install, the bar reads 100 %, the
                // button becomes DELETE, the controls come back and the install is reported to the
                // server.
                Common.sendMessage(handler, HANDLER_MESSAGE_RESET_INSTALL_OPTIONS, null);
                ModActivity.this.progressInfo(totalFilesCount, totalFilesCount, 100);
                ModActivity.this.setActionButton(ActionButton.DELETE);
                ModActivity.this.enableButtons();
                // Mod id 1 gets an extra dialog that offers to open XVMActivity.
                if (mod.getId() == 1) {
                    mDialog = new Dialog(ModActivity.this);
                    mDialog
                            .type(Dialog.Type.WARNING)
                            .canceledOnBackPressed(false)
                            .canceledOnTouchOutside(false)
                            .title(getString(R.string.dialog_mod_view_bint_modpack_installed_title))
                            .message(getString(R.string.dialog_mod_view_bint_modpack_installed_message))
                            .neutral(getString(R.string.later), Dialog::hide)
                            .positive(getString(R.string.activate), dialog -> {
                                dialog.hide();
                                startActivity(new Intent(ModActivity.this, XVMActivity.class));
                            })
                            .show();
                }
                ModActivity.this.sendInstalls(ModModel.Types.INSTALLED);

                // Rate App
                if (!DB.main().getBoolean("rate_app_dont_show_again", false)) {
                    handler.postDelayed(() -> {
                        content.addView(new RateAppView(ModActivity.this));
                    }, 3000);
                }

                // Both flags are cleared, so an approval of conflicting files applies to one
                // install only.
                ModActivity.this.PROCESS = CONFLICTED_FILES_ALLOWED = false;
            }
        });
        // Must be set before execute so this run sees the user's approval.
        mModManager.CONFLICTED_FILES_ALLOWED = CONFLICTED_FILES_ALLOWED;
        mModManager.execute();
    }

    /**
     * Gives back the buttons an install's prepare() disabled.
     */
    private void enableButtons() {
        enableButton(HANDLER_MESSAGE_ACTION_BUTTON_ENABLE, true);
        enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, true);
        enableButton(HANDLER_MESSAGE_DELETE_ARCHIVE_BUTTON_ENABLE, true);
    }

    private void delete(File parent) {
        delete(parent, false);
    }

    /**
     * Removes the mod's files from the game directory. With install true the archive is then
     * deleted and a GET request with DOWNLOAD_AND_INSTALL is sent, so the countdown's end
     * downloads again and installs. Otherwise the controls return, the button becomes INSTALL if
     * the archive is still there, and the removal is reported.
     */
    private void delete(File parent, final boolean install) {
        PROCESS = true;
        mModManager = new ModManager(ModActivity.this, tree, mod, parent, new ModManager.DeleteListener() {

            private int totalFilesCount;

            @Override
            public void prepare() {
                // Unlike install, this leaves the archive delete control enabled.
                ModActivity.this.enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, false);
                ModActivity.this.enableButton(HANDLER_MESSAGE_ACTION_BUTTON_ENABLE, false);
                Common.sendMessage(handler, HANDLER_MESSAGE_PROGRESS_BAR_VISIBILITY, null);
                ModActivity.this.progressBar(0, null);
            }

            @Override
            public void progress(int totalFilesCount, int position, @NonNull File file) {
                ModActivity.this.progressInfo(this.totalFilesCount = totalFilesCount, position, (int) (position / (totalFilesCount / 100.0)));
                Timber.d("Delete: totalFiles=%d, FileNumber=%d, isDir=%b\nPath=%s", totalFilesCount, position, file.isDirectory(), file.getAbsolutePath());
            }

            @Override
            public void finish() {
                // On this path PROCESS stays set while the new download request is pending.
                if (install) {
                    deleteArchive(false);
                    sendDownloadRequest(DownloadRequestAction.GET, DownloadRequestNextAction.DOWNLOAD_AND_INSTALL);
                } else {
                    Common.sendMessage(handler, HANDLER_MESSAGE_RESET_INSTALL_OPTIONS, null);
                    ModActivity.this.progressInfo(totalFilesCount, totalFilesCount, 100);
                    ModActivity.this.enableButton(HANDLER_MESSAGE_PROGRESS_BAR_HIDE_BUTTON_ENABLE, true);
                    ModActivity.this.enableButton(HANDLER_MESSAGE_ACTION_BUTTON_ENABLE, true);
                    if (archive.exists()) {
                        ModActivity.this.setActionButton(ActionButton.INSTALL);
                    } else {
                        // Without an archive the server is asked again, and the countdown's end
                        // sets the button to DOWNLOAD.
                        sendDownloadRequest(DownloadRequestAction.GET, null);
                    }
                    ModActivity.this.sendInstalls(ModModel.Types.REMOVED);
                    PROCESS = false;
                }
            }

            @Override
            public void error(@NonNull ModManager.Error error, @NonNull Throwable e) {

            }
        });
        mModManager.execute();
    }

    /**
     * Example: 20 % with 50 of 250 files shows as 20 % 50 / 250 in the bar's text.
     */
    private void progressInfo(int totalFiles, int done, final int progress) {
        progressBar(progress,
                String.format("<b><font color='#F4C153'>%s</font></b><small><font color='#CECECE'>%%</font></small> <b><font color='#F4C153'>%s</font></b> / <b><font color='#F4C153'>%s</font></b>", String.valueOf(progress), String.valueOf(done), String.valueOf(totalFiles))
        );
    }

    /**
     * Directory results store the tree Uri and run the returned action code against the found
     * directory, and a failed lookup is only logged. Tank results parse the JSON array into tanks
     * and store them on the remembered row. The row is then marked done and its indicator
     * refreshed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_GET_EXTERNAL_FILES_DIR:
                // A null result intent is ignored whatever the result code.
                if (data == null) return;
                if (resultCode == Activity.RESULT_OK) {
                    final GetExternalFilesDirActivity.Status status = (GetExternalFilesDirActivity.Status) data.getSerializableExtra("status");
                    assert status != null;
                    switch (status) {
                        case OK:
                            final File file = (File) data.getSerializableExtra("dir");
                            assert file != null;
                            // tree must be stored before install or delete below, which pass it
                            // on.
                            tree = data.getParcelableExtra("tree");
                            Timber.i("Game files found in: %s", file.getAbsolutePath());
                            // A missing action extra reads as -1, which matches no case.
                            switch (data.getIntExtra("action", -1)) {
                                case 1:
                                    install(file);
                                    break;
                                case 2:
                                    delete(file);
                                    break;
                                case 3:
                                    delete(file, true);
                                    break;
                            }
                            break;
                        case GAME_NOT_INSTALLED:
                            Timber.w("Game NOT INSTALLED!");
                            break;
                        case NOT_FOUND:
                            Timber.w("Game files dir NOT FOUND!");
                            break;
                    }
                } else {
                    Timber.w("resultCode[%d] != Activity.RESULT_OK[%d]", resultCode, Activity.RESULT_OK);
                }
                break;

            case REQUEST_CODE_SELECTED_TANKS:
                // Needs both the remembered row and a result intent. A payload that fails to parse
                // is logged, and the row stays not done.
                if (mSelectedInstallOptionRow != null && data != null) {
                    try {
                        final JSONArray jsonArray = new JSONArray(data.getStringExtra("selected_tanks"));
                        final ArrayList<AssetsModels.Tank> tanks = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final AssetsModels.Tank tank = new AssetsModels.Tank(jsonArray.getJSONObject(i));
                            Timber.i("[Selected Tank] %d - File: %s, Nation: %s, Type: %s, Name: %s", i + 1, tank.getFileName(), tank.getNation(), tank.getType(), tank.getUserString());
                            tanks.add(tank);
                        }
                        mSelectedInstallOptionRow.getOption().setTanks(tanks);
                        mSelectedInstallOptionRow.getOption().done();
                        mSelectedInstallOptionRow.indicator();
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen is blocked while a job runs, with a vibration and a toast instead.
        if (PROCESS) {
            Common.vibrate(200);
            new AppToast(ModActivity.this, getString(R.string.mod_view_required_wait_for_process_to_complete));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops pending UI work and background jobs. Handler messages go first so late posts cannot
     * touch the views, then the timer, each stored network call, the downloader, the loader, any
     * loading view or dialog, and the ModManager.
     */
    @Override
    protected void onDestroy() {
        // Passing null removes every queued message and Runnable, including the delayed rate-app
        // view.
        handler.removeCallbacksAndMessages(null);
        if (mTimer != null) {
            mTimer.finish();
            mTimer = null;
        }
        if (mCallLoadMod != null) {
            mCallLoadMod.cancel();
            mCallLoadMod = null;
        }
        if (mCallViews != null) {
            mCallViews.cancel();
            mCallViews = null;
        }
        if (mCallLikes != null) {
            mCallLikes.cancel();
            mCallLikes = null;
        }
        if (mCallInstalls != null) {
            mCallInstalls.cancel();
            mCallInstalls = null;
        }
        if (mCallDownloadRequest != null) {
            mCallDownloadRequest.cancel();
            mCallDownloadRequest = null;
        }
        if (mOkHttpDownloader != null) {
            mOkHttpDownloader.cancel();
            mOkHttpDownloader = null;
        }
        if (mLoadMod != null) {
            mLoadMod.cancel();
            mLoadMod = null;
        }
        if (mLoading != null) {
            mLoading.hide();
            mLoading = null;
        }
        if (mDialog != null) {
            mDialog.hide();
            mDialog = null;
        }
        if (mModManager != null) {
            mModManager.cancel(true);
            mModManager = null;
        }
        super.onDestroy();
        Timber.i("-----[ onDestroy ]-----");
    }
}
