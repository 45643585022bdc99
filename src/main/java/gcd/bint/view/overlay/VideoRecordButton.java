/*
 * Shows a floating overlay button that starts and stops screen video recording through the Screen
 * singleton and displays elapsed time while recording. A click stops the recording, cancels the
 * StopWatch and hides the time, or starts a recording whose resume and stop events are forwarded
 * to the VideoRecordService callbacks, then starts a StopWatch. Each tick is sent as a Bundle to a
 * main-looper Handler, which formats the hh:mm:ss text. The view must be built with the
 * VideoRecordService itself as its Context. One WindowManager.LayoutParams object holds the
 * overlay position, restored and saved under the key "position_video_record_button".
 */
package gcd.bint.view.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.service.IVideoRecordServiceCallback;
import gcd.bint.service.VideoRecordService;
import gcd.bint.util.Common;
import gcd.bint.util.OverlayTools;
import gcd.bint.util.Screen;
import gcd.bint.util.StopWatch;
import gcd.bint.view.Overlay;
import gcd.bint.widget.AppResizableImageView;
import gcd.bint.widget.AppTextView;

import timber.log.Timber;

@SuppressLint("ViewConstructor") public class VideoRecordButton extends RelativeLayout {
	/**
	 * The Context cast to the service; used to reach the service callbacks when a recording
	 * resumes or stops.
	 */
	private final VideoRecordService service;

	private WindowManager.LayoutParams params;

	private Overlay.ButtonTouch mButtonTouch;
	private StopWatch stopWatch;

	private final AppResizableImageView mImage;
	private final AppTextView mStopWatch;

	/**
	 * Message codes for the handler below: show or hide the time label, or write a new time into
	 * it.
	 */
	private final int HM_STOP_WATCH_VISIBILITY = 1;
	private final int HM_STOP_WATCH = 2;
	/**
	 * Bound to the main looper, so the time label is only touched on the main thread, whatever
	 * thread sends the messages.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(@NonNull Message m) {
			switch (m.what) {
			case HM_STOP_WATCH_VISIBILITY: {
				mStopWatch.setVisibility(m.getData().getInt("visibility"));
				break;
			}

			case HM_STOP_WATCH: {
				// The first tick after a stop makes the label visible again, because stopping sets
				// it to GONE.
				if (!mStopWatch.isShown())
					mStopWatch.setVisibility(View.VISIBLE);

				// Zero-padded to two digits each; for example hours 1, minutes 5, seconds 7 shows
				// "01:05:07".
				mStopWatch.setText(String.format(StaticVars.LOCALE, "%02d:%02d:%02d", m.getData().getLong("hours"), m.getData().getLong("minutes"), m.getData().getLong("seconds")));
				break;
			}

			default:
				super.handleMessage(m);
			}
		}
	};

	public VideoRecordButton(@NonNull Context context) { this(context, null); }

	public VideoRecordButton(@NonNull Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }

	public VideoRecordButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Throws ClassCastException for any Context that is not a VideoRecordService.
		service = (VideoRecordService) getContext();
		LayoutInflater.from(getContext()).inflate(R.layout.overlay_video_record_button, this, true);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		mImage = findViewById(R.id.image);
		mStopWatch = findViewById(R.id.stopwatch);

		int size = getResources().getDimensionPixelSize(R.dimen.overlay_video_record_button_width_and_height);
		params = OverlayTools.initDefaultWMLP(size, size);
		OverlayTools.restorePosition(params, "position_video_record_button");

		// Matches the icon to a recording that may already be running when the button is built.
		changeIcon(Screen.getInstance().isRecording());

		// Fill in the click listeners
		mButtonTouch = new Overlay.ButtonTouch(this, params, "position_video_record_button",
				new Overlay.ButtonTouch.AbstractListener() {
			@Override public void onClick() {
				if (Screen.getInstance().isRecording()) {
					Screen.getInstance().stopVideoRecord();

					// Null when no recording was started from this button, for example one already
					// running when the button was built.
					if (stopWatch != null)
						stopWatch.cancel();

					// Hide the stop watch
					Bundle b = new Bundle();
					b.putInt("visibility", View.GONE);
					Common.sendMessage(handler, HM_STOP_WATCH_VISIBILITY, b);
				} else {
					Screen.getInstance().recordVideo(new Screen.VideoRecordCallback() {
						@Override public void onResumed() {
							final String TAG = "Video Record";
							Timber.i("VirtualDisplay(%s)::onResumed", TAG);
							// Passes the recording file path to every registered service callback
							// once the virtual display resumes.
							service.callback(callback -> callback.start(getRecordFilePath()));
						}

						@Override public void onStopped() {
							final String TAG = "Video Record";
							Timber.i("VirtualDisplay(%s)::onStopped", TAG);
							service.callback(IVideoRecordServiceCallback::stop);
						}
					});

					// Created only after recordVideo has been called, so the first tick cannot
					// come before the request to record.
					stopWatch = new StopWatch(1000) {
						@Override public void onFinish() { }

						@Override public void onTick(long millis, long seconds, long minutes, long hours) {
							Bundle b = new Bundle();
							b.putLong("hours", hours);
							b.putLong("minutes", minutes);
							b.putLong("seconds", seconds);
							Common.sendMessage(handler, HM_STOP_WATCH, b);
						}
					};
				}

				// The icon follows what Screen reports after the call, not which branch ran.
				changeIcon(Screen.getInstance().isRecording());
			}

			@Override public void onSwipeBottom() { }

			@Override public void onSwipeTop() { }
		});
	}

	private void changeIcon(boolean isRecording) {
		mImage.setBackgroundResource(isRecording ? R.drawable.ic_voice_record_stop : R.drawable.ic_voice_record_start);
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// (0, 0) counts as no saved position, so a button really saved at the origin is moved as
		// well; with a width of 60 px, y goes from 0 to -120.
		if (params.x == 0 && params.y == 0) {
			// No saved position: move the button up from the default one
			params.y -= params.width * 2;

			// Apply the new position in a posted message
			handler.post(this::updateViewLayout);
		}
	}

	/**
	 * These wrappers all pass the same params object that ButtonTouch and onAttachedToWindow hold,
	 * so their changes take effect on the next updateViewLayout.
	 */
	public void attachToWindow() { OverlayTools.attachToWindow(getContext(), this, params); }

	public void detachFromWindow() { OverlayTools.detachFromWindow(this); }

	public void updateViewLayout() { OverlayTools.updateViewLayout(this, params); }

	public void secureFlag(boolean value) { OverlayTools.secureFlag(this, params, value); }

	public boolean isSecureFlagEnable() { return OverlayTools.isSecureFlagEnable(params); }

	/**
	 * Only changes visibility; the view stays attached to the window.
	 */
	public void show() { setVisibility(View.VISIBLE); }

	public void hide() { setVisibility(View.GONE); }
}
