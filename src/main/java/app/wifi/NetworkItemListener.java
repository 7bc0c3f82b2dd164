package app.wifi;

/**
 * Told by WifiConnector how a connection attempt ended.
 */
public interface NetworkItemListener {

    void onConnectionSucceeded();

    void onConnectionFailed();

    void onAuthenticationFailed();
}
