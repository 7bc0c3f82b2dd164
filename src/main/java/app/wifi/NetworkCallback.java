package app.wifi;

/**
 * Callbacks from the forget-network flow back to the item that opened it.
 */
public interface NetworkCallback {
    /**
     * Called when the user leaves the flow without the network being deleted.
     */
    void onDismissed();

    /**
     * Called when knowing that the network is deleted
     */
    void onDeleted();
}
