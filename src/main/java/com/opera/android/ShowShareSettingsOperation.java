package com.opera.android;

import com.opera.android.onekeyshare.ShareSettingsFragment;

/**
 * Shows the share settings: one binding button per share target.
 */
public class ShowShareSettingsOperation extends ShowFragmentOperation {

    public ShowShareSettingsOperation() {
        super(new ShareSettingsFragment());
    }
}
