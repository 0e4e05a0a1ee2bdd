package com.opera.android.plugin;

import android.support.v4.app.FragmentTransaction;

class PluginCenterFragment$EventHandler {
    final PluginCenterFragment fragment;

    PluginCenterFragment$EventHandler(PluginCenterFragment fragment) {
        this.fragment = fragment;
    }

    public void onExit(PluginUIExitOperation op) {
        FragmentTransaction tx = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        tx.remove(fragment);
        tx.commit();
    }
}
