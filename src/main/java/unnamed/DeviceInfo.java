/*
 * Static helpers that read device, network and package state, plus a few that start activities for
 * links, app launches and APK installs. Several getters cache their first result in static fields:
 * IMEI, Android ID, OS version, screen size and operator. onNetworkChanged clears only the
 * operator cache and paramCache, so the others last for the life of the process. Most readers
 * catch their own exceptions and return a fixed fallback, so the request body in AdClient usually
 * gets a value. getOsVersion is synchronized, while the other caches are read and written without
 * locking.
 */
package unnamed;

import com.opera.android.utilities.IOUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备信息封装
 */

public class DeviceInfo {
    static String prefsName = "drarino_ad_sdk_prefs";
    private static String hiddenFileName = ".drarino_ad_sdk";
    private static String sdkName = "drarino_ad_sdk";

    /**
     * Cleared on every network change together with the operator cache.
     */
    private static Map<String, Object> paramCache = new HashMap<>();

    /**
     * Used when the release string is empty or yields no parsable number.
     */
    private static final OsVersion defaultOsVersion = new OsVersion(4,0,0);

    /**
     * Once set, including to the fallback placeholder, this is never reset in this class, so the
     * lookup runs at most once per process unless it leaves the field null.
     */
    private static String imeiCache = null;
    private static String androidIdCache;



    private static OsVersion osVersionCache = null;
    private static ScreenSize screenSizeCache = null;
    private static String operatorCache = null;


    /**
     * Called on every connectivity change: the operator and the cached parameters are read again
     * when next asked for.
     */
    public static void onNetworkChanged(Context context) {
        // Only the network-dependent values are dropped here. IMEI, Android ID, OS version and
        // screen size stay cached.
        operatorCache = null;
        paramCache.clear();
    }

   /**
    * Uses getImei on API 26 and above and getDeviceId below that. Any exception, for example a
    * missing permission or a null manager, is caught and replaced by a fixed placeholder. The
    * placeholder is then cached, so later calls do not retry.
    */
   public static String getImei3(Context context) {
        if (imeiCache != null) {
            return imeiCache;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                imeiCache = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            } else {
                imeiCache = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imeiCache)) {
            imeiCache = "000000000000000";
        }

        return imeiCache;
    }

    /**
     * Reads only the Wi-Fi address. An int of 0 means no Wi-Fi address, and that case, a failed
     * validity check or any exception all return the loopback string. On mobile data this
     * therefore always returns the loopback string.
     */
    public static String getIpAddress2(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                int ip = wifiManager.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    String result = Formatter.formatIpAddress(ip);
                    if (isValidIp(result)) {
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    /**
     * Below API 23 it asks WifiInfo. On API 23 and above it reads the first line of the address
     * file under /sys/class/net for the interface named by the wifi.interface property. An
     * IOException leaves the empty string. readLine returns null on an empty file, so the result
     * can be null.
     */
    public static String getMacAddress4(Context context) {
        String macAddress = "";
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            WifiManager wifiManager = getWifiManager(context);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null &&
                    wifiManager.getConnectionInfo().getMacAddress() != null) {
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
            }
        } else {
            BufferedReader reader = null;
            String filePath = "/sys/class/net/" + getSystemProperty(context, "wifi.interface") + "/address";

            try {
                reader = new BufferedReader(
                        new FileReader(filePath), 128);
                macAddress = reader.readLine();

            } catch (IOException e) {
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return macAddress;
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection. Any failure there is
     * swallowed and leaves null, which triggers the fallback to build.prop.
     */
    static String getSystemProperty(Context context, String propName) {
        String result = null;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", String.class);
            Object[] params = new Object[1];
            params[0] = new String(propName);
            // get is static, so invoke ignores the receiver, and passing the Class object works.
            result = (String) method.invoke(SystemProperties, params);
        } catch (Exception e) {
        }
        // fall back to reading build.prop directly
        if (result == null) {
            result = readBuildProperty(propName);
        }
        return result;
    }


    /**
     * Loads build.prop from the system root directory as Java properties. Returns null when the
     * file is absent, unreadable, or lacks the key.
     */
    private static String readBuildProperty(String propName) {
        String result = null;
        File file = new File(Environment.getRootDirectory(), "build.prop");
        if (!file.exists()) {
            return result;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            Properties props = new Properties();
            props.load(fis);
            result = props.getProperty(propName, null);
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Catches Throwable, so callers only need to check for null.
     */
    private static WifiManager getWifiManager(Context context) {
        try {
            return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }catch (Throwable t) {
            return null;
        }

    }


    /**
     * Only SecurityException is caught, so the empty default survives only in that case. Otherwise
     * the manager's return value, possibly null, is passed straight through.
     */
    public static String getImsi(Context context) {
        String subscriberId = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = tm.getSubscriberId();
        } catch (SecurityException e) {

        }

        return subscriberId;
    }


    /**
     * An empty id is replaced by a fixed placeholder and cached. If getString throws, the cache
     * stays null, so the next call tries again.
     */
    public static String getAndroidId(Context context) {
        if (androidIdCache != null){
            return androidIdCache;
        }
        try {
            androidIdCache = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            androidIdCache = TextUtils.isEmpty(androidIdCache)?"0000000000000000":androidIdCache;
        }catch (Throwable t) {
        }
        return androidIdCache;
    }

    public synchronized static OsVersion getOsVersion() {
        if(osVersionCache != null) {
            return osVersionCache;
        } else {
            String verRelease = Build.VERSION.RELEASE;
            if(TextUtils.isEmpty(verRelease)) {
                osVersionCache = defaultOsVersion;
            } else {
                try {
                    Pattern pattern = Pattern.compile("(\\d+\\.)*\\d+");
                    Matcher matcher = pattern.matcher(verRelease);
                    matcher.find();
                    String version = matcher.group();
                    // After a successful group() the string is never null and split gives at least
                    // one part, so the length branch picks how many parts to use.
                    String[] v = version != null?version.split("\\."):null;
                    if(v != null && v.length != 0) {
                        if(v.length == 1) {
                            osVersionCache = new OsVersion(Integer.valueOf(v[0]), 0, 0);
                        } else if(v.length == 2) {
                            osVersionCache = new OsVersion(Integer.valueOf(v[0]), Integer.valueOf(v[1]), 0);
                        } else {
                            osVersionCache = new OsVersion(Integer.valueOf(v[0]), Integer.valueOf(v[1]), Integer.valueOf(v[2]));
                        }
                    } else {
                        osVersionCache = defaultOsVersion;
                    }
                } catch (Exception e) {
                    osVersionCache = defaultOsVersion;
                }
            }

            return osVersionCache;
        }
    }

    /**
     * Captured from DisplayMetrics in pixels on first call and never refreshed, so later
     * orientation or display changes are not reflected.
     */
    public static ScreenSize getScreenSize(Context context) {
        if(screenSizeCache != null) {
            return screenSizeCache;
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenSizeCache = new ScreenSize(metrics.widthPixels, metrics.heightPixels);
            return screenSizeCache;
        }
    }

    /**
     * getNetworkOperator returns the numeric MCC+MNC string. An empty result is cached too, until
     * onNetworkChanged clears it.
     */
    public static String getOperatorName(Context context) {
        if(operatorCache != null) {
            return operatorCache;
        } else {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorCache = manager.getNetworkOperator();
            return operatorCache;
        }
    }

    /**
     * Wi-Fi maps to WIFI. Mobile types map to CELL_2G, CELL_3G or CELL_4G; for example, HSPAP
     * gives CELL_3G and LTE gives CELL_4G. IWLAN, any unlisted mobile type, other transports and
     * no active network all give UNKNOWN.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null) {
            if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }

            if(ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                switch(tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "CELL_2G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "CELL_3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "CELL_4G";
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    default:
                        return "UNKNOWN";
                }
            }
        }

        return "UNKNOWN";
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }


    /**
     * Resolves the default activity for the intent and returns its application's label. Returns
     * defaultLabel when nothing resolves or any exception occurs.
     */
    public static String getAppLabel(Context context, Intent i, String defaultLabel) {
        try {
            PackageManager pm = context.getPackageManager();
            ResolveInfo candidate = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (candidate != null) {
                String appName = candidate.activityInfo.applicationInfo.loadLabel(pm).toString();
                return appName;
            }
        } catch (Exception e) {
            return defaultLabel;
        }

        return defaultLabel;
    }

    /**
     * Parses an intent: URI and starts it in a new task with single-top. Returns false on a parse
     * error or when no activity matches; other exceptions propagate.
     */
    public static boolean startIntentUri(Context context, String fallbackUrl) {
        boolean startSuccess = false;
        try {
            Intent intent = Intent.parseUri(fallbackUrl, Intent.URI_INTENT_SCHEME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            startSuccess = true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return startSuccess;
    }

    /**
     * getPackageArchiveInfo returns null for an unreadable archive, so this returns null in that
     * case.
     */
    public static String getArchivePackageName(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return packageInfo == null?null:packageInfo.packageName;
    }

    /**
     * Returns false for an empty name or when the package manager reports the package as not
     * found.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }
    /**
     * Does nothing when the package has no launcher intent.
     */
    public static void launchPackage(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Create a new Intent with action MAIN and flags
        // FLAG_ACTIVITY_NEW_TASK
        Intent start = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (start != null) {
            context.startActivity(start);
        }
    }

    public static boolean isValidIp(String ip) {
        return !TextUtils.isEmpty(ip) && ip.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
    }


    /**
     * A failed lookup gives null, which counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo4(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo mobile = getActiveNetworkInfo4(context);
        return mobile != null && mobile.isConnected() && mobile.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Below API 24 it uses a file URI. From API 24 on it uses a FileProvider content URI with
     * authority packageName + ".provider", which must match a provider declared for the app or
     * getUriForFile throws. Returns true once startActivity returns; if no installer handles the
     * intent, the exception propagates.
     */
    public static boolean installApk(Context context, File file) {
        if (file == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            //provider authorities
            String packageName = context.getPackageName();
            uri = FileProvider.getUriForFile(context, packageName + ".provider", file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        return true;
    }
    //获取NetworkInfo
    private static NetworkInfo getActiveNetworkInfo4(Context context) {
        try {
            ConnectivityManager manager = getConnectivityManager(context);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    //获取网络服务类:ConnectivityManager
    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Immutable version triple, filled by getOsVersion and sent as major, minor and micro in the
     * request body.
     */
    public static class OsVersion {
        public final int major;
        public final int minor;
        public final int micro;

        OsVersion(int major, int minor, int micro) {
            this.major = major;
            this.minor = minor;
            this.micro = micro;
        }
    }

    /**
     * Pixel dimensions from the display metrics at the time of the first getScreenSize call.
     */
    public static class ScreenSize {
        public final int width;
        public final int height;

        ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }


}
