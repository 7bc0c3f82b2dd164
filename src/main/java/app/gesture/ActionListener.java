package app.gesture;

/**
 * Receives the action gesture.
 */
public interface ActionListener {

    /**
     * Called when the user does an "action" gesture.
     */
    void onActivate();
}
