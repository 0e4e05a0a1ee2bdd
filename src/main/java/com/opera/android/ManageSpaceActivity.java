/*
 * Lets the user pick which kinds of browser data to clear and applies the choice when OK is
 * pressed. For each choice it asks the running main activity to do the work by posting an event on
 * EventDispatcher, or, when that activity is not running, deletes files and WebView data itself.
 * refreshState must run before a click, as it does in onResume, so that the mainActivityRunning
 * and libraryReady flags are current. Either button finishes the activity, and if the main
 * activity is not running the process is then ended.
 */
package com.opera.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.Toast;

import com.opera.android.custom_views.CheckBox;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.DrarinoConstants;
import com.opera.android.utilities.WebViewUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import unnamed.ClearAllUserDataEvent;
import unnamed.ClearCacheEvent;
import unnamed.ClearSavedPasswordsEvent;
import unnamed.PageDataClearEvent;
import unnamed.RecentTitleList;
import unnamed.UrlHistory;

public class ManageSpaceActivity extends Activity implements View.OnClickListener {
    /**
     * Lists the database file names that direct database clearing leaves in place.
     */
    private final String[] keptDatabases = {"bookmark.db"};

    private boolean mainActivityRunning;
    private boolean libraryReady;
    private CheckBox clearPasswordsBox;
    private CheckBox clearHistoryBox;
    private CheckBox clearCookiesBox;
    private CheckBox clearCacheBox;
    private CheckBox resetNotificationBox;
    private CheckBox clearAllBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);

        clearPasswordsBox = (CheckBox) findViewById(R.id.clear_saved_passwords_button);
        clearHistoryBox = (CheckBox) findViewById(R.id.clear_history_button);
        clearCookiesBox = (CheckBox) findViewById(R.id.clear_cookies_and_data_button);
        clearCacheBox = (CheckBox) findViewById(R.id.clear_cache_data_button);
        resetNotificationBox = (CheckBox) findViewById(R.id.reset_notification_dialog_button);
        clearAllBox = (CheckBox) findViewById(R.id.clear_all_user_data_button);

        clearAllBox.setListener(new CheckBox.Listener() {
            @Override
            public void onCheckedChanged(final CheckBox checkBox) {
                boolean checked = checkBox.isChecked();
                // Checking the clear-all box checks and locks every other box; unchecking it only
                // unlocks them and leaves them checked.
                if (checked) {
                    clearPasswordsBox.setChecked(true);
                    clearCacheBox.setChecked(true);
                    clearCookiesBox.setChecked(true);
                    clearHistoryBox.setChecked(true);
                    resetNotificationBox.setChecked(true);
                }
                clearPasswordsBox.setEnabled(!checked);
                clearCacheBox.setEnabled(!checked);
                clearCookiesBox.setEnabled(!checked);
                clearHistoryBox.setEnabled(!checked);
                resetNotificationBox.setEnabled(!checked);
            }
        });

        ((Button) findViewById(R.id.ok)).setOnClickListener(this);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    public void onClick(View v) {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version check; clicks
        // after the activity is finishing or destroyed are ignored.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) || isFinishing()) {
            return;
        }
        // Box states are read for both buttons, but only OK acts on them; Cancel just finishes.
        boolean clearPasswords = clearPasswordsBox.isChecked();
        boolean clearHistory = clearHistoryBox.isChecked();
        boolean clearDataBases = clearCookiesBox.isChecked();
        boolean clearCache = clearCacheBox.isChecked();
        boolean resetNotificationDialog = resetNotificationBox.isChecked();
        boolean clearAllUserData = clearAllBox.isChecked();

        if (v.getId() == R.id.ok) {
            if (clearPasswords) {
                clearSavedPasswords();
            }
            if (clearHistory) {
                clearBrowsingHistory();
            }
            if (clearDataBases) {
                clearDatabases();
            }
            if (clearCache) {
                clearCache();
            }
            if (resetNotificationDialog) {
                resetNotificationDialog();
            }
            // This runs last because it sets mainActivityRunning to false, and the earlier steps
            // read that flag to choose between posting events and working directly.
            if (clearAllUserData) {
                clearAllUserData();
            }
            // The toast is shown only if at least one box was checked.
            if (clearPasswords || clearHistory || clearDataBases || clearCache || resetNotificationDialog||clearAllUserData) {
                Toast.makeText(this, R.string.data_cleared, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    private void clearCache() {
        if (mainActivityRunning) {
            EventDispatcher.post(new ClearCacheEvent());
        } else {
            WebViewUtils.clearCache(this);
        }
    }

    private void clearDatabases() {
        if (mainActivityRunning) {
            EventDispatcher.post(new PageDataClearEvent());
        } else {
            // On the direct path every entry in the app's databases folder except the kept names
            // is deleted; a missing folder makes listFiles return null, and nothing is deleted.
            String webViewDatabaseDir = getApplicationInfo().dataDir + "/databases";
            File folder = new File(webViewDatabaseDir);
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(java.io.File pathname) {
                    for (String keepDbName : keptDatabases) {
                        if (pathname.getName().equals(keepDbName)) return false;
                    }
                    return true;
                }
            });

            if (files != null) {
                for (File file : files) {
                    FileUtils.deleteFile(file);
                }
            }
        }
        // The related setting groups are reset on both paths.
        SettingsManager.getInstance().resetWebDataSettings();
        SettingsManager.getInstance().resetCookieSettings();
        SettingsManager.getInstance().resetStorageSettings();
        SettingsManager.getInstance().resetPermissionSettings();
        SettingsManager.getInstance().resetSiteSettings();
    }

    private void clearBrowsingHistory() {
        if (mainActivityRunning) {
            UrlHistory.getInstance().clear();
            RecentTitleList.getInstance().unregister();
        } else {
            // deleteDataFolder(4) removes files/ds/4 under the data directory.
            deleteDataFolder(4);
        }
    }

    private void resetNotificationDialog() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setNotificationDialogShown(false);
    }

    private void clearSavedPasswords() {
        if (mainActivityRunning) {
            EventDispatcher.post(new ClearSavedPasswordsEvent());
        } else {
            // deleteDataFolder(12) removes files/ds/C, because the folder name is the number in
            // upper-case hex.
            deleteDataFolder(12);
            // WebView's own username and password store is also cleared when the library is not
            // ready.
            if (!libraryReady) {
                WebViewUtils.clearUsernamePassword(WebViewDatabase.getInstance(this));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is true when the main activity was not running at the last refreshState, or after
        // clearAllUserData reset the flag.
        if (!mainActivityRunning) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Fade animations replace the default transition whenever the activity closes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void deleteDataFolder(int subFolderName) {
        FileUtils.deleteDirectory(getApplicationInfo().dataDir
                        + "/files/ds/" + toHexName(subFolderName),
                null);
    }

    private String toHexName(int number) {
        // Locale.US keeps the upper-casing independent of the device locale. Example: 255 gives
        // FF.
        return Integer.toHexString(number).toUpperCase(Locale.US);
    }

    private void refreshState() {
        mainActivityRunning = OperaApplication.getMainActivityRunning();
        libraryReady = LibraryManager.getInstance().isReady();
    }


    private void clearAllUserData() {
        if (mainActivityRunning) {
            EventDispatcher.post(new ClearAllUserDataEvent());
        }
        // The flag is cleared so that onDestroy ends the process after the data is wiped, even if
        // the main activity was running.
        mainActivityRunning = false;

        SettingsManager settingsManager = SettingsManager.getInstance();
        settingsManager.setUserDataCleared(true);

        String dataDir = getApplicationInfo().dataDir;

        String[] preferNames = DrarinoConstants.SHARED_PREFERENCE_NAMES;
        for (String preferName : preferNames) {
            SharedPreferences sharedPreferences = getSharedPreferences(preferName, MODE_PRIVATE);
            // commit writes synchronously, so the cleared preferences reach disk before the
            // directory deletion below.
            sharedPreferences.edit().clear().commit();
        }

        // lib and shared_prefs are spared; everything else under the data directory is deleted.
        String[] exceptDirs = new String[]{
                dataDir + "/lib",
                dataDir + "/shared_prefs"
        };

        FileUtils.deleteDirectory(dataDir + "/", exceptDirs);
    }

}
