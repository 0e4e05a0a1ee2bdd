package com.bc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Asked by the landing page which URL to open, told what happens on it (action codes with their
 * parameters), and asked to download an app the page links to.
 */
public interface IWebViewListener extends IInterface {
    String getUrl() throws RemoteException;

    void requestDownload(String url) throws RemoteException;

    void action(int actionType, Map params) throws RemoteException;

    abstract class Stub extends Binder implements IWebViewListener {
        private static final String DESCRIPTOR = "com.bc.aidl.IWebViewListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object for a binder of this process, else a Proxy that calls through it.
         */
        public static IWebViewListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWebViewListener) {
                return (IWebViewListener) local;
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
                    String result = this.getUrl();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    this.requestDownload(url);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    int actionType = data.readInt();
                    Map params = data.readHashMap(getClass().getClassLoader());
                    this.action(actionType, params);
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

        static class Proxy extends BinderProxy implements IWebViewListener {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public String getUrl() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestDownload(String url) throws RemoteException {
                Parcel data = start();
                data.writeString(url);
                call(2, data);
            }

            @Override
            public void action(int actionType, Map params) throws RemoteException {
                Parcel data = start();
                data.writeInt(actionType);
                data.writeMap(params);
                call(3, data);
            }

        }
    }
}
