/*
 * Start-up activity that can skip straight to the main activity and can place two home-screen
 * shortcuts. One shortcut opens the app, and the other passes the "drarino:search" URI. Shortcuts
 * are placed through CreateShortcutTask or a launcher INSTALL_SHORTCUT broadcast. shortcutExists
 * looks for an existing shortcut in the favorites table of the launcher provider that
 * findLauncherAuthority locates.
 */
package com.opera.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

import java.util.List;

public class DrarinoStartActivity extends BaseActivity {
	private void addShortcut(String title, Intent.ShortcutIconResource icon, Intent intent) {
		new CreateShortcutTask(this, title, icon, intent).execute(new Void[0]);
	}

	/**
	 * Matches rows in the launcher's favorites table by title and icon resource name. It returns
	 * false if no provider is found, the cursor is null or any exception is thrown. The cursor is
	 * closed before the count is returned.
	 */
	private boolean shortcutExists(String title, String iconResourceName) {
		try {
			String authority = findLauncherAuthority(getApplicationContext(),
					"com.android.launcher.permission.READ_SETTINGS");
			if (TextUtils.isEmpty(authority)) {
				return false;
			}
			ContentResolver resolver = getContentResolver();
			Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
			Cursor cursor = resolver.query(uri, new String[] { "title", "iconResource" },
					"title=? AND iconResource=?", new String[] { title, iconResourceName }, null);
			if (cursor != null) {
				boolean bool = cursor.getCount() > 0;
				cursor.close();
				return bool;
			}
		} catch (Exception localException) {
		}
		return false;
	}

	/**
	 * The "duplicate" extra set to false asks the launcher not to add a second copy. Any exception
	 * while sending is swallowed.
	 */
	final void sendInstallShortcut(String paramString,
			Intent.ShortcutIconResource paramShortcutIconResource, Intent paramIntent) {
		try {
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra("android.intent.extra.shortcut.NAME", paramString);
			intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", paramShortcutIconResource);
			intent.putExtra("android.intent.extra.shortcut.INTENT", paramIntent);
			intent.putExtra("duplicate", false);
			sendBroadcast(intent);
		} catch (Exception localException) {
		}
	}

	@Override
	public void addDefaultShortcuts() {
		super.addDefaultShortcuts();

		String title = getResources().getString(R.string.app_name_title);
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);
		// The app shortcut opens this activity with no data; the search shortcut below carries the
		// "drarino:search" URI.
		Intent intent = new Intent("android.intent.action.MAIN",null,this,DrarinoStartActivity.class);
		addShortcut(title, icon, intent);

		title = getResources().getString(R.string.search_shortcut_title);
		icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.search_shortcut_icon);
		intent = new Intent("android.intent.action.MAIN", Uri.parse("drarino:search"),
				this, DrarinoStartActivity.class);
		addShortcut(title, icon, intent);
	}

	@Override
	public Class getMainActivityClass() {
		return DrarinoMainActivity.class;
	}

	/**
	 * Goes through every installed package's content providers and returns the authority of the
	 * first one whose read or write permission equals the given permission. It returns null for an
	 * empty permission, a null package list or no match.
	 */
	private String findLauncherAuthority(Context paramContext, String paramString) {
		String auth = null;
		if (TextUtils.isEmpty(paramString)) {
			auth = null;
		} else {
			// 8 == PackageManager.GET_PROVIDERS
			List<PackageInfo> localList = paramContext.getPackageManager().getInstalledPackages(8);
			if (localList != null) {
				for (PackageInfo packageInfo : localList) {
					ProviderInfo[] arrayOfProviderInfo = packageInfo.providers;
					if (arrayOfProviderInfo != null) {
						for (ProviderInfo localProviderInfo : arrayOfProviderInfo) {
							if ((paramString.equals(localProviderInfo.readPermission)) || (paramString.equals(localProviderInfo.writePermission))) {
								return localProviderInfo.authority;
							}
						}
					}
				}
				return null;
			}
			auth = null;
		}
		return auth;
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		SettingsManager localSettingsManager = SettingsManager.getInstance();
		// When the setting asks for it, the activity hands off to the main activity at once.
		if (localSettingsManager.shouldLaunchDirectly())
			launchMainActivity();
	}
}
