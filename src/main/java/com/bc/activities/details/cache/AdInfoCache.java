package com.bc.activities.details.cache;

import android.os.RemoteException;
import android.text.TextUtils;

import com.bc.aidl.IDownloadAppListener;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ads of this process by uuid, and for each the one listener (a download button) that hears
 * how its app download goes.
 */
public class AdInfoCache {
    private static final String TAG = "AdInfoCache";
    private static final AdInfoCache instance = new AdInfoCache();

    private final Map<String, AdInfo> infos = new ConcurrentHashMap<>();
    private final Map<String, IDownloadAppListener> listeners = new ConcurrentHashMap<>();

    public static AdInfoCache getInstance() {
        return instance;
    }

    public void put(AdInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getUUID())) {
            infos.put(info.getUUID(), info);
        }
    }

    /**
     * Null for an unknown or empty uuid.
     */
    public AdInfo getAdInfo(String uuid) {
        return TextUtils.isEmpty(uuid) ? null : infos.get(uuid);
    }

    /**
     * An ad of that app whose package is already downloaded, or null.
     */
    public AdInfo findDownloaded(String packageName) {
        for (AdInfo info : infos.values()) {
            if (TextUtils.equals(packageName, info.getDownPkgName()) && !TextUtils.isEmpty(info.getAppDownloadFile())) {
                return info;
            }
        }
        return null;
    }

    public void addListener(String uuid, IDownloadAppListener listener) {
        if (!TextUtils.isEmpty(uuid) && listener != null) {
            listeners.put(uuid, listener);
        }
    }

    public void removeListener(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            listeners.remove(uuid);
        }
    }

    /**
     * The app's download is asked for: its button shows it waiting.
     */
    public void markDownloading(String uuid) {
        IDownloadAppListener listener = listener(uuid);
        if (listener != null) {
            try {
                listener.onPending(uuid);
            } catch (RemoteException e) {
                Logger.error(TAG, "onPending: " + e);
            }
        }
    }

    /**
     * The app's download is stopped: its button shows it paused.
     */
    public void cancelDownload(String uuid) {
        IDownloadAppListener listener = listener(uuid);
        if (listener != null) {
            try {
                listener.onPaused(uuid);
            } catch (RemoteException e) {
                Logger.error(TAG, "onPaused: " + e);
            }
        }
    }

    public void putError(String uuid, Exception error) {
        IDownloadAppListener listener = listener(uuid);
        if (listener != null) {
            try {
                listener.onError(uuid, error.getMessage());
            } catch (RemoteException e) {
                Logger.error(TAG, "onError: " + e);
            }
        }
    }

    private IDownloadAppListener listener(String uuid) {
        return TextUtils.isEmpty(uuid) ? null : listeners.get(uuid);
    }
}
