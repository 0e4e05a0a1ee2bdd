/*
 * Defines a Binder interface through which a dialog fetches its message and button labels and
 * reports OK or cancel clicks, possibly from another process. Stub is the receiving side: a
 * service subclasses it, and onTransact maps each transaction code to the matching method and
 * writes results into the reply. Proxy is the calling side: each method sends the interface token
 * and code, blocks for the reply, rethrows any remote exception, then reads the result.
 * asInterface picks between the two, so the codes and descriptor string must stay identical in
 * Stub, in Proxy and on both ends of the connection.
 */
package com.bc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 弹框中广告客户定制文本、监听点击行为
 *
 */
public interface IAlertDialogInterface extends IInterface {

    /**
     * @return 广告主自定义的提示内容
     */
    String getMessage() throws RemoteException;


    /**
     * @return 广告主自定义"取消按钮"的文本内容
     */
    String getCancelBtnText() throws RemoteException;


    /**
     * @return 广告主自定义"确定按钮"的文本内容
     */
    String getOkBtnText() throws RemoteException;


    /**
     * 点击确定按钮时调用
     */
    void onClickOk() throws RemoteException;


    /**
     * 点击取消按钮时调用
     */
    void onClickCancel() throws RemoteException;

    /**
     * Abstract because the five interface methods are left to the subclass; this class supplies
     * only the Binder plumbing.
     */
    abstract class Stub extends Binder implements IAlertDialogInterface {
        private static final String DESCRIPTOR = "com.bc.aidl.IAlertDialogInterface";
        /**
         * These codes must match the case labels in onTransact and the codes Proxy passes to
         * transact.
         */
        static final int TRANSACTION_getMessage = 1;
        static final int TRANSACTION_getCancelBtnText = 2;
        static final int TRANSACTION_getOkBtnText = 3;
        static final int TRANSACTION_onClickOk = 4;
        static final int TRANSACTION_onClickCancel = 5;

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * the same process returns it directly.
         */
        public Stub() {
            this.attachInterface(this, "com.bc.aidl.IAlertDialogInterface");
        }

        /**
         * Returns null for a null binder, and the object itself when the binder lives in this
         * process and implements the interface. Otherwise it returns a new Proxy that marshals
         * every call.
         */
        public static IAlertDialogInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.bc.aidl.IAlertDialogInterface");
                return (IAlertDialogInterface)((iInterface == null || !(iInterface instanceof IAlertDialogInterface)) ? new Proxy(obj) : (IAlertDialogInterface)iInterface);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token written by Proxy; enforceInterface throws
         * SecurityException on a mismatch. writeNoException precedes any result so the caller's
         * readException finds the status where it expects it.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    data.enforceInterface("com.bc.aidl.IAlertDialogInterface");
                    String message = this.getMessage();
                    reply.writeNoException();
                    reply.writeString(message);
                    return true;
                case 2:
                    data.enforceInterface("com.bc.aidl.IAlertDialogInterface");
                    String cancelBtnText = this.getCancelBtnText();
                    reply.writeNoException();
                    reply.writeString(cancelBtnText);
                    return true;
                case 3:
                    data.enforceInterface("com.bc.aidl.IAlertDialogInterface");
                    String okBtnText = this.getOkBtnText();
                    reply.writeNoException();
                    reply.writeString(okBtnText);
                    return true;
                case 4:
                    data.enforceInterface("com.bc.aidl.IAlertDialogInterface");
                    this.onClickOk();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.bc.aidl.IAlertDialogInterface");
                    this.onClickCancel();
                    reply.writeNoException();
                    return true;
                // This value is IBinder.INTERFACE_TRANSACTION, a descriptor query that carries no
                // token to check.
                case 1598968902:
                    reply.writeString("com.bc.aidl.IAlertDialogInterface");
                    return true;
                // Unknown codes go to Binder's default handling, which serves its own system codes
                // and returns false otherwise.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Holds the remote binder and turns each interface call into a synchronous transaction on
         * it.
         */
        static class Proxy implements IAlertDialogInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.bc.aidl.IAlertDialogInterface";
            }

            /**
             * Both parcels come from the shared pool and go back in finally, even when transact or
             * readException throws. readException must run before readString because the reply
             * begins with the exception status.
             */
            public String getMessage() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.bc.aidl.IAlertDialogInterface");
                    // Flag 0 makes this a two-way call: transact blocks until the other side has
                    // replied.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getCancelBtnText() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.bc.aidl.IAlertDialogInterface");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getOkBtnText() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.bc.aidl.IAlertDialogInterface");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Void calls still wait for the reply, so a remote exception is rethrown here rather
             * than lost.
             */
            public void onClickOk() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.bc.aidl.IAlertDialogInterface");
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onClickCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.bc.aidl.IAlertDialogInterface");
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

}
