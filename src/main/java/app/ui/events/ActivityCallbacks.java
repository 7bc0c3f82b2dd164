package app.ui.events;

public interface ActivityCallbacks {
    void onReadRequested();
    void onCaptureRequested();
    void onDownRequested();
    void onModeSelected(int id);
    void onExitRequested();
    void onGoBackRequested();
    void onHomeRequested();
    void onJumpRequested();
    void onLeftRequested();
    void onLongPressRequested();
    void onMenuRequested();
    void onNextRequested();
    void onOptionSelected(int id);
    void onOptionsRequested();
    void onPauseRequested();
    void onQuitRequested();
    void onRightRequested();
    void onUpRequested();
    void onVolumeRequested();
    void onZoomRequested();

    /* Ignores every callback except the ones taking an argument */
    abstract class NoOpActivityCallbacks implements ActivityCallbacks {
        @Override
        public void onReadRequested() {}
        @Override
        public void onCaptureRequested() {}
        @Override
        public void onDownRequested() {}
        @Override
        public void onExitRequested() {}
        @Override
        public void onGoBackRequested() {}
        @Override
        public void onHomeRequested() {}
        @Override
        public void onJumpRequested() {}
        @Override
        public void onLeftRequested() {}
        @Override
        public void onLongPressRequested() {}
        @Override
        public void onMenuRequested() {}
        @Override
        public void onNextRequested() {}
        @Override
        public void onOptionsRequested() {}
        @Override
        public void onPauseRequested() {}
        @Override
        public void onQuitRequested() {}
        @Override
        public void onRightRequested() {}
        @Override
        public void onUpRequested() {}
        @Override
        public void onVolumeRequested() {}
        @Override
        public void onZoomRequested() {}
    }
}
