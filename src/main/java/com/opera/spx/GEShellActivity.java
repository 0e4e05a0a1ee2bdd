/*
 * Hosts a runtime from RuntimeProxy that opens a URL taken from the starting intent's extras, and
 * binds a service named by the intent's action string. Activity lifecycle, configuration, focus,
 * memory and new-intent events are forwarded to the runtime. The runtime's listener callbacks are
 * relayed to the bound service over a Messenger through GameService's static helpers. The
 * messenger is set and cleared by the service connection, so each relay checks it and drops events
 * that arrive before the bind completes or after a disconnect.
 */
package com.opera.spx;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.Menu;

/**
 * GEShellActivity is the webapp container of GEShell.
 */
public class GEShellActivity extends Activity {
    /**
     * Assigned in onCreate; the lifecycle methods below use it without a null check, so they
     * depend on onCreate having run.
     */
    protected RuntimeProxy runtime;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; bindService is
     * asynchronous, so it is still null right after onCreate.
     */
    protected Messenger messenger;

    private final Handler handler = new Handler();
    /**
     * Stays 0 unless runtime setup in onCreate fails, in which case it becomes -1; onDestroy sends
     * it to the service as the exit error code.
     */
    protected int resultCode = 0;

    protected ShellEventListener shellListener = new ShellEventListener();
    protected ServiceConnection serviceConnection = new ShellServiceConnection();

    /**
     * Relays each runtime callback to the bound service as a message; GameService's static helpers
     * pack the arguments into a Bundle under a per-event message code.
     */
    private class ShellEventListener extends BaseShellListener {

        @Override
        public void onLoaded() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                }
            });

            if (messenger != null) {
                GameService.onLoaded(messenger);
            }
        }

        @Override
        public void onProgressChanged(final int currentProgress) {
            if (messenger != null) {
                GameService.onProgressChanged(messenger, currentProgress);
            }
        }

        @Override
        public void onJSCallback(final String remoteServiceName, final String msg) {
            if (messenger != null) {
                GameService.onJSCallback(messenger, remoteServiceName, msg);
            }
        }

        @Override
        public void onExit(final int errCode) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                }
            });

            if (messenger != null) {
                GameService.onExit(messenger, errCode);
            }
        }
        
        @Override
        public void onPause(int reason) {
        	if (messenger != null) {
                GameService.onPause(messenger, reason);
            }
        }

        @Override
        public void onResume(int reason) {
            if (messenger != null) {
                GameService.onResume(messenger, reason);
            }
        }

        @Override
        public void onStart(int reason) {
            super.onStart(reason);

            if (messenger != null) {
                GameService.onStart(messenger, reason);
            }
        }

        @Override
        public void onStop(int reason) {
        	if (messenger != null) {
        		GameService.onStop(messenger, reason);
        	}
        }
    }

    protected class ShellServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder returned by the service; GameService returns its own Messenger's
            // binder from onBind, so messages sent here reach that service's handler.
            messenger = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        runtime.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        runtime.processConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Extras read from the launching intent: the URL to open, an optional asset list file, a
        // splash image id and the service action.
        String url = bundle.getString("url");
        String assetListFile = bundle.getString("assetListFile");
        int splashId = bundle.getInt("splashid");
        String action = bundle.getString("action");

        // The game service is bound through the action string supplied by the caller, within
        // this package, since a service intent must be explicit.
        Intent service = new Intent(action);
        service.setPackage(getPackageName());
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        runtime = RuntimeProxy.getInstance();

        // Setup stops at the first failing step, initialize and then create; either failure
        // records -1 and finishes, so openUrl runs only after both succeed.
        if (!runtime.initialize(this, this, shellListener)) {
            resultCode = -1;
            finish();
        } else {
            runtime.setSplashImage(splashId);
            if (!runtime.create(null)) {
                resultCode = -1;
                finish();
            } else {
                // With no asset list file in the extras, asset initialization is skipped and the
                // URL is opened directly.
                if (assetListFile != null) {
                    runtime.initGameAssets(assetListFile);
                }

                runtime.openUrl(url);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown runs only if the runtime was initialized, and destroys before uninitializing,
        // the reverse of initialize then create in onCreate.
        if (runtime.isInitialize()) {
            runtime.destroy();
            runtime.uninitialize();
        }

        // Sent before unbindService while the messenger is still usable; after a failed setup this
        // reports -1.
        if (messenger != null) {
            GameService.onExit(messenger, resultCode);
        }

        unbindService(serviceConnection);

        resultCode = 0;
        // The activity ends its own process after teardown, so the runtime and any state held in
        // this process do not outlive it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        runtime.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        runtime.processNewIntent(intent);
    }

    /**
     * These lifecycle overrides call the framework first and then the matching runtime method.
     */
    @Override
    protected void onPause() {
        super.onPause();
        runtime.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        runtime.resume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        runtime.saveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        runtime.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        runtime.stop();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        runtime.processWindowFocusChanged(hasFocus);
    }
}
