/*
 * Keeps the natural pixel size of every sheet and, once all sizes are known and the view has a
 * nonzero size, builds the scaled size lists used for layout and scroll offsets. Non-spread sheets
 * are measured asynchronously through the LoadExecutor with BitmapLoader.querySize, while spread
 * sheets take the view size. setSheetItems, setViewSize, requestMissingSizes and load results all
 * lead to updateLoadProgress on the main thread, which reports progress and, when complete, builds
 * the lists and fires onPrepared. The setters clear prepared on the calling thread, so the getters
 * throw from then until preparation finishes again.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.SizeF;

class SheetSizeStore {
    /**
     * Called on the main thread after the scaled lists have been rebuilt and prepared has become
     * true.
     */
    interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * Receives how many sheets have a known size out of the total, each time updateLoadProgress
     * runs.
     */
    interface OnProgressListener {
        void onProgress(int loadedCount, int totalCount);
    }

    /**
     * Scaled sizes for paged display, one list per scale type, each with one entry per sheet in
     * sheet order.
     */
    private final HashMap<BookView.ScaleType, ArrayList<SizeF>> pageSizesByType = new HashMap<>();
    /**
     * Scaled sizes for continuous scrolling. Only FIT_HEIGHT is filled, and a sheet that shares
     * its item index with the next sheet is merged with it into one entry, so this list can be
     * shorter than the sheet list.
     */
    private final HashMap<BookView.ScaleType, ArrayList<SizeF>> continuousSizesByType = new HashMap<>();
    /**
     * Outstanding size queries keyed by sheet index, so that one sheet's query can be cancelled or
     * replaced; an entry leaves only when a non-null size arrives or on cancellation.
     */
    private final SparseArray<LoadExecutor.LoadRequest> pendingRequests = new SparseArray<>();

    private final BitmapLoader bitmapLoader;
    private final LoadExecutor loadExecutor;
    private final Handler mainHandler;

    private List<SheetItem> sheetItems;
    /**
     * Natural sizes parallel to sheetItems, where a null slot means the size is not yet known.
     * Each item list gets a new array, and load callbacks compare against it to drop stale
     * results.
     */
    private Size[] sizes;
    private int viewWidth;
    private int viewHeight;
    /**
     * True once every slot of sizes is filled for the current item list, so a later setViewSize
     * can rebuild the lists without reloading.
     */
    private boolean allLoaded;
    private boolean prepared;

    @Nullable
    private OnPreparedListener onPreparedListener;
    @Nullable
    private OnProgressListener onProgressListener;

    SheetSizeStore(@NonNull BitmapLoader bitmapLoader,
                   @NonNull LoadExecutor loadExecutor) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.bitmapLoader = bitmapLoader;
        this.loadExecutor = loadExecutor;

        // Only these four combinations exist; getSizeList throws IllegalStateException for any
        // other.
        pageSizesByType.put(BookView.ScaleType.FIT_CENTER, new ArrayList<SizeF>());
        pageSizesByType.put(BookView.ScaleType.FIT_WIDTH, new ArrayList<SizeF>());
        pageSizesByType.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<SizeF>());
        continuousSizesByType.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<SizeF>());
    }

    void setViewSize(final int width, final int height) {
        // Cleared synchronously so callers see the store as unprepared before the posted update
        // runs.
        prepared = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                viewWidth = width;
                viewHeight = height;
                // If any spread sheet took the new size, applyViewSize already went through
                // updateLoadProgress, which rebuilds the lists when everything is loaded.
                if (applyViewSize()) {
                    return;
                }
                // Without spreads, the lists are rebuilt here only if all natural sizes are
                // already known; otherwise the last load result does it.
                if (!allLoaded) {
                    return;
                }
                computeScaledSizes();
                finishPreparing();
            }
        });
    }

    void setSheetItems(@NonNull final List<SheetItem> items,
                       final boolean requestMissing) {
        prepared = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                allLoaded = false;
                prepared = false;
                sheetItems = items;
                // The new array drops the old sizes and also makes callbacks from earlier
                // requests, which hold the previous array, ignore their results.
                sizes = new Size[sheetItems.size()];
                cancelAllRequests();
                applyViewSize();
                // When false, nothing is fetched until requestMissingSizes is called. With an
                // empty item list no path reaches updateLoadProgress, so the store stays
                // unprepared.
                if (requestMissing) {
                    requestMissingSizes();
                }
            }
        });
    }

    @MainThread
    private boolean applyViewSize() {
        if (sheetItems == null || sizes == null) {
            return false;
        }
        if (viewWidth == 0 || viewHeight == 0) {
            return false;
        }
        boolean changed = false;
        Size size = new Size(viewWidth, viewHeight);
        int count = sheetItems.size();
        for (int i = 0; i < count; i++) {
            SheetItem item = sheetItems.get(i);
            if (item.isSpread()) {
                sizes[i] = size;
                changed = true;
            }
        }
        if (changed) {
            updateLoadProgress();
        }
        return changed;
    }

    /**
     * Posts a pass that queues a size query for each non-spread sheet whose size is still null; it
     * does nothing once prepared or before items are set.
     */
    void requestMissingSizes() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sheetItems == null || prepared) {
                    return;
                }
                int length = sizes.length;
                for (int i = 0; i < length; i++) {
                    if (sizes[i] != null) {
                        continue;
                    }

                    SheetItem item = sheetItems.get(i);
                    if (item.isSpread()) {
                        continue;
                    }
                    // Captured so that a result arriving after setSheetItems replaced the array is
                    // ignored instead of landing in the new list.
                    final Size[] currentSizes = sizes;
                    final int index = i;
                    // Replaces any earlier query for this sheet, so repeated calls never leave two
                    // live requests for one index.
                    cancelRequest(index);
                    ImageSizeRequest request = new ImageSizeRequest(
                            new LoadExecutor.ResultCallback<Size>() {
                                @Override
                                public void onResult(@Nullable Size size) {
                                    // A null result leaves the slot empty and the pending entry in
                                    // place; a later requestMissingSizes call cancels that entry
                                    // and asks again.
                                    if (size == null || currentSizes != sizes) {
                                        return;
                                    }
                                    currentSizes[index] = size;
                                    pendingRequests.delete(index);
                                    updateLoadProgress();
                                }
                            },
                            item.item.getLocation()
                    );
                    pendingRequests.put(i, request);
                    loadExecutor.enqueue(request);
                }
            }
        });
    }

    /**
     * Cancellation is posted to the main thread, where pending requests are handled, but fields
     * and listeners are cleared at once on the caller's thread.
     */
    void reset() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelAllRequests();
            }
        });
        sheetItems = null;
        sizes = null;
        prepared = false;
        for (ArrayList<SizeF> list : pageSizesByType.values()) {
            list.clear();
        }
        for (ArrayList<SizeF> list : continuousSizesByType.values()) {
            list.clear();
        }
        onPreparedListener = null;
        onProgressListener = null;
    }

    boolean isPrepared() {
        return prepared;
    }

    void setOnPreparedListener(@Nullable OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    void setOnProgressListener(@Nullable OnProgressListener listener) {
        onProgressListener = listener;
    }

    @NonNull
    Size getSize(int sheetIndex) {
        ensurePrepared();
        return sizes[sheetIndex];
    }

    /**
     * In continuous mode the index points into the merged list, where paired sheets share one
     * entry.
     */
    @NonNull
    SizeF getScaledSize(int sheetIndex,
                        boolean continuousScroll,
                        @NonNull BookView.ScaleType scaleType) {
        ensurePrepared();
        return getSizeList(continuousScroll, scaleType).get(sheetIndex);
    }

    /**
     * Sums scaled widths from the start up to and including spineIndex, or from the end down to it
     * when rightOpen. Example: widths 100, 200, 300 with spineIndex 1 give 300 (indices 0, 1), or
     * 500 with rightOpen (indices 2, 1).
     */
    float getWidthOffset(int spineIndex,
                         boolean continuousScroll,
                         @NonNull BookView.ScaleType scaleType,
                         boolean rightOpen) {
        ensurePrepared();
        ArrayList<SizeF> sizeList = getSizeList(continuousScroll, scaleType);
        int offset = 0;
        if (rightOpen) {
            for (int i = sizeList.size() - 1; i >= spineIndex; i--) {
                offset += sizeList.get(i).width;
            }
        } else {
            for (int i = 0; i <= spineIndex; i++) {
                offset += sizeList.get(i).width;
            }
        }
        return offset;
    }

    /**
     * Same summation as getWidthOffset, over the scaled heights.
     */
    float getHeightOffset(int spineIndex,
                          boolean continuousScroll,
                          @NonNull BookView.ScaleType scaleType,
                          boolean rightOpen) {
        ensurePrepared();
        ArrayList<SizeF> sizeList = getSizeList(continuousScroll, scaleType);
        int offset = 0;
        if (rightOpen) {
            for (int i = sizeList.size() - 1; i >= spineIndex; i--) {
                offset += sizeList.get(i).height;
            }
        } else {
            for (int i = 0; i <= spineIndex; i++) {
                offset += sizeList.get(i).height;
            }
        }
        return offset;
    }

    @MainThread
    private void computeScaledSizes() {
        computeSizes(false, BookView.ScaleType.FIT_CENTER);
        computeSizes(false, BookView.ScaleType.FIT_WIDTH);
        computeSizes(false, BookView.ScaleType.FIT_HEIGHT);
        computeSizes(true, BookView.ScaleType.FIT_HEIGHT);
    }

    /**
     * Continuous FIT_WIDTH is rejected. In continuous mode, a sheet whose next sheet has the same
     * item index is fitted together with it: the widths add, the first sheet's height is kept, and
     * the loop skips the partner.
     */
    private void computeSizes(boolean computeForContinuous,
                              @NonNull BookView.ScaleType scaleType) {
        if (computeForContinuous && scaleType == BookView.ScaleType.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }
        ArrayList<SizeF> sizeList = getSizeList(computeForContinuous, scaleType);
        sizeList.clear();
        SizeF targetSize = new SizeF(
                (computeForContinuous && scaleType == BookView.ScaleType.FIT_CENTER)
                        ? viewWidth / 2.0f : viewWidth,
                viewHeight
        );
        int length = sizes.length;
        for (int i = 0; i < length; i++) {
            Size size = sizes[i];
            Size sizeForContinuous = null;
            if (computeForContinuous && sheetItems.size() > i + 1) {
                SheetItem item = sheetItems.get(i);
                SheetItem nextItem = sheetItems.get(i + 1);
                if (item.index == nextItem.index) {
                    sizeForContinuous = sizes[i + 1];
                }
            }
            // Example: two 1000x1500 halves fitted to an 800x1200 target with FIT_HEIGHT each
            // become 800x1200, giving one 1600x1200 entry.
            SizeF fitSize = fitToScale(size, targetSize, scaleType);
            SizeF fitSizeForContinuous = (sizeForContinuous != null)
                    ? fitToScale(sizeForContinuous, targetSize, scaleType) : null;
            float width = fitSize.width;
            float height = fitSize.height;
            if (fitSizeForContinuous != null) {
                width += fitSizeForContinuous.width;
                i++;
            }
            sizeList.add(new SizeF(width, height));
        }
    }

    @MainThread
    private void updateLoadProgress() {
        int loadedIndex = 0;
        for (Size size : sizes) {
            if (size != null) {
                loadedIndex++;
            }
        }

        if (onProgressListener != null) {
            onProgressListener.onProgress(loadedIndex, sizes.length);
        }

        if (loadedIndex < sizes.length) {
            return;
        }

        allLoaded = true;
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        computeScaledSizes();
        finishPreparing();
    }

    @MainThread
    private void finishPreparing() {
        prepared = true;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared();
        }
    }

    @MainThread
    private void cancelRequest(int sheetIndex) {
        LoadExecutor.LoadRequest request = pendingRequests.get(sheetIndex);
        if (request != null) {
            request.cancel();
            pendingRequests.delete(sheetIndex);
        }
    }

    @MainThread
    private void cancelAllRequests() {
        int size = pendingRequests.size();
        for (int i = 0; i < size; i++) {
            pendingRequests.valueAt(i).cancel();
        }
        pendingRequests.clear();
    }

    @NonNull
    private ArrayList<SizeF> getSizeList(boolean continuousScroll,
                                         @NonNull BookView.ScaleType scaleType) {
        ArrayList<SizeF> sizeList;
        if (continuousScroll) {
            sizeList = continuousSizesByType.get(scaleType);
        } else {
            sizeList = pageSizesByType.get(scaleType);
        }
        if (sizeList == null) {
            throw new IllegalStateException();
        }
        return sizeList;
    }

    @NonNull
    private static SizeF fitToScale(@NonNull Size src,
                                    @NonNull SizeF targetSize,
                                    @NonNull BookView.ScaleType scaleType) {
        float widthScale = src.width / targetSize.width;
        float heightScale = src.height / targetSize.height;
        float scale;
        switch (scaleType) {
            case FIT_CENTER:
                scale = Math.max(widthScale, heightScale);
                break;
            case FIT_WIDTH:
                scale = widthScale;
                break;
            case FIT_HEIGHT:
                scale = heightScale;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return new SizeF((float) src.width / scale, (float) src.height / scale);
    }

    private void ensurePrepared() {
        if (!prepared) {
            throw new IllegalStateException();
        }
    }

    /**
     * Size query for one file path. The base request is given the main-thread handler, and load
     * passes the result of BitmapLoader.querySize to deliver.
     */
    private class ImageSizeRequest extends LoadExecutor.LoadRequest<Size> {
        private final String path;

        ImageSizeRequest(@NonNull LoadExecutor.ResultCallback<Size> callback,
                         @NonNull String path) {
            super(mainHandler, callback);
            this.path = path;
        }

        @Override
        protected void load() throws Throwable {
            deliver(bitmapLoader.querySize(path));
        }
    }
}
