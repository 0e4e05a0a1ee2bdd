package com.opera.android.op;

/**
 * Whether a page is playing media.
 */
public enum WebMediaPlayState {
    MediaInactive, MediaPlaying
}
