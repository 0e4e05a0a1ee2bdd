package com.opera.android.favorites;

/**
 * Posted when the notification of the favorite kept under pageId changes.
 */
public class NotificationUpdateEvent {
    public final String pageId;

    public NotificationUpdateEvent(String pageId) {
        this.pageId = pageId;
    }
}
