package com.opera.android.onekeyshare;

/**
 * Asks for a share of the given content to be started.
 */
public class OneKeyShareEvent {
    private final ShareEntity shareEntity;

    public OneKeyShareEvent(ShareEntity shareEntity) {
        this.shareEntity = shareEntity;
    }

    public ShareEntity getShareEntity() {
        return shareEntity;
    }
}
