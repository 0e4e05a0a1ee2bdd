/*
 * Record carrying a bookmark's url, title, parent uuid and folder uuid.
 */
package com.opera.android.oupengsync;

class BookmarkData extends LinkData {
    String url;
    String title;
    String parentUuid;
    String folderUuid;

}
