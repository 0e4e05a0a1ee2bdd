/*
 * A tab event whose constructor only passes the tab to TabBaseEvent.
 */
package com.opera.android.browser;

public class LastTabClosedEvent extends TabBaseEvent {
    public LastTabClosedEvent(Tab tab) {
        super(tab);
    }
}
