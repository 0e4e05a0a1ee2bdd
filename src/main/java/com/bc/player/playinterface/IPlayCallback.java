/*
 * Groups the callback interfaces a caller implements to hear about play timing, play lifecycle and
 * reconnection, queue connection and waiting, property changes and real-time stream stats. The
 * outer final class holds no state and only serves as a namespace for these interfaces.
 */
package com.bc.player.playinterface;

import com.bc.player.playinterface.model.QueueAppInfo;

public final class IPlayCallback {
    public interface IPlayTimeListener {
        void onPlayTimeOut();

        /**
         * millsLeft is a remaining time in milliseconds. SWPlayLoader.loadPlay ignores this tick.
         */
        void onPlayTimeTick(long millsLeft);
    }

    public interface IPlayListener {
        void onPlayError(int sessionId, int errorCode, int errorType, String desc);

        void onPlayStarted(int sessionId);

        /**
         * SWPlayLoader relays this event to PreloadPlayCallback and adds the player's play timeout
         * to it.
         */
        void onPlayReady(boolean isReadyNow);

        void onPlayReconnectStart(int sessionId, int type, int times, int total, String desc);

        void onPlayReconnectSuccess();
    }

    public interface IPlayQueueConnectListener {
        /**
         * The session id is a long here, while IPlayListener uses an int.
         */
        void onQueueConnectSuccess(QueueAppInfo app, long sessionId);

        void onQueueConnectError(QueueAppInfo app, String desc);
    }

    public interface IPlayQueueListener {
        void onQueueSuccess(QueueAppInfo app, String playId, long sessionId);

        void onQueueWait(QueueAppInfo app, long countDown);

        void onQueueError(QueueAppInfo app, String desc);
    }

    public interface IPlayPropertyChangedListener {
        /**
         * Only resolution changes report both the old and the new level; the other callbacks give
         * just the new value.
         */
        void onResolutionLevelChanged(int oldLevel, int newLevel);

        void onQualityLevelChanged(int qualityLevel);

        void onEncodeTypeChanged(int encodeType);

        void onBitrateChanged(int bitrate);

        void onFpsChanged(int fps);

        void onMaxIdrChanged(int maxIdr);
    }

    public interface IPlayRealTimeListener {
        void onUpdateNetworkDelay(int delay);

        void onUpdateAVDetail(int videoBitrate, int videoFramerate, int audioBitrate, int audioFramerate);
    }
}
