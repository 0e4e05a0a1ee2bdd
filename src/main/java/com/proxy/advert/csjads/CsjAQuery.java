/*
 * Subclasses AQuery2 without adding behavior; each of the four constructors passes its Activity,
 * Context or View arguments unchanged to the matching AQuery2 constructor.
 */
package com.proxy.advert.csjads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.callback.AQuery2;

public class CsjAQuery extends AQuery2 {
    public CsjAQuery(Activity act) {
        super(act);
    }

    public CsjAQuery(Activity act, View root){
        super(act,root);
    }

    public CsjAQuery(Context context){
        super(context);
    }

    public CsjAQuery(View root){
        super(root);
    }
}
