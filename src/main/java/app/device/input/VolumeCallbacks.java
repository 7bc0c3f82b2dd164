/*
 * Receives forwarded back and volume button events, with an int on each press, and supplies a long
 * press delay.
 */
package app.device.input;

public interface VolumeCallbacks {
    void onBackLongPressed();

    void onVolumeUpReleased();

    void onVolumeUpPressed(int i);

    void onBackPressed();

    void onVolumeDownPressed(int i);

    void onVolumeDownReleased();

    int getLongPressDelay();
}
