package com.obvenix.cbxlib.net.model;

import com.obvenix.cbxlib.net.client.ResponseCallback;

/**
 * A GET of dir + fileName. With setDownload(true) the body is saved as fileName in the
 * downloads folder instead of being read as text.
 */
public class HttpRequest {
    public final ResponseCallback<HttpResponse> callback;
    public String dir;
    public String fileName;
    public String title;
    public boolean download;

    public HttpRequest(ResponseCallback<HttpResponse> callback) {
        this.callback = callback;
    }

    public HttpRequest setDir(String dir) {
        this.dir = dir;
        return this;
    }

    public HttpRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public HttpRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public HttpRequest setDownload(boolean download) {
        this.download = download;
        return this;
    }

    public String getUrl() {
        return (dir == null ? "" : dir) + (fileName == null ? "" : fileName);
    }
}
