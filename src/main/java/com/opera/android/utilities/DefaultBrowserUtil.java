/*
 * Decides whether and how the app can help the user make it the default browser, and shows a
 * bottom tip that leads there. Static initialization runs in field order: the ROM block list is
 * read from assets, supported is computed from it, and the static block then picks one
 * DefaultBrowserStrategy from the device's ROM checks; every public default query delegates to
 * that strategy. The tip's action either posts ShowDefaultBrowserEvent when another browser is
 * already default, or opens the strategy's settings screen and sets a flag that
 * onDefaultBrowserResult later consumes.
 */
package com.opera.android.utilities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BottomTipManager;
import unnamed.ShowDefaultBrowserEvent;
import com.opera.android.OpThemedToast;

public class DefaultBrowserUtil {
    /**
     * Must be declared before supported, because isRomSupported reads it during static
     * initialization.
     */
    private static final Map<String, Integer> romMinVersions = loadRomList();
    /**
     * Set when the tip opened a settings screen and cleared by onDefaultBrowserResult, so each
     * opening is answered once.
     */
    private static boolean pendingDefaultResult;
    /**
     * Has no initializer, so it stays null until the static block at the end runs createStrategy.
     */
    private static DefaultBrowserStrategy strategy;
    /**
     * Computed once at class load, before the static block, so createStrategy sees its final
     * value.
     */
    private static boolean supported = isRomSupported();

    /**
     * Default checks compare the package reported as default browser with this app's package.
     */
    public abstract static class BaseDefaultBrowserStrategy implements DefaultBrowserStrategy {
        @Override
        public boolean isDefaultBrowser() {
            return SystemUtil.getContext().getPackageName().equals(DefaultBrowserUtil.getDefaultBrowserPackage());
        }

        @Override
        public boolean hasOtherDefaultBrowser() {
            String defaultBrowserPackage = DefaultBrowserUtil.getDefaultBrowserPackage();
            // A null or empty package, or the "android" package that owns the system chooser,
            // means no browser is set as default.
            return (TextUtils.isEmpty(defaultBrowserPackage) || "android".equals(defaultBrowserPackage)) ? false : true;
        }

        @Override
        public boolean canClearDefault() {
            return false;
        }
    }

    /**
     * Same chooser-based behaviour as OtherStrategy with a different tip icon.
     */
    public static class MiUiLikeStrategy extends OtherStrategy {
        @Override
        public int getTipIconRes() {
            return R.drawable.set_default_browser_miui;
        }
    }

    /**
     * Reads the package manager's preferred-activity list instead of relying only on the reported
     * default package, and opens the preferred-list settings screen.
     */
    public static class MiUiStrategy extends SetDefaultBrowserInPreferredListSettings {
        @Override
        public boolean isDefaultBrowser() {
            return hasPreferredActivity(SystemUtil.getContext().getPackageName());
        }

        @Override
        public boolean hasOtherDefaultBrowser() {
            String defaultBrowserPackage = DefaultBrowserUtil.getDefaultBrowserPackage();
            // A null default package means no other default; otherwise that package must also
            // appear among the preferred activities.
            return defaultBrowserPackage == null ? false : hasPreferredActivity(defaultBrowserPackage);
        }

        private boolean hasPreferredActivity(String targetPackage) {
            List<IntentFilter> preferredFilters = new ArrayList<>();
            List<ComponentName> preferredActivities = new ArrayList<>();
            // Passing null as the package name asks for preferred activities of all packages; any
            // preferred activity of the target package counts, not only one for web links.
            SystemUtil.getActivity().getPackageManager().getPreferredActivities(preferredFilters, preferredActivities, null);
            for (ComponentName packageName : preferredActivities) {
                if (targetPackage.equals(packageName.getPackageName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fallback strategy that lets the user pick a browser in the system chooser.
     */
    public static class OtherStrategy extends BaseDefaultBrowserStrategy {
        // Opens the system chooser for a web link so the user can pick a default browser.
        @Override
        public void openDefaultSettings() {
            try {
                // A VIEW intent on a web address with the BROWSABLE and DEFAULT categories, aimed
                // explicitly at the system ResolverActivity, shows the browser chooser; a missing
                // activity is ignored, so the call may do nothing.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://events.example/event/error/error.html"));
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
                SystemUtil.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }

        @Override
        public boolean canClearDefault() {
            // Clearing is only suggested when another browser is currently default.
            return hasOtherDefaultBrowser();
        }

        @Override
        public int getTipIconRes() {
            return R.drawable.set_default_browser;
        }
    }

    public static class SetDefaultBrowserInManageAppSettings extends BaseDefaultBrowserStrategy {
        @Override
        public void openDefaultSettings() {
            try {
                Intent intent = new Intent();
                // Opens the system app-management list; a missing activity is ignored.
                intent.setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                SystemUtil.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }

        @Override
        public int getTipIconRes() {
            return R.drawable.set_default_browser_in_manage_app_settings;
        }
    }

    public static class SetDefaultBrowserInPreferredListSettings extends BaseDefaultBrowserStrategy {
        @Override
        public void openDefaultSettings() {
            try {
                Intent intent = new Intent();
                // Targets the Settings app's preferred-list screen by explicit class name; a
                // device without it raises ActivityNotFoundException, which is ignored.
                intent.setClassName("com.android.settings", "com.android.settings.applications.PreferredListSettings");
                SystemUtil.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }

        @Override
        public int getTipIconRes() {
            return R.drawable.set_default_browser_in_preferred_list_settings;
        }
    }

    /**
     * Used when the ROM is on the block list: nothing is reported as default, nothing opens and
     * the icon resource is 0.
     */
    public static class UnsupportedStrategy implements DefaultBrowserStrategy {
        @Override
        public boolean isDefaultBrowser() {
            return false;
        }

        @Override
        public boolean hasOtherDefaultBrowser() {
            return false;
        }

        @Override
        public boolean canClearDefault() {
            return false;
        }

        @Override
        public void openDefaultSettings() {
        }

        @Override
        public int getTipIconRes() {
            return 0;
        }
    }

    public interface DefaultBrowserStrategy {
        boolean canClearDefault();

        int getTipIconRes();

        boolean hasOtherDefaultBrowser();

        boolean isDefaultBrowser();

        void openDefaultSettings();
    }

    private static Map<String, Integer> loadRomList() {
        return loadRomListFromAssets(SystemUtil.getContext());
    }

    /**
     * An asset that cannot be opened yields null rather than an empty map; the stream is closed in
     * either case.
     */
    private static Map<String, Integer> loadRomListFromAssets(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("preinstall/rominfo/forbid_default_browser_rominfo.json");
            return parseRomList(inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Expects an object whose rom_list array holds objects with a Rom name and an integer
     * version_since. A JSON error stops parsing but keeps the entries already read, and a repeated
     * name keeps its last version.
     */
    private static Map<String, Integer> parseRomList(InputStream inputStream) {
        Map<String, Integer> hashMap = new HashMap<>();
        if (inputStream == null) {
            return hashMap;
        }
        String json = IOUtils.readToString(inputStream);
        try {
            JSONArray jSONArray = new JSONObject(json).getJSONArray("rom_list");
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                hashMap.put(jSONObject.getString("Rom"), jSONObject.getInt("version_since"));
            }
        } catch (JSONException e) {
        }
        return hashMap;
    }

    public static boolean isSupported() {
        return supported;
    }

    // Unsupported when the ROM is listed and its version is at least the listed one.
    private static boolean isRomSupported() {
        String romName = RomUtils.getRomName();
        // For example, a ROM listed with version_since 10 is supported at major version 9 and
        // unsupported from 10 on; unlisted ROMs are always supported.
        return !romMinVersions.containsKey(romName) || RomUtils.getRomMajorVersion() < romMinVersions.get(romName).intValue();
    }

    private static void openAppSettings(String packageName) {
        // An empty or null package does nothing; otherwise the system details screen for that
        // package opens, and a missing activity is ignored.
        if (!TextUtils.isEmpty(packageName)) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", packageName, null));
            try {
                SystemUtil.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    public static void openDefaultBrowserAppSettings() {
        openAppSettings(getDefaultBrowserPackage());
    }

    private static String getDefaultBrowserPackage() {
        // Falls back to null, which the strategies read as no default set.
        return DeviceInfoUtils.getDefaultBrowserOr(SystemUtil.getActivity(), null);
    }

    public static boolean hasOtherDefaultBrowser() {
        return strategy.hasOtherDefaultBrowser();
    }

    public static boolean needsManageAppsSetting() {
        // Vendor ROMs from major version 5 on, and ROMs RomUtils flags as manage-apps ROMs,
        // qualify for the app-management screen.
        if (RomUtils.isVendorRom() && RomUtils.getRomMajorVersion() >= 5) {
            return true;
        }
        if (!RomUtils.isManageAppsRom()) {
            return false;
        }
        return true;
    }

    public static boolean isPreferredListRom() {
        if (DeviceInfoUtils.isCustomRom()) {
            return true;
        }
        return false;
    }

    public static void openDefaultSettings() {
        strategy.openDefaultSettings();
    }

    public static boolean isDefaultBrowser() {
        return strategy.isDefaultBrowser();
    }

    public static void showDefaultBrowserTip() {
        // The tip is shown only on supported ROMs while this app is not the default.
        if (supported && !isDefaultBrowser()) {
            View view = LayoutInflater.from(SystemUtil.getContext()).inflate(R.layout.default_browser_tip, null);
            // The portrait bottom navigation bar height is passed to the tip as a pixel size.
            final BottomTipManager.BottomTip bottomTip = new BottomTipManager.BottomTip(BottomTipManager.TipType.FLOW, view, SystemUtil.getActivity().getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait));
            view.findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With another browser already default, settings are not opened; the event is
                    // posted instead, preceded by a hint to clear that default when the strategy
                    // allows it.
                    if (DefaultBrowserUtil.hasOtherDefaultBrowser()) {
                        if (DefaultBrowserUtil.canClearDefault()) {
                            OpThemedToast.makeText(SystemUtil.getContext(), R.string.should_clear_default_first, Toast.LENGTH_SHORT).show();
                        }
                        EventDispatcher.post(new ShowDefaultBrowserEvent());
                    } else {
                        // The flag is set before settings open so onDefaultBrowserResult knows
                        // this flow is waiting for an answer.
                        DefaultBrowserUtil.pendingDefaultResult = true;
                        DefaultBrowserUtil.openDefaultSettings();
                    }
                    // The tip is dismissed whichever branch ran.
                    BottomTipManager.dismiss(bottomTip);
                }
            });
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomTipManager.dismiss(bottomTip);
                }
            });
            BottomTipManager.show(bottomTip);
        }
    }

    public static void onDefaultBrowserResult() {
        // Acts only while a settings visit is pending: the flag is cleared before checking, then
        // success shows a toast and failure posts ShowDefaultBrowserEvent.
        if (pendingDefaultResult) {
            pendingDefaultResult = false;
            if (isDefaultBrowser()) {
                OpThemedToast.makeText(SystemUtil.getContext(), R.string.default_browser_setting_finished, Toast.LENGTH_SHORT).show();
            } else {
                EventDispatcher.post(new ShowDefaultBrowserEvent());
            }
        }
    }

    private static boolean isLegacyRom() {
        // Special ROMs, and vendor ROMs up to major version 4.
        return DeviceInfoUtils.isSpecialRom() || (RomUtils.isVendorRom() && RomUtils.getRomMajorVersion() <= 4);
    }

    public static int getTipIconRes() {
        return strategy.getTipIconRes();
    }

    public static boolean canClearDefault() {
        return strategy.canClearDefault();
    }

    /**
     * An unsupported ROM gets UnsupportedStrategy, and because strategy is then non-null the ROM
     * checks are skipped; a strategy already chosen is returned unchanged. Otherwise the first
     * matching check wins, in this order: custom ROM, manage-apps ROM, preferred-list ROM, legacy
     * ROM, then the chooser fallback.
     */
    private static synchronized DefaultBrowserStrategy createStrategy() {
        if (!supported) {
            strategy = new UnsupportedStrategy();
        }
        if (strategy == null) {
            Build.DEVICE.toLowerCase(Locale.US);
            if (DeviceInfoUtils.isCustomRom()) {
                strategy = new MiUiStrategy();
            } else if (needsManageAppsSetting()) {
                strategy = new SetDefaultBrowserInManageAppSettings();
            } else if (isPreferredListRom()) {
                strategy = new SetDefaultBrowserInPreferredListSettings();
            } else if (isLegacyRom()) {
                strategy = new MiUiLikeStrategy();
            } else {
                strategy = new OtherStrategy();
            }
        }
        return strategy;
    }

    static {
        // Runs after all the field initializers above, since static initializers execute in source
        // order.
        strategy = createStrategy();
    }
}
