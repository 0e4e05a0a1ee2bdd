/*
 * Main-thread job that renders the requesting page's view into the requester's bitmap, then calls
 * onBitmapDone so that the next queued request is scheduled; requests are rendered one at a time
 * in arrival order.
 */
package com.opera.android;

import com.opera.android.utilities.BitmapUtils;

class SpeedDialFarmPage$7 implements Runnable {
    final SpeedDialFarmPage page;
    final SpeedDialFarmPage$BitmapRequest request; final int index;
    SpeedDialFarmPage$7(SpeedDialFarmPage page, final SpeedDialFarmPage$BitmapRequest request, final int index) {
        this.page = page;
    	this.request = request;
    	this.index = index;
    }
    
    @Override
    public void run() {
        BitmapUtils.renderViewBitmap(request.page.getView(), request.requester, index);
        page.onBitmapDone(index);
    }
}
