/*
 * Static holder for process-wide Android state and device queries. init() stores the latest
 * context, keeps the first application context it sees, and records the main activity when one is
 * passed. getContext() prefers that context and falls back to the application context, and helpers
 * such as getResources and getAvailableMemory read through them, so init or setAppContext must run
 * first. initNativeLibDir must be called before loadNativeLibrary, because the load path is built
 * from the stored directory. Package info, CPU count and maximum CPU frequency are computed in
 * synchronized getters and cached in static fields, and the three WebP flags are probed once, when
 * the class initializes.
 */
package com.opera.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.opera.android.OperaMainActivity;
import com.opera.android.R;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.NotificationStyleHelper;

/**
 * System utilities. Mostly used for platform-independent fetching of system parameters.
 */
public class SystemUtil {
    /**
     * Set by setMainActivity or by init when given an OperaMainActivity; getActivity,
     * getCurrentActivity and getActivityContext all return this same field, null until it is set.
     */
    private static OperaMainActivity mainActivity;
    /**
     * Filled by the first init call only while still null, or replaced at any time by
     * setAppContext.
     */
    private static Context appContext;
    /**
     * The context from the most recent init call; each call replaces it.
     */
    private static Context context;
    /**
     * Holds the directory with a trailing separator so loadNativeLibrary can append the mapped
     * file name directly.
     */
    private static String nativeLibDir;
    private static PackageInfo packageInfo;
    /**
     * Zero means not yet computed; getCpuCount stores its result here.
     */
    private static int cpuCount;
    /**
     * -1 means not read yet; a failed read stores 0, so it is not retried.
     */
    private static long maxCpuFreq = -1;
    /**
     * The native library mode: "light" until the libraries are ready.
     */
    private static String mode;

    /**
     * @return The main activity instance, as set by setMainActivity().
     */
    public static OperaMainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(OperaMainActivity instance) {
        mainActivity = instance;
    }

    public static void setMode(String value) {
        mode = value;
    }

    /**
     * Makes the given activity or service the default context; the main activity registers
     * itself here too. The application context is taken from it when none is set yet.
     */
    public static void init(Context c) {
        // Each call replaces the default context, but the application context is taken only from
        // the first one, so later activities or services do not change it.
        context = c;
        if (appContext == null) {
            appContext = c.getApplicationContext();
        }
        if (c instanceof OperaMainActivity) {
            mainActivity = (OperaMainActivity) c;
        }
    }

    public static void initService(Context c) {
        init(c);
    }

    /**
     * @return The default context set by init, or the application context before any.
     */
    public static Context getContext() {
        // Before any init this returns appContext, which is null unless setAppContext ran.
        return context != null ? context : appContext;
    }

    public static OperaMainActivity getActivity() {
        return mainActivity;
    }

    public static OperaMainActivity getCurrentActivity() {
        return mainActivity;
    }

    public static Context getActivityContext() {
        return mainActivity;
    }

    public static android.content.res.Resources getResources() {
        return getContext().getResources();
    }

    /** Downloads need storage to save to. */
    public static boolean isDownloadAvailable() {
        return isStorageAvailable();
    }

    public static boolean canDownload() {
        return isStorageAvailable();
    }

    public static ComponentName startService(Context context, Intent intent) {
        return startServiceCompat(context, intent);
    }

    public static long getPackageTime(Context context) {
        return getLastUpdateTime(context);
    }

    public static void loadLibrary(String libName) {
        loadNativeLibrary(libName);
    }

    /**
     * @return Application context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void initNativeLibDir( Context context )
    {
        // With a preinstalled system app this gives "/system/lib" plus the separator, for example
        // "/system/lib/".
        nativeLibDir = SystemUtil.getNativeLibraryDir( context ) + File.separatorChar;
    }

    public static void loadNativeLibrary( String libName )
    {
        // System.mapLibraryName turns a name like "foo" into the platform file name, "libfoo.so"
        // on Android, and System.load needs that absolute path.
        System.load( nativeLibDir + System.mapLibraryName( libName ) );
    }

    /**
     * Creates a new instance of SystemUtil.
     * @return Instance of SystemUtil.
     */
    public static SystemUtil newInstance() {
        return new SystemUtil();
    }

    /**
     * Gets maximum available memory for an Android application.
     * @param am ActivityManager instance.
     * @return Available memory class in bytes.
     */
    public long getMemoryClassBytes(ActivityManager am) {
        // getMemoryClass reports megabytes; multiplying by long constants keeps the product in
        // long, for example 256 becomes 268435456.
        return am.getMemoryClass() * 1024L * 1024L;
    }

    /** The memory the system has free, in bytes. */
    public static long getAvailableMemory() {
        // Reads through the application context, so setAppContext or init must have run.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem;
    }

    public static String getNativeLibraryDir( Context context )
    {
        ApplicationInfo ai = context.getApplicationInfo();
        // A system app that has not been updated keeps its libraries in /system/lib; updated
        // system apps and ordinary apps use the directory the package manager reports.
        if( ( ( ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ) == 0 ) && ( ( ai.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 ) )
            return "/system/lib";
        return ai.nativeLibraryDir;
    }

    public static long getFileLastModified(String pathName) {
        // A null or empty path yields 0, the same value File.lastModified gives for a missing
        // file.
        if (TextUtils.isEmpty(pathName)) {
            return 0;
        }

        File file = new File(pathName);
        return file.lastModified();
    }

    public static boolean hasNativeLibrary( Context context, String libName )
    {
        // libName is used as the exact file name, such as "libfoo.so", with no mapping, unlike
        // loadNativeLibrary.
        File fLib = new File( SystemUtil.getNativeLibraryDir( context ) + File.separator + libName );
        return fLib.exists();
    }

    /**
     * Synchronized so concurrent first calls query the package manager once; only a successful
     * lookup is cached.
     */
    public static synchronized PackageInfo getPackageInfo(Context context) {
        if (packageInfo == null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // On a failed lookup nothing is cached, so the next call queries again.
                Check.fail();
                return null;
            }
        }
        return packageInfo;
    }

    public static long getLastUpdateTime(Context context) {
        // Prefers the package manager's update time, then the modification time of the installed
        // package file, and returns 0 if neither is available.
        final PackageInfo packageInfo2 = getPackageInfo(context);
        if (packageInfo2 != null)
            return packageInfo2.lastUpdateTime;
        File file = new File(context.getPackageResourcePath());
        if (file.exists())
            return file.lastModified();
        return 0;
    }

    /**
     * Fetches the number of CPUs - cores in the device. If unable to get this information,
     * returns 1.
     */
    public static synchronized int getCpuCount() {
        // Only a positive count is reused, so a scan that found nothing runs again on the next
        // call.
        if (cpuCount > 0) {
            return cpuCount;
        }

        // listFiles returns null when the directory cannot be read, and the resulting exception
        // lands in the catch, giving 1. The pattern allows one digit only, so cpu0 to cpu9 are
        // counted, at most ten cores.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Check if filename is "cpu", followed by a single digit number
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            });

            // Return the number of cores (virtual CPU devices)
            cpuCount = files.length;
        } catch (Exception e) {
            // On exception return 1 core
            cpuCount = 1;
        }

        return cpuCount;
    }

    public static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageAvailable() {
        // When external storage is not mounted, storage still counts as available unless
        // StorageUtils.getStoragePath returns the "sdcard_not_exist" marker.
        return isExternalStorageMounted() || !"sdcard_not_exist".equals(StorageUtils.getStoragePath());
    }

    /**
     * @return Maximum CPU frequency of cpu0 as reported by cpufreq, or 0 if it is unknown.
     */
    public static synchronized long getMaxCpuFrequency() {
        if (maxCpuFreq >= 0) {
            return maxCpuFreq;
        }

        // Set before reading, so any failure below leaves 0, which the check above then returns on
        // later calls.
        maxCpuFreq = 0;

        // The cpufreq values are in kHz; scaling_max_freq is tried first and cpuinfo_max_freq only
        // if it is empty or missing.
        String coresFileContent = FileUtils.readText(new File("/sys/devices/system/cpu/cpu0" +
                "/cpufreq/scaling_max_freq"), Charset.defaultCharset());
        if (TextUtils.isEmpty(coresFileContent)) {
            coresFileContent = FileUtils.readText(new File("/sys/devices/system/cpu/" +
                    "cpu0/cpufreq/cpuinfo_max_freq"), Charset.defaultCharset());
        }

        try {
            if (!TextUtils.isEmpty(coresFileContent)) {
                // Trimming drops the trailing newline, so "1800000\n" parses to 1800000; text that
                // still does not parse leaves 0.
                maxCpuFreq = Long.parseLong(coresFileContent.trim());
            }
        } catch (NumberFormatException e) {
        }

        return maxCpuFreq;
    }

    private static boolean isAtLeastApi18() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private static boolean isWebPAlphaAvailable() {
        // The alpha and lossless WebP probes run only from API 18 on; below that their flags are
        // false without decoding.
        return isAtLeastApi18();
    }

    private static boolean canDecodeWebP(String base64) {
        byte[] data = UrlUtils.decodeDataUrl(base64);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // only the bounds are decoded
        options.inJustDecodeBounds = true;
        boolean canDecode = false;
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignore) {
            // ignore
        }
        // Only the header bounds are decoded, so success is judged solely by positive dimensions;
        // a thrown exception is ignored and counts as unsupported.
        canDecode = options.outWidth > 0 && options.outHeight > 0;
        return canDecode;
    }

    /**
     * Static final fields are initialized when the class loads, so each probe decodes its sample
     * once per process.
     */
    public static final boolean webpLossySupported = canDecodeWebP(
            "data:;base64,UklGRiQAAABXRUJQVlA4IBgAAAAwAQCdASoBAAEAAwA0JaQAA3AA/vv9UAA=");

    public static final boolean webpAlphaSupported = isWebPAlphaAvailable() && canDecodeWebP(
            "data:;base64,UklGRkoAAABXRUJQVlA4WAoAAAAQAAAAAAAAAAAAQUxQSAwAAAABBxAR/Q9ERP8DAABWUDggGA" +
                    "AAADABAJ0BKgEAAQADADQlpAADcAD++/1QAA==");

    public static final boolean webpLosslessSupported = isWebPAlphaAvailable() && canDecodeWebP(
            "data:;base64,UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA==");

    /**
     * Checks whether a service with a given class is running in the system.
     * @param context Application context. Used to get <code>ActivityManager</code>.
     * @param serviceClass Tested service.
     * @return True if there is such a service and it's running, false otherwise.
     */
    public static boolean isServiceRunning(Context context, String serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = null;
        try {
            // Integer.MAX_VALUE asks for every running service; a SecurityException leaves the
            // list null and the method returns false.
            services = manager.getRunningServices(Integer.MAX_VALUE);
        } catch (SecurityException e) {
            // just in case
        }
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                // Compares the full class name of each running service with serviceClass for an
                // exact match.
                if (serviceClass.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCameraAvailable() {
        Camera camera = null;
        boolean available = true;
        try {
            // Opening the camera and writing back its own parameters proves it can be used; if
            // another user holds it or the device has none, an exception makes the result false.
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            camera.setParameters(params);
        } catch (Exception e) {
            available = false;
        }
        // The camera is released in every case, since an open camera would block other users.
        try {
            if (camera != null) {
                camera.release();
            }
        } catch (Exception e) {
            // swallow
        }
        return available;
    }

    /**
     * Keeps the child of drag_area as tall as the window's visible frame, for example when the
     * soft keyboard covers part of the screen; the instance stays alive only through its layout
     * listener.
     */
    public static class AndroidFullscreenBugWorkaround {

        public static void install(Activity activity) {
            new AndroidFullscreenBugWorkaround(activity);
        }

        private final View contentView;
        private final FrameLayout.LayoutParams contentLayoutParams;

        private AndroidFullscreenBugWorkaround(Activity activity) {
            // Requires drag_area to be a FrameLayout with at least one child, or the cast or child
            // lookup fails.
            FrameLayout content = (FrameLayout) activity.findViewById(R.id.drag_area);
            contentView = content.getChildAt(0);
            // The listener fires on later layout passes, so contentLayoutParams is assigned by the
            // time it first runs.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    resizeContentToVisibleFrame();
                }
            });
            contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }

        private void resizeContentToVisibleFrame() {
            int newHeight = computeVisibleHeight();
            // Setting layout params triggers another layout pass and another callback, so the
            // height is written only when it changes.
            if (newHeight != contentLayoutParams.height) {
                contentLayoutParams.height = newHeight;
                contentView.setLayoutParams(contentLayoutParams);
            }
        }

        private int computeVisibleHeight() {
            Rect visibleDisplayFrame = new Rect();
            contentView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
            // For example, with a visible frame from top 72 to bottom 1200, the content height
            // becomes 1128.
            return visibleDisplayFrame.bottom - visibleDisplayFrame.top;
        }
    }

    public static ComponentName startServiceCompat(Context context, Intent intent) {
        // From Android O a background app must use startForegroundService, and the started service
        // then has to call startForeground promptly; makeForeground does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        } else {
            return context.startService(intent);
        }
    }

    public static void makeForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name; the notification needs a small icon to be
            // accepted.
            final NotificationCompat.Builder notificationBuilder = NotificationStyleHelper.createBuilder(service);
            notificationBuilder.setChannelId(SystemUtil.getAppContext().getPackageName());
            notificationBuilder.setSmallIcon(R.drawable.empty_notification_icon); // there must be one
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            // startForeground needs a non-zero id, and calling it satisfies the requirement of
            // startForegroundService.
            service.startForeground(1 /* ID */, notificationBuilder.build());
            // Leaving the foreground state right away removes the placeholder notification while
            // keeping the service started.
            service.stopForeground(true /* removeNotification */); // we don't want bogus notification
        }
    }
}
