/*
 * Runs a form for submitting a new mod or editing an existing one, then hands the result to
 * ModModerationSendingActivity. onCreate binds each ModModerationParamRow in the params layout to
 * a field and registers it with ModModerationMenuAdapter, which keeps a required flag per row
 * title. Text listeners, section results and file results update those flags, and canSend turns
 * them into the send button's state. A chosen directory is packed into a tar.gz archive on a
 * background thread, while a main-looper Handler shows progress and the select button acts as
 * cancel. buildJsonData reads the current inputs into the JSON used for preview and for sending;
 * in edit mode that JSON is compared with the stored mod, so an unchanged edit cannot be sent.
 */
package gcd.bint.activity;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.ModModerationMenuModel;
import gcd.bint.model.ModsSection;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;
import gcd.bint.util.JsonUtils;
import gcd.bint.util.OkHttpUploader;
import gcd.bint.util.YouTube;
import gcd.bint.util.io.TarGz;
import gcd.bint.view.ModModerationMediaItem;
import gcd.bint.view.ModModerationModLinksView;
import gcd.bint.view.ModModerationParamInput;
import gcd.bint.view.ModModerationParamRow;
import gcd.bint.view.adapter.ModModerationMenuAdapter;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppCheckBox;
import gcd.bint.widget.AppTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the click listener for its own buttons, so onClick dispatches on view id; the send
 * button only has this listener while sendButtonEnable(true) is in effect.
 */
public class ModModerationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes that let onActivityResult tell which started activity is returning; each must
     * stay distinct.
     */
    private final int REQUEST_CODE_SELECT_SECTION = 1;
    private final int REQUEST_CODE_SELECT_IMAGES = 2;
    private final int REQUEST_CODE_SEND = 3;
    private final int REQUEST_CODE_SELECT_FILES_DIR = 4;
    
    /**
     * Install options collected while packing; get() is the number written as "id" in the
     * install_options array, 1 for SELECT_TANKS.
     */
    public enum InstallOption {SELECT_TANKS(1); private final int value; InstallOption(int value) { this.value = value; } public int get() { return value; }};
    /**
     * Message code for packing progress. It is posted from the packing thread through
     * Common.sendMessage and handled on the main looper, so the progress views can be touched
     * safely from handleMessage.
     */
    private final int HM_PACK_PROGRESS = 1;
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case HM_PACK_PROGRESS:
                        // The bundle keys match those filled in the packing progress callback in
                        // onActivityResult; files_count there already excludes the selected
                        // directory itself.
                        final int totalFilesCount = message.getData().getInt("files_count");
                        final int packedFilesCount = message.getData().getInt("file_number");
                        // Percent from a count, e.g. 50 of 200 files gives 50 / (200 / 100.0) =
                        // 25.
                        final int progress = (int) (packedFilesCount / (totalFilesCount / 100.0));
                        final long output_length = message.getData().getLong("output_length");
                        final String entry_name = message.getData().getString("entry_name");
                        // Output size is shown in whole thousands of bytes, so 2500 bytes reads as
                        // 2 KB; the doubled %% prints a literal percent sign.
                        final String text = String.format("<b><font color='#F4C153'>%d</font></b><small><font color='#CECECE'>%%</font></small> - <b><font color='#F4C153'>%d</font></b>/<b><font color='#F4C153'>%d</font></b> - <b><font color='#F4C153'>%s</font></b><small><font color='#CECECE'>KB</font></small>", progress, packedFilesCount, totalFilesCount, Converter.numberFormat(output_length / 1000L));
                        mFilesProgressBar.setProgress(progress);
                        mFilesProgressBarInfo.setText(Converter.fromHtml(text));
                        break;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    };
    
    private ContentFrameLayout content;
    private AppTextView mTitle;
    private AppButton mPreview;
    private AppButton mSend;
    private ListView mMenu;
    private NestedScrollView mParamsScrollView;
    private LinearLayout mParams;
    private HorizontalScrollView mSectionPathScrollView;
    private LinearLayout mSectionPath;
    private AppButton mSelectSectionButton;
    private HorizontalScrollView mImagesScrollView;
    private LinearLayout mImages;
    private AppButton mSelectImagesButton;
    private HorizontalScrollView mVideosScrollView;
    private LinearLayout mVideos;
    private AppButton mAddVideoButton;
    ModModerationParamInput mModVersionInput;
    private ModModerationParamInput mModAuthorInput;
    private ModModerationParamInput mModNameInput;
    private ModModerationParamInput mModSmallDescInput;
    private ModModerationParamInput mModFullDescInput;
    private ModModerationModLinksView mModLinksInput;
    private ModModerationParamInput mModCompatibilityInput;
    private ModModerationParamInput mUserEmailInput;
    private ContentLoadingProgressBar mFilesProgressBar;
    private AppTextView mFilesProgressBarInfo;
    AppButton mSelectFilesDirButton;
    private AppCheckBox mDvplCheckBox;
    private ModModerationParamInput mModDevLogInput;
    ModModerationMenuAdapter mModModerationMenuAdapter;
    
    /**
     * Set by the DVPL checkbox and read by the packing listener's toDvpl() on the packing thread,
     * so a change is seen by a pack already running as well as by later ones.
     */
    boolean CONVERT_TO_DVPL;
    /**
     * mod holds the stored mod being edited, and IS_EDIT is true only when the "data" extra
     * parsed. With IS_EDIT false, mod stays null, and every use of mod below sits behind an
     * IS_EDIT check.
     */
    ModModel mod;
    boolean IS_EDIT;
    /**
     * Section id written into the JSON; it stays 0 until a section is picked or an edited mod
     * supplies one.
     */
    private int SECTION_ID;
    /**
     * Filled by the packing thread and read by buildJsonData; it is cleared at the start of each
     * pack, so options found in an earlier directory don't carry over.
     */
    final List<InstallOption> installOptions = new ArrayList<>();
    /**
     * The packed tar.gz passed to the sending activity. It points at the newest pack's output file
     * and is set to null when a pack is cancelled.
     */
    File archive;
    private OkHttpUploader uploader;
    /**
     * Document tree Uri returned with the chosen directory and handed to TarGz.pack.
     */
    private Uri tree;
    /**
     * The packer of the newest pack, cancelled by the cancel button and in onDestroy.
     */
    private TarGz packer;
    /**
     * Section id to name map received from the caller, passed on to the section picker and the
     * preview, and used by initSectionPath to name the selected section.
     */
    private HashMap<Integer, String> sections;
    
    /**
     * Order matters here. The intent is read before the layout so IS_EDIT can choose the title and
     * drive the edit prefill, and the menu adapter must exist before the row loop registers each
     * row with it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Common.fullScreenNoTitle(this);
        
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);
        
        // Unchecked cast of the serialized extra; the map must contain every section id that
        // initSectionPath may be given.
        sections = (HashMap<Integer, String>) getIntent().getSerializableExtra("sections");
        
        // Only a present extra switches to edit mode; on a JSON error onCreate returns before
        // setContentView, so none of the views below are bound.
        if (getIntent().hasExtra("data")) {
            try {
                String json = Objects.requireNonNull(getIntent().getStringExtra("data"));
                JSONObject data = new JSONObject(json);
                mod = new ModModel(data);
                IS_EDIT = true;
            } catch (JSONException e) {
                Timber.e(e);
                return;
            }
        }
        
        setContentView(R.layout.mod_moderation_activity);
        mTitle = findViewById(R.id.title);
        mPreview = findViewById(R.id.preview);
        mSend = findViewById(R.id.send);
        mMenu = findViewById(R.id.menu);
        mParams = findViewById(R.id.params);
        // The parent casts rely on the layout nesting: params sits directly in a NestedScrollView,
        // and the section path, images and videos rows each sit in a HorizontalScrollView.
        mParamsScrollView = (NestedScrollView) mParams.getParent();
        mSectionPath = findViewById(R.id.section_path);
        mSectionPathScrollView = (HorizontalScrollView) mSectionPath.getParent();
        mSelectSectionButton = findViewById(R.id.select_section_button);
        mImages = findViewById(R.id.images);
        mImagesScrollView = (HorizontalScrollView) mImages.getParent();
        mSelectImagesButton = findViewById(R.id.select_images_button);
        mVideos = findViewById(R.id.videos);
        mVideosScrollView = (HorizontalScrollView) mVideos.getParent();
        mAddVideoButton = findViewById(R.id.add_video_button);
        mFilesProgressBar = findViewById(R.id.files_progressbar);
        mFilesProgressBarInfo = findViewById(R.id.files_progressbar_info);
        mDvplCheckBox = findViewById(R.id.dvpl_checkbox);
        mSelectFilesDirButton = findViewById(R.id.select_files_dir_button);
        
        mTitle.setText(IS_EDIT ? getString(R.string.mod_moderation_activity_title_edit_mod) : getString(R.string.mod_moderation_activity_title_add_mod));
        mPreview.setOnClickListener(this);
        // The image and video strips get twice the theme's action bar height, set on their
        // ConstraintLayout parents' layout params.
        int default_size = Common.getAttrPixelSize(this, android.R.attr.actionBarSize);
        ((ConstraintLayout) mImagesScrollView.getParent()).getLayoutParams().height = default_size * 2;
        ((ConstraintLayout) mVideosScrollView.getParent()).getLayoutParams().height = default_size * 2;
        mDvplCheckBox.setOnCheckedChangeListener((button, isChecked) -> CONVERT_TO_DVPL = isChecked);
        
        mSelectSectionButton.setOnClickListener(this);
        mSelectImagesButton.setOnClickListener(this);
        mAddVideoButton.setOnClickListener(this);
        mSelectFilesDirButton.setOnClickListener(this);
        
        ModModerationMenuAdapter.Listener menuListener = new ModModerationMenuAdapter.Listener() {
            
            // Finds the param row whose header title equals the tapped menu name and smoothly
            // scrolls the params list to that row's top; a name matching no row does nothing.
            @Override public void onClick(int index, ModModerationMenuModel menuItem) {
                for (int i = 0; i < mParams.getChildCount(); i++) {
                    ModModerationParamRow param = (ModModerationParamRow) mParams.getChildAt(i);
                    if (menuItem.getName().equals(param.getHeader().getTitle())) {
                        mParamsScrollView.smoothScrollTo(0, param.getTop());
                        break;
                    }
                }
            }
            
            // Called by the adapter when required state changes, so the send button is
            // re-evaluated after each field update.
            @Override public void required() {
                sendButtonEnable(canSend());
            }
            
        };
        mModModerationMenuAdapter = new ModModerationMenuAdapter(menuListener);
        mMenu.setAdapter(mModModerationMenuAdapter);
        
        // Each child of params must be a ModModerationParamRow whose second child (index 1) is its
        // input view; the header's title resource id decides which field that input is stored in
        // and which listener it gets.
        for (int i = 0; i < mParams.getChildCount(); i++) {
            final ModModerationParamRow param = (ModModerationParamRow) mParams.getChildAt(i);
            switch (param.getHeader().getTitleResourceId()) {
                
                case R.string.mod_moderation_activity_param_mod_name_title:
                    mModNameInput = (ModModerationParamInput) param.getChildAt(1);
                    mModNameInput.setTextChangedListener(s -> {
                        // A non-null JsonKey from isRequired() keeps the row flagged as required,
                        // and null clears it; the two description rows and the dev log row use the
                        // same rule.
                        ModModerationParamInput.JsonKey required = mModNameInput.isRequired();
                        mModModerationMenuAdapter.required(param.getHeader().getTitle(), required != null);
                    });
                    break;
                
                case R.string.mod_moderation_activity_param_mod_version_title:
                    mModVersionInput = (ModModerationParamInput) param.getChildAt(1);
                    mModVersionInput.setTextChangedListener(s -> {
                        String version = s.toString().trim();
                        // Spaces are removed and the text is split on dots; a valid version has
                        // exactly three all-digit parts, so "1.2.3" passes while "1.2" or "1.a.3"
                        // keeps the row required.
                        String[] array = version.replaceAll("( +)", "").split("\\.");
                        boolean digitsOnly = true;
                        for (String e : array) {
                            if (!e.matches("[0-9]+")) {
                                digitsOnly = false;
                                break;
                            }
                            
                        }
                        if (array.length == 3 && digitsOnly) {
                            // In edit mode a well-formed version still counts as missing unless
                            // compareVersions over three parts returns more than zero against the
                            // stored version; typing the stored version back, for example, gives 0
                            // and keeps the row required.
                            mModModerationMenuAdapter.required(param.getHeader().getTitle(), IS_EDIT && Common.compareVersions(version, mod.getVersion(), 3) <= 0);
                        } else {
                            mModModerationMenuAdapter.required(param.getHeader().getTitle(), true);
                        }
                    });
                    break;
                
                case R.string.mod_moderation_activity_param_mod_author_title:
                    mModAuthorInput = (ModModerationParamInput) param.getChildAt(1);
                    break;
                
                case R.string.mod_moderation_activity_param_mod_desc_small_title:
                    mModSmallDescInput = (ModModerationParamInput) param.getChildAt(1);
                    mModSmallDescInput.setTextChangedListener(s -> {
                        ModModerationParamInput.JsonKey isRequired = mModSmallDescInput.isRequired();
                        mModModerationMenuAdapter.required(param.getHeader().getTitle(), isRequired != null);
                    });
                    break;
                
                case R.string.mod_moderation_activity_param_mod_desc_full_title:
                    mModFullDescInput = (ModModerationParamInput) param.getChildAt(1);
                    mModFullDescInput.setTextChangedListener(s -> {
                        ModModerationParamInput.JsonKey isRequired = mModFullDescInput.isRequired();
                        mModModerationMenuAdapter.required(param.getHeader().getTitle(), isRequired != null);
                    });
                    break;
                
                case R.string.mod_moderation_activity_param_mod_compatibility_title:
                    mModCompatibilityInput = (ModModerationParamInput) param.getChildAt(1);
                    mModCompatibilityInput.setTextChangedListener(s -> {
                        // Plus signs and spaces are stripped before splitting, so "7.0.1+" becomes
                        // the three parts "7", "0" and "1".
                        String version = s.toString().trim().replace("+", "").replaceAll("( +)", "");
                        String[] array = version.split("\\.");
                        boolean digitsOnly = true;
                        for (String e : array) {
                            if (!e.matches("[0-9]+")) {
                                digitsOnly = false;
                                break;
                            }
                            
                        }
                        // The expected part count is 4 only when editing a mod whose stored game
                        // is not WOTB, and 3 otherwise; Game.valueOf needs the stored game name to
                        // match a constant once upper-cased.
                        int maxCount = IS_EDIT && Game.valueOf(mod.getGame().toUpperCase()) != Game.WOTB ? 4 : 3;
                        if (array.length == maxCount && digitsOnly) {
                            mModModerationMenuAdapter.required(param.getHeader().getTitle(), false);
                        } else {
                            mModModerationMenuAdapter.required(param.getHeader().getTitle(), true);
                        }
                    });
                    break;
                
                case R.string.mod_moderation_activity_param_mod_links_title:
                    mModLinksInput = (ModModerationModLinksView) param.getChildAt(1);
                    break;
                
                case R.string.mod_moderation_activity_param_user_email_title:
                    mUserEmailInput = (ModModerationParamInput) param.getChildAt(1);
                    // Email is optional: its listener leaves the menu flags untouched.
                    mUserEmailInput.setTextChangedListener(s -> {});
                    break;
                
                case R.string.mod_moderation_activity_param_mods_dev_log_title:
                    mModDevLogInput = (ModModerationParamInput) param.getChildAt(1);
                    mModDevLogInput.setTextChangedListener(s -> {
                        ModModerationParamInput.JsonKey isRequired = mModDevLogInput.isRequired();
                        mModModerationMenuAdapter.required(param.getHeader().getTitle(), isRequired != null);
                    });
                    break;
                
                default:
                    break;
                
            }
            // Every row, matched by a case or not, becomes a menu entry keyed by its header title
            // with the row's own required flag; the listeners above look entries up by that same
            // title.
            mModModerationMenuAdapter.add(new ModModerationMenuModel(param.getHeader().getTitle(), param.isRequired()));
        }
        
        // Prefill for editing: each field gets the stored value and its menu entry is cleared, so
        // the form starts complete, and canSend then depends on whether anything differs from the
        // stored mod.
        if (IS_EDIT) {
            // Assigns SECTION_ID and draws the section path in one step; initSectionPath also
            // clears the section row's flag.
            initSectionPath(SECTION_ID = mod.getSection());
            mModVersionInput.setValue(mod.getVersion());
            mModVersionInput.toInput();
            mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_version_title), false);
            if (mod.getAuthor() != null) {
                mModAuthorInput.setValue(mod.getAuthor().optString("name"));
                mModAuthorInput.toInput();
            }
            mModNameInput.setAll(mod.getName());
            mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_name_title), false);
            mModSmallDescInput.setAll(mod.getDesc(ModModel.Desc.SMALL));
            mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_desc_small_title), false);
            mModFullDescInput.setAll(mod.getDesc(ModModel.Desc.FULL));
            mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_desc_full_title), false);
            if (mod.getImages() != null) {
                // Images and videos are stored as JSON arrays of strings and are converted to
                // lists with Gson.
                List<String> images = new Gson().fromJson(mod.getImages().toString(), new TypeToken<List<String>>() {}.getType());
                initImages(images);
            }
            if (mod.getVideos() != null) {
                List<String> videos = new Gson().fromJson(mod.getVideos().toString(), new TypeToken<List<String>>() {}.getType());
                for (final String url : videos) {
                    // Each video goes through a short thread that posts back to the main thread,
                    // so addVideo runs after onCreate has returned rather than inline.
                    new Thread(() -> runOnUiThread(() -> addVideo(url))).start();
                }
            }
            mModCompatibilityInput.setValue(mod.getCompatibility());
            mModCompatibilityInput.toInput();
            mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_compatibility_title), false);
            mModLinksInput.setAll(mod.getLinks());
            // The files row is cleared so an edit can be sent without choosing a new files
            // directory.
            mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_files_title), false);
        }
        
        // Sets the initial send state from all the flags set above.
        sendButtonEnable(canSend());
    }
    
    @Override public void onClick(View view) {
        switch (view.getId()) {
            // Preview builds the JSON with isPreview true, so images are given as local paths
            // rather than part names; any exception is only logged.
            case R.id.preview:
                try {
                    startActivity(new Intent(this, ModActivity.class)
                            .putExtra("is_preview", true)
                            .putExtra("sections", sections)
                            .putExtra("data", buildJsonData(true).toString())
                    );
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            
            // The picker gets the same section map; its result comes back under
            // REQUEST_CODE_SELECT_SECTION.
            case R.id.select_section_button:
                startActivityForResult(new Intent(this, SelectModSectionActivity.class)
                        .putExtra("sections", sections),
                        REQUEST_CODE_SELECT_SECTION
                );
                break;
            
            // Opens the file manager as a picker limited to png, jpg and jpeg; the chosen paths
            // come back as selected_files.
            case R.id.select_images_button:
                startActivityForResult(new Intent(this, FileManagerActivity.class)
                        .putExtra("action", FileManagerActivity.FILE_PICKER)
                        .putExtra("extension_filter", new String[]{"png", "jpg", "jpeg"}),
                        REQUEST_CODE_SELECT_IMAGES
                );
                break;
            
            case R.id.add_video_button: {
                ClipData data = App.getInstance().CLIPBOARD_MANAGER.getPrimaryClip();
                if (data != null) {
                    // Only the first clipboard item is read, and its text (a link or intent item
                    // as text) is treated as a video URL.
                    if (data.getItemCount() > 0) {
                        String url = data.getItemAt(0).coerceToText(this).toString();
                        addVideo(url);
                    }
                }
            } break;
            
            case R.id.select_files_dir_button:
                startActivityForResult(new Intent(this, FileManagerActivity.class)
                        .putExtra("action", FileManagerActivity.DIRECTORY_CHOOSER),
                        REQUEST_CODE_SELECT_FILES_DIR
                );
                break;
            
            case R.id.send:
                try {
                    // Each image is sent as "path:partName", pairing the local file with the part
                    // name that the JSON images array refers to.
                    List<String> images = new ArrayList<>();
                    for (int i = 0; i < mImages.getChildCount(); i++) {
                        ModModerationMediaItem item = (ModModerationMediaItem) mImages.getChildAt(i);
                        images.add(item.getPath() + ":" + item.getPartName());
                    }
                    JSONObject data = buildJsonData(false);
                    // mod_id is -1 for a new mod, and archive is null when no directory has been
                    // packed. A RESULT_OK from the sending activity closes this screen.
                    startActivityForResult(new Intent(this, ModModerationSendingActivity.class)
                            .putExtra("mod_id", IS_EDIT ? mod.getId() : -1L)
                            .putExtra("images", (ArrayList<String>) images)
                            .putExtra("archive", archive)
                            .putExtra("data", data.toString())
                            .putExtra("dev_log", buildDevLog().toString()),
                            REQUEST_CODE_SEND
                    );
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            
        }
    }
    
    /**
     * Adds a video only if YouTube.get yields an HQ value. That value doubles as the item's path
     * and as the duplicate key, so pasting the same video twice adds it once.
     */
    private void addVideo(String url) {
        String HQ = YouTube.get(url).HQ;
        if (HQ != null) {
            for (int i = 0; i < mVideos.getChildCount(); i++)
                if (((ModModerationMediaItem) mVideos.getChildAt(i)).getPath().equals(HQ))
                    return;
            ModModerationMediaItem item = new ModModerationMediaItem(this);
            // The remove callback drops this item and calls update() on each item still in the
            // strip.
            item.bind(HQ, () -> {
                mVideos.removeView(item);
                for (int i = 0; i < mVideos.getChildCount(); i++)
                    ((ModModerationMediaItem) mVideos.getChildAt(i)).update();
            });
            // The pasted URL is kept apart from HQ because buildJsonData sends the URL, not the HQ
            // value.
            item.setVideoUrl(url);
            mVideos.addView(item);
            // Scrolls to the right end so the newly appended item is visible.
            mVideosScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
    }
    
    /**
     * Disables sending by dimming to half alpha and removing the click listener rather than
     * through setEnabled, so a disabled button stays visible but does nothing when tapped.
     */
    private void sendButtonEnable(boolean enable) {
        mSend.setAlpha(enable ? 1 : 0.5f);
        mSend.setOnClickListener(enable ? this : null);
    }
    
    /**
     * Rebuilds the breadcrumb for a section. The labels follow the order in which buildModSections
     * fills the list, with a chevron between neighbours, so three names give three labels and two
     * chevrons.
     */
    private void initSectionPath(int section_id) {
        mSectionPath.removeAllViews();
        // Throws if the id is not a key of sections, so only ids from the map or from the picker
        // are valid here.
        String selectedSection = Objects.requireNonNull(sections.get(section_id));
        ArrayList<String> sectionsList = new ArrayList<>();
        Common.buildModSections(sections, new ModsSection(selectedSection), sectionsList);
        for (int i = 0; i < sectionsList.size(); i++) {
            boolean isLast = (i + 1) == sectionsList.size();
            AppTextView item = new AppTextView(this);
            item.setText(sectionsList.get(i));
            item.setGravity(Gravity.CENTER);
            item.setBackgroundResource(R.drawable.sections_path_item_textview_background);
            item.setTextColor(Color.parseColor("#ECECEC"));
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
            item.setTypeface(Fonts.get(this, getString(R.string.font_roboto_condensed_bold)));
            int padding = Converter.dpToPx(this, 10f);
            item.setPadding(padding, 0, padding, 0);
            LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            item_params.gravity = Gravity.CENTER_VERTICAL;
            mSectionPath.addView(item, item_params);
            if (!isLast) {
                AppCompatImageView chevron = new AppCompatImageView(this);
                // Chevron padding is half the label padding, that is, 10 dp converted to pixels
                // and then halved.
                int p = padding / 2;
                chevron.setPadding(p, p, p, p);
                chevron.setImageResource(R.drawable.ic_chevron_right);
                chevron.setAdjustViewBounds(true);
                chevron.setAlpha(0.7f);
                mSectionPath.addView(chevron, item_params);
            }
        }
        // The scroll is delayed 500 ms after the views are added; it then shows the right end of
        // the strip, where the last label sits.
        handler.postDelayed(() -> mSectionPathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT), 500L);
        // Picking a section is what satisfies the section row, so both a picker result and the
        // edit prefill clear it here.
        mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_section_title), false);
        sendButtonEnable(canSend());
    }
    
    /**
     * Each known code returns early on missing data instead of calling super; only unknown codes
     * reach the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch (requestCode) {
            case REQUEST_CODE_SELECT_SECTION:
                if (resultCode == RESULT_CANCELED)
                    return;
                if (data == null)
                    return;
                // A result without the extra falls back to section 0, which initSectionPath then
                // looks up in sections.
                SECTION_ID = data.getIntExtra("selected_section", 0);
                Timber.d("selected_section: %d", SECTION_ID);
                initSectionPath(SECTION_ID);
                break;
            
            case REQUEST_CODE_SELECT_IMAGES:
                if (data == null)
                    return;
                // A directory result is only logged; only a file list adds images.
                if (data.hasExtra("selected_dir")) {
                    String path = Objects.requireNonNull(data.getStringExtra("selected_dir"));
                    Timber.d("selected_dir: %s", path);
                } else if (data.hasExtra("selected_files")) {
                    List<String> files = Objects.requireNonNull(data.getStringArrayListExtra("selected_files"));
                    initImages(files);
                }
                break;
            
            case REQUEST_CODE_SEND:
                // Any other result, including cancel, keeps the form open with its data.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            
            case REQUEST_CODE_SELECT_FILES_DIR:
                if (data == null)
                    return;
                // selected_dir must be present or requireNonNull throws; tree is passed to the
                // packer as received.
                tree = data.getParcelableExtra("tree");
                final String selected_dir = Objects.requireNonNull(data.getStringExtra("selected_dir"));
                // Output goes to a .temp folder in the first external files directory under a
                // fixed name, so each pack writes over the previous archive file.
                final File temp = getExternalFilesDirs(".temp")[0];
                // archive is switched to the new output before packing starts; finish() compares
                // against it to ignore a pack that has since been replaced or cancelled.
                final File output = archive = new File(temp, "mod.tar.gz");
                // Made before the thread starts, so a Cancel tapped at once cancels this packer.
                final TarGz tarGz = packer = new TarGz();
                new Thread(() -> {
                    installOptions.clear();
                    File dir = new File(selected_dir);
                    // Lists the whole tree, every file and subdirectory plus the directory itself,
                    // which is why the progress count subtracts one.
                    List<File> files = new ArrayList<>(FileUtils.listFilesAndDirs(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE));
                    tarGz.pack(ModModerationActivity.this, tree, dir, output, new TarGz.PackingListener() {
                        @Override public boolean toDvpl() {
                            return CONVERT_TO_DVPL;
                        }
                        @Override public void progress(int filesPacked, TarArchiveEntry record) {
                            Bundle data = new Bundle();
                            // For a folder holding 3 files and 1 empty subfolder, listFilesAndDirs
                            // returns 5 entries and files_count is 4.
                            data.putInt("files_count", files.size() - 1);
                            data.putInt("file_number", filesPacked);
                            data.putString("entry_name", record.getName());
                            data.putLong("output_length", output.length());
                            Common.sendMessage(handler, HM_PACK_PROGRESS, data);
                            // Only an entry whose full name is exactly "tank.sc2" (".dvpl" added
                            // when converted) adds the tank-selection option. A name with a
                            // directory prefix does not match.
                            if (record.getName().replaceFirst("\\.dvpl$", "").equals("tank.sc2")) {
                                installOptions.add(InstallOption.SELECT_TANKS);
                            }
                        }
                        @Override public void finish() {
                            runOnUiThread(() -> {
                                // A pack cancelled before it began still runs to its end; its
                                // archive is no longer the one to send.
                                if (archive != output) return;
                                // A finished pack in edit mode flags the version again unless it
                                // is above the stored one, so new files need a raised version; the
                                // files row is then cleared.
                                if (IS_EDIT && Common.compareVersions(mModVersionInput.getCurrentValue(), mod.getVersion(), 3) <= 0) {
                                    mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_version_title), true);
                                }
                                mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_files_title), false);
                                mSelectFilesDirButton.setBackgroundResource(R.drawable.bg_button_transparent);
                                mSelectFilesDirButton.setText(getString(R.string.select));
                                // Restores the select action in place of the cancel listener set
                                // below. Because finish posts to the main thread, this runs only
                                // after onActivityResult has returned and installed that cancel
                                // listener.
                                mSelectFilesDirButton.setOnClickListener(ModModerationActivity.this);
                            });
                        }
                    });
                }).start();
                // Runs on the main thread right after the thread starts, switching the button to
                // its red cancel look.
                mSelectFilesDirButton.setBackgroundResource(R.drawable.bg_button_red_transparent);
                mSelectFilesDirButton.setText(getString(R.string.cancel));
                // The button turns into a cancel action for as long as packing runs. Cancelling
                // deletes the partial archive, so there is no archive to send and a new mod needs
                // its files again, and restores the select action. The finish() callback restores
                // the same action when packing completes.
                mSelectFilesDirButton.setOnClickListener(view -> {
                    packer.cancel();
                    if (archive != null) {
                        if (archive.delete()) {
                            Timber.i("Packing was canceled. Output file deleted: %s", archive.getAbsolutePath());
                        }
                        archive = null;
                    }
                    mModModerationMenuAdapter.required(getString(R.string.mod_moderation_activity_param_mod_files_title), !IS_EDIT);
                    mSelectFilesDirButton.setBackgroundResource(R.drawable.bg_button_transparent);
                    mSelectFilesDirButton.setText(getString(R.string.select));
                    // Inside this lambda, this is the activity, so the button once again opens the
                    // directory chooser.
                    mSelectFilesDirButton.setOnClickListener(this);
                });
                break;
            
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        
    }
    
    /**
     * Creates one media item per path on a background thread and posts each addView to the main
     * thread; the posts run in list order, so images appear in the given order after any already
     * shown.
     */
    private void initImages(List<String> images) {
        new Thread(() -> {
            for (String path : images) {
                Timber.i("Image file: %s", new File(path).getAbsolutePath());
                ModModerationMediaItem item = new ModModerationMediaItem(ModModerationActivity.this);
                item.bind(path, () -> {
                    mImages.removeView(item);
                    for (int i = 0; i < mImages.getChildCount(); i++)
                        ((ModModerationMediaItem) mImages.getChildAt(i)).update();
                });
                runOnUiThread(() -> mImages.addView(item));
            }
        }).start();
    }
    
    /**
     * Returns whether sending is allowed: never while checkAll() reports a flagged row; otherwise
     * always for a new mod, and for an edit only when the built JSON differs from the stored data.
     */
    private boolean canSend() {
        if (mModModerationMenuAdapter.checkAll()) return false;
        if (IS_EDIT) {
            boolean equal;
            try {
                // Server-side fields are left out so only the editable data is compared
                JSONObject original = new JSONObject(mod.getData().toString());
                original.remove("id");
                original.remove("created_at");
                original.remove("counter_of_comments");
                original.remove("counter_of_installations");
                original.remove("counter_of_likes");
                original.remove("updated_at");
                original.remove("counter_of_deletions");
                original.remove("download_request");
                original.remove("status");
                original.remove("counter_of_views");
                original.remove("owner");
                original.remove("counter_of_dislikes");
                original.remove("user_like");
                original.remove("has_viewed_by_user");
                original.remove("archive_length");
                original.remove("time_left");
                original.remove("requiredWaitingTime");
                original.remove("is_premium");
                original.remove("is_blocked");
                original.remove("deleted_at");
                // buildJsonData(false) is the same JSON the send button uses, so an edit becomes
                // sendable exactly when what would be sent differs from the stored fields.
                JSONObject modified = buildJsonData(false);
                equal = JsonUtils.areEqual(modified, original);
            } catch (JSONException e) {
                // A JSON error makes the edit unsendable.
                return false;
            }
            return !equal;
        }
        return true;
    }
    
    /**
     * Builds the mod JSON from the current inputs. With isPreview true, images are listed by local
     * path; otherwise they are listed by part name, and items without one are left out.
     */
    private JSONObject buildJsonData(boolean isPreview) throws JSONException {
        // The game is always "wotb". Name and descriptions take their ru and en values from each
        // input's map; org.json's put with a null value removes the key, so a missing language is
        // omitted rather than written as null.
        JSONObject data = new JSONObject()
        .put("game", Game.WOTB.name().toLowerCase())
        .put("section", SECTION_ID)
        .put("version", mModVersionInput.getCurrentValue())
        .put("author", new JSONObject().put("name", mModAuthorInput.getCurrentValue()))
        .put("name", new JSONObject()
            .put("ru", mModNameInput.getValues().get(ModModerationParamInput.JsonKey.RU.getJsonKey()))
            .put("en", mModNameInput.getValues().get(ModModerationParamInput.JsonKey.EN.getJsonKey())))
        .put("desc", new JSONObject()
            .put("small", new JSONObject()
                .put("ru", mModSmallDescInput.getValues().get(ModModerationParamInput.JsonKey.RU.getJsonKey()))
                .put("en", mModSmallDescInput.getValues().get(ModModerationParamInput.JsonKey.EN.getJsonKey())))
            .put("full", new JSONObject()
                .put("ru", mModFullDescInput.getValues().get(ModModerationParamInput.JsonKey.RU.getJsonKey()))
                .put("en", mModFullDescInput.getValues().get(ModModerationParamInput.JsonKey.EN.getJsonKey()))));
        
        JSONArray imagesArray = new JSONArray();
        for (int i = 0; i < mImages.getChildCount(); i++) {
            ModModerationMediaItem item = (ModModerationMediaItem) mImages.getChildAt(i);
            if (isPreview) imagesArray.put(item.getPath()); else if (item.getPartName() != null) imagesArray.put(item.getPartName());
        }
        // images, videos and install_options are only written when non-empty, so an absent key
        // means there are none.
        if (imagesArray.length() > 0)
            data.put("images", imagesArray);
        
        JSONArray videoArray = new JSONArray();
        for (int i = 0; i < mVideos.getChildCount(); i++) {
            ModModerationMediaItem item = (ModModerationMediaItem) mVideos.getChildAt(i);
            videoArray.put(item.getVideoUrl());
        }
        if (videoArray.length() > 0)
            data.put("videos", videoArray);
        
        data.put("compatibility", mModCompatibilityInput.getCurrentValue());
        
        JSONArray options = new JSONArray();
        for (InstallOption option : installOptions) {
            JSONObject obj = new JSONObject().put("id", option.get());
            switch (option) {
                case SELECT_TANKS:
                    // SELECT_TANKS is written as {"id": 1, "is_required": true}, one entry for
                    // each time the option was added while packing.
                    options.put(obj.put("is_required", true));
                    break;
                default:
                    break;
            }
        }
        if (options.length() > 0)
            data.put("install_options", options);
        // links are taken from the links view's map as a nested object.
        data.put("links", new JSONObject(mModLinksInput.getValues()));
        // An empty email is left out; a non-empty one goes under "userEmail".
        if (!mUserEmailInput.getCurrentValue().equals(""))
            data.put("userEmail", mUserEmailInput.getCurrentValue());
        // Logged with four-space indentation.
        Timber.d("data: %s", data.toString(4));
        return data;
    }
    
    /**
     * Builds the development log message sent alongside the mod: the fixed game "wotb", decor 0
     * and the ru and en texts of the dev log input, each dropped when null.
     */
    private JSONObject buildDevLog() throws JSONException {
        JSONObject data = new JSONObject()
        .put("game", Game.WOTB.name().toLowerCase())
        .put("decor", 0)
        .put("message", new JSONObject()
            .put("ru", mModDevLogInput.getValues().get(ModModerationParamInput.JsonKey.RU.getJsonKey()))
            .put("en", mModDevLogInput.getValues().get(ModModerationParamInput.JsonKey.EN.getJsonKey())));
        return data;
    }
    
    @Override protected void onDestroy() {
        if (uploader != null) {
            uploader.cancel();
            uploader = null;
        }
        // Cancels a pack still running so it stops when the screen goes away; clearing the
        // reference leaves nothing for later calls to cancel.
        if (packer != null) {
            packer.cancel();
            packer = null;
        }
        super.onDestroy();
    }
    
}
