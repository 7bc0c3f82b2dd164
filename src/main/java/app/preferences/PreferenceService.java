/*
 * A Binder interface with one call, getBundle, that returns all preferences as a Bundle. Stub is
 * the receiving side: onTransact checks the interface token, calls getBundle, then writes a
 * presence flag and the bundle. Proxy is the calling side: it writes the token, sends
 * TRANSACTION_GET and reads the reply in the same order. fromBinder hands back the local Stub when
 * caller and service share a process, and a Proxy otherwise.
 */
package app.preferences;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PreferenceService extends IInterface {

    /** Binder-side base that answers incoming preference requests. */
    public abstract class Stub extends Binder implements PreferenceService {
        /**
         * Stub and Proxy must use the same string. It is the token that enforceInterface checks
         * and the key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.tallavia.prodigi.common.preferences.PreferenceServiceBinder";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object so that queryLocalInterface on this binder returns it, which
            // lets fromBinder skip the Proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into a {@link PreferenceService}
         * interface, generating a proxy if needed.
         */
        public static PreferenceService fromBinder(IBinder obj) {
            // A null binder gives null.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned as it is, so same-process calls pass no parcels.
            if (((iin != null) && (iin instanceof PreferenceService))) {
                return ((PreferenceService) iin);
            }
            return new PreferenceService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                // Answers the standard interface query with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_GET: {
                    // Reads the token that Proxy wrote with writeInterfaceToken. A mismatch throws
                    // SecurityException before getBundle runs.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = this.getBundle();
                    reply.writeNoException();
                    if ((_result != null)) {
                        // The reply is a no-exception header, then 1 and the bundle, or only 0 for
                        // a null result. Proxy.getBundle reads it in exactly this order.
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Any other code gets the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PreferenceService {
            public IBinder remote;
            public Proxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public Bundle getBundle() throws RemoteException {
                // Both parcels come from a pool. The finally block returns them even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_GET, data, reply, 0);
                    // Rethrows an exception that the service side wrote in place of a result.
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
        /**
         * The first code above the system range. Stub and Proxy share it for the one call.
         */
        static final int TRANSACTION_GET = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    /**
     * @return a Bundle of all preferences
     */
    public Bundle getBundle() throws RemoteException;

}
