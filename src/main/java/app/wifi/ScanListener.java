package app.wifi;

/**
 * Interface to listen to scan events
 */
public interface ScanListener {
}
