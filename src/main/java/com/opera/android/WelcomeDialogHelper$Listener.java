/*
 * Handles the welcome dialog's buttons, its dismissal and its two custom buttons, using one flag
 * to tell a button-chosen dismissal from any other. Only dismissals without the flag store
 * welcome_dialog_dismissed, which stops the dialog from showing again.
 */
package com.opera.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

class WelcomeDialogHelper$Listener
    implements android.content.DialogInterface.OnClickListener, android.content.DialogInterface.OnDismissListener, android.view.View.OnClickListener
{

    private boolean dismissedByButton;
    private final Dialog dialog;

    public void onClick(DialogInterface dialogInterface, int i)
    {
        // -1 is DialogInterface.BUTTON_POSITIVE, the remind-later button. The negative button
        // leaves the flag false, so the onDismiss that follows stores the permanent dismissal.
        if(i == -1)
            dismissedByButton = true;
        dialogInterface.dismiss();
    }

    public void onClick(View view)
    {
        // Set before dismiss so onDismiss sees it, leaving the dialog eligible to show again. The
        // FAQ button posts a navigation to the help page; any other view opens a market listing.
        dismissedByButton = true;
        dialog.dismiss();
        if(view.getId() == R.id.welcome_dialog_faq_button)
            EventDispatcher.post(new BrowserGotoOperation("http://www.vendor.example/help/mobile/faq/", Browser.UrlOrigin.UiLink));
        else
            OperaMainActivity.openMarketPage(dialog.getContext(), "com.opera.browser.classic", "utm_source%3Dbrowser_14%26utm_medium%3Ddialogue_msg%26utm_content%3Dpromo_in_browser_14%26utm_campaign%3Domc");
    }

    public void onDismiss(DialogInterface dialogInterface)
    {
        if(!dismissedByButton)
            SettingsManager.getInstance().setBoolean("welcome_dialog_dismissed", true);
    }

    public WelcomeDialogHelper$Listener(Dialog dialog)
    {
        this.dialog = dialog;
    }
}
