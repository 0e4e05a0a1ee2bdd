package com.opera.android;

/**
 * Posted when an item is dropped on the trash.
 */
public class TrashEvent {
    public final Object item;

    public TrashEvent(Object item) {
        this.item = item;
    }
}
