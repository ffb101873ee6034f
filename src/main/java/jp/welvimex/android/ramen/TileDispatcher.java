/*
 * Worker that renders each TileRequest into a square bitmap and hands the bitmap to the request,
 * recycling bitmaps through pools keyed by tile size. The pool array is passed in from outside, so
 * lookups lock on it, while each pool is a concurrent queue. A bitmap goes back to its pool at
 * once if the request was cancelled, or later when the request calls the release listener.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

class TileDispatcher extends Dispatcher<TileRequest> {

    private final TileLoader.TileLoadListener loader;

    private final SparseArray<Queue<Bitmap>> bitmapPools;

    TileDispatcher(@NonNull TileLoader.TileLoadListener loader, @NonNull BlockingQueue<TileRequest> queue, @NonNull SparseArray<Queue<Bitmap>> bitmapPools) {
        super(queue, Process.THREAD_PRIORITY_BACKGROUND);
        this.loader = loader;
        this.bitmapPools = bitmapPools;
    }

    @Override
    public void dispatch(@NonNull TileRequest request) throws Throwable {
        final TileInfo info = request.getInfo();

        Queue<Bitmap> pool;
        // Looking up a missing pool and storing a new one happen under one lock, so two threads
        // cannot install different queues for the same size.
        synchronized (this.bitmapPools) {
            if (this.bitmapPools.get(info.size) == null) {
                pool = new ConcurrentLinkedQueue<>();
                this.bitmapPools.put(info.size, pool);
            } else {
                pool = this.bitmapPools.get(info.size);
            }
        }

        Bitmap bmp = pool.poll();
        if (bmp == null) {
            bmp = createBitmap(info.size);
        }
        Canvas canvas = new Canvas(bmp);
        // A pooled bitmap still holds the previous tile, so it is cleared to transparent before
        // the loader draws.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        loader.onTileLoaded(info.path, info.region, info.regionSize, bmp, info.base, new RequestCancelChecker(request));
        if (!request.isCancelled()) {
            // タイルのフチが切れないようにする
            Ramen.padEdges(bmp, info.regionSize);

            final Queue finalPool = pool;
            final Bitmap finalBmp = bmp;
            // The listener captures this bitmap and its pool so that the request can return the
            // bitmap when it releases it.
            request.onBitmap(bmp, new TileRequest.OnBitmapReleaseListener() {
                @Override
                public void onRelease() {
                    finalPool.add(finalBmp);
                }
            });
        } else {
            pool.add(bmp);
        }
    }

    @NonNull
    private static Bitmap createBitmap(int size) {
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }
}
