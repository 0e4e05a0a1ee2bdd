/*
 * Event with no fields; its type alone is the whole message.
 */
package com.opera.android.downloads;

class RefreshPCSContentEvent {

    RefreshPCSContentEvent() {
    }
}
