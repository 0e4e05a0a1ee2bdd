/*
 * ShowFragmentOperation subclass that only passes its fragment to the parent constructor, giving
 * downloads their own operation type.
 */
package com.opera.android.downloads;

import android.support.v4.app.Fragment;

import com.opera.android.ShowFragmentOperation;

public class ShowDownloadsFragmentOperation extends ShowFragmentOperation {

    public ShowDownloadsFragmentOperation(Fragment fragment) {
        super(fragment);
    }
}
