/*
 * Worker that loads the size for each SizeRequest key through the shared TileLoadListener and
 * passes it to that request.
 */
package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

class SizeDispatcher extends Dispatcher<SizeRequest> {

    private final TileLoader.TileLoadListener loader;

    SizeDispatcher(@NonNull TileLoader.TileLoadListener loader, @NonNull BlockingQueue<SizeRequest> queue) {
        super(queue, 9);
        this.loader = loader;
    }

    @Override
    public void dispatch(@NonNull SizeRequest req) throws Throwable {
        final Size size = this.loader.loadSize(req.getKey(), new RequestCancelChecker(req));
        // A result that arrives after cancellation is dropped; a null size becomes an exception
        // that Dispatcher.run routes to the request's fail.
        if (req.isCancelled()) {
            return;
        }
        if (size == null) {
            throw new NullPointerException("size is null");
        }
        req.onSizeLoaded(size);
    }

}
