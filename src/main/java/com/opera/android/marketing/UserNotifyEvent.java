package com.opera.android.marketing;

/**
 * A note for the user from the gift service: its id and text; id -1 with no text clears it.
 */
public class UserNotifyEvent {
    public final int id;
    public final String content;

    public UserNotifyEvent(int id, String content) {
        this.id = id;
        this.content = content;
    }
}
