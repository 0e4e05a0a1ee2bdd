/*
 * Record carrying a bookmark folder's title and parent uuid.
 */
package com.opera.android.oupengsync;

class BookmarkFolderData extends LinkData {
    String parentUuid;
    String title;
}
