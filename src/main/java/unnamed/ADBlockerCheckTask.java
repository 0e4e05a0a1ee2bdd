/*
 * Loads the ad-block file at path and reports the result to the service's remote side as a
 * single-int parcel, 1 on success and 0 otherwise; the parcel is recycled after it is sent.
 */
package unnamed;

import android.os.Parcel;

import com.opera.android.turbo.TurboADBlocker;
import com.opera.android.turbo.TurboService;

public final class ADBlockerCheckTask implements Runnable {
    final TurboService service;
    final String path;

    public ADBlockerCheckTask(TurboService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void run() {
        boolean ready = TurboADBlocker.loadAdBlockFile(path);
        Parcel reply = Parcel.obtain();
        reply.writeInt(ready? 1 : 0);
        TurboService.sendToRemote(service, reply);
        reply.recycle();
    }
}
