/*
 * Wraps one native play-engine instance behind a Java object. Construction calls nativeInit and
 * keeps the returned handle, every instance method passes that handle to its native counterpart,
 * and finalize releases it. Native int results become booleans where 0 means success. Static
 * helpers run the one-time global native setup and read the library version, turning exceptions
 * into fallback values. The registered NativePlayerListener is how the native side reports media
 * data, errors and stream changes back to Java.
 */
package com.bc.player.core;

public class NativePlayer {
    /**
     * NATIVE_LIB_NAME is the short form System.loadLibrary takes, and FULL_LIB_NAME is the file
     * name Android maps it to by adding the lib prefix and .so suffix.
     */
    public static final String FULL_LIB_NAME = "libplay-engine.so";
    public static final String NATIVE_LIB_NAME = "play-engine";
    /**
     * Set in the field initializer, so each new NativePlayer owns a fresh native object; finalize
     * zeroes it after freeing.
     */
    private long mNativePtr = nativeInit();

    private static native boolean globalNativeInit();

    /**
     * Returns false if the global native setup reports failure or throws an Exception.
     */
    public static boolean initPlayer() {
        boolean result = false;
        try {
            result = globalNativeInit();
        } catch (Exception ignored) {
        }
        return result;
    }

    private native void nativeFinalize(long nativePtr);

    private native static int nativeGetVersionCode();

    private native static String nativeGetVersionName();

    private native long nativeInit();

    private native int nativeSendKeyEvent(int action, int keyCode, long nativePtr);

    private native int nativeSendTouchEvent(int action, int pointCount,
                                            int[] pointXs, int[] pointYs, float[] pressure, long nativePtr);

    private native void nativeSetListener(NativePlayerListener listener, long nativePtr);

    private native int nativeSetProperty(String property, int value, long nativePtr);

    private native int nativeStart(String identity, String url, SWPlayProperty playProperty, long nativePtr);

    private native int nativeStartEx(String identity, String url, String intent, SWPlayProperty playProperty,
                                     long nativePtr);

    private native int nativeStop(long nativePtr);

    /**
     * Returns -1 when the native call throws an Exception.
     */
    public static int versionCode() {
        int result = -1;
        try {
            result = nativeGetVersionCode();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns an empty string when the native call throws an Exception.
     */
    public static String versionName() {
        String result = "";
        try {
            result = nativeGetVersionName();
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // The native object is freed and the handle zeroed before the superclass finalizer, which
        // the finally block runs even if the native call throws.
        try {
            nativeFinalize(mNativePtr);
            mNativePtr = 0;
        } finally {
            super.finalize();
        }
    }

    /**
     * True only when the native side returns 0; any other code yields false.
     */
    public boolean sendKeyEvent(int action, int keyCode) {
        return nativeSendKeyEvent(action, keyCode, mNativePtr) == 0;
    }

    /**
     * The arrays hold one entry per pointer and pointCount tells the native side how many entries
     * to read; true only on a native return of 0.
     */
    public boolean sendTouchEvent(int action, int pointCount,
                                  int[] pointXs, int[] pointYs, float[] pressure) {
        return nativeSendTouchEvent(action, pointCount, pointXs, pointYs, pressure, mNativePtr) == 0;
    }

    public void setListener(NativePlayerListener listener) {
        nativeSetListener(listener, mNativePtr);
    }

    /**
     * The native status code is dropped, so callers cannot tell whether the property was applied.
     */
    public void setProperty(String property, int value) {
        nativeSetProperty(property, value, mNativePtr);
    }

    public boolean start(String identity, String url, SWPlayProperty playProperty) {
        return nativeStart(identity, url, playProperty, mNativePtr) == 0;
    }

    public boolean start(String identity, String url, String intent, SWPlayProperty playProperty) {
        return nativeStartEx(identity, url, intent, playProperty, mNativePtr) == 0;
    }

    public void stop() {
        nativeStop(mNativePtr);
    }

    /**
     * Callbacks the native side invokes; SWPlayEngine implements them and forwards most of them to
     * PlayCallback listeners on the main thread.
     */
    public interface NativePlayerListener {
        void onAudioDataReceived(byte[] data);

        void onCapTypeChanged(int capType);

        void onPlayError(int status, int errorFrom, int errorCode, String errorMessage);

        void onPlayPropertyChanged(String property, int intValue, int secondValue);

        void onScreenOrientationChanged(boolean portrait);

        void onUpdateAVDetail(int vfps, int vebps, int afps, int aebps);

        void onUpdateNetworkDelay(int networkDelayMs);

        void onUpdateVideoSize(int width, int height);

        void onVideoDataReceived(byte[] data, int repeat);
    }
}
