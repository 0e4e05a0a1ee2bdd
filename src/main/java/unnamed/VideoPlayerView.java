/*
 * Video player view that wraps a video view with a header, footer, seek bar, play button and
 * buffering indicator, and drives them from playback callbacks. Timed behaviour runs on a
 * main-looper Handler through four runnables: hiding controls after 3 s, loading a queued video 5
 * s after completion, polling progress every 500 ms, and failing after a 10 s buffering wait. Each
 * runnable has a flag recording whether it is posted, so its cancel method removes it only when
 * needed. Listeners are attached on window attach and host resume, and detached on window detach
 * and host pause.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.video.OpVideoView;
import com.tencent.mtt.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener, OpVideoView.PlaybackListener {

	private OpVideoView videoView;
	private ImageButton backButton;
	private TextView titleView;
	private SeekBar progressBar;
	private View progressIndicator;
	private TextView positionView;
	private TextView durationView;
	private ImageButton playButton;
	private LinearLayout headerLayout;
	private LinearLayout footerLayout;

	/**
	 * Main-looper handler, so every posted runnable touches views on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private StringBuilder formatBuilder = new StringBuilder();
	/**
	 * Writes into formatBuilder, which formatTime clears before each use.
	 */
	private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

	/**
	 * Last polled or saved playback position in ms; used to restore after a host pause and to
	 * judge seek direction.
	 */
	private int currentPosition;
	/**
	 * Highest position the poller has applied to the seek bar, or the target of the last seek.
	 */
	private int lastProgress;
	private PlayerListener listener;
	private String currentUrl;
	/**
	 * Only the latest call made during playback is kept; it is loaded when the completion timer
	 * fires.
	 */
	private String pendingUrl;
	private String pendingTitle;
	private boolean loadPending;
	private boolean progressPending;
	private boolean bufferPending;
	private boolean playing;
	private boolean retried;
	private boolean controlsVisible;
	private boolean hideControlsScheduled;

	public interface PlayerListener {
		void onCompletion();

		void onClose();
	}

	public VideoPlayerView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.drarino_video_player_view, this);

		videoView = (OpVideoView) findViewById(R.id.video_view);
		backButton = (ImageButton) findViewById(R.id.ib_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		progressBar = (SeekBar) findViewById(R.id.sb_video);
		progressIndicator = findViewById(R.id.progress_indicator);
		positionView = (TextView) findViewById(R.id.tv_current_position);
		durationView = (TextView) findViewById(R.id.tv_video_duration);
		playButton = (ImageButton) findViewById(R.id.ib_play);
		headerLayout = (LinearLayout) findViewById(R.id.ll_header);
		footerLayout = (LinearLayout) findViewById(R.id.ll_footer);
	}

	public void load(String title, String url) {
		// url must not be null. A request for the video already loaded is ignored.
		if (!url.equals(currentUrl)) {
			// While playing, the new video is queued and loaded after completion
			if (videoView.isPlaying()) {
				pendingTitle = title;
				pendingUrl = url;
			} else {
				loadVideo(url);
				setTitle(title);
			}
		}
	}

	private void loadVideo(String url) {
		videoView.setVideoPath(url);
		currentUrl = url;
		// A new video gets its own single retry in onPlaybackError.
		retried = false;
		// A pending queued-load timer is dropped so it cannot replace the video just loaded.
		cancelLoadTimeout();
		// The 10 s buffering timeout starts here and is cancelled by onPrepared.
		scheduleBufferTimeout();
		showProgressIndicator();
		showControls();
	}

	private void setTitle(String title) {
		// Null or empty titles fall back to the default video string.
		if (TextUtils.isEmpty(title)) {
			titleView.setText(R.string.video);
		} else {
			titleView.setText(title);
		}
	}

	private void cancelHideControls() {
		if (hideControlsScheduled) {
			handler.removeCallbacks(hideControlsRunnable);
			hideControlsScheduled = false;
		}
	}

	private void scheduleHideControls() {
		cancelHideControls();
		handler.postDelayed(hideControlsRunnable, 3000);
		hideControlsScheduled = true;
	}

	private void showControls() {
		showView(headerLayout);
		showView(footerLayout);
		// Restarts the 3 s hide timer, so each showControls call keeps the controls up for another
		// 3 s.
		scheduleHideControls();
		controlsVisible = true;
	}

	private void hideControls() {
		hideView(headerLayout);
		hideView(footerLayout);
		cancelHideControls();
		controlsVisible = false;
	}

	private void showView(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideView(View view) {
		if (view.getVisibility() != View.GONE) {
			view.setVisibility(View.GONE);
		}
	}

	private void showProgressIndicator() {
		hideView(playButton);
		showView(progressIndicator);
	}

	private void showPlayButton() {
		setPlayButtonVisible(true);
	}

	private void setPlayButtonVisible(boolean visible) {
		// The play button and the buffering indicator are never shown together; both helpers hide
		// one of them.
		hideView(progressIndicator);
		if (visible) {
			showView(playButton);
		} else {
			hideView(playButton);
		}
	}

	private void showVideoView() {
		showView(videoView);
	}

	private void hideVideoView() {
		// INVISIBLE rather than GONE, so the video view keeps its layout size while hidden.
		if (videoView.getVisibility() == View.VISIBLE) {
			videoView.setVisibility(View.INVISIBLE);
		}
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Example: 3,725,000 ms gives 3725 s, so 1 h, 2 min and 5 s, formatted as "1:02:05". 65,000 ms
	 * gives "01:05".
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends to formatBuilder, so clearing it stops earlier text from being
		// returned again.
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Plays the queued URL only if it is http or https. When nothing valid was queued
			// after completion, the player closes instead.
			if (URLUtil.isNetworkUrl(pendingUrl)) {
				loadVideo(pendingUrl);
				setTitle(pendingTitle);
				pendingUrl = null;
			} else {
				videoView.close();
			}
			loadPending = false;
		}
	};

	private void cancelLoadTimeout() {
		if (loadPending) {
			handler.removeCallbacks(loadRunnable);
			loadPending = false;
		}
	}

	private void scheduleLoadTimeout() {
		cancelLoadTimeout();
		handler.postDelayed(loadRunnable, 5000);
		loadPending = true;
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			currentPosition = videoView.getCurrentPosition();
			// The bar only moves forward. For example, with lastProgress 4000 and position 4500
			// the bar goes to 4500; if the next tick still reads 4500, the buffering indicator is
			// shown.
			if (currentPosition != lastProgress && videoView.isPlaying()) {
				if (lastProgress < currentPosition) {
					progressBar.setProgress(currentPosition);
				}
				lastProgress = currentPosition;
				setPlayButtonVisible(controlsVisible);
			} else {
				// Position did not advance: treat as buffering
				showProgressIndicator();
			}
			// Reposts itself every 500 ms until cancelProgressUpdates removes it.
			handler.postDelayed(this, 500);
		}
	};

	private void cancelProgressUpdates() {
		if (progressPending) {
			handler.removeCallbacks(progressRunnable);
			progressPending = false;
		}
	}

	private void startProgressUpdates() {
		cancelProgressUpdates();
		handler.post(progressRunnable);
		progressPending = true;
	}

	private Runnable bufferErrorRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs only if onPrepared has not cancelled it within 10 s of a load or retry.
			OpThemedToast.makeText(getContext(), R.string.video_buffer_error, Toast.LENGTH_LONG).show();
			videoView.close();
			bufferPending = false;
		}
	};

	private void cancelBufferTimeout() {
		if (bufferPending) {
			handler.removeCallbacks(bufferErrorRunnable);
			bufferPending = false;
		}
	}

	private void scheduleBufferTimeout() {
		cancelBufferTimeout();
		handler.postDelayed(bufferErrorRunnable, 10000);
		bufferPending = true;
	}

	private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// Also hides the play button, which hideControls leaves alone.
			hideView(playButton);
			hideControls();
			hideControlsScheduled = false;
		}
	};

	private void resetProgress() {
		progressBar.setProgress(0);
		positionView.setText(getContext().getString(R.string.video_player_time_zero));
	}

	@Override
	public void onPlaybackStarted() {
		playButton.setImageResource(R.drawable.video_pause);
		showPlayButton();
		showControls();
		startProgressUpdates();
		playing = true;
		videoView.requestFocus();
	}

	@Override
	public void onPlaybackPaused() {
		playButton.setImageResource(R.drawable.video_play);
		showPlayButton();
		showControls();
		cancelProgressUpdates();
		playing = false;
	}

	@Override
	public void onPlaybackStopped() {
		// Every timer is cancelled so none fires after the player has closed.
		cancelBufferTimeout();
		cancelLoadTimeout();
		cancelProgressUpdates();
		cancelHideControls();
		hideView(progressIndicator);
		hideView(playButton);
		hideControls();
		resetProgress();
		playing = false;
		// Clearing the URL lets the same video be loaded again later.
		currentUrl = null;
		if (listener != null) {
			listener.onClose();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_back:
				videoView.close();
				break;

			case R.id.ib_play:
				togglePlayback();
				break;

			case R.id.ll_header:
			case R.id.ll_footer:
				showControls();
				break;

			default:
				break;

		}
	}

	private void togglePlayback() {
		if (playing) {
			videoView.pause();
		} else {
			videoView.start();
		}
	}

	@Override
	public void onPrepared(int duration) {
		resetProgress();
		// The seek bar range is the duration in ms, so progress values are playback positions.
		progressBar.setMax(duration);
		durationView.setText(formatTime(duration));
		currentPosition = 0;
		cancelBufferTimeout();
	}

	@Override
	public void onBufferingUpdate(int percent) {
		// Example: with max 200,000 and 40 percent, the secondary progress is 80,000.
		progressBar.setSecondaryProgress(progressBar.getMax() * percent / 100);
	}

	@Override
	public void onPlaybackCompleted() {
		if (listener != null) {
			// The listener is told before state is reset, and the 5 s timer then plays a queued
			// video or closes.
			listener.onCompletion();
		}
		playing = false;
		currentUrl = null;
		cancelProgressUpdates();
		progressBar.setProgress(progressBar.getMax());
		currentPosition = 0;
		hideView(progressIndicator);
		hideView(playButton);
		showControls();
		scheduleLoadTimeout();
	}

	@Override
	public void onPlaybackError() {
		// A network stream is retried once before giving up
		if (!retried && URLUtil.isNetworkUrl(currentUrl)) {
			videoView.suspend();
			videoView.setVideoPath(currentUrl);
			videoView.requestFocus();
			retried = true;
			scheduleBufferTimeout();
		} else {
			OpThemedToast.makeText(getContext(), R.string.video_play_error, Toast.LENGTH_LONG).show();
			videoView.close();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for both user drags and programmatic updates, so the position label follows the
		// poller too.
		positionView.setText(formatTime(progress));
	}

	public void onHostPause() {
		// The position is saved before pausing so onHostResume can seek back to it.
		currentPosition = videoView.getCurrentPosition();
		if (playing) {
			videoView.pause();
		}
		videoView.onHostPause();
		// No callbacks or input reach this view until onHostResume attaches the listeners again.
		detachListeners();
		hideVideoView();
	}

	public void onHostResume() {
		showVideoView();
		if (currentPosition > 0 && videoView.canSeekForward()) {
			videoView.seekTo(currentPosition);
		}
		attachListeners();
		videoView.onHostResume();
		// Playback starts on resume even if it was paused before the host paused.
		videoView.start();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (playing) {
			videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// Seeks only in a direction the video allows; otherwise playback resumes from the last
		// polled position.
		if (progress > currentPosition && videoView.canSeekForward() ||
				progress < currentPosition && videoView.canSeekBackward()) {
			videoView.seekTo(progress);
			lastProgress = progress;
		} else {
			lastProgress = currentPosition;
		}
		videoView.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back-key event closes the player and is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			videoView.close();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each finger lift toggles the controls, and the method returns true to consume every
		// touch.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (controlsVisible) {
				hideView(playButton);
				hideControls();
			} else {
				showPlayButton();
				showControls();
			}
		}
		return true;
	}

	private void attachListeners() {
		videoView.setOnTouchListener(this);
		videoView.setPlaybackListener(this);
		progressBar.setOnSeekBarChangeListener(this);
		backButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		headerLayout.setOnClickListener(this);
		footerLayout.setOnClickListener(this);
	}

	private void detachListeners() {
		videoView.setOnTouchListener(null);
		videoView.setPlaybackListener(null);
		progressBar.setOnSeekBarChangeListener(null);
		backButton.setOnClickListener(null);
		playButton.setOnClickListener(null);
		headerLayout.setOnClickListener(null);
		footerLayout.setOnClickListener(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachListeners();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detachListeners();
	}
}
