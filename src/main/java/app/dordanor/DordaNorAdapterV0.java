/*
 * Version 0 adapter. It logs its selection and answers reformat with false without calling the
 * service.
 */
package app.dordanor;

import android.util.Log;

public class DordaNorAdapterV0 extends DordaNorAdapter {
    public DordaNorAdapterV0(Object dordaNor) {
        super(dordaNor);
        Log.i(DordaNorFactory.tag, "Using version 0 adapter for DordaNor");
    }

    @Override
    public boolean reformat() {
        // Not supported by the version 0 adapter
        return false;
    }
}
