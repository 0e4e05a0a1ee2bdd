/*
 * Loads the engine's native library and initializes the native player. SWPlayLoader's static block
 * tries this loader class first. doLoad runs the work under a class lock, so the library is loaded
 * once and init is retried on each load until it reports true. isReady needs both flags to be
 * true. Any failure resets libraryLoaded and is rethrown through sneakyThrow.
 */
package com.bc.player.playinterface;

import android.content.Context;

import com.bc.player.core.NativePlayer;

final class NativeLoader extends SWPlayLoader {


    /**
     * Both flags are volatile because isReady reads them without taking the lock that
     * loadNativeLibrary writes under.
     */
    private static volatile boolean libraryLoaded = false;
    private static volatile boolean nativeInitialized = false;

    protected NativeLoader() {
        super();
    }

    private static void loadNativeLibrary() {
        synchronized (NativeLoader.class) {
            if (!libraryLoaded) {
                System.loadLibrary("bcplay-engine");
                libraryLoaded = true;
            }
            if (!nativeInitialized) {
                // If initPlayer returns false, no exception is thrown. isReady then stays false,
                // so the next load retries the init.
                nativeInitialized = NativePlayer.initPlayer();
            }
        }
    }

    @Override
    protected final boolean isReady(Context context) {
        return libraryLoaded && nativeInitialized;
    }

    @Override
    protected final void onPrepare(Context context) {

    }

    @Override
    protected final void onRelease(Context context) {

    }

    @Override
    protected final void doLoad(Context context) {
        try {
            loadNativeLibrary();
        } catch (Throwable e) {
            // Cleared so that the next doLoad attempts System.loadLibrary again.
            libraryLoaded = false;
            throw sneakyThrow(new SWPlayException("load so exception", e));
        }
    }

    // throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast is unchecked and the original Throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
