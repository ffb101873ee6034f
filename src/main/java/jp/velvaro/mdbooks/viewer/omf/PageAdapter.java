/*
 * Adapts parsed pages to RecyclerView items, where an item is one page or, when spreads are
 * paired, the page list of one spread from the parser. The item count is cached and is recomputed
 * only through updateItemCount or onItemCountChanged. Bound holders are kept in a list so that
 * decode callbacks from PageCache and refreshHolders can reach their image views. bindHolder adds
 * a holder to that list and recycleHolder removes it. In double-spread mode one shared PageView is
 * moved into the holder whose first page is the state's current page. setListener must be called
 * before any tap or scroll reaches a created holder, because those callbacks use the listener
 * without a null check.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

class PageAdapter extends RecyclerView.Adapter
        implements PageCache.CacheListener
{
    private OmfParser parser;
    private PageState state;
    private PageCache cache;
    private boolean singlePage;
    private int itemCount;
    private PageView pageView;
    private Listener listener;
    
    /**
     * Holders currently bound. Entries are added in bindHolder and removed in recycleHolder.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<>();
    
    PageAdapter(OmfParser parser, PageState state, PageCache cache, boolean singlePage)
    {
        this.parser = parser;
        this.state = state;
        this.cache = cache;
        this.singlePage = singlePage;
        // getItemCount returns this cached value, so it must be filled before RecyclerView first
        // asks for it.
        updateItemCount();
        setHasStableIds(true);
    }
    
    void setListener(Listener listener)
    {
        this.listener = listener;
    }
    
    void setPageView(PageView pageView)
    {
        this.pageView = pageView;
    }
    
    void updateItemCount()
    {
        itemCount = computeItemCount();
    }
    
    /**
     * Treats any change as growth at the end. For example, an old count of 10 and a new count of
     * 14 reports 4 items inserted from position 10.
     */
    void onItemCountChanged()
    {
        int oldCount = this.itemCount;
        this.itemCount = computeItemCount();
        notifyItemRangeInserted(oldCount, this.itemCount - oldCount);
    }
    
    private int computeItemCount()
    {
        int count = parser.getResolvedCount();
    
        // The zero check avoids getPage(-1). In paired mode the count is the last resolved page's
        // spread index plus one, so 7 resolved pages whose last spread index is 3 give 4 items.
        if (shouldPairPages() && count != 0)
        {
            int index = parser.getPage(count - 1).getSpreadIndex() + 1;
            return index;
        }
        return count;
    }
    
    private boolean shouldPairPages()
    {
        return state.getPageSpread() && !singlePage;
    }
    
    private boolean hasLeadingPage()
    {
        return state.getLeftAligned() && !singlePage;
    }
    
    void refreshHolders()
    {
        for (ViewHolder holder : holders)
        {
            // A weak load is skipped for a holder that has already issued one since its last bind.
            holder.loadPages(false);
            attachPageView(holder);
        }
    }
    
    private void attachPageView(ViewHolder holder)
    {
        // Double Spreadモードの場合は、PageViewをHolderに含まれているPageIndexを
        // 含むViewHolderに張り付けます
        if (!state.getDoubleSpread() || pageView == null) return;
        if (holder.pages == null) return;
        // Only the holder whose first page is the state's current page receives the shared view.
        int pageIndex = holder.pages.get(0).getPageIndex();
        
        if (pageIndex != state.getPageIndex())
        {
            // このHolderはPageIndexを含んでいない
            return;
        }
        
        // 既にviewが貼り付いてないかチェック（ない場合はnullが返る）
        ViewGroup parent = (ViewGroup) pageView.getParent();
        // A View can have only one parent, so it is detached first. If the removal fails, the
        // method returns without attaching.
        if (parent != null)
        {
            // 既に貼り付いているのでPageViewを外す
            try
            {
                parent.removeView(pageView);
            }
            catch (Exception e)
            {
                return;
            }
        }
        
        try
        {
            holder.container.addView(pageView);
            pageView.setPageIndex(pageIndex);
        }
        catch (Exception ignored) { }
    }
    
    @Override
    public void onPageDecoded(int pageIndex, final Bitmap bitmap, int width, int height)
    {
        // A size of 0 means unknown (cache hits report 0x0), so a zero size must not overwrite the
        // page's stored size.
        if (width * height != 0)
        {
            OmfPage omfPage = parser.getPage(pageIndex);
            omfPage.setWidth(width);
            omfPage.setHeight(height);
        }
        
        // The tile goes to the first bound holder that contains the page, and the method then
        // returns.
        for (final ViewHolder holder : holders)
        {
            if (holder.pages == null) continue;
            for (OmfPage page : holder.pages)
            {
                if (page.getPageIndex() == pageIndex)
                {
                    // TODO: おそらく時間のかかる作業はではないが、時間を計測し、ボトルネックであればUIスレッド外での処理を検討すること
                    holder.imageView.setTileBitmap(4, bitmap, pageIndex);
                    return;
                }
            }
        }
    }
    
    class ViewHolder extends RecyclerView.ViewHolder
    {
        ViewGroup container;
        PageImageView imageView;
        List<OmfPage> pages;
        /**
         * Set by the first weak load and cleared by bindPages, so weak loads run once per binding.
         */
        boolean loading;
        
        ViewHolder(ViewGroup container, PageImageView imageView)
        {
            super(container);
            this.container = container;
            this.imageView = imageView;
        }
        
        void bindPages(List<OmfPage> pages)
        {
            this.pages = pages;
            // Called even when pages is null, which clears the image view on recycle.
            imageView.setPages(pages, shouldPairPages(), state.getPortrait());
            loading = false;
            if (pages == null) return;
            // The cached, downsampled load runs first. The full-resolution load is started here
            // only when navigation is off; otherwise it comes later through refreshHolders.
            loadPages(true);
            if (!state.getNavigable())
            {
                // ナビゲーション不可の場合は非キャッシュ版も読み込む
                this.loadPages(false);
            }
        }
        
        /**
         * strong selects PageCache's cacheable path (sample size 4, tile level 4). Weak selects
         * full resolution kept by weak reference (tile level 1). On a cache hit the callback can
         * run before this method returns.
         */
        void loadPages(final boolean strong)
        {
            if (pages == null) return;
            if (!strong)
            {
                // 弱読み込み
                if (loading) return;
                else loading = true;
            }
            for (final OmfPage page : pages)
            {
                cache.loadBitmap(page.getPageIndex(), strong, new PageCache.LoadListener()
                {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, int width, int height)
                    {
                        // Cache hits report 0x0, so the page size is updated only when a decode
                        // supplied a real size.
                        if (width * height != 0)
                        {
                            page.setWidth(width);
                            page.setHeight(height);
                        }
                        // TODO: おそらく時間のかかる作業はではないが、時間を計測し、ボトルネックであればUIスレッド外での処理を検討すること
                        imageView.setTileBitmap(strong ? 4 : 1, bitmap, page.getPageIndex());
                    }
                });
            }
        }
    }
    
    public ViewHolder createHolder(ViewGroup parent, int viewType)
    {
        ViewGroup container = new FrameLayout(parent.getContext());
        // Lets children, including the attached PageView, draw outside the container's bounds.
        container.setClipChildren(false);
        
        final PageImageView imageView = new PageImageView(parent.getContext(), state);
        imageView.setListener(new PageImageView.Listener()
        {
            @Override
            public void onTap(View v, MotionEvent event)
            {
                listener.onItemTouched(v, event);
            }
        });
        imageView.setOnStateChangedListener(new SubsamplingScaleImageView.DefaultOnStateChangedListener()
        {
            @Override
            public void onCenterChanged(PointF newCenter, int origin)
            {
                listener.onPageScrolled(imageView);
            }
        });
        imageView.setTag("imageView");
        container.addView(imageView);
        
        return new ViewHolder(container, imageView);
    }
    
    public void bindHolder(ViewHolder holder, int position)
    {
        holders.add(holder);
        List<OmfPage> pages;
        // Paired mode takes the parser's page list for the spread at this position; otherwise the
        // list holds the single page at this position.
        if (shouldPairPages())
            pages = parser.getSpreadPages(position);
        else
        {
            pages = new ArrayList<OmfPage>(1);
            pages.add(parser.getPage(position));
        }
        holder.bindPages(pages);
    
        // Runs after bindPages because attachPageView reads holder.pages.
        attachPageView(holder);
    }
    
    /**
     * Clears every bound holder before the item count is recomputed for another spread mode.
     */
    void recycleAll()
    {
        // Iterates a copy because recycleHolder removes entries from holders, which would break
        // iteration over the live list.
        for (ViewHolder holder : new ArrayList<>(holders))
        {
            recycleHolder(holder);
        }
        notifyDataSetChanged();
    }

    public void recycleHolder(ViewHolder holder)
    {
        holders.remove(holder);
        // Clears the pages and the image view, and resets the loading flag.
        holder.bindPages(null);
        holder.container.removeView(pageView);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The position fills the low 32 bits, bit 32 marks pairing and bit 33 a leading page, so
        // ids change when the mode changes. For example, position 5 with pairing and no leading
        // page gives 5 + 2^32 = 4294967301.
        return position |
                (shouldPairPages() ? 1L << 32 : 0) |
                (hasLeadingPage() ? 1L << 33 : 0);
    }
    
    @Override
    public int getItemCount()
    {
        return itemCount;
    }
    
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Keeps holders limited to views that are still bound.
        recycleHolder((ViewHolder) holder);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    
    interface Listener
    {
        void onItemTouched(View v, MotionEvent e);
        void onPageScrolled(PageImageView v);
    }
}
