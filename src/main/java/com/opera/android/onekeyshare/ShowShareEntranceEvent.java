/*
 * Event carrying a share entity to the share entrance; ShareProxy$EventHandler posts one for each
 * OneKeyShareEvent.
 */
package com.opera.android.onekeyshare;

public class ShowShareEntranceEvent {

    private final ShareEntity entity;

    public ShowShareEntranceEvent(ShareEntity entity) {
        this.entity = entity;
    }

    public ShareEntity getEntity() {
        return entity;
    }
}
