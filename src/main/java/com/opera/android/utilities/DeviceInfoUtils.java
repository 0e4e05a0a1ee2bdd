package com.opera.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device, the network and this install of the app.
 */
public final class DeviceInfoUtils {

    public enum NetworkStatus {
        DISCONNECTED, WIFI, NOT_WIFI
    }

    public enum ConnectionType {
        NONE, WIFI, ETHERNET, TYPE_2G, TYPE_3G, TYPE_4G, TYPE_CELL_UNKNOWN, OTHER;

        /** The type as a key of configs and stats: "wifi", "2g", "3g", "4g" and so on. */
        public String getKey() {
            return name().replace("TYPE_", "").toLowerCase(java.util.Locale.US);
        }
    }

    private static final String PREFS_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_identifier";

    /** The most tabs open at once. */
    private static final int MAX_TAB_COUNT = 16;

    /** The preferences that getDeviceIdentifier opened; saveState writes them out. */
    private static SharedPreferences devicePrefs;

    private DeviceInfoUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static NetworkStatus getNetworkStatus(Context context) {
        if (!isConnected(context)) {
            return NetworkStatus.DISCONNECTED;
        }
        return isWifiConnected(context) ? NetworkStatus.WIFI : NetworkStatus.NOT_WIFI;
    }

    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionType.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return ConnectionType.ETHERNET;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionType.OTHER;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionType.TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return ConnectionType.TYPE_CELL_UNKNOWN;
            default:
                return ConnectionType.TYPE_3G;
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionName(Context context) {
        return getAppVersionName(context);
    }

    /**
     * An id of this install: made once at random and kept in the app's preferences.
     */
    public static synchronized String getDeviceIdentifier(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        devicePrefs = prefs;
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        return getDeviceIdentifier(context);
    }

    public static String getUid(Context context) {
        return getDeviceIdentifier(context);
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static String metaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;
            Object value = data == null ? null : data.get(name);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The build's branding, as the manifest's meta-data "branding" names it; "" when none.
     */
    public static String getBranding(Context context) {
        return metaData(context, "branding");
    }

    /**
     * The install's campaign, as the manifest's meta-data "campaign" names it; "" when none.
     */
    public static String getCampaign(Context context) {
        return metaData(context, "campaign");
    }

    /**
     * Free bytes in the app's internal storage.
     */
    public static long getInternalStorageTotal() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getTotalBytes();
    }

    /** The device's memory in bytes, as /proc/meminfo gives it; 0 when it can't be read. */
    public static long getTotalMemory() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/meminfo"));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // Unreadable: 0.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }

    public static long getInternalStorageAvailable() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /**
     * The system property's value as android.os.SystemProperties holds it; "" when unset or
     * unreadable.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            return (String) props.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The active network, or null when there is none.
     */
    public static NetworkInfo getActiveNetworkInfo2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The package's first install time in milliseconds, as a string; "" when unknown.
     */
    public static String getFirstInstallTime(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The extra information of the active mobile network (its access point name); null on Wi-Fi
     * or with no network.
     */
    public static String getMobileExtraInfo(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getExtraInfo() : null;
    }

    // The build's fields, as the system reports them.

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getBootloader() {
        return Build.BOOTLOADER;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    /** The radio firmware's version, "" when there is none. */
    public static String getRadio() {
        String radio = Build.getRadioVersion();
        return radio == null ? "" : radio;
    }

    /** The hardware serial number, which apps may no longer read: "unknown" then. */
    public static String getSerial() {
        return Build.SERIAL;
    }

    /** The access point name of the active mobile network; null on Wi-Fi or with no network. */
    public static String getApnName(Context context) {
        return getMobileExtraInfo(context);
    }

    public static int getMaxTabCount() {
        return MAX_TAB_COUNT;
    }

    /** A screen taller than 16:9 (18:9 and longer), with no room left for the title. */
    public static boolean isFullScreenDevice() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return shortSide > 0 && longSide * 9 > shortSide * 16;
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER) || RomUtils.isFlyme();
    }

    /** The requested orientation that keeps the screen as it is turned now. */
    public static int getScreenOrientationCode(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /** Writes what is kept here (the device identifier) out before the app may be stopped. */
    public static void saveState() {
        if (devicePrefs != null) {
            devicePrefs.edit().commit();
        }
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * "android_" and the Android version, e.g. "android_15".
     */
    public static String getPlatform() {
        return "android_" + Build.VERSION.RELEASE;
    }

    public static String[] getCpuAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /** The device's main instruction set (its first ABI), such as "arm64-v8a". */
    public static String getCpuArch() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** The ARM architecture version of the main ABI (5, 7 or 8); 0 on other processors. */
    public static int getCpuArchVersion() {
        String abi = getCpuArch();
        if (abi.startsWith("arm64")) {
            return 8;
        } else if (abi.startsWith("armeabi-v7")) {
            return 7;
        } else if (abi.startsWith("armeabi")) {
            return 5;
        }
        return 0;
    }

    /** The type of the active network (ConnectivityManager.TYPE_*); -1 with no network. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? -1 : info.getType();
    }

    public static String getClientVersion(Context context) {
        return getAppVersionName(context);
    }

    public static String getVersion(Context context) {
        return getAppVersionName(context);
    }

    public static String getUserId(Context context) {
        return getDeviceIdentifier(context);
    }

    /**
     * The distribution channel, as the manifest's meta-data "channel" names it; "" when none.
     */
    public static String getChannel(Context context) {
        return metaData(context, "channel");
    }

    public static String getChannelId(Context context) {
        return getChannel(context);
    }

    /**
     * The channel id sent with requests and stats: the distribution channel.
     */
    public static String getCid2(Context context) {
        return getChannel(context);
    }

    /**
     * The device id sent in place of the IMEI, which apps can't read: this install's id.
     */
    public static String getImei2(Context context) {
        return getDeviceIdentifier(context);
    }

    /**
     * The Wi-Fi MAC address as the system reports it to apps; "" when there is no Wi-Fi.
     */
    public static String getMacAddress2(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * The app's build number (its version code).
     */
    public static String getBuild(Context context) {
        return String.valueOf(getAppVersionCode(context));
    }

    /**
     * The package of the app that opens web links by default, or fallback when none is set (the
     * system's chooser answers then).
     */
    public static String getDefaultBrowserOr(Context context, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return fallback;
        }
        return info.activityInfo.packageName;
    }

    /**
     * MIUI, whose default apps are set in its preferred-activity list.
     */
    public static boolean isCustomRom() {
        return RomUtils.isMiui();
    }

    /**
     * Flyme, which sets the default browser through the system chooser as old vendor ROMs do.
     */
    public static boolean isSpecialRom() {
        return RomUtils.isFlyme();
    }

    /**
     * The network as a word: "wifi", "2g", "3g", "4g", "other" or "none".
     */
    public static String getNetworkTypeName(Context context) {
        switch (getConnectionType(context)) {
            case WIFI:
                return "wifi";
            case TYPE_2G:
                return "2g";
            case TYPE_3G:
                return "3g";
            case TYPE_4G:
                return "4g";
            case ETHERNET:
            case TYPE_CELL_UNKNOWN:
            case OTHER:
                return "other";
            default:
                return "none";
        }
    }

    /**
     * The mobile carrier, as its network code names it: { "CMCC", "UNICOM", "TELECOM" or "" for
     * another or none, the network operator's name }.
     */
    public static String[] getCarrierInfo(Context context) {
        String op = networkOperator(context);
        String carrier = "";
        if (op.startsWith("460") && op.length() == 5) {
            switch (op.substring(3)) {
                case "00": case "02": case "04": case "07": case "08":
                    carrier = "CMCC";
                    break;
                case "01": case "06": case "09":
                    carrier = "UNICOM";
                    break;
                case "03": case "05": case "11":
                    carrier = "TELECOM";
                    break;
                default:
                    break;
            }
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return new String[] { carrier, name == null ? "" : name };
    }

    /** The device's first IPv4 address that is not the loopback one; "" when it has none. */
    public static String getLocalIpv4() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface nif : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to read.
        }
        return "";
    }

    private static String networkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getNetworkOperator();
        return op == null ? "" : op;
    }

    /**
     * Pages may be kept as bitmap snapshots (for the tab menu and a cached start page) unless the
     * system counts the device as low on memory.
     */
    public static boolean isSnapshotSupported(Context context) {
        return !isLowEndDevice(context);
    }

    /**
     * True on a device that the system counts as low on memory.
     */
    public static boolean isLowEndDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /**
     * The external downloaders hand files to the system download manager; without it they can't
     * run here.
     */
    public static boolean isFirstDownloaderUnsupported(Context context) {
        return context.getSystemService(Context.DOWNLOAD_SERVICE) == null;
    }

    public static boolean isSecondDownloaderSupported(Context context) {
        return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
    }

    /**
     * Unpacks the files of a downloaded package (a zip) into dir, each under its own name.
     */
    public static boolean copyFile(File archive, File dir) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(archive));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * A dialog at start can be shown only while this app is in the foreground.
     */
    public static boolean isContinueDialogSupported(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The SIM's subscriber id (IMSI), "" when there is none or it may not be read.
     */
    public static String getSubscriberId2(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The SIM card's serial number (ICCID), the fallback when there is none or it may not be read.
     */
    public static String getIccid(Context context, String fallback) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getSimSerialNumber();
            return id == null ? fallback : id;
        } catch (SecurityException e) {
            return fallback;
        }
    }

    /**
     * The mobile country code of the network, "" without one.
     */
    public static String getMcc(Context context) {
        String op = networkOperator(context);
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    /**
     * The mobile network code of the network, "" without one.
     */
    public static String getMnc(Context context) {
        String op = networkOperator(context);
        return op.length() > 3 ? op.substring(3) : "";
    }

    /**
     * The id of the GSM cell the phone is in, "" when there is none or it may not be read.
     */
    public static String getCellId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            android.telephony.CellLocation location = tm == null ? null : tm.getCellLocation();
            if (location instanceof android.telephony.gsm.GsmCellLocation) {
                int cid = ((android.telephony.gsm.GsmCellLocation) location).getCid();
                return cid < 0 ? "" : String.valueOf(cid);
            }
        } catch (SecurityException e) {
            // no location permission
        }
        return "";
    }

    /** The MD5, in hex, of the id sent as the IMEI (getImei2); "" until that id has been read. */
    public static String getImeiHash() {
        String id = devicePrefs == null ? null : devicePrefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's facts as JSON in Base64, for servers and pages: its id, model, system, app
     * version and screen, and with withNetwork also the network and carrier. urlSafe gives the
     * URL-safe alphabet.
     */
    public static String buildEncodedDeviceInfo(Context context, boolean withNetwork, boolean urlSafe) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", getDeviceIdentifier(context));
            info.put("model", getModel());
            info.put("brand", getBrand());
            info.put("os", getAndroidVersion());
            info.put("version", getAppVersionName(context));
            info.put("width", getScreenWidth(context));
            info.put("height", getScreenHeight(context));
            if (withNetwork) {
                info.put("network", getNetworkTypeName(context));
                info.put("carrier", getCarrierInfo(context)[0]);
                info.put("mcc", getMcc(context));
                info.put("mnc", getMnc(context));
            }
        } catch (JSONException e) {
            return "";
        }
        int flags = Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0);
        return Base64.encodeToString(info.toString().getBytes(), flags);
    }

    /** The device as the logs name it: maker, model and Android release. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** The device as getDeviceInfo() names it, with its screen size. */
    public static String getDeviceInfo(Context context) {
        return getDeviceInfo() + " " + getScreenWidth(context) + "x" + getScreenHeight(context);
    }

    public static String getDeviceInfoKey() {
        return "device";
    }

    /** The context of a logged event: the network it ran on and the app's version. */
    public static String getContextInfo(Context context) {
        return getNetworkTypeName(context) + " " + getAppVersionName(context);
    }

    public static String getContextInfoKey() {
        return "context";
    }

    /** Events are keyed by the network they ran on. */
    public static String getEventKey(Context context) {
        return getNetworkTypeName(context);
    }

    /** A debuggable build logs every probe event, not only the listed ones. */
    public static boolean isFullLoggingEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The web engine: the system WebView's package and version; "" when none is known. */
    public static String getCore() {
        PackageInfo info = android.webkit.WebView.getCurrentWebViewPackage();
        return info == null ? "" : info.packageName + " " + info.versionName;
    }

    /** True once for this install: the first call after it answers true, later ones false. */
    public static synchronized boolean shouldReportInstall(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean("install_reported", false)) {
            return false;
        }
        prefs.edit().putBoolean("install_reported", true).apply();
        return true;
    }

    /**
     * The last known position as (longitude, latitude) text; two empty strings when none is known
     * or the app may not read it.
     */
    public static Pair<String, String> getLocationPair(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager == null ? null : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                return new Pair<>(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no such provider: no position.
        }
        return new Pair<>("", "");
    }
}
