/*
 * Defines a Binder IPC contract for driving a player by integer id. Stub is the receiving end: it
 * checks the interface token on each incoming transaction and dispatches it to the concrete
 * implementation. Proxy is the calling end: it writes the token and arguments into a parcel and
 * sends them through transact. asInterface chooses between the local object and a new Proxy. The
 * four transaction codes and the descriptor must be identical on both ends. A process-wide default
 * implementation, such as the no-op Default, receives calls whose codes the remote side reports as
 * unhandled.
 */
package com.brivaza.bfsdk.adapters;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayerInterface extends android.os.IInterface {
    void setPlayer(int playerId) throws RemoteException;
    void dispose() throws RemoteException;
    void enableSeeking() throws RemoteException;
    void disableSeeking() throws RemoteException;

    abstract class Stub extends Binder implements IPlayerInterface {
        /**
         * Proxy writes this token ahead of the arguments, and Stub verifies it with
         * enforceInterface before reading anything else. It is also the reply to
         * INTERFACE_TRANSACTION, so any mismatch between the two ends makes every call fail.
         */
        private static final java.lang.String DESCRIPTOR = "com.brivaza.bfsdk.adapters.IPlayerInterface";
        /**
         * These numbers identify each method on the wire; if one is renumbered on only one side,
         * calls are sent to the wrong method.
         */
        static final int TRANSACTION_disableSeeking = 4;
        static final int TRANSACTION_dispose = 2;
        static final int TRANSACTION_enableSeeking = 3;
        static final int TRANSACTION_setPlayer = 1;

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
        /**
         * Registering the descriptor lets queryLocalInterface in asInterface return this object
         * when the caller is in the same process, so local calls skip parcel marshalling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a binder owned by this process yields the Stub itself; any
         * other binder is wrapped in a new Proxy.
         */
        public static IPlayerInterface asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (((localInterface != null) && (localInterface instanceof IPlayerInterface))) {
                return (IPlayerInterface) localInterface;
            }
            return new Stub.Proxy(binder);
        }
        /**
         * Each case verifies the token, reads arguments in the order Proxy wrote them, calls the
         * implementation and writes the no-exception header that Proxy consumes with
         * readException. Unknown codes go to Binder's base handling, which returns false for codes
         * it does not recognise.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    // This readInt must mirror the single writeInt in Proxy.setPlayer; adding an
                    // argument means changing both sides in the same order.
                    int id = data.readInt();
                    this.setPlayer(id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dispose: {
                    data.enforceInterface(DESCRIPTOR);
                    this.dispose();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enableSeeking: {
                    data.enforceInterface(DESCRIPTOR);
                    this.enableSeeking();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disableSeeking: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disableSeeking();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling-side implementation that forwards every interface method to the remote binder as
         * one synchronous transaction.
         */
        private static class Proxy implements IPlayerInterface
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                // Returns the wrapped remote binder rather than this object, so the caller's
                // handle stays tied to the other process.
                return mRemote;
            }
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            /**
             * Borrows two pooled parcels, writes the token and id, and makes a blocking call
             * (flags 0 means two-way). If transact returns false and a default implementation is
             * registered, the call runs locally instead. Otherwise readException rethrows any
             * exception the remote side recorded. The finally block recycles both parcels on every
             * path, including the early return.
             */
            public void setPlayer(int playerId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(playerId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setPlayer, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setPlayer(playerId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Follows the same pattern as setPlayer, but sends only the token.
             */
            public void dispose() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_dispose, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().dispose();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Follows the same pattern as setPlayer, but sends only the token.
             */
            public void enableSeeking() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enableSeeking, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().enableSeeking();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Follows the same pattern as setPlayer, but sends only the token.
             */
            public void disableSeeking() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disableSeeking, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().disableSeeking();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every Proxy in the process and read through getDefaultImpl for each call
             * that is not handled.
             */
            public static IPlayerInterface sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is stored; a null argument or any later call
         * returns false and leaves the stored value unchanged.
         */
        public static boolean setDefaultImpl(IPlayerInterface impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static IPlayerInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method does nothing and asBinder returns null, so this object carries no Binder;
     * registering it through setDefaultImpl makes unhandled remote calls silently succeed.
     */
    class Default implements IPlayerInterface
    {
        @Override
        public IBinder asBinder()
        {
            return null;
        }
        @Override
        public void setPlayer(int playerId) throws RemoteException
        {
        }
        @Override
        public void dispose() throws RemoteException
        {
        }
        @Override
        public void enableSeeking() throws RemoteException
        {
        }
        @Override
        public void disableSeeking() throws RemoteException
        {
        }
    }
}
