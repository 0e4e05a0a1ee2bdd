package com.obvadex.b.main;

import com.obvadex.morethreads.db.FileInfoTable;

/**
 * Told by ContentService how each download goes.
 */
public interface DownLoadInterface {
    void downStart(FileInfoTable fileInfo);

    void downProcess(FileInfoTable fileInfo);

    void downComplete(FileInfoTable fileInfo);

    void downCancel(FileInfoTable fileInfo);

    void downError(FileInfoTable fileInfo);
}
