/*
 * Defines a two-method Binder interface, connect and stop, with a stub and proxy that carry those
 * calls across processes, laid out like AIDL-generated code. A service subclasses
 * TrafficServiceStub and implements the methods. A client passes the IBinder it receives to
 * asInterface, which returns the stub itself in the same process and a proxy otherwise. The proxy
 * writes the interface token and arguments into a Parcel, and onTransact reads them back in the
 * same order, so both sides must change together.
 */
package com.belretra.traffic.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITrafficService extends IInterface {

    /**
     * 发送消息
     *
     * @throws RemoteException
     */
    void connect(String username, String host, int port) throws RemoteException;

    /**
     * 停止服务
     *
     * @throws RemoteException
     */
    void stop() throws RemoteException;

    static abstract class TrafficServiceStub extends Binder implements ITrafficService {

        /**
         * Interface token written by the proxy and checked by enforceInterface; both ends must use
         * the same string.
         */
        private static final String DESCRIPTOR =
                "com.belretra.traffic.services.ITrafficService";

        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION; these numbers are part of the
         * contract between proxy and stub.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;

        public TrafficServiceStub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITrafficService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder is local, so calls go straight to the object
            // without marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITrafficService) {
                return (ITrafficService) iin;
            }
            return new ITrafficService.TrafficServiceStub.TrafficServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's request for the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads username, then host, then port, matching the write order in the
                    // proxy's connect.
                    connect(data.readString(), data.readString(), data.readInt());
                    // Tells the caller the call finished without an exception, which the proxy's
                    // readException expects.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class TrafficServiceProxy implements ITrafficService {
            private IBinder mRemote;

            TrafficServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call; readException rethrows any
                    // exception reported by the remote side.
                    mRemote.transact(ITrafficService.TrafficServiceStub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a pool, so both are returned in finally even if transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connect(String username, String host, int port) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(username);
                    _data.writeString(host);
                    _data.writeInt(port);
                    mRemote.transact(ITrafficService.TrafficServiceStub.TRANSACTION_connect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

}
