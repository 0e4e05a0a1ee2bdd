package com.opera.android.onekeyshare;

import com.opera.android.utilities.HttpHandler;

import java.io.File;

class ShareImageDownloader$HttpHandlerListener
    implements HttpHandler.Listener
{

    final ShareImageDownloader downloader;

    public void onDownloadComplete(File file)
    {
        File file1 = downloader.getCacheFile();
        // The rename also happens when cancelled, so a later start finds the image already cached.
        file.renameTo(file1);
        if(!downloader.cancelled)
        {
            downloader.entity.setImagePath(file1.getPath());
            downloader.listener.onShareImageReady(downloader.entity);
        }
        // The temp file was renamed into the cache, so only the reference is dropped.
        if(downloader.tempFile != null)
            downloader.tempFile = null;
    }

    @Override
    public void onFailure(Exception exception)
    {
        if(!downloader.cancelled)
            downloader.listener.onShareImageFailed(downloader.entity);
        // On failure the partial temp file is deleted, so it is not left behind on disk.
        if(downloader.tempFile != null)
        {
            downloader.tempFile.delete();
            downloader.tempFile = null;
        }
    }

    // The file response handler delivers the downloaded file
    @Override
    public void onSuccess(Object result) {
        onDownloadComplete((File) result);
    }

    ShareImageDownloader$HttpHandlerListener(ShareImageDownloader imagedownloader)
    {
        downloader = imagedownloader;
    }
}
