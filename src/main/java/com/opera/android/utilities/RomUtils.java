/*
 * Works out which vendor Android build the device runs by reading one system property per known
 * ROM and testing it against a pattern. detectRomInfo tries the enum entries in a fixed order
 * once, when RomUtils is initialized, and caches the first hit; getRomName, getRomMajorVersion and
 * isVendorRom use that cached value, while isMiui and the other per-ROM tests read the property
 * again on each call.
 */
package com.opera.android.utilities;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RomUtils {

    /**
     * Each entry pairs a display name with the system property that carries its version and a
     * regex whose first group is the major version. UNKNOWN_ROM_INFO is the fallback and its
     * pattern has no group.
     */
    public enum RomInformation {

        EMUI_ROM_INFO           ("EMUI",       "ro.build.version.emui",  "\\w+_(\\d+).*"),
        /**
         * [v[V]] is the union class matching v or V. With (\d+)* the group may stay null, as for
         * "V" alone, and parseInt then fails and gives 0.
         */
        MIUI_ROM_INFO           ("MIUI",       "ro.miui.ui.version.name", "[v[V]](\\d+)*"),
        COLOROS_ROM_INFO        ("COLOROS",    "ro.build.version.opporom", "[v[V]](\\d+).*"),
        FUNTOUCH_ROM_INFO       ("FUNTOUCH",   "ro.vivo.os.version", "(\\d+).*"),
        FLYME_ROM_INFO          ("FLYME",      "ro.build.display.id", "Flyme\\s\\w*\\s*(\\d+).*"),
        YUNOS_ROM_INFO          ("YUNOS",      "ro.yunos.version", "(\\d+).*"),
        ZUI_ROM_INFO            ("ZUI",        "ro.com.zui.version", "(\\d+).*"),
        EUI_ROM_INFO            ("EUI",        "ro.letv.release.version", "(\\d+).*"),
        UNKNOWN_ROM_INFO        ("UNKNOWN",    "unknown.info", "Unknown info");

        private String mName;
        private String mVersionKey;
        private String mVersionPattern;

        RomInformation(String name, String versionKey, String versionPattern) {
            this.mName = name;
            this.mVersionKey = versionKey;
            this.mVersionPattern = versionPattern;
        }

        public String getName() {
            return mName;
        }

        private String getVersionPropKey() {
            return mVersionKey;
        }

        private String getVersionPattern() {
            return mVersionPattern;
        }

        public boolean isCurrentRom() {
            String prop = getVersionProp();
            if (TextUtils.isEmpty(prop)) {
                return false;
            }
            // The whole property must match, and an empty or missing property never does. The
            // pattern is compiled anew on each call.
            return Pattern.compile(mVersionPattern).matcher(prop).matches();
        }

        public String getVersionProp() {
            return DeviceInfoUtils.getSystemProperty(mVersionKey);
        }

        /**
         * Unlike isCurrentRom this uses find(). Example: a property "V5.2" under "[v[V]](\d+).*"
         * gives group 1 = "5" and so 5. A missing property, no match, a null or too long group, or
         * a pattern without a group all give 0.
         */
        public int getMajorVersion() {
            Pattern pattern = Pattern.compile(mVersionPattern);
            String prop = getVersionProp();
            if (prop != null) {
                Matcher matcher = pattern.matcher(prop);
                if (matcher.find()) {
                    try {
                        return Integer.parseInt(matcher.group(1));
                    } catch (Exception e) {
                        return 0;
                    }
                }
            }
            return 0;
        }
    }

    private static RomInformation currentRomInfo = detectRomInfo();

    /**
     * The first entry whose test passes wins, so a device matching two patterns reports the
     * earlier one in this order.
     */
    private static RomInformation detectRomInfo() {
        if (isMiui()) {
            return RomInformation.MIUI_ROM_INFO;
        } else if (isEmui()) {
            return RomInformation.EMUI_ROM_INFO;
        } else if (isColorOs()) {
            return RomInformation.COLOROS_ROM_INFO;
        } else if (isFuntouch()) {
            return RomInformation.FUNTOUCH_ROM_INFO;
        } else if (isFlyme()) {
            return RomInformation.FLYME_ROM_INFO;
        } else if (isYunos()) {
            return RomInformation.YUNOS_ROM_INFO;
        } else if (isZui()) {
            return RomInformation.ZUI_ROM_INFO;
        } else if (isEui()) {
            return RomInformation.EUI_ROM_INFO;
        }
        return RomInformation.UNKNOWN_ROM_INFO;
    }

    public static boolean isMiui() {
        return(RomInformation.MIUI_ROM_INFO.isCurrentRom());
    }

    public static boolean isEmui() {
        return(RomInformation.EMUI_ROM_INFO.isCurrentRom());
    }

    public static boolean isColorOs() {
        return(RomInformation.COLOROS_ROM_INFO.isCurrentRom());
    }

    public static boolean isFuntouch() {
        return(RomInformation.FUNTOUCH_ROM_INFO.isCurrentRom());
    }

    public static boolean isFlyme() {
        return(RomInformation.FLYME_ROM_INFO.isCurrentRom());
    }
    
    public static boolean isYunos() {
        return(RomInformation.YUNOS_ROM_INFO.isCurrentRom());
    }

    public static boolean isZui() {
        return(RomInformation.ZUI_ROM_INFO.isCurrentRom());
    }

    public static boolean isEui() {
        return(RomInformation.EUI_ROM_INFO.isCurrentRom());
    }

    public static String getRomName() {
        return currentRomInfo.getName();
    }

    public static int getRomMajorVersion() {
        return currentRomInfo.getMajorVersion();
    }

    /** True on any of the vendor ROMs detected above. */
    public static boolean isVendorRom() {
        return currentRomInfo != RomInformation.UNKNOWN_ROM_INFO;
    }

    /** True where the default browser is chosen on the app management page: the vendor ROMs. */
    public static boolean isManageAppsRom() {
        return isVendorRom();
    }
}
