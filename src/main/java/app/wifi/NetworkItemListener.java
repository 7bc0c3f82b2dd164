package app.wifi;

/**
 * Marker interface with no methods.
 */
public interface NetworkItemListener {
}
