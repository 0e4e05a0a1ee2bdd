/*
 * Wraps an optional queue module behind a lazily created singleton. The constructor probes for the
 * module's socket client class. If the class resolves, a QueueClient is built. Otherwise client
 * stays null, and each method then logs and does nothing, or returns false or null. When the
 * client exists, calls pass straight through to it, and connectQueue stores the app and queue info
 * before connecting.
 */
package com.bc.player.playinterface;

import android.content.Context;

import com.bc.player.playinterface.model.PlayQueueInfo;
import com.bc.player.playinterface.model.QueueAppInfo;

public class SWPlayQueue {
    private static final Logger logger = Logger.create("SWPlayQueueImpl");
    private QueueClient client;
    private volatile static SWPlayQueue instance;

    private SWPlayQueue(Context context) {
        try {
            // checks that the queue module is present
            Class.forName("com.bc.player.queue.SocketClient");
            // Only ClassNotFoundException is caught, so any other failure while building
            // QueueClient propagates out of get.
            client = new QueueClient(context);
        } catch (ClassNotFoundException e) {
            logger.info("not find sw_play_queue modules!");
            client = null;
        }
    }

    /**
     * Double-checked locking on the volatile instance. The context passed on later calls is
     * ignored, because only the first call constructs.
     */
    public static SWPlayQueue get(Context context) {
        if (instance == null) {
            synchronized (SWPlayQueue.class) {
                if (instance == null) {
                    instance = new SWPlayQueue(context);
                }
            }
        }
        return instance;
    }

    /**
     * The info is set on the client before connect, so the connection uses the values from this
     * call.
     */
    public void connectQueue(QueueAppInfo appInfo, PlayQueueInfo queueInfo, IPlayCallback.IPlayQueueConnectListener listener) {
        if (client != null) {
            client.setQueueAppInfo(appInfo);
            client.setPlayQueueInfo(queueInfo);
            client.connect(listener);
        } else {
            logger.info("connectQueue() error, not find sw_play_queue modules!");
        }
    }

    public void setPlayQueueConnectListener(IPlayCallback.IPlayQueueConnectListener listener) {
        if (client != null) {
            client.setPlayQueueConnectListener(listener);
        } else {
            logger.info("setPlayQueueConnectListener() error, not find sw_play_queue modules!");
        }
    }

    /**
     * Returns false when the queue module is absent, the same as when nothing is queueing.
     */
    public boolean isQueueing(String queueId) {
        return client != null && client.isQueueing(queueId);
    }

    public boolean isQueueing() {
        return client != null && client.isQueueing();
    }

    /**
     * Returns null when the queue module is absent, so callers must handle null.
     */
    public QueueAppInfo getQueueAppInfo() {
        if (client != null) {
            return client.getQueueAppInfo();
        } else {
            logger.info("getAppId() error, not find sw_play_queue modules!");
            return null;
        }
    }

    public void startQueue(IPlayCallback.IPlayQueueListener listener) {
        if (client != null) {
            client.startQueue(listener);
        } else {
            logger.info("startQueue() error, not find sw_play_queue modules!");
        }
    }

    public void setPlayQueueListener(IPlayCallback.IPlayQueueListener listener) {
        if (client != null) {
            client.setPlayQueueListener(listener);
        } else {
            logger.info("setPlayQueueConnectListener() error, not find sw_play_queue modules!");
        }
    }

    public void stopQueue() {
        if (client != null) {
            client.stopQueue();
        } else {
            logger.info("stopQueue() error, not find sw_play_queue modules!");
        }
    }
}
