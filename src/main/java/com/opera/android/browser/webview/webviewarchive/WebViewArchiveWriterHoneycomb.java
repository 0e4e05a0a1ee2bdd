/*
 * Saves the archive with the platform WebView.saveWebArchive call. prepare starts the asynchronous
 * save with this writer as its callback, and onReceiveValue receives the written path or null. A
 * null path shows a failure toast and records the failure in SavedPageManager. Otherwise a
 * WebViewArchiveSavedEvent carries the file's size and modification time.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.savedpages.SavedPageManager;
import com.drarino.browser.R;

import java.io.File;

import unnamed.WebViewArchiveSavedEvent;
/**
 * Class for Honeycomb WebViewArchive writer.
 * Use saveWebArchive extensions.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebViewArchiveWriterHoneycomb extends WebViewArchiveWriter implements ValueCallback {
    public WebViewArchiveWriterHoneycomb(WebView webView) {
        super(webView);
    }

    @Override
    public void onReceiveValue(Object path) {
        onSaveFinished((String)path);
    }

    public void onSaveFinished(final String path) {
        if (path == null) {
            OpThemedToast.makeText(getWebView().getContext(), R.string.savedpage_save_failed, Toast.LENGTH_SHORT).show();
            SavedPageManager.getInstance().setSaveFailed(true);
            SavedPageManager.getInstance().reportFailReason("other");
        } else {
            File file = new File(path);
            long size = file.length();
            long lastModify = file.lastModified();
            EventDispatcher.post(new WebViewArchiveSavedEvent(getWebView(), archiveId, lastModify, path, size));
        }
    }

    @Override
    public boolean prepare(String title, String url) {
        if (!super.prepare(title, url)) {
            return false;
        }
        // With autoname false, archivePath is used as the exact file name, and the result arrives
        // later through onReceiveValue.
        getWebView().saveWebArchive(archivePath, false, this);
        return true;
    }
}
