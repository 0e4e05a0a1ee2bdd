package com.bc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told what the user does on an ad screen: how long it was shown, inputs, the detail page, button
 * taps and downloads.
 */
public interface IAdActionListener extends IInterface {
    void showWitch(String witchTime) throws RemoteException;

    void showTime(long curTime, long totalTime) throws RemoteException;

    void showInput() throws RemoteException;

    void showDetail() throws RemoteException;

    void showDetailFailed(String errorMessage) throws RemoteException;

    void requestDetailResult(boolean status, String errorMessage) throws RemoteException;

    void btnClick(int position) throws RemoteException;

    void autoDownload() throws RemoteException;

    void pendingDownload() throws RemoteException;

    abstract class Stub extends Binder implements IAdActionListener {
        private static final String DESCRIPTOR = "com.bc.aidl.IAdActionListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object for a binder of this process, else a Proxy that calls through it.
         */
        public static IAdActionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAdActionListener) {
                return (IAdActionListener) local;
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
                    String witchTime = data.readString();
                    this.showWitch(witchTime);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    long curTime = data.readLong();
                    long totalTime = data.readLong();
                    this.showTime(curTime, totalTime);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    this.showInput();
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    this.showDetail();
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String errorMessage = data.readString();
                    this.showDetailFailed(errorMessage);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean status = data.readInt() != 0;
                    String errorMessage = data.readString();
                    this.requestDetailResult(status, errorMessage);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    int position = data.readInt();
                    this.btnClick(position);
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    this.autoDownload();
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pendingDownload();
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

        static class Proxy extends BinderProxy implements IAdActionListener {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void showWitch(String witchTime) throws RemoteException {
                Parcel data = start();
                data.writeString(witchTime);
                call(1, data);
            }

            @Override
            public void showTime(long curTime, long totalTime) throws RemoteException {
                Parcel data = start();
                data.writeLong(curTime);
                data.writeLong(totalTime);
                call(2, data);
            }

            @Override
            public void showInput() throws RemoteException {
                Parcel data = start();
                call(3, data);
            }

            @Override
            public void showDetail() throws RemoteException {
                Parcel data = start();
                call(4, data);
            }

            @Override
            public void showDetailFailed(String errorMessage) throws RemoteException {
                Parcel data = start();
                data.writeString(errorMessage);
                call(5, data);
            }

            @Override
            public void requestDetailResult(boolean status, String errorMessage) throws RemoteException {
                Parcel data = start();
                data.writeInt(status ? 1 : 0);
                data.writeString(errorMessage);
                call(6, data);
            }

            @Override
            public void btnClick(int position) throws RemoteException {
                Parcel data = start();
                data.writeInt(position);
                call(7, data);
            }

            @Override
            public void autoDownload() throws RemoteException {
                Parcel data = start();
                call(8, data);
            }

            @Override
            public void pendingDownload() throws RemoteException {
                Parcel data = start();
                call(9, data);
            }

        }
    }
}
