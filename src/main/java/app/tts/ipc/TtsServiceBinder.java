/*
 * Binder stub for the speech service, decoding transactions 1 to 7 and answering them from the
 * service held by the implementing subclass. Each call checks the interface token, reads its
 * arguments in the order the sender wrote them, calls the service and writes a no-exception marker
 * followed by any result. Booleans travel as ints, with setRate returning 1 or 0 for whether the
 * rate was applied. Abort observers are added to and removed from the service's callback list;
 * listeners passed with messages are resolved to a local object or a proxy.
 */
package app.tts.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import app.speech.SpeechPlayer;
import app.speech.SpeechTask;

import com.tallavia.ttsservice.client.TtsMessage;
import com.tallavia.ttsservice.service.TtsService;

import tts.service.SpeechService;
import tts.service.TtsServiceBinderImpl;

import java.util.Iterator;

public abstract class TtsServiceBinder extends Binder implements IInterface {

    private static final String DESCRIPTOR = "com.tallavia.ttsservice.ITtsService";
    /**
     * These codes must match the sender's; a mismatch runs a different operation.
     */
    private static final int TRANSACTION_isSpeaking = 1;
    private static final int TRANSACTION_enqueueMessage = 2;
    private static final int TRANSACTION_requestFlush = 3;
    private static final int TRANSACTION_deliverPendingMessages = 4;
    private static final int TRANSACTION_setRate = 5;
    private static final int TRANSACTION_registerAbortObserver = 6;
    private static final int TRANSACTION_unregisterAbortObserver = 7;

    public TtsServiceBinder() {
        super();
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // calls go to the service held by the implementing subclass
    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_enqueueMessage: {
                data.enforceInterface(DESCRIPTOR);
                TtsMessage message = null;
                // A leading int marks whether a message follows; 0 leaves the message null.
                if (data.readInt() != 0) {
                    message = TtsMessage.CREATOR.createFromParcel(data);
                }
                TtsListener listener = null;
                // A null binder leaves the listener null. Otherwise a local TtsListener is used
                // directly, and a remote binder is wrapped in a proxy.
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface iin = binder.queryLocalInterface("com.tallavia.ttsservice.ITtsListener");
                    listener = iin != null && iin instanceof TtsListener
                            ? (TtsListener) iin
                            : new TtsListener.TtsListenerStub.TtsListenerProxy(binder);
                }
                final long _result = ((TtsServiceBinderImpl) this).service.enqueueMessage(message, listener);
                reply.writeNoException();
                // The service's long result is written after the no-exception marker, in the order
                // the caller reads them.
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_isSpeaking: {
                data.enforceInterface(DESCRIPTOR);
                // The boolean is sent as 1 or 0.
                int _result = ((TtsServiceBinderImpl) this).service.isSpeaking()
                        ? 1
                        : 0;
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_requestFlush: {
                data.enforceInterface(DESCRIPTOR);
                ((TtsServiceBinderImpl) this).service.requestFlush();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_deliverPendingMessages: {
                data.enforceInterface(DESCRIPTOR);
                ((TtsServiceBinderImpl) this).service.deliverPendingMessages();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setRate: {
                data.enforceInterface(DESCRIPTOR);
                int rate = data.readInt();
                TtsService service = ((TtsServiceBinderImpl) this).service;
                int _result = 0;
                SpeechService engine = service.engine;
                if (engine != null) {
                    // Only rates from 50 to 200 inclusive are applied. For example, 40 or 201
                    // returns 0 and changes nothing, and so does a missing engine.
                    if (rate >= 50 && rate <= 200) {
                        // Each queued message takes the new rate, so later speech matches the
                        // current one.
                        Iterator<TtsMessage> iterator = service.messageQueue.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().rate = rate;
                        }
                        SpeechPlayer speechPlayer = (SpeechPlayer) service.engine;
                        // The rate change for the playing engine runs as a SpeechTask on the
                        // player's executor instead of on the binder thread.
                        speechPlayer.executor.execute(new SpeechTask(speechPlayer, rate));
                        _result = 1;
                    }
                }
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_registerAbortObserver: {
                data.enforceInterface(DESCRIPTOR);
                // The received binder is resolved through asInterface, giving the local observer
                // or a proxy for a remote one.
                final AbortObserver callback = AbortObserver.AbortObserverStub.asInterface(data.readStrongBinder());
                ((TtsServiceBinderImpl) this).service.callbacks.items.add(callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregisterAbortObserver: {
                data.enforceInterface(DESCRIPTOR);
                final AbortObserver callback = AbortObserver.AbortObserverStub.asInterface(data.readStrongBinder());
                ((TtsServiceBinderImpl) this).service.callbacks.items.remove(callback);
                reply.writeNoException();
                return true;
            }
        }
        // Unknown codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
