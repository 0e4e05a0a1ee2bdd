/*
 * Stand-in for the process keep-alive library's configuration: the names of the processes,
 * services and receivers that watch each other. The library itself is not rebuilt.
 */
package com.opera.android.eternity;

public class Config {
    public final String mainProcess;
    public final String watcherProcess;
    public final String mainService;
    public final String mainReceiver;
    public final String syncProcess;
    public final String syncService;
    public final String syncReceiver;
    public final Object listener;

    public Config(String mainProcess, String watcherProcess, String mainService,
            String mainReceiver, String syncProcess, String syncService, String syncReceiver,
            Object listener) {
        this.mainProcess = mainProcess;
        this.watcherProcess = watcherProcess;
        this.mainService = mainService;
        this.mainReceiver = mainReceiver;
        this.syncProcess = syncProcess;
        this.syncService = syncService;
        this.syncReceiver = syncReceiver;
        this.listener = listener;
    }
}
