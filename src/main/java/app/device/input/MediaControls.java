/*
 * Declares the handlers for key, arrow, scroll, gesture, brightness, volume and navigation events.
 * KeyDispatcher routes '+' to onPlusKey and '-' to onMinusKey. Four handlers return a boolean, and
 * the scroll handlers receive an amount and a time.
 */
package app.device.input;

public interface MediaControls {
    void goHome();

    void onCameraKeyUp();

    void onCtrlKeyUp();

    boolean onDownArrow();

    void onDownScroll(int amount, long time);

    void onEnterKey();

    void onKeyboardF7();

    void onLeftArrow();

    void onLongBack();

    void onLongEnter();

    void onMinusKey();

    void onNumberKeyUp();

    void onPlusKey();

    void onReadInfoKey();

    void onRightArrow();

    void onSettingsKey();

    void onUpScroll(int amount, long time);

    boolean onUpArrow();

    void onBackKey();

    void onTabKey();

    void onDeleteKeyUp();

    void onMenuKeyUp();

    void exitToLauncher();

    void toggleRecentApps();

    void openAppChooser();

    void onReadButton();

    void onDoubleTapEnd();

    void onTwoFingerLongPressCheck();

    boolean handleLeftArrow();

    boolean handleRightArrow();

    void increaseBrightness();

    void decreaseBrightness();

    void openMagnifier();

    void toggleMute();
}
