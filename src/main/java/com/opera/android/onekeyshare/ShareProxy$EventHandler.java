/*
 * Reposts each OneKeyShareEvent as a ShowShareEntranceEvent with the same share entity;
 * ShareProxy.registerEventHandler registers it in the main group.
 */
package com.opera.android.onekeyshare;

import com.opera.android.EventDispatcher;

class ShareProxy$EventHandler
{
    final ShareProxy proxy;

    ShareProxy$EventHandler(ShareProxy shareproxy)
    {
        proxy = shareproxy;
    }

    public void onOneKeyShare(OneKeyShareEvent onekeyshareevent)
    {
        ShowShareEntranceEvent showShareEntranceEvent = new ShowShareEntranceEvent(onekeyshareevent.getShareEntity());
        EventDispatcher.post(showShareEntranceEvent);
    }
}
