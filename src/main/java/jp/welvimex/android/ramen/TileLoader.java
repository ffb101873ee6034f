/*
 * Runs worker threads over two queues: size requests in arrival order, and tile requests ordered
 * by priority and then by sequence. start fills one array with sizeLoaderCount SizeDispatchers
 * followed by tileLoaderCount TileDispatchers, all sharing the listener. The tile dispatchers also
 * share a map of bitmap pools. TiledLayer feeds the queues through the package-private add
 * methods. The listener's loadSize and onTileLoaded are the hooks handed to the dispatchers.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class TileLoader {

    private final TileLoadListener listener;
    private final BlockingQueue<SizeRequest> sizeQueue;
    private final BlockingQueue<TileRequest> tileQueue;
    private final Dispatcher[] dispatchers;
    private final int sizeThreads;
    private final int tileThreads;
    private final SparseArray<Queue<Bitmap>> bitmapPools;

    public TileLoader(@NonNull TileLoadListener listener,
                      int sizeLoaderCount, int tileLoaderCount) {
        if(listener == null) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        this.sizeQueue = new LinkedBlockingQueue<>();
        // 512 is only the initial capacity; a PriorityBlockingQueue grows as needed.
        this.tileQueue = new PriorityBlockingQueue<>(512, new TileRequestComparator());
        // Indices below sizeLoaderCount hold size dispatchers and the rest hold tile dispatchers;
        // start relies on this split.
        this.dispatchers = new Dispatcher[sizeLoaderCount + tileLoaderCount];
        this.sizeThreads = sizeLoaderCount;
        this.tileThreads = tileLoaderCount;
        this.bitmapPools = new SparseArray<>();
    }

    public void start() {
        // Quits any dispatchers from an earlier start before replacing them, so calling start
        // twice does not leave old threads running. The queues are kept, so requests already
        // queued are served by the new threads.
        stop();

        for(int i = 0; i < sizeThreads; i++) {
            dispatchers[i] = new SizeDispatcher(listener, sizeQueue);
            dispatchers[i].start();
        }
        for(int i = sizeThreads; i < dispatchers.length; i++) {
            dispatchers[i] = new TileDispatcher(listener, tileQueue, bitmapPools);
            dispatchers[i].start();
        }
    }

    public void stop() {
        for(Dispatcher dispatcher : dispatchers) {
            if(dispatcher != null) {
                dispatcher.quit();
            }
        }
        // Pools are emptied so no pooled bitmap outlives the dispatchers that used it. A quitting
        // dispatcher may still be taking its pool, so this holds the same lock.
        synchronized (bitmapPools) {
            bitmapPools.clear();
        }
    }

    /*package*/ void addSizeRequest(@NonNull SizeRequest request) {
        sizeQueue.add(request);
    }

    /*package*/ void addTileRequest(@NonNull TileRequest request) {
        tileQueue.add(request);
    }

    public static interface TileLoadListener {
        @Nullable Size loadSize(@NonNull String path, @NonNull CancelChecker checker) throws Throwable;
        void onTileLoaded(@NonNull String path, @NonNull Rect region, @NonNull Rect regionSize,
                          @NonNull Bitmap bitmap, boolean onMemory, @NonNull CancelChecker checker) throws Throwable;
    }

    /**
     * A lower priority value is taken first: TiledLayer gives the base tile 1 and grid tiles 2, so
     * a queued base tile is served before any grid tile.
     */
    private static class TileRequestComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareRequests((TileRequest)o1, (TileRequest)o2);
        }
        public int compareRequests(TileRequest a, TileRequest b) {
            int result = a.getPriority() - b.getPriority();
            // On equal priority the smaller sequence, that is the earlier-created request, comes
            // first; for example (2, seq 5) against (2, seq 3) gives 2, so the seq-3 request goes
            // ahead.
            return result != 0 ? result : (int)(a.getSequence() - b.getSequence());
        }
    }
}
