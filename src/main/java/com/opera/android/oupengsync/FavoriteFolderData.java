/*
 * Record carrying a favorite folder's title and parent uuid.
 */
package com.opera.android.oupengsync;

class FavoriteFolderData extends LinkData {
    String title;
    String parentUuid;
}
