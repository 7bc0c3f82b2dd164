/*
 * Queued call that unbinds its owner's connection; owner.super() supplies the enclosing instance
 * that PendingCall needs.
 */
package tts.client;

public class Unbinder extends TtsServiceClient.PendingCall {
    public final TtsServiceClient owner;

    public Unbinder(TtsServiceClient owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public void invoke() {
        owner.context.unbindService(owner.connection);
    }
}
