/*
 * Reads an archive for WebViews before API 11, where resources must come from the WebView cache.
 * After the base parse, each resource's CacheResult, parsed by readCacheResult, names a file in
 * the archive's _dir folder. copyCacheFiles copies that file into the app's webviewCache folder
 * and records the entry in the WebView database. A failed parse, a missing archive folder or a
 * cancel during copying yields READ_FAILED.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebViewDatabase;

import com.opera.android.browser.webview.webviewarchive.WebViewArchiveLoader.Result;
import com.opera.android.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebViewArchiveReaderGingerbread extends WebViewArchiveReader {

    private final Context context;

	public WebViewArchiveReaderGingerbread(Context context, AsyncTask task) {
		super(task);
        this.context = context;
	}

    private boolean copyCacheFiles(String archiveFilePath, File dir, WebViewDatabase db) {
        File cacheDir = new File(dir, "webviewCache");
        File archiveDir = WebViewArchiveUtils.getArchiveDir(archiveFilePath);
        if (archiveDir == null || !archiveDir.exists() || cacheDir == null)
            return false;

        int copyCount = 0;
        // A failed copy or database save for one entry is skipped. Only a missing folder or a
        // cancel fails the whole step.
        for (Iterator it = resources.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String url = (String) entry.getKey();
            // An existing cache result means its webviewCache file is present, too.
            if (WebViewCacheResultGingerbread.getCacheResult(db, url) == null) {
                WebViewCacheResultGingerbread cacheResult;
                cacheResult = ((WebViewArchiveResourceGingerbread) entry.getValue()).getCacheResult();
                if (cacheResult != null && cacheResult.getFilePath() != null) {
                    // The cache result's file path is resolved under both folders, so source and
                    // copy share one relative name.
                    File sourceFile = new File(archiveDir, cacheResult.getFilePath());
                    File targetFile = new File(cacheDir, cacheResult.getFilePath());
                    if (FileUtils.copyFile(sourceFile, targetFile)
                            && cacheResult.saveToDatabase(db, url)) {
                        copyCount++;
                    }
                }
            }

            if (isCancelled())
                return false;
        }
        return true;
    }

    @Override
    public Result read(String path) {
        Result result = super.read(path);
        // READ_CANCEL and READ_OOM from the parse are both reported as READ_FAILED here.
        if (result != Result.READ_SUCCESS)
            return Result.READ_FAILED;

        // Copy and save cache-related data
        WebViewDatabase db = WebViewDatabase.getInstance(context.getApplicationContext());
        if (copyCacheFiles(path, context.getCacheDir(), db))
            return Result.READ_SUCCESS;
        else
            return Result.READ_FAILED;
    }

    @Override
    protected void readCacheResult(XmlPullParser parser, WebViewArchiveResource resource)
            throws IOException, XmlPullParserException {

        // The cast holds for a CacheResult inside an ArchiveResource, because create returns the
        // Gingerbread subclass below API 11.
        WebViewArchiveResourceGingerbread arch = (WebViewArchiveResourceGingerbread) resource;
        WebViewCacheResultGingerbread result = new WebViewCacheResultGingerbread();
        result.readXml(parser);
        arch.setCacheResult(result);
    }
}
