/*
 * Gives the ShellListener callbacks shown here empty bodies, so a subclass overrides only the
 * events it needs; GEShellActivity's listener extends it and relays events to the game service.
 */
package com.opera.spx;

/**
 * BaseShellListener is an empty implementation of ShellListener.
 */
public class BaseShellListener implements ShellListener {
    @Override
    public void onLoaded() {
    }

    @Override
    public void onProgressChanged(int percentage) {
    }

    @Override
    public void onJSCallback(String type, String info) {
    }

    @Override
    public void onExit(int errCode) {

    }

    @Override
    public void onPause(int reason) {
    }

    @Override
    public void onResume(int reason) {
    }

    @Override
    public void onStart(int reason) {
    }
    
    @Override
    public void onStop(int reason) {
    }
}
