/*
 * Menu activity variant that keeps no instance state. Saving and restoring do nothing, so
 * AbstractMenuActivity's menu index arrays are neither written nor read, and announceOnClose is
 * not cleared on save.
 */
package com.tallavia.prodigi.common.menu;

import android.os.Bundle;
import android.os.PersistableBundle;

public abstract class DynamicMenuActivity extends AbstractMenuActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        if (checkAndMarkCrashed()) {
            return;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Do nothing, since we don't persist any data
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
