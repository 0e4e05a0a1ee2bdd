/*
 * Shows the welcome dialog on the application-ready event, but only for a fresh rather than
 * restored start, on a market build, once Bream is ready and while welcome_dialog_dismissed is
 * unset.
 */
package com.opera.android;

import android.content.Context;

import com.opera.android.bream.Bream;
import com.opera.android.settings.SettingsManager;

class WelcomeDialogHelper$EventHandler
{

    private final Context context;

    public WelcomeDialogHelper$EventHandler(Context context)
    {
        this.context = context;
    }

    public void onApplicationReady(ApplicationReadyEvent event)
    {
        if(!event.restored && OperaBuildConfig.isAndroidMarketBuild(context) && Bream.isReady() && !SettingsManager.getInstance().getBoolean("welcome_dialog_dismissed"))
            WelcomeDialogHelper.showWelcomeDialog(context);
    }
}
