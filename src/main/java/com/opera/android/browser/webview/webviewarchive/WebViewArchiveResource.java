/*
 * Holds one archived resource: its URL, MIME type, text encoding, frame name and raw bytes.
 * setAttribute fills these one XML element at a time. create returns the Gingerbread subclass
 * below API 11 so that cache data can be attached.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.os.Build;

public class WebViewArchiveResource {
	public static final String ELEMENT_ARCHIVERESOURCE = "ArchiveResource";
    public static final String ELEMENT_CACHERESULT = "CacheResult";
	private static final String ATTRIBUTE_DATA = "data";
	private static final String ATTRIBUTE_URL = "url";
	private static final String ATTRIBUTE_MIMETYPE = "mimeType";
	private static final String ATTRIBUTE_TEXTENCODING = "textEncoding";
	private static final String ATTRIBUTE_FRAMENAME = "frameName";

    /**
     * These defaults apply when the archive omits an element: an empty URL, text/html and UTF-8.
     */
    private String url = "";
    private String mimeType = "text/html";
    private String textEncoding = "UTF-8";
    private String frameName = "";
    private byte data[] = null;

    public void setAttribute(String name, String value) {
        if (name.equals(ATTRIBUTE_DATA)) {
            // data holds base64 of raw bytes. The other elements hold base64 of text, decoded with
            // the platform default charset.
            data = WebViewArchiveUtils.base64ToBytes(value);
        } else {
            // Decoding runs before the name check, so malformed base64 under an unknown name still
            // throws IllegalArgumentException, which read reports as READ_FAILED.
            value = WebViewArchiveUtils.decodeBase64(value);
        	if (name.equals(ATTRIBUTE_URL)) {
                url = value;
            } else if (name.equals(ATTRIBUTE_MIMETYPE)) {
                mimeType = value;
            } else if (name.equals(ATTRIBUTE_TEXTENCODING)) {
                textEncoding = value;
            } else if (name.equals(ATTRIBUTE_FRAMENAME)) {
                frameName = value;
            }
        }
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getData() {
        return data;
    }

    public static WebViewArchiveResource create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return new WebViewArchiveResource();
        else
            return new WebViewArchiveResourceGingerbread();
    }
}
