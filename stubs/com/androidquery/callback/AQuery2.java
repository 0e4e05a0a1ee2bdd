/*
 * Stand-in for the AQuery2 class that the Pangle ad SDK ships (no registry serves it): the AQuery
 * view helper under that name. It hands on to the served AQuery library.
 */
package com.androidquery.callback;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.AQuery;

public class AQuery2 extends AQuery {
    public AQuery2(Activity act) {
        super(act);
    }

    public AQuery2(Activity act, View root) {
        super(act, root);
    }

    public AQuery2(Context context) {
        super(context);
    }

    public AQuery2(View root) {
        super(root);
    }
}
