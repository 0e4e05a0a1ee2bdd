/*
 * Record of a favorite's synced fields, including its speed-dial flag.
 */
package com.opera.android.oupengsync;

class FavoriteData extends LinkData {
    String url;
    String title;
    String nickname;
    String parentUuid;
    String folderUuid;
    boolean isOpenInSpeedDial;
}
