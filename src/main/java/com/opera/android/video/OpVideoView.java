package com.opera.android.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that reports its playback to one PlaybackListener: start, pause, resume,
 * completion, errors, buffering and, while playing, the position every half second.
 */
public class OpVideoView extends VideoView {
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onPlaybackError();

        void onPlaybackPaused();

        void onPlaybackCompleted();

        void onPlaybackResumed();

        void onProgressChanged(int currentPosition);

        void onBufferingUpdate(int bufferPosition);
    }

    private PlaybackListener playbackListener;
    private boolean prepared;
    private boolean started;
    private boolean paused;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackListener != null && isPlaying()) {
                playbackListener.onProgressChanged(getCurrentPosition());
                playbackListener.onBufferingUpdate(getBufferPercentage());
            }
            if (isPlaying()) {
                postDelayed(this, 500);
            }
        }
    };

    public OpVideoView(Context context) {
        this(context, null);
    }

    public OpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (started && playbackListener != null) {
                    playbackListener.onPlaybackStarted();
                }
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                started = false;
                paused = false;
                if (playbackListener != null) {
                    playbackListener.onPlaybackCompleted();
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                started = false;
                if (playbackListener != null) {
                    playbackListener.onPlaybackError();
                }
                return true;
            }
        });
    }

    @Override
    public void setVideoPath(String path) {
        prepared = false;
        started = false;
        paused = false;
        super.setVideoPath(path);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playbackListener != null) {
            if (paused) {
                playbackListener.onPlaybackResumed();
            } else if (!started && prepared) {
                playbackListener.onPlaybackStarted();
            }
        }
        started = true;
        paused = false;
        removeCallbacks(progressTicker);
        post(progressTicker);
    }

    @Override
    public void pause() {
        super.pause();
        removeCallbacks(progressTicker);
        if (started && !paused) {
            paused = true;
            if (playbackListener != null) {
                playbackListener.onPlaybackPaused();
            }
        }
    }
}
