/*
 * Runtime-permission and notification-permission helpers built around one static pendingListener.
 * The request methods find which permissions are still denied, answer at once when none are, and
 * otherwise store the listener and ask the current activity with request code 1. The activity's
 * permission result must be passed on to onRequestPermissionsResult, which calls onGranted or
 * onDenied, clears pendingListener and, on denial, shows a dialog leading to the app's settings
 * page. checkBasicPermissions and checkNotificationEnabled only report the current state; the
 * notification check reads framework internals by reflection and, when notifications are off, also
 * shows a dialog leading to settings.
 */
package com.opera.android.utilities;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.opera.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.TipDialog;

public class PermissionUtils {
    private static String tag = "PermissionUtils";

    /**
     * Listener for the one request in flight; while it is set, every request method returns
     * without asking or calling back.
     */
    private static ChangeHmgListener pendingListener;

    /**
     * onGranted means every asked permission is held, onDenied means at least one is not.
     */
    public interface ChangeHmgListener {
        void onGranted();

        void onDenied();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks through the caller's context, whereas the other methods here check through
        // SystemUtil.getActivity().
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null listener returns before anything is checked. On releases before M, or while another
     * request is pending, nothing is asked and no callback runs.
     */
    public static void requestBasicPermissions(ChangeHmgListener listener) {
        List<String> permissions = new ArrayList<>();
        if (listener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingListener == null) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only the still-denied subset is requested; e.g. with location already granted, only
            // phone state and the two storage permissions reach the system dialog.
            permissions = getDeniedPermissions(permissions);

            if (permissions.isEmpty()) {
                listener.onGranted();
                return;
            }
            pendingListener = listener;

            // Request code 1 is the only code onRequestPermissionsResult handles.
            SystemUtil.getActivity().requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }

    /**
     * Reports the current state without prompting; before M everything counts as granted.
     */
    public static void checkBasicPermissions(ChangeHmgListener listener) {
        List<String> permissions = new ArrayList<>();
        if (listener == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions = getDeniedPermissions(permissions);

            if (permissions.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onDenied();
            }
        } else {
            listener.onGranted();
        }
    }

    /**
     * Keeps the input order and returns an empty list before M; checks through
     * SystemUtil.getActivity(), so a current activity must be available.
     */
    private static List<String> getDeniedPermissions(List<String> permissions) {
        List<String> deninedPermission = new ArrayList<>(permissions.size());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return deninedPermission;
        }
        for (String permisson : permissions) {
            if (SystemUtil.getActivity().checkSelfPermission(permisson) != PackageManager.PERMISSION_GRANTED) {
                deninedPermission.add(permisson);
            }
        }
        return deninedPermission;
    }

    /**
     * Unlike requestBasicPermissions, a null listener is accepted; when everything is already
     * granted the callback is simply skipped.
     */
    public static void requestStoragePermissions(ChangeHmgListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingListener == null) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions = getDeniedPermissions(permissions);
            if (permissions.isEmpty()) {
                if (listener != null) {
                    listener.onGranted();
                }
                return;
            }
            pendingListener = listener;
            SystemUtil.getActivity().requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }

    public static void requestCameraPermissions(ChangeHmgListener listener) {
        // Asks for camera together with both storage permissions, under the same pending-listener
        // rule as the other requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingListener == null) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.CAMERA);
            permissions = getDeniedPermissions(permissions);
            if (permissions.isEmpty()) {
                if (listener != null) {
                    listener.onGranted();
                }
                return;
            }
            pendingListener = listener;
            SystemUtil.getActivity().requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }

    /**
     * A single denied permission makes the whole request denied. An empty result, which the
     * platform delivers when the request is interrupted, counts as denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> deniedPermission = new ArrayList<>();
        // Results for any other request code are ignored and leave pendingListener untouched.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                // grantResults is read at the same index as permissions, since the platform
                // delivers both arrays with the same length.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[i]);
                }
            }
            if (deniedPermission.size() > 0 || grantResults.length == 0) {
                if (pendingListener != null) {
                    pendingListener.onDenied();
                    // The settings dialog appears only when a listener was pending, and it is
                    // shown after onDenied has run.
                    showPermissionDialog(SystemUtil.getActivity(), PermissionUtils.Type.OTHER);

                    pendingListener = null;
                }
            } else {
                if (pendingListener != null) {
                    pendingListener.onGranted();
                }
                pendingListener = null;
            }
        }
    }

    /**
     * When notifications are off, one of two dialog texts is chosen from the device brand string,
     * then onDenied runs at once without waiting for the dialog. listener must not be null.
     */
    public static void checkNotificationEnabled(ChangeHmgListener listener, Context context) {
        boolean isOpened = isNotificationEnabled(context);
        String brand = DeviceInfoUtils.getBrand();
        if (!isOpened) {
            if (brand.equals("vivo")) {
                showPermissionDialog(context, Type.PUSHVIVO);
            } else {
                showPermissionDialog(context, Type.PUSHOTHER);
            }
            listener.onDenied();
        } else {
            listener.onGranted();

        }
    }

    private static boolean isNotificationEnabled(Context context) {
        // From O on, the hidden areNotificationsEnabledForPackage check is used; earlier releases
        // use AppOps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isNotificationEnabledModern(context);
        } else {
            return isNotificationEnabledLegacy(context);
        }
    }

    /**
     * Reaches the manager's internal service through its hidden getService method and asks about
     * this package and uid. Any reflection failure reports enabled, so no dialog is shown when the
     * check can't run.
     */
    private static boolean isNotificationEnabledModern(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            getService.setAccessible(true);
            Object notificationService = getService.invoke(notificationManager);
            Method getAbc = notificationService.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, int.class);
            getAbc.setAccessible(true);
            return  (boolean)getAbc.invoke(notificationService, pkg, uid);

        } catch (Exception e) {
            return true;
        }
    }

    private static boolean isNotificationEnabledLegacy(Context context) {
        // Before KitKat there is no AppOps check, so notifications count as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // OP_POST_NOTIFICATION is a static field, so the argument to get is ignored; the op
            // number is read from the framework rather than written into the code.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; any other mode gives false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any reflection failure counts as enabled.
        return true;
    }

    /**
     * Builds a TipDialog whose confirm button opens settings: the app details page for OTHER,
     * openAppSettings for both notification types. Only the notification dialogs are made
     * non-dismissible; the OTHER dialog keeps TipDialog's default.
     */
    private static void showPermissionDialog(final Context context, final Type type) {
        final TipDialog dialog = new TipDialog(context);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (type == Type.OTHER) {
                    openAppDetailsSettings();
                } else {
                    openAppSettings();
                }
            }
        });
        switch (type) {
            case PUSHVIVO:
                dialog.setDismissible(false);
                dialog.showWithTexts(context.getResources().getString(R.string.notification_permission_alert_title),
                        context.getResources().getString(R.string.notification_permission_alert_first_line),
                        context.getResources().getString(R.string.notification_permission_alert_vivo_describe),
                        context.getResources().getString(R.string.notification_permission_alert_open),
                        context.getResources().getString(R.string.notification_permission_alert_cancle));
                break;
            case PUSHOTHER:
                dialog.setDismissible(false);
                dialog.showWithTexts(context.getResources().getString(R.string.notification_permission_alert_title),
                        context.getResources().getString(R.string.notification_permission_alert_first_line),
                        context.getResources().getString(R.string.notification_permission_alert_oppo_describe),
                        context.getResources().getString(R.string.notification_permission_alert_open),
                        context.getResources().getString(R.string.notification_permission_alert_cancle));
                break;
            case OTHER:
            default:
                dialog.showWithTexts(context.getResources().getString(R.string.permission_deny_alert_title),
                        context.getResources().getString(R.string.permission_deny_alert_first_line),
                        context.getResources().getString(R.string.permission_deny_alert_second_line),
                        context.getResources().getString(R.string.permission_deny_alert_go_setting),
                        context.getResources().getString(R.string.permission_deny_alert_ignore));
                break;
        }

    }

    /**
     * Picks the settings screen by release: O and later open the app details page; LOLLIPOP up to
     * O open the notification settings screen with the app_package and app_uid extras; KITKAT and
     * the other releases from GINGERBREAD on use the details action string; older releases name a
     * settings component directly.
     */
    private static void openAppSettings() {
        Intent localIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", SystemUtil.getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra("app_package", SystemUtil.getContext().getPackageName());
            localIntent.putExtra("app_uid", SystemUtil.getContext().getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.setData(Uri.parse("package:" + SystemUtil.getContext().getPackageName()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", SystemUtil.getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", SystemUtil.getContext().getPackageName());
        }
        // The new-task flag lets the activity start from SystemUtil's context even when that
        // context is not an activity.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SystemUtil.getContext().startActivity(localIntent);
    }


    private static void openAppDetailsSettings() {
        // Always opens the app details page whatever the release; the confirm button uses it after
        // a runtime permission denial.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", SystemUtil.getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SystemUtil.getContext().startActivity(intent);
    }

    /**
     * Chooses the dialog texts and the settings target: the first two constants are for
     * notification prompts, OTHER is for runtime permission denials.
     */
    public enum Type {
        PUSHVIVO,
        PUSHOTHER,
        OTHER
    }

}
