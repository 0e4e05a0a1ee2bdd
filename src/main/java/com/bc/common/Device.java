/*
 * Collects device, network, Wi-Fi, location and identity details for an Android app through static
 * methods that cache their results in static fields for the life of the process. Identifiers
 * follow a tiered lookup: the in-memory field, then SharedPreferences (keys "m1", "si" and
 * "user_agent"), then a live system query whose result is written back to both. A MAC-based unique
 * id is also kept as hidden files in the app cache directory and in external storage. Many lookups
 * need runtime permissions and return an empty string, null or false when those are missing. The
 * IMSI and cell-location queries are throttled to once per 60 seconds. startBackgroundTasks moves
 * the slower IMEI and user-agent lookups onto a shared executor.
 */
package com.bc.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.bc.common.util.IoUtils;
import com.bc.common.util.Logger;
import com.bc.common.util.PermissionUtils;
import com.bc.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**Device enviroment class */
public final class Device {
    private static final String TAG = "Device";
    /**
     * In-memory caches shared by the getters below, held for the life of the process; an empty
     * string means not loaded yet, so the getters query again.
     */
    private static String imei = "";
    private static String androidId = "";
    private static String imsi = "";
    private static String macAddress = "";
    private static String deviceIdCache = "";
    private static String userAgent = "";
    private static String defaultUserAgent = "";
    private static String serialNo = "";
    /**
     * Set once an escaped user agent has been persisted, or once startBackgroundTasks has queued
     * its build; startBackgroundTasks checks it so later calls skip queuing that work.
     */
    private static boolean userAgentSaved = false;
    /**
     * -1 means not read yet; getTargetSdkVersion caches only values above zero.
     */
    private static int targetSdkVersion = -1;
    /**
     * Set by fetchImei after a valid IMEI is saved, and by startBackgroundTasks when it queues the
     * fetch, so later calls do not queue it again.
     */
    private static boolean imeiSaved = false;
    /**
     * Gates the font cleanup job in startBackgroundTasks.
     */
    private static boolean backgroundTasksStarted = false;

    /**
     * Created lazily by loadImsi, getCellLocation and getImeiFromTelephony, then reused by all
     * three; package-private, so other code in the package can also read or set it.
     */
    static TelephonyManager telephonyManager = null;
    /**
     * Epoch-millisecond times of the last live IMSI and cell-location lookups; getImsi and
     * getCellLocation skip a new query within 60000 ms of these times.
     */
    private static long imsiTime = 0;
    private static long cellLocationTime = 0;
    /**
     * Last cell location returned, reused inside the 60-second window; it may be null.
     */
    private static android.telephony.CellLocation cachedCellLocation;
    private static long lastMacTime = 0;

    public static String getModel() {
        return Build.MODEL;
    }

    public static String intToIp(int ipAddress) {

        StringBuilder sb = new StringBuilder();
        sb.append(ipAddress & 255).append(".");
        sb.append((ipAddress >> 8) & 255).append(".");
        sb.append((ipAddress >> 16) & 255).append(".");
        sb.append((ipAddress >> 24) & 255);

        return sb.toString();
    }

    /**
     * Returns the cached id once it is set. A null or empty system value counts as empty, so the
     * next call queries again.
     */
    public static String getAndroidId(Context context) {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }

        String string = Settings.Secure.getString(context.getContentResolver(), "android_id");

        // Left-pad short ids with zeros to 16 characters.
        if (!TextUtils.isEmpty(string) && string.length() < 16) {
            // For example, "abc123" (6 characters) gets ten zeros and becomes "0000000000abc123".
            // Ids of 16 or more characters pass through unchanged.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16 - string.length(); i++) {
                sb.append("0");
            }
            sb.append(string);
            string = sb.toString();
        }
        androidId = string;
        return androidId;
    }


    /**
     * Live IMSI lookup; getImsi calls it with the timestamp t it has already taken. Without
     * READ_PHONE_STATE it returns null and leaves imsi and imsiTime unchanged.
     */
    public static String loadImsi(Context context, long t) {

        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager != null) {
            try {
                String subscriberId = telephonyManager.getSubscriberId();
                // The field and the timestamp are both set before the preference write, so even a
                // null subscriber id opens the 60-second throttle window in getImsi.
                imsi = subscriberId;
                imsiTime = t;

                // A null id is stored as an empty string. getImsi later reads that non-null value
                // back and returns it without a live query.
                SharedPreferencesUtils.putStringSP(context, "si", subscriberId == null ? "" : subscriberId);
                return subscriberId;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Last IMEI source for getImeiFromTelephony: it calls the no-argument getDeviceId. It returns
     * an empty string when the permission is missing, the manager is null or the call throws; a
     * null from the platform is passed through.
     */
    @SuppressLint("MissingPermission")
    private static String getDeviceIdFromManager(Context context, TelephonyManager telephonyManager) {
        boolean hasPhoneStatePermission = PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);

        if (!hasPhoneStatePermission) {
            return "";
        }

        if (telephonyManager != null) {
            try {
                return telephonyManager.getDeviceId();
            } catch (Throwable th) {
                return "";
            }
        }
        return "";
    }

    /**
     * Lookup order: a non-empty in-memory value, then the 60-second throttle, then the "si"
     * preference if useStored is true, then a live query through loadImsi.
     */
    public static String getImsi(Context context, boolean useStored) {
        if (!TextUtils.isEmpty(imsi)) {
            return imsi;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Within 60000 ms of the last live lookup, in either direction if the clock moves, the
        // cached value is returned even when it is empty or null. This stops repeated calls from
        // reaching the telephony service.
        if (Math.abs(currentTimeMillis - imsiTime) < 60000) {
            return imsi;
        }
        String imsi1 = null;
        if (useStored) {
            imsi1 = SharedPreferencesUtils.getStringSP(context, "si", null);
            // A stored empty string is non-null, so it is also returned here.
            if (imsi1 != null) {
                imsi = imsi1;
                return imsi;
            }
        }
        return loadImsi(context, currentTimeMillis);
    }


    /**
     * Calls a TelephonyManager method that takes one int slot index, through reflection. Any
     * failure, such as a method that does not exist on the running platform or a result that is
     * not a String, gives an empty string. A null result from the method is returned as null.
     */
    private static String invokeTelephonyMethod(TelephonyManager telephonyManager, String methodName, int slotIndex) {
        if (telephonyManager == null) {
            return "";
        }
        try {
            Class cls = Class.forName("android.telephony.TelephonyManager");
            return (String) cls.getMethod(methodName, new Class[]{Integer.TYPE}).invoke(telephonyManager, new Object[]{Integer.valueOf(slotIndex)});
        } catch (Throwable th) {
            return "";
        }
    }


    /**
     * Reads a system property through the hidden SystemProperties.get(key, default), using
     * reflection. If the reflection fails, it logs the error and returns the given default
     * unchanged.
     */
    public static String getSystemProperty(String key, String value) {
        String ret = value;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            ret = (String) (get.invoke(c, key, value));
        } catch (final Exception e) {
            Logger.error("Device", "getProperty exception: " + e.getMessage());
        }

        return ret;
    }


    /**
     * Returns up to five access points from the last Wi-Fi scan, one per SSID, with the strongest
     * signals first. mygetwifi, such as the result of getCurrentWifiAp, is put into the map first
     * so the connected network stays in the set. Returns null when the scan list is empty or any
     * step throws.
     */
    @SuppressLint("MissingPermission")
    public static List<WifiAp> getNearbyWifiAps(Context context, WifiAp mygetwifi) {

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            List<ScanResult> results = wm.getScanResults();
            List<WifiAp> wifiApsList = null;
            int size = results.size();
            Logger.info("Device", "getWifiApList size = " + size);

            if (size == 0) {
                return null;
            }

            // Only the first 50 scan results are considered, in the order the platform lists them.
            int MAX_WIFI_SIZE = 50;
            if (size > MAX_WIFI_SIZE) {
                size = MAX_WIFI_SIZE;
            }

            HashMap<String, WifiAp> wiFiHashMap = new HashMap<String, WifiAp>();

            if (mygetwifi != null) {
                wiFiHashMap.put(mygetwifi.getSsid(), mygetwifi);
            }
            int j = 0;
            while (j < size) {
                ScanResult result = results.get(j);
                String ssid = result.SSID;
                int rssi = result.level;

                // Keep the connected AP and the stronger signal for each SSID.
                WifiAp wifiAp;
                // An entry is replaced when the SSID is new, maps to null, or holds an unconnected
                // AP whose RSSI magnitude is at least the new one's. For example, with -70 stored
                // and -50 scanned, 70 >= 50, so the -50 reading replaces it; a scanned -80 is
                // skipped. A connected AP is never replaced.
                if (!wiFiHashMap.containsKey(ssid) || (wifiAp = wiFiHashMap.get(ssid)) == null
                        || !wifiAp.isConnected() && Math.abs(wifiAp.getRssi()) >= Math.abs(rssi)) {
                    WifiAp mWifiAp = new WifiAp();
                    mWifiAp.setBssid(removeColons(result.BSSID));
                    mWifiAp.setRssi(rssi);
                    mWifiAp.setFrequency(result.frequency);
                    mWifiAp.setSsid(ssid);
                    wiFiHashMap.put(ssid, mWifiAp);
                }
                j++;
            }


            // The sort puts the smallest RSSI magnitudes, the strongest signals, first; only the
            // first five entries are copied out.
            List<Map.Entry<String, WifiAp>> wiFiHashMapList = sortWifiEntries(wiFiHashMap);
            if (wiFiHashMapList != null) {
                wifiApsList = new ArrayList<WifiAp>();
                int i = 0;

                for (Map.Entry<String, WifiAp> entry : wiFiHashMapList) {
                    if (i >= 5) {
                        break;
                    }
                    i++;

                    WifiAp location = entry.getValue();
                    wifiApsList.add(location);
                }

            } else {
                Logger.error("Device", "getWifiApList wiFiHashMapList is null");
            }
            return wifiApsList;
        } catch (Exception ignored) {
            Logger.error(TAG, "getWifiApList Exception " + ignored);
            return null;
        }
    }

    /**
     * Sorts map entries by ascending absolute RSSI, so -40 comes before -75. The result is a new
     * list and the map itself is not changed. Collections.sort is stable, so ties keep the HashMap
     * iteration order.
     */
    private static List<Map.Entry<String, WifiAp>> sortWifiEntries(HashMap<String, WifiAp> wiFiHashMap) {
        List<Map.Entry<String, WifiAp>> wiFiHashMapList = new ArrayList(wiFiHashMap.entrySet());
        Collections.sort(wiFiHashMapList, new Comparator<Map.Entry<String, WifiAp>>() {
            public int compare(Map.Entry<String, WifiAp> o1, Map.Entry<String, WifiAp> o2) {
                int l = (Math.abs(o1.getValue().getRssi()) - Math.abs(o2.getValue().getRssi()));
                if (l > 0) {
                    return 1;
                }
                return l == 0 ? 0 : -1;
            }
        });
        return wiFiHashMapList;
    }


    /**
     * Stores the MAC-based id as a hidden dot-file named from DigestUtils.hash("mac_address"),
     * once in external storage and once in the app cache directory; readMacFile looks for the same
     * two names. An existing file is left alone, so the first value written stays. A failed write
     * is printed and skipped, and the second copy is still tried.
     */
    private static void writeMacFiles(Context context, String mac_address) {

        File file = Environment.getExternalStorageDirectory();
        File file2 = context.getCacheDir();
        String name = com.bc.utils.DigestUtils.hash("mac_address");
        File file3 = new File(file, "." + name);
        File file4 = new File(file2, "." + name);
        FileOutputStream fileOutputStream = null;
        if (!file3.exists()) {
            try {
                fileOutputStream = new FileOutputStream(file3);
                fileOutputStream.write(mac_address.getBytes());
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fileOutputStream);
            }

        }
        if (!file4.exists()) {
            try {
                fileOutputStream = new FileOutputStream(file4);
                fileOutputStream.write(mac_address.getBytes());
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fileOutputStream);
            }
        }


    }


    /**
     * Fallback criteria for requestLocation when the network provider cannot be used: coarse
     * accuracy and low power, with no cost, speed, bearing or altitude.
     */
    private static Criteria buildCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * Registers listener for updates and at once delivers the last known fix to it. Returns false
     * for a null argument, no location permission, no enabled network or GPS provider, no usable
     * provider, no last known fix, or an exception.
     */
    @SuppressLint("MissingPermission")
    public static boolean requestLocation(Context context, LocationListener listener) {
        if (context == null || listener == null) {
            return false;
        }

        if (!hasLocationPermission(context)) {
            Logger.error("Device has no ACCESS_COARSE_LOCATION");
            return false;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!isLocationEnabled(context, locationManager)) {
            Logger.info(TAG, " location manager is not available");
            return false;
        } else {
            List<String> providers = locationManager.getAllProviders();
            String provider = null;
            // The network provider is used when it exists and is enabled. Otherwise
            // getBestProvider picks an enabled provider that matches buildCriteria, or returns
            // null.
            if (providers.contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                provider = locationManager.getBestProvider(buildCriteria(), true);
            }

            if (TextUtils.isEmpty(provider)) {
                Logger.info(TAG, " location get provider is null");
                return false;
            }

            try {
                // Updates come at most every 600000 ms (10 minutes) and after a move of at least
                // 1000 metres. The registration stays in place even when false is returned below,
                // so callers release it with removeLocationUpdates.
                locationManager.requestLocationUpdates(provider, 600000, 1000, listener);

                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    Logger.info(TAG, " location last know location is null");
                    return false;
                } else {
                    // The listener runs on the caller's thread with the stored fix before this
                    // method returns.
                    listener.onLocationChanged(location);
                }
                Logger.info(TAG, " register location listener success Provider " + provider);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * True when the network or GPS provider is enabled. Above API level 21 the permission check is
     * skipped; at 21 and below the permission is required first. A null manager gives false.
     */
    public static boolean isLocationEnabled(Context context, LocationManager locationManager) {
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP || hasLocationPermission(context)) {
                return locationManager.isProviderEnabled("network") || locationManager.isProviderEnabled("gps");
            } else {
                Logger.error("isLocationEnabled has no ACCESS_COARSE_LOCATION");
            }
        }
        return false;
    }

    /**
     * Rejects null, empty and all-zero ids: "000000" is invalid, while "0012" is valid. It filters
     * the IMEI candidates.
     */
    public static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id) && !id.matches("[0]+");
    }


    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Returns the cached MAC, else the WifiInfo address, else the wlan0 interface address. The
     * code treats "02:00:00:00:00:00" as no usable address. When both sources give it, null is
     * returned and nothing is cached, so the next call tries again.
     */
    public static String getMacAddress(Context context) {
        String wifi_mac;
        if (!TextUtils.isEmpty(macAddress)) {
            wifi_mac = macAddress;
        } else {
            wifi_mac = getWifiMacAddress(context);
            if ("02:00:00:00:00:00".equals(wifi_mac)) {
                if (!"02:00:00:00:00:00".equals(wifi_mac = getWlanMacAddress())) {
                    macAddress = wifi_mac;
                } else {
                    wifi_mac = null;
                }
            } else {
                // A null from WifiInfo also reaches this branch. The field then counts as empty
                // and is queried again on the next call.
                macAddress = wifi_mac;
            }
        }
        return wifi_mac;
    }

    /**
     * Hex-encodes the MD5 digest of param's bytes in the platform default charset. The result is
     * 32 lowercase hex characters, two per byte, with a leading zero for bytes below 0x10 (0x0a
     * gives "0a"). Returns an empty string if MD5 is unavailable; a null param throws
     * NullPointerException.
     */
    public static String md5(String param) {
        String md5_string = "";
        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(param.getBytes());

            byte[] b_arr = messagedigest.digest();
            StringBuffer stringbuffer = new StringBuffer(64);
            for (int i = 0; i < b_arr.length; i++) {
                int value = b_arr[i] & 0xff;
                if (value < 0x10) {
                    stringbuffer.append("0");
                }
                stringbuffer.append(Integer.toHexString(value));
            }
            md5_string = stringbuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5_string;
    }

    /**
     * Counterpart of requestLocation. It does nothing for a null argument, a missing permission,
     * or when neither the network nor the GPS provider is enabled.
     */
    @SuppressLint("MissingPermission")
    public static void removeLocationUpdates(Context context, LocationListener locationListener) {
        if (context == null || locationListener == null) {
            return;
        }

        if (!hasLocationPermission(context)) {
            Logger.error("Device has no ACCESS_COARSE_LOCATION");
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (isLocationEnabled(context, locationManager)) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    /**
     * Synchronized, so concurrent first calls cannot interleave the read-then-write of the MAC
     * files. A previously written file wins, so the id stays stable even if later MAC lookups
     * fail. Otherwise it takes getMacAddress and writes the value only when it is non-empty.
     * Returns null for a null context or when no MAC is found.
     */
    public static synchronized String getUniqueId(Context context) {
        if (context == null) {
            return null;
        } else {
            String mac = readMacFile(context);
            if (mac == null) {
                mac = getMacAddress(context);
                if (!TextUtils.isEmpty(mac)) {
                    writeMacFiles(context, mac);
                }
            }
            return mac;
        }
    }


    /**
     * "aa:bb:cc" becomes "aabbcc"; null or empty input gives an empty string, never null.
     */
    public static String removeColons(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        return s.replace(":", "");
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Checks the cache-directory copy first, then the external-storage copy, both named as in
     * writeMacFiles. It reads at most 17 bytes, the length of a colon-separated MAC such as
     * "aa:bb:cc:dd:ee:ff". A read error on the first file falls through to the second; null means
     * neither file could be read.
     */
    public static String readMacFile(Context context) {
        FileInputStream fileInputStream = null;
        File file = Environment.getExternalStorageDirectory();
        File cacheDir = context.getCacheDir();
        String name = com.bc.utils.DigestUtils.hash("mac_address");
        File cacheFile = new File(file, "." + name);
        File file1 = new File(cacheDir, "." + name);
        if (file1.exists()) {

            try {
                byte[] buffer = new byte[17];
                fileInputStream = new FileInputStream(file1);
                fileInputStream.read(buffer);
                return new String(buffer);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fileInputStream);
            }

        }

        if (cacheFile.exists()) {
            try {
                byte[] buffer = new byte[17];
                fileInputStream = new FileInputStream(cacheFile);
                fileInputStream.read(buffer);
                return new String(buffer);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fileInputStream);
            }


        }
        return null;
    }


    /**
     * Width in pixels of the default display, as filled in by getMetrics; returns 0 if the window
     * service or the display lookup throws.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics;
        int i = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        } catch (Exception e) {
            Logger.error(TAG, "getScreenWidth Exception:" + e);
            return i;
        }
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Height counterpart of getScreenWidth, also 0 on failure.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics;
        int i = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            return displayMetrics.heightPixels;
        } catch (Exception e) {
            Logger.error(TAG, "getScreenHeight Exception:" + e);
            return i;
        }
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Yields "no channel number" when the property is unset or cannot be read, because
     * getSystemProperty falls back to that default.
     */
    public static String getChannelNumber() {
        return getSystemProperty("ro.vendor.channel.number", "no channel number");
    }


    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }



    /**
     * Maps the active network to a NetworkType. It gives NETWORK_NO when there is no network, it
     * is unavailable or ACCESS_NETWORK_STATE is missing; NETWORK_WIFI for Wi-Fi; NETWORK_UNKNOWN
     * for other non-mobile types such as Ethernet; and otherwise a generation from the mobile
     * subtype.
     */
    public static NetworkType getNetworkType(Context context) {
        NetworkType networkType;
        NetworkType networkType2 = NetworkType.NETWORK_NO;
        NetworkInfo activeNetworkInfo2 = getActiveNetworkInfo2(context);
        if (activeNetworkInfo2 == null || !activeNetworkInfo2.isAvailable()) {
            return networkType2;
        }
        if (activeNetworkInfo2.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        }
        if (activeNetworkInfo2.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.NETWORK_UNKNOWN;
        }
        switch (activeNetworkInfo2.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                networkType = NetworkType.NETWORK_2G;
                break;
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
                networkType = NetworkType.NETWORK_3G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                // IWLAN is grouped with LTE as 4G.
                networkType = NetworkType.NETWORK_4G;
                break;
            default:
                // Unlisted subtypes fall back to the subtype name. "TD-SCDMA", "WCDMA" or
                // "CDMA2000", in any letter case, count as 3G; any other name is unknown.
                String subtypeName = activeNetworkInfo2.getSubtypeName();
                if (!"TD-SCDMA".equalsIgnoreCase(subtypeName) && !"WCDMA".equalsIgnoreCase(subtypeName) && !"CDMA2000".equalsIgnoreCase(subtypeName)) {
                    return NetworkType.NETWORK_UNKNOWN;
                }
                networkType = NetworkType.NETWORK_3G;
                break;
        }
        return networkType;
    }


    /**
     * True only when debug.bcad.log.enabled is exactly "1"; an unset property or a reflection
     * failure gives the default "0".
     */
    public static boolean isDebugLogEnabled() {
        return TextUtils.equals("1", getSystemProperty("debug.bcad.log.enabled", "0"));
    }

    /**
     * Prefers the escaped agent from buildUserAgent or getStoredUserAgent, then the cached raw
     * http.agent property. A null property is stored but counts as empty, so it is read again on
     * the next call.
     */
    public static String getUserAgent() {
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        } else if (!TextUtils.isEmpty(defaultUserAgent)) {
            return defaultUserAgent;
        }
        String http_agent = System.getProperty("http.agent");
        defaultUserAgent = http_agent;
        return http_agent;
    }


    /**
     * Three tiers: a valid in-memory IMEI, then a valid value under preference key "m1", then a
     * live lookup by fetchImei. Stored values that are empty or all zeros are ignored.
     */
    public static String getImei(Context context) {
        if (isValidId(Device.imei)) {
            return Device.imei;
        }
        String saved_imei = SharedPreferencesUtils.getStringSP(context, "m1", "");
        if (isValidId(saved_imei)) {
            Device.imei = saved_imei;
            return saved_imei;
        }
        // Fallback: Try to get IMEI directly from TelephonyManager.
        return fetchImei(context);
    }


    /**
     * Reads the hardware address of the interface named wlan0 as lowercase colon-separated hex;
     * for example, bytes 0x0a and 0x1b give "0a:1b". Returns "02:00:00:00:00:00" when no such
     * interface has an address or enumeration throws, and getMacAddress treats that as not found.
     */
    private static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null || mac.length <= 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02x:", aMac));
                // Drops the trailing colon the loop leaves behind.
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }


    /**
     * Live IMEI lookup. Only a value that passes isValidId is cached in memory, marked as saved
     * and written under "m1". Otherwise the raw candidate, possibly empty or null, is returned
     * without being stored.
     */
    public static String fetchImei(Context context) {
        String imei = getImeiFromTelephony(context);
        if (isValidId(imei)) {
            Device.imei = imei;
            imeiSaved = true;
            // 保存IMEI.
            SharedPreferencesUtils.putStringSP(context, "m1", imei);
        }
        return imei;
    }

    /**
     * Reads ro.serialno through the one-argument hidden SystemProperties.get. The result is
     * cached, but an empty one is queried again because the cache test is emptiness. On failure it
     * returns null.
     */
    private static String getSerialNo() {
        if (!TextUtils.isEmpty(serialNo)) {
            return serialNo;
        }
        String realSerial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            realSerial = (String) (get.invoke(c, "ro.serialno"));
            serialNo = realSerial;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return realSerial;
    }


    /**
     * 获取设备标识的MD5值，失败则返回""
     */
    public static String getMacOrEmpty(Context context) {
        String mac = "";
        try {
            // Hashes the IMEI, Android id and serial joined by getDeviceKey. md5 returns an empty
            // string only when MD5 is unavailable, and any Throwable leaves mac as an empty
            // string.
            mac = md5(getDeviceKey(context));
            if (TextUtils.isEmpty(mac)) {
                return "";
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return mac;
    }

    /**
     * Joins IMEI, Android id and serial in that order. String concatenation turns a null part into
     * the text "null", so a missing serial still gives a non-empty key. Any Throwable from the
     * lookups gives an empty string.
     */
    public static String getDeviceKey(Context context) {
        String result = "";
        try {
            result = getImei(context) + getAndroidId(context) + getSerialNo();
        } catch (Throwable th) {
        }
        return result;
    }


    /**
     * 获取CellLocation
     *
     * @param context context
     * @return CellLocation
     */
    public static android.telephony.CellLocation getCellLocation(Context context) {

        // Coarse or fine location permission is required; without it null is returned and the
        // cache is not touched.
        if (!hasLocationPermission(context)) {
            return null;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Calls within 60000 ms of the last successful query share cachedCellLocation, even when
        // that value was null.
        if (Math.abs(currentTimeMillis - cellLocationTime) < 60000) {
            return cachedCellLocation;
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager == null) {
            return null;
        }
        try {
            android.telephony.CellLocation cellLocation = telephonyManager.getCellLocation();
            cachedCellLocation = cellLocation;
            cellLocationTime = currentTimeMillis;
            return cellLocation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order,
     * whatever the interface type. Returns an empty string when none is found or a SocketException
     * occurs.
     */
    private static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String sAddr = addr.getHostAddress();
                        return sAddr;
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.error(TAG, "getLocalIpAddress " + ex.toString());
        }
        return "";
    }


    /**
     * Same as getImsi with the stored "si" preference allowed.
     */
    public static String getSubscriberId(Context context) {
        return getImsi(context, true);
    }


    /**
     * Describes the Wi-Fi network the device is connected to, marked as connected so
     * getNearbyWifiAps keeps it. Returns null when Wi-Fi is off, no IP is assigned (address 0),
     * the BSSID is empty, or a call throws.
     */
    public static WifiAp getCurrentWifiAp(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return null;
        }
        try {
            if (wm.isWifiEnabled()) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
                    return null;
                }
                String mac = removeColons(wifiInfo.getBSSID());
                if (TextUtils.isEmpty(mac)) {
                    return null;
                } else {
                    WifiAp wifiAp = new WifiAp();
                    wifiAp.setBssid(mac);
                    wifiAp.setRssi(wifiInfo.getRssi());
                    String wifiName = wifiInfo.getSSID();
                    if (wifiName != null) {
                        // WifiInfo wraps SSIDs in double quotes; removing every quote turns
                        // "HomeNet" with quotes into HomeNet.
                        wifiName = wifiName.replace("\"", "");
                    }

                    wifiAp.setSsid(wifiName);

                    // WifiInfo.getFrequency exists from API 21; on older levels the frequency is
                    // left unset.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        wifiAp.setFrequency(wifiInfo.getFrequency());
                    }
                    wifiAp.setConnected(true);
                    return wifiAp;
                }

            }
        } catch (Exception e) {
            Logger.error(TAG, "getCurrentWifiAp Exception " + e);
        }


        return null;
    }


    /**
     * Memory first, then the "user_agent" preference, then buildUserAgent, which also stores what
     * it builds. Returns an empty string if anything throws.
     */
    public static String getStoredUserAgent(Context context) {
        String str = "";
        try {
            if (!TextUtils.isEmpty(userAgent)) {
                return userAgent;
            }
            // This local variable hides the static field of the same name, which is why the lines
            // below name Device.userAgent explicitly.
            String userAgent = SharedPreferencesUtils.getStringSP(context, "user_agent", "");
            if (!TextUtils.isEmpty(userAgent)) {
                Device.userAgent = userAgent;
                return Device.userAgent;
            }
            return buildUserAgent(context);
        } catch (Exception e) {
            Logger.error(TAG, "getUserAgent Exception : " + e);
            return str;
        }
    }

    /**
     * Takes the user agent from WebSettings on API 17 and above, or from the http.agent property
     * otherwise, escapes it, then caches and persists it. When WebSettings throws, the http.agent
     * fallback is returned but isUserAgentValid keeps it out of the cache and the preferences, so
     * a later call can retry. Returns an empty string for an empty agent or on an exception.
     */
    public static String buildUserAgent(Context context) {
        try {

            String agent;
            boolean isUserAgentValid = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    agent = WebSettings.getDefaultUserAgent(context);
                } catch (Exception e2) {
                    agent = System.getProperty("http.agent");
                    isUserAgentValid = false;
                }
            } else {
                agent = System.getProperty("http.agent");
            }

            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(agent)) {
                // Escape non-printable characters as \\uXXXX.
                for (int i = 0, length = agent.length(); i < length; i++) {
                    char c = agent.charAt(i);
                    // Characters 0x00 to 0x1F and from 0x7F up become a backslash, "u" and four
                    // lowercase hex digits; for example, 0xE9 becomes a backslash followed by
                    // u00e9. Printable ASCII is copied as is.
                    if (c <= '\u001f' || c >= '\u007f') {
                        sb.append(String.format("\\u%04x", new Object[]{(int) c}));
                    } else {
                        sb.append(c);
                    }
                }
                String escaped = sb.toString();

                if (isUserAgentValid && !TextUtils.isEmpty(escaped)) {
                    userAgent = escaped;
                    userAgentSaved = true;
                    SharedPreferencesUtils.putStringSP(context, "user_agent", escaped);
                }
                return escaped;

            }


        } catch (Exception e3) {
            Logger.error(TAG, "updateUserAgentIfNeed Exception : " + e3);
        }


        return "";
    }


    /**
     * Mobile data takes precedence: when it is connected, the first non-loopback IPv4 from
     * getLocalIpAddress is used even if Wi-Fi is also up. On Wi-Fi alone, the WifiInfo address is
     * formatted by intToIp. Returns an empty string for a null context, a missing
     * ACCESS_NETWORK_STATE permission, or no connected mobile or Wi-Fi network.
     */
    public static String getIpAddressForNetwork(Context context) {
        if (context == null) {
            return "";
        }

        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return "";
        }


        String ipString = "";
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobile != null && mobile.isConnected()) {
            ipString = getLocalIpAddress();
        } else if (wifi != null && wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            ipString = intToIp(ipAddress);
        }
        return ipString;
    }

    /**
     * 获取App的targetSdk
     */
    public static int getTargetSdkVersion(Context context) {
        // Only positive values are cached, so a failed read (-1) is tried again on the next call.
        if (targetSdkVersion > 0) {
            return targetSdkVersion;
        }

        int ver = -1;
        try {
            ver = context.getApplicationInfo().targetSdkVersion;
            targetSdkVersion = ver;
        } catch (Exception e) {
            Logger.info(TAG, "getTargetSdkVersion Exception : " + e);
        }
        return ver;
    }


    /**
     * Queues up to three one-off jobs on TaskExecutor's shared executor: an IMEI fetch, a
     * user-agent build and a font file cleanup. Each flag is set before its job is queued, so
     * repeat calls skip that job even if it has not run yet or later fails.
     */
    public static void startBackgroundTasks(final Context context) {

        if (!imeiSaved) {
            imeiSaved = true;
            TaskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    fetchImei(context);
                }
            });
        }


        if (!userAgentSaved) {
            userAgentSaved = true;
            TaskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    buildUserAgent(context);
                }
            });
        }


        if (!backgroundTasksStarted) {
            backgroundTasksStarted = true;
            TaskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    // The cast requires context to be an Activity; any other Context throws
                    // ClassCastException inside the executor task.
                    String fontPath2 = FontUtil.getInstance().getCustomFontPath((Activity) context);
                    if (!TextUtils.isEmpty(fontPath2)) {
                        FontUtil.getInstance().deleteFontFilesFolderAndNotInUseFiles(fontPath2);
                    }

                }
            });
        }

    }


    /**
     * Starts from "02:00:00:00:00:00", so an exception returns that value; a WifiInfo address,
     * which may be null, replaces it.
     */
    private static String getWifiMacAddress(Context context) {
        String macAddress = "02:00:00:00:00:00";
        try {
            Context applicationContext = context.getApplicationContext();

            @SuppressLint("WifiManagerLeak") WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // may be null
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }


    /**
     * Returns null without ACCESS_NETWORK_STATE, when no network is active, or when the query
     * throws; getNetworkType maps null to NETWORK_NO.
     */
    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        NetworkInfo networkInfo = null;
        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return networkInfo;
        }
        try {
            networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkInfo;
    }


    /**
     * Tries IMEI sources in a fixed order and returns the first that passes isValidId: reflective
     * getImei for slots 0 and 1, then reflective getDeviceId for slots 0 and 1, then the
     * no-argument getDeviceId. Returns an empty string without READ_PHONE_STATE.
     */
    private static String getImeiFromTelephony(Context context) {

        boolean readPhoneStatePermission = PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (!readPhoneStatePermission) {
            return "";
        }
        String imei = "";
        try {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (telephonyManager != null) {
                imei = invokeTelephonyMethod(telephonyManager, "getImei", 0);
                if (isValidId(imei)) {
                    Device.imei = imei;
                    return imei;
                }

                imei = invokeTelephonyMethod(telephonyManager, "getImei", 1);
                if (isValidId(imei)) {
                    Device.imei = imei;
                    return imei;
                }

                imei = invokeTelephonyMethod(telephonyManager, "getDeviceId", 0);
                if (isValidId(imei)) {
                    Device.imei = imei;
                    return imei;
                }

                imei = invokeTelephonyMethod(telephonyManager, "getDeviceId", 1);
                if (isValidId(imei)) {
                    Device.imei = imei;
                    return imei;
                }

                // The last candidate is returned even when it is invalid (empty, null or all
                // zeros), so callers check it with isValidId before storing it.
                imei = getDeviceIdFromManager(context, telephonyManager);
                if (isValidId(imei)) {
                    Device.imei = imei;
                }
            }
            return imei;

        } catch (Throwable th) {
            Logger.error(TAG, "get IMEI failed: " + th);
        }
        return "";

    }


    /**
     * Either coarse or fine location permission is enough. From API 23 the Context check is used;
     * earlier levels ask PackageManager for the install-time grant. A null context gives false.
     */
    private static boolean hasLocationPermission(Context context) {
        if (context == null) {
            return false;
        }

        boolean coarseLocationFine = false;
        boolean fineLocationFine = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            coarseLocationFine = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            fineLocationFine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            coarseLocationFine = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            fineLocationFine = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }

        Logger.info(TAG, "checkLocationPermission " + (coarseLocationFine || fineLocationFine));
        return coarseLocationFine || fineLocationFine;
    }


}
