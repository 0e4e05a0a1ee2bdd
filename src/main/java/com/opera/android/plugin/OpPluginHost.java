/*
 * Bridges string-keyed requests from plugins to browser services: set runs side-effecting commands
 * with loosely typed arguments, and get answers queries with a one-element array. Both compare the
 * key against fixed names in turn, so an unknown key matches no branch. The caller must pass
 * arguments in the exact order and runtime types each branch casts to, or a ClassCastException or
 * ArrayIndexOutOfBoundsException is thrown.
 */
package com.opera.android.plugin;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.SystemUtil;

import unnamed.BrightnessController;
import unnamed.BrowserController;
import unnamed.EventLogger;
import unnamed.NavigationRequest;
import unnamed.PluginTab;

public class OpPluginHost {
    
    /**
     * Returns true whether or not the key matched a branch; values is read by position, and the
     * positions differ for each key.
     */
    public static Boolean set(final String key, final Object... values) {
        if (key.equals("registerKeyEvent")) {
            // do nothing
        } else if (key.equals("lockScreenOrientation")) {
            // do nothing
        } else if (key.equals("restoreScreenOrientation")) {
            // do nothing
        } else if (key.equals("updateScreenBrightness")) {
            // A saved brightness is restored if one exists; otherwise -1 is passed to the
            // controller.
            if (BrightnessController.hasSavedBrightness()) {
                BrightnessController.setWindowBrightness(BrightnessController.getSavedBrightness());
            } else {
                BrightnessController.setWindowBrightness(-1);
            }            
        } else if (key.equals("exitPlugin")) {
            PluginTab tab = (PluginTab) values[0];
            tab.close();
        } else if (key.equals("gotoBrowser")) {
            EventDispatcher.post(new NavigationRequest((String) values[0], BrowserController.OpenSource.UiLink, true));
        } else if (key.equals("logEvent") && values.length == 4) {
            final EventLogger.Scope scope = EventLogger.Scope.values()[(Integer) values[0]];
            final boolean isPrivate = (Boolean) values[1];
            final String label = (String) values[2];
            final Object data = values[3];
            EventLogger.logRecord(scope, isPrivate, label, data);
        } else if (key.equals("hideStatusBar")) {
            final boolean hide = (Boolean) values[0];
            DisplayUtil.setFullscreen(hide);
        }
        
        return true;
    }
    
    /**
     * Each known key yields a single-element array, so callers read index 0; an unknown key
     * returns null, which callers must check for.
     */
    public static Object[] get(final String key) {
        if (key.equals("nightMode")) {
            return new Object[] { SettingsManager.getInstance().isNightMode() };
        } else  if (key.equals("uid")) {
            return new Object[] {
                    DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getApplicationContext())
            };
        } else if (key.equals("cid")) {
            return new Object[] {
                    DeviceInfoUtils.getCid2(SystemUtil.getApplicationContext())
            };
        } else if (key.equals("screenWidth")) {
            return new Object[] {
                    DeviceInfoUtils.getScreenWidth(SystemUtil.getApplicationContext())
            };
        } else if (key.equals("screenHeight")) {
            return new Object[] {
                    DeviceInfoUtils.getScreenHeight(SystemUtil.getApplicationContext())
            };
        } else if (key.equals("brand")) {
            return new Object[] {
                    DeviceInfoUtils.getBrand()
            };
        } else if (key.equals("platform")) {
            return new Object[] {
                    DeviceInfoUtils.getAndroidVersion()
            };
        } else if (key.equals("fullScreen")) {
            return new Object[] { 
                    SettingsManager.getInstance().isFullscreen()
            };
        } else if (key.equals("userAgent")) {
            // The enum constant's name is returned, not a full user agent string.
            return new Object[] {
                    SettingsManager.getInstance().getUserAgent().name()
            };
        } else if (key.equals("weixinAppid")) {
            return new Object[] {
                    "YOUR_WEIXIN_APP_ID"
            };
        } else {
            return null;
        }
    }
}
