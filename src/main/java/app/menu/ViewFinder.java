/*
 * Lets callers look up a view by id with the return type inferred at the call site, so no cast is
 * written.
 */
package app.menu;

import android.view.View;

public interface ViewFinder {

    <T extends View> T findViewById(int id);
}
