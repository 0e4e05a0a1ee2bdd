package com.opera.android.plugin;

import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.HttpDownload;

import java.io.File;

class PluginDownloadManager$PluginDownload {

    String id;
    int type;
    String url;
    DownloadSession session;
    boolean silent;

    PluginDownloadManager$PluginDownload(String id, int type, String url, boolean silent) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.silent = silent;
    }

    boolean isSilent() {
        return silent;
    }

    /**
     * True for any existing session that is not completed. A COMPLETED session whose file was
     * removed also counts as pending.
     */
    boolean isPending() {
        return session != null && !isCompleted();
    }

    boolean isCompleted() {
        return session != null && session.getStatus() == HttpDownload.Status.COMPLETED && session.file.exists();
    }

    File getFile() {
        return session != null ? session.file : null;
    }

    PluginDownloadProgressEvent getProgressEvent() {
        long loaded = 0;
        long total = 0;
        int progress = 0;
        if (session != null) {
            loaded = session.getDownloadedSize();
            total = session.getTotalSize();
            if (total > 0) {
                // Computed in long: loaded 512 of total 2048 gives 25. Values above 100 are
                // clamped, and a total of 0 or less leaves progress at 0.
                progress = (int) (100 * loaded / total);
                if (progress >= 100)
                    progress = 100;
            }
        }
        return new PluginDownloadProgressEvent(this, progress, loaded, total);
    }

    HttpDownload.Status getStatus() {
        // DELETED stands for "no session".
        return session != null ? session.getStatus(): HttpDownload.Status.DELETED;
    }
}
