/*
 * Runs after the keyboard hides and re-applies the bar's hidden request without animation. It
 * requests hiding only when the bar is set to sit at the bottom and its hiddenState is set.
 */
package com.opera.android;

import com.opera.android.settings.SettingsManager;

class OpxBottomNavigationBarRestoreRunnable implements Runnable {
    final OpxBottomNavigationBar$OpxBottomNavigationBarEventHandler handler;

    OpxBottomNavigationBarRestoreRunnable(OpxBottomNavigationBar$OpxBottomNavigationBarEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.bar.setHidden(SettingsManager.getInstance().isNavigationBarAtBottom() && handler.bar.hiddenState, false);
    }
}
