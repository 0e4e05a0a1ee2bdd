/*
 * Manages interstitial ads. loadIntersAd checks the place id and listener, registers the listener
 * under the key plus the "_insters" suffix, and starts the base class's loadRunnable on a
 * one-thread pool. The base class later calls handle with the suffixed key. handle resolves an
 * AdInfo and either reports failure to the listener or builds an AdViewAdapter and stores it.
 * destroy later finds that adapter with the same suffixed key.
 */
package com.melratix.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melratix.adapter.AdViewAdapter;
import com.melratix.callback.AdIntersListener;
import com.melratix.callback.AdSplashListener;
import com.melratix.model.AdInfo;

public final class IntersManager extends AdViewManager {
    private Context context;

    /**
     * Created lazily and without synchronization, so only the Context from the first getInstance
     * call is kept; contexts passed later are ignored.
     */
    private static IntersManager mIntersManager;

    private IntersManager(Context mContext) {
        super(mContext);
        this.context = mContext;
    }

    public static IntersManager getInstance(Context mContext) {
        if (mIntersManager == null) {
            mIntersManager = new IntersManager(mContext);
        }
        return mIntersManager;
    }

    public final void loadIntersAd(String placeId, AdIntersListener adListener) {
        String key = placeId;
        // This suffix must match the literal used in destroy and handle, or listeners and adapters
        // would be stored and looked up under different keys.
        String suffixStatus = "_insters";

        if (TextUtils.isEmpty(key)) {
            Log.e("CBX_SDK", "key is null");
            return;
        }

        if (adListener == null) {
            Log.e("CBX_SDK", "adListener is null");
            return;
        }

        setAdListener(key, suffixStatus, adListener);
        // The load runs off the calling thread. The listener is already registered before the
        // runnable starts, so handle can find it.
        ThreadManager.getInstance().start(new AdViewManager.loadRunnable(IntersManager.this, this, context, key, suffixStatus), ThreadManager.THREAD_FIX);
    }

    /**
     * Calling this without a prior load is harmless: the lookup gives null and nothing is cleaned.
     */
    public final void destroy(String key) {
        AdViewAdapter mAdViewAdapter = getAdViewAdapter(key + "_insters");
        if (mAdViewAdapter != null) {
            mAdViewAdapter.clean();
        }
    }

    @Override
    protected final void handle(String key) {
        AdInfo mAdInfo = getAdInfo(adRationMap.get(key));

        // With no AdInfo the failure goes to the listener with the suffix stripped, e.g.
        // "home_insters" becomes "home". The method returns before any adapter is built.
        if (mAdInfo == null) {
            AdIntersListener adIntersListener = (AdIntersListener) getAdListener(key, "_insters");
            if (adIntersListener != null) {
                adIntersListener.onAdFailed(key.replace("_insters", ""));
            }
            return;
        }

        AdViewAdapter mAdViewAdapter = AdViewAdapter.handleAd(this, mAdInfo, new InnerCallBack());
        if (mAdViewAdapter != null) {
            storeAdapter(key, mAdViewAdapter);
        }
    }
}
