// Plain stand-in for the native Chromium renderer's bootstrap (a renderer that is not rebuilt here).
package jp.welvimex.chromium.base;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getProcessName() {
        return applicationContext.getApplicationInfo().processName;
    }
}
