/*
 * Service-side binder that dispatches transaction codes to TurboService. Code 1 initializes Turbo
 * and may start the PollThread, 5 records a network change, 9 reports idle time and 10 answers a
 * timeout query. Code 11 sets the TCP user timeout, 12 passes a path to updateHost and 13 raises
 * the timeout flag. While the native library is not loaded, every call returns true without
 * reading data or writing reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.opera.android.turbo.TurboService;

/**
 * Serves commands from the controller and executes them.
 */
public final class TurboServiceBinder extends Binder {
    final TurboService service;

    public TurboServiceBinder(TurboService service) {
        this.service = service;
    }

    @Override
    protected final boolean onTransact(int code, Parcel data, Parcel reply,
            int flags) {
        if (!TurboService.isLibraryLoaded()) {
            return true;
        }

        switch (code) {
        case 12:
            TurboService.updateHost(service, data.readString());
            return true;

        case 10:
            reply.writeInt(TurboService.checkTimeout(service, data.readInt()));
            return true;
            
        case 13:
            service.setTimeoutFlag();
            return true;

        // The caller must write the eight strings in exactly this order, followed by the remote
        // binder.
        case 1: {
            String interceptHost = data.readString();
            String openPort = data.readString();
            String turboHost = data.readString();
            String cacheDirPath = data.readString();
            String turboAuth = data.readString();
            String settingsFileName = data.readString();
            String runtimeFileName = data.readString();
            String clientStatsFileName = data.readString();

            // The result of initTurbo becomes the stored timeout and is echoed in the reply. A
            // value of 0 or less means no poll thread is started.
            TurboService.setTimeout(service, TurboService.initTurbo(service, interceptHost,
                    openPort, turboHost, cacheDirPath, turboAuth,
                    settingsFileName, runtimeFileName, clientStatsFileName));
            reply.writeInt(TurboService.getTimeout(service));

            IBinder remote = data.readStrongBinder();
            TurboService.setRemote(service, remote);

            if (TurboService.getTimeout(service) > 0) {
                // Registering the new thread as the service's current thread makes any older
                // PollThread leave its loop at its next check.
                Thread pmThread = new PollThread(this, "poll");
                TurboService.setThread(service, pmThread);
                TurboService.getThread(service).start();
            }
        }
        return true;

        case 11:
            TurboService.setTcpUserTimeout(service, data.readInt());
            return true;

        case 9:
            reply.writeLong(TurboService.getIdleTime(service));
            return true;

        case 5:
            service.markNetworkChanged(data.readInt());
            // The poke is skipped until initialization has produced a positive timeout.
            if (TurboService.getTimeout(service) > 0) {
                TurboService.pokeTurbo(service, TurboService.getTimeout(service));
            }
            return true;

        default:
            // Unknown codes return false, which reports them as unhandled to the caller of
            // onTransact.
            return false;
        }
    }
}
