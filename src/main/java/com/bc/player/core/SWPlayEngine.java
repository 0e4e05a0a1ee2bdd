/*
 * Connects a NativePlayer session to an Android PlayFragment. It starts and stops the native
 * stream, feeds received audio and video to AudioPlayer and VideoPlayer, maps fragment touches
 * onto remote video coordinates, and relays native callbacks to the PlayCallback listeners. Every
 * listener call is wrapped in a small Runnable and posted to a main-looper Handler, which stopPlay
 * clears. The playing flag gates start, key, touch and property calls, while enablePlay also
 * suppresses audio, touch and orientation work without stopping the session. Retryable errors
 * trigger up to five reconnects that rebuild the native player.
 */
package com.bc.player.core;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public final class SWPlayEngine
        implements IPlayEngine, NativePlayer.NativePlayerListener, PlayFragment$FirstFrameListener, InputListener {
    static final CoreLogger LOG = CoreLogger.getLogger("SWPlayEngine");
    /**
     * Upper bound on reconnectCount; onPlayError stops retrying once this many attempts have been
     * made since the count was last reset.
     */
    private static final int MAX_RECONNECT_COUNT = 5;
    /**
     * Capacity of the reused touch arrays; pointers beyond the tenth are dropped in onTouchEvent.
     */
    private static final int MAX_SUPPORT_POINTERS = 10;
    private static final int PLAY_ENGINE_VERSION_CODE = 12;
    private static final String PLAY_ENGINE_VERSION_NAME = "1.0.24";
    /**
     * Posts every listener callback and every reconnect to the main thread; stopPlay discards
     * whatever is still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced with a fresh instance on every reconnect; the old one is stopped and left for
     * finalization to release its native side.
     */
    private NativePlayer nativePlayer;
    PlayCallback.PlayListener playListener;
    PlayCallback.PlayPropertyChangedListener playPropertyChangedListener;
    PlayCallback.PlayRealTimeListener playRealTimeListener;
    /**
     * Reconnect attempts so far; reset to 0 whenever onFirstFrameDrew fires after the initial
     * first frame.
     */
    int reconnectCount;
    /**
     * Last orientation from onScreenOrientationChanged, reapplied by setEnablePlay and read by the
     * play-ready runnable.
     */
    boolean portrait = true;
    /**
     * primaryUrl, secondaryId and playProperty are saved by startWithUrl so reconnect can restart
     * the same session.
     */
    private String primaryUrl;
    private String secondaryId;
    private PlayFragment playFragment;
    private SWPlayProperty playProperty;
    private boolean playing;
    /**
     * Makes onPlayReady post only for the first video packet that arrives after a video player
     * exists; nothing in this class resets it.
     */
    private boolean firstVideoReceived = false;
    /**
     * Separates the very first drawn frame from later ones, which are treated as reconnect
     * successes; nothing in this class resets it.
     */
    private boolean firstFrameDrawn;
    private boolean enablePlay = true;
    private AudioPlayer audioPlayer = null;
    private VideoPlayer videoPlayer = null;
    /**
     * Remote video dimensions used to scale touch coordinates, 720x1280 until onUpdateVideoSize
     * reports the real size.
     */
    private final Point videoSize = new Point(720, 1280);
    /**
     * Reused across events rather than allocated per event, and passed whole to the native side
     * along with a separate pointer count.
     */
    private final int[] touchXs = new int[MAX_SUPPORT_POINTERS];
    private final int[] touchYs = new int[MAX_SUPPORT_POINTERS];
    private final float[] touchPressures = new float[MAX_SUPPORT_POINTERS];
    /**
     * Capture type from the native side, -1 until reported; the value 1 changes the landscape
     * touch mapping, and the value is passed to updateOrientation.
     */
    private int capType = -1;

    public SWPlayEngine() {
        this(new PlayFragment());
    }

    /**
     * Wires both directions before any session starts: the native player reports to this engine,
     * and the fragment reports first frames and input to it. A null fragment is rejected with
     * IllegalStateException.
     */
    public SWPlayEngine(PlayFragment playFragment) {
        if (playFragment == null) {
            throw new IllegalStateException("new SWPlayEngine error, PlayFragment is null");
        }
        nativePlayer = new NativePlayer();
        nativePlayer.setListener(this);
        this.playFragment = playFragment;
        this.playFragment.setFirstFrameListener(this);
        this.playFragment.setInputListener(this);
        playing = false;
        firstFrameDrawn = false;
        reconnectCount = 0;
    }

    /**
     * Version of the loaded native library, -1 if it cannot be read; versionCode returns this Java
     * layer's own constant instead.
     */
    public static int soVersionCode() {
        return NativePlayer.versionCode();
    }

    public static String soVersionName() {
        return NativePlayer.versionName();
    }

    public static int versionCode() {
        return PLAY_ENGINE_VERSION_CODE;
    }

    public static String versionName() {
        return PLAY_ENGINE_VERSION_NAME;
    }

    /**
     * Only the error source decides: errorFrom 0 or 2 is retried, and errorCode plays no part.
     */
    private boolean isRetryableError(int errorFrom, int errorCode) {
        if (errorFrom == 0 || errorFrom == 2) {
            return true;
        }
        return false;
    }

    /**
     * Drops the event while playback is disabled or no session is running; otherwise the result is
     * true only if the native side accepted it.
     */
    private boolean sendTouchEvent(int action, int pointerCount,
                                   int[] pointerXs, int[] pointerYs, float[] pointerPressure) {
        if (!enablePlay) {
            return false;
        }
        return playing && nativePlayer.sendTouchEvent(action, pointerCount, pointerXs, pointerYs, pointerPressure);
    }

    /**
     * Starts a native session only once: a call while already playing returns false and changes
     * nothing. A null url, id or property also yields false. The arguments are stored before
     * starting so reconnect can reuse them, and playing becomes true only on native success. An
     * empty or null intent selects the plain native start; otherwise the intent string is passed
     * through.
     */
    private boolean startWithUrl(String secondaryId, String playUrl, String intent, SWPlayProperty playProperty) {
        boolean result = false;
        if (playing) {
            return result;
        }
        if (playUrl != null && secondaryId != null && playProperty != null) {
            this.secondaryId = secondaryId;
            primaryUrl = playUrl;
            this.playProperty = playProperty;
            if (TextUtils.isEmpty(intent)) {
                result = nativePlayer.start(playUrl, secondaryId, playProperty);
            } else {
                result = nativePlayer.start(playUrl, secondaryId, intent, playProperty);
            }
            if (result) {
                playing = true;
            }
        }
        return result;
    }

    @Override
    public Fragment getFragment() {
        return playFragment;
    }

    @Override
    public boolean isEnablePlay() {
        return enablePlay;
    }

    @Override
    public boolean isGrayMode() {
        if (playFragment != null) {
            return playFragment.isGrayMode();
        }
        return false;
    }

    @Override
    public void onAudioDataReceived(byte[] data) {
        if (!enablePlay) {
            return;
        }
        try {
            // The first packet while no audio player exists builds and starts one. If that packet
            // begins with the bytes 18, 16 it is written; otherwise only those two bytes are
            // written and the packet is dropped. A packet shorter than two bytes throws here, and
            // the catch prints it. Because audioPlayer is already assigned by then, the next
            // packet takes the write branch.
            if (audioPlayer == null) {
                audioPlayer = new AudioPlayer();
                audioPlayer.init();
                audioPlayer.start();
                if (data[0] == 18 && data[1] == 16) {
                    audioPlayer.write(data);
                } else {
                    audioPlayer.write(new byte[]{18, 16});
                }
            } else if (playFragment.isResumed()) {
                audioPlayer.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCapTypeChanged(int type) {
        LOG.info("onCapTypeChanged: " + type);
        capType = type;
    }

    @Override
    public void onFirstFrameDrew() {
        // The first call reports onFirstFrameDrew. Every later call is read as the frame that ends
        // a reconnect, clearing reconnectCount so the next failure starts with a fresh budget of
        // five retries.
        if (!firstFrameDrawn) {
            LOG.info("play onFirstFrameDrew");
            firstFrameDrawn = true;
            if (playListener != null) {
                handler.post(new SWPlayEngine$1(this));
            }
        } else {
            LOG.info("play reconnect success, retry count = " + reconnectCount);
            reconnectCount = 0;
            if (playListener != null) {
                handler.post(new SWPlayEngine$4(this));
            }
        }
    }

    /**
     * Key input from the fragment is ignored; remote keys go only through the send*KeyEvent
     * methods.
     */
    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
    }

    @Override
    public void onPlayError(int status, int errorFrom, int errorCode, String errorMessage) {
        LOG.info("onPlayError, status=" + status +
                ", errorFrom=" + errorFrom + ", errorCode=" + errorCode +
                ", errorMessage=" + errorMessage +
                ", Thread=" + Thread.currentThread());
        // Example with retryable errors: the first failure sets reconnectCount to 1 and reconnects
        // at once, and failures two to five each reconnect after 3000 ms. A sixth failure finds
        // the count at 5 and is forwarded to onPlayError instead. Errors from other sources are
        // forwarded immediately.
        if (isRetryableError(errorFrom, errorCode) && reconnectCount < MAX_RECONNECT_COUNT) {
            ++reconnectCount;
            if (reconnectCount == 1) {
                handler.post(new SWPlayEngine$5(this));
            } else {
                handler.postDelayed(new SWPlayEngine$6(this), 3000);
            }
            // This notice is posted after the reconnect runnable. On the first attempt the
            // listener therefore runs after reconnect has already restarted the native player,
            // while on delayed attempts it runs before.
            if (playListener != null) {
                handler.post(new SWPlayEngine$7(this, status, errorFrom, errorCode, errorMessage));
            }
        } else if (playListener != null) {
            handler.post(new SWPlayEngine$8(this, status, errorFrom, errorCode, errorMessage));
        }
    }

    @Override
    public void onPlayPropertyChanged(String property, int intValue, int secondValue) {
        LOG.info("onPlayPropertyChanged:" + property + " " + intValue + " " + secondValue);
        if (playPropertyChangedListener != null) {
            handler.post(new SWPlayEngine$9(this, property, intValue, secondValue));
        }
    }

    @Override
    public void onScreenOrientationChanged(boolean portrait) {
        LOG.info("onScreenOrientationChanged: portrait " + portrait);
        this.portrait = portrait;
        // The orientation is always stored, but the fragment is only updated while playback is
        // enabled; setEnablePlay reapplies the stored value when called during a session.
        if (enablePlay) {
            playFragment.updateOrientation(portrait, capType);
        }
    }

    @Override
    public void onTouchEvent(int w, int h, MotionEvent event) {
        if (!enablePlay) {
            return;
        }
        // A zero view size would divide by zero in the mapping below, and a null event has nothing
        // to map.
        if (w == 0 || h == 0 || event == null) {
            return;
        }
        int videoW = videoSize.x;
        int videoH = videoSize.y;
        // The low byte holds the action; masking drops the pointer index bits that pointer down
        // and pointer up events carry.
        int actionMasked = event.getAction() & 0xFF;
        // Pointers beyond the array capacity are ignored so the fixed arrays are never overrun.
        int pointerCount = Math.min(event.getPointerCount(), touchXs.length);
        // Map view coordinates onto the remote video; a landscape view is rotated relative to it
        for (int i = 0; i < pointerCount; ++i) {
            float x = event.getX(i);
            float y = event.getY(i);
            float xChange = x / w;
            float yChange = y / h;
            // Portrait example: a 1080x1920 view touched at (540, 960) gives fractions 0.5 and
            // 0.5, which map to (360, 640) on a 720x1280 video. Landscape example: a 1920x1080
            // view at (480, 270) gives 0.25 and 0.25, which map to (540, 320), or to (960, 180)
            // when capType is 1, which swaps the video width and height. A square view takes the
            // landscape branch.
            if (w < h) {
                touchXs[i] = (int) (videoW * xChange);
                touchYs[i] = (int) (videoH * yChange);
            } else {
                touchXs[i] = (int) (videoW * (1 - yChange));
                touchYs[i] = (int) (videoH * xChange);
                if (capType == 1) {
                    touchXs[i] = (int) (videoH * (1 - yChange));
                    touchYs[i] = (int) (videoW * xChange);
                }
            }
            touchPressures[i] = event.getPressure(i);
        }
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
            // A secondary pointer going down is sent as a plain down carrying the full current
            // pointer set.
            case MotionEvent.ACTION_POINTER_DOWN:
                sendTouchEvent(MotionEvent.ACTION_DOWN, pointerCount, touchXs, touchYs, touchPressures);
                break;
            case MotionEvent.ACTION_MOVE:
                sendTouchEvent(MotionEvent.ACTION_MOVE, pointerCount, touchXs, touchYs, touchPressures);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On the last pointer up or a cancel, the used slots are set to -1 and an up with
                // a count of 0 is sent.
                Arrays.fill(touchXs, 0, pointerCount, -1);
                Arrays.fill(touchYs, 0, pointerCount, -1);
                Arrays.fill(touchPressures, 0, pointerCount, -1f);
                sendTouchEvent(MotionEvent.ACTION_UP, 0, touchXs, touchYs, touchPressures);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // For a secondary pointer up, only the lifted pointer's slot is set to -1 while
                // the others keep their coordinates, and the full count is still sent. An index
                // outside the mapped pointers leaves the arrays unchanged.
                int actionIndex = event.getActionIndex();
                if (actionIndex >= 0 && actionIndex < pointerCount) {
                    touchXs[actionIndex] = -1;
                    touchYs[actionIndex] = -1;
                    touchPressures[actionIndex] = -1f;
                }
                sendTouchEvent(MotionEvent.ACTION_UP, pointerCount, touchXs, touchYs, touchPressures);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateAVDetail(int vfps, int vebps, int afps, int aebps) {
        // Statistics are dropped when no real-time listener is registered at the time of the
        // callback.
        if (playRealTimeListener != null) {
            handler.post(new SWPlayEngine$10(this, vfps, vebps, afps, aebps));
        }
    }

    @Override
    public void onUpdateNetworkDelay(int networkDelayMs) {
        if (playRealTimeListener != null) {
            handler.post(new SWPlayEngine$2(this, networkDelayMs));
        }
    }

    @Override
    public void onUpdateVideoSize(int width, int height) {
        LOG.info("onUpdateVideoSize:" + width + "," + height);
        // The new size rescales later touch mapping and, if the video player exists, its output; a
        // size reported before initVideoPlayer is kept only in videoSize.
        videoSize.set(width, height);
        if (videoPlayer != null) {
            videoPlayer.setVideoSize(width, height);
        }
    }

    @Override
    public void onVideoDataReceived(byte[] data, int repeat) {
        // Video packets are dropped until initVideoPlayer has created a player. The first packet
        // after that posts onPlayReady. Frames render only once the player reports it is ready,
        // and enablePlay is passed into the render call rather than blocking it.
        if (videoPlayer != null) {
            if (!firstVideoReceived) {
                if (playListener != null) {
                    handler.post(new SWPlayEngine$3(this));
                }
                firstVideoReceived = true;
            }
            if (videoPlayer.isReadyToRender()) {
                videoPlayer.renderFrame(data, repeat, enablePlay);
            }
        }
    }

    /**
     * Builds the video player on the fragment's current surface. If getSurface or the constructor
     * throws, videoPlayer stays null and video packets keep being dropped.
     */
    @Override
    public void initVideoPlayer() {
        try {
            Surface surface = playFragment.getSurface();
            videoPlayer = new VideoPlayer(surface);
            videoPlayer.start();
        } catch (Exception e) {
            LOG.info("videoPlayer init error", e);
            e.printStackTrace();
        }
    }

    @Override
    public void sendBackKeyEvent() {
        // Each key is sent as a down followed by an up with the same code. Nothing is sent without
        // a running session, and the native results are ignored.
        if (playing) {
            nativePlayer.sendKeyEvent(MotionEvent.ACTION_DOWN, 158);
            nativePlayer.sendKeyEvent(MotionEvent.ACTION_UP, 158);
        }
    }

    @Override
    public void sendHomeKeyEvent() {
        if (playing) {
            nativePlayer.sendKeyEvent(MotionEvent.ACTION_DOWN, 172);
            nativePlayer.sendKeyEvent(MotionEvent.ACTION_UP, 172);
        }
    }

    @Override
    public void sendMenuKeyEvent() {
        if (playing) {
            nativePlayer.sendKeyEvent(MotionEvent.ACTION_DOWN, 122);
            nativePlayer.sendKeyEvent(MotionEvent.ACTION_UP, 122);
        }
    }

    @Override
    public void setBitrate(int bitrate) {
        // Non-positive values and calls outside a session are ignored without notice.
        if (playing && bitrate > 0) {
            nativePlayer.setProperty("bitrate", bitrate);
        }
    }

    @Override
    public void setEnablePlay(boolean enablePlay) {
        // Only the flag and the fragment orientation change. The native session keeps streaming,
        // and the audio, video and touch paths check the flag for each packet or event.
        this.enablePlay = enablePlay;
        if (playing && playFragment != null) {
            playFragment.updateOrientation(portrait, capType);
        }
    }

    @Override
    public void setFps(int fps) {
        if (playing && fps > 0) {
            nativePlayer.setProperty("fps", fps);
        }
    }

    @Override
    public void setGrayMode(boolean enable) {
        if (playFragment != null) {
            playFragment.setGrayMode(enable);
        }
    }

    @Override
    public void setPlayListener(PlayCallback.PlayListener listener) {
        playListener = listener;
    }

    @Override
    public void setPlayPropertyChangedListener(PlayCallback.PlayPropertyChangedListener listener) {
        playPropertyChangedListener = listener;
    }

    @Override
    public void setPlayRealTimeListener(PlayCallback.PlayRealTimeListener listener) {
        playRealTimeListener = listener;
    }

    @Override
    public void setQuality(int quality) {
        // Accepted levels are 1 to 4 inclusive; anything else, or a call outside a session, is
        // ignored.
        if (playing && quality <= 4 && quality > 0) {
            nativePlayer.setProperty("quality", quality);
        }
    }

    @Override
    public void setResolution(int resolution) {
        // Same 1 to 4 range and session check as setQuality.
        if (playing && resolution <= 4 && resolution > 0) {
            nativePlayer.setProperty("resolution", resolution);
        }
    }

    @Override
    public boolean startPlay(String sessionId, String playUrl, SWPlayProperty playProperty) {
        return startWithUrl(sessionId, playUrl, null, playProperty);
    }

    @Override
    public boolean startPlay(String sessionId, String playUrl,
                             String activity, String data, Map<String, String> extras,
                             SWPlayProperty playProperty) {
        // Any non-empty activity, data and extras are packed into one JSON object passed as the
        // intent string; with none present the call falls back to the plain start. If building the
        // JSON throws, whatever was added before the failure is still used.
        boolean doubleUrl = false;
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(activity)) {
                jsonObject.put("activity", activity);
                doubleUrl = true;
            }
            if (!TextUtils.isEmpty(data)) {
                jsonObject.put("data", data);
                doubleUrl = true;
            }
            if (extras != null && !extras.isEmpty()) {
                // The extras map becomes a nested JSON object with one member per map entry.
                jsonObject.put("extras", new JSONObject(extras));
                doubleUrl = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doubleUrl ? startWithUrl(sessionId, playUrl, jsonObject.toString(), playProperty) :
                startPlay(sessionId, playUrl, playProperty);
    }

    @Override
    public void stopPlay() {
        if (!playing) {
            return;
        }
        // playing is cleared first and the handler queue is then emptied, which discards delayed
        // reconnects and any listener notifications not yet delivered.
        playing = false;
        handler.removeCallbacksAndMessages(null);
        // Each player is torn down in its own try, so a failure in one does not prevent the next
        // teardown or the native stop.
        try {
            if (videoPlayer != null) {
                videoPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("mAudioPlayer.stop() error happen..", e);
        }
        // Nulling audioPlayer makes the next session's first audio packet create a fresh player.
        audioPlayer = null;
        nativePlayer.stop();
    }

    /**
     * Restarts the session on a new native instance with the stored url, id and property, using
     * the three-argument start. The old instance is stopped and dropped, and finalization frees
     * its native handle later. The audio player is released so the next audio packet rebuilds it.
     * Nothing happens once stopPlay has cleared playing.
     */
    final void reconnect() {
        if (playing) {
            nativePlayer.stop();
            nativePlayer = new NativePlayer();
            nativePlayer.setListener(this);
            nativePlayer.start(primaryUrl, secondaryId, playProperty);
            playFragment.setLoading(false);
            if (audioPlayer != null) {
                try {
                    audioPlayer.release();
                    audioPlayer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
