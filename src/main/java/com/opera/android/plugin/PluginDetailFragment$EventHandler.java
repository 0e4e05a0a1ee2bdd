package com.opera.android.plugin;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

class PluginDetailFragment$EventHandler {
    final PluginDetailFragment fragment;

    PluginDetailFragment$EventHandler(PluginDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Removes this fragment when a plugin's entry point is opened, so the detail page does not
     * stay on top.
     */
    public void onExit(PluginUIExitOperation event) {
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }
}
