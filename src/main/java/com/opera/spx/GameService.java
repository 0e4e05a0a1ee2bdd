package com.opera.spx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * A GameService is a user defined Android service for the connection between 
 * a GE application and other Android applications.
 */
public abstract class GameService extends Service {

    /** A TAG for log output */
    protected final static String LOG_TAG = "GameService";
    
    /* Message code sent when the game exits, carrying an error code */
    protected final static int ON_EXIT = 5;
    
    /* Message code sent for a JS callback, carrying its type and info */
    protected final static int ON_JS_CALL = 0;
    
    /* Message code sent when the game is loaded */
    protected final static int ON_LOADED = 4;
    
    /* Message code sent when the game has been paused */
    protected final static int ON_PAUSE = 1;
    
    /* Message code sent when the loading progress changes */
    protected final static int ON_PROGRESSCHANGE = 3;
    
    /* Message code sent when the game has been resumed */
    protected final static int ON_RESUME = 2;

    /* Message code sent when the game has been started */
    protected final static int ON_START = 6;

    /* Message code sent when the game has been stopped */
    protected final static int ON_STOP = 7;

    /*
     * mMessenger is returned from onBind(Intent), which is final, so a game
     * service cannot override it. Subclasses handle the callbacks through
     * the ShellListener returned by getShellListener().
     */
    protected Messenger mMessenger = new Messenger(new GameMessageHandler(this));

    /**
     * Each helper packs its values under fixed Bundle keys: "errcode", "type"/"info", "reason" or
     * "progress". The receiving handler must read the same keys.
     */
    protected static void onExit(final Messenger messenger, final int errCode) {
        Bundle data = new Bundle();
        data.putInt("errcode", errCode);

        sendMessage(messenger, ON_EXIT, data);
    }

    protected static void onJSCallback(final Messenger messenger, final String type, final String info) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("info", info);

        sendMessage(messenger, ON_JS_CALL, data);
    }

    protected static void onLoaded(final Messenger messenger) {
        sendMessage(messenger, ON_LOADED, null);
    }

    protected static void onPause(final Messenger messenger, final int reason) {
        Bundle data = new Bundle();
        data.putInt("reason", reason);

        sendMessage(messenger, ON_PAUSE, data);
    }

    protected static void onProgressChanged(final Messenger messenger, final int progress) {
        Bundle data = new Bundle();
        data.putInt("progress", progress);

        sendMessage(messenger, ON_PROGRESSCHANGE, data);
    }

    protected static void onResume(final Messenger messenger, final int reason) {
        Bundle data = new Bundle();
        data.putInt("reason", reason);

        sendMessage(messenger, ON_RESUME, data);
    }

    protected static void onStart(final Messenger messenger, final int reason) {
        Bundle data = new Bundle();
        data.putInt("reason", reason);

        sendMessage(messenger, ON_START, data);
    }

    protected static void onStop(final Messenger messenger, final int reason) {
        Bundle data = new Bundle();
        data.putInt("reason", reason);

        sendMessage(messenger, ON_STOP, data);
    }

    /**
     * The caller must pass a non-null messenger. data is attached only when present, and a
     * RemoteException is caught and dropped, so delivery is not guaranteed.
     */
    protected static void sendMessage(final Messenger messenger, final int code, final Bundle data) {
        Message msg = new Message();
        msg.what = code;
        if (data != null) {
            msg.setData(data);
        }

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            String info = "onPause failed because, remote call game service failed, " + e.getMessage();
        }
    }

    /* Subclasses return the ShellListener whose callbacks they want to handle. */
    public abstract ShellListener getShellListener();

    /**
     * Final, so every client reaches the same handler through mMessenger. Subclasses respond
     * through getShellListener() instead.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * mConn is assigned by its field initializer during construction, so it is ready before
     * onCreate binds ShellService. It is unbound in onDestroy.
     */
    @Override
    public void onCreate() {
        Intent intent = new Intent(this, ShellService.class);
        bindService(intent, mConn, Context.BIND_AUTO_CREATE);
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        unbindService(mConn);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    
    /**
     * START_STICKY asks the system to restart the service if its process is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    protected ServiceConnection mConn = new GameServiceConnection(this);
}
