/*
 * Abstract book model. It holds metadata, binding direction, optional forced and default layouts
 * and an optional range, and layoutSheets turns a list of pages into ordered sheet items.
 * Subclasses supply the page count, the sheet items and the bitmap loader, and opt into direction
 * and forced-layout support; without that support the matching setters throw. Sheet items that
 * share an order value form one spread.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class Book {
    @NonNull
    private String title = "";
    @NonNull
    private String author = "";
    @NonNull
    private String publisher = "";
    /**
     * -1 means unset; the range then covers the whole book, from 0 to getPageCount().
     */
    private int beginIndex = -1;
    private int endIndex = -1;
    private boolean rightToLeft = true;
    @Nullable
    private SheetLayout forcedLayout = null;
    @Nullable
    private SheetLayout defaultLayout = null;

    protected void setTitle(@NonNull String title) {
        this.title = title;
    }

    protected void setAuthor(@NonNull String author) {
        this.author = author;
    }

    protected void setPublisher(@NonNull String publisher) {
        this.publisher = publisher;
    }

    /**
     * 右綴じかどうか返す
     *
     * @see #setRightToLeft(boolean)
     */
    public boolean isRightToLeft() {
        return rightToLeft;
    }

    /**
     * 右綴じかどうかを設定する<br>
     * デフォルトはtrue<br>
     */
    public void setRightToLeft(boolean rightToLeft) throws UnsupportedOperationException {
        if (!supportsRightToLeft()) {
            throw new UnsupportedOperationException();
        }
        this.rightToLeft = rightToLeft;
    }

    /**
     * 強制レイアウトを返す<br>
     *
     * @see #setForcedLayout(SheetLayout)
     */
    @Nullable
    public SheetLayout getForcedLayout() {
        return forcedLayout;
    }

    /**
     * 先頭シートに適用するレイアウトを設定する<br>
     *
     * @param forcedLayout nullも指定可能
     */
    public void setForcedLayout(@Nullable SheetLayout forcedLayout) throws UnsupportedOperationException {
        if (!supportsForcedLayout()) {
            throw new UnsupportedOperationException();
        }
        this.forcedLayout = forcedLayout;
    }

    /**
     * デフォルトレイアウトを返す
     *
     * @see #setDefaultLayout(SheetLayout)
     */
    @Nullable
    public SheetLayout getDefaultLayout() {
        return defaultLayout;
    }

    /**
     * デフォルトレイアウトを設定する<br>
     *
     * @param defaultLayout nullも指定可能
     */
    public void setDefaultLayout(@Nullable SheetLayout defaultLayout) {
        this.defaultLayout = defaultLayout;
    }

    /**
     * 範囲の開始位置を返す
     *
     * @return 開始位置(0始まり)
     */
    public int getBeginIndex() {
        return (beginIndex != -1 ? beginIndex : 0);
    }

    /**
     * 範囲の終了位置を返す<br>
     *
     * @return 終了位置(exclusive)
     */
    public int getEndIndex() {
        return (endIndex != -1 ? endIndex : getPageCount());
    }

    /**
     * 範囲を指定する<br>
     *
     * @param beginIndex 開始位置
     * @param endPageIndex 終了位置(exclusive)
     * @throws IndexOutOfBoundsException
     *            <ul>
     *            <li>beginIndex < 0</li>
     *            <li>endPageIndex > getPageCount()</li>
     *            </ul>
     * @throws IllegalArgumentException beginIndex >= endPageIndexの場合
     */
    public void setRange(int beginIndex, int endPageIndex) throws IndexOutOfBoundsException, IllegalArgumentException {
        // The checks run in order, which decides the exception type. With 10 pages, (5, 3) throws
        // IllegalArgumentException and (-1, 3) throws IndexOutOfBoundsException. Equal bounds are
        // rejected, so a range is never empty.
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException("beginIndex = " + beginIndex);
        }
        if (endPageIndex > getPageCount()) {
            throw new IndexOutOfBoundsException("endPageIndex(" + endPageIndex + ") > getPageCount(" + getPageCount() + ")");
        }
        if (beginIndex >= endPageIndex) {
            throw new IllegalArgumentException("beginIndex(" + beginIndex + ") >= endPageIndex(" + endPageIndex + ")");
        }
        this.beginIndex = beginIndex;
        this.endIndex = endPageIndex;
    }

    /**
     * ページ数を返す
     */
    public abstract int getPageCount();

    /**
     * ページをレイアウトしてシートアイテムを作り、範囲で切り出して返す<br>
     * 強制レイアウトは先頭ページにだけ適用される
     * @param pageItems ページのリスト
     * @return 単/見開き混在のシートアイテム
     */
    @NonNull
    protected List<SheetItem> layoutSheets(@NonNull List<PageItem> pageItems) {
        boolean rightToLeft = isRightToLeft();
        SheetLayout defaultLayout = getDefaultLayout();
        List<SheetItem> sheetItems = new ArrayList<>(pageItems.size());

        int pageIndex = 0;
        SheetLayout forcedLayout = getForcedLayout();

        // The forced layout takes the first page alone when it is CENTER, or when it is on the
        // side opposite the binding's first slot (LEFT for right-to-left, RIGHT for
        // left-to-right). That page gets order 0, pairing starts at the second page with order 1,
        // and the forced layout is then used up. An empty page list in this case throws from
        // get(0).
        int baseOrder = 0;
        if (forcedLayout == SheetLayout.CENTER
                || rightToLeft && forcedLayout == SheetLayout.LEFT
                || !rightToLeft && forcedLayout == SheetLayout.RIGHT) {
            sheetItems.add(new SheetItem(pageItems.get(0), forcedLayout, 0));
            pageIndex = 1;
            baseOrder = 1;
            forcedLayout = null;
        }

        for (int count = pageItems.size(), order = baseOrder; pageIndex < count; order++) {
            // A sheet's first page uses a remaining forced layout, else the default layout, else
            // the binding's first slot (RIGHT for right-to-left, LEFT otherwise).
            SheetLayout sheetLayout;
            if (forcedLayout != null) {
                sheetLayout = forcedLayout;
            } else if (defaultLayout != null) {
                sheetLayout = defaultLayout;
            } else {
                sheetLayout = rightToLeft ? SheetLayout.RIGHT : SheetLayout.LEFT;
            }
            forcedLayout = null;
            sheetItems.add(new SheetItem(pageItems.get(pageIndex), sheetLayout, order));
            // A second page joins the same order only if one remains and either no default is set,
            // or the default is not CENTER and differs from this sheet's layout. For example,
            // right-to-left with no layouts and 5 pages gives RIGHT/LEFT at 0, RIGHT/LEFT at 1,
            // then RIGHT alone at 2. With any default, pages pair only on a first sheet whose
            // forced layout differs from that default.
            if (++pageIndex < count
                    && (defaultLayout == null || defaultLayout != SheetLayout.CENTER && defaultLayout != sheetLayout)) {
                SheetLayout pairLayout = rightToLeft ? SheetLayout.LEFT : SheetLayout.RIGHT;
                sheetItems.add(new SheetItem(pageItems.get(pageIndex), pairLayout, order));
                pageIndex++;
            }
        }

        // Each page produced exactly one sheet item, so page-based range indices line up with
        // sheet indices. The result is a subList view of the new list.
        return sheetItems.subList(getBeginIndex(), getEndIndex());
    }

    /**
     * 見開きを追加する
     * @param sheetItems シートアイテムを追加するリスト
     * @param left 見開きの左ページ
     * @param right 見開きの右ページ
     * @param order 見開きのオーダー
     * @return 次に追加するシートのオーダー
     */
    protected int addSpread(@NonNull List<SheetItem> sheetItems, @Nullable PageItem left, @Nullable PageItem right, int order) {
        // With both pages missing, order is returned unchanged, so no order value is skipped.
        // Otherwise the pages are added in reading order (right page first when right-to-left)
        // under one shared order. A single non-null page still uses up an order.
        if (left == null && right == null) {
            return order;
        }
        if (isRightToLeft()) {
            if (right != null) {
                sheetItems.add(new SheetItem(right, SheetLayout.RIGHT, order));
            }
            if (left != null) {
                sheetItems.add(new SheetItem(left, SheetLayout.LEFT, order));
            }
        } else {
            if (left != null) {
                sheetItems.add(new SheetItem(left, SheetLayout.LEFT, order));
            }
            if (right != null) {
                sheetItems.add(new SheetItem(right, SheetLayout.RIGHT, order));
            }
        }
        return order + 1;
    }

    /**
     * 単一ページを追加する
     * @param sheetItems シートアイテムを追加するリスト
     * @param item 単一ページ
     * @param order 単一ページのオーダー
     * @return 次に追加するシートのオーダー
     */
    protected int addCenteredItem(@NonNull List<SheetItem> sheetItems, @Nullable PageItem item, int order,
            @NonNull AccessScroll scrollDirection, @NonNull AccessOrientation orientation) {
        // A null item uses up no order. Otherwise the item gets its own CENTER sheet with the
        // given scroll direction and orientation.
        if (item == null) {
            return order;
        }

        sheetItems.add(new SheetItem(item, SheetLayout.CENTER, order, scrollDirection, orientation));
        return order + 1;
    }

    /**
     * シートアイテムのリストを返す
     */
    @NonNull
    public abstract List<SheetItem> getSheetItems();

    /**
     * Bitmapを読み込むBitmapLoaderを返す
     */
    @NonNull
    protected abstract BitmapLoader getBitmapLoader();

    /**
     * 右綴じの設定に対応しているか返す<br>
     * falseの場合、{@link #setRightToLeft(boolean)}は例外を投げる
     */
    public boolean supportsRightToLeft() {
        return false;
    }

    /**
     * 強制レイアウトに対応しているか返す<br>
     * falseの場合、{@link #setForcedLayout(SheetLayout)}は例外を投げる
     */
    public boolean supportsForcedLayout() {
        return false;
    }
}
