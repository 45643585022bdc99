/*
 * A grid row that describes one recorded video file. bind shows a thumbnail and the file's
 * modification time, reads width, height and duration from the MP4 metadata into the model, and
 * prints a summary line. It routes taps on the row and on its delete icon to the listener, passing
 * the row position and the model.
 */
package gcd.bint.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.DateFormat;
import gcd.bint.model.VideoRecordModel;
import gcd.bint.util.Common;
import gcd.bint.view.adapter.VideoRecordsAdapter;
import gcd.bint.widget.AppResizableImageView;
import gcd.bint.widget.AppTextView;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class VideoRecordRowView extends GridLayout
{
    public VideoRecordRowView(Context context)
    {
        this(context, null);
    }

    public VideoRecordRowView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VideoRecordRowView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(this.getContext()).inflate(R.layout.video_record_row, this, true);

        this.mImage = this.findViewById(R.id.image);
        this.mName = this.findViewById(R.id.name);
        this.mInfo = this.findViewById(R.id.info);
        this.mDelete = this.findViewById(R.id.delete);
    }

    private final AppCompatImageView mImage;
    private final AppTextView mName;
    private final AppTextView mInfo;
    private final AppResizableImageView mDelete;

    public void bind(final int position, final VideoRecordModel videoRecordModel, final VideoRecordsAdapter.Listener listener)
    {
        final File file = new File(videoRecordModel.getFilePath());

        // Glide loads the thumbnail asynchronously, so the image may appear after bind has
        // returned.
        Glide.with(this.getContext()).asBitmap().load(Uri.fromFile(file)).into(this.mImage);

        this.mName.setText(Common.date(file.lastModified(), DateFormat.DD_MM_YYYY_HH_MM_SS));

        try
        {
            // Tags are matched by name across every metadata directory, so if several directories
            // carry the same tag, the last one read wins. A read failure is only logged and leaves
            // the model's earlier values in place.
            for (Directory directory : Mp4MetadataReader.readMetadata(file).getDirectories())
            {
                for (Tag tag : directory.getTags())
                {
                    switch (tag.getTagName())
                    {
                        case "Width":
                            videoRecordModel.setVideoWidth(this.number(tag));
                            break;

                        case "Height":
                            videoRecordModel.setVideoHeight(this.number(tag));
                            break;

                        case "Duration":
                            videoRecordModel.setDuration(tag.getDescription());
                            break;
                    }
                }

                for (String error : directory.getErrors())
                {
                    continue;
                }
            }
        }
        catch (IOException | ImageProcessingException e)
        {
            Timber.e(e);
        }

        // The size is shown in thousands of bytes, truncated. For example, a 2,500,999-byte file
        // at 1920 by 1080 reads as 1920x1080, then the duration text, then 2500kb.
        this.mInfo.setText(String.format(StaticVars.LOCALE, "%dx%d - %s - %dkb", videoRecordModel.getVideoWidth(), videoRecordModel.getVideoHeight(), videoRecordModel.getDuration(), file.length() / 1000L));

        // Listeners are replaced on every bind, so a recycled row reports only its latest position
        // and model.
        this.mDelete.setOnClickListener(view -> listener.onDelete(position, videoRecordModel));

        this.setOnClickListener(view -> listener.onClick(position, videoRecordModel));
    }

    private int number(Tag tag)
    {
        try
        {
            // Every non-digit is stripped before parsing, so a description such as 1920 pixels
            // gives 1920. A description with no digits, or with too many to fit an int, throws
            // NumberFormatException and yields 0.
            return Integer.parseInt(tag.getDescription().replaceAll("[^\\d]", ""));
        }
        catch (NumberFormatException ep)
        {
            return 0;
        }
    }
}
