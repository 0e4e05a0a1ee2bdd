/*
 * Stand-in for the ad display presenter of the obvenix ad library (absent from the sources): it
 * has no ads to refresh.
 */
package com.obvenix.cbxlib.presenter;

import android.content.Context;

public class MainPresenter {
    private static MainPresenter instance;

    public static synchronized MainPresenter getInstance() {
        if (instance == null) {
            instance = new MainPresenter();
        }
        return instance;
    }

    public void refresh(Context context) {
    }
}
