package app.toast;

/**
 * Defines the duration of a toast notification.
 */

public enum ToastDuration {
    SHORT(2_000),
    LONG(3_500),
    /**
     * Never scheduled for hiding; the toast stays until another toast with a timed duration
     * replaces it.
     */
    PERMANENT(Integer.MAX_VALUE);

    public final int durationMs;

    ToastDuration(int durationMs) {
        this.durationMs = durationMs;
    }
}
