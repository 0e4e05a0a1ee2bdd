package com.bc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told how the download and install of an ad's app goes, by the ad's uuid.
 */
public interface IDownloadAppListener extends IInterface {
    void onPending(String uuid) throws RemoteException;

    void onDownloadProgress(String uuid, int progress) throws RemoteException;

    void onPaused(String uuid) throws RemoteException;

    void onDownloadComplete(String uuid) throws RemoteException;

    void onError(String uuid, String msg) throws RemoteException;

    void onInstalling(String uuid) throws RemoteException;

    void onInstalled(String uuid) throws RemoteException;

    void onInstallFailed(String uuid) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadAppListener {
        private static final String DESCRIPTOR = "com.bc.aidl.IDownloadAppListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object for a binder of this process, else a Proxy that calls through it.
         */
        public static IDownloadAppListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDownloadAppListener) {
                return (IDownloadAppListener) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    this.onPending(uuid);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    int progress = data.readInt();
                    this.onDownloadProgress(uuid, progress);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    this.onPaused(uuid);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    this.onDownloadComplete(uuid);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    String msg = data.readString();
                    this.onError(uuid, msg);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    this.onInstalling(uuid);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    this.onInstalled(uuid);
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    this.onInstallFailed(uuid);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy extends BinderProxy implements IDownloadAppListener {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void onPending(String uuid) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                call(1, data);
            }

            @Override
            public void onDownloadProgress(String uuid, int progress) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                data.writeInt(progress);
                call(2, data);
            }

            @Override
            public void onPaused(String uuid) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                call(3, data);
            }

            @Override
            public void onDownloadComplete(String uuid) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                call(4, data);
            }

            @Override
            public void onError(String uuid, String msg) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                data.writeString(msg);
                call(5, data);
            }

            @Override
            public void onInstalling(String uuid) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                call(6, data);
            }

            @Override
            public void onInstalled(String uuid) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                call(7, data);
            }

            @Override
            public void onInstallFailed(String uuid) throws RemoteException {
                Parcel data = start();
                data.writeString(uuid);
                call(8, data);
            }

        }
    }
}
