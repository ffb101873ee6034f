/*
 * Wraps a Google Analytics tracker in a process-wide singleton that sends screen-view hits.
 * initialize must run before getInstance, which returns null until then. The tracker is built only
 * when its ID string is non-empty. While tracker is null, every track call returns without effect.
 */
package jp.velvaro.mdviewer.tracking;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Tracking {

    private static String TAG = Tracking.class.getSimpleName();

    private Context context;

    private Tracker tracker;

    private static Tracking instance;

    public static void initialize(Context context) {
        Tracking.instance = new Tracking(context);
    }

    public static Tracking getInstance() {
        return instance;
    }

    public Tracking(Context context) {
        this.context = context;

        String trackingId = "UA-XXXXXXXX-X";
        if (!TextUtils.isEmpty(trackingId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(trackingId);
            tracker.enableExceptionReporting(true);
            // Hits are queued and sent in batches every 120 seconds instead of one by one.
            analytics.setLocalDispatchPeriod(120);
        }
    }

    public void trackScreen(String screenName) {
        if (tracker == null) return;

        if (screenName == null) return;
        // tracker.get("&cd") reads the screen name stored by the last setScreenName, so calling
        // trackScreen twice in a row with one name sends a single hit.
        if (TextUtils.equals(tracker.get("&cd"), screenName)) return;  // ignore same screen

        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackScreenFromResource(@StringRes int id, Object... args) {
        if (tracker == null) return;

        trackScreen(context.getString(id, args));
    }
}
