package com.opera.spx;

import android.os.Handler;

/**
 * Handler behind ShellService's messenger. Game services only bind to the shell service to keep
 * it alive and send it no messages, so every message goes to Handler's default handling.
 */
class ServiceHandler extends Handler {
    private final ShellService service;

    ServiceHandler(ShellService service) {
        this.service = service;
    }
}
