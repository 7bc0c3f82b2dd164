/*
 * Declares the callbacks a screen receives from the button banner: up and down handlers that carry
 * a value, press, hold-time and handled notifications for each of the two buttons, and one
 * notification for each tool or action. The nested abstract base gives empty bodies to every
 * method except the two value handlers, so a screen can extend it and override only the events it
 * uses.
 */
package app.ui.events;

/**
 * Banner controller: the button banner's clicks (BannerButtonHandler) and held buttons
 * (ButtonBannerView) go to the screen's implementation.
 */
public interface ActivityCallbacks {
    /**
     * handleUpButton and handleDownButton are the only methods NoOpActivityCallbacks leaves
     * abstract, so every subclass of it must implement both.
     */
    void handleUpButton(int value);
    void handleDownButton(int value);
    void onUpButtonPressed();
    void onDownButtonPressed();
    void onButtonUpTime(int ticks);
    void onButtonUpHandled();
    void onButtonDownTime(int ticks);
    void onButtonDownHandled();
    void onLightToggled();
    void onCaptureOrRead();
    void onSave();
    void onDownload();
    void onToolBox();
    void onPen();
    void onHighlighter();
    void onErase();
    void onColor();
    void onWidth();
    void onTextTool();
    void onDistance();
    void onContrast();
    void onGallery();
    void onSwitchCaptureMode();
    void onWebserviceStartRequest();

    /* Ignores every callback except the up and down buttons */
    abstract class NoOpActivityCallbacks implements ActivityCallbacks {
        @Override
        public void onUpButtonPressed() {}
        @Override
        public void onDownButtonPressed() {}
        @Override
        public void onButtonUpTime(int ticks) {}
        @Override
        public void onButtonUpHandled() {}
        @Override
        public void onButtonDownTime(int ticks) {}
        @Override
        public void onButtonDownHandled() {}
        @Override
        public void onLightToggled() {}
        @Override
        public void onCaptureOrRead() {}
        @Override
        public void onSave() {}
        @Override
        public void onDownload() {}
        @Override
        public void onToolBox() {}
        @Override
        public void onPen() {}
        @Override
        public void onHighlighter() {}
        @Override
        public void onErase() {}
        @Override
        public void onColor() {}
        @Override
        public void onWidth() {}
        @Override
        public void onTextTool() {}
        @Override
        public void onDistance() {}
        @Override
        public void onContrast() {}
        @Override
        public void onGallery() {}
        @Override
        public void onSwitchCaptureMode() {}
        @Override
        public void onWebserviceStartRequest() {}
    }
}
