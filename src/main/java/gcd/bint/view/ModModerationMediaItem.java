/*
 * Displays one numbered media thumbnail, with a loading spinner and a remove button, for either a
 * local file or a remote image. For a path starting with a slash, it builds a multipart upload
 * part under a random file name and decodes the preview on a background thread. For any other
 * value, it loads the image with ImageLoader. Both branches post the bitmap to the main-thread
 * handler and then hide the spinner. The number is the item's one-based position in its parent
 * LinearLayout; it is set on attach and refreshed by update, so callers renumber the remaining
 * items after a removal.
 */
package gcd.bint.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.budiyev.android.imageloader.ImageLoader;

import gcd.bint.R;
import gcd.bint.util.Common;
import gcd.bint.util.ImageProcessing;
import gcd.bint.util.OkHttpUploader;
import gcd.bint.util.io.IO;
import gcd.bint.widget.AppTextView;

import java.io.File;

import okhttp3.MultipartBody;

public class ModModerationMediaItem extends FrameLayout {

    private MultipartBody.Part part;

    private String path;

    private String partName;

    private String videoUrl;

    /**
     * Bound to the main looper so that bitmaps arriving from other threads are applied to views on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final AppTextView mNumber;

    private final AppCompatImageView mImage;

    private final ProgressBar mProgressBar;

    private final AppCompatImageView mRemove;

    private Listener listener;

    public ModModerationMediaItem(Context Context) {
        this(Context, null);
    }

    public ModModerationMediaItem(Context Context, AttributeSet AttributeSet) {
        this(Context, AttributeSet, 0);
    }

    public ModModerationMediaItem(Context Context, AttributeSet AttributeSet, int DefStyle) {
        super(Context, AttributeSet, DefStyle);
        LayoutInflater.from(Context).inflate(R.layout.mod_moderation_media_item, this, true);

        mNumber = findViewById(R.id.number);
        mImage = findViewById(R.id.image);
        mProgressBar = findViewById(R.id.progressbar);
        mRemove = findViewById(R.id.remove);

        // bind must run before the remove button is tapped, since the listener comes from bind.
        mRemove.setOnClickListener(v -> listener.remove());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        number();
    }

    private void number() {
        // The parent must be a LinearLayout; for example, the third child gets the label 3.
        LinearLayout linearLayout = (LinearLayout) getParent();
        mNumber.setText(String.valueOf(linearLayout.indexOfChild(this) + 1));
    }

    public void bind(String Path, Listener Listener) {
        path = Path;
        listener = Listener;
        // Local file: prepare an upload part and decode the preview off the main thread
        if (path.startsWith("/")) {
            File file = new File(path);
            // partName is ten random characters plus the file's extension, so a .jpg file yields
            // ten random characters followed by .jpg, sent under the form field images.
            this.part = MultipartBody.Part.createFormData("images", partName = Common.randomString(10) + "." + IO.getFileExtension(file), OkHttpUploader.create(file));
            // Captures the current value, so a later bind cannot change which file this thread
            // decodes.
            String finalPath = path;
            new Thread(() -> {
                // Passes 1280 by 720 as the target size, the same size the remote branch requests.
                Bitmap bitmap = ImageProcessing.decodeSampledBitmapFromFile(finalPath, 1280, 720);
                handler.post(() -> {
                    mImage.setImageBitmap(bitmap);
                    mProgressBar.setVisibility(View.GONE);
                });
            }).start();
        } else {
            // Remote items keep their given name as partName, so getPartName returns either the
            // generated upload name or this name.
            partName = Path;
            // Values that already start with the YouTube image host URL are used as given; any
            // other value is appended to the mod images base URL.
            ImageLoader.with(getContext()).from(Path.startsWith("https://img.youtube") ? Path : "https://mods-host.example/images/mods/" + Path).size(1280, 720).onLoaded(bitmap -> handler.post(() -> {
                mImage.setImageBitmap(bitmap);
                mProgressBar.setVisibility(View.GONE);
            })).load();
        }
    }

    public void update() {
        number();
    }

    public String getPartName() {
        return partName;
    }

    public void setVideoUrl(String Url) {
        videoUrl = Url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPath() {
        return path;
    }

    public interface Listener {
        void remove();
    }
}
