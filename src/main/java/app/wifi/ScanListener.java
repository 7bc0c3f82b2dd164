package app.wifi;

/**
 * Interface to listen to scan events
 */
public interface ScanListener {

    /**
     * Scan results are available.
     */
    void onSuccess();

    /**
     * No scan results arrived before the timeout (called on the timer thread).
     */
    void onFail();
}
