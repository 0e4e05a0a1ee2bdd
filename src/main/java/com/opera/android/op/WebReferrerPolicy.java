package com.opera.android.op;

/**
 * The referrer policy a page gives for a link or a download.
 */
public enum WebReferrerPolicy {
    Default
}
