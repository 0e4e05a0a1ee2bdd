/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the start of the browser
 * process. The engine's native library is not there, so starting always fails, and the app's own
 * failure path runs.
 */
package org.chromium.content.browser;

import android.content.Context;

import org.chromium.content.common.ProcessInitException;

public final class AndroidBrowserProcess {
    private AndroidBrowserProcess() {
    }

    /** starts the browser process */
    public static boolean a(Context context, int maxRendererProcesses) throws ProcessInitException {
        throw new ProcessInitException("the Chromium content engine is not available");
    }
}
