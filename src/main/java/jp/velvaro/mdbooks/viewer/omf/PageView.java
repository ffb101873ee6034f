package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.EdgeEffect;

/**
 * RecyclerView of pages that draws the touched page over its neighbours and routes position jumps
 * and release handling through PageLayoutManager.
 */
class PageView extends RecyclerView {

    private PageLayoutManager layoutManager;
    private View touchedChild;
    private Listener listener;
    private VelocityTracker velocityTracker;
    /** The edge glows RecyclerView creates, by direction. */
    private final EdgeEffect[] glows = new EdgeEffect[4];

    public PageView(Context context) {
        super(context);

        // let children draw outside of their bounds
        setClipChildren(false);
        // set callback to choose raising view (touched page view) above others
        setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int drawIndex) {
                int raisingIndex = indexOfChild(touchedChild);
                // Returns drawIndex unchanged when no page is touched or touchedChild is not
                // attached (-1).
                if (raisingIndex == -1) {
                    return drawIndex;
                } else if (drawIndex == childCount - 1) {
                    return raisingIndex;
                } else if (drawIndex >= raisingIndex) {
                    return drawIndex + 1;
                } else {
                    return drawIndex;
                }
            }
        });
        setEdgeEffectFactory(new EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                return glows[direction] = super.createEdgeEffect(view, direction);
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Use this instead of setLayoutManager; otherwise layoutManager stays null and page scrolls,
     * touch handling and release handling fail.
     */
    public void setPageLayoutManager(PageLayoutManager layout) {
        super.setLayoutManager(layout);
        addItemDecoration(layout.getPageGap());
        this.layoutManager = layout;
    }

    /**
     * Turns to the page by scrolling the pixel distance, with the gap between pages.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        layoutManager.scrollToPage(this, position);
    }

    void jumpToPage(int position) {
        scrollToPosition(position);
    }

    /** Animates to the page with the layout manager's PageSmoothScroller. */
    void animateToPage(int position) {
        super.smoothScrollToPosition(position);
    }

    ViewHolder getChildHolder(View child) {
        return getChildViewHolder(child);
    }

    void setPageIndex(int position) {
        scrollToPosition(position);
    }

    // also remembers the page under a single touch
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The page is recorded only for a single-pointer down, so a later pointer does not
        // change which page is raised. It is null when the touch lands in a gap, which leaves
        // draw order unchanged.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getPointerCount() == 1) {
            touchedChild = layoutManager.findPageAt((int) e.getX(), (int) e.getY());
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * RecyclerView drags and flings; a release then always ends by aiming at a page, which the
     * raw touch point picks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        if (e.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(e);
        }
        // Velocity in pixels per second, capped at the maximum fling velocity, and negated to
        // match the scroll direction.
        velocityTracker.computeCurrentVelocity(1000, getMaxFlingVelocity());
        int pointerId = e.getPointerId(e.getActionIndex());
        float xvel = getLayoutManager().canScrollHorizontally() ? -velocityTracker.getXVelocity(pointerId) : 0;
        float yvel = getLayoutManager().canScrollVertically() ? -velocityTracker.getYVelocity(pointerId) : 0;
        velocityTracker.clear();
        boolean handled = super.onTouchEvent(e);
        layoutManager.onFling(this, xvel, yvel, e.getX(), e.getY());
        // onScrollSettled fires only while an edge glow is still shown.
        if (hasRunningAnimations()) {
            listener.onScrollSettled();
        }
        return handled;
    }

    private boolean hasRunningAnimations() {
        for (EdgeEffect glow : glows) {
            if (glow != null && !glow.isFinished()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The listener must be set before the first layout, since it is not null-checked.
        listener.onLayoutComplete();
    }

    interface Listener {
        void onLayoutComplete();

        void onScrollSettled();
    }

}
