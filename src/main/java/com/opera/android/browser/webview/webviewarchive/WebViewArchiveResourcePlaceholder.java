/*
 * A sentinel resource with empty strings and null data that ignores every attribute. The reader
 * tests for it by type to find its main resource, and callers check for null data after a lookup
 * miss.
 */
package com.opera.android.browser.webview.webviewarchive;

/**
 * Placeholder resource object, used where no real resource is available.
 */
public class WebViewArchiveResourcePlaceholder extends WebViewArchiveResource {

    @Override
    public void setAttribute(String name, String value) {}

    @Override
    public String getTextEncoding() {
        return "";
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public byte[] getData() {
        return null;
    }

}
