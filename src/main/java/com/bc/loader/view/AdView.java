/*
 * Base holder for an ad's context, test-mode flag and placement id. Its nested Builder copies its
 * own values onto an existing AdView in build.
 */
package com.bc.loader.view;

import android.content.Context;

/**
 * Plain holder whose fields Builder.build overwrites.
 */
public class AdView {
    public Context mContext;
    protected boolean mTestMode;
    public String mPosId;

    public AdView(Context context) {
        this.mContext = context;
    }

    public static class Builder {
        public Context context;
        protected boolean testMode;
        protected String posId;

        public Builder(Context context) {
            this.context = context;
            // testMode starts false, and the Builder shown has no setter for it. Only subclasses
            // or same-package code can change it.
            testMode = false;
        }

        public void setPosId(String posId) {
            this.posId = posId;
        }


        /**
         * All three fields are copied over whatever the AdView held, including a null posId if
         * setPosId was never called.
         */
        public void build(AdView adView) {
            adView.mContext = context;
            adView.mTestMode = testMode;
            adView.mPosId = posId;
        }
    }
}
