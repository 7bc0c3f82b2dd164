/*
 * Binder IPC contract for a single abort callback, with a stub that receives calls and a proxy
 * that sends them. A holder of an IBinder calls asInterface, which returns the local object when
 * it lives in the same process and a proxy otherwise. The proxy's abort writes the interface token
 * and sends transaction code 1. The stub's onTransact checks that token and runs abort on the
 * local implementation.
 */
package app.tts.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AbortObserver extends IInterface {

    void abort() throws RemoteException;

    public abstract static class AbortObserverStub extends Binder implements AbortObserver {

        /**
         * Both sides must use the same descriptor; enforceInterface rejects a parcel whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.tallavia.ttsservice.IAbortObserver";
        private static final int TRANSACTION_abort = 1;

        public AbortObserverStub() {
            super();
            // Registering under the descriptor lets queryLocalInterface return this object to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_abort: {
                    data.enforceInterface(DESCRIPTOR);
                    this.abort();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which answers standard system codes
            // and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        public static AbortObserver asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface of the right type means both sides share a process, so
            // calls skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof AbortObserver))) {
                return ((AbortObserver) iin);
            }
            return new AbortObserverProxy(obj);
        }

        public static class AbortObserverProxy implements AbortObserver {

            public IBinder remote;

            public AbortObserverProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void abort() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a blocking two-way call, and readException rethrows any
                    // exception the receiving side wrote.
                    remote.transact(TRANSACTION_abort, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
