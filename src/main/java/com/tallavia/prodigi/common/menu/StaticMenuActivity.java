/*
 * Fixes the creation order for menu activities. After the base onCreate, it stops if
 * checkAndMarkCrashed returns true; otherwise it builds the content through setupContent and then
 * restores the navigator's saved state. Both onCreate overloads are final, so subclasses hook in
 * only through setupContent.
 */
package com.tallavia.prodigi.common.menu;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Base class for menu activities whose content is set up once when the activity is created.
 */
public abstract class StaticMenuActivity extends AbstractMenuActivity {
    /**
     * Example: a subclass named MainActivity gives the class name of StaticMenuActivity followed
     * by " (MainActivity)".
     */
    public final String logTag = StaticMenuActivity.class.getName() + " (" + this.getClass().getSimpleName() + ')';

    @SuppressWarnings("unused")
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkAndMarkCrashed()) return;

        setupContent(savedInstanceState);

        // Runs after setupContent, so the pages exist before saved state is applied;
        // savedInstanceState is null on a first launch.
        menuNavigator.restoreState(savedInstanceState);
    }

    public abstract void setupContent(Bundle savedInstanceState);
}
