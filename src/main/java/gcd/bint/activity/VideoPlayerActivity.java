/*
 * Plays a single YouTube video whose id comes from the "video_id" intent extra. The player view
 * fills the screen and loads the video from the start once the player reports ready. It follows
 * the activity lifecycle as an observer and is released in onDestroy.
 */
package gcd.bint.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import gcd.bint.R;
import gcd.bint.util.Common;

import java.util.Objects;

public class VideoPlayerActivity extends AppCompatActivity {

	private ContentFrameLayout content;
	private YouTubePlayerView mPlayerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read first, so a missing extra throws NullPointerException before any UI is set up.
		String videoId = Objects.requireNonNull(getIntent().getStringExtra("video_id"));
		Common.fullScreenNoTitle(this);
		content = findViewById(android.R.id.content);
		content.setBackgroundResource(R.drawable.bg_image);
		mPlayerView = new YouTubePlayerView(this);
		setContentView(mPlayerView);
		mPlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
			@Override
			public void onReady(@NonNull YouTubePlayer youTubePlayer) {
				// A start position of 0 seconds plays the video from the beginning.
				youTubePlayer.loadVideo(videoId, 0);
				youTubePlayer.play();
			}
		});
		getLifecycle().addObserver(mPlayerView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player after super.onDestroy and then drops the reference.
		mPlayerView.release();
		mPlayerView = null;
	}
}
