/*
 * Static helper that maps a fragment to a page label and hands it to logPage, and marks the start
 * or end of the main UI page. logFragment tests instanceof in a fixed order and the first match
 * wins. Null and unrecognised fragments are ignored. The listener in UmengBackend$FragmentLogger$1
 * calls both logFragment and logMainUi on back-stack changes.
 */
package com.opera.android.statistic;

import android.support.v4.app.Fragment;

import com.opera.android.DrarinoEULAFragment;
import com.opera.android.bookmarks.BookmarkFragment;
import unnamed.BookmarkHistoryFragment;
import unnamed.DownloadsFragment;
import unnamed.FavoriteFolderFragment;
import com.opera.android.feedback.FeedbackFragment;
import com.opera.android.marketing.DataTrafficFragment;
import com.opera.android.plugin.PluginCenterFragment;
import com.opera.android.plugin.PluginDetailFragment;
import com.opera.android.search.SearchEnginePopupFragment;
import unnamed.SettingsFragment2;
import com.umeng.analytics.MobclickAgent;

class UmengBackend$FragmentLogger {
    
    /**
     * Only static members exist, so no instances are needed.
     */
    private UmengBackend$FragmentLogger() {}

    private static void logPage(String page) {
    }

    static void logFragment(Fragment fragment) {
        if (null != fragment) {
            UmengBackend$FragmentLogger$Name fgName = null;
            // Order matters if one listed type extends another: a subclass tested after its parent
            // would get the parent's label.
            if (fragment instanceof BookmarkFragment) {
                fgName = UmengBackend$FragmentLogger$Name.BOOKMARK;
            } else if (fragment instanceof DownloadsFragment) {
                fgName = UmengBackend$FragmentLogger$Name.DOWNLOAD;
            } else if (fragment instanceof BookmarkHistoryFragment) {
                fgName = UmengBackend$FragmentLogger$Name.HISTORY;
            } else if (fragment instanceof SettingsFragment2) {
                fgName = UmengBackend$FragmentLogger$Name.SETTINGS;
            } else if (fragment instanceof PluginCenterFragment) {
                fgName = UmengBackend$FragmentLogger$Name.PLUGIN_CENTER;
            } else if (fragment instanceof PluginDetailFragment) {
                fgName = UmengBackend$FragmentLogger$Name.PLUGIN_DETAIL;
            } else if (fragment instanceof SearchEnginePopupFragment) {
                fgName = UmengBackend$FragmentLogger$Name.SEARCH_ENGINE_POPUP;
            } else if (fragment instanceof DataTrafficFragment) {
                fgName = UmengBackend$FragmentLogger$Name.DATA_TRAFFIC;
            } else if (fragment instanceof DrarinoEULAFragment) {
                fgName = UmengBackend$FragmentLogger$Name.DRARINO_EULA;
            } else if (fragment instanceof FavoriteFolderFragment) {
                fgName = UmengBackend$FragmentLogger$Name.FOLDER_POPUP;
            } else if (fragment instanceof FeedbackFragment) {
                fgName = UmengBackend$FragmentLogger$Name.FEEDBACK;
            }
            // Null here means no branch matched, so nothing is logged.
            if (null != fgName) {
                logPage(fgName.getLabel());
            }
        }
    }

    /**
     * true starts the main UI page through logPage. false ends it with onPageEnd under the same
     * label, so the start and end pair by name.
     */
    static void logMainUi(boolean start) {
        if (start) {
            logPage(UmengBackend$FragmentLogger$Name.MAIN_UI.getLabel());
        } else {
            MobclickAgent.onPageEnd(UmengBackend$FragmentLogger$Name.MAIN_UI.getLabel());
        }
    }

}
