/*
 * Abstract base for image sources. Subclasses supply loadTile and loadSize, and this class adds a
 * per-name size cache, an optional full-size bitmap cache and the listener that TileLoader calls.
 * Both loadBitmap and the getSize calls go through getCachedSize, so each name's size is loaded
 * once and then reused. The listener fills base tiles from the caches when it can; otherwise it
 * draws them through loadTile and, unless the load was cancelled, stores copies in the caches.
 * Load failures are rewrapped into tile-drawing errors that record whether the tile was a base
 * tile.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.DrawTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;

public abstract class BitmapLoader implements Closeable {
    /**
     * Width threshold: base tiles no wider than this may be filled from the downscaled cache, and
     * downscaled copies are fit into a square of this side.
     */
    private static final int SMALL_TILE_PIXELS = TileSize.SMALL.pixels;

    private BitmapCache<String> cache;
    private BitmapCache<String> scaledCache;

    /**
     * Keys carry a resource name, which RamenKey.extractName pulls out before any cache or loader
     * lookup.
     */
    private TileLoader.TileLoadListener tileLoadListener = new TileLoader.TileLoadListener() {
        @Nullable
        @Override
        public Size loadSize(@NonNull String key, @NonNull CancelChecker checker) throws Throwable {
            return getCachedSize(RamenKey.extractName(key), checker);
        }

        @Override
        public void onTileLoaded(@NonNull String key, @NonNull Rect loadArea,
                @NonNull Rect contentRect, @NonNull Bitmap bitmap, boolean isBase,
                @NonNull CancelChecker checker) throws Throwable {
            String name = RamenKey.extractName(key);

            // Base tiles are first filled from the full-size cache. The downscaled cache is tried
            // only when that misses and the target bitmap is at most SMALL_TILE_PIXELS wide. A hit
            // is drawn at the origin and loadTile is skipped.
            if (isBase) {
                Bitmap cachedBitmap = getBitmap(name);

                if (cachedBitmap == null && bitmap.getWidth() <= SMALL_TILE_PIXELS) {
                    cachedBitmap = getScaledBitmap(name);
                }

                if (cachedBitmap != null) {
                    new Canvas(bitmap).drawBitmap(cachedBitmap, 0, 0, new Paint());
                    return;
                }
            }

            // A DrawTileError from a base tile becomes DrawBaseTileError. A LoadError is wrapped
            // together with the load area, so the error names the region that failed.
            try {
                loadTile(name, loadArea, contentRect, bitmap, checker);
            } catch (DrawTileError e) {
                throw isBase ? new DrawBaseTileError(e) : e;
            } catch (LoadError e) {
                throw isBase ? new DrawBaseTileError(e, loadArea) : new DrawTileError(e, loadArea);
            }

            // Cancelled loads are not cached, and only base tiles feed the caches.
            if (checker.isCancelled()) {
                return;
            }

            if (!isBase) {
                return;
            }

            Bitmap scaledBitmap = null;
            if (cache != null) {
                // The full-size cache gets a new bitmap sized to contentRect, copied from the
                // tile's top-left corner, so the cached entry never shares the tile bitmap.
                scaledBitmap = Bitmap.createBitmap(contentRect.width(), contentRect.height(), Bitmap.Config.ARGB_8888);
                new Canvas(scaledBitmap).drawBitmap(bitmap, 0, 0, new Paint());
                putBitmap(name, scaledBitmap);
            }

            // A downscaled copy is stored only once per name. With no full-size copy, the content
            // area is drawn straight into a rect fit to a SMALL_TILE_PIXELS square. With one, it
            // is rescaled only when the tile is wider than SMALL_TILE_PIXELS; otherwise the
            // full-size copy itself is stored.
            if (scaledCache != null && getScaledBitmap(name) == null) {
                if (scaledBitmap == null) {
                    Rect dstRect = Calculator.computeFitRect(
                            contentRect.width(), contentRect.height(), SMALL_TILE_PIXELS, SMALL_TILE_PIXELS);
                    scaledBitmap = Bitmap.createBitmap(
                            dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
                    new Canvas(scaledBitmap).drawBitmap(bitmap, contentRect, dstRect, new Paint());
                } else if (bitmap.getWidth() > SMALL_TILE_PIXELS) {
                    Rect dstRect = Calculator.computeFitRect(
                            scaledBitmap.getWidth(), scaledBitmap.getHeight(), SMALL_TILE_PIXELS, SMALL_TILE_PIXELS);
                    scaledBitmap = Bitmap.createScaledBitmap(
                            scaledBitmap, dstRect.width(), dstRect.height(), true);
                }
                putScaledBitmap(name, scaledBitmap);
            }
        }
    };
    /**
     * Content sizes keyed by name. Neither clearCache nor setCacheSize touches them, and null
     * sizes are never stored.
     */
    private final Map<String, Size> sizeCache = new ConcurrentHashMap<>();

    /**
     * Bitmapをロードする。必要に応じてキャンセルチェッカーにより取消しを行う
     *
     * @param name        Resource毎のName
     * @param loadArea    ロード領域
     * @param contentRect 描画先の領域
     * @param bitmap      描画先のBitmap
     * @throws LoadError Bitmapロード時にエラーが発生した場合
     */
    protected abstract void loadTile(@NonNull String name, @NonNull Rect loadArea, @NonNull Rect contentRect, @NonNull Bitmap bitmap, @Nullable CancelChecker checker) throws LoadError;

    /**
     * Bitmapのサイズを取得する
     *
     * @param name Resource毎のName
     * @return Bitmapのサイズ
     * @throws LoadError サイズ取得時にエラーが発生した場合
     */
    @Nullable
    protected abstract Size loadSize(@NonNull String name, @Nullable CancelChecker checker)
            throws LoadError;

    /**
     * If close throws an IOException, it is only logged, so super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            CgvLog.logError(e);
        } finally {
            super.finalize();
        }
    }

    /**
     * 利用可能なキャッシュサイズを設定する<br>
     * 0以下を指定すると無効になる
     */
    public void setCacheSize(int size) {
        // Old entries are evicted before the cache is replaced. A size of 0 or less turns
        // putBitmap and getBitmap into no-ops.
        clearCache();
        if (size <= 0) {
            cache = null;
        } else {
            cache = new BitmapCache<>(size);
        }
    }

    /**
     * キャッシュをクリアする
     */
    public void clearCache() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    /**
     * コンテンツサイズを取得する
     */
    @Nullable
    public Size getSize(@NonNull String name) throws GetSizeError {
        return getSizeChecked(name, null);
    }

    /**
     * {@link CancelChecker}をチェックしながらコンテンツサイズを取得する
     */
    @Nullable
    public Size getSizeChecked(@NonNull String name, @Nullable CancelChecker checker) throws GetSizeError {
        return getCachedSize(name, checker);
    }

    /**
     * Bitmapを取得する<br>
     * width、heightが0以下の場合はコンテンツサイズを使う
     */
    @Nullable
    public Bitmap loadBitmap(@NonNull String name, int width, int height, boolean fitFrame, boolean preferRgb565, @Nullable CancelChecker checker) throws LoadError {
        // An unknown (null) size returns null without creating a bitmap. A non-positive width or
        // height falls back to the content size, so passing 0, 0 asks for the image at its own
        // size.
        Size contentSize = getCachedSize(name, checker);
        if (contentSize == null) {
            return null;
        }

        if (width <= 0) {
            width = contentSize.width;
        }
        if (height <= 0) {
            height = contentSize.height;
        }

        // The whole content is always loaded, and the output rect's size becomes the bitmap size.
        // RGB_565 is used only when both the caller and prefersRgb565 allow it.
        Rect loadArea = new Rect(0, 0, contentSize.width, contentSize.height);
        Rect contentRect = fitFrame ?
                Calculator.computeFitRect(contentSize.width, contentSize.height, width, height)
                : Calculator.computeScaledRect(contentSize.width, contentSize.height, width, height);
        Bitmap bitmap = Bitmap.createBitmap(contentRect.width(), contentRect.height(),
                preferRgb565 && prefersRgb565() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);

        try {
            loadTile(name, loadArea, contentRect, bitmap, checker);
        } catch (Throwable t) {
            throw LoadError.fromThrowable(name, t);
        }

        // On cancellation the drawn bitmap is discarded and null is returned.
        return isCancelled(checker) ? null : bitmap;
    }

    @Nullable
    protected TileSize getTileSize() {
        return TileSize.LARGE;
    }

    @NonNull
    protected TileSize getDefaultTileSize() {
        return TileSize.LARGE;
    }

    /**
     * {@link #loadBitmap(String, int, int, boolean, boolean, CancelChecker)}でRGB_565を使えるか返す
     */
    public boolean prefersRgb565() {
        return false;
    }

    /**
     * A null checker means the work is never treated as cancelled.
     */
    protected boolean isCancelled(@Nullable CancelChecker checker) {
        return checker != null && checker.isCancelled();
    }

    @Nullable
    protected Size querySize(@NonNull String name) throws GetSizeError {
        return getSize(name);
    }

    /**
     * タイル読み込み用のリスナを返す
     */
    @NonNull
    TileLoader.TileLoadListener getTileLoadListener() {
        return tileLoadListener;
    }

    @Nullable
    private Size getCachedSize(@NonNull String name, @Nullable CancelChecker checker) throws GetSizeError {
        // A cache hit returns without consulting the checker. On a miss, any exception from
        // loadSize becomes a GetSizeError, and a null result is not cached, so the next call asks
        // loadSize again.
        Size contentSize = sizeCache.get(name);
        if (contentSize != null) {
            return contentSize;
        }

        try {
            contentSize = loadSize(name, checker);
        } catch (Throwable t) {
            throw GetSizeError.fromThrowable(name, t);
        }

        if (contentSize == null) {
            return null;
        }

        sizeCache.put(name, contentSize);
        return contentSize;
    }

    /**
     * These four accessors make both caches optional: with no cache, put drops the bitmap and get
     * returns null.
     */
    private void putBitmap(@NonNull String key, @NonNull Bitmap bitmap) {
        if (cache != null) {
            cache.put(key, bitmap);
        }
    }

    @Nullable
    private Bitmap getBitmap(@NonNull String key) {
        return cache != null ? cache.get(key) : null;
    }

    private void putScaledBitmap(@NonNull String key, @NonNull Bitmap bitmap) {
        if (scaledCache != null) {
            scaledCache.put(key, bitmap);
        }
    }

    @Nullable
    private Bitmap getScaledBitmap(@NonNull String key) {
        return scaledCache != null ? scaledCache.get(key) : null;
    }
}
