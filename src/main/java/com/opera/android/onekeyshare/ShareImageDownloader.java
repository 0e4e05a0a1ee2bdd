/*
 * Resolves the entity's image URL to a local file and reports the result to a Listener. start
 * first checks a cache file named from the MD5 of the URL. A readable image there is used at once;
 * otherwise the image is downloaded to a temporary file, which HttpHandlerListener renames into
 * the cache. cancel only suppresses the callbacks: the download keeps running and still fills the
 * cache.
 */
package com.opera.android.onekeyshare;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper;
import com.opera.android.utilities.StringUtils;

import java.io.File;

public class ShareImageDownloader {
    /**
     * Read by HttpHandlerListener; once this is set, neither ready nor failed is reported.
     */
    boolean cancelled;
    final ShareEntity entity;
    final Listener listener;

    /**
     * Download target while a request is in flight; cleared when the request ends.
     */
    File tempFile;

    ShareImageDownloader(ShareEntity entity1, Listener listener1) {

        entity = entity1;
        listener = listener1;
    }

    /**
     * Decodes only the bounds, so no pixels are loaded; outWidth and outHeight stay -1 when the
     * file cannot be decoded.
     */
    private boolean isValidImage(String imagePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, options);
        return -1 != options.outWidth && -1 != options.outHeight;
    }

    /**
     * The same URL always maps to the same file in the cache directory, so one download serves
     * later shares of that image.
     */
    final File getCacheFile()
    {
        String cacheDir = SettingsManager.getInstance().getCacheDirectory();
        String filename = StringUtils.md5(entity.getImageUrl());
        return new File(cacheDir, filename);
    }

    public void start()
    {
        String imageUrl = entity.getImageUrl();
        // With no URL, the listener gets onShareImageFailed synchronously.
        if(TextUtils.isEmpty(imageUrl)) {
            listener.onShareImageFailed(entity);
            return;
        }
        File cacheFile = getCacheFile();
        // A cache hit is reported synchronously, before start returns.
        if(cacheFile.exists() && isValidImage(cacheFile.getPath()))
        {
            entity.setImagePath(cacheFile.getPath());
            listener.onShareImageReady(entity);
        } else
        {
            // Removes a cache file that exists but does not decode, before downloading again.
            cacheFile.delete();
            // The temp name is the cache name plus ".tmp", at the location
            // DownloadsUtils.getFileForName resolves.
            tempFile = DownloadsUtils.getFileForName(new StringBuilder().append(cacheFile.getName()).append(".tmp").toString());
            HttpHandler httphandler = new HttpHandler(entity.getImageUrl());
            HttpHandlerHelper.FileResponseHandler fileresponsehandler = new HttpHandlerHelper.FileResponseHandler(tempFile.getPath());
            httphandler.execute(fileresponsehandler, new HttpHandlerListener(this));
        }
    }

    /**
     * Does not abort the HTTP request; it only silences the listener.
     */
    public void cancel() {
        cancelled = true;
    }


    static class HttpHandlerListener
        implements HttpHandler.Listener
    {

        final ShareImageDownloader downloader;

        public void onDownloadComplete(File file)
        {
            File file1 = downloader.getCacheFile();
            // Moves the download into the cache even when cancelled, so the next start for this
            // URL finds it.
            file.renameTo(file1);
            if(!downloader.cancelled)
            {
                downloader.entity.setImagePath(file1.getPath());
                downloader.listener.onShareImageReady(downloader.entity);
            }
            // The temp file has become the cache file, so only the reference is dropped, not the
            // file.
            if(downloader.tempFile != null)
                downloader.tempFile = null;
        }

        @Override
        public void onFailure(Exception exception)
        {
            if(!downloader.cancelled)
                downloader.listener.onShareImageFailed(downloader.entity);
            if(downloader.tempFile != null)
            {
                // The partial download is deleted.
                downloader.tempFile.delete();
                downloader.tempFile = null;
            }
        }

        // The file response handler delivers the downloaded file
        @Override
        public void onSuccess(Object result) {
            onDownloadComplete((File) result);
        }

        HttpHandlerListener(ShareImageDownloader imagedownloader)
        {
            downloader = imagedownloader;
        }
    }

    interface Listener
    {

        public abstract void onShareImageReady(ShareEntity shareentity);

        public abstract void onShareImageFailed(ShareEntity shareentity);
    }
}
