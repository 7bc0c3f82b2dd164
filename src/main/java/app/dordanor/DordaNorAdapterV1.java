/*
 * Uses the base reflective calls unchanged and only logs its selection.
 */
package app.dordanor;

import android.util.Log;

public class DordaNorAdapterV1 extends DordaNorAdapter {

    public DordaNorAdapterV1(Object dordaNor) {
        super(dordaNor);
        Log.i(DordaNorFactory.tag, "Using version 1 adapter for DordaNor");
    }
}
