/*
 * Shows an OmfParser's pages in two PageViews: a primary paging view and a secondary view for
 * double reading. Each view has its own PageAdapter, and both share one PageState and one
 * PageCache. open starts the parser and creates the cache, and onCreateView builds the views only
 * once that cache exists. Parser progress and scroll events update the adapters and the state, and
 * the state's callbacks go out through the PageViewer.Listener. open and onCreateView call that
 * listener without a null check, so it has to be set first. In spread mode the views are
 * positioned by spread index, while the state keeps page indexes.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.parser.AbstractParser;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;

/**
 * OMFビューア用ページフラグメント。
 */
public class PageFragment extends PageViewerFragment
        implements PageState.Listener, OmfParser.Listener, Parser.Listener {

    /** 親ビューアのリスナー。 */
    private PageViewer.Listener viewerListener;

    /** パーサー */
    @Nullable
    OmfParser parser;

    /** パースした初期位置 */
    @Nullable
    private PageLocator locator;

    /** ページキャッシュ */
    @Nullable
    private PageCache cache;

    /** UI操作状態 */
    private PageState state;

    /** メインとなるページ送りビュー */
    private PageView primaryView;

    /** 二度読み用の非ページ送りビュー */
    private PageView secondaryView;

    /** レイアウトマネージャ */
    private PageLayoutManager layoutManager;

    /** アダプタ */
    private PageAdapter adapter;

    /** 裏アダプタ */
    private PageAdapter secondaryAdapter;

    /** リフレッシュ保留 */
    private boolean pendingRefresh;

    /**
     * セカンダリモードかどうか。
     */
    private boolean secondaryActive;

    /**
     * パーサーを指定する。
     */
    public void setParser(@Nullable OmfParser parser) {
        // onCreateView builds nothing without a parser, so this must be called before it. onCreate
        // replaces the value with the saved one when a Bundle is present.
        this.parser = parser;
    }

    // region ライフサイクル

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        if (state != null) {
            // The key matches the one onSaveInstanceState writes, so a recreated fragment gets its
            // parser back without setParser being called again.
            parser = (OmfParser) state.getSerializable("OmfParser");
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // スーパークラスの呼び出し
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // UI初期化
        if (parser == null) {
            // Without a parser, the superclass view is returned as is and no parser listener is
            // attached.
            return view;
        }
        // initViews leaves state null when there is no activity or no cache yet, that is before
        // open has run, and the superclass view is returned.
        initViews();
        if (state == null) {
            return view;
        }
        // Orientation, item count and layout are applied before the jump to the stored locator,
        // because setPageIndex reads the spread setting from the state.
        applyPageState();

        // パーサにリスナを設定
        showLocator(locator, false);
        // From here on, the parser reports progress to onProgress.
        parser.setListener(this);

        // UIに状態を通知
        this.viewerListener.onRangeChanged(parser.getResolvedCount(), getTotalPageCount());
        // onReady is sent only while this PageState is not ready, and marking it ready first limits
        // the call to once per state object.
        if (!state.getReady()) {
            state.setReady(true);
            this.viewerListener.onReady();
        }
        // Once the views exist, the primary PageView is the fragment's root view. The secondary
        // view is handed to the primary adapter in initViews.
        return primaryView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        // This pairs with the read in onCreate.
        state.putSerializable("OmfParser", parser);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面の向きが変わったらレイアウトを更新
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // state is null until the views are built. Only a real change of orientation triggers a
        // relayout.
        if (state != null && portrait != state.getPortrait()) {
            state.setPortrait(portrait);
            // updateLayout re-reads the horizontal and reversed settings from the state after the
            // portrait flag changes.
            updateLayout();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (parser != null) {
            // The parser is stopped and then dropped, so later getters such as getTotalPageCount
            // fall back to their defaults of 0 or an empty list.
            parser.stop();
            parser = null;
        }
        if (cache != null) {
            // Pending bitmap loads are cancelled so they do not arrive after the views are gone.
            cache.cancelTasks();
            cache = null;
        }
        primaryView = null;
        secondaryView = null;
    }


    // endregion

    // region パーサリスナ

    @Override
    public String getCacheData() {
        return null;
    }

    @Override
    public void onParseError(Parser parser, Exception e) {
    }

    // endregion

    // region ビューア定義

    @Override
    public void open(Context context, ContentReader reader, PageLocator locator, String cacheData) {
        // Without a parser, open reports CANCELED with an exception and starts nothing.
        if (parser == null) {
            viewerListener.onParseFinished(PageViewer.ParseResult.CANCELED,
                    new RuntimeException("Cancelled"));
            return;
        }
        ((AbstractParser) parser).start(reader, this);
        // The locator is kept so onCreateView can show it again once the views exist. The
        // showLocator call just below does nothing while there is no adapter.
        this.locator = locator;
        showLocator(this.locator, false);
        cache = new PageCache(parser);
        // If the views already exist, the primary adapter takes the cache callbacks now. Otherwise
        // initViews connects them.
        if (adapter != null) {
            cache.setListener(adapter);
        }
        // SUCCEEDED is reported as soon as the parser has been started.
        viewerListener.onParseFinished(PageViewer.ParseResult.SUCCEEDED, null);
    }

    @Override
    public boolean isLeftToRight() {
        return parser != null && parser.isLeftToRight();
    }

    @Override
    public boolean isPageSpread() {
        return state != null && state.getPageSpread();
    }

    @Override
    public boolean isReady() {
        return state != null && state.getReady();
    }

    @Override
    public void setPageSpread(boolean pageSpread) {
        if (state != null) {
            state.setPageSpread(pageSpread);
        }
    }

    @Override
    public ArrayList<PageLocator> getPageLocators() {
        return parser != null ? parser.getPageLocators() : new ArrayList<PageLocator>();
    }

    @Override
    public long getTotalPageCount() {
        return parser != null ? parser.getPageCount() : 0;
    }

    @Override
    public long getResolvedPageCount() {
        return parser != null ? parser.getResolvedCount() : 0;
    }

    @Override
    public long getPageIndex() {
        return state != null ? state.getPageIndex() : 0;
    }

    @Override
    public void setPageIndex(long offset, boolean animate) {
        // secondaryActive records which view went idle last, and only the animated path uses it.
        this.goToPageInternal(offset, animate, secondaryActive);
    }

    /**
     * Nothing happens without an adapter or parser, or when the location is outside 0 to
     * pageCount-1. For example, with 10 pages a location of 10 is ignored.
     */
    public void goToPageInternal(long location, boolean animate, boolean useSecondary) {
        if (adapter == null) {
            return;
        }
        if (parser == null) {
            return;
        }
        if (location < 0 || parser.getPageCount() <= location) {
            return;
        }
        if (animate) {
            animateToPage(location, useSecondary);
        } else {
            // The non-animated jump always moves the primary view. In spread mode it moves to the
            // spread's position, while the state stores the page index itself.
            int pageIndex = (int) location;
            if (state.getPageSpread()) {
                OmfPage page = parser.getPage(pageIndex);
                pageIndex = page.getSpreadIndex();
            }
            state.setPageIndex((int) location);
            primaryView.jumpToPage(pageIndex);
        }
    }

    @Override
    public void animateToPage(long offset, boolean useSecondary) {

        // キャッシュ位置を超えないようにする
        if (cache == null || parser == null) {
            return;
        }
        // The offset is clamped to the pages the cache has loaded. For example, with pages 3 to 8
        // loaded, a request for 12 becomes 8.
        if (offset < cache.getMinLoaded()) {
            offset = cache.getMinLoaded();
        } else if (cache.getMaxLoaded() < offset) {
            offset = cache.getMaxLoaded();
        }
        // The listener receives the clamped index before the view starts moving.
        viewerListener.onPageIndexChanged(offset);

        // ナビゲーションの表示・非表示
        if (Math.abs(offset - getPageIndex()) > 2) {
            // Jumps of more than two pages show the navigation. The scroll listener hides it again
            // on every state except settling.
            state.setNavigable(true);
        }

        // スプレッドは見開きのインデックスに変換
        int pageIndex = (int) offset;
        if (state.getPageSpread()) {
            OmfPage page = parser.getPage(pageIndex);
            pageIndex = page.getSpreadIndex();
        }

        // 位置を復元
        if (useSecondary && !state.getPageSpread() && state.getPortrait()) {
            // The secondary view is used only when asked for, outside spread mode and in portrait.
            secondaryView.animateToPage(pageIndex);
        } else {
            primaryView.animateToPage(pageIndex);
        }
    }

    /**
     * A page turn first tries to pan within the centred page image. The page changes only when
     * scrollByPage reports that the image is already at that edge.
     */
    @Override
    public void turnPage(int delta) {
        if (primaryView == null || secondaryView == null) {
            return;
        }
        if (delta == 0) {
            return;
        }
        View centerView = layoutManager.findCenterPage();
        if (centerView == null) {
            return;
        }
        PageAdapter.ViewHolder holder = (PageAdapter.ViewHolder) primaryView.getChildHolder(centerView);
        // A vertical layout pans along y, and a horizontal layout pans along x.
        if (layoutManager.getOrientation() == PageLayoutManager.VERTICAL) {
            if (holder.imageView.scrollByPage(0, delta)) {
                return;
            }
        } else {
            if (holder.imageView.scrollByPage(delta, 0)) {
                return;
            }
        }
        if (cache == null) {
            return;
        }

        // 範囲外にはみ出さないようクリップ
        long pageTarget = state.getPageIndex() + delta;
        // The target is clipped to the loaded range. If that leaves it equal to the current page
        // (for example page 5 with delta -1 and minimum loaded 5), nothing moves.
        pageTarget = Math.max(pageTarget, cache.getMinLoaded());
        pageTarget = Math.min(pageTarget, cache.getMaxLoaded());
        if (pageTarget == state.getPageIndex()) {
            return;
        }

        // 中央ページの位置から移動先を求める
        int viewStart = layoutManager.getPosition(centerView);
        viewStart += delta;
        if (viewStart < 0) {
            viewStart = 0;
        }
        primaryView.animateToPage(viewStart);
    }

    @Override
    public PageLocator getCurrentLocator() {
        // getPageIndex returns the current page index from the state, and that value is what the
        // locator carries.
        return BasePageLocator.builder().pageIndex(getPageIndex()).build();
    }

    @Override
    public void showLocator(PageLocator locator, boolean animate) {
        // A locator without a page index is ignored.
        if (locator == null || locator.getPageIndex() == null) {
            return;
        }
        setPageIndex(locator.getPageIndex(), animate);
    }

    @Override
    public boolean loadImage(final ImageView view, PageLocator locator) {
        if (cache == null) {
            return false;
        }
        // The bitmap arrives asynchronously from the cache. true means only that the request was
        // made, and false means there is no cache yet.
        cache.loadBitmap(locator.getPageIndex().intValue(), false, new PageCache.LoadListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, int index, int size) {
                view.setImageBitmap(bitmap);
            }
        });
        return true;
    }

    @Override
    public void setListener(PageViewer.Listener listener) {
        viewerListener = listener;
    }

    // endregion

    // region パーサーイベント

    @Override
    public void onProgress(int resolvedCount) {
        // Before the views exist, progress is dropped entirely, including the range report and the
        // preload.
        if (primaryView == null || secondaryView == null) {
            return;
        }
        // Item count changes are applied only while the primary view is idle. Otherwise they
        // wait for the scroll listener to see it idle.
        if (primaryView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            adapter.onItemCountChanged();
            secondaryAdapter.onItemCountChanged();
        } else {
            pendingRefresh = true;
        }
        // The range is reported on every progress call, even while the count refresh is deferred.
        viewerListener.onRangeChanged(resolvedCount, getTotalPageCount());
        if (cache != null) {
            // Bitmaps are preloaded around the current page, bounded by the count resolved so far.
            cache.preloadAround((int) getPageIndex(), resolvedCount);
        }
    }

    // endregion

    // region ステータスイベント

    @Override
    public void onPageSpreadChanged(boolean pageSpread) {
        // Holders are recycled and the count recomputed before the jump, so setPageIndex converts the
        // current page into the new spread indexing.
        adapter.recycleAll();
        adapter.updateItemCount();
        setPageIndex(getPageIndex(), false);
        // The layout is updated after the jump, so orientation and reversal match the new spread
        // mode.
        updateLayout();
        viewerListener.onPageSpreadChanged(pageSpread);
    }

    @Override
    public void onPageIndexChanged(int pageIndex) {
        viewerListener.onPageIndexChanged(pageIndex);
        // Every page change also checks for the end of the book.
        notifyIfLastPage();
    }

    @Override
    public void onPagesChanged(int[] indexes) {
        viewerListener.onPagesChanged(indexes);
    }

    // endregion

    // region アダプタイベント

    /**
     * アダプタイベントのリスナー。
     */
    private PageAdapter.Listener adapterListener = new PageAdapter.Listener() {
        @Override
        public void onPageScrolled(PageImageView view) {
            // Visible pages are set before the centre index, so the state holds both when the
            // index changes.
            state.setPages(view.getPageIndexes());
            state.setPageIndex(view.getPageIndex());
        }

        @Override
        public void onItemTouched(View view, MotionEvent e) {
            // Taps are forwarded with their view coordinates.
            viewerListener.onTap(e.getX(), e.getY());
        }
    };

    // endregion

    // region ビューイベント

    /**
     * RecyclerViewイベントのリスナー。
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (primaryView == null || secondaryView == null) {
                return;
            }
            boolean isIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
            boolean isSettling = newState == RecyclerView.SCROLL_STATE_SETTLING;
            // Navigation is hidden on every scroll state except settling.
            if (!isSettling) {
                state.setNavigable(false);
            }
            // Page bookkeeping happens only when a view comes to rest. It reads the centred page's
            // image view through the "imageView" tag.
            if (isIdle) {
                PageLayoutManager lm = (PageLayoutManager) recyclerView.getLayoutManager();
                ViewGroup holderView = (ViewGroup) lm.findCenterPage();
                if (holderView == null) {
                    return;
                }

                PageImageView imageView = (PageImageView) holderView.findViewWithTag("imageView");
                // 画面中央のページインデックスのlistener呼び出し
                int pageIndex = imageView.getPageIndex();
                state.setPageIndex(pageIndex);

                // 可視状態のページインデックスのlistener呼び出し
                int[] pageIndexes = imageView.getPageIndexes();
                state.setPages(pageIndexes);

                // セカンダリビューでスクロールした場合はプライマリビューの位置を合わせる
                if (state.getDoubleSpread() && recyclerView == secondaryView) {
                    primaryView.jumpToPage(pageIndex);
                }

                // ホルダーを更新
                adapter.refreshHolders();
                if (state.getDoubleSpread()) {
                    secondaryAdapter.refreshHolders();
                }

                // 保留していたリフレッシュを実行
                if (pendingRefresh) {
                    // This applies any count change from onProgress that was deferred while the
                    // primary view was scrolling.
                    pendingRefresh = false;
                    adapter.onItemCountChanged();
                    secondaryAdapter.onItemCountChanged();
                }
                // The view that last went idle decides which view setPageIndex animates.
                secondaryActive = recyclerView == secondaryView;
            }
            // Drag starts are reported separately from the idle handling.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                viewerListener.onDragStarted();
            }
        }
    };

    /**
     * PageViewイベントのリスナー。
     */
    private PageView.Listener viewListener = new PageView.Listener() {
        @Override
        public void onScrollSettled() {
            notifyIfLastPage();
        }

        @Override
        public void onLayoutComplete() {
            // Outside spread mode or in portrait, only the current page counts as shown.
            int pageIndex = state.getPageIndex();
            if (!state.getPageSpread() || state.getPortrait()) {
                state.setPages(new int[]{pageIndex});
                return;
            }

            // 見開きページのステータスイベント
            OmfPage page = parser.getPage(pageIndex);
            List<OmfPage> spread = parser.getSpreadPages(page.getSpreadIndex());
            int indexes[];
            // A spread with two pages reports both. For example, page 5 in a spread of pages 4 and
            // 5 gives {4, 5}. Any other size reports just the current page.
            if (spread.size() != 2) {
                indexes = new int[]{pageIndex};
            } else {
                indexes = new int[]{spread.get(0).getPageIndex(), spread.get(1).getPageIndex()};
            }
            state.setPages(indexes);
        }
    };

    // endregion

    // region Helpers

    /**
     * 最小限のビューを生成する。
     */
    private void initViews() {
        // Fragmentが既に配置を外れている場合
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity to build the views with.
        if (activity == null) {
            return;
        }
        // 未初期化の場合
        if (cache == null) {
            // cache is created in open, so views are built only after open has succeeded.
            return;
        }
        // UI状態を生成
        state = new PageState(activity);
        state.setListener(this);

        // プライマリ・ビューを生成
        primaryView = new PageView(activity);
        primaryView.setListener(viewListener);
        // Both adapters share the parser, state and cache, and the last argument is false for the
        // primary and true for the secondary.
        adapter = new PageAdapter(parser, state, cache, false);
        adapter.setListener(adapterListener);
        primaryView.setAdapter(adapter);
        // Cache callbacks go to the primary adapter only.
        cache.setListener(adapter);
        // Only this layout manager is kept in a field, so updateLayout and turnPage act on the
        // primary view alone.
        layoutManager = new PageLayoutManager(activity);
        primaryView.setPageLayoutManager(layoutManager);
        primaryView.setOnScrollListener(scrollListener);

        // セカンダリビューを生成
        secondaryView = new PageView(activity);
        secondaryView.setListener(viewListener);
        // -1 is the ARGB int for opaque white.
        secondaryView.setBackgroundColor(-1);
        secondaryAdapter = new PageAdapter(parser, state, cache, true);
        secondaryAdapter.setListener(adapterListener);
        secondaryView.setAdapter(secondaryAdapter);
        PageLayoutManager lm = new PageLayoutManager(activity);
        secondaryView.setPageLayoutManager(lm);
        secondaryView.setOnScrollListener(scrollListener);
        // The primary adapter holds the secondary view.
        adapter.setPageView(secondaryView);
    }

    /**
     * パーサーと画面の向きから表示状態を設定する。
     */
    private void applyPageState() {
        if (parser == null) {
            return;
        }

        // 初期設定
        state.setLeftToRight(parser.isLeftToRight());
        // Portrait is set from the current configuration before the item count is refreshed and
        // the layout is applied.
        state.setPortrait(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        adapter.onItemCountChanged();
        updateLayout();
    }

    /**
     * 表示状態に合わせてレイアウトを調整する。
     */
    private void updateLayout() {
        // The layout is vertical when the state is not horizontal; reverse layout follows
        // reversed.
        layoutManager.setOrientation(!state.getHorizontal() ? PageLayoutManager.VERTICAL : PageLayoutManager.HORIZONTAL);
        layoutManager.setReverseLayout(state.getReversed());
    }

    /**
     * 指定ページの位置が最終ページの場合は通知する。
     */
    private void notifyIfLastPage() {
        if (parser == null) {
            return;
        }
        // 見開きの場合は見開き内の最後のページで判定
        int pageIndex = (int) getPageIndex();
        // In spread mode, unless left-aligned, the last page of the current spread is checked. For
        // example, with 10 pages and current page 8 in spread {8, 9}, page 9 equals 10-1 and
        // onReachEnd fires.
        if (state.getPageSpread() && !state.getLeftAligned()) {
            OmfPage page = parser.getPage(pageIndex);
            List<OmfPage> spread = parser.getSpreadPages(page.getSpreadIndex());
            pageIndex = spread.get(spread.size() - 1).getPageIndex();
        }
        if (pageIndex == getTotalPageCount() - 1) {
            viewerListener.onReachEnd();
        }
    }

    // endregion

}
