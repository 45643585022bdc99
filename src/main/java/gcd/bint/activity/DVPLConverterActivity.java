/*
 * Converts a user-chosen directory to or from the DVPL format on a background thread, writing
 * results into a sibling directory. A directory picked in FileManagerActivity starts a Process
 * thread, which counts the files and then walks the tree. Each file's bytes go through
 * App.getInstance().fromDVPL or toDVPL. The thread never touches views; it posts numbered messages
 * to a main-looper Handler in a fixed order: progress info, start, one add/finish pair per file,
 * then finish. The handler updates the buttons, the progress bars and a newest-first log list.
 * mProcess, mTreeUri and EXCLUDE_SUBFOLDERS are the state shared between the UI callbacks and the
 * thread.
 */
package gcd.bint.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdSize;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.User;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.io.IO;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.compress.utils.IOUtils;

import timber.log.Timber;

public class DVPLConverterActivity extends AppCompatActivity implements View.OnClickListener {

    private FrameLayout mAdBlock;
    private AppButton mFromDVPL, mToDVPL;
    private AppCompatCheckBox mExcludeSubfolders;
    private Process mProcess;
    private ProgressBar mProgressBar;
    private AppTextView mProgressBarInfo;
    private ListView mLogList;
    private LogAdapter mLogAdapter;
    private ProgressBar mConvertingProgressBar;
    private boolean EXCLUDE_SUBFOLDERS;
    /**
     * The request codes tell the two chooser results apart in onActivityResult; the HM_ values are
     * the message.what codes Process sends to the handler below.
     */
    private final int
            REQUEST_CODE_FROM_DVPL = 1, REQUEST_CODE_TO_DVPL = 2,
            HM_START = 1, HM_FINISH = 2, HM_PROGRESS_BAR_INFO = 3, HM_ADD_LOG = 4, HM_FINISH_CONVERTING = 5;
    /**
     * Keeps state across messages: the row added last, when it was added, its number and the
     * counted total, so a finish message can update that same row.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        // Interrupting the thread clears its isRunning flag, so recursive stops before the next
        // file.
        private final View.OnClickListener cancel = v -> {
            if (mProcess != null) mProcess.interrupt();
        };

        private Log log;
        private long start, filesCount;
        private int fileNumber;

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Hides the counting spinner, turns the chosen action's button into a red
                    // cancel button and disables the other one.
                    case HM_START:
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Action action = (Action) msg.getData().getSerializable("action");
                        // A start message without an action throws here; the catch below only logs
                        // it.
                        switch (Objects.requireNonNull(action)) {
                            case EXTRACT_FROM_DVPL:
                                actionButton(mFromDVPL, cancel);
                                actionButton(mToDVPL, null);
                                mFromDVPL.setBackgroundResource(R.drawable.bg_button_red_transparent);
                                mFromDVPL.setText(getString(R.string.cancel));
                                break;
                            case CONVERT_TO_DVPL:
                                actionButton(mToDVPL, cancel);
                                actionButton(mFromDVPL, null);
                                mToDVPL.setBackgroundResource(R.drawable.bg_button_red_transparent);
                                mToDVPL.setText(getString(R.string.cancel));
                                break;
                        }
                        break;
                    // Restores both buttons to this activity's click handling and unchecks the
                    // subfolder option, so each run starts with subfolders included unless the box
                    // is ticked again.
                    case HM_FINISH:
                        actionButton(mFromDVPL, DVPLConverterActivity.this);
                        actionButton(mToDVPL, DVPLConverterActivity.this);
                        mFromDVPL.setBackgroundResource(R.drawable.bg_button_green_transparent);
                        mToDVPL.setBackgroundResource(R.drawable.bg_button_green_transparent);
                        mFromDVPL.setText(getString(R.string.dvpl_converter_activity_extract_from_dvpl));
                        mToDVPL.setText(getString(R.string.dvpl_converter_activity_convert_to_dvpl));
                        EXCLUDE_SUBFOLDERS = false;
                        mExcludeSubfolders.setChecked(EXCLUDE_SUBFOLDERS);
                        break;
                    // The first info message makes the spinner and text visible; filesCount is
                    // kept for the last-file check in HM_FINISH_CONVERTING.
                    case HM_PROGRESS_BAR_INFO:
                        if (!mProgressBar.isShown()) {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBarInfo.setVisibility(View.VISIBLE);
                        }
                        filesCount = msg.getData().getLong("files_count");
                        mProgressBarInfo.setText(Converter.fromHtml(String.format(
                                getString(R.string.dvpl_converter_activity_progress_bar_info),
                                filesCount, msg.getData().getString("target_dir")
                        )));
                        break;
                    // Adds a row with length -1, which Row shows as still loading, and remembers
                    // its time and number.
                    case HM_ADD_LOG:
                        start = System.currentTimeMillis();
                        if (!mConvertingProgressBar.isShown())
                            mConvertingProgressBar.setVisibility(View.VISIBLE);
                        log = new Log(fileNumber = msg.getData().getInt("number"), msg.getData().getString(
                                "path"), -1);
                        mLogAdapter.add(log);
                        mLogAdapter.notifyDataSetChanged();
                        break;
                    case HM_FINISH_CONVERTING:
                        // A finish message before any row exists is ignored.
                        if (log == null) break;
                        // Example: with 10 files counted, row 10 hides the bar even if it finished
                        // within 250 ms; an earlier file finishing that quickly leaves the bar
                        // shown.
                        if (System.currentTimeMillis() > start + 250 || fileNumber == filesCount)
                            mConvertingProgressBar.setVisibility(View.GONE);
                        // The Log object is already in the adapter, so setting its length and
                        // notifying redraws that row in place.
                        log.length = msg.getData().getLong("length");
                        mLogAdapter.notifyDataSetChanged();
                        break;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // A null listener also dims the button to half opacity, which is how the idle button is
        // shown as disabled during a run.
        private void actionButton(AppButton button, View.OnClickListener listener) {
            button.setOnClickListener(listener);
            button.setAlpha(listener == null ? 0.5f : 1);
        }
    };
    private ContentFrameLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);

        content = findViewById(android.R.id.content);
        content.setBackgroundResource(R.drawable.bg_image);

        setContentView(R.layout.dvpl_converter_activity);
        mAdBlock = findViewById(R.id.adBlock);
        mFromDVPL = findViewById(R.id.from_dvpl);
        mToDVPL = findViewById(R.id.to_dvpl);
        mExcludeSubfolders = findViewById(R.id.exclude_subfolders);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInfo = findViewById(R.id.progress_bar_info);
        mLogList = findViewById(R.id.log_list);
        mConvertingProgressBar = findViewById(R.id.converting_progress_bar);

        mFromDVPL.setOnClickListener(this);
        mToDVPL.setOnClickListener(this);
        mExcludeSubfolders.setOnCheckedChangeListener((buttonView, isChecked) -> EXCLUDE_SUBFOLDERS = isChecked);

        mLogList.setAdapter(mLogAdapter = new LogAdapter());

        // Banner ads load only when the user has no platinum key and the ads flag is set.
        if (User.instance().getPlatinumKey() == null && User.instance().ads())
            Common.ads(this, AdSize.BANNER, mAdBlock);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from_dvpl:
                checkAccess(REQUEST_CODE_FROM_DVPL);
                break;
            case R.id.to_dvpl:
                checkAccess(REQUEST_CODE_TO_DVPL);
                break;
        }
    }

    /**
     * Both directions open the same directory chooser; only the request code decides the action
     * once it returns.
     */
    private void checkAccess(int requestCode) {
        startActivityForResult(new Intent(this, FileManagerActivity.class).putExtra("action", FileManagerActivity.DIRECTORY_CHOOSER), requestCode);
    }

    private Uri mTreeUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FROM_DVPL:
                // A null result starts nothing, nor does one while a run is still active.
                if (data == null || mProcess != null && mProcess.isRunning) return;
                // The tree URI is kept for write, which opens every input and output stream
                // through it.
                mTreeUri = data.getParcelableExtra("tree");
                // A result without "selected_dir" throws. Building the Process starts the thread
                // at once, using the checkbox value as it is at this moment.
                mProcess = new Process(new File(Objects.requireNonNull(data.getStringExtra("selected_dir"))),
                        Action.EXTRACT_FROM_DVPL, EXCLUDE_SUBFOLDERS);
                break;
            case REQUEST_CODE_TO_DVPL:
                if (data == null || mProcess != null && mProcess.isRunning) return;
                // The same guard and setup as extraction, only with the opposite action.
                Timber.d("mTreeUri: %s", mTreeUri = data.getParcelableExtra("tree"));
                mProcess = new Process(new File(Objects.requireNonNull(data.getStringExtra("selected_dir"))),
                        Action.CONVERT_TO_DVPL, EXCLUDE_SUBFOLDERS);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While a run is active, back only shows a toast; cancelling has to go through the cancel
        // button.
        if (mProcess != null && mProcess.isRunning) {
            new AppToast(this, getString(R.string.dvpl_converter_activity_back_pressed_toast));
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops a running walk so it does not keep posting to the handler of a destroyed activity.
        if (mProcess != null) {
            mProcess.interrupt();
            mProcess = null;
        }
        super.onDestroy();
    }

    /**
     * Walks the chosen directory on its own thread. isRunning is set in run and cleared at its end
     * or by interrupt.
     */
    private final class Process extends Thread {

        private File rootDir, targetDir;
        private Action action;
        private boolean excludeSubFolders;
        private int fileNumber;
        private boolean isRunning;

        Process(File root, Action action, boolean excludeSubFolders) {
            if (isRunning) return;

            rootDir = root;
            this.action = action;
            this.excludeSubFolders = excludeSubFolders;

            // The target sits beside the root: /sdcard/mods becomes /sdcard/mods_NORMAL for
            // extraction or /sdcard/mods_DVPL for conversion. A root without a parent throws.
            File parent = Objects.requireNonNull(root.getParentFile());
            targetDir = new File(parent, root.getName() + (action == Action.EXTRACT_FROM_DVPL ? "_NORMAL" : "_DVPL"));

            start();
        }

        @Override
        public void run() {
            isRunning = true;

            // Cuts the root's parent path off the target path to get a short display name. Root
            // /sdcard/mods gives the prefix "/sdcard", so target /sdcard/mods_DVPL shows as
            // "/mods_DVPL".
            String targetDirName = targetDir.getAbsolutePath().replace(rootDir.getAbsolutePath().substring(0,
                    rootDir.getAbsolutePath().lastIndexOf("/")), "");
            IO.Quantity counter = new IO.Quantity(rootDir, new IO.Quantity.Listener() {
                private long lastProgress;

                @Override
                public void process(long parentSize, long size, long filesCount) {
                    // While counting, progress messages are sent at most once per 500 ms.
                    if (System.currentTimeMillis() > lastProgress + 500) {
                        lastProgress = System.currentTimeMillis();
                        Bundle data = new Bundle();
                        data.putLong("files_count", filesCount);
                        data.putString("target_dir", targetDirName);
                        Common.sendMessage(handler, HM_PROGRESS_BAR_INFO, data);
                    }
                }
            });

            // Extraction counts only .dvpl files; conversion counts every file.
            if (action == Action.EXTRACT_FROM_DVPL)
                counter.extensionFilter("dvpl");

            counter.excludeSubFolders(excludeSubFolders);
            counter.start();

            // The count read from counter.files after start is sent once more without the
            // throttle, so the final total is shown.
            Bundle progressBarData = new Bundle();
            progressBarData.putLong("files_count", counter.files);
            progressBarData.putString("target_dir", targetDirName);

            Common.sendMessage(handler, HM_PROGRESS_BAR_INFO, progressBarData);

            Bundle startData = new Bundle();
            startData.putSerializable("action", action);

            // The buttons switch to cancel only after counting, since this message follows it.
            Common.sendMessage(handler, HM_START, startData);

            recursive(rootDir, action);

            // Sent whether the walk completed or was interrupted, because recursive simply returns
            // on a cleared flag.
            Common.sendMessage(handler, HM_FINISH, null);

            isRunning = false;
        }

        /**
         * Depth-first walk that checks isRunning before each entry, so a cancel stops after the
         * file in progress. An unreadable directory, where listFiles returns null, is skipped.
         * With excludeSubFolders only the root's direct files are processed.
         */
        private void recursive(File parent, Action action) {
            if (!isRunning) return;
            File[] files = parent.listFiles();
            if (files == null) return;

            for (File file : files) {
                if (!isRunning) return;
                if (file.isDirectory()) {
                    if (!excludeSubFolders) recursive(file, action);
                } else if (action != Action.EXTRACT_FROM_DVPL || IO.getFileExtension(file).equalsIgnoreCase("dvpl")) {
                    // Mirrors the source layout under the target. Root /sdcard/mods and file
                    // /sdcard/mods/a/b.txt give /a/b.txt, so conversion writes
                    // /sdcard/mods_DVPL/a/b.txt.dvpl; extracting /a/b.txt.dvpl writes /a/b.txt
                    // under mods_NORMAL.
                    String relativePath = file.getAbsolutePath().replace(rootDir.getAbsolutePath(), "");
                    File dest = new File(targetDir, action == Action.EXTRACT_FROM_DVPL ? relativePath.replace(".dvpl",
                            "") : relativePath + ".dvpl");
                    // The row is added before writing and completed after it, so it shows as
                    // loading until the output length is known.
                    log(dest);
                    write(file, dest);
                    finishConvertingLog(dest);
                }
            }
        }

        /**
         * Reads the whole source into memory and writes the converted bytes in one go. If either
         * stream is null, or the converter returns null, nothing is written. An IOException is
         * logged and the walk goes on with the next file.
         */
        private void write(File src, File dest) {
            try (InputStream inputStream = IO.openInputStream(DVPLConverterActivity.this, mTreeUri, src); OutputStream outputStream = IO.openOutputStream(DVPLConverterActivity.this, mTreeUri, dest, false)) {
                if (inputStream != null && outputStream != null) {
                    Timber.i("dest: %s", dest.getAbsolutePath());
                    byte[] bytes;
                    if (action == Action.EXTRACT_FROM_DVPL) bytes = App.getInstance().fromDVPL(IOUtils.toByteArray(inputStream));
                    else bytes = App.getInstance().toDVPL(IOUtils.toByteArray(inputStream), 2);
                    if (bytes == null) Timber.w("bytes == null");
                    else outputStream.write(bytes);
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        private void log(File dest) {
            // Example: dest /sdcard/mods_DVPL/a/b.txt.dvpl becomes "/a" plus the name b.txt.dvpl
            // in bold white. A file at the target's top level gives an empty directory part.
            String path = dest.getAbsolutePath().replace(targetDir.getAbsolutePath(), "");

            Bundle data = new Bundle();
            // Numbering starts at 1 and counts only files actually processed.
            data.putInt("number", ++fileNumber);
            data.putString("path", String.format("%s/<b><font color='#FFFFFF'>%s</font></b>", path.substring(0,
                    path.lastIndexOf("/")), dest.getName()));

            Common.sendMessage(handler, HM_ADD_LOG, data);
        }

        private void finishConvertingLog(File dest) {
            Bundle data = new Bundle();
            // A missing or empty output reports 0, which Row marks with a red background.
            data.putLong("length", dest.length());

            Common.sendMessage(handler, HM_FINISH_CONVERTING, data);
        }

        /**
         * The flag is cleared before the thread interrupt, so the walk's own checks end the loop
         * even when no blocking call is in progress.
         */
        @Override
        public void interrupt() {
            isRunning = false;
            super.interrupt();
        }
    }

    /**
     * Keeps the newest row first and at most 1000 rows; adding the 1001st drops the oldest, at
     * index 1000.
     */
    private static class LogAdapter extends BaseAdapter {

        private final ArrayList<Log> items = new ArrayList<>();

        private void add(Log log) {
            items.add(0, log);
            if (items.size() > 1000) items.remove(1000);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // Recycled rows are rebound instead of being inflated again.
            if (view == null) view = new Row(viewGroup.getContext());

            ((Row) view).bind(items.get(pos));

            return view;
        }

        private static class Row extends ConstraintLayout {

            private final AppTextView mFileNumber, mFilePath, mFileLength;

            public Row(Context context) {
                this(context, null);
            }

            public Row(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
            }

            public Row(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                LayoutInflater.from(context).inflate(R.layout.dvpl_converter_log_row, this, true);
                mFileNumber = findViewById(R.id.file_number);
                mFilePath = findViewById(R.id.file_path);
                mFileLength = findViewById(R.id.file_length);
            }

            public void bind(Log item) {
                mFileNumber.setText(String.valueOf(item.number));
                mFilePath.setText(Converter.fromHtml(item.path));
                // -1 shows the loading text; any other length shows as a bold white byte count.
                mFileLength.setText(item.length == -1 ? getContext().getString(R.string.loading_in_process) : Converter
                        .fromHtml(String.format(StaticVars.LOCALE, "<b><font color='#FFFFFF'>%d</font></b> B", item.length)));
                setBackgroundColor(item.length == 0 ? getResources().getColor(R.color.red_55) : Color.TRANSPARENT);
            }
        }
    }

    private static class Log {

        private final int number;
        private final String path;
        /**
         * Mutable because the handler fills it in after conversion; -1 means the file is still
         * pending.
         */
        private long length;

        private Log(int number, String path, long length) {
            this.number = number;
            this.path = path;
            this.length = length;
        }
    }

    /**
     * Sent to the handler in the start message's bundle as a Serializable to pick which button
     * becomes cancel.
     */
    public enum Action {
        EXTRACT_FROM_DVPL, CONVERT_TO_DVPL
    }
}
