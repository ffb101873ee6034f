/*
 * Contract for a paged viewer. open() takes a ContentReader, a starting PageLocator and cache
 * data, and the viewer reports back through Listener: resolved and total page counts, page index
 * changes, taps, spread changes and the ParseResult of parsing. Pages are addressed by long index
 * and moved with turnPage deltas, setPageIndex, animateToPage or showLocator.
 */
package jp.velvaro.mdbooks.viewer;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface PageViewer {

    /**
     * Outcome given to onParseFinished along with any error.
     */
    enum ParseResult {SUCCEEDED, FAILED, CANCELED, REFLOW}

    interface Listener {

        void onRangeChanged(long resolvedCount, long totalCount);

        void onPageIndexChanged(long pageIndex);

        void onTap(float x, float y);

        void onParseFinished(ParseResult result, Exception error);

        void onPagesChanged(int[] positions);

        void onPageSpreadChanged(boolean pageSpread);

        void onReachEnd();

        void onReady();

        void onDragStarted();
    }

    void setListener(Listener listener);

    void open(Context context, ContentReader reader, PageLocator locator, String cacheData);

    void turnPage(int delta);

    void setPageIndex(long pageIndex, boolean smooth);

    long getPageIndex();

    long getResolvedPageCount();

    long getTotalPageCount();

    ArrayList<PageLocator> getPageLocators();

    PageLocator getCurrentLocator();

    String getCacheData();

    void animateToPage(long pageIndex, boolean useSecondary);

    boolean loadImage(ImageView view, PageLocator locator);

    void showLocator(PageLocator locator, boolean smooth);

    boolean isReady();

    boolean isLeftToRight();

    void setPageSpread(boolean pageSpread);

    boolean isPagingSupported();

    boolean isPageSpread();
}
