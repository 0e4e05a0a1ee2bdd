/*
 * Event carrying a share entity to the editor; dispatchShare posts it for targets it does not
 * handle.
 */
package com.opera.android.onekeyshare;

public class ShowShareEditorEvent {

    private final ShareEntity entity;

    public ShowShareEditorEvent(ShareEntity entity) {
        this.entity = entity;
    }

    public ShareEntity getEntity() {
        return entity;
    }
}
