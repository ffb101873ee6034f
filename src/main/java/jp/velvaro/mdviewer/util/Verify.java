/*
 * Runs integrity checks in a chain, each returning this. valid starts true and a check can only
 * set it to false, so isValid reports whether any check cleared it. Installed signatures that
 * match no accepted one, and a startable su command, are logged to Crashlytics.
 */
package jp.velvaro.mdviewer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** 各種改ざんをチェックする */
public class Verify {

    private Context context;
    private boolean valid;

    public Verify(Context context) {
        this.context = context;
        valid = true;
    }

    public Verify verifySignatures(String[] validSignatures) {
            // A null or empty list of accepted signatures marks the app invalid without reading
            // the package.
            if (validSignatures == null || validSignatures.length == 0) {
                valid = false;
                return this;
            }

            PackageManager pm = context.getPackageManager();
            try {
                for (Signature sig : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                    for (String sign : validSignatures) {
                        // The first installed signature equal to any accepted string returns at
                        // once. Each signature that matches none is logged with its char string.
                        if (sign.equals(sig.toCharsString())) {
                            return this;
                        }
                    }
                    Crashlytics.getInstance().core.log(Log.DEBUG, "Verify", "signature " + sig.toCharsString());
                }
            } catch (Exception e) {
                Crashlytics.getInstance().core.logException(e);
                e.printStackTrace();
                // Any exception while reading the package info marks the app invalid.
                valid = false;
            }
        return this;
    }

    public Verify checkRootAccess() {
        try {
            // exec throws when no su binary can be started. If it does start, the process is
            // destroyed right away, since only the launch matters.
            Runtime.getRuntime().exec("su").destroy();
            //例外が発生しなければ Rooted だという事!
            Crashlytics.getInstance().core.logException(new RuntimeException("su command found"));
            valid = false;
        } catch (Exception e) {
            //Do nothing
        }
        return this;
    }

    public boolean isValid() {
        return valid;
    }
}
