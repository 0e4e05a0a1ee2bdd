/*
 * Field-less event type; an instance carries nothing beyond its type.
 */
package com.opera.android.bookmarks;

public class BookmarksChangedEvent {}
