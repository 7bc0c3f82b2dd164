package app.toast;

/**
 * Defines the position of a toast notification on the screen.
 */

public enum ToastPosition {
    /**
     * Sets the gravity of the text within the full-screen overlay.
     */
    CENTERED, TOP, BOTTOM
}
