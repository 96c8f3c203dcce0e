/*
 * Sizes a VideoView to fit the screen, reports progress and buffering on a 400 ms loop while
 * playing, and tracks how long the video was watched. Watched time accrues between playStartTime
 * stamps. start() sets the stamp; pause() and a seek-bar drag add the elapsed interval and clear
 * it; setVideoURI resets both values. getTotalWatchedTime adds any running interval before
 * returning the total.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

public class VideoPlayerView extends VideoView {
	/**
	 * Defaults to 480 by 360 until setVideoDimensions runs. onMeasure reports these values and
	 * ignores the parent's measure specs.
	 */
	private int videoWidth = 480;
	private int videoHeight = 360;
	private BufferingListener bufferingListener;
	private TouchListener touchListener;
	private ProgressListener progressListener;
	private int duration = -1;
	private final Handler handler = new Handler();
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			reportProgress();
		}
	};
	long playStartTime;
	private long watchedTime;

	public VideoPlayerView(Context context, TouchListener touchListener, ProgressListener progressListener) {
		super(context);
		this.touchListener = touchListener;
		this.progressListener = progressListener;
	}

	/**
	 * Use this to set the video size (best fit onto the player view).
	 *
	 * @param mediaWidth Width of video
	 * @param mediaHeight Height of video
	 * @param orientation Screen orientation
	 */
	public void setVideoDimensions(int mediaWidth, int mediaHeight, int orientation) {
		if (mediaWidth != 0 && mediaHeight != 0) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape, scaledWidth is the shorter screen side and scaledHeight the longer
				// one, and the cross-multiplied comparison picks the limiting side. For example, a
				// 1080 by 1920 screen with 640 by 480 media compares 691200 with 921600, which
				// gives 1440 by 1080.
				int scaledWidth = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
				int scaledHeight = Math.max(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());

				int width = mediaWidth * scaledWidth;
				int height = mediaHeight * scaledHeight;
				if (width > height) {
					videoWidth = scaledHeight;
					videoHeight = height / mediaWidth;
				} else {
					videoWidth = width / mediaHeight;
					videoHeight = scaledWidth;
				}
			} else {
				// In portrait, the width is the shorter screen side and the aspect ratio is kept.
				// For example, 1080 wide with 1280 by 720 media gives 1080 * 720 / 1280 = 607.
				videoWidth = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
				videoHeight = videoWidth * mediaHeight / mediaWidth;
			}

			getHolder().setFixedSize(videoWidth, videoHeight);
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(videoWidth, videoHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reports each touch to the listener and returns false, so the event is not consumed here.
		touchListener.onTouch();
		return false;
	}

	void reportProgress() {
		if (isPlaying() && (this.progressListener != null || this.bufferingListener != null)) {
			if (this.progressListener != null) {
				// Reports percent of the duration captured in start(); for example, 30000 ms of
				// 120000 gives 25.
				this.progressListener.onProgress(getCurrentPosition() * 100 / duration);
			}
			if (this.bufferingListener != null) {
				this.bufferingListener.onBufferingUpdate(getBufferPercentage());
			}

			// The loop reschedules itself only while playing, so it ends on the first tick after
			// playback stops.
			handler.postDelayed(progressRunnable, 400);
		}
	}

	@Override
	public void pause() {
		super.pause();
		accumulateWatchedTime();
	}

	void accumulateWatchedTime() {
		// A zero stamp means no interval is running, so repeated pause or drag calls never add the
		// same time twice.
		if (playStartTime != 0) {
			watchedTime += SystemClock.elapsedRealtime() - playStartTime;
		}
		playStartTime = 0;
	}

	public interface ProgressListener {
		void onProgress(int progress);
	}

	public void setBufferingUpdateCallback(BufferingListener listener) {
		this.bufferingListener = listener;
	}

	/**
	 * Intercept seekbar interaction so time spent scrubbing is not counted as watched time.
	 */
	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		// get seekbar and intercept touch
		int progressBarId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
		((SeekBar)controller.findViewById(progressBarId)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This listener replaces the controller's own, so a drag seeks here.
				if (fromUser) {
					// For example, a duration of 200000 ms with progress 250 of max 1000 seeks to
					// 50000 ms. The long cast keeps the product from overflowing an int.
					seekTo((int) ((long) getDuration() * progress / seekBar.getMax()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				accumulateWatchedTime();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				playStartTime = SystemClock.elapsedRealtime();
			}
		});
	}

	@Override
	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		playStartTime = 0;
		watchedTime = 0;
	}

	@Override
	public void start() {
		// Does nothing if already playing, so a second progress loop never starts. The duration
		// and the watch stamp are set only when a progress listener exists.
		if (!isPlaying()) {
			super.start();

			if (progressListener != null) {
				duration = getDuration();
				reportProgress();
				playStartTime = SystemClock.elapsedRealtime();
			}
		}
	}

	public interface TouchListener {
		void onTouch();
	}

	public interface BufferingListener {
		void onBufferingUpdate(int percent);
	}

	public long getTotalWatchedTime() {
		accumulateWatchedTime();
		return watchedTime;
	}
}
