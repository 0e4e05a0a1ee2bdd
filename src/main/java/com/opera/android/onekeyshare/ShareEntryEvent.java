/*
 * Event posted through EventDispatcher naming which share entry the user picked.
 */
package com.opera.android.onekeyshare;

public class ShareEntryEvent {
    private final String target;

    public ShareEntryEvent(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
