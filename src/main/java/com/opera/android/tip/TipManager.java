/*
 * Posts modal tips as fragment additions with a fade transition, and tracks which tip ids have
 * been shown in a settings bit field.
 */
package com.opera.android.tip;

import android.support.v4.app.FragmentTransaction;

import com.opera.android.EventDispatcher;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.settings.SettingsBitField;
import com.opera.android.utilities.BitField;

public class TipManager {
    private static BitField tipBitField = new SettingsBitField("tip_bit_field");

    public static void showModalTip(int imageResId, int tipId) {
        EventDispatcher.post(
                new ShowFragmentOperation(
                        new ModalTip(imageResId, tipId),
                        ShowFragmentOperation.Type.Add,
                        FragmentTransaction.TRANSIT_FRAGMENT_FADE));
    }

    public static boolean isTipShown(int tipId) {
        return tipBitField.isSet(tipId);
    }

    /**
     * The same tipId is passed to both isSet and setBits, so each tip needs one consistent id;
     * ModalTip calls this when it detaches.
     */
    public static void markTipShown(int tipId) {
        tipBitField.setBits(tipId);
    }
}
