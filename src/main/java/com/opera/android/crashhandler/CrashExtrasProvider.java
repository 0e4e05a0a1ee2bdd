package com.opera.android.crashhandler;

import com.opera.android.settings.SettingsManager;

import java.util.UUID;

/**
 * Extras that go with a crash record: the main activity's lifecycle status and the installation
 * id. registerEventHandler hands them to CrashHandler, which stores them with a Java crash.
 */
public class CrashExtrasProvider {
    private static volatile String sLifecycleStatus = "";

    private CrashExtrasProvider() {
    }

    public static void setLifecycleStatus(String status) {
        sLifecycleStatus = status;
    }

    public static String getLifecycleStatus() {
        return sLifecycleStatus;
    }

    public static void generateInstallationId() {
        SettingsManager.getInstance().setString("installation_id", UUID.randomUUID().toString());
    }

    public static void registerEventHandler() {
        CrashHandler.setExtrasProvider(new CrashHandler.ExtrasProvider() {
            @Override
            public String getExtras() {
                return "lifecycle=" + sLifecycleStatus + ";installation_id="
                        + SettingsManager.getInstance().getString("installation_id");
            }
        });
    }
}
