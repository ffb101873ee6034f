// Plain stand-in for Google Analytics' tracker (an analytics service that can't be had here):
// it keeps the fields it is given and sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void send(Map<String, String> params) {
    }
}
