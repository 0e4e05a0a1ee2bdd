/*
 * Models a postponed remote download known by its remote path. Its start time sits in the
 * inherited byteCount field and alone drives ordering, equality and hashing. Status changes are
 * posted through EventDispatcher only when the status really differs. Paths for opening come from
 * PCSDownloadManager: a completed download resolves its local path there, and start views its
 * stream URL with a MIME type guessed from the extension.
 */
package com.opera.android.downloads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.FileTypeChecker;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.MathUtils;

/**
 * A representation of the downloads that are postponed as a PCS task.
 */
public class PCSDownload extends Download
{

    /**
     * The start time goes into the inherited byteCount field, where -1 means now: with beginTime
     * -1 the current millisecond clock is stored; the display name is derived from remotePath.
     */
    PCSDownload(String fileName, String remotePath, long beginTime, long size, Status status)
    {
        this.fileName = fileName;
        this.remotePath = remotePath;
        this.size = size;
        this.displayName = FileUtils.getFileName(remotePath);
        this.status2 = status;

        // use the current time if no start time is provided
        this.byteCount = (beginTime == -1L ? System.currentTimeMillis() : beginTime);
    }

    public Status getStatus2()
    {
        return status2;
    }

    public void setStatus(Status status)
    {
        // The status event is posted only on a real change, so setting the same status twice posts
        // once.
        if (status2 != status)
        {
            status2 = status;
            EventDispatcher.post(new PCSDownloadStatusEvent(this, status));
        }
    }

    public long getProgress3()
    {
        return progress3;
    }

    public void setProgress(long progress)
    {
        progress3 = progress;
    }

    public long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(long taskId)
    {
        this.taskId = taskId;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    @Override
    public String getUrl()
    {
        return null;
    }

    public String getLocalPath()
    {
        // Only a completed download with a remote path resolves through the manager's download
        // URL; any other case returns fileName.
        if(remotePath!=null && Status.COMPLETED==status2){
            return PCSDownloadManager.getInstance().getDownloadUrl(remotePath);
        }
        return fileName;
    }

    @Override
    public int compareTo(Object o)
    {
        return compareDownloads((Download)o);
    }

    @Override
    public int compareDownloads(Download otherDownload)
    {
        // Orders downloads by start time alone, e.g. one started at 1000 comes before one started
        // at 2000.
        return MathUtils.compareLong(byteCount, otherDownload.byteCount);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o instanceof PCSDownload)
            return this.compareDownloads((PCSDownload)o) == 0;
        return false;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit start time into an int the way Long.hashCode does, so equal downloads
        // hash alike.
        return (int)(byteCount ^ (byteCount >>> 32));
    }

    @Override
    public String getName()
    {
        return displayName;
    }

    @Override
    public long getTotalSize()
    {
        // Returns the value from setEstimatedSize, not the size given to the constructor.
        return estimatedSize;
    }

    @Override
    public void cancel()
    {
        // if enter this method, there is error in design
        assert false;
    }

    @Override
    public void setEstimatedSize(long estimatedSize)
    {
        this.estimatedSize = estimatedSize;
    }

    @Override
    public void pause()
    {
        PCSDownloadManager.getInstance().resumeCloudDownload(this);
    }

    @Override
    protected void onStarted()
    {
    }

    @Override
    protected void onStopped()
    {
    }

    @Override
    public String getCategory()
    {
        return fileName;
    }

    @Override
    public void start(final Context context)
    {

        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
        // get the extension
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String ext = FileUtils.getExtension(this.remotePath);
        // The MIME type comes from the extension first, with FileTypeChecker used when the map has
        // none.
        String mimeType = myMime.getMimeTypeFromExtension(ext);
        if (TextUtils.isEmpty(mimeType))
        {
            mimeType = FileTypeChecker.getMimeType(this.remotePath);
        }

        downloadIntent.setDataAndType(Uri.parse(PCSDownloadManager.getInstance().getStreamUrl(this.remotePath)), mimeType);

        try
        {
            context.startActivity(downloadIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // When no app can handle the view intent, a DownloadOpenFailedEvent is posted instead.
            EventDispatcher.post(new DownloadOpenFailedEvent(this));
        }
    }

    private String remotePath;

    /**
     * short name of the file
     */
    private String displayName;

    /**
     * full name of the file
     */
    private final String fileName;

    /**
     * status of the download
     */
    private Status status2;

    /**
     * the progress of the download
     */
    private long progress3 = -1;

    /**
     * the server's task id, -1 until the server has accepted the task
     */
    private long taskId = -1;

    public enum Status
    {
        NOT_START, IN_PROGRESS, FAILED, NO_SPACE, COMPLETED
    }
}
