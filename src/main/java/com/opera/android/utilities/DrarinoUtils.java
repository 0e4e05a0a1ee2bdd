/*
 * Static helpers around the Android package manager and the file system: hashing bytes, querying
 * installed packages and APK archives, unpacking zip archives, copying streams, installing an APK,
 * pinning and removing launcher shortcuts, and storing a Bundle in shared preferences as Base64
 * text. The version and install checks all go through getPackageInfo2, which turns a missing
 * package into null. createShortcutIfAbsent first looks up the launcher's favorites provider on a
 * background thread, through getProviderAuthority and hasLauncherFavorite, and only then calls
 * createShortcut on the main thread. loadBundle reads back exactly what saveBundle wrote. Several
 * methods take their Context from SystemUtil rather than from the caller.
 */
package com.opera.android.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DrarinoUtils {
    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private DrarinoUtils() {
    }

    public static String md5(byte[] data) {
        // Delegates to StringUtils, which returns the digest as hex text;
        // getPackageSignatureChecksum instead hashes a String through StringUtils.sha1.
        return StringUtils.digestToHex(data, "MD5");
    }

    public static String sha1(byte[] data) {
        return StringUtils.digestToHex(data, "SHA1");
    }

    private final static Object lock = new Object();

    /** True when some activity on the device answers the intent. */
    public static boolean isIntentAvailable(Intent intent) {
        // With flags 0 the query is not limited to activities that declare the default category,
        // so any matching activity makes this true.
        return !SystemUtil.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isSystemApp(PackageInfo pInfo1) {
        // Either flag is enough: a package marked as a system app, or one marked as an updated
        // system app, gives true.
        return ((pInfo1.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || (pInfo1.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

    }

    public static boolean hasPermanentMenuKey2(Context context) {
        // Landscape returns false without asking ViewConfiguration, so a hardware menu key is
        // reported only while DeviceInfoUtils says the screen is portrait.
        if (!DeviceInfoUtils.isPortrait(context)) {
            return false;
        }
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Deletes file; with recursive, a folder goes with all it holds. Throws when it is still there.
     */
    public static void deleteFile(File file, boolean recursive) throws IOException {
        // In the non-recursive case, a failed delete() still counts as success when the file no
        // longer exists afterwards, e.g. it was already gone; in the recursive case the result is
        // whatever FileUtils.deleteDirectory returns.
        boolean deleted = recursive ? FileUtils.deleteDirectory(file) : file.delete() || !file.exists();
        if (!deleted) {
            throw new IOException("Cannot delete " + file);
        }
    }

    public static void unzip(File zip, boolean removeZip) throws IOException {
        // Extracts into the archive's own parent directory and leaves any existing file or folder
        // of the other type in place.
        DrarinoUtils.unzipTo(zip, zip.getParentFile(), removeZip, false);
    }

    /**
     * Streams each entry of zip into outdir, creating folders for directory entries and
     * overwriting files of the same name. An entry whose canonical path leaves outdir stops the
     * whole run with an IOException, and entries written before it stay on disk.
     */
    public static void unzipTo(File zip, File outdir, boolean deleteZip, boolean replaceMismatchFileType) throws IOException {
        ZipInputStream zipinputstream;
        zipinputstream = null;
        FileOutputStream fileoutputstream = null;
        try {
            zip.getName();
            zipinputstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            // A single 4 KB buffer is reused for every entry.
            byte buffer[] = new byte[4096];
            // The canonical form resolves ".." and symbolic links, so the prefix check below
            // compares two resolved paths.
            String outdirPath = outdir.getCanonicalPath();
            for (; ; ) {
                ZipEntry zipentry = zipinputstream.getNextEntry();
                if (zipentry == null) {
                    break;
                }

                String zipentryName = zipentry.getName();
                File toFile = new File(outdir, zipentryName);
                // reject entries that would be written outside the target directory
                String toFilePath = toFile.getCanonicalPath();
                // Appending the separator stops a sibling such as /data/out2 from passing as
                // inside /data/out, and the equals case admits an entry that names the target
                // directory itself.
                if (!toFilePath.equals(outdirPath) && !toFilePath.startsWith(outdirPath + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + zipentryName);
                }
                // replace the existing file or directory if its type doesn't match the entry
                if (toFile.exists() && replaceMismatchFileType && toFile.isDirectory() ^ zipentry.isDirectory()) {
                    if (toFile.isDirectory()) {
                        FileUtils.deleteDirectory(toFile);
                    } else {
                        toFile.delete();
                    }
                }

                if (zipentry.isDirectory()) {
                    // A directory entry only makes sure the folder exists; there is no data to
                    // copy for it.
                    FileUtils.ensureDirectory(toFile);
                    continue;
                }

                // Parent folders of a file entry are not created here, so a file is written only
                // when its folder already exists or came from an earlier directory entry.
                fileoutputstream = new FileOutputStream(toFile);
                for (; ; ) {
                    int readLength = zipinputstream.read(buffer);
                    if (readLength == -1) {
                        break;
                    }
                    fileoutputstream.write(buffer, 0, readLength);
                }
                // The stream is closed and nulled after each entry, so the finally block only
                // closes a stream that an exception left open.
                IOUtils.close(fileoutputstream);
                fileoutputstream = null;

                zipinputstream.closeEntry();
            }
            // The archive is deleted only after every entry was extracted; a failure partway
            // through leaves it in place.
            if (deleteZip) {
                zip.delete();
            }
        } finally {
            // Both streams are closed on every path, including when an exception ends the loop
            // early.
            IOUtils.closeQuietly(zipinputstream);
            IOUtils.closeQuietly(fileoutputstream);
        }
    }


    /**
     * The caller keeps ownership of stream and must close it; only the output file is closed here,
     * and any existing content of f is truncated.
     */
    public static void copyToFile(InputStream stream, File f) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            copyStream(stream, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }


    /**
     * Copies in 4 KB chunks until read returns -1, then flushes; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte buffer[] = new byte[4096];
        int readLength;
        while ((readLength = in.read(buffer)) != -1) {
            out.write(buffer, 0, readLength);
        }
        out.flush();
    }

    /**
     * Null, non-numeric text or a value outside the int range such as "3000000000" all raise
     * NumberFormatException and so return defaultValue.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        // Same behaviour as parseIntOrDefault, kept under a second name.
        return parseIntOrDefault(value, defaultValue);
    }

    public static boolean isTablet() {
        return DisplayUtil.isLargeScreen();
    }

    /**
     * Like parseIntOrDefault but for the long range; null or malformed text gives defaultValue.
     */
    public static long parseLongOrDefault(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Hashes salt followed by the char string of every signing certificate, so the same salt and
     * the same signing set always give the same SHA-1 text. Returns null when the app's own
     * package can't be found; with no signatures the hash covers the salt alone. salt must not be
     * null, because StringBuilder(String) rejects null.
     */
    public static String getPackageSignatureChecksum(String salt) {
        final PackageManager pm = SystemUtil.getContext().getPackageManager();
        StringBuilder builder = new StringBuilder(salt);
        try {
            final PackageInfo info = pm.getPackageInfo(SystemUtil.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature sig : info.signatures) {
                    builder.append(sig.toCharsString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return StringUtils.sha1(builder.toString());
    }

    public static class Text {
        /**
         * Anchored ASCII digits only: "123" matches, while "-1", "1.5" and " 12" do not.
         */
        private static final Pattern numberPattern = Pattern.compile("^[0-9]+$");

        static boolean isNumeric(String str) {
            // Null or empty text is rejected before the regex runs.
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            Matcher matcher = numberPattern.matcher(str);
            return matcher.matches();
        }

        public static String nullToEmpty(String target) {
            if (target == null) {
                return "";
            }
            return target;
        }
    }

    public static class Time {

        public static String todayString() {
            // Today's date in the default time zone, as year, month and day with no separators
            // (eight digits).
            return format2("yyyyMMdd", new Date());
        }

        public static String formatDate(Date date) {
            return format2("yyyyMMdd", date);
        }

        public static String format2(String pattern, Date date) {
            // A new formatter is built on each call because SimpleDateFormat keeps mutable state
            // and must not be shared across threads; it uses the default locale and time zone.
            SimpleDateFormat dateFmt = new SimpleDateFormat(pattern);
            return dateFmt.format(date);
        }
    }


    public static PackageInfo getPackageInfo2(Context context, String packageName) {
        try {
            // Flags 0 fill in only the basic package fields, such as versionName and versionCode.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A package that isn't installed raises NameNotFoundException, which ends up here as null.
        return null;
    }

    /**
     * Sets the file's mode, given in octal such as "0644"; false when it can't be set.
     */
    public static boolean setFilePermission(String path, String mode) {
        try {
            // Parsing in base 8 turns "0644" into 420, the permission bits chmod expects; text
            // that isn't octal throws NumberFormatException to the caller instead of returning
            // false.
            Os.chmod(path, Integer.parseInt(mode, 8));
            return true;
        } catch (ErrnoException e) {
            return false;
        }
    }

    /**
     * False for a package that isn't installed or that the user has disabled.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Null for a package that isn't installed.
     */
    public static String getPackageVersionName(Context context, String packageName) {
        PackageInfo pInfo = getPackageInfo2(context, packageName);
        return pInfo != null ? pInfo.versionName : null;
    }

    public static int getVersionCode(Context context, String packageName) {
        PackageInfo pInfo = getPackageInfo2(context, packageName);
        // -1 marks a package that isn't installed.
        return pInfo != null ? pInfo.versionCode : -1;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageInfo2(context, packageName) != null;
    }

    public static boolean isInstalledWithVersion(Context context, String packageName, int targetVersionCode) {
        // A null name or a negative target gives false without any lookup, so the -1 used
        // elsewhere for "missing" can never match; only an exact versionCode match returns true.
        if (packageName != null && targetVersionCode >= 0) {
            PackageInfo apInfo = getPackageInfo2(context, packageName);
            if (apInfo != null && apInfo.versionCode == targetVersionCode)
                return true;
        }

        return false;
    }

    public static boolean isApkArchive(File file) {
        long start = SystemClock.elapsedRealtime();
        final PackageManager pm = SystemUtil.getContext().getPackageManager();
        // Any file the package manager can't parse as a package gives null and therefore false.
        PackageInfo pinfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        long end = SystemClock.elapsedRealtime();
        return pinfo != null;
    }

    public static String getArchivePackageName(Context context, String filePath) {
        final PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = pm.getPackageArchiveInfo(filePath, 0);
        // Null when the file can't be read as an APK.
        return pinfo == null ? null : pinfo.packageName;
    }

    public static int getArchiveVersionCode(Context context, String filePath) {
        final PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = pm.getPackageArchiveInfo(filePath, 0);
        // -1 when the file can't be read as an APK.
        return pinfo == null ? -1 : pinfo.versionCode;
    }

    public static Drawable getArchiveIcon(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo = pm.getPackageArchiveInfo(path, 0);
        if (pInfo != null) {
            final ApplicationInfo ai = pInfo.applicationInfo;
            // loadIcon reads its resources from sourceDir and publicSourceDir, so both are pointed
            // at the archive path before the icon is loaded.
            ai.sourceDir = path;
            ai.publicSourceDir = path;
            try {
                return ai.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
        return null;
    }


    /**
     * Opens the system package installer for apk in a new task; when no activity handles the
     * intent, nothing happens.
     */
    public static void installApk(Context context, File apk) {
        try {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkURI;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                apkURI = Uri.fromFile(apk);
            } else {
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared in the manifest whose paths cover apk.
                apkURI = FileProvider.getUriForFile(context, SystemUtil.getContext().getPackageName() + ".provider", apk);
            }
            intent2.setDataAndType(apkURI, "application/vnd.android.package-archive");
            context.startActivity(intent2);
        } catch (ActivityNotFoundException e) {

        }
    }

    public static void scheduleRestart(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Builds the app's own launch intent and wraps it in a PendingIntent for the alarm below.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fires about 2000 ms from now on the elapsed-time clock; ELAPSED_REALTIME does not wake a
        // sleeping device, so the launch can wait until the device wakes.
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pi);
    }

    /**
     * From O on, asks ShortcutManager to pin a shortcut; older releases send the launcher's
     * install broadcast. Every exception is caught and dropped, so a failure is silent.
     */
    public static void createShortcut(Context context, String label, Bitmap bitmap, Intent.ShortcutIconResource iconResource, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                // When the launcher can't pin shortcuts, nothing is created.
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    // label is both the shortcut id and its short label, and bitmap wins over
                    // iconResource here; with neither given, the NullPointerException from
                    // iconResource.resourceName is swallowed by the catch below.
                    ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, label)
                            .setIcon(bitmap != null ? Icon.createWithBitmap(bitmap) : Icon.createWithResource(context,
                                    context.getResources().getIdentifier(iconResource.resourceName, null, null)))
                            .setShortLabel(label)
                            .setIntent(intent)
                            .build();

                    // No callback intent is passed, so the app isn't told whether the user
                    // accepted the pin.
                    shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                }
            } else {
                Intent intent1 = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                intent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
                // iconResource takes priority over bitmap
                if (iconResource != null) {
                    intent1.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                } else if (bitmap != null) {
                    intent1.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                }

                intent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                // duplicate=false asks the launcher not to add a second icon with the same name.
                intent1.putExtra("duplicate", false);
                context.sendBroadcast(intent1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On O and later, name is used as the shortcut id, which matches the label that createShortcut
     * used as the id.
     */
    public static void removeShortcut(Context context, String name, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    List<String> tshortcutInf = new ArrayList<>(1);
                    tshortcutInf.add(name);
                    // Removing the id from the dynamic list has no effect on a pinned copy, which
                    // is why the disable call follows.
                    shortcutManager.removeDynamicShortcuts(tshortcutInf);
                    // Pinned shortcuts can't be removed by the app; disabling them is the closest.
                    shortcutManager.disableShortcuts(tshortcutInf);
                }
            } else {
                // Before O, the launcher matches the shortcut to remove by the name and intent
                // extras.
                Intent intent1 = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                intent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                intent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                context.sendBroadcast(intent1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The favorites lookup runs off the main thread, and the shortcut is created only when no
     * favorite with this title and icon resource exists. iconResource must not be null, since its
     * resourceName is read in the background.
     */
    public static void createShortcutIfAbsent(final Context context,
                                              final String label,
                                              final Intent.ShortcutIconResource iconResource,
                                              final Intent intent) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so
            // the read sees the write.
            boolean found = false;

            @Override
            protected Void doInBackground(Void... params) {
                found = hasLauncherFavorite(context, label, iconResource.resourceName);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!found) {
                    // Passes a null bitmap, so the icon always comes from iconResource.
                    createShortcut(context, label, null, iconResource, intent);
                }
            }
        }.execute();
    }

    public static void createShortcutWithBitmap(Context context, String label, Bitmap bitmap, Intent intent) {
        // No icon resource is given, so the icon comes only from bitmap.
        createShortcut(context, label, bitmap, null, intent);
    }

    /**
     * Starts the first activity the package exposes under MAIN with the LAUNCHER category, in a
     * new task; a missing package or one without a launcher activity does nothing.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToResolve.setPackage(pinfo.packageName);
            List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(intentToResolve, 0);
            if (!ris.isEmpty()) {
                ResolveInfo ri = ris.get(0);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Walks every installed package's providers and returns the authority of the first one whose
     * read or write permission equals permission, in the order getInstalledPackages lists them.
     * Null for an empty permission or when nothing matches.
     */
    private static String getProviderAuthority(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return null;
        }
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (pinfo == null)
            return null;
        for (PackageInfo onepkg : pinfo) {
            ProviderInfo[] ppinfo = onepkg.providers;
            if (ppinfo != null) {
                for (ProviderInfo provider : ppinfo) {
                    if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                        return provider.authority;
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasLauncherFavorite(Context context, String label, String resourceName) {
        Cursor c = null;
        boolean hasLauncherFavorite = false;
        try {
            // The favorites provider is found through the permission guarding it, so any launcher
            // that protects its provider with this permission is found whatever its authority.
            String authority = getProviderAuthority(context.getApplicationContext(), "com.android.launcher.permission.READ_SETTINGS");
            if (TextUtils.isEmpty(authority))
                return false;
            final Uri CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");
            ContentResolver cr = context.getContentResolver();
            // Matches rows whose title equals label and whose iconResource equals resourceName
            // exactly; a single such row counts as present.
            c = cr.query(CONTENT_URI, new String[]{"title", "iconResource"}, "title=? AND iconResource=?", new String[]{label, resourceName}, null);
            if (c != null) {
                hasLauncherFavorite = c.getCount() > 0;
                c.close();
            }
        } catch (Exception e) {
        }
        return hasLauncherFavorite;
    }

    public static void scanMediaFile(Context context, String path) {
        // Asks the media scanner to index the file at path through the scan broadcast.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the bundle that saveBundle stored under key in the preferences file name; null when
     * there is none or it can't be read.
     */
    public static Bundle loadBundle(Context context, String name, String key) {
        String data = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
        if (data == null)
            return null;
        // Undoes saveBundle's steps: Base64 to bytes, unmarshall, then rewind to position 0,
        // because unmarshall leaves the position at the end of the data.
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            // This class's loader is used to resolve any custom Parcelable classes stored in the
            // bundle.
            return parcel.readBundle(DrarinoUtils.class.getClassLoader());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // recycle returns the parcel to the pool on every path, including the early return.
            parcel.recycle();
        }
    }

    public static void saveBundle(Context context, Bundle bundle, String name, String key) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            String data = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the value for a following loadBundle.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, data).apply();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The start of the current month, in milliseconds.
     */
    public static long getCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        // Day 1 at 00:00:00 of the current year and month in the default time zone; this set call
        // leaves milliseconds unchanged, so they are zeroed on the next line.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
