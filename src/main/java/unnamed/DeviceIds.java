/*
 * Collects device and build details and keeps two app identifiers, UID and OUID, stable across
 * several storage places. resolveId looks an id up in Settings.System, then SharedPreferences,
 * then a file on external storage, and accepts a value only when its stored checksum equals hashId
 * of it. UID also falls back to the OLD_UID locations, and a new id is made only when generation
 * is allowed. The resulting id is written back to every place, so a later lookup finds it in
 * whichever place survives. getContext returns null until setContext has been called.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.android.utilities.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class DeviceIds {

    /**
     * Set only by init with a non-empty value, so it stays null until then.
     */
    private static String appId;
    /**
     * Caches the UID once found; a null result is not stored, so a later call searches the stores
     * again.
     */
    private static String cachedUid;
    private static int state = -1;
    private static Context appContext;
    /**
     * init merges into these maps with putAll, so repeated calls add or overwrite keys instead of
     * replacing the map.
     */
    private static final Map extras = new HashMap();
    private static final Map extraData = new HashMap();
    private static final LocationListener locationListener = new EmptyLocationListener();
    private static Runnable pendingCallback;

    static String getAppId() {
        return appId;
    }

    /**
     * Shares the class lock with resolveUid, which it re-enters, and always allows a new UID to be
     * generated.
     */
    public synchronized static String getUid(Context context) {
        return resolveUid(context, true);
    }

    /**
     * The first value that passes its checksum wins, so a settings entry hides differing prefs or
     * file copies.
     */
    private static String readStoredId(Context context, IdType idType) {
        String id = readSettingsId(context, idType);
        if (id == null) {
            id = readPrefsId(context, idType);
            if (id == null) {
                id = readFileId(context, idType);
            }
        }
        return id;
    }

    /**
     * x allows generation; without it an id absent from every store stays null and nothing is
     * written. Any id found, even one from a single store, is written back to all places together
     * with a fresh checksum.
     */
    private static String resolveId(Context context, IdType idType, boolean x) {
        BufferedWriter w = null;
        String id = readStoredId(context, idType);
        if (id == null) {
            if (idType.getFallback() != null) {
                id = readStoredId(context, idType.getFallback());
            }
            if (id == null && x) {
                id = idType.generateId(context);
            }
        }
        if (id != null) {
            try {
                // The file holds two lines, the id and then hashId(id), which is the layout
                // readFileId expects.
                if (Environment.getExternalStorageState().equals("mounted")) {
                    File idDirPath = new File(Environment.getExternalStorageDirectory(), ".com.opera.mobgather.drarino");
                    if (!idDirPath.exists()) {
                        // If the directory cannot be made, opening the writer throws IOException,
                        // which is caught so prefs and settings are still written.
                        idDirPath.mkdir();
                    }

                    w = new BufferedWriter(new FileWriter(new File(idDirPath, idType.getKey(context
                            .getPackageName()))));
                    w.write(id);
                    w.newLine();
                    w.write(hashId(id));
                }
            } catch (IOException e) {

            } finally {
                IOUtils.closeQuietly(w);
            }

            String checkSum = hashId(id);
            // MODE_MULTI_PROCESS makes other processes reload this prefs file, so they see the new
            // id.
            SharedPreferences prefs = context.getSharedPreferences(idType.getPrefsName(),
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(idType.getPrefKey(false), id);
            editor.putString(idType.getPrefKey(true), checkSum);
            // apply commits in the background, so the id may not be on disk when this method
            // returns.
            editor.apply();

            try {
                // Settings.System is written only below Android M; any exception there, such as a
                // missing write permission, is swallowed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    checkSum = hashId(id);
                    String packageName = context.getPackageName();
                    Settings.System.putString(context.getContentResolver(),
                            idType.getSettingsKey(false, packageName), id);
                    Settings.System.putString(context.getContentResolver(),
                            idType.getSettingsKey(true, packageName), checkSum);
                }
            } catch (Exception e1) {

            }
        }
        return id;
    }

    /**
     * With gen false this is a lookup only; when nothing is found it returns an empty string, so
     * callers never get null.
     */
    static synchronized String resolveUid(Context context, boolean gen) {
        if (cachedUid == null) {
            cachedUid = resolveId(context, IdType.UID, gen);
        }
        if (cachedUid == null) {
            return "";
        }
        return cachedUid;
    }

    private static boolean checksumMatches(String id, String checkSum) {
        // A null id or checksum always fails the check, so a half-written pair is ignored.
        return id != null && checkSum != null && hashId(id).equals(checkSum);
    }

    static boolean init(String appId, Map extras, Map extraData) {
        // An empty or null appId is rejected and leaves all earlier state untouched.
        if (TextUtils.isEmpty(appId)) {
            return false;
        } else {
            DeviceIds.appId = appId;
            if (extras != null) {
                DeviceIds.extras.putAll(extras);
            }

            if (extraData != null) {
                DeviceIds.extraData.putAll(extraData);
            }

            return true;
        }
    }

    /**
     * Not cached: each call searches the stores again and rewrites all of them.
     */
    static String getOuid(Context context) {
        return resolveId(context, IdType.OUID, true);
    }

    private static String readPrefsId(Context context, IdType idType) {
        try {
            SharedPreferences prefs = context
                    .getSharedPreferences(idType.getPrefsName(), Context.MODE_MULTI_PROCESS);
            // getPrefKey(false) reads table column 4 and getPrefKey(true) column 3; resolveId
            // writes with the same pairing, so the two must change together.
            String id = prefs.getString(idType.getPrefKey(false), null);
            String checksum = prefs.getString(idType.getPrefKey(true), null);
            if (checksumMatches(id, checksum)) {
                return id;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Maps both null and "" to "NONE", which the device getters return instead of an empty value.
     */
    private static String orNone(String s) {
        return TextUtils.isEmpty(s) ? "NONE" : s;
    }

    static Map getExtras() {
        return Collections.unmodifiableMap(extras);
    }

    static Context getContext() {
        return appContext;
    }

    /**
     * Any exception yields null, so readStoredId moves on to prefs.
     */
    private static String readSettingsId(Context context, IdType idType) {
        try {
            String packageName = context.getPackageName();
            String id = Settings.System.getString(context.getContentResolver(),
                    idType.getSettingsKey(false, packageName));
            String checksum = Settings.System.getString(context.getContentResolver(),
                    idType.getSettingsKey(true, packageName));
            if (checksumMatches(id, checksum)) {
                return id;
            }
        } catch (Exception e) {

        }
        return null;
    }

    // String hash in the high word, mixed FNV-1a hash in the low word
    private static String hashId(String id) {
        // The String.hashCode value is shifted into the upper 32 bits of the long.
        long l = id.hashCode();
        l <<= 32;
        // The standard 32-bit FNV-1a offset basis and prime, with int overflow wrapping as
        // intended.
        int hashFNV = 0x811C9DC5;

        int idx;
        for (idx = 0; idx < id.length(); ++idx) {
            hashFNV ^= id.charAt(idx);
            hashFNV *= 0x1000193;
        }
        hashFNV += hashFNV << 13;
        hashFNV ^= hashFNV >> 7;
        hashFNV += hashFNV << 3;
        hashFNV ^= hashFNV >> 17;
        hashFNV += hashFNV << 5;

        // idx is an int, so a negative mix is sign-extended and its high ones cover the shifted
        // word in the OR.
        idx = hashFNV;
        long l1 = l | idx;
        // A negative result is negated, so the text has no minus sign; a zero result gives "0".
        if (l1 > 0) {
            return String.valueOf(l1);
        }
        return String.valueOf(-l1);
    }

    static void setContext(Context context) {
        appContext = context;
    }

    static String getOsVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    /**
     * Returns the manifest versionName; a missing package gives "NONE", and the assert fires only
     * when assertions are enabled.
     */
    static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            assert false : "Stats CollectorShould not happen!";

            return "NONE";
        }
    }

    /**
     * Reads from the directory given by getFileName and returns null when storage is not mounted,
     * the file is absent, the checksum fails or reading throws.
     */
    private static String readFileId(Context context, IdType idType) {
        String fileStr = null;
        BufferedReader reader = null;
        try {
            if (Environment.getExternalStorageState().equals("mounted")) {
                File idDirPath = new File(Environment.getExternalStorageDirectory(),
                        idType.getFileName());
                if (idDirPath.exists()) {
                    File file = new File(idDirPath, idType.getKey(context.getPackageName()));
                    reader = new BufferedReader(new FileReader(file));
                    String uid = null;
                    try {
                        uid = reader.readLine();
                        String checkSum = reader.readLine();
                        if (checksumMatches(uid, checkSum)) {
                            return uid;
                        }
                    } catch (IOException e) {
                    }
                    // fileStr is never assigned, so a failed check returns null here.
                    return fileStr;
                }
            }
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return fileStr;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Stores the current time in milliseconds only when no value is stored yet, so the first
     * launch time is never overwritten.
     */
    static void recordFirstLaunch(Context appContext) {
        String firstLaunchString = orNone(appContext.getSharedPreferences("startupping",
                0).getString("firstLaunchTime", ""));
        if ("NONE".equals(firstLaunchString)) {
            SharedPreferences.Editor editor = appContext.getSharedPreferences("startupping", Context.MODE_PRIVATE)
                    .edit();
            editor.putString("firstLaunchTime", String.valueOf(System.currentTimeMillis()));
            editor.apply();
        }
    }

    static String getManufacturer() {
        return orNone(Build.MANUFACTURER);
    }

    /**
     * The reflection lookup of ANDROID_ID guards the read; a missing field returns "NONE".
     */
    static String getAndroidId(Context context) {
        try {
            Field field = Settings.Secure.class.getDeclaredField("ANDROID_ID");
            return field == null ? "NONE" : orNone(Settings.Secure.getString(context.getContentResolver(),
                    "android_id"));
        } catch (NoSuchFieldException e) {
            return "NONE";
        }
    }

    static String getBoard() {
        return orNone(Build.BOARD);
    }

    /**
     * Any null along the Wi-Fi chain, or a NullPointerException, leaves the result as "NONE".
     */
    static String getMacAddress3(Context context) {
        String mac = "NONE";

        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getMacAddress() != null) {
                mac = wifi.getConnectionInfo().getMacAddress();
            }
        } catch (NullPointerException e) {
        }

        return mac;
    }

    /**
     * Pixel size from the current display metrics of the context's resources.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static String getBootloader() {
        return orNone(Build.BOOTLOADER);
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    static String getBrand() {
        return orNone(Build.BRAND);
    }

    static String getDevice() {
        return orNone(Build.DEVICE);
    }

    /**
     * Any exception, such as a refused phone permission, falls back to "NONE".
     */
    static String getDeviceId2(Context context) {
        String deviceId = null;
        try {
            deviceId = getTelephonyManager(context).getDeviceId();
        } catch (Exception e) {
        }
        return orNone(deviceId);
    }

    static String getDisplay() {
        return orNone(Build.DISPLAY);
    }

    static String getSubscriberId3(Context context) {
        String subscriberId = null;
        try {
            subscriberId = getTelephonyManager(context).getSubscriberId();
        } catch (Exception e) {
        }
        return orNone(subscriberId);
    }

    static String getFingerprint() {
        return orNone(Build.FINGERPRINT);
    }

    static String getOperatorName(Context context) {
        return orNone(getTelephonyManager(context).getNetworkOperatorName());
    }

    static String getHardware() {
        return orNone(Build.HARDWARE);
    }

    /**
     * Reports whether NetworkMonitor sees a connection; refreshOffline uses this to mark a request
     * offline.
     */
    static boolean hasPermissionOne(Context context) {
        return NetworkMonitor.getInstance(context).isConnected();
    }

    static String getBuildId() {
        return orNone(Build.ID);
    }

    static boolean hasPermissionTwo(Context context) {
        return NetworkMonitor.getInstance(context).isWifi();
    }

    static String getProduct() {
        return orNone(Build.PRODUCT);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    static String getRadioVersion() {
        String radioVersion = null;
        // API 14 and up uses getRadioVersion, API 8 to 13 reads Build.RADIO, and older versions
        // give "NONE".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            radioVersion = Build.getRadioVersion();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            radioVersion = Build.RADIO;
        }

        return orNone(radioVersion);
    }

    static String getSerialNumber() {
        String serialNumber = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            serialNumber = SerialProvider.getSerial();
        }

        return orNone(serialNumber);
    }

    /**
     * The callback is cleared only after run returns, so an exception leaves it set for another
     * attempt.
     */
    public static void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }

    }

    /**
     * UUID.toString has 36 characters with four hyphens, so this returns 32 hex characters.
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Each constant's code selects a row of idTable; the getters take column 0 for the file name,
     * 1 and 2 for settings keys, 3 and 4 for pref keys, 5 for the prefs file and 6 for the
     * directory.
     */
    enum IdType {
        UID(0),
        OUID(1),
        OLD_UID(2),
        OLD_OUID(3);

        /**
         * Some entries are passed through hashId while the enum initialises, so changing hashId
         * changes these keys and orphans ids already stored.
         */
        static final String[][] idTable = {
                {"uid", "statservice.drarino.userid", "statservice.drarino.checksum", "uuid",
                        "checksum", "statservice_drarino_user_prefs", ".com.opera.mobgather.drarino"},
                {hashId(".ouid"), hashId("com.opera.mobgather.drarino.ouid"),
                        hashId("com.opera.mobgather.drarino.ouid.checksum"), hashId("ouid"),
                        hashId("ouid.checksum"), "statservice_drarino_user_prefs",
                        ".com.opera.mobgather.drarino"},
                {"uid", "drarino.userid", "drarino.checksum", "uuid", "checkSum",
                        "drarino_user_prefs", ".drarino"},
                {hashId(".ouid"), hashId("com.drarino.browser.ouid"),
                        hashId("com.drarino.browser.ouid.checksum"), hashId("ouid"),
                        hashId("ouid.checksum"), "drarino_user_prefs", ".drarino"}
        };
        private int code;

        private IdType(int code) {
            this.code = code;
        }

        /**
         * A null package throws; "com.drarino.browser" gives "", the beta package gives ".beta",
         * and "com.example.app" gives ".com.example.app".
         */
        private static String suffixFor(String pkgName) {
            if (pkgName == null) {
                throw new IllegalArgumentException();
            } else if ("com.drarino.browser".equals(pkgName)) {
                return "";
            } else {
                return "com.drarino.browser.beta".equals(pkgName) ? ".beta" : "." + pkgName;
            }
        }

        /**
         * Only UID has a fallback, OLD_UID, so an old-style id is moved to the new locations by
         * resolveId.
         */
        final IdType getFallback() {
            return code == 0 ? OLD_UID : null;
        }

        /**
         * UID is a plain random id; OUID hashes device id, Android id and a random UUID, skipping
         * any that are "NONE".
         */
        final String generateId(Context context) {
            if (code == 0) {
                return generateUuid();
            } else {
                String script = getDeviceId2(context);
                String uuid = getAndroidId(context);
                String md5 = generateUuid();
                StringBuilder sb = new StringBuilder();
                if (!"NONE".equals(script)) {
                    sb.append(script);
                }

                if (!"NONE".equals(uuid)) {
                    sb.append(uuid);
                }

                sb.append(md5);
                assert sb.length() > 0;

                String hash = Md5Util.md5(sb.toString());
                // For a 32-character hash this gives 16 + 2 + 4 + 16 = 38 characters; a null or
                // short hash gives "NONE".
                return hash != null && hash.length() > 25 ?
                        hash.substring(0, 16) + "11" + hash.charAt(1) + hash.charAt(9) + hash.charAt(17) + hash.charAt(25) + hash.substring(16) :
                        "NONE";
            }
        }

        /**
         * For UID and package "com.example.app" this yields "uid.com.example.app".
         */
        final String getKey(String packageName) {
            return idTable[code][0] + suffixFor(packageName);
        }

        final String getPrefKey(boolean cksum) {
            return idTable[code][cksum ? 3 : 4];
        }

        final String getSettingsKey(boolean cksum, String packageName) {
            return idTable[code][cksum ? 1 : 2] + suffixFor(packageName);
        }

        final String getPrefsName() {
            return idTable[code][5];
        }

        final String getFileName() {
            return idTable[code][6];
        }
    }

    static final class SerialProvider {
        public static String getSerial() {
            return Build.SERIAL;
        }
    }
}
