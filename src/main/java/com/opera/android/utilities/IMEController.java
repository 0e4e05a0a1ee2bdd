/*
 * Shows and hides the soft keyboard through InputMethodManager and sets a window's soft input
 * adjust mode, remembering the last mode set in a static field. init must run first, since it
 * supplies the context and the main-looper Handler the other calls use. Mode changes can also be
 * delayed by 500 ms; pending ones are kept in a list and on the Handler, and any later change for
 * the same window, immediate or delayed, cancels them first, so only the newest request for a
 * window takes effect.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This should always be used instead of {@link InputMethodManager} and
 * {@link Window#setSoftInputMode(int)}.
 */
public class IMEController {
    private static Context context;
    private static Handler handler;
    /**
     * Last mode passed to setKeyboardMode, starting at ADJUST_RESIZE; it is not read back from any
     * window, and one value is shared by all windows.
     */
    private static KeyboardMode keyboardMode = KeyboardMode.ADJUST_RESIZE;
    /**
     * Guarded by the synchronized static methods below.
     */
    private static List<DeferredKeyboardMode> deferredModes = new ArrayList<IMEController.DeferredKeyboardMode>(
            1);

    public static void init(Context context) {
        IMEController.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public static enum KeyboardMode {
        ADJUST_RESIZE, ADJUST_NOTHING, ADJUST_PAN
    }

    /**
     * Flags 0 ask for the keyboard without the implicit or forced options.
     */
    public static void showKeyboard(final View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    public static void hideKeyboard(final View view) {

        hideKeyboard(view, null);
    }

    public static void hideKeyboard(final View view, Runnable doneAction) {
        // A null view returns at once, and doneAction is then never run.
        if (view == null)
            return;

        // doneAction runs once: when the IMM reports a result, or after 500 ms
        // at the latest.
        ResultReceiver resultReceiver = null;
        if (doneAction != null) {
            OneShotRunnable oneShot = new OneShotRunnable(doneAction);
            resultReceiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The result and the timeout both run on the main looper; removing the timeout
                    // plus the hasRun flag keep doneAction from running twice.
                    handler.removeCallbacks(oneShot);
                    oneShot.run();
                }
            };
            // Posted whether or not the view has a window token, so with no token doneAction still
            // runs after 500 ms.
            handler.postDelayed(oneShot, 500);
        }
        IBinder token = view.getWindowToken();
        if (token != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(token, 0, resultReceiver);
        }
    }

    /**
     * Applies the soft input mode of the given keyboard mode to the window and
     * cancels any deferred mode pending for it.
     *
     * @param window
     * @param mode
     * @return always true
     */
    public static boolean setKeyboardMode(Window window, KeyboardMode mode) {
        cancelDeferredModes(window);

        if (mode == KeyboardMode.ADJUST_RESIZE) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if (mode == KeyboardMode.ADJUST_PAN) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else if (mode == KeyboardMode.ADJUST_NOTHING) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // A null mode matches no branch, leaves the window alone and still stores null.
        keyboardMode = mode;
        return true;
    }

    public static boolean setKeyboardMode(Window window) {
        // Shorthand for ADJUST_NOTHING; overrideKeyboardMode and applyNonResizeMode do the same.
        return setKeyboardMode(window, KeyboardMode.ADJUST_NOTHING);
    }

    /** Puts back a mode saved from getKeyboardMode. */
    public static boolean restoreKeyboardMode(Window window, KeyboardMode mode) {
        return setKeyboardMode(window, mode);
    }

    /** The window keeps its size under the keyboard (ADJUST_NOTHING). */
    public static boolean overrideKeyboardMode(Window window) {
        return setKeyboardMode(window);
    }

    public static boolean applyNonResizeMode(Window window) {
        return setKeyboardMode(window);
    }

    /**
     * Gives the last mode set through this class, which can differ from the window's next mode
     * while a delayed one is pending.
     */
    public static KeyboardMode getKeyboardMode() {
        return keyboardMode;
    }

    public static void setKeyboardModeDeferred(Window window, KeyboardMode mode) {

        // Drops earlier pending modes for this window: after asking for PAN and then RESIZE within
        // 500 ms, only RESIZE is applied.
        cancelDeferredModes(window);

        DeferredKeyboardMode deferredMode = new DeferredKeyboardMode(window, mode);
        addDeferredMode(deferredMode);
        // the mode is applied after 0.5s
        handler.postDelayed(deferredMode, 500);
    }

    private synchronized static void addDeferredMode(DeferredKeyboardMode deferredMode) {
        deferredModes.add(deferredMode);
    }

    private synchronized static void cancelDeferredModes(Window window) {
        // remove all pending callbacks for the given window
        Iterator<DeferredKeyboardMode> iter = deferredModes.iterator();
        while (iter.hasNext()) {
            DeferredKeyboardMode mode = iter.next();
            // Windows are matched by identity, not equals.
            if (mode.window == window) {
                // remove
                handler.removeCallbacks(mode);
                // from list
                iter.remove();
            }
        }
    }

    static class DeferredKeyboardMode implements Runnable {
        public Window window;
        public KeyboardMode mode;

        public DeferredKeyboardMode(Window window, KeyboardMode mode) {
            this.window = window;
            this.mode = mode;
        }

        @Override
        public void run() {
            // setKeyboardMode first cancels pending modes for this window, which removes this
            // entry from the list, so applied entries do not pile up.
            setKeyboardMode(window, mode);
        }
    }

    static class OneShotRunnable implements Runnable {
        private final Runnable action;
        private boolean hasRun;

        OneShotRunnable(Runnable action) {
            this.action = action;
        }

        @Override
        public void run() {
            // hasRun is set only after action returns, so if action throws, a later call runs it
            // again.
            if (!hasRun) {
                action.run();
                hasRun = true;
            }
        }
    }
}
