/*
 * Binder IPC contract for speech progress callbacks: start, stop, done with a message id, and
 * progress with two longs. The proxy serializes each call as an interface token followed by its
 * long arguments and sends it under a fixed transaction code. The stub's onTransact checks the
 * token, reads the arguments in the same order and invokes the matching method on the local
 * implementation. All calls are two-way, so the caller blocks until the receiver replies, and
 * remote exceptions come back through the reply parcel.
 */
package app.tts.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TtsListener extends IInterface {

    void onProgress(long param1, long param2) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop(long messageId) throws RemoteException;

    void onDone(long messageId) throws RemoteException;

    abstract public static class TtsListenerStub extends Binder implements TtsListener {
        /**
         * Callers resolve this same descriptor string before wrapping a binder in the proxy.
         */
        private static final String DESCRIPTOR = "com.tallavia.ttsservice.ITtsListener";
        /**
         * Codes 1 to 4 must match between proxy and stub; changing one side alone routes calls to
         * the wrong method.
         */
        static final int TRANSACTION_onDone = 4;
        static final int TRANSACTION_onProgress = 3;
        static final int TRANSACTION_onStart = 1;
        static final int TRANSACTION_onStop = 2;

        public TtsListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long stopId;
            switch (code) {
                // Codes not listed here fall back to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStart: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStop: {
                    data.enforceInterface(DESCRIPTOR);
                    // The stop id is the only payload after the token.
                    stopId = data.readLong();
                    this.onStop(stopId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two longs are read in the order the proxy writes them, param1 then
                    // param2.
                    long param1 = data.readLong();
                    long param2 = data.readLong();
                    this.onProgress(param1, param2);
                    reply.writeNoException();
                    return true;
                }
                // Code 4 has no body of its own: it leaves the switch and runs the lines below.
                // Every other case returns inside the switch, so only onDone reaches them.
                case TRANSACTION_onDone: 
            }
            data.enforceInterface(DESCRIPTOR);
            long doneId = data.readLong();
            this.onDone(doneId);
            reply.writeNoException();
            return true;
        }

        /**
         * Sends each callback across the binder; one is built when a received binder has no local
         * TtsListener.
         */
        public static class TtsListenerProxy implements TtsListener {
            public IBinder remote;

            public TtsListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDone(long messageId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token is written first because the stub's enforceInterface checks it
                    // before reading arguments.
                    data.writeInterfaceToken(TtsListenerStub.DESCRIPTOR);
                    data.writeLong(messageId);
                    this.remote.transact(TtsListenerStub.TRANSACTION_onDone, data, reply, 0);
                    // A remote exception written by the stub is rethrown here to the caller.
                    reply.readException();
                } finally {
                    // The parcels are recycled in finally, so a failed transaction still returns
                    // them to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(long param1, long param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TtsListenerStub.DESCRIPTOR);
                    data.writeLong(param1);
                    // Write order must mirror the stub's two readLong calls.
                    data.writeLong(param2);
                    this.remote.transact(TtsListenerStub.TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStart() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TtsListenerStub.DESCRIPTOR);
                    this.remote.transact(TtsListenerStub.TRANSACTION_onStart, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStop(long messageId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TtsListenerStub.DESCRIPTOR);
                    data.writeLong(messageId);
                    this.remote.transact(TtsListenerStub.TRANSACTION_onStop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
