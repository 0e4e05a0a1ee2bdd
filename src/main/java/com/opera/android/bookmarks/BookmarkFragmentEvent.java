/*
 * Announces a BookmarkFragment attaching (fragment set, attached true) or detaching (fragment
 * null, attached false).
 */
package com.opera.android.bookmarks;

public class BookmarkFragmentEvent {

    public final boolean attached;
    public final BookmarkFragment fragment;

    public BookmarkFragmentEvent(BookmarkFragment fragment, boolean attached) {
        this.fragment = fragment;
        this.attached = attached;
    }
}
