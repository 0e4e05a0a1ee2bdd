package com.opera.spx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Receives the shell's events that GameService's static helpers pack into messages, and hands
 * each to the service's ShellListener with the values read back from the same Bundle keys.
 */
class GameMessageHandler extends Handler {
    private final GameService service;

    GameMessageHandler(GameService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        ShellListener listener = service.getShellListener();
        if (listener == null) {
            return;
        }
        Bundle data = msg.getData();
        switch (msg.what) {
        case GameService.ON_JS_CALL:
            listener.onJSCallback(data.getString("type"), data.getString("info"));
            break;
        case GameService.ON_PAUSE:
            listener.onPause(data.getInt("reason"));
            break;
        case GameService.ON_RESUME:
            listener.onResume(data.getInt("reason"));
            break;
        case GameService.ON_PROGRESSCHANGE:
            listener.onProgressChanged(data.getInt("progress"));
            break;
        case GameService.ON_LOADED:
            listener.onLoaded();
            break;
        case GameService.ON_EXIT:
            listener.onExit(data.getInt("errcode"));
            break;
        case GameService.ON_START:
            listener.onStart(data.getInt("reason"));
            break;
        case GameService.ON_STOP:
            listener.onStop(data.getInt("reason"));
            break;
        default:
            super.handleMessage(msg);
        }
    }
}
