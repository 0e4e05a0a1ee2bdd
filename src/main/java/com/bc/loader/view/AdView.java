package com.bc.loader.view;

import android.content.Context;

/**
 * Plain holder whose fields AdView$Builder build overwrites.
 */
public class AdView {
    public Context mContext;
    protected boolean mTestMode;
    public String mPosId;

    public AdView(Context context) {
        this.mContext = context;
    }

}
