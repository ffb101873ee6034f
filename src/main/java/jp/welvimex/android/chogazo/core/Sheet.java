/*
 * Lays out a two-page sheet, each page a Page over a TiledLayer, inside a view and answers
 * geometry queries about it. setViewSize must come first. setScaleType then fits each page to the
 * view, moves the pages by origin, spacing, gap and margin, and centers them with computeLayout.
 * Changing an item, a page size or the tiles calls reset(), which zeroes the margins and clears
 * the scaled and fullyScaled flags, so measurement and hit-test methods return 0, -1 or null until
 * setScaleType runs again. saveState snapshots the origin, margins and fullyScaled for
 * drawLoadIndicator and getClipRect.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

/**
 * Represents the unit of page layout.
 */
class Sheet {

    /**
     * Slots 0 and 1. Every `which` parameter indexes this array directly, so only 0 or 1 are
     * valid. Methods taking an `index` instead search the slots with matchesIndex.
     */
    private final Page[] pages = new Page[2];
    /**
     * Decides how setScaleType fits pages and how measureWidth and computeLayout measure and place
     * them.
     */
    private BookView.ScaleType scaleType = BookView.ScaleType.FIT_CENTER; // default
    /**
     * Sheet origin recorded by saveState. getSheetX/getSheetY and getClipRect read it, not the
     * live origin.
     */
    private float sheetX;
    private float sheetY;
    private float gapX;
    private float gapY;
    private float marginX;
    private float marginY;
    /**
     * Margins as of the last saveState. getClipRect uses these so it is unaffected by reset()
     * zeroing the live margins.
     */
    private float prevMarginX;
    private float prevMarginY;
    private float viewWidth;
    private float viewHeight;
    private float originX;
    private float originY;
    private float spacingX;
    private float spacingY;
    /**
     * scaled is set once setScaleType has given at least one page a scale. fullyScaled also needs
     * every scaled page to have a known image size. reset() clears both.
     */
    private boolean scaled;
    private boolean fullyScaled;
    /**
     * Copy of fullyScaled taken by saveState.
     */
    private boolean wasFullyScaled;
    private boolean reversed;

    Sheet(@NonNull GlHandler handler,
          @NonNull TileLoader loader,
          @NonNull TiledLayer.TilingListener listener,
          @Nullable TileSize init,
          @NonNull TileSize ideal) {
        // getPageCount() fixes the count at 2, which matches the array length.
        for (int i = 0; i < getPageCount(); i++) {
            pages[i] = new Page(new TiledLayer(handler, loader, listener, 8), init, ideal);
        }
    }

    void setItem(int which, int index, @NonNull PageItem item, @Nullable Size size, @NonNull SheetLayout layout) {
        // Resets only on a real change, so setting the same item again keeps the current scale
        // state.
        if (!pages[which].isSameItem(index, item, layout)) {
            reset();
            pages[which].setItem(index, item, size, layout);
        }
    }

    void setPageSize(int which, int index, @NonNull Size size, @NonNull SheetLayout layout) {
        // Always resets, because a new size makes the fitted scale stale.
        reset();
        pages[which].setBlank(index, size, layout);
    }

    void releaseTiles() {
        reset();
        for (Page page : pages) {
            page.reload();
        }
    }

    void updateTile(int leftAberration, int topAberration) {
        for (Page page : pages) {
            page.scrollTo(leftAberration, topAberration);
        }
    }

    void setViewSize(float width, float height) {
        viewWidth = width;
        viewHeight = height;
        // The layers draw and pick their tiles against the view size.
        for (Page page : pages) {
            page.setSurfaceSize((int) width, (int) height);
        }
    }

    void setBounds(float originX, float originY, float spacingX, float spacingY) {
        this.originX = originX;
        this.originY = originY;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }

    void recycleTiles() {
        reset();
        for (Page page : pages) {
            page.clearTiles();
        }
    }

    void recyclePage(int which) {
        pages[which].clearTiles();
    }

    void pauseAll() {
        for (Page page : pages) {
            page.invalidate();
        }
    }

    void setScaleType(@NonNull BookView.ScaleType type) {
        scaleType = type;
        // The type is stored even without a view size, so a later call can apply it once
        // setViewSize has run.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        boolean refreshed = false;
        boolean allLoaded = true;
        for (Page page : pages) {
            Size pageSize = page.getContentSize();
            if (null == pageSize) {
                // A page that is an item but has no content size aborts the whole call and leaves
                // both flags unchanged. A page without content that is not an item is skipped.
                if (page.isItem()) {
                    return;
                }
                continue;
            }
            float scale;
            // The page is still scaled from its content size, but a missing image size keeps
            // fullyScaled from being set.
            if (page.getSize() == null) {
                allLoaded = false;
            }
            switch (type) {
                case FIT_WIDTH:
                    scale = viewWidth / pageSize.width;
                    break;
                case FIT_HEIGHT:
                    scale = viewHeight / pageSize.height;
                    break;
                default: {
                    SheetLayout layout = page.getLayout();
                    // A LEFT or RIGHT page gets half the view width. Example: view 1000x800, LEFT
                    // page 600x1000 gives min(500/600, 800/1000) = 0.8.
                    float width = (layout == SheetLayout.LEFT || layout == SheetLayout.RIGHT) ? viewWidth / 2 : viewWidth;
                    float height = viewHeight;
                    scale = Math.min(width / pageSize.width, height / pageSize.height);
                    break;
                }
            }
            page.setScale(scale);
            refreshed = true;
        }
        // Pages are moved and re-centered only if at least one page got a scale.
        if (refreshed) {
            updatePageLayout();
            computeLayout();
            scaled = true;
            if (allLoaded) {
                fullyScaled = true;
            }
        }
    }

    void resumeAll() {
        for (Page page : pages) {
            page.resume();
        }
    }

    void setVisible(boolean visible) {
        for (Page page : pages) {
            page.setTileFlag(visible);
        }
    }

    void layoutPages(float offX, float offY, float scale, boolean scrolling) {
        for (Page page : pages) {
            // Same origin as updatePageLayout but without the margin, plus the given offset. The
            // scale and scrolling flag go to each page's transform.
            page.setTransform(computeOriginX() + gapX + offX,
                    computeOriginY() + gapY + offY, scale, scrolling);
        }
    }

    void saveState() {
        for (Page page : pages) {
            // Each page syncs its rendering before the origin is recorded.
            page.syncRender();
        }
        sheetX = computeOriginX() + gapX;
        sheetY = computeOriginY() + gapY;
        prevMarginX = marginX;
        prevMarginY = marginY;
        wasFullyScaled = fullyScaled;
    }

    boolean drawPage(@NonNull GL10 gl, int which) {
        return pages[which].draw(gl);
    }

    /**
     * Draws the loading progress indicator.
     */
    boolean drawLoadIndicator(@NonNull GL10 gl, @NonNull LoadIndicator indicator) {
        Size base = getFirstPageSize();
        // Nothing is drawn until the first page has a base tile size.
        if (null == base) {
            return false;
        }
        return indicator.draw(gl, base, getSheetX(), getSheetY(), base.width, base.height);
    }

    /**
     * Draws the drop shadow of pager.
     */
    void drawShadow(@NonNull GL10 gl, @NonNull Shadow shadow) {
        Size base = getFirstPageSize();
        float cx = getLeft(), cy = getTop();
        float cw = measureTotalWidth(true), ch = measureHeight(true);
        shadow.draw(gl, base, cx, cy, cw, ch);
    }

    /**
     * Draws the gutter.
     */
    void drawGutter(@NonNull GL10 gl, @NonNull Gutter gutter) {
        float totalWidth = measureWidth(true);
        for (Page page : pages) {
            float width = page.computeWidth(true);
            // A page with zero width, or one that fills the whole measured width, has no neighbour
            // to put a gutter against.
            if (width == 0 || width >= totalWidth) {
                continue;
            }
            SheetLayout layout = page.getLayout();
            if (layout == SheetLayout.LEFT) {
                // For LEFT the gutter sits at the page's right edge (layerX + width). For RIGHT it
                // sits at the page's left edge. Only the first such page draws.
                gutter.drawGutter(gl, getFirstPageSize(), page.getLayerX() + width, page.getLayerY(), getScale(), totalWidth);
                break;
            } else if (layout == SheetLayout.RIGHT) {
                gutter.drawGutter(gl, getFirstPageSize(), page.getLayerX(), page.getLayerY(), getScale(), totalWidth);
                break;
            }
        }
    }

    /**
     * Draws the page background.
     */
    void drawBackground(@NonNull GL10 gl, @ColorInt int color) {
        Size size = getFirstPageSize();
        RectF rect = getClipRect();
        if (null == size || null == rect) {
            return;
        }
        Gl.drawTextureRect(gl, color, size, rect);
    }

    boolean hasPage(int index) {
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return true;
            }
        }
        return false;
    }

    void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    boolean isReversed() {
        return reversed;
    }

    boolean hasNonEmptyPage() {
        for (Page page : pages) {
            if (!page.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    int getPageId(int which) {
        return pages[which].getIndex();
    }

    int getVisiblePageId(int which) {
        Page page = pages[which];
        float w = page.getWidth(), h = page.getHeight();
        // A page with zero size counts as not visible. Otherwise its on-screen rect must overlap
        // the area tested by isInside.
        if (w == 0 || h == 0) {
            return -1;
        }

        float l = page.getPositionX(), t = page.getPositionY();
        float r = l + w;
        float b = t + h;

        return isInside(l, t, r, b) ? page.getIndex() : -1;
    }

    int getCenterPageId() {
        if (!isScaled()) {
            return -1;
        }
        for (Page page : pages) {
            Size base = page.getBaseTileSize();
            float width = page.getWidth();
            if (base == null || width == 0) {
                continue;
            }
            float left = page.getPositionX();
            // The midpoint is half the first page's base tile width, and the first page whose
            // horizontal span covers it wins. Example: base width 1000 and a page at left 300 with
            // width 400 spans 300..700, which covers 500.
            float center = base.width / 2.0f;
            float right = left + width;
            if (left <= center && right >= center) {
                return page.getIndex();
            }
        }
        return -1;
    }

    int getPageIdAt(float x, float y) {
        if (!isScaled()) {
            return -1;
        }
        for (Page page : pages) {
            float w = page.getWidth(), h = page.getHeight();
            // The test is half-open, so a point exactly on a page's right or bottom edge belongs
            // to no page.
            if (w == 0 || h == 0 || x < page.getPositionX() || x >= page.getPositionX() + w || y < page.getPositionY() || y >= page.getPositionY() + h) {
                continue;
            }
            return page.getIndex();
        }
        return -1;
    }

    @Nullable
    PageItem getPageItem(int which) {
        return pages[which].getItem();
    }

    /**
     * Converts view coordinates to page coordinates.
     *
     * @param viewX The view's touch point coordinate in X.
     * @param viewY The view's touch point coordinate in Y.
     * @return The page coordinates converted from the view coordinates. May be null.
     */
    @Nullable
    PointF getPagePoint(int index, float viewX, float viewY) {
        if (!isFullyScaled()) {
            return null;
        }
        for (Page page : pages) {
            if (!page.matchesIndex(index)) {
                continue;
            }
            // Combines the user zoom with the fitted scale. Example: position 100, zoom 2 and
            // scale 0.5 give 1, so viewX 300 maps to 200.
            float scale = page.getZoom() * page.getScale();
            return new PointF(
                    (viewX - page.getPositionX()) / scale,
                    (viewY - page.getPositionY()) / scale);
        }
        return null;
    }

    float getSheetX() {
        return sheetX;
    }

    float getSheetY() {
        return sheetY;
    }

    float getLeft() {
        // Minimum layer X among the non-empty pages, or 0 when both are empty. getTop does the
        // same for Y.
        if (!pages[0].isEmpty() && !pages[1].isEmpty()) {
            return Math.min(pages[0].getLayerX(), pages[1].getLayerX());
        } else if (!pages[0].isEmpty()) {
            return pages[0].getLayerX();
        } else if (!pages[1].isEmpty()) {
            return pages[1].getLayerX();
        }
        return 0;
    }

    float getTop() {
        if (!pages[0].isEmpty() && !pages[1].isEmpty()) {
            return Math.min(pages[0].getLayerY(), pages[1].getLayerY());
        } else if (!pages[0].isEmpty()) {
            return pages[0].getLayerY();
        } else if (!pages[1].isEmpty()) {
            return pages[1].getLayerY();
        }
        return 0;
    }

    float getPageLeft(int which) {
        return pages[which].getLayerX();
    }

    float getPageTop(int which) {
        return pages[which].getLayerY();
    }

    /**
     * Computes the clip rect on Sheet coordinates.
     *
     * @return The rect of this Sheet that not exposed against the background. May be null.
     */
    @Nullable
    RectF getClipRect() {
        // hasNonEmptyPage() is true when at least one page holds content. A known view size is
        // also required.
        if (!hasNonEmptyPage() || viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }
        // The scrolling zoom of page 0 is used, so the rect follows an ongoing drag.
        float baseScale = getPageScale(true);
        // Uses the position saved by saveState().
        float l = sheetX + prevMarginX;
        float t = sheetY + prevMarginY;
        float r = l + viewWidth * baseScale;
        float b = t + viewHeight * baseScale;
        // The rect is returned only when it overlaps the first page's base tile area.
        if (isInside(l, t, r, b)) {
            return new RectF(l, t, r, b);
        }
        return null;
    }

    void setGap(float gapX, float gapY) {
        this.gapX = gapX;
        this.gapY = gapY;
        // Moves the pages right away but does not recompute their centering offsets.
        updatePageLayout();
    }

    void setMargin(float marginX, float marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
        updatePageLayout();
    }

    float getMarginX() {
        return marginX;
    }

    float getMarginY() {
        return marginY;
    }

    void setScale(float scale) {
        for (Page page : pages) {
            // Both pages get the same zoom before they are moved and re-centered.
            page.setZoom(scale);
        }
        updatePageLayout();
        computeLayout();
    }

    /**
     * The zoom rate of the first page.
     */
    float getScale() {
        return getPageScale(false);
    }

    /**
     * The zoom rate of the first page.
     */
    float getPageScale(boolean scrolling) {
        // Every sheet-wide scale reports page 0's zoom, even when page 1 is the one shown.
        return pages[0].computeZoom(scrolling);
    }

    float getPageLayerScale(int index, boolean scrolling) {
        // Before isFullyScaled() this is 0, so callers cannot get a scale based on a page that is
        // only partly sized.
        if (!isFullyScaled()) {
            return 0f;
        }
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return page.computeZoom(scrolling) * page.getScale();
            }
        }
        return 0f;
    }

    float measurePageWidth(int index, boolean scrolling) {
        // Returns 0 before scaling and when no page has the index.
        if (!isScaled()) {
            return 0f;
        }
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return page.computeWidth(scrolling);
            }
        }
        return 0f;
    }

    float measurePageHeight(int index, boolean scrolling) {
        if (!isScaled()) {
            return 0f;
        }
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return page.computeHeight(scrolling);
            }
        }
        return 0f;
    }

    /**
     * Returns the width of the visible area.
     */
    float getWidth() {
        return measureWidth(false);
    }

    /**
     * Returns the width of the visible area.
     *
     * @param scrolling true when dragging or animating.
     */
    float measureWidth(boolean scrolling) {
        if (!isScaled()) {
            return 0;
        } else if (scaleType == BookView.ScaleType.FIT_WIDTH) {
            return pages[0].computeWidth(scrolling);
        } else if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
            return measureTotalWidth(scrolling);
        }
        float maxWidth = 0f;
        for (Page page : pages) {
            float width = page.computeWidth(scrolling);
            if (width == 0) {
                continue;
            }
            // A CENTER page is the whole visible width. Otherwise the sheet is two equal halves
            // sized by the wider page, so widths 400 and 450 give 900.
            if (page.getLayout() == SheetLayout.CENTER) {
                return width;
            } else if (maxWidth < width) {
                maxWidth = width;
            }
        }
        return maxWidth * 2;
    }

    /**
     * Returns the height of the visible area.
     */
    float getHeight() {
        return measureHeight(false);
    }

    /**
     * Returns the height of the visible area.
     *
     * @param scrolling true when dragging or animating.
     */
    float measureHeight(boolean scrolling) {
        if (!isScaled()) {
            return 0;
        }
        // Result is the tallest non-zero page height.
        float height = 0f;
        for (Page page : pages) {
            float pageHeight = page.computeHeight(scrolling);
            if (pageHeight == 0) {
                continue;
            }
            if (height < pageHeight) {
                height = pageHeight;
            }
        }
        return height;
    }

    /**
     * Returns the total width of the visible area.
     *
     * @param scrolling true when dragging or animating.
     */
    float measureTotalWidth(boolean scrolling) {
        if (!isScaled()) {
            return 0;
        }
        float totalWidth = 0f;
        for (Page page : pages) {
            totalWidth += page.computeWidth(scrolling);
        }
        return totalWidth;
    }

    /**
     * Returns the page rect on the screen coordinates.
     *
     * @return The rect including the bounds of the one page. May be null.
     */
    @Nullable
    RectF getPageRect(int index) {
        if (!isScaled()) {
            return null;
        }
        for (Page page : pages) {
            if (!page.matchesIndex(index)) {
                continue;
            }
            float w = page.getWidth(), h = page.getHeight();
            if (w == 0 || h == 0) {
                // A matching page with no size ends the search, and null is returned.
                break;
            }
            float l = page.getPositionX(), t = page.getPositionY();
            float r = l + w;
            float b = t + h;
            if (isInside(l, t, r, b)) {
                return new RectF(l, t, r, b);
            }
        }
        return null;
    }

    boolean isScaled() {
        return scaled;
    }

    boolean isFullyScaled() {
        return fullyScaled;
    }

    boolean wasFullyScaled() {
        return wasFullyScaled;
    }

    boolean isAllLoaded() {
        // Both slots are checked, including empty ones.
        for (Page page : pages) {
            if (!page.isReady()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    Size getImageSize(int index) {
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return page.getSize();
            }
        }
        return null;
    }

    @Nullable
    Size getPageSize(int index) {
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return page.getContentSize();
            }
        }
        return null;
    }

    void setPageImage(int index, @Nullable Image image) {
        // There is no break, so every page with that index receives the image.
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                page.setImage(image);
            }
        }
    }

    @Nullable
    Image getPageImage(int index) {
        for (Page page : pages) {
            // The image is returned only for a page in an error state.
            if (page.matchesIndex(index) && page.isError()) {
                return page.getImage();
            }
        }
        return null;
    }

    @Nullable
    private Size getFirstPageSize() {
        return pages[0].getBaseTileSize();
    }

    private boolean isInside(float left, float top, float right, float bottom) {
        Size base = getFirstPageSize();
        // Tests overlap with the rect from (0,0) to the first page's base tile size. It is false
        // when that size is unknown, and rects that only touch an edge do not count.
        return null != base && left < base.width && right > 0 && top < base.height && bottom > 0;
    }

    private void updatePageLayout() {
        for (Page page : pages) {
            // Shifts each page by origin + gap + margin.
            page.moveBy(computeOriginX() + gapX + marginX, computeOriginY() + gapY + marginY);
        }
    }

    private float computeOriginX() {
        // Example: spacingX 10, scale 2 and originX 5 give 25.
        return spacingX * getScale() + originX;
    }

    private float computeOriginY() {
        return spacingY * getScale() + originY;
    }

    private void reset() {
        // Margins are zeroed here, so setMargin must be called again after any content change.
        marginX = 0;
        marginY = 0;
        scaled = false;
        fullyScaled = false;
    }

    private void computeLayout() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float maxHeight = 0f;
        float leftSpaceWidth = 0f;
        float rightSpaceWidth = 0f;
        // The first pass collects the LEFT and RIGHT widths and the tallest height. An item page
        // without a size aborts before any offset is set.
        for (Page page : pages) {
            float width = page.getWidth();
            float height = page.getHeight();
            if (width == 0 || height == 0) {
                if (page.isItem()) {
                    return;
                }
                continue;
            }
            if (page.getLayout() == SheetLayout.LEFT) {
                leftSpaceWidth = width;
            } else if (page.getLayout() == SheetLayout.RIGHT) {
                rightSpaceWidth = width;
            }
            if (maxHeight < height) {
                maxHeight = height;
            }
        }

        for (Page page : pages) {
            float width = page.getWidth();
            float height = page.getHeight();
            if (width == 0 || height == 0) {
                continue;
            }

            float specWidth = viewWidth * page.getZoom();
            float specHeight = viewHeight * page.getZoom();
            float height1 = Math.max(specHeight, maxHeight);
            float tx = 0f;
            // Centers vertically within the larger of the zoomed view height and the tallest page.
            // Example: spec 800 and page height 600 give ty 100.
            float ty = (height1 - height) / 2;
            if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
                SheetLayout layout = page.getLayout();
                // In FIT_HEIGHT a RIGHT page starts after the left page's width, and the pair is
                // centered when it is narrower than the view.
                if (layout == SheetLayout.RIGHT) {
                    tx = leftSpaceWidth;
                }
                if (layout == SheetLayout.CENTER) {
                    tx = (specWidth - width) / 2;
                } else {
                    float spaceWidth = leftSpaceWidth + rightSpaceWidth;
                    if (specWidth > spaceWidth) {
                        tx += (specWidth - spaceWidth) / 2;
                    }
                }
            } else if (scaleType == BookView.ScaleType.FIT_CENTER) {
                SheetLayout layout = page.getLayout();
                if (layout == SheetLayout.LEFT) {
                    // In FIT_CENTER a LEFT page's right edge lands on the view center unless a
                    // page is wider than half. Example: spec 1000, left 400, right 450 gives a
                    // LEFT tx of 500 - 400 = 100. For RIGHT, tx = max(400, 450) = 450, which is
                    // then raised to 500.
                    tx = Math.max(specWidth / 2, Math.max(width, rightSpaceWidth)) - width;
                } else if (layout == SheetLayout.RIGHT) {
                    tx = Math.max(leftSpaceWidth, width);
                    if (tx < specWidth / 2) {
                        tx = specWidth / 2;
                    }
                } else {
                    tx = (specWidth - width) / 2;
                }
            }

            // Pages larger than the view would get negative offsets, so offsets are clamped to
            // start at 0.
            if (tx < 0f) {
                tx = 0f;
            }
            if (ty < 0f) {
                ty = 0f;
            }
            page.setOffset(tx, ty);
        }
    }

    int getPageCount() {
        return 2;
    }
}
