/*
 * Queued work with a one-way cancel flag, which Dispatcher checks before dispatching; subclasses
 * receive errors through fail.
 */
package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

public abstract class Request {

    private boolean cancelled = false;

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public abstract void fail(@NonNull Throwable t);

}
