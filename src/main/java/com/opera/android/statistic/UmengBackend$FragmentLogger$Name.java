/*
 * Maps each tracked screen to the label used as its page name in analytics, so changing a label
 * changes the reported page name.
 */
package com.opera.android.statistic;

enum UmengBackend$FragmentLogger$Name {
    MAIN_UI("MainUI"),
    MANAGE_SPACE_ACTIVITY("ManageSpaceActivity"),
    BARCODE_ACTIVITY("BarcodeActivity"),
    DATA_TRAFFIC("DataTraffic"),
    INVITE_FRIENDS("InviteFriends"),
    SEARCH_ENGINE_POPUP("SearchEnginePopup"),
    DRARINO_EULA("DrarinoEULA"),
    FOLDER_POPUP("FolderPopup"),
    FEEDBACK("Feedback"),
    BOOKMARK("Bookmark"),
    DOWNLOAD("Download"),
    HISTORY("History"),
    SETTINGS("Settings"),
    PLUGIN_CENTER("PluginCenter"),
    PLUGIN_DETAIL("PluginDetail");

    /**
     * The label is sent as the page name, not the constant's name.
     */
    private final String label;

    UmengBackend$FragmentLogger$Name(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
