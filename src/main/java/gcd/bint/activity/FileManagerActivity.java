/*
 * Lets the user browse directories starting from the internal storage root and, when one exists,
 * the external storage root, and can hand a chosen directory or a set of chosen files back to the
 * caller. onCreate reads the "action" and optional "extension_filter" extras, which switch the
 * screen between browse-only, directory chooser and file picker. Tapping a storage root first
 * launches PermissionActivity; a granted result stores the returned tree Uri and opens the root
 * through openDir. openDir lists the directory with initFileList and redraws the breadcrumb bar
 * with initFilePath. FileAdapter keeps the listed Items with their selection flags, and the done
 * button puts either currentDir or the selected paths into the result Intent together with tree.
 */
package gcd.bint.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.budiyev.android.imageloader.ImageLoader;

import gcd.bint.R;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;
import gcd.bint.util.io.IO;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class FileManagerActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Values of the "action" extra compared in onCreate; any other value, or no extra, leaves both
     * the chooser and the picker mode off.
     */
    public static final int DIRECTORY_CHOOSER = 1;
    public static final int FILE_PICKER = 2;

    /**
     * Tree Uri from the most recent PermissionActivity grant, for either root. Each grant
     * overwrites it, it stays null until one arrives, and both result Intents carry it.
     */
    private Uri tree;
    private boolean IS_DIRECTORY_CHOOSER;
    private boolean IS_FILE_PICKER;
    /**
     * Become true when PermissionActivity returns RESULT_OK with data for that root. While false,
     * tapping the root asks for permission instead of opening it, so a refused request is offered
     * again on the next tap.
     */
    private boolean PERMISSIONS_INTERNAL_STORAGE;
    private boolean PERMISSIONS_EXTERNAL_STORAGE;

    /**
     * Request codes given to startActivityForResult from Row clicks; onActivityResult uses them to
     * tell the two roots apart.
     */
    private final int REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE = 1;
    private final int REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE = 2;

    private final int HM_ADD_ITEM = 1;

    private ContentFrameLayout content;

    private LinearLayout mFilePath;
    private HorizontalScrollView mFilePathScrollView;
    private ListView mFileList;
    private ConstraintLayout mSelectFiles;
    private AppCompatImageView mSelectStorage;
    private AppButton mSelectFilesDone;
    private AppTextView mSelectFilesInfo;
    private FileAdapter mFileAdapter;

    private final ArrayList<File> history = new ArrayList<>();
    /**
     * Marker File that stands for the storage-root list, not a real directory.
     */
    private final File storage_list = new File("/storage-list");
    /**
     * Extensions allowed in file listings, compared as exact strings with IO.getFileExtension
     * output. Null lets every file through, and directories are never filtered.
     */
    private List<String> extensionFilter;
    /**
     * Directory on screen, or null while the storage-root list is shown. The directory chooser
     * returns this value.
     */
    private File currentDir;

    /**
     * Bound to the main looper, so queued work runs on the UI thread. initFilePath also posts the
     * delayed breadcrumb scroll here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @SuppressLint("MissingSuperCall")
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case HM_ADD_ITEM:
                        mFileAdapter.add(new Item(new File(Objects.requireNonNull(msg.getData().getString("path")))));
                        mFileAdapter.notifyDataSetChanged();
                        break;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("----- onCreate -----");

        // The background goes on the window's root content frame, so the layout set just below is
        // drawn over it.
        Common.fullScreenNoTitle(this);
        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.file_manager_activity);

        mSelectStorage = findViewById(R.id.select_storage);

        mFilePath = findViewById(R.id.file_path);
        // The cast requires file_path to sit directly inside a HorizontalScrollView in
        // file_manager_activity; scrollFilePath scrolls that parent.
        mFilePathScrollView = (HorizontalScrollView) mFilePath.getParent();

        mFileList = findViewById(R.id.file_list);
        mSelectFiles = findViewById(R.id.select_files);
        mSelectFilesInfo = findViewById(R.id.select_files_info);
        mSelectFilesDone = findViewById(R.id.select_files_done);

        mSelectStorage.setOnClickListener(this);
        mSelectFilesDone.setOnClickListener(this);

        // Rows handle their own clicks, so the adapter listener does nothing.
        mFileAdapter = new FileAdapter((position, item) -> {});
        mFileList.setAdapter(mFileAdapter);

        // Without this extra both mode flags stay false and the select bar stays hidden.
        if (getIntent().hasExtra("action")) {
            int action = getIntent().getIntExtra("action", -1);
            IS_DIRECTORY_CHOOSER = action == DIRECTORY_CHOOSER;
            IS_FILE_PICKER = action == FILE_PICKER;

            if (getIntent().hasExtra("extension_filter"))
                extensionFilter = Arrays.asList(Objects.requireNonNull(getIntent().getStringArrayExtra("extension_filter")));

            // The select bar, with its info text and done button, appears only in the two
            // selection modes.
            if (IS_DIRECTORY_CHOOSER || IS_FILE_PICKER)
                mSelectFiles.setVisibility(View.VISIBLE);
        }

        // The storage roots become the first list only when no "start_path" extra is given.
        if (!getIntent().hasExtra("start_path"))
            setStorageList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Goes back to the root list. currentDir becomes null, so the chooser's done button
            // does nothing until a directory is opened again. The breadcrumbs and info text are
            // cleared, and the adapter is emptied before setStorageList appends the roots.
            case R.id.select_storage:
                currentDir = null;
                mSelectFilesInfo.setText("");
                mFilePath.removeAllViews();
                mFileAdapter.clear();
                setStorageList();
                mFileAdapter.notifyDataSetChanged();
                break;

            // Done stays on this screen when there is nothing to return: no open directory in
            // chooser mode, or no selected file in picker mode. In browse-only mode it does
            // nothing.
            case R.id.select_files_done:
                if (IS_DIRECTORY_CHOOSER) {
                    if (currentDir == null)
                        return;

                    // "selected_dir" is an absolute path string. "tree" is whatever the last
                    // permission grant gave, possibly null.
                    setResult(RESULT_OK, new Intent().putExtra("tree", tree).putExtra("selected_dir", currentDir.getAbsolutePath()));
                    finish();

                } else if (IS_FILE_PICKER) {
                    // Selection covers only the Items listed now, because initFileList replaces
                    // every Item when another directory opens.
                    if (mFileAdapter.getSelectedFiles().size() == 0)
                        return;

                    setResult(RESULT_OK, new Intent().putExtra("tree", tree).putStringArrayListExtra("selected_files", mFileAdapter.getSelectedFiles()));
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        switch (v.getId()) {

        }

        return false;
    }

    /**
     * One listed File plus the selection flag that the row checkbox writes and getSelectedFiles
     * reads.
     */
    static class Item {
        private final File file;
        private boolean selected;

        private Item(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    interface FileAdapterListener {
        void onClick(int position, Item item);
    }

    /**
     * List adapter over Items. ListView recycles Row views, and bind redraws each one for its
     * position.
     */
    class FileAdapter extends BaseAdapter {

        final ArrayList<Item> items = new ArrayList<>();
        final FileAdapterListener listener;

        FileAdapter(FileAdapterListener listener) {
            this.listener = listener;
        }

        @SuppressWarnings("SameParameterValue")
        void add(Item item) {
            items.add(item);
        }

        void addAll(ArrayList<Item> _items) {
            items.addAll(_items);
        }

        /**
         * Absolute paths of selected Items in list order; empty when nothing is selected, which
         * the picker's done button checks.
         */
        ArrayList<String> getSelectedFiles() {
            ArrayList<String> selectedItems = new ArrayList<>();
            for (Item item : items)
                if (item.isSelected())
                    selectedItems.add(item.getFile().getAbsolutePath());

            return selectedItems;
        }

        void clear() {
            items.clear();
        }

        @Override
        public Item getItem(int position) {
            // A position at or past the end gives null instead of throwing.
            return items.size() > position ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new Row is built only when the ListView offers no recycled view. A recycled Row
            // still shows its last Item until bind resets it.
            if (convertView == null)
                convertView = new Row(parent.getContext());

            ((Row) convertView).bind(position, getItem(position), listener);

            return convertView;
        }

        /**
         * View for one list entry. Its item field is swapped on each bind, so the click handler
         * and the thumbnail callback always act on the Item the row shows now.
         */
        class Row extends ConstraintLayout {
            final int actionBarSize;

            final AppCompatImageView mFileIcon;
            final AppCompatImageView mFileImage;
            final AppTextView mFileName;
            final AppTextView mFileLength;
            final AppCompatCheckBox mCheckBox;

            Item item;

            Row(Context context) {
                this(context, null);
            }

            Row(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
            }

            Row(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);

                LayoutInflater.from(getContext()).inflate(R.layout.file_manager_row, this, true);

                mFileIcon = findViewById(R.id.file_icon);
                mFileImage = findViewById(R.id.file_image);
                mFileName = findViewById(R.id.file_name);
                mFileLength = findViewById(R.id.file_length);
                mCheckBox = findViewById(R.id.checkbox);

                // The thumbnail size follows the theme's action bar height. For example, a 56 px
                // action bar gives a 168 px wide image whose height is clamped to 84 px (56 * 3 /
                // 2).
                actionBarSize = Common.getAttrPixelSize(context, android.R.attr.actionBarSize);

                mFileImage.getLayoutParams().width = actionBarSize * 3;
                mFileImage.setMinimumWidth(actionBarSize * 3);
                mFileImage.setMaxWidth(actionBarSize * 3);
                mFileImage.setMinimumHeight(actionBarSize * 3 / 2);
                mFileImage.setMaxHeight(actionBarSize * 3 / 2);

                // The listener is set once per Row and reads the item field when tapped, so it
                // follows rebinding. A storage root without permission launches PermissionActivity
                // and stops here, and onActivityResult opens the root after a grant. Tapping a
                // plain file does nothing.
                setOnClickListener(v -> {
                    Timber.d("File: %s", item.getFile().getAbsolutePath());

                    if (item.getFile().getAbsolutePath().equals(IO.PATH_INTERNAL_STORAGE)) {

                        if (!PERMISSIONS_INTERNAL_STORAGE) {
                            FileManagerActivity.this.startActivityForResult(new Intent(context, PermissionActivity.class).putExtra("path", IO.PATH_INTERNAL_STORAGE), REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE);
                            return;
                        }

                    } else if (IO.PATH_EXTERNAL_STORAGE != null && item.getFile().getAbsolutePath().equals(IO.PATH_EXTERNAL_STORAGE)) {

                        if (!PERMISSIONS_EXTERNAL_STORAGE) {
                            FileManagerActivity.this.startActivityForResult(new Intent(context, PermissionActivity.class).putExtra("path", IO.PATH_EXTERNAL_STORAGE), REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE);
                            return;
                        }

                    }

                    if (item.getFile().isDirectory())
                        openDir(item.getFile());
                });
            }

            /**
             * Icon and image visibility are reset first because a recycled row may have last shown
             * a thumbnail.
             */
            void bind(int position, Item item, FileAdapterListener listener) {
                this.item = item;

                boolean isInternalStorage = item.getFile().getAbsolutePath().equals(IO.PATH_INTERNAL_STORAGE);
                boolean isExternalStorage = IO.PATH_EXTERNAL_STORAGE != null && item.getFile().getAbsolutePath().equals(IO.PATH_EXTERNAL_STORAGE);

                mFileIcon.setVisibility(View.VISIBLE);
                mFileImage.setVisibility(View.GONE);

                if (item.getFile().isDirectory()) {
                    mFileIcon.setImageResource(R.drawable.ic_folder);
                } else {
                    // The extension is compared exactly, so only these spellings reach the
                    // thumbnail path. Other extensions with no case get the generic file icon.
                    switch (IO.getFileExtension(item.getFile())) {
                        case "png":
                        case "jpg":
                        case "jpeg":
                            setFileImage(item.getFile());
                            break;

                        case "dvpl":
                            break;

                        default:
                            mFileIcon.setImageResource(R.drawable.ic_file);
                            break;
                    }
                }

                mFileName.setVisibility(View.VISIBLE);
                if (isInternalStorage)
                    mFileName.setText(getString(R.string.file_manager_internal_storage));
                else if (isExternalStorage)
                    mFileName.setText(getString(R.string.file_manager_external_storage));
                else
                    mFileName.setText(item.getFile().getName());

                mFileLength.setVisibility(View.VISIBLE);
                // Size is bytes divided by 1000 with integer division, so 2,500 bytes shows "2 KB"
                // and anything under 1000 bytes shows "0 KB".
                mFileLength.setText(item.getFile().isDirectory() ? getString(R.string.file_manager_folder) : Converter.fromHtml("<font color='#FFFFFF'>" + Converter.numberFormat(item.getFile().length() / 1000) + "</font> KB"));

                // Selected rows get a tinted background and white name. Others are reset to
                // transparent, because a recycled row may have been selected.
                if (item.isSelected()) {
                    setBackgroundColor(Color.parseColor("#9948647C"));
                    mFileName.setTextColor(Color.WHITE);
                } else {
                    setBackgroundColor(Color.TRANSPARENT);
                    mFileName.setTextColor(Color.parseColor("#CECECE"));
                }
                Timber.d("File: %s, isChecked: %b", item.getFile().getAbsolutePath(), item.isSelected());

                // Storage roots have no checkbox, so they can never be selected.
                if (isInternalStorage || isExternalStorage) {

                    mCheckBox.setVisibility(View.GONE);

                } else {

                    mCheckBox.setVisibility(View.VISIBLE);
                    // The old listener is removed before setChecked. Otherwise restoring the
                    // recycled checkbox's state would fire the previous binding's listener and
                    // change the wrong Item.
                    mCheckBox.setOnCheckedChangeListener(null);
                    mCheckBox.setChecked(item.isSelected());
                    // notifyDataSetChanged rebinds the visible rows, which updates the background
                    // colours and the picker's count.
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        item.setSelected(isChecked);
                        mFileAdapter.notifyDataSetChanged();
                    });
                }

                // The picker count is rebuilt on every bind by scanning all Items with
                // getSelectedFiles.
                if (IS_FILE_PICKER)
                    mSelectFilesInfo.setText(Converter.fromHtml(String.format(getString(R.string.file_manager_select_files_info_file_picker), getSelectedFiles().size())));
            }

            /**
             * The old drawable is cleared so a recycled row does not show the previous file's
             * thumbnail while the new one loads.
             */
            void setFileImage(File file) {
                mFileIcon.setVisibility(View.GONE);
                mFileImage.setVisibility(View.VISIBLE);
                mFileImage.setImageDrawable(null);

                // Decoding runs off the main thread, so the bitmap is handed back through
                // runOnUiThread, and set only while the row still shows that file. The cast
                // assumes the row's context is the Activity.
                ImageLoader.with(getContext())
                        .from(file)
                        .size(200, 200)
                        .fade(150)
                        .onLoaded(bitmap -> ((Activity) getContext()).runOnUiThread(() -> {
                            if (file.equals(item.getFile())) mFileImage.setImageBitmap(bitmap);
                        }))
                        .onDisplayed((bitmap, view) -> {

                        })
                        .load();
            }

        }
    }

    private void toHistory(File file) {
        if (file.getAbsolutePath().equals(IO.PATH_INTERNAL_STORAGE) || file.getAbsolutePath().equals(IO.PATH_EXTERNAL_STORAGE))
            history.add(0, storage_list);
        else
            history.add(0, file);

        if (history.size() > 100)
            history.remove(100);
    }

    /**
     * Each root prefix is swapped for a placeholder so a whole root shows as one crumb. For an
     * internal root R, "R/Download/x" becomes "/{internal}/Download/x" and splits into
     * "{internal}", "Download" and "x".
     */
    private void initFilePath(File file) {
        String fp = file.getAbsolutePath().replace(IO.PATH_INTERNAL_STORAGE, "/{internal}");

        if (IO.PATH_EXTERNAL_STORAGE != null)
            fp = fp.replace(IO.PATH_EXTERNAL_STORAGE, "/{external}");

        Timber.d("path---: %s", fp);

        // The leading slash, and one trailing slash if present, are cut off first so split
        // produces no empty first or last name.
        String[] dirs = fp.substring(1, fp.length() - (fp.endsWith("/") ? 1 : 0)).split("/");
        mFilePath.removeAllViews();
        StringBuilder path = new StringBuilder("/");
        for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            int padding = Converter.dpToPx(this, 10);
            // The path grows one name per crumb, giving "/{internal}/", then
            // "/{internal}/Download/", then "/{internal}/Download/x". The placeholders are then
            // mapped back to the real root paths so each crumb gets a real File.
            path.append(dir).append(i + 1 == dirs.length ? "" : "/");
            String p = path.toString().replace("/{internal}", IO.PATH_INTERNAL_STORAGE);
            if (IO.PATH_EXTERNAL_STORAGE != null)
                p = p.replace("/{external}", IO.PATH_EXTERNAL_STORAGE);

            File pf = new File(p);

            AppTextView textView = new AppTextView(this);
            textView.setText(dir.equals("{internal}") ? getString(R.string.file_manager_internal_storage) : dir.equals("{external}") ? getString(R.string.file_manager_external_storage) : dir);
            // Only crumbs whose rebuilt path is a directory can be clicked; a click opens that
            // directory.
            if (pf.isDirectory())
                textView.setOnClickListener(v -> openDir(pf));
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.sections_path_item_textview_background);
            textView.setTextColor(Color.parseColor("#ECECEC"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));

            textView.setTypeface(Fonts.get(this, getString(R.string.font_roboto_condensed_bold)));
            textView.setPadding(padding, 0, padding, 0);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.CENTER_VERTICAL;

            mFilePath.addView(textView, params);
            // A chevron goes between crumbs, never after the last one.
            if (i + 1 < dirs.length) {
                AppCompatImageView imageView = new AppCompatImageView(this);
                imageView.setPadding(0, padding, 0, padding);
                imageView.setImageResource(R.drawable.ic_chevron_right);
                imageView.setAdjustViewBounds(true);
                imageView.setAlpha(0.7f);
                mFilePath.addView(imageView, params);
            }
        }

        // A pending scroll is cancelled so quick navigation leaves only one. The 500 ms delay lets
        // the new crumbs be laid out before fullScroll moves to the right end.
        handler.removeCallbacks(scrollFilePath);
        handler.postDelayed(scrollFilePath, 500);
    }

    /**
     * currentDir is set before listing. If initFileList can read neither list it returns early,
     * leaving the previous list and breadcrumbs on screen while currentDir already points to dir.
     */
    private void openDir(File dir) {
        currentDir = dir;
        initFileList(dir);
        if (IS_DIRECTORY_CHOOSER)
            mSelectFilesInfo.setText(Converter.fromHtml(String.format(getString(R.string.file_manager_select_files_info_directory_chooser), dir.getName())));
    }

    /**
     * Appends without clearing, so callers start from an empty adapter. The external root is added
     * only when its path is known.
     */
    private void setStorageList() {
        mFileAdapter.add(new Item(new File(IO.PATH_INTERNAL_STORAGE)));
        if (IO.PATH_EXTERNAL_STORAGE != null) mFileAdapter.add(new Item(new File(IO.PATH_EXTERNAL_STORAGE)));
    }

    /**
     * Two listFiles passes split directories from files. Both null means the directory could not
     * be listed, and the screen keeps what it showed.
     */
    private void initFileList(File file) {
        File[] dirs = file.listFiles(File::isDirectory);
        File[] files = file.listFiles(File::isFile);

        if (dirs == null && files == null) {
            Timber.d("dirs == null && files == null");
            return;
        }

        ArrayList<Item> items = new ArrayList<>();

        if (dirs != null) {
            // Directories come before files; each group is sorted by File's natural path order.
            Arrays.sort(dirs);
            for (File v : dirs)
                items.add(new Item(v));
        }

        // The directory chooser lists directories only. Other modes add files whose extension
        // passes extensionFilter.
        if (!IS_DIRECTORY_CHOOSER) {
            if (files != null) {
                Arrays.sort(files);
                for (File v : files)
                    if (extensionFilter == null || extensionFilter.contains(IO.getFileExtension(v)))
                        items.add(new Item(v));
            }
        }

        // Clearing replaces the previous Items, which drops any selection made in the last
        // directory.
        mFileAdapter.clear();
        mFileAdapter.addAll(items);
        mFileAdapter.notifyDataSetChanged();

        initFilePath(file);
    }

    /**
     * Kept as one Runnable instance so removeCallbacks in initFilePath can match the pending post.
     */
    private final Runnable scrollFilePath = () -> mFilePathScrollView.fullScroll(View.FOCUS_RIGHT);

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * In both cases, a non-OK result or missing data leaves the permission flag false and the
     * screen unchanged. On success the returned tree replaces the stored one and that root is
     * opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE:
                if (resultCode != RESULT_OK)
                    break;

                Timber.d("REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE");

                if (data == null) {
                    Timber.w("data == null");
                    break;
                }

                tree = data.getParcelableExtra("tree");

                PERMISSIONS_EXTERNAL_STORAGE = true;

                // Reached only after tapping the external root row, which is listed only when
                // IO.PATH_EXTERNAL_STORAGE is not null.
                openDir(new File(IO.PATH_EXTERNAL_STORAGE));
                break;

            case REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE:
                if (resultCode != RESULT_OK)
                    break;

                Timber.d("REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE");

                if (data == null) {
                    Timber.w("data == null");
                    break;
                }

                tree = data.getParcelableExtra("tree");

                PERMISSIONS_INTERNAL_STORAGE = true;

                openDir(new File(IO.PATH_INTERNAL_STORAGE));
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
