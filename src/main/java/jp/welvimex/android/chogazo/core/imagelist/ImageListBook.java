/*
 * Book built from location strings, one page per location in the given order, read through the
 * loader passed in. Each getSheetItems call lays out sheets from the page list with the inherited
 * layoutSheets. Right-to-left and forced layout are both reported as supported.
 */
package jp.welvimex.android.chogazo.core.imagelist;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * ImageList<String>形式のブックのクラスです。
 */
public class ImageListBook extends Book {
    /** ImageListの各要素のリストです。 */
    private final ArrayList<PageItem> pages = new ArrayList<>();
    /** ローダのインスタンスです。 */
    private final AbstractBitmapLoader loader;

    public ImageListBook(@NonNull AbstractBitmapLoader loader, @NonNull String[] locations)
            throws CgvError {
        this.loader = loader;
        for (String location : locations) {
            // Duplicate locations are kept as separate pages that share the same page id.
            pages.add(new ImageListItem(location));
        }
        // The check runs after the loop, so only an empty locations array reaches it; it fails
        // with code 1007.
        if (pages.isEmpty()) {
            throw new CgvError(1007);
        }
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    @NonNull
    public List<SheetItem> getSheetItems() {
        return layoutSheets(pages);
    }

    @NonNull
    @Override
    protected BitmapLoader getBitmapLoader() {
        return loader;
    }

    @Override
    public boolean supportsRightToLeft() {
        return true;
    }

    @Override
    public boolean supportsForcedLayout() {
        return true;
    }
}
