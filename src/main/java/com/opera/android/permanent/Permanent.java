package com.opera.android.permanent;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.opera.android.autorestart.AutoRestartManager;
import com.opera.android.eternity.Config;
import com.opera.android.eternity.EternityHelper;
import com.opera.android.utilities.IOUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class Permanent {
    public static void setUpEternity(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Config config = buildEternityConfig(context);
            EternityHelper.getInstance().init(context, config);
        }
    }

    public static void startPermanent(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is started on Android O and later.
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isMainProcess(context)) {
                PermanentService.start(context, "normal");
            }
        } else {
            if (isMainProcess(context)) {
                PermanentService.start(context, "normal");
            } else if (isEternityProcess(context)) {
                AutoRestartManager.init(context);
            }
        }
    }

    private static boolean isMainProcess(Context context) {
        String procName = readCmdlineProcessName();
        if (TextUtils.isEmpty(procName)) {
            procName = findCurrentProcessName(context);
        }
        return (procName == null || procName.equals(context.getPackageName()));
    }

    private static boolean isEternityProcess(Context context){
        String procName = readCmdlineProcessName();
        if (TextUtils.isEmpty(procName)) {
            procName = findCurrentProcessName(context);
        }

        String sMainProcess = context.getPackageName()+":ete1";
        return procName.equals(sMainProcess);
    }

    private static String readCmdlineProcessName() {
        FileInputStream cmdlineStream = null;
        try {
            cmdlineStream = new FileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[64];
            final int length = cmdlineStream.read(buf);
            return (length > 0) ? new String(buf, 0, length, "UTF-8").trim() : null;
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeAllQuietly(new Closeable[]{cmdlineStream});
        }
    }

    private static String findCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    private static Config buildEternityConfig(Context context) {
        String sMainProcess=context.getPackageName();
        String sSyncProcess=sMainProcess+":ete2";
        String sMainService=PermanentService.class.getCanonicalName();
        String sA2R=R1Receiver.class.getCanonicalName();
        String sR2R=R2Receiver.class.getCanonicalName();
        String sR2S=S2Service.class.getCanonicalName();
        Config config = new Config(sMainProcess, sMainProcess+":ete1", sMainService, sA2R, sSyncProcess, sR2S, sR2R, null);
        return config;
    }
}
