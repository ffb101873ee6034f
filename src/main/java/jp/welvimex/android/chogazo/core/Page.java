/*
 * Manages one page slot drawn through a TiledLayer, in one of three states: EMPTY, BLANK, or ITEM
 * once the layer load has started. setItem stores the page as BLANK and posts the load to the main
 * thread. The load runs there only if no later setItem for another page, and no clearTiles, has
 * changed the key in the meantime. clearTiles resets all fields and posts an unload the same way.
 * On a layer size or base-tile load error, drawing and sizing fall back to an Image given through
 * setImage, and the layer is scaled by the page's base scale times its zoom.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

class Page {
    private enum ContentState {
        /** 画像なし */
        EMPTY,
        /** 白紙 */
        BLANK,
        /** ページ */
        ITEM
    }

    private final TiledLayer layer;
    private final TileSize initialTileSize;
    private final TileSize tileSize;
    /**
     * Posting layer loads and unloads through this handler runs them on the main thread in the
     * order they were requested.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ページの情報保持
    private String key;
    private int index;
    private PageItem item;
    private Size size;
    private Rect clipRect;
    private SheetLayout layout;
    private float scale;
    private float offsetX;
    private float offsetY;
    private float zoom = 1;
    private ContentState state = ContentState.EMPTY;
    private Image image;

    Page(@NonNull TiledLayer layer,
         @Nullable TileSize initialTileSize,
         @NonNull TileSize tileSize) {
        resetState();
        this.layer = layer;
        this.initialTileSize = initialTileSize;
        this.tileSize = tileSize;
        this.layer.setBorder(1500);
    }

    /**
     * 本クラスの状態をリセットします.
     */
    private void resetState() {
        state = ContentState.EMPTY;
        key = null;
        index = -1;
        item = null;
        size = null;
        clipRect = null;
        layout = null;
        scale = 1;
        offsetX = 0;
        offsetY = 0;
        image = null;
    }

    /**
     * ページを設定します.
     */
    void setItem(final int index,
                 @NonNull final PageItem item,
                 @Nullable Size maxSize,
                 @NonNull SheetLayout layout) {
        resetState();
        // BLANK with item set marks a page whose load is still pending. A true blank from setBlank
        // has item null, and draw, getSize and isReady treat the two cases differently.
        state = ContentState.BLANK;
        this.index = index;
        this.item = item;
        this.size = maxSize;
        // With no maxSize, clipRect stays null and the error fallback draws the whole image.
        this.clipRect = maxSize != null
                                ? new Rect(0, 0, maxSize.width, maxSize.height)
                                : null;
        this.layout = layout;

        // 読み込みはメインスレッドで、キーが変わっていない場合のみ行う
        final String key = RamenKey.combine(index, item.getLocation());
        this.key = key;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A later setItem for another index or location replaces the key before this runs,
                // and clearTiles nulls it, so a stale load is skipped.
                if (key.equals(Page.this.key)) {
                    state = ContentState.ITEM;
                    layer.loadContent(key, initialTileSize, tileSize);
                }
            }
        });
    }

    /**
     * 白紙を設定します.
     */
    void setBlank(int index, @NonNull Size maxSize, @NonNull SheetLayout layout) {
        // clearTiles leaves item null, so this becomes a true blank that reports maxSize.
        clearTiles();
        state = ContentState.BLANK;
        this.index = index;
        this.size = maxSize;
        this.layout = layout;
    }

    void reload() {
        // Does nothing after clearTiles or setBlank, since both leave item null.
        if (index != -1 && item != null && layout != null) {
            setItem(index, item, size, layout);
        }
    }

    /**
     * 表示位置を変更します.
     */
    void scrollTo(int x, int y) {
        layer.setPosition(x, y);
    }

    void clearTiles() {
        resetState();
        // The unload is queued behind any load posted earlier; that load's key check then fails
        // because resetState cleared the key.
        handler.post(new Runnable() {
            @Override
            public void run() {
                layer.unload();
            }
        });
    }

    void invalidate() {
        layer.invalidate();
    }

    void resume() {
        if (isItem() && !isError()) {
            layer.update();
        }
    }

    void setTileFlag(boolean enabled) {
        if (isItem() && !isError()) {
            layer.updateAtPosition(enabled);
        }
    }

    void setTransform(float centerX,
                      float centerY,
                      float scale,
                      boolean callback) {
        if (isItem() && !isError()) {
            // The page offset shifts the centre, and the base scale multiplies the given scale.
            layer.updateTiles(centerX + offsetX,
                              centerY + offsetY,
                              this.scale * scale,
                              callback);
        }
    }

    void syncRender() {
        layer.syncRender();
    }

    boolean draw(@NonNull GL10 gl) {
        if (isEmpty()) {
            return false;
        } else if (isBlank()) {
            // A true blank counts as drawn even though there is nothing to draw; a page still
            // pending returns false.
            return item == null;
        } else {
            switch (layer.getState()) {
                case SIZE_LOAD_ERROR:
                case BASE_TILE_LOAD_ERROR:
                    // On a load error the fallback image is drawn at the layer's render position
                    // and scale, limited to clipRect when a maximum size was given.
                    if (image == null) {
                        return false;
                    }
                    float left = layer.getRenderPositionX();
                    float top = layer.getRenderPositionY();
                    float zoom = layer.getRenderScale();
                    if (clipRect != null) {
                        image.draw(gl, getBaseTileSize(), clipRect, left, top, zoom);
                    } else {
                        image.draw(gl, getBaseTileSize(), left, top, zoom);
                    }
                    return true;

                case READY_TO_DRAW:
                    layer.draw(gl);
                    return true;
            }
        }
        return false;
    }

    int getIndex() {
        return index;
    }

    @Nullable
    PageItem getItem() {
        return item;
    }

    @Nullable
    SheetLayout getLayout() {
        return layout;
    }

    /**
     * レイヤ位置に加えるオフセットを設定します.
     */
    void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    void moveBy(float dx, float dy) {
        layer.setPosition(dx + offsetX, dy + offsetY);
    }

    float getPositionX() {
        return layer.getPositionX();
    }

    float getPositionY() {
        return layer.getPositionY();
    }

    float getLayerX() {
        return layer.getRenderPositionX();
    }

    float getLayerY() {
        return layer.getRenderPositionY();
    }

    void setScale(float scale) {
        this.scale = scale;
        // Reapplies zoom so the layer scale stays scale × zoom: scale 0.5 with zoom 2 gives 1.
        setZoom(zoom);
    }

    float getScale() {
        return scale;
    }

    /**
     * 倍率を設定します.
     */
    void setZoom(float zoom) {
        this.zoom = zoom;
        layer.setScale(scale * zoom);
    }

    /**
     * 倍率を返します.
     */
    float getZoom() {
        return computeZoom(false);
    }

    /**
     * 倍率を計算して返します.
     */
    float computeZoom(boolean updateZoom) {
        // With updateZoom the zoom comes from the scale the layer last rendered with: render scale
        // 1.5 over scale 0.5 gives 3. A scale of 0 yields an infinite or NaN float, not an
        // exception.
        return updateZoom
                ? layer.getRenderScale() / scale
                : zoom;
    }

    void setImage(@Nullable Image image) {
        this.image = image;
    }

    @Nullable
    Image getImage() {
        return image;
    }

    /**
     * ページの状態に応じたサイズを返します.
     */
    @Nullable
    Size getSize() {
        // A page in ITEM uses the layer's size, or the fallback image's size on a load error. A
        // true blank reports maxSize, and a pending page reports null.
        if (isItem()) {
            switch (layer.getState()) {
                case SIZE_LOAD_ERROR:
                case BASE_TILE_LOAD_ERROR:
                    return image != null ? image.getSize() : null;
                default:
                    return layer.getContentSize();
            }
        } else if (isBlank() && item == null) {
            return size;
        }
        return null;
    }

    /**
     * ページ表示に関するサイズを返します.
     */
    @Nullable
    Size getContentSize() {
        // Unlike getSize, the maxSize from setItem or setBlank is used whenever the layer has no
        // size yet, and the error image only when neither is known.
        if (isItem()) {
            Size s = layer.getContentSize();
            if (s != null) {
                return s;
            }
        }
        if (size != null) {
            return size;
        }

        if (isItem()) {
            switch (layer.getState()) {
                case SIZE_LOAD_ERROR:
                case BASE_TILE_LOAD_ERROR:
                    return image != null ? image.getSize() : null;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * ベースのタイルサイズを返します.
     */
    void setSurfaceSize(int width, int height) {
        // getBaseTileSize reads this size back, and draw passes it to the fallback image as the
        // screen size.
        layer.setSurfaceSize(width, height);
    }

    @Nullable
    Size getBaseTileSize() {
        return layer.getSurfaceSize();
    }

    float getWidth() {
        return computeWidth(false);
    }

    float computeWidth(boolean updateZoom) {
        Size s = getContentSize();
        // Returns 0 while no size is known; otherwise a width of 1000 at layer scale 0.8 gives
        // 800.
        return s != null
                ? s.width * (updateZoom ? layer.getRenderScale() : layer.getScale())
                : 0;
    }

    float getHeight() {
        return computeHeight(false);
    }

    float computeHeight(boolean updateZoom) {
        Size s = getContentSize();
        return s != null
                ? s.height * (updateZoom ? layer.getRenderScale() : layer.getScale())
                : 0;
    }

    /**
     * 画像なし、白紙の場合は常にtrueを返し、
     * ページにおいては読み込みが完了しているかを判定します.
     */
    boolean isReady() {
        if (isEmpty() || (isBlank() && item == null)) {
            return true;
        }

        // Load errors count as ready because draw then falls back to the image.
        switch (layer.getState()) {
            case SIZE_LOAD_ERROR:
            case BASE_TILE_LOAD_ERROR:
            case READY_TO_DRAW:
                return true;
        }
        return false;
    }

    boolean isError() {
        if (isItem()) {
            TiledLayer.State state = layer.getState();
            return state == TiledLayer.State.SIZE_LOAD_ERROR ||
                    state == TiledLayer.State.BASE_TILE_LOAD_ERROR;
        } else {
            return false;
        }
    }

    boolean isEmpty() {
        return state == ContentState.EMPTY;
    }

    boolean isBlank() {
        return state == ContentState.BLANK;
    }

    boolean isItem() {
        return state == ContentState.ITEM;
    }

    boolean matchesIndex(int index) {
        // -1 marks an unset slot, so it never matches, even when -1 is passed.
        return this.index != -1
                && index == this.index;
    }

    boolean isSameItem(int index, @NonNull PageItem item, @NonNull SheetLayout layout) {
        // The location is compared with the name extracted from the stored key, and the layout is
        // compared by reference.
        return this.index == index
                && key != null
                && item.getLocation().equals(RamenKey.extractName(key))
                && layout == this.layout;
    }
}
