/*
 * Shows a mod's videos and images as full-screen pages in a ViewPager with numbered tabs. onCreate
 * reads the "videos" and "images" JSON arrays from the intent and builds one Item page per entry,
 * videos first, then jumps to the "position" extra. Item.bind resolves each entry to a URL and
 * picks a source. A path starting with "/" is decoded on a worker thread, a video gets a thumbnail
 * from the YouTube helper plus a play button that opens VideoPlayerActivity, and anything else is
 * loaded with ImageLoader. Every bitmap reaches its view through the main-looper handler.
 */
package gcd.bint.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.budiyev.android.imageloader.ImageLoader;
import com.google.android.material.tabs.TabLayout;
import com.otaliastudios.zoom.ZoomImageView;

import gcd.bint.R;
import gcd.bint.util.Common;
import gcd.bint.util.ImageProcessing;
import gcd.bint.util.YouTube;
import gcd.bint.view.adapter.ViewPagerAdapter;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModMediaActivity extends AppCompatActivity
{
    /**
     * Delivers bitmaps decoded or loaded off the UI thread to the image views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TabLayout       mTabLayout;
    private ViewPager       mViewPager;
    private ViewPagerAdapter mModMediaViewPagerAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.i("-----[ onCreate ]-----");
        
        Common.fullScreenNoTitle(this);
        
        setContentView(R.layout.mod_media_activity);
        mTabLayout = findViewById(R.id.tablayout);
        mViewPager = findViewById(R.id.viewpager);
        
        // Tab selection moves the pager, and the page-change listener moves the tabs back, keeping
        // both in step.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                mViewPager.setCurrentItem(tab.getPosition());
            }
    
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
    
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setupWithViewPager(mViewPager);
        
        mViewPager.setAdapter(mModMediaViewPagerAdapter = new ViewPagerAdapter());
        // The tab strip gets two-thirds of the action bar size, truncated; a value of 168 gives
        // 112.
        mTabLayout.getLayoutParams().height = (int) (Common.getAttrPixelSize(this, android.R.attr.actionBarSize) / 1.5);
        
        // In preview mode, entries starting with "/" are treated as local file paths rather than
        // server image names.
        boolean isPreview = getIntent().getBooleanExtra("is_preview", false);
        
        try {
            String videos = getIntent().getStringExtra("videos");
            String images = getIntent().getStringExtra("images");
            
            if(videos != null) {
                JSONArray jsonArray = new JSONArray(videos);
                for(int i = 0; i < jsonArray.length(); i++) {
                    Item item = new Item(this);
                    item.bind(jsonArray.getString(i), true, isPreview);
                    // Titles are 1-based positions across both arrays: with 2 videos and 3 images,
                    // the images are titled "3", "4" and "5".
                    mModMediaViewPagerAdapter.add(String.valueOf(mModMediaViewPagerAdapter.getCount() + 1), item);
                }
            }
            
            if(images != null) {
                JSONArray jsonArray = new JSONArray(images);
                for(int i = 0; i < jsonArray.length(); i++) {
                    Item item = new Item(this);
                    item.bind(jsonArray.getString(i), false, isPreview);
                    mModMediaViewPagerAdapter.add(String.valueOf(mModMediaViewPagerAdapter.getCount() + 1), item);
                }
            }
            mModMediaViewPagerAdapter.notifyDataSetChanged();
        }
        catch(JSONException e) {
            // Pages added before the parse failure stay in the adapter, but the notify call above
            // is skipped.
            Timber.e(e);
        }
        
        // The index covers the combined list, videos first; ViewPager clamps an index outside the
        // page range.
        mViewPager.setCurrentItem(getIntent().getIntExtra("position", 0), true);
        
        Common.changeTabLayoutTextViews(this, mTabLayout, R.string.font_roboto_condensed_bold);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        Timber.i("-----[ onDestroy ]-----");
    }
    
    /**
     * A non-static inner page view, so it can post bitmaps through the activity's handler. It
     * inflates mod_media_item into itself.
     */
    class Item extends RelativeLayout
    {
        final         ZoomImageView       mImage;
        final         AppCompatImageView  mYouTube;
    
        Item(Context context) { this(context, null); }
    
        Item(Context context, AttributeSet attrs) { this(context, attrs, 0); }
        
        Item(final Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        
            LayoutInflater.from(context).inflate(R.layout.mod_media_item, this, true);
        
            mImage = findViewById(R.id.image);
            mYouTube = findViewById(R.id.youtube);
        }
    
        void bind(String data, boolean isVideo, boolean isPreview) throws JSONException
        {
            // A JSON object entry supplies its own "url". A video, or a preview entry starting
            // with "/", is used as is. Any other entry is treated as a server image name appended
            // to the base address.
            String file = "https://modhub.example/images/mods/" + data, url;
            url = data.startsWith("{")
                    ? new JSONObject(data).getString("url")
                    : (isPreview && data.startsWith("/")) || isVideo
                    ? data
                    : file;
            // The listener is attached for every item, but only the video branch below makes the
            // play button visible.
            mYouTube.setOnClickListener(v -> {
    
                try {
                    // For a youtu.be link, the id is the text after the host prefix up to any query,
                    // for example ".../abc123?t=42" gives "abc123". Other links take it from the
                    // "v=" query parameter, up to the next parameter.
                    String id = url.startsWith("https://youtu.be") || url.startsWith("https://www.youtu.be")
                            || url.startsWith("http://youtu.be") || url.startsWith("http://www.youtu.be")
                            ? url.replace("https://youtu.be/", "").replace("https://www.youtu.be/", "").replace("http://youtu.be/", "").replace("http://www.youtu.be/", "").split("\\?")[0]
                            : Common.pattern(new URL(url).getQuery(), "v=([^&]*)");
                    getContext().startActivity(
                            new Intent(getContext(), VideoPlayerActivity.class)
                    .putExtra("video_id", id)
                    );
                }
                catch(MalformedURLException e) {
                    Timber.e(e);
                }
            });
            Timber.d("TTTTTTTT: %s", url);
            // A leading "/" means a local file. This check comes before the video check, so a
            // local path is shown as an image even when the entry is a video.
            if(url.startsWith("/")) {
                new Thread(() -> {
                    // Decoding runs on a new thread with a requested size of 1280 by 720, and the
                    // result is posted back to the UI thread.
                    Bitmap bitmap = ImageProcessing.decodeSampledBitmapFromFile(url, 1280, 720);
                    handler.post(() -> mImage.setImageBitmap(bitmap));
                }).start();
            }
            else if(isVideo) {
                mYouTube.setVisibility(View.VISIBLE);
                YouTube.Images youtube = YouTube.get(url);
                // Only the high-quality thumbnail is used; when it is null, the page stays without
                // an image.
                if(youtube.HQ != null) setImage(youtube.HQ);
            }
            else
                setImage(url);
        }
    
        void setImage(String url)
        {
            // Requests the remote image at 1280 by 720 and posts the loaded bitmap to the main
            // thread.
            ImageLoader.with(getContext())
                    .from(url)
                    .size(1280, 720)
                    .onLoaded(bitmap -> handler.post(() -> mImage.setImageBitmap(bitmap)))
                    .load();
        }
    }
}
