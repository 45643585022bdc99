/*
 * Sends a mod submission to the server as a chain of steps and shows how far it has got. onCreate
 * uploads the local images first, then the archive, then posts the JSON data, then the developer
 * log. Each step starts only from the previous step's success callback, and a step with nothing to
 * send is skipped. Upload progress reaches the main-thread handler as messages, which count files
 * and bytes against the totals worked out in onCreate. When the last post reports status ok, the
 * bar is set full and the complete button appears; it returns RESULT_OK.
 */
package gcd.bint.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.widget.ContentLoadingProgressBar;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.User;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.OkHttpUploader;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ModModerationSendingActivity extends AppCompatActivity implements View.OnClickListener {
    private ContentFrameLayout content;
    private boolean IS_EDIT;
    private long MOD_ID;

    private ContentLoadingProgressBar mProgressBar;
    private AppTextView mProgressBarInfo;
    private AppButton mCompleteButton;
    /**
     * Holds the upload that is running now. uploadArchive replaces the image uploader with a new
     * one, and onDestroy cancels whichever one is held last.
     */
    private OkHttpUploader uploader;
    private File archive;
    private String data, devLog;
    /**
     * FILES_COUNT counts every entry of the images list plus one for the archive.
     * TOTAL_CONTENT_LENGTH sums only the sizes of local images and the archive. Both are set in
     * onCreate before the first upload starts.
     */
    private int FILES_COUNT;
    private long TOTAL_CONTENT_LENGTH;
    private final int HM_UPLOAD_PROGRESS = 1;
    /**
     * Bound to the main looper, so progress can update views. Its own fields persist across the
     * image and archive uploads, so file numbering and byte totals carry on from the images into
     * the archive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        private File uploadFile;
        private long fileNumber, bytesRead;

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == HM_UPLOAD_PROGRESS) {
                    File file = Objects.requireNonNull((File) msg.getData().getSerializable("file"));
                    // One file sends many progress messages, so a new file number is counted only
                    // when the reported path differs from the last one.
                    if (uploadFile == null || !uploadFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                        uploadFile = file;
                        fileNumber++;
                    }
                    // This is a percentage of files begun, not of bytes. For example, with
                    // FILES_COUNT 4 and the second file in progress, 2 / 0.04 gives 50.
                    int progress = (int) (fileNumber / (FILES_COUNT / 100.0));
                    // The bytes_read values of all messages are summed, across both uploads.
                    bytesRead += msg.getData().getLong("bytes_read");
                    String info = String.format(
                            getString(R.string.mod_moderation_sending_activity_progressbar_info),
                            progress, fileNumber, FILES_COUNT, Converter.numberFormat(bytesRead), Converter.numberFormat(TOTAL_CONTENT_LENGTH));
                    mProgressBar.setProgress(progress);
                    mProgressBarInfo.setText(Converter.fromHtml(info));
                }
            } catch (Exception e) {
                // A failure while reading the message or updating the views is logged, and that
                // message has no effect.
                Timber.e(e);
            }
        }
    };

    private final OkHttpClient okHttp = OkHttp.instance().builder().build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        content = findViewById(android.R.id.content);
        // The background goes on the window's content frame, which holds the inflated layout, so
        // it shows behind the whole screen.
        content.setBackgroundResource(R.drawable.bg_image);
        setContentView(R.layout.mod_moderation_sending_activity);

        // A missing mod_id gives -1, so IS_EDIT is false and the data goes to the add endpoint.
        // For example, mod_id 42 sends it to edit/42.
        MOD_ID = getIntent().getLongExtra("mod_id", -1);
        IS_EDIT = MOD_ID > 0;

        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        archive = (File) getIntent().getSerializableExtra("archive");
        // data and dev_log are required. If either extra is missing, this throws inside onCreate.
        data = Objects.requireNonNull(getIntent().getStringExtra("data"));
        devLog = Objects.requireNonNull(getIntent().getStringExtra("dev_log"));

        mProgressBar = findViewById(R.id.progressbar);
        mProgressBarInfo = findViewById(R.id.progressbar_info);
        mCompleteButton = findViewById(R.id.complete_button);

        mCompleteButton.setOnClickListener(this);
        // Stays hidden until the developer log post reports status ok.
        mCompleteButton.setVisibility(View.GONE);

        FILES_COUNT += images == null ? 0 : images.size();
        if (archive != null) {
            FILES_COUNT++;
            TOTAL_CONTENT_LENGTH += archive.length();
        }
        if (images != null) {
            // Add local image sizes to the total content length and build the image parts
            List<MultipartBody.Part> parts = new ArrayList<>();
            for (String image : images) {
                // Each entry is read as path:name. Only entries whose path starts with "/" are
                // treated as local files and uploaded. Those entries must contain the colon,
                // because info[1] becomes the multipart file name.
                String[] info = image.split(":");
                if (info[0].startsWith("/")) {
                    File file = new File(info[0]);
                    TOTAL_CONTENT_LENGTH += file.length();
                    parts.add(MultipartBody.Part.createFormData("images", info[1], OkHttpUploader.create(file)));
                }
            }

            // If no entry was a local file, the image step is skipped and the chain goes straight
            // to the archive or the data post.
            if (parts.size() > 0) {
                startUpload("upload/wotb/mod/images", parts, new OkHttpResponse.AbstractEvent() {
                    @Override
                    public void ok(@NonNull JSONArray response) throws Exception {
                        Timber.i("Successfully upload image modifications!");
                        if (archive != null) {
                            uploadArchive();
                        } else {
                            postData();
                        }
                    }
                });
            } else {
                if (archive != null) {
                    uploadArchive();
                } else {
                    postData();
                }
            }
        } else {
            if (archive != null) {
                uploadArchive();
            } else {
                postData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete_button: {
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    private void uploadArchive() {
        List<MultipartBody.Part> parts = new ArrayList<>();
        // The archive is sent as a single part named mod, with a gzip content type.
        parts.add(MultipartBody.Part.createFormData("mod", archive.getName(), OkHttpUploader.create(archive, "application/x-gzip")));

        startUpload("upload/wotb/mod", parts, new OkHttpResponse.AbstractEvent() {
            @Override
            public void ok(@NonNull JSONObject response) throws Exception {
                Timber.i("Successful upload of modification archive!");
                postData();
            }
        });
    }

    private void startUpload(String path, List<MultipartBody.Part> parts, OkHttpResponse.AbstractEvent OkHttpEvent) {
        // With null parts nothing is sent and no callback runs, so the chain stops at this step.
        if (parts == null) {
            Timber.w("parts == null");
            return;
        }

        HttpUrl.Builder uploadUrl = new HttpUrl.Builder().scheme("https").host("server.example")
                .addPathSegments("api/v3/" + path);

        // Each call creates a new uploader. Its listener only packs the file and byte count into a
        // bundle, and the handler applies them on the main thread.
        uploader = new OkHttpUploader(uploadUrl, new OkHttpUploader.Listener() {
            @Override
            public void uploadFile(int percentOfFileUpload, File file, long bytesRead, int percentOfAllUpload) {
                Timber.d("contentLength: %d, bytesRead: %d, progress: %d, ", file.length(), bytesRead, percentOfAllUpload);
                Bundle bundle = new Bundle();
                bundle.putSerializable("file", file);
                bundle.putLong("bytes_read", bytesRead);
                Common.sendMessage(handler, HM_UPLOAD_PROGRESS, bundle);
            }

            @Override
            public void done(File file) {
                Timber.d("Done file: %s", file.getAbsolutePath());
            }
        }, parts);
        uploader.start(OkHttpEvent);
    }

    private void postData() {
        try {
            HttpUrl.Builder uploadUrl = new HttpUrl.Builder().scheme("https").host("server.example").addPathSegments("api/v3/mods")
                    .addPathSegment(IS_EDIT ? "edit" : "add");
            if (IS_EDIT) {
                uploadUrl.addPathSegment(String.valueOf(MOD_ID));
            }
            Request request = new Request.Builder().addHeader("Session-Id", User.instance().getSessionId()).url(uploadUrl.build())
                    .post(RequestBody.create(StaticVars.APPLICATION_JSON, data)).build();
            okHttp.newCall(request).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {

                @Override
                public void ok(@NonNull JSONObject response) throws Exception {
                    // Any status other than ok, in this response or the developer log response,
                    // leaves the button hidden and ends the chain without a message.
                    switch (response.getString("status")) {
                        case "ok": {
                            Request request = new Request.Builder().addHeader("Session-Id", User.instance().getSessionId())
                                    .url(new HttpUrl.Builder().scheme("https").host("server.example")
                                            .addPathSegments("api/v3/mods/devLog").build())
                                    .post(RequestBody.create(StaticVars.APPLICATION_JSON,
                                            new JSONObject(devLog).put("itemId", IS_EDIT ? MOD_ID : response.getLong("id")).toString())).build();
                            okHttp.newCall(request).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
                                @Override
                                public void ok(@NonNull JSONObject response) throws Exception {
                                    switch (response.getString("status")) {
                                        case "ok": {
                                            // View changes are posted to the main thread from the
                                            // response callback.
                                            runOnUiThread(() -> {
                                                mProgressBar.setProgress(100);
                                                mCompleteButton.setVisibility(View.VISIBLE);
                                            });
                                            break;
                                        }
                                    }
                                }
                            }).responseLog());
                            break;
                        }
                    }
                }
            }).responseLog());
        } catch (Exception e) {
            // Only failures while building the first request are caught here. Exceptions thrown
            // inside the response callbacks go to OkHttpResponse.
            Timber.e(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the held uploader stops further progress messages from that upload.
        if (uploader != null) {
            uploader.cancel();
            uploader = null;
        }
        super.onDestroy();
    }
}
