// Plain stand-in for Crashlytics' core (a crash-reporting service that can't be had here): logs
// go to the Android log only, nothing is reported.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void log(String msg) {
        Log.d(TAG, msg);
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public void setUserIdentifier(String identifier) {
    }
}
