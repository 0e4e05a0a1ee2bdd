/*
 * Holds one share target's id, label string and icon drawable for the entrance dialog's grid. The
 * adaptor copies targetId onto the button view as its view id.
 */
package com.opera.android.onekeyshare;

class ShareEntranceDialog$ButtonsAdaptor$TargetButton
{

    final int textRes;
    final int iconRes;
    final int targetId;
    final ShareEntranceDialog$ButtonsAdaptor adaptor;

    ShareEntranceDialog$ButtonsAdaptor$TargetButton(ShareEntranceDialog$ButtonsAdaptor adaptor, int targetId, int textRes, int iconRes)
    {
        this.adaptor = adaptor;
        this.targetId = targetId;
        this.textRes = textRes;
        this.iconRes = iconRes;
    }
}
