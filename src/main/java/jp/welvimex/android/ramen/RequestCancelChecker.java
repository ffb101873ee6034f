/*
 * Adapts a Request to CancelChecker so that a loader can poll that request's cancel flag while it
 * works.
 */
package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

class RequestCancelChecker implements CancelChecker {

    private final Request request;

    RequestCancelChecker(@NonNull Request request) {
        this.request = request;
    }

    @Override
    public boolean isCancelled() {
        return this.request.isCancelled();
    }

}
