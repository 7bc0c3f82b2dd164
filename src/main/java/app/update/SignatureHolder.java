/*
 * Reads this app's own signatures from PackageManager at construction; if the package lookup
 * fails, the stack trace is printed and signatures stays null.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureHolder {

    public Signature[] signatures;

    public SignatureHolder(Context context) {
        try {
            signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
