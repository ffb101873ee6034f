/*
 * Lays out, scrolls and draws the pages of a Book through a ring of three Sheet objects: sheets[1]
 * holds the current sheet, and sheets[0] and sheets[2] hold its neighbours. applyScroll rotates
 * that ring when the current sheet changes. Scrolling enters through methods such as scrollBy,
 * setPosition, moveToPage and onSheetsReady. A position is clamped and mapped to a sheet index,
 * where one sheet groups the items sharing an index when spreads are active. layoutSheets then
 * gives each of the three sheets its items, size and offsets. In double-page mode (BookView's
 * scroll transition), sheet sizes come from SheetSizeStore, and arrangement waits until its
 * prepared listener calls onSheetsReady. The static lock is shared between draw, which snapshots
 * each sheet, and the layout and scroll steps that change sheets; stage and page changes are
 * reported back to BookView.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.SizeF;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

class BookPager
{
    /**
     * Static, so one monitor is shared by every BookPager. draw takes it only to snapshot sheet
     * state, while zoom, scroll, arrangement and sheet updates take it around their changes. Some
     * paths nest it, such as moveToPage holding it while arrangeSheetsAt takes it again, which
     * Java's reentrant monitors allow.
     */
    static final  Object        lock              = new Object();
    private final BookView      bookView;
    private final Book          book;
    private final SheetSizeStore sizeStore;
    /**
     * Null when BookView gives no blank pages, otherwise a private copy with no null element. Its
     * length is what getPageCount subtracts from the item count.
     */
    private final BlankPageData[] blankPages;
    private final TileLoader    tileLoader;
    /**
     * Always three sheets: index 1 is the center (current) sheet, and indexes 0 and 2 are its
     * neighbours. applyScroll rotates the array, so which object sits at each index changes over
     * time.
     */
    private final Sheet[]       sheets;
    private       boolean       rightToLeft;

    /**
     * Scroll position over the whole content, compared with getSheetOffsetX/Y to find how far the
     * current sheet is from alignment. Y never exceeds 0 and grows more negative further down the
     * content.
     */
    private float positionX;
    private float positionY;
    /**
     * Index into sheetItems, which includes inserted blank items, so it can differ from the book's
     * own page numbering.
     */
    private int   currentPageIndex;
    /**
     * -1 until updateCurrentPage first reports a page after layout; afterwards it is the last page
     * index reported.
     */
    private int   lastPageIndex = -1;
    /**
     * Sheet index of the previously reported page. needsRelayout compares the current sheet index
     * against it to tell which way the reader moved.
     */
    private int   convertedIndex;
    /**
     * Index field of the first sheet item. getRelativeIndex subtracts it so the first sheet is
     * sheet 0 even when item indexes start elsewhere.
     */
    private int   firstPageIndex;
    private Size  viewSize;
    private final List<BookView.Highlight> highlights;
    private List<SheetItem>          sheetItems;
    private BookView.ViewerStage     stage;
    /**
     * Null before the first notifyBoundary call, so that first call always reaches BookView; after
     * that only changes are passed on.
     */
    private Boolean                  lastBoundaryState;
    /**
     * Lets start and stop act only on a real transition, so the tile loader is not started or
     * stopped twice.
     */
    private boolean                  running;

    /**
     * Order matters here. sizeStore must exist before updateSheetItems, which hands it the items,
     * and blankPages must be set before that call, because createSheetItems reads the field.
     * Throws IllegalArgumentException for a null blank page or a loader without a default tile
     * size.
     */
    BookPager(@NonNull BookView bookView, @NonNull Book book)
    {
        this.bookView = bookView;
        this.book = book;
        this.sizeStore = new SheetSizeStore(book.getBitmapLoader(), bookView.getLoadExecutor());
        // Fires once every sheet size is known; onSheetsReady then arranges the pages with the
        // measured sizes and relays each sheet.
        this.sizeStore.setOnPreparedListener(new SheetSizeStore.OnPreparedListener()
        {
            @Override
            public void onPrepared()
            {
                CgvLog.logEmpty();
                onSheetsReady(true);
            }
        });
        this.sizeStore.setOnProgressListener(new SheetSizeStore.OnProgressListener()
        {
            @Override
            public void onProgress(int progress, int count)
            {
                CgvLog.info("progress=%d, max=%d", progress, count);
            }
        });
        this.highlights = new CopyOnWriteArrayList<>();
        // stage starts null, so this first call always notifies BookView of LAYOUT.
        setStage(BookView.ViewerStage.LAYOUT);

        BlankPageData[] blankPages = this.bookView.getBlankPageData();
        // An empty array is treated like null, so later code only has to test for null.
        if (blankPages == null || blankPages.length == 0) {
            this.blankPages = null;
        } else {
            this.blankPages = Arrays.copyOf(blankPages, blankPages.length);
            // NOTE: null を含む配列は受け付けない
            for (BlankPageData blankPage : this.blankPages) {
                if (blankPage == null) {
                    throw new IllegalArgumentException();
                }
            }
        }
        this.updateSheetItems();

        this.convertedIndex = 0;
        GlHandler glHandler = this.bookView.getGlHandler();

        // Shared by all three sheets. Tile names carry the resource type and the page index,
        // recovered with RamenKey, so events are routed by page rather than by sheet.
        TiledLayer.TilingListener listener = new TiledLayer.TilingListener()
        {
            @Override
            public void onSizeLoaded(@NonNull String name, @NonNull Size imageSize)
            {
                // A loaded image size changes layout only in double-page mode, so only then is the
                // page's sheet relaid, keeping its zoom.
                if (isDoublePage()) {
                    refreshPage(RamenKey.extractId(name), true);
                }
            }

            @Override
            public void onTileLoaded(@NonNull String name, @NonNull Rect tile, boolean scaled)
            {
                // In single-page mode the sheet is relaid after a scaled tile arrives. Zoom is
                // kept only when BookView keeps scale across pages; otherwise the sheet returns to
                // scale 1.
                if (scaled && !isDoublePage()) {
                    refreshPage(RamenKey.extractId(name), BookPager.this.bookView.isKeepScale());
                }
                BookPager.this.bookView.requestRenderIfIdle();

                // A scaled tile that completes the center sheet reports the boundary as reached;
                // notifyBoundary drops repeats.
                if (scaled && isCenterSheetComplete()) {
                    notifyBoundary(true);
                }
            }

            @Override
            public void onTileError(@NonNull String name, @NonNull Throwable throwable)
            {
                // The error is reported against the page index taken from the tile name, then a
                // frame is requested.
                String type = RamenKey.extractName(name);
                int index = RamenKey.extractId(name);
                LoadError error = LoadError.fromThrowable(type, throwable);
                BookPager.this.bookView.notifyError(error, index);
                BookPager.this.bookView.requestRenderIfIdle();
            }
        };

        // One loader, with four threads for sizes and two for tiles, serves all three sheets.
        final int sizeThreadCount = 4;
        final int tileThreadCount = 2;
        this.tileLoader = new TileLoader(book.getBitmapLoader().getTileLoadListener(), sizeThreadCount, tileThreadCount);

        TileSize tileSize = book.getBitmapLoader().getTileSize();
        TileSize baseTileSize = book.getBitmapLoader().getDefaultTileSize();
        if (baseTileSize == null) {
            throw new IllegalArgumentException("BaseTileSize of this BitmapLoader is null");
        }
        // The three sheets share the GL handler, loader, listener and tile sizes; only their
        // position in the array tells them apart.
        this.sheets = new Sheet[3];
        for (int i = 0; i < this.sheets.length; i++) {
            this.sheets[i] = new Sheet(glHandler, this.tileLoader, listener, tileSize, baseTileSize);
        }
    }

    /**
     * Only stores the clamped index; nothing is rearranged until arrangeCurrentPage runs, for
     * example from onSheetsReady.
     */
    void setCurrentPageIndex(int pageIndex)
    {
        this.currentPageIndex = clampPageIndex(pageIndex);
    }

    /**
     * A repeated call with the same size does nothing. A new size drops the stage back to LAYOUT,
     * so isLaidOut is false until the pages are arranged again, and passes the size to every sheet
     * and to the size store.
     */
    void setViewSize(int width, int height)
    {
        if (this.viewSize == null || this.viewSize.width != width || this.viewSize.height != height) {
            this.viewSize = new Size(width, height);
            setStage(BookView.ViewerStage.LAYOUT);

            for (Sheet sheet : this.sheets) {
                sheet.setViewSize(width, height);
            }

            this.sizeStore.setViewSize(width, height);
        }
    }

    /**
     * Sheet state is copied under the lock and drawn outside it, so layout on other threads waits
     * only for the snapshot, not for the GL calls.
     */
    boolean draw(@NonNull GL10 gl)
    {
        boolean skip = false;
        synchronized (lock) {
            for (Sheet sheet : this.sheets) {
                sheet.saveState();
            }
        }

        final LoadIndicator loadIndicator = bookView.getLoadIndicator();
        final Shadow shadow = bookView.getShadow();
        final Gutter gutter = bookView.getGutter();

        final int color = bookView.getPageLayoutAreaBackgroundColor();

        // Sheets are drawn in the array's current order. A sheet with no page is skipped entirely,
        // including its load indicator.
        for (Sheet sheet : this.sheets) {
            if (!sheet.hasNonEmptyPage()) {
                continue;
            }

            // Full content is drawn only when the saved state was fully scaled and every tile is
            // loaded; otherwise only the load indicator shows. Each page gets its highlights drawn
            // over it, and the gutter goes over all pages.
            if (sheet.wasFullyScaled() && sheet.isAllLoaded()) {
                // A background colour of 0 means no background fill.
                if (color != 0) {
                    sheet.drawBackground(gl, color);
                }
                Gl.resetColor(gl);

                if (shadow != null) {
                    sheet.drawShadow(gl, shadow);
                }

                for (int pageIndex = 0; pageIndex < sheet.getPageCount(); pageIndex++) {
                    Gl.resetColor(gl);
                    sheet.drawPage(gl, pageIndex);
                    drawHighlights(gl, sheet, pageIndex);
                }

                if (gutter != null) {
                    sheet.drawGutter(gl, gutter);
                }
            } else {
                // skip accumulates with |=, so one sheet that drew its indicator is enough to make
                // the result false.
                skip |= (loadIndicator != null) && sheet.drawLoadIndicator(gl, loadIndicator);
            }
        }

        // The indicator advances once per frame, however many sheets showed it.
        if (loadIndicator != null) {
            loadIndicator.advance();
        }

        // NOTE: ロードインジケータを描画したシートがあるとき false を返す
        return !skip;
    }

    /**
     * Calling start twice starts the loader once. stop is the mirror case and also calls pauseAll
     * on every sheet.
     */
    void start()
    {
        if (!this.running) {
            this.tileLoader.start();
        }
        this.running = true;
    }

    void stop()
    {
        if (this.running) {
            this.tileLoader.stop();

            for (Sheet sheet : this.sheets) {
                sheet.pauseAll();
            }
        }
        this.running = false;
    }

    void cancelSizeLoad()
    {
        this.sizeStore.reset();
    }

    @NonNull
    Book getBook()
    {
        return this.book;
    }

    /**
     * True once a view size is known and the stage has moved past LAYOUT to ARRANGING or READY;
     * many layout methods return early until then.
     */
    boolean isLaidOut()
    {
        return this.viewSize != null && this.stage != BookView.ViewerStage.LAYOUT;
    }

    /**
     * Needs at least one sheet item, since firstPageIndex comes from the first one. The items and
     * the current double-page flag go to the size store.
     */
    void updateSheetItems()
    {
        this.sheetItems = createSheetItems();
        this.rightToLeft = book.isRightToLeft();
        this.firstPageIndex = this.sheetItems.get(0).index;
        this.sizeStore.setSheetItems(this.sheetItems, this.isDoublePage());
    }

    @NonNull
    private List<SheetItem> createSheetItems()
    {
        // Blank items are merged in here. All begin blanks come first, then each original item
        // with the blanks whose kind equals that item's position in the original list, then
        // all end blanks. Every item is re-indexed to a running page index. Two neighbouring
        // original items with the same index stay on one index only if no blank was inserted after
        // the first of them. For example, original indexes 0,1,1,2 with one blank after position 0
        // become 0, blank 1, 2, 2, 3.
        List<SheetItem> original = book.getSheetItems();
        // With no blanks the book's list is used as it is, and item indexes keep their original
        // values.
        if (this.blankPages == null) {
            return original;
        }

        List<SheetItem> sheetItems = new ArrayList<>(original.size() + this.blankPages.length);
        int pageIndex = 0;
        for (BlankPageData blankPage : this.blankPages) {
            if (blankPage.isBeginBlank()) {
                BlankSheetItem sheetItem = new BlankSheetItem(blankPage.name, pageIndex++);
                sheetItems.add(sheetItem);
            }
        }

        int size = original.size();
        for (int i = 0; i < size; i++) {
            SheetItem sheetItem = original.get(i);
            // Each original item is re-indexed to the running page index, not its own index.
            sheetItems.add(sheetItem.withIndex(pageIndex));
            // Blanks whose kind equals position i follow the item, numbered pageIndex + 1,
            // pageIndex + 2 and so on, and shift is how many were added. At pageIndex 3 with two
            // such blanks, they get 4 and 5 and shift is 2.
            int shift = this.addBlankSheetItems(sheetItems, i, pageIndex);
            // The next item is pulled onto the same index only when no blank was inserted. i is
            // advanced so that item is not visited again, and blanks for its position follow it.
            if (shift == 0 && i + 1 < size) {
                SheetItem nextItem = original.get(i + 1);
                if (sheetItem.index == nextItem.index) {
                    i++;
                    sheetItems.add(nextItem.withIndex(pageIndex));
                    shift = this.addBlankSheetItems(sheetItems, i, pageIndex);
                }
            }
            // Moves past the item or pair and any blanks: with shift 2 from pageIndex 3, the next
            // item gets 6.
            pageIndex += shift + 1;
        }

        for (BlankPageData blankPage : this.blankPages) {
            if (blankPage.isEndBlank()) {
                BlankSheetItem sheetItem = new BlankSheetItem(blankPage.name, pageIndex++);
                sheetItems.add(sheetItem);
            }
        }
        return sheetItems;
    }

    /**
     * Adds a blank for every entry whose kind equals sheetIndex, in array order, each one index
     * further than the last. Returns the count added, 0 if none.
     */
    private int addBlankSheetItems(@NonNull List<SheetItem> sheetItems, int sheetIndex, int pageIndex)
    {
        int shift = 0;
        for (BlankPageData blankPage : this.blankPages) {
            if (sheetIndex == blankPage.kind) {
                sheetItems.add(new BlankSheetItem(blankPage.name, pageIndex + ++shift));
            }
        }
        return shift;
    }

    /**
     * While double-page sizes are still loading, only arrangement is retried, which requests the
     * missing sizes. Otherwise tiles are released on every sheet, and in double-page mode each
     * sheet is relaid at its current zoom.
     */
    void refreshSheets()
    {
        if (isSizeLoading()) {
            arrangeCurrentPage();
            return;
        }
        for (Sheet sheet : this.sheets) {
            sheet.releaseTiles();
            if (isDoublePage()) {
                updateSheet(sheet, true);
            }
        }
    }

    /**
     * Scroll and zoom gestures are stopped first because arrangement replaces the position and, in
     * double-page mode, resets zoom to 1. arrangeSheetsAt sets ARRANGING only when it succeeds,
     * and only then is READY reached here. If sizes are still missing or no view size is known,
     * the stage is not promoted.
     */
    void onSheetsReady(boolean refresh)
    {
        this.bookView.abortScroll();
        this.bookView.cancelZoom();
        arrangeCurrentPage();
        // layoutSheets(true) places the three sheets around the current sheet. With refresh set,
        // each sheet is then relaid with zoom false, which resets its scale to 1.
        layoutSheets(true);

        for (Sheet sheet : this.sheets) {
            if (refresh) {
                updateSheet(sheet, false);
            }
            sheet.resumeAll();
        }
        this.bookView.requestRender();

        // updateCurrentPage returns true only when the page differs from the last one reported, so
        // repeated readiness does not repeat the notification.
        if (updateCurrentPage(this.currentPageIndex)) {
            this.bookView.notifyPageChanged();
        }

        if (this.stage == BookView.ViewerStage.ARRANGING) {
            setStage(BookView.ViewerStage.READY);
        }
    }

    private void arrangeCurrentPage()
    {
        arrangeSheetsAt(this.currentPageIndex);
    }

    /**
     * Nothing happens without a view size. In double-page mode with sizes still missing, the stage
     * drops to LAYOUT and the missing sizes are requested; the size store's prepared listener
     * later calls onSheetsReady.
     */
    private void arrangeSheetsAt(int pageIndex)
    {
        if (this.viewSize == null) {
            return;
        }

        if (isSizeLoading()) {
            setStage(BookView.ViewerStage.LAYOUT);
            this.sizeStore.requestMissingSizes();
            return;
        }

        synchronized (BookPager.lock) {
            // Zoom is reset before scrolling because double-page widths and offsets are multiplied
            // by the center sheet's zoom.
            if (isDoublePage()) {
                this.setZoom(1.0f);
            }
            // Out-of-range indexes are clamped, so -5 lands on the first item and a too-large
            // index on the last.
            this.scrollToPage(this.clampPageIndex(pageIndex));
        }

        setStage(BookView.ViewerStage.ARRANGING);
    }

    /**
     * Size loading matters only in double-page mode; single-page layout uses the view size for
     * every sheet.
     */
    private boolean isSizeLoading()
    {
        return isDoublePage() && !this.sizeStore.isPrepared();
    }

    /**
     * Updates only the first sheet, in array order, that holds the page.
     */
    void refreshPage(int pageIndex, boolean zoom)
    {
        // NOTE: ページに対応する1枚のシートを更新する
        for (Sheet sheet : this.sheets) {
            if (sheet.hasPage(pageIndex)) {
                updateSheet(sheet, zoom);
                sheet.resumeAll();
                break;
            }
        }
    }

    /**
     * The side sheets are updated first. With zoom true, layoutSheet copies the center sheet's
     * cross-axis margin onto them, so they take that margin as it stood before the center itself
     * is relaid.
     */
    void refreshAll(boolean zoom)
    {
        // NOTE: 全ての Sheet を更新する（中心の Sheet は最後に更新する）
        for (Sheet sheet : this.sheets) {
            if (!this.isCenterSheet(sheet)) {
                updateSheet(sheet, zoom);
                sheet.resumeAll();
            }
        }

        Sheet sheet = getCenterSheet();
        updateSheet(sheet, zoom);
        sheet.resumeAll();
    }

    /**
     * Does nothing before layout, and zoom false sets the scale back to 1. A page-specific scale
     * type from getScaleTypeFor wins over BookView's default. A sheet that is not yet scaled gets
     * no margins and sends no notification; a scaled one is positioned and triggers notifySheet.
     */
    private void updateSheet(@NonNull Sheet sheet, boolean zoom)
    {
        if (!isLaidOut()) {
            return;
        }

        BookView.ScaleType scaleType;
        synchronized (BookPager.lock) {
            if (!zoom) {
                sheet.setScale(1.0f);
            }

            scaleType = getScaleTypeFor(sheet);
            sheet.setScaleType((scaleType != null)? scaleType : this.bookView.getScaleType());

            if (!sheet.isScaled()) {
                return;
            }

            layoutSheet(sheet, zoom);
        }
        notifySheet(sheet);

        // Only a page-specific scale type is reported, together with the location of the sheet's
        // first page.
        if (scaleType != null) {
            PageItem pageItem = sheet.getPageItem(0);
            if (pageItem != null) {
                this.bookView.notifyAccessScroll(pageItem.getLocation(), scaleType);
            }
        }
    }

    /**
     * Positions one sheet's content by setting its gap and margins. A margin runs from the sheet's
     * minimum (view size minus sheet size, putting the far edge in view) up to 0 (near edge in
     * view). A 2000 px tall sheet in a 1000 px view has minimum -1000. Double-page sheets get only
     * the gap.
     */
    private void layoutSheet(@NonNull Sheet sheet, boolean zoom)
    {
        float windowX = this.getRelativeX();
        float windowY = this.getRelativeY();
        sheet.setGap(windowX, windowY);

        if (this.isDoublePage()) {
            return;
        }

        boolean verticalScroll = this.bookView.isVerticalScroll();
        float marginX = 0;
        float marginY = 0;

        // sheets[0] shows its bottom edge in vertical scroll, and in left-to-right vertical scroll
        // also its right edge. With zoom, its cross-axis margin is copied from the center sheet.
        if (this.isLeftSheet(sheet)) {
            marginY = (verticalScroll)?  this.getSheetMinY(sheet) : 0;
            marginX = (!verticalScroll || this.rightToLeft)?  marginX : this.getSheetMinX(sheet);
            marginX = (!verticalScroll || !zoom)?  marginX : this.getCenterSheet().getMarginX();
            marginY = (verticalScroll || !zoom)?  marginY : this.getCenterSheet().getMarginY();
        } else if (this.isOuterSheet(sheet)) {
            // sheets[2] shows its right edge in horizontal scroll and in right-to-left vertical
            // scroll. The zoom rule for the cross axis is the same as for sheets[0].
            marginX = (!verticalScroll || this.rightToLeft)?  this.getSheetMinX(sheet) : 0;
            marginX = (!verticalScroll || !zoom)?  marginX : this.getCenterSheet().getMarginX();
            marginY = (verticalScroll || !zoom)?  marginY : this.getCenterSheet().getMarginY();
        } else {
            // The center sheet shows its far edge when the position is past its start, meaning a
            // negative relative offset. At exactly 0, the reversed flag set by layoutSheets and
            // the reading direction decide. For Y, a reversed sheet in vertical scroll takes its
            // minimum. For X, a reversed right-to-left or unreversed left-to-right sheet takes its
            // minimum.
            boolean reversed = sheet.isReversed();
            marginY = (windowY < 0) || (windowY == 0 && reversed && verticalScroll)? this.getSheetMinY(sheet) : 0;
            marginX = (windowX < 0) || (windowX == 0 && ((reversed && this.rightToLeft) || (!reversed && !this.rightToLeft)))? this.getSheetMinX(sheet) : 0;
        }

        // Both margins are clamped into the [minimum, 0] range by clampSheetX and clampSheetY.
        sheet.setMargin(this.clampSheetX(sheet, marginX), this.clampSheetY(sheet, marginY));
    }

    void resetPositions()
    {
        setSheetsLocked(false);
    }

    /**
     * The flag is passed straight to each sheet's setVisible; resetPositions is the false case.
     */
    void setSheetsLocked(boolean locked)
    {
        for (Sheet sheet : this.sheets) {
            sheet.setVisible(locked);
        }
    }

    void setCenterSheetLocked(boolean locked)
    {
        this.getCenterSheet().setVisible(locked);
    }

    /**
     * Offsets and zoom go straight to the center sheet's page layout, without clamping.
     */
    void setCenterSheetOffset(float offsetX, float offsetY, float zoom, boolean centering)
    {
        this.getCenterSheet().layoutPages(offsetX, offsetY, zoom, centering);
    }

    /**
     * Only the first sheet holding the page receives the image, and it is relaid at once. Zoom is
     * kept in double-page mode or when BookView keeps scale.
     */
    void setPageImage(int pageIndex, @Nullable Image image)
    {
        for (Sheet sheet : this.sheets) {
            if (sheet.hasPage(pageIndex)) {
                sheet.setPageImage(pageIndex, image);
                updateSheet(sheet, this.isDoublePage() || this.bookView.isKeepScale());
                break;
            }
        }
    }

    /**
     * With spreads active, several items can share one sheet, and the sheet index is the item's
     * index minus firstPageIndex. For items indexed 0,1,1,2, page 2 maps to sheet 1. An index
     * outside the item list throws IllegalStateException. Without spreads, each item is its own
     * sheet and the index passes through.
     */
    int toSheetIndex(int pageIndex)
    {
        if (this.bookView.isSpreadActive()) {
            SheetItem sheetItem = this.getSheetItem(pageIndex);
            if (sheetItem == null) {
                throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
            }
            return this.getRelativeIndex(sheetItem);
        }
        return pageIndex;
    }

    int getSheetIndex()
    {
        if (this.bookView.isSpreadActive()) {
            return this.toSheetIndex(this.currentPageIndex);
        }
        return this.currentPageIndex;
    }

    int getCurrentPageIndex()
    {
        return this.currentPageIndex;
    }

    /**
     * Double-page mode collects the visible page ids of both slots on all three sheets;
     * single-page mode takes the center sheet's two page ids. Negative ids mark empty slots and
     * are skipped. The current page index is the fallback, so the list is never empty.
     */
    @NonNull
    List<Integer> getVisiblePageIndices()
    {
        List<Integer> list = new ArrayList<>(2);
        if (this.isDoublePage()) {
            for (Sheet sheet : this.sheets) {
                int pageId = sheet.getVisiblePageId(0);
                if (pageId >= 0) {
                    list.add(pageId);
                }
                pageId = sheet.getVisiblePageId(1);
                if (pageId >= 0) {
                    list.add(pageId);
                }
            }
        } else {
            Sheet sheet = this.getCenterSheet();
            int pageId = sheet.getPageId(0);
            if (pageId >= 0) {
                list.add(pageId);
            }
            pageId = sheet.getPageId(1);
            if (pageId >= 0) {
                list.add(pageId);
            }
        }
        if (list.isEmpty()) {
            list.add(this.getCurrentPageIndex());
        }
        return list;
    }

    /**
     * Rearranges the sheets around the page. In single-page mode every sheet is then relaid with
     * zoom false, resetting each scale to 1, and a frame is requested.
     */
    void moveToPage(int pageIndex)
    {
        synchronized (BookPager.lock) {
            arrangeSheetsAt(pageIndex);
            if (!this.isDoublePage()) {
                refreshAll(false);
            }
        }
        this.bookView.requestRender();
    }

    /**
     * Distances are subtracted, so a drag of 100 from position 500 asks for 400, which
     * scrollToPosition then clamps.
     */
    void scrollBy(float distanceX, float distanceY)
    {
        float x = getPositionX() - distanceX;
        float y = getPositionY() - distanceY;
        this.scrollToPosition(x, y);
    }

    /**
     * Hit testing covers only the center sheet. Returns null when no page is under the point, the
     * item is missing, it has no clickable map, or the point cannot be mapped into the page.
     * Otherwise the map is queried with page-space coordinates.
     */
    @Nullable
    ClickableMap.HitTestResult hitTest(float viewX, float viewY)
    {
        Sheet sheet = this.getCenterSheet();
        int pageId = sheet.getPageIdAt(viewX, viewY);
        if (pageId == -1) {
            return null;
        }

        // ページ画像があれば、そちらを優先する
        if (sheet.getPageImage(pageId) != null) {
            return null;
        }

        SheetItem sheetItem = this.getSheetItem(pageId);
        if (sheetItem == null) {
            return null;
        }

        ClickableMap map = sheetItem.item.getClickableMap();
        if (map == null) {
            return null;
        }

        PointF pagePoint = sheet.getPagePoint(pageId, viewX, viewY);
        if (pagePoint == null) {
            return null;
        }
        return map.hitTest(pagePoint);
    }

    /**
     * Returns null for an id outside the item list, such as the -1 returned for empty space, or
     * when the view size, image size or page rect is not yet known.
     */
    @Nullable
    private BookView.PageStatus createPageStatus(@NonNull Sheet sheet, int pageId)
    {
        SheetItem sheetItem = this.getSheetItem(pageId);
        if (sheetItem == null) {
            return null;
        }

        Size viewSize = this.viewSize;
        Size imageSize = sheet.getImageSize(pageId);
        RectF pageRect = sheet.getPageRect(pageId);

        if (viewSize == null || imageSize == null || pageRect == null) {
            return null;
        }

        Image image = sheet.getPageImage(pageId);
        // The page's current image, possibly null, is looked up among BookView's error images, and
        // that index goes into the status.
        int errorImageIndex = this.bookView.indexOfErrorImage(image);
        return new BookView.PageStatus(sheetItem.item.getPageId(), pageId, errorImageIndex, viewSize, imageSize, pageRect, sheetItem.isSpread());
    }

    /**
     * Sheets are tried in the array's current order, and the first that yields a status wins.
     */
    @Nullable
    BookView.PageStatus getPageStatusAt(float x, float y)
    {
        for (Sheet sheet : this.sheets) {
            int pageId = sheet.getPageIdAt(x, y);
            BookView.PageStatus status = this.createPageStatus(sheet, pageId);
            if (status != null) {
                return status;
            }
        }
        return null;
    }

    /**
     * Builds statuses for both slots of every sheet, in array order, leaving out slots that yield
     * none.
     */
    @NonNull
    List<BookView.PageStatus> getPageStatuses()
    {
        List<BookView.PageStatus> pageStatuses = new ArrayList<>();
        for (Sheet sheet : this.sheets) {
            BookView.PageStatus status = this.createPageStatus(sheet, sheet.getPageId(0));
            if (status != null) {
                pageStatuses.add(status);
            }
            status = this.createPageStatus(sheet, sheet.getPageId(1));
            if (status != null) {
                pageStatuses.add(status);
            }
        }
        return pageStatuses;
    }

    /**
     * The query part is removed from the name before it is compared with each item's location. The
     * index in sheetItems of the first match is returned, or -1.
     */
    int findPageIndex(@NonNull String pageName)
    {
        String path = StringUtils.stripQuery(pageName);
        for (int i = 0, count = this.getSheetItemCount(); i < count; i++) {
            SheetItem sheetItem = this.getSheetItem(i);
            if (sheetItem == null) {
                continue;
            }
            if (path.equals(sheetItem.item.getLocation())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first item whose CFI matches the name, or -1. The name is used as
     * given, without stripping the query.
     */
    int findPageIndexContaining(@NonNull String pageName)
    {
        for (int i = 0, count = this.getSheetItemCount(); i < count; i++) {
            SheetItem sheetItem = this.getSheetItem(i);
            if (sheetItem != null && (sheetItem.item.getCfi().matches(pageName))) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    String getPageName(int pageIndex)
    {
        SheetItem sheetItem = this.getSheetItem(pageIndex);
        return (sheetItem != null)? sheetItem.item.getLocation() : null;
    }

    /**
     * True when the item at pageIndex is a spread; layoutSheetAt gives a spread its own sheet and
     * empties the second slot. An out-of-range index gives false.
     */
    boolean isSingleSheetAt(int pageIndex)
    {
        SheetItem sheetItem = this.getSheetItem(pageIndex);
        return sheetItem != null && sheetItem.isSpread();
    }

    boolean isCenterSheetReady()
    {
        return this.getCenterSheet().isScaled();
    }

    boolean isRightToLeft()
    {
        return this.rightToLeft;
    }

    float getPositionX()
    {
        return this.positionX;
    }

    float getPositionY()
    {
        return this.positionY;
    }

    void setPosition(float x, float y)
    {
        this.applyPosition(x, y, true);
    }

    /**
     * x and y are margins of the center sheet, not the pager's positionX/Y, and clamp limits them
     * to the sheet's [minimum, 0] range. The center page id read back afterwards becomes the
     * current page, with a notification when it differs from the last reported one; -1 leaves the
     * page unchanged.
     */
    void applyPosition(float x, float y, boolean clamp)
    {
        if (clamp) {
            x = this.clampCenterX(x);
            y = this.clampCenterY(y);
        }

        int pageIndex = -1;
        Sheet sheet = this.getCenterSheet();
        synchronized (BookPager.lock) {
            sheet.setMargin(x, y);
            pageIndex = sheet.getCenterPageId();
        }

        if (pageIndex != -1 && this.updateCurrentPage(pageIndex)) {
            this.bookView.notifyPageChanged();
        }
    }

    float getCenterSheetX()
    {
        return this.getCenterSheet().getMarginX();
    }

    float getCenterSheetY()
    {
        return this.getCenterSheet().getMarginY();
    }

    /**
     * Double-page mode or keep-scale scales all three sheets together; otherwise only the center
     * sheet changes and the neighbours keep their scale.
     */
    void setZoom(float zoom)
    {
        synchronized (BookPager.lock) {
            if (this.isDoublePage() || this.bookView.isKeepScale()) {
                for (Sheet sheet : this.sheets) {
                    sheet.setScale(zoom);
                }
            } else {
                this.getCenterSheet().setScale(zoom);
            }
        }
    }

    float getCenterSheetZoom()
    {
        return this.getCenterSheet().getScale();
    }

    /**
     * Acts only in single-page keep-scale mode, where the two side sheets are relaid at their
     * current zoom.
     */
    void refreshSideSheets()
    {
        for (Sheet sheet : this.sheets) {
            if (!this.isDoublePage() && this.bookView.isKeepScale() && !this.isCenterSheet(sheet)) {
                this.updateSheet(sheet, true);
            }
        }
    }

    /**
     * Distance of the scroll position from the current sheet's aligned offset; 0 means the current
     * sheet is exactly in place. In single-page left-to-right mode with three sheets 1000 wide and
     * a gap of 20, sheet 1 sits at offset 1020, so position 1100 gives 80.
     */
    float getRelativeX()
    {
        int sheetIndex = this.getSheetIndex();
        float offsetX = this.getSheetOffsetX(sheetIndex);
        return this.positionX - offsetX;
    }

    float getRelativeY()
    {
        int sheetIndex = this.getSheetIndex();
        float offsetY = this.getSheetOffsetY(sheetIndex);
        return this.positionY - offsetY;
    }

    /**
     * Takes only the scroll-axis distance. Callers such as isCenterSheetSettled and applyScroll
     * treat 0 as resting on the current sheet.
     */
    float getRelativeScroll()
    {
        return this.bookView.isVerticalScroll()? this.getRelativeY() : this.getRelativeX();
    }

    /**
     * Largest X scroll position. In double-page horizontal mode, content narrower than the view is
     * pinned: 0 for right-to-left, otherwise content width minus view width. Vertical scroll gives
     * 0. Otherwise it is the offset of sheet 0 for left-to-right or of the last sheet for
     * right-to-left; with three 1000 px sheets and a gap of 20, both give 2040.
     */
    float getMaxPositionX()
    {
        if (this.isDoublePage()) {
            if (this.bookView.isVerticalScroll()) {
                return 0;
            }

            float contentWidth = this.getContentWidth() + this.getTrailingGap();
            if (contentWidth < this.viewSize.width) {
                return (this.rightToLeft)? 0 : contentWidth - this.viewSize.width;
            }
        } else if (this.bookView.isVerticalScroll()) {
            return 0;
        }

        int sheetIndex = this.rightToLeft? this.getSheetCount() - 1 : 0;
        return this.getSheetOffsetX(sheetIndex);
    }

    /**
     * Smallest X. Double-page vertical lets a zoomed page pan sideways: width 1000 at zoom 2 gives
     * -1000. Narrow double-page content uses the same pinned value as the maximum, so X cannot
     * move. Otherwise 0.
     */
    float getMinPositionX()
    {
        if (this.isDoublePage()) {
            if (this.bookView.isVerticalScroll()) {
                return this.viewSize.width - this.viewSize.width * this.getCenterSheetZoom();
            }

            float contentWidth = this.getContentWidth() + this.getTrailingGap();
            if (contentWidth < this.viewSize.width) {
                return (this.rightToLeft)? 0 : contentWidth - this.viewSize.width;
            }
        }
        return 0;
    }

    /**
     * Y grows more negative down the content. Double-page vertical stops at view height minus
     * total height, or 0 when the content fits. Double-page horizontal allows vertical panning of
     * a zoomed page, view height times (1 - zoom). Single-page vertical stops at the last sheet's
     * offset.
     */
    float getMinPositionY()
    {
        if (this.isDoublePage()) {
            if (this.bookView.isVerticalScroll()) {
                float contentHeight = this.getContentHeight() + this.getTrailingGap();
                return (contentHeight < this.viewSize.height)? 0 : this.viewSize.height - contentHeight;
            }
            return this.viewSize.height - this.viewSize.height * this.getCenterSheetZoom();
        } else if (this.bookView.isVerticalScroll()) {
            return this.getSheetOffsetY(this.getSheetCount() - 1);
        }
        return 0;
    }

    /**
     * Y is measured downward as negative values, so the top of the content is always 0.
     */
    float getMaxPositionY()
    {
        return 0;
    }

    /**
     * Both bounds are recomputed on each call from the current zoom, view size and sheet count.
     */
    float clampPositionX(float x)
    {
        float minPositionX = this.getMinPositionX();
        if (x < minPositionX) {
            return minPositionX;
        }

        float maxPositionX = this.getMaxPositionX();
        if (x > maxPositionX) {
            return maxPositionX;
        }
        
        return x;
    }

    float clampPositionY(float y)
    {
        float minPositionY = this.getMinPositionY();
        if (y < minPositionY) {
            return minPositionY;
        }

        float maxPositionY = this.getMaxPositionY();
        if (y > maxPositionY) {
            return maxPositionY;
        }

        return y;
    }

    float clampCenterX(float x)
    {
        return this.clampSheetX(this.getCenterSheet(), x);
    }

    /**
     * Keeps a sheet margin within [viewWidth - sheetWidth, 0]. For a 1000 px view and a 2000 px
     * wide sheet, -1500 becomes -1000 and 50 becomes 0. The upper bound is tested first, so a
     * positive x returns 0 even when the lower bound is above 0.
     */
    float clampSheetX(@NonNull Sheet sheet, float x)
    {
        float maxSheetX = 0;
        if (x > maxSheetX) {
            return maxSheetX;
        }

        float minSheetX = this.getSheetMinX(sheet);
        if (x < minSheetX) {
            return minSheetX;
        }
        return x;
    }

    float clampCenterY(float y)
    {
        return this.clampSheetY(this.getCenterSheet(), y);
    }

    float clampSheetY(@NonNull Sheet sheet, float y)
    {
        float maxSheetY = 0;
        if (y > maxSheetY) {
            return maxSheetY;
        }

        float minSheetY = this.getSheetMinY(sheet);
        if (y < minSheetY) {
            return minSheetY;
        }
        return y;
    }

    float getCenterSheetWidth()
    {
        return this.getSheetWidth(this.getCenterSheet());
    }

    float getCenterSheetHeight()
    {
        return this.getSheetHeight(this.getCenterSheet());
    }

    /**
     * The larger of the view width at the sheet's scale and the sheet's own width.
     */
    float getSheetWidth(@NonNull Sheet sheet)
    {
        return Math.max(this.viewSize.width * sheet.getScale(), sheet.getWidth());
    }

    float getSheetHeight(@NonNull Sheet sheet)
    {
        return Math.max(this.viewSize.height * sheet.getScale(), sheet.getHeight());
    }

    float getCenterSheetMinX()
    {
        return this.getSheetMinX(this.getCenterSheet());
    }

    float getCenterSheetMinY()
    {
        return this.getSheetMinY(this.getCenterSheet());
    }

    /**
     * Minimum margin, negative by the amount the sheet overflows the view: 1000 - 2000 gives
     * -1000.
     */
    float getSheetMinX(@NonNull Sheet sheet)
    {
        return this.viewSize.width - this.getSheetWidth(sheet);
    }

    float getSheetMinY(@NonNull Sheet sheet)
    {
        return this.viewSize.height - this.getSheetHeight(sheet);
    }

    /**
     * Single-page mode also requires the scroll to rest exactly on the current sheet; double-page
     * mode does not.
     */
    boolean isCenterSheetSettled()
    {
        return this.isLaidOut() && this.isCenterSheetReady() && (this.isDoublePage() || this.getRelativeScroll() == 0);
    }

    /**
     * Returns false in double-page mode, before layout, or while between two sheets, and true for
     * a fling that is not along the scroll axis. Otherwise it returns whether the center sheet
     * still has room in the fling's direction: for positive velocity its margin is below 0, and
     * for negative velocity it is above its minimum.
     */
    boolean isOutOfBounds(float velocityX, float velocityY)
    {
        if (this.isDoublePage() || !this.isLaidOut() || this.getRelativeScroll() != 0) {
            return false;
        }

        if (!this.bookView.isFlingAlongAxis(velocityX, velocityY)) {
            return true;
        }
        Sheet sheet = this.getCenterSheet();
        return this.bookView.isVerticalScroll()
                ? ((velocityY > 0)? sheet.getMarginY() < 0 : sheet.getMarginY() > this.getCenterSheetMinY())
                : ((velocityX > 0)? sheet.getMarginX() < 0 : sheet.getMarginX() > this.getCenterSheetMinX());
    }

    int getSheetItemCount()
    {
        return this.sheetItems.size();
    }

    /**
     * Subtracts the number of configured blank pages from the item count.
     */
    int getPageCount()
    {
        return this.getSheetItemCount() - ((this.blankPages != null)? this.blankPages.length : 0);
    }

    /**
     * With spreads, items sharing an index form one sheet, so the count comes from the last item's
     * relative index: items 0,1,1,2 give three sheets for four items. Without spreads every item
     * is a sheet.
     */
    int getSheetCount()
    {
        if (this.bookView.isSpreadActive()) {
            SheetItem sheetItem = this.sheetItems.get(this.sheetItems.size() - 1);
            return this.getRelativeIndex(sheetItem) + 1;
        }
        return this.sheetItems.size();
    }

    boolean isValidSheetIndex(int sheetIndex)
    {
        return sheetIndex >= 0 && sheetIndex < this.getSheetCount();
    }

    /**
     * True only for the object currently at sheets[2].
     */
    private boolean isOuterSheet(@NonNull Sheet sheet)
    {
        for (int i = 2; i < 3; i++) {
            if (sheet == this.sheets[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the object currently at sheets[0].
     */
    private boolean isLeftSheet(@NonNull Sheet sheet)
    {
        for (int i = 0; i >= 0; i--) {
            if (sheet == this.sheets[i]) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isCenterSheetComplete()
    {
        Sheet sheet = this.getCenterSheet();
        return sheet.isFullyScaled() && sheet.isAllLoaded();
    }

    /**
     * Assigns sheet indexes, sizes and offsets to all three sheets around the current sheet.
     * Before layout it recycles their tiles and reports the boundary as not reached.
     */
    private void layoutSheets(boolean relayout)
    {
        if (!this.isLaidOut()) {
            for (Sheet sheet : this.sheets) {
                sheet.recycleTiles();
            }
            this.notifyBoundary(false);
            return;
        }

        // relayout is the zoom flag that needsRelayout evaluates. Only the center sheet can be
        // reversed, and layoutSheet uses that flag to pick its resting edge.
        if (!this.isDoublePage()) {
            // NOTE: 単面表示では、中心シートだけを裏返して表示する
            for (Sheet sheet : this.sheets) {
                sheet.setReversed(this.isCenterSheet(sheet) && this.needsRelayout(relayout));
            }
        }

        int sheetIndex = this.getSheetIndex();
        // The center sheet always gets the current sheet with zero bounds and offsets, and the
        // neighbours are placed relative to it.
        this.layoutSheetAt(this.sheets[1], sheetIndex, 0, 0, 0, 0);

        boolean verticalScroll = this.bookView.isVerticalScroll();

        // Double-page offsets come from measured sizes, and with three sheets the loop runs once
        // (i = 1). In horizontal left-to-right mode with a center 800 wide, a previous sheet 600
        // wide and a gap of 20, sheets[2] takes the previous sheet at bounds -20 and offset -600,
        // and sheets[0] takes the next sheet at bounds 20 and offset 800.
        if (this.isDoublePage()) {
            SizeF centerSize = this.getSheetSize(sheetIndex);
            int sheetCount = this.getSheetCount();
            // NOTE: 左側 (sheets[0]) と外側 (sheets[2]) の Sheet のオフセット
            float leftOffsetX = (verticalScroll)? 0 : centerSize.width;
            float leftOffsetY = 0;
            float outerOffsetX = 0;
            float outerOffsetY = (verticalScroll)? centerSize.height : 0;
            float gapX = 0;
            float gapY = 0;

            for (int i = 1, last = sheets.length - 1; i < last; i++) {
                SizeF curr = (sheetIndex + i < sheetCount) ? this.getSheetSize(sheetIndex + i) : null;
                SizeF prev = (sheetIndex - i >= 0) ? this.getSheetSize(sheetIndex - i) : null;
                if (verticalScroll) {
                    gapY += (this.bookView.getPageGap());
                    leftOffsetY -= (prev != null)? prev.height : 0;
                } else {
                    gapX += (this.bookView.getPageGap());
                    outerOffsetX -= (this.rightToLeft)? ((curr != null)? curr.width : 0) : ((prev != null)? prev.width : 0);
                }

                // Right-to-left and vertical scroll put the following sheet on sheets[2] and the
                // preceding one on sheets[0]. Left-to-right horizontal swaps them, which matches
                // the rotation direction in applyScroll.
                int prevIndex = (this.rightToLeft || verticalScroll)? sheetIndex + i : sheetIndex - i;
                int currIndex = (this.rightToLeft || verticalScroll)? sheetIndex - i : sheetIndex + i;
                this.layoutSheetAt(this.sheets[i + 1], prevIndex, -gapX, gapY, outerOffsetX, outerOffsetY);
                this.layoutSheetAt(this.sheets[1 - i], currIndex, gapX, -gapY, leftOffsetX, leftOffsetY);

                if (verticalScroll) {
                    outerOffsetY += (curr != null)? curr.height : 0;
                } else {
                    leftOffsetX += (this.rightToLeft)? ((prev != null)? prev.width : 0) : ((curr != null)? curr.width : 0);
                }
            }
            // Every sheet is then relaid keeping its zoom.
            this.refreshAll(true);
        } else {
            // Single-page sheets are all view-sized, so each neighbour is one view size plus the
            // gap away: 1020 for a 1000 px wide view with a gap of 20.
            float offsetW = (verticalScroll)? 0 : (this.viewSize.width + this.bookView.getPageGap());
            float offsetH = (!verticalScroll)? 0 : (this.viewSize.height + this.bookView.getPageGap());
            for (int i = 1, last = this.sheets.length - 1; i < last; i++) {
                int prevIndex = (this.rightToLeft || verticalScroll)? sheetIndex + i : sheetIndex - i;
                int currIndex = (this.rightToLeft || verticalScroll)? sheetIndex - i : sheetIndex + i;
                this.layoutSheetAt(this.sheets[i + 1], prevIndex, -offsetW * i, offsetH * i, 0, 0);
                this.layoutSheetAt(this.sheets[1 - i], currIndex, offsetW * i, -offsetH * i, 0, 0);
            }
        }

        // Only onTileLoaded reports the boundary as reached; here it can only be cleared.
        if (!this.isCenterSheetComplete()) {
            this.notifyBoundary(false);
        }
    }

    private void notifySheet(@NonNull Sheet sheet)
    {
        this.bookView.notifyDrawingAreaChanged(this.isCenterSheet(sheet));
    }

    /**
     * BookView hears only real stage changes.
     */
    private void setStage(@NonNull BookView.ViewerStage stage)
    {
        BookView.ViewerStage old = this.stage;
        this.stage = stage;

        if (old != stage) {
            this.bookView.notifyViewerStage(stage);
        }
    }

    /**
     * Draws every highlight that belongs to the page in this slot and to the same error-image
     * state as the page's current image. The rect is in bitmap pixels, is scaled by the page layer
     * scale, and is cut off at the page's right and bottom edges. Left 100 and width 300 at scale
     * 0.5 on a 160 wide page give x 50 and width 110.
     */
    private void drawHighlights(@NonNull GL10 gl, @NonNull Sheet sheet, int targetIndex)
    {
        int pageId = sheet.getPageId(targetIndex);
        if (pageId == -1) {
            return;
        }

        for (BookView.Highlight highlight : this.highlights) {
            if (pageId != highlight.getPageIndex()
                    || this.bookView.indexOfErrorImage(sheet.getPageImage(pageId)) != highlight.getErrorImageIndex()) {
                continue;
            }

            float pageScale = sheet.getPageLayerScale(pageId, true);
            float pageWidth = sheet.measurePageWidth(pageId, true);
            float pageHeight = sheet.measurePageHeight(pageId, true);

            // A page without a scale or size yet yields 0 and is skipped.
            if (pageScale == 0 || pageWidth == 0 || pageHeight == 0) {
                continue;
            }

            RectF bitmapRect = highlight.getRect();
            float x = bitmapRect.left * pageScale;
            float y = bitmapRect.top * pageScale;
            float width = bitmapRect.width() * pageScale;
            float height = bitmapRect.height() * pageScale;

            width = (x + width > pageWidth)? pageWidth - x : width;
            height = (y + height > pageHeight)? pageHeight - y : height;

            // Page-relative coordinates become sheet coordinates by adding the slot's left and
            // top.
            x += sheet.getPageLeft(targetIndex);
            y += sheet.getPageTop(targetIndex);

            Gl.drawTexture(gl, highlight.getColor(), this.viewSize, x, y, width, height);
        }
    }

    /**
     * Always stores the index, but reports a change only once laid out and only when it differs
     * from the last reported page. convertedIndex receives the sheet index of the previously
     * reported page, or of this page on the first report.
     */
    private boolean updateCurrentPage(int pageIndex)
    {
        this.currentPageIndex = pageIndex;
        if (!this.isLaidOut()) {
            return false;
        }

        if (this.lastPageIndex != pageIndex) {
            this.convertedIndex = (this.lastPageIndex != -1)? this.toSheetIndex(this.lastPageIndex) : this.toSheetIndex(pageIndex);
            this.lastPageIndex = pageIndex;
            return true;
        }
        return false;
    }

    private void notifyBoundary(boolean boundary)
    {
        if ((boundary && this.lastBoundaryState == Boolean.TRUE)
                || (!boundary && this.lastBoundaryState == Boolean.FALSE)) {
            return;
        }
        this.lastBoundaryState = boundary;
        this.bookView.notifyDraw(boundary);
    }

    @Nullable
    private SheetItem getSheetItem(int pageId)
    {
        return  (pageId >= 0 && pageId < this.sheetItems.size())? this.sheetItems.get(pageId) : null;
    }

    /**
     * Limits the index to [0, itemCount - 1]; with ten items, -3 becomes 0 and 12 becomes 9.
     */
    private int clampPageIndex(int pageIndex)
    {
        return  (pageIndex < 0)? 0 : (pageIndex < this.getSheetItemCount())? pageIndex : this.getSheetItemCount() - 1;
    }

    @NonNull
    private Sheet getCenterSheet()
    {
        return this.sheets[1];
    }

    private boolean isCenterSheet(@NonNull Sheet sheet)
    {
        return sheet == this.getCenterSheet();
    }

    /**
     * Finds the first item belonging to a sheet. Each step jumps ahead by the gap between the
     * target sheet and the current item's sheet: for items 0,0,1,1,2 and sheet 2, i goes 2, 3, 4
     * and returns 4. An item whose sheet is past the target throws IllegalStateException, and
     * reaching the end throws IllegalArgumentException.
     */
    private int findFirstSheetIndex(int sheetIndex)
    {
        if (!this.bookView.isSpreadActive()) {
            return sheetIndex;
        }

        SheetItem sheetItem;
        for (int i = sheetIndex, count = this.getSheetItemCount(); i < count; i += (sheetIndex - this.getRelativeIndex(sheetItem))) {
            sheetItem = this.getSheetItem(i);
            if (sheetItem == null || sheetIndex < this.getRelativeIndex(sheetItem)) {
                throw new IllegalStateException("Incorrect order of SheetItems");
            } else if (sheetIndex == this.getRelativeIndex(sheetItem)) {
                return i;
            }
        }
        throw new IllegalArgumentException("sheetIndex=" + sheetIndex);
    }

    /**
     * Returns an item index, which applyScroll treats as a page index. Under spreads, on a sheet
     * change, the early-return cases are right-to-left with moveX below 0, left-to-right with
     * moveX above 0, and moveY above 0. In any other case, the second item of a two-item sheet is
     * chosen instead of the first.
     */
    private int findSheetIndex(float screenX, float screenY)
    {
        int sheetIndex = this.findFirstSheetIndex(this.computeSheetIndex(screenX, screenY));
        if (!this.bookView.isSpreadActive() || !this.isSheetChanged(sheetIndex)) {
            return sheetIndex;
        }

        float moveX = this.positionX - screenX;
        float moveY = this.positionY - screenY;
        if ((this.isRightToLeft() && moveX < 0)
                || (!this.isRightToLeft() && moveX > 0)
                || moveY > 0) {
            return sheetIndex;
        }

        SheetItem currSheetItem = this.getSheetItem(sheetIndex);
        SheetItem nextSheetItem = this.getSheetItem(sheetIndex + 1);

        if (currSheetItem != null && nextSheetItem != null && currSheetItem.index == nextSheetItem.index) {
            return sheetIndex + 1;
        }
        return sheetIndex;
    }

    /**
     * Maps a scroll position to the sheet nearest the view center. In single-page mode sheets are
     * equal steps of view size plus gap, and subtracting half a step rounds to the nearest one.
     * With width 1000, a gap of 20 and three sheets left-to-right, sheet 0 is at 2040, so x 1020
     * gives (2040 - 510) / 1020 = 1.5, truncated to 1.
     */
    private int computeSheetIndex(float screenX, float screenY)
    {
        if (!this.isDoublePage()) {
            float size = 0;
            float offset = 0;
            float position = 0;
            if (this.bookView.isVerticalScroll()) {
                size = (this.viewSize.height + this.bookView.getPageGap());
                offset = this.getSheetOffsetY(0);
                position = screenY - (size / 2);
            } else {
                size = (this.viewSize.width + this.bookView.getPageGap());
                offset = this.getSheetOffsetX(0);
                position = ((this.rightToLeft)? screenX * -1 : screenX) - (size / 2);
            }
            return (int) ((offset - position) / size);
        }

        int count = this.getSheetCount();
        float sheetStartX = 0;
        float sheetStartY = 0;
        int gap = this.bookView.getPageGap();
        float halfGap = gap / 2.0f;
        boolean verticalScroll = this.bookView.isVerticalScroll();
        int sheetIndex = 0;
        // Double-page vertical walks down from the top. Each sheet spans its zoomed height plus
        // half a gap of tolerance on each side, and the walk stops at the sheet holding the view's
        // center line.
        if (verticalScroll) {
            float scaledGap = gap;
            float scaledPositionY = screenY - (this.viewSize.height / 2.0f);
            int i;
            for (i = 0; i < count; i++) {
                SizeF size = this.getSheetSize(i);
                float height = (size.height * this.getCenterSheetZoom());
                if (scaledPositionY <= sheetStartY + halfGap && scaledPositionY > sheetStartY - height - halfGap) {
                    break;
                }
                sheetStartY -= (height + scaledGap);
            }
            sheetIndex = i;
        } else {
            // The horizontal walk goes left to right, which is sheet order for right-to-left books
            // and reverse order otherwise. Content narrower than the view starts at the centring
            // offset.
            float scaledGap = gap;
            float contentWidth = this.getSheetWidthAt(count - 1, false) + (scaledGap * (count - 1));
            float scaledPositionX = screenX + (this.viewSize.width / 2.0f);
            sheetStartX = (this.viewSize.width <= contentWidth)? 0 : (this.viewSize.width - contentWidth) / 2.0f;
            int i;
            for (i = 0; i < count; i++) {
                SizeF size = this.getSheetSize(this.rightToLeft ? i : count - i - 1);
                float width = (size.width * this.getCenterSheetZoom());
                if (scaledPositionX >= sheetStartX - halfGap && scaledPositionX < sheetStartX + width + halfGap) {
                    break;
                }
                sheetStartX += (width + scaledGap);
            }
            sheetIndex = this.rightToLeft ? i : count - i - 1;
        }
        // With no match the index stays at count, so the result is clamped into [0, count - 1].
        if (sheetIndex < 0) {
            return 0;
        } else {
            return (sheetIndex >= count)? count - 1 : sheetIndex;
        }
    }

    /**
     * Scrolls to the specified position, clamped to the scrollable range.
     *
     * @param originX x position to scroll to
     * @param originY y position to scroll to
     */
    private void scrollToPosition(float originX, float originY)
    {
        originX = this.clampPositionX(originX);
        originY = this.clampPositionY(originY);
        // Single-page mode ignores an unchanged position, while double-page mode always continues.
        if (!this.isDoublePage() && !this.isPositionChanged(originX, originY)) {
            return;
        }

        int sheetIndex = this.findSheetIndex(originX, originY);
        this.applyScroll(originX, originY, sheetIndex, false);
    }

    /**
     * Scrolls to the page with the specified index.
     *
     * @param pageIndex an index of the target page
     */
    private void scrollToPage(int pageIndex)
    {
        // The target is the sheet's aligned offset, clamped like any scroll. In single-page mode a
        // request that changes neither position nor page is ignored. Passing zoom true to
        // applyScroll forces relayout even when only the page within a sheet changes.
        int sheetIndex = this.toSheetIndex(pageIndex);
        float originX = this.clampPositionX(this.getPageOffsetX(sheetIndex, true));
        float originY = this.clampPositionY(this.getPageOffsetY(sheetIndex, true));
        if (!this.isDoublePage() && !this.isPositionChanged(originX, originY) && !this.isPageChanged(pageIndex)) {
            return;
        }
        this.applyScroll(originX, originY, pageIndex, true);
    }

    /**
     * relativeScroll is read before the position changes, so sheet visibility is refreshed only
     * when the old position rested on a sheet.
     */
    private void applyScroll(float originX, float originY, int pageIndex, boolean zoom)
    {
        boolean pageChanged = false;

        float relativeScroll = this.getRelativeScroll();

        synchronized (BookPager.lock) {
            this.positionX = originX;
            this.positionY = originY;

            boolean sheetChanged = this.isSheetChanged(pageIndex);

            // Relayout happens on a sheet change, and, when zoom is true as from scrollToPage,
            // also on a page change within the same sheet.
            if (sheetChanged || (zoom && this.isPageChanged(pageIndex))) {
                if (sheetChanged) {
                    // Horizontal left-to-right mode keeps the preceding sheet on sheets[2], so
                    // moving back rotates toward it; in the other modes sheets[2] holds the
                    // following sheet, so moving forward does. Either way the neighbour already
                    // holding the target becomes sheets[1], and the old center becomes a
                    // neighbour.
                    final boolean moving = (!this.bookView.isVerticalScroll() && !this.rightToLeft)? this.currentPageIndex > pageIndex : this.currentPageIndex < pageIndex;
                    rotateArray(this.sheets, moving);
                }
                // The current page must be updated before layoutSheets, which reads it through
                // getSheetIndex.
                pageChanged = this.updateCurrentPage(pageIndex);
                this.layoutSheets(zoom);
            }

            if (relativeScroll == 0) {
                this.refreshSheetVisibility(zoom);
            }

            // Gaps are computed after relayout, so they are relative to the new current sheet.
            float gapX = this.getRelativeX();
            float gapY = this.getRelativeY();

            for (Sheet sheet : this.sheets) {
                sheet.setGap(gapX, gapY);
            }

            CgvLog.verbose("currentPageIndex=%d, positionX=%.2f, positionY=%.2f", this.currentPageIndex, this.positionX, this.positionY);
        }

        if (pageChanged) {
            this.bookView.notifyPageChanged();
        }
    }

    // NOTE: 中心以外の Sheet を表示更新する（visiblePages のときは中心の Sheet も）
    private void refreshSheetVisibility(boolean visiblePages)
    {
        if (this.isDoublePage()) {
            return;
        }
        
        for (Sheet sheet : this.sheets) {
            if (!visiblePages && this.isCenterSheet(sheet)) {
                continue;
            }
            this.updateSheet(sheet, this.bookView.isKeepScale());
        }
    }

    /**
     * Before layout any position counts as changed, so the first scroll is always applied.
     */
    private boolean isPositionChanged(float originX, float originY)
    {
        return (this.positionX != originX) || (this.positionY != originY) || !this.isLaidOut();
    }

    private boolean isPageChanged(int pageIndex)
    {
        return this.currentPageIndex != pageIndex;
    }

    /**
     * Compares sheet indexes, so in spread mode a move between the two pages of one sheet is not a
     * sheet change. Before layout it always counts as one.
     */
    private boolean isSheetChanged(int currPageIndex)
    {
        return !this.isLaidOut() || (this.toSheetIndex(this.currentPageIndex) != this.toSheetIndex(currPageIndex));
    }

    /**
     * Fills one sheet: view size, bounds and offsets first, then its items. An invalid sheet
     * index, such as the neighbour before the first sheet, leaves it with recycled tiles and no
     * items.
     */
    private void layoutSheetAt(@NonNull Sheet sheet, int sheetIndex, float right, float bottom, float marginX, float marginY)
    {
        float sheetWidth = 0;
        float sheetHeight = 0;
        if (this.isDoublePage() && this.isValidSheetIndex(sheetIndex)) {
            SizeF size = this.getSheetSize(sheetIndex);
            sheetWidth = size.width;
            // In double-page mode the width comes from the measured size, and FIT_CENTER keeps the
            // sheet at full view height.
            sheetHeight = (this.bookView.getScaleType() == BookView.ScaleType.FIT_CENTER)? this.viewSize.height : size.height;
        } else {
            sheetWidth = this.viewSize.width;
            sheetHeight = this.viewSize.height;
        }
        sheet.setViewSize(sheetWidth, sheetHeight);
        sheet.setBounds(right, bottom, marginX, marginY);

        int pageIndex;
        if (this.bookView.isSpreadActive()) {
            SheetItem sheetItem;
            // The same forward search as findFirstSheetIndex, except that a miss recycles the
            // sheet instead of throwing.
            for (int i = sheetIndex, count = this.getSheetItemCount(); i < count; i += (sheetIndex - this.getRelativeIndex(sheetItem))) {
                sheetItem = this.getSheetItem(i);
                if (sheetItem == null || sheetIndex < this.getRelativeIndex(sheetItem)) {
                    sheet.recycleTiles();
                    return;
                } else if (sheetIndex == this.getRelativeIndex(sheetItem)) {
                    pageIndex = i;

                    this.setSheetItem(sheet, sheetItem, 0, pageIndex);

                    // A spread fills the sheet alone and is relaid at once. Otherwise the next
                    // item joins slot 1 if it belongs to the same sheet, and the method returns
                    // without relaying.
                    if (sheetItem.isSpread()) {
                        sheet.recyclePage(1);
                    } else {
                        SheetItem nextSheetItem = this.getSheetItem((pageIndex + 1));
                        if (nextSheetItem != null && sheetIndex == this.getRelativeIndex(nextSheetItem)) {
                            this.setSheetItem(sheet, nextSheetItem, 1, pageIndex + 1);
                        } else {
                            sheet.recyclePage(1);
                        }
                        return;
                    }
                    this.updateSheet(sheet, this.isDoublePage() || this.bookView.isKeepScale());
                    return;
                }
            }
            sheet.recycleTiles();
        } else {
            // Without spreads every item has its own sheet, and only spread items are relaid here.
            pageIndex = sheetIndex;
            SheetItem sheetItem = this.getSheetItem(pageIndex);
            if (sheetItem == null) {
                sheet.recycleTiles();
                return;
            }

            this.setSheetItem(sheet, sheetItem, 0, pageIndex);
            sheet.recyclePage(1);

            if (sheetItem.isSpread()) {
                this.updateSheet(sheet, this.isDoublePage() || this.bookView.isKeepScale());
            }
        }
    }

    /**
     * Spread items take the whole view with CENTER layout. Other items get their measured size in
     * double-page mode and null otherwise, and keep their own layout side only when spreads are
     * active.
     */
    private void setSheetItem(@NonNull Sheet sheet, @NonNull SheetItem sheetItem, int arrayIndex, int pageIndex)
    {
        if (sheetItem.isSpread()) {
            sheet.setPageSize(arrayIndex, pageIndex, this.viewSize, SheetLayout.CENTER);
        } else {
            Size pageSize = this.isDoublePage()? this.sizeStore.getSize(pageIndex) : null;
            sheet.setItem(arrayIndex, pageIndex, sheetItem.item, pageSize, this.getSheetLayout(sheetItem));
        }
    }

    /**
     * Double-page mode here is whatever BookView reports for isScrollTransition.
     */
    private boolean isDoublePage()
    {
        return this.bookView.isScrollTransition();
    }

    /**
     * Chooses a page-specific fit, or null to use BookView's default. It is null in double-page
     * mode, when the page or its size is unknown, or when the item's orientation does not match
     * the device's. A page with a wider aspect than the view fits its height under HORIZONTAL or
     * BOTH, and a narrower one fits its width under VERTICAL or BOTH. A 2000x1000 page in a
     * 1000x1600 view (aspect 2 against 0.625) under HORIZONTAL gives FIT_HEIGHT.
     */
    @Nullable
    BookView.ScaleType getScaleTypeFor(@NonNull Sheet sheet)
    {
        if (this.isDoublePage()) {
            // NOTE: 見開き表示中は引き伸ばし表示しない
            return null;
        }

        int pageIndex = sheet.getPageId(0);
        Size pageSize = sheet.getPageSize(pageIndex);
        SheetItem sheetItem = getSheetItem(pageIndex);
        if (sheetItem == null || pageSize == null) {
            return null;
        }

        if ((sheetItem.orientation == AccessOrientation.LANDSCAPE && !this.bookView.isLandscape())
                || (sheetItem.orientation == AccessOrientation.PORTRAIT && this.bookView.isLandscape())) {
            return null;
        }

        float pageAspect = ((float)pageSize.width) / pageSize.height;
        float windowAspect = ((float)this.viewSize.width) / this.viewSize.height;

        if (sheetItem.scroll == AccessScroll.HORIZONTAL) {
            if (pageAspect > windowAspect) {
                return BookView.ScaleType.FIT_HEIGHT;
            }
        } else if (sheetItem.scroll == AccessScroll.VERTICAL) {
            if (pageAspect < windowAspect) {
                return BookView.ScaleType.FIT_WIDTH;
            }
        } else if (sheetItem.scroll == AccessScroll.BOTH) {
            if (pageAspect > windowAspect) {
                return BookView.ScaleType.FIT_HEIGHT;
            } else if (pageAspect < windowAspect) {
                return BookView.ScaleType.FIT_WIDTH;
            }
        }
        return null;
    }

    @NonNull
    private SizeF getSheetSize(int sheetIndex)
    {
        return this.sizeStore.getScaledSize(sheetIndex, this.bookView.isSpreadActive(), this.bookView.getScaleType());
    }

    private float getContentWidth()
    {
        // The offset the store gives for the last sheet, scaled by the center zoom, is used as the
        // full content width.
        return this.getSheetWidthAt(this.getSheetCount() - 1, false);
    }

    private float getSheetWidthAt(int sheetIndex, boolean less)
    {
        return this.sizeStore.getWidthOffset(sheetIndex, this.bookView.isSpreadActive(), this.bookView.getScaleType(), less) * this.getCenterSheetZoom();
    }

    private float getContentHeight()
    {
        return this.getSheetHeightAt(this.getSheetCount() - 1, false);
    }

    private float getSheetHeightAt(int sheetIndex, boolean less)
    {
        return this.sizeStore.getHeightOffset(sheetIndex, this.bookView.isSpreadActive(), this.bookView.getScaleType(), less) * this.getCenterSheetZoom();
    }

    /**
     * One gap between each pair of neighbouring sheets: five sheets with a gap of 20 give 80.
     */
    private int getTrailingGap()
    {
        return this.bookView.getPageGap() * (this.getSheetCount() - 1);
    }

    private int getRelativeIndex(@NonNull SheetItem sheetItem)
    {
        return sheetItem.index - this.firstPageIndex;
    }

    /**
     * X offset at which the sheet is aligned, gaps included; an index outside [0, sheetCount)
     * throws. In single-page left-to-right mode with width 1000, a gap of 20 and three sheets,
     * sheet 0 is at 2040 and sheet 2 at 0; right-to-left reverses that order. Double-page mode
     * uses content width minus view width, less the width up to the neighbouring sheet.
     */
    float getSheetOffsetX(int sheetIndex)
    {
        if (this.bookView.isVerticalScroll()) {
            return 0;
        }

        int count = this.getSheetCount();
        if (sheetIndex < 0  || sheetIndex >= count) {
            throw new IllegalArgumentException("sheetIndex=" + sheetIndex + ", sheetCount=" + count);
        }

        float offsetX = 0;
        if (this.isDoublePage()) {
            offsetX = this.getContentWidth() - this.viewSize.width;

            if ((this.rightToLeft && sheetIndex + 1 < count) || (!this.rightToLeft && sheetIndex > 0)) {
                offsetX = offsetX - this.getSheetWidthAt((this.rightToLeft)? sheetIndex + 1 : sheetIndex - 1, this.rightToLeft);
            }
        } else {
            offsetX = this.viewSize.width * ((this.rightToLeft)? sheetIndex : count - sheetIndex - 1);
        }
        return offsetX + (this.bookView.getPageGap() * ((!this.rightToLeft)? count - sheetIndex - 1 : sheetIndex));
    }

    /**
     * Returns the vertical offset of the sheet with the given index.
     *
     * @param sheetIndex an index of the sheet to get corresponding scroll offset
     * @return y-offset for the sheet with the given index, included the page-gap size
     */
    float getSheetOffsetY(int sheetIndex)
    {
        if (!this.bookView.isVerticalScroll()) {
            return 0;
        }

        float offsetY = 0;
        if (this.isDoublePage()) {
            // Double-page mode uses the cumulative height up to the previous sheet, and
            // single-page mode whole view heights. The result is negative: sheet 2 with height
            // 1600 and a gap of 20 gives -(3200 + 40) = -3240.
            offsetY = (sheetIndex > 0)? this.getSheetHeightAt(sheetIndex - 1, false) : 0;
        } else {
            offsetY = this.viewSize.height * sheetIndex;
        }
        return -(offsetY + (this.bookView.getPageGap() * sheetIndex));
    }

    /**
     * Returns the total size of the page gaps lying before the given position in doubled page book mode.
     *
     * @param sheetLeft x position
     * @param sheetTop  y position
     * @return page-gap size accumulated up to the position
     * @throws UnsupportedOperationException doubled page book mode is not active
     */
    float findScrollOffset(float sheetLeft, float sheetTop)
    {
        if (!this.isDoublePage()) {
            throw new UnsupportedOperationException();
        }

        final float left = sheetLeft;
        final float top = sheetTop;
        final int gap = this.bookView.getPageGap();
        final boolean verticalScroll = this.bookView.isVerticalScroll();

        float offsetX = -viewSize.width;
        float offsetY = 0;

        if (verticalScroll) {
            for (int i = 0, count = this.getSheetCount(); i < count; i++) {
                SizeF size = this.getSheetSize(i);
                float height = size.height * this.getCenterSheetZoom();
                offsetY -= height;

                if (offsetY <= top) {
                    return i * gap;
                } else {
                    offsetY -= gap;
                    if (offsetY <= top) {
                        return (i * gap) + offsetY - top + gap;
                    }
                }
            }
        } else {
            for (int i = 0, count = this.getSheetCount(); i < count; i++) {
                SizeF size = this.getSheetSize(this.rightToLeft? i : count - i - 1);
                float width = size.width * this.getCenterSheetZoom();
                offsetX += width;

                if (offsetX >= left) {
                    return i * gap;
                } else {
                    offsetX += gap;
                    if (offsetX >= left) {
                        // Inside a gap, the covered part of it is added. With a gap of 20, a view
                        // of 1000 and a first sheet 1200 wide, the gap lies between 200 and 220,
                        // so left 210 returns 10.
                        return (i * gap) + left - offsetX + gap;
                    }
                }
            }
        }
        // Past every sheet, all gaps count.
        return this.getTrailingGap();
    }

    /**
     * In double-page horizontal mode a sheet narrower than the view is centred: 800 wide in 1000
     * adds 100. A wider one is shifted by view width minus its width, aligning its other edge;
     * this applies right-to-left when visible and left-to-right when not.
     */
    float getPageOffsetX(int sheetIndex, boolean visible)
    {
        float offsetX = this.getSheetOffsetX(sheetIndex);
        if (this.isDoublePage() && !this.bookView.isVerticalScroll()) {
            SizeF size = this.getSheetSize(sheetIndex);
            float width = size.width * this.getCenterSheetZoom();
            if (this.viewSize.width > width) {
                offsetX += (this.viewSize.width - width) / 2.0f;
            } else if (((this.rightToLeft && visible) || (!this.rightToLeft && !visible)) && this.viewSize.width < width) {
                offsetX += this.viewSize.width - width;
            }
        }
        return offsetX;
    }

    /**
     * In double-page vertical mode a sheet shorter than the view is centred. A taller one is
     * shifted by view height minus its height when visible is false.
     */
    float getPageOffsetY(int sheetIndex, boolean visible)
    {
        float offsetY = this.getSheetOffsetY(sheetIndex);
        if (this.isDoublePage() && this.bookView.isVerticalScroll()) {
            SizeF size = this.getSheetSize(sheetIndex);
            float height = size.height * this.getCenterSheetZoom();
            if (this.viewSize.height > height) {
                offsetY += (this.viewSize.height - height) / 2.0f;
            } else if (!visible) {
                offsetY += this.viewSize.height - height;
            }
        }
        return offsetY;
    }

    /**
     * Decides whether the center sheet is reversed, and throws if the current page has no item.
     * Without zoom it depends on direction: advance is true when the current sheet is the one just
     * before the previously reported sheet (convertedIndex - 1). With zoom it depends on whether
     * the current item's layout side is allowed for the reading direction.
     */
    private boolean needsRelayout(boolean zoom)
    {
        SheetItem sheetItem = this.getSheetItem(this.getCurrentPageIndex());
        if (sheetItem == null) {
            throw new IllegalStateException("SheetItem not found, pageIndex=" + this.getCurrentPageIndex());
        }

        boolean verticalScroll = this.bookView.isVerticalScroll();
        boolean doublePage = this.bookView.isSpreadActive();
        boolean advance = this.getSheetIndex() == convertedIndex - 1;
        boolean allowedSide = this.isAllowedSide(this.getSheetLayout(sheetItem));

        return (!zoom && ((verticalScroll && !doublePage && advance)
                || (verticalScroll && doublePage && this.rightToLeft && !advance)
                || (verticalScroll && doublePage && !this.rightToLeft && advance)
                || (!verticalScroll && !advance)))
                || (zoom && ((verticalScroll && doublePage && allowedSide) || (!verticalScroll && allowedSide)));
    }

    /**
     * Right-to-left accepts every layout except LEFT, and left-to-right every one except RIGHT.
     */
    private boolean isAllowedSide(@NonNull SheetLayout sheetLayout)
    {
        return (this.rightToLeft && sheetLayout != SheetLayout.LEFT)
                || (!this.rightToLeft && sheetLayout != SheetLayout.RIGHT);
    }

    /**
     * Without spreads every item is laid out CENTER, whatever its own layout.
     */
    @NonNull
    private SheetLayout getSheetLayout(@NonNull SheetItem sheetItem)
    {
        return this.bookView.isSpreadActive()? sheetItem.layout : SheetLayout.CENTER;
    }

    /**
     * Rotates the array in place by one position. right true moves items toward lower indexes, so
     * [a, b, c] becomes [b, c, a]; false gives [c, a, b]. Arrays shorter than two are left alone.
     */
    private static <T> void rotateArray(@NonNull T[] array, boolean right)
    {
        if (array.length < 2) {
            return;
        }

        T item = array[0];

        if (right) {
            for (int i = 0; i + 1 < array.length; i++) {
                array[i] = array[i + 1];
            }
            array[array.length - 1] = item;
        } else {
            item = array[array.length - 1];
            for (int i = array.length - 1; i - 1 >= 0; i--) {
                array[i] = array[i - 1];
            }
            array[0] = item;
       }
    }
}
