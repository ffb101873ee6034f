/*
 * Recognises deep-link Uris whose scheme is "app" or the app_scheme string resource, compared
 * without case. It maps the Uri's host to an Action and exposes its query parameters. parse is the
 * only way to build an instance and returns null for any other Uri, so callers null-check before
 * reading the action.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.velvaro.mdviewer.R;

public class AppScheme {
    private Uri uri;
    private Action action;

    public enum Action {
        UNKNOWN(""),
        LOGIN("login")
        ,GUEST("guest")
        ,DOWNLOAD("download")
        ,SAMPLE("sample")
        ,ADD("add")
        ,TICKET("ticket")
        ,PLACEMENT("placement");

        String label;

        Action(String label) {
            this.label = label;
        }

        /**
         * Matches the host against each label ignoring case, so "LOGIN" gives LOGIN. A null or
         * unmatched host gives UNKNOWN.
         */
        static Action fromLabel(String label) {
            if (label == null) {
                return UNKNOWN;
            }
            for (Action action : Action.values()) {
                if (action.label.compareToIgnoreCase(label) == 0) {
                    return action;
                }
            }
            return UNKNOWN;
        }
    }

    public Action getAction() {
        return action;
    }

    private AppScheme(@NonNull Uri uri) {
        this.uri = uri;
        action = Action.UNKNOWN;
        action = Action.fromLabel(uri.getHost());
    }

    @Nullable
    public static AppScheme parse(@NonNull Context context, @Nullable Uri uri) {
        // The constructor is reached only after the scheme check passes, so every instance wraps a
        // non-null Uri.
        if (isAppScheme(context, uri) == false) {
            return null;
        }
        return new AppScheme(uri);
    }

    public static boolean isAppScheme(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        return (scheme.compareToIgnoreCase("app") == 0 || scheme.compareToIgnoreCase(context.getString(R.string.app_scheme)) == 0);
    }

    /**
     * Each getter returns null when its parameter is absent from the query.
     */
    public String getPermitId() {
        return uri.getQueryParameter("permitid");
    }

    public String getServiceId() {
        return uri.getQueryParameter("serviceid");
    }

    public String getAssertionId() {
        return uri.getQueryParameter("assertionid");
    }

    public String getTicketId() {
        return uri.getQueryParameter("ticketid");
    }

    public String getName() {
        return uri.getQueryParameter("name");
    }

    public String getResult() {
        return uri.getQueryParameter("result");
    }
}
