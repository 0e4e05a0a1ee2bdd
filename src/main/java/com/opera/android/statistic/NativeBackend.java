/*
 * Event logger backend that routes logged statistics into two persistent pings, one for
 * system-scope events and one for all other kept scopes. The constructor starts DdsPingHandler,
 * pinging at once on first run, and registers the startup ping and both statistic pings with a new
 * PingExecutor. Opting out or in only persists the current records of both pings.
 */
package com.opera.android.statistic;

import android.content.Context;

import com.opera.android.ddsping.DdsPingHandler;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

public class NativeBackend implements EventLogger.Backend {
    private final NativeBackendPing systemPing;
    private final NativeBackendPing uiPing;

    public NativeBackend() {
        final Context activity = SystemUtil.getContext();
        DdsPingHandler.getInstance().start(activity);
        if (SettingsManager.getInstance().isFirstRun()){
            DdsPingHandler.getInstance().maybePing();
        }
        PingExecutor executor = new PingExecutor(SystemUtil.getActivity());
        StartupPing.getInstance().initialize(SystemUtil.getActivity());
        systemPing = new NativeBackendSystemPing();
        uiPing = new NativeBackendUIPing();
        executor.addPing(StartupPing.getInstance());
        executor.addPing(systemPing);
        executor.addPing(uiPing);
    }

    @Override
    public void flush(Context context) {
    }

    @Override
    public synchronized void log(Context context, EventLogger.Scope scope, String name, Object value, long timeMillis) {
        assert name != null;

        // Duration and turbo events are not recorded by this backend.
        if (scope == EventLogger.Scope.DURATION || scope == EventLogger.Scope.TURBO) {
            return;
        }

        if (scope == EventLogger.Scope.SYSTEM) {
            systemPing.addRecord(name, value);
        } else {
            uiPing.addRecord(name, value);
        }
    }

    @Override
    public synchronized void setOptOut(Context context, boolean optout) {
        // Opting out writes synchronously with commit; opting in applies the write asynchronously.
        systemPing.save(!optout);
        uiPing.save(!optout);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
