/*
 * Tip event extended with a Popup.Spawner for popup-style tips.
 */
package com.opera.android.tip;

import com.opera.android.custom_views.Popup;

public class ShowPopupTipEvent extends ShowTipEvent {
    public Popup.Spawner spawner;
}
