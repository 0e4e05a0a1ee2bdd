package com.proxy.advert.csjads.information.view;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;

/**
 * An app's own dislike dialog for a Pangle native ad; the SDK takes it as its dialog type.
 */
public abstract class CsjDislikeDialog extends TTDislikeDialogAbstract {
    public CsjDislikeDialog(Context context) {
        super(context);
    }
}
