/*
 * Back-stack listener that reports the screen now on top. An empty back stack logs the main UI.
 * Otherwise the fragment at index count in the manager's fragment list is passed to logFragment.
 * The activity field must be set before the listener fires.
 */
package com.opera.android.statistic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

final class UmengBackend$FragmentLogger$1 implements FragmentManager.OnBackStackChangedListener {

    FragmentActivity activity;

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (null != fm) {
            int count = fm.getBackStackEntryCount();
            if (0 == count) {
                UmengBackend$FragmentLogger.logMainUi(true);
            } else {
                List<Fragment> fragments = fm.getFragments();
                // With count 1 and two fragments, fragments.get(1) is logged. If the list is not
                // longer than count, nothing is logged.
                if (count < fragments.size()) {
                    Fragment topFg = fragments.get(count);
                    UmengBackend$FragmentLogger.logFragment(topFg);
                }
            }
        }

    }
}
