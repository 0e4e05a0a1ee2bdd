package com.opera.spx;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The game service's binding to the shell's ShellService; it keeps the shell's messenger while
 * connected.
 */
class GameServiceConnection implements ServiceConnection {
    private final GameService service;
    Messenger shell;

    GameServiceConnection(GameService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        shell = new Messenger(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        shell = null;
    }
}
