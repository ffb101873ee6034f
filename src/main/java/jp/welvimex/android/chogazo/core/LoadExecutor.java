/*
 * Runs loads on four dispatchers that all read one shared blocking queue, so enqueue only adds a
 * request and a dispatcher later calls its load. A LoadRequest subclass does its work in load and
 * reports through deliver. deliver runs the callback on the given Handler's thread, or on the
 * calling thread when the handler is null, and skips the callback if the request has been
 * cancelled by then. fail delivers null, so a failed load reaches the callback as a null result.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.ramen.Dispatcher;
import jp.welvimex.android.ramen.Request;

public class LoadExecutor {
    private final BlockingQueue<LoadRequest> requests;
    private final Dispatcher[] dispatchers;

    public LoadExecutor() {
        requests = new LinkedBlockingQueue<>();
        dispatchers = new Dispatcher[4];
        for (int i = 0; i < dispatchers.length; i++) {
            dispatchers[i] = new LoadDispatcher(requests);
            dispatchers[i].start();
        }
    }

    public void shutdown() {
        for (Dispatcher dispatcher : dispatchers) {
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
        // Clearing after the quit calls drops requests still waiting in the queue; none of them
        // gets a callback.
        requests.clear();
    }

    public void enqueue(@NonNull LoadRequest request) {
        requests.add(request);
    }

    private static class LoadDispatcher extends Dispatcher<LoadRequest> {

        LoadDispatcher(@NonNull BlockingQueue<LoadRequest> queue) {
            super(queue, 11);
        }

        @Override
        public void dispatch(@NonNull LoadRequest request) throws Throwable {
            // Nothing is delivered here; load must call deliver itself.
            request.load();
        }
    }

    public static abstract class LoadRequest<T> extends Request {
        private final Handler handler;
        private final ResultCallback<T> callback;

        public LoadRequest(@Nullable Handler handler,
                           @NonNull ResultCallback<T> callback) {
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void fail(@NonNull Throwable e) {
            deliver(null);
        }

        protected abstract void load() throws Throwable;

        protected void deliver(@Nullable final T result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked when the posted task runs, so a cancel that
                        // happens after posting still suppresses the callback.
                        if (isCancelled()) {
                            return;
                        }
                        callback.onResult(result);
                    }
                });
            } else {
                if (isCancelled()) {
                    return;
                }
                callback.onResult(result);
            }
        }
    }

    public interface ResultCallback<T> {
        void onResult(@Nullable T result);
    }
}
