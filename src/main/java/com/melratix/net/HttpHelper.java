/*
 * Runs an HTTP request off the main thread and delivers its outcome on the main thread. fetch
 * hands HttpRequest.request to a new cached pool through ThreadManager. HttpRequest reports
 * success or failure through OnRequestListener on that worker thread. Each callback is then posted
 * through a Handler bound to the main Looper before the caller's OnResultListener is called.
 */
package com.melratix.net;

import android.os.Handler;
import android.os.Looper;

import com.melratix.callback.OnResultListener;
import com.melratix.manager.ThreadManager;

import java.util.HashMap;

public final class HttpHelper {
    /**
     * Set in the constructor from the main Looper, so main-thread delivery works no matter which
     * thread first called getInstance.
     */
    Handler mHandler;

    private static class Holder {
        static HttpHelper INSTANCE = new HttpHelper();
    }

    public static HttpHelper getInstance() {
        return Holder.INSTANCE;
    }

    HttpHelper() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * params must carry the "url", "method" and "params" entries that HttpRequest reads.
     */
    public final void fetch(final HashMap<String, String> params, final boolean isEncrypt, final OnResultListener onResultListener) {
        ThreadManager.getInstance().start(new Runnable() {
            @Override
            public void run() {
                com.melratix.net.HttpRequest.request(params, isEncrypt, new OnRequestListener() {

                    @Override
                    public void onError(final String error) {

                        // The handler is always set by the constructor, so in practice every
                        // result is posted.
                        if (mHandler != null) {
                            // Posting means a listener that updates views is called on the UI
                            // thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (onResultListener != null) {
                                        onResultListener.onFail(error);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(final String result) {

                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (onResultListener != null) {
                                        onResultListener.onSuccess(result);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, ThreadManager.THREAD_CACHE);
    }

    /**
     * The raw callback HttpRequest calls on the worker thread. Exactly one of these methods runs
     * per request.
     */
    public interface OnRequestListener {
        void onError(String error);

        void onSuccess(String result);
    }

}
