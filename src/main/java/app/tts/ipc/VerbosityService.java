/*
 * Defines a four-method Binder interface for speaking text, stopping, and asking whether the
 * service is speaking or ready, with a Stub for the serving side and a Proxy for callers. A Proxy
 * call writes the interface token and arguments into a Parcel, sends it under a transaction code
 * and reads back any exception and result. Stub.onTransact checks the token, reads the arguments
 * in the same order, calls the implementation and writes the reply. asInterface chooses between
 * them: a binder from the same process yields the Stub itself, and any other yields a Proxy.
 */
package app.tts.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tts.service.Interruptibility;

public interface VerbosityService extends IInterface {
    /**
     * clearQueue crosses the binder as an int, 1 or 0, and is decoded as true for any nonzero
     * value.
     */
    void speak(String text, boolean clearQueue, int interruptibility) throws RemoteException;

    void stop() throws RemoteException;

    boolean isSpeaking() throws RemoteException;

    boolean isReady() throws RemoteException;

    /**
     * Server side. Every incoming call is decoded in onTransact and routed to the abstract methods.
     */
    abstract class Stub extends Binder implements VerbosityService {
        /**
         * Registering the descriptor lets queryLocalInterface return this object to callers in the
         * same process, so those calls skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a {@link VerbosityService}, generating a proxy if needed.
         */
        public static VerbosityService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Returns the local Stub when the binder lives in this process. Otherwise a Proxy is
            // built so that calls go through transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof VerbosityService) {
                return (VerbosityService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(
            int code,
            Parcel data,
            Parcel reply,
            int flags
        ) throws RemoteException {
            switch (code) {
                // Answers the descriptor query without checking a token, because this code is how
                // callers learn the descriptor in the first place.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isReady: {
                    // Rejects a Parcel whose interface token does not match DESCRIPTOR before the
                    // implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    // Booleans travel as 1 or 0, matching how the Proxy reads them back.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isSpeaking: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isSpeaking();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_speak: {
                    data.enforceInterface(DESCRIPTOR);
                    String text;
                    // The arguments must be read in the order the Proxy writes them: text, then
                    // clearQueue, then interruptibility.
                    text = data.readString();
                    boolean clearQueue;
                    clearQueue = 0 != data.readInt();
                    int interruptibility;
                    interruptibility = data.readInt();
                    // writeNoException comes after the call, so the Proxy's readException finds
                    // the status ahead of any result.
                    this.speak(text, clearQueue, interruptibility);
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
            // Any code not handled above goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Flag 0 makes each transact a blocking call that waits for the reply.
         */
        public static final int FLAG_NONE = 0;

        private static boolean isInterruptibility(int ordinal) {
            return ordinal >= 0 && ordinal < Interruptibility.values().length;
        }

        /**
         * Both sides put this string in the token check, so Proxy and Stub must use the same
         * value.
         */
        private static final String DESCRIPTOR = "com.tallavia.ttsservice.ITtsVerbosityService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must be the same on both sides.
         * onTransact handles only stop, isReady, isSpeaking and speak.
         */
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isSpeaking = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_selectAndSpeak = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_enqueue = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_selectAndEnqueue = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 0;

        public static class Proxy implements VerbosityService {

            /**
             * The remote binder that every call is sent through.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isReady() throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isReady, _data, _reply, Stub.FLAG_NONE);
                    // Throws again, on the calling side, any exception the Stub wrote into the
                    // reply.
                    _reply.readException();
                    // Read only after the exception check, because the Stub writes its status
                    // before the result.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isSpeaking() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSpeaking, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void speak(String text, boolean clearQueue, int interruptibility) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    // The write order here must match the read order in Stub.onTransact.
                    _data.writeInt(((clearQueue) ? (1) : (0)));
                    _data.writeInt(interruptibility);
                    mRemote.transact(Stub.TRANSACTION_speak, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, Stub.FLAG_NONE);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
