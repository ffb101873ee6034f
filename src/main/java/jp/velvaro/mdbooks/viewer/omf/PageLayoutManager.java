package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewConfiguration;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Linear layout that sizes every child to one full page and keeps MARGIN pixels between pages,
 * both when laying out and when computing scroll distances.
 */
public class PageLayoutManager extends LinearLayoutManager {

    // gap between pages in pixels
    private static final int MARGIN = 80;

    private final int minFlingVelocity;

    public PageLayoutManager(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The first attached child is the reference page, so this needs at least one attached
        // child.
        View child = recyclerView.getChildAt(0);
        int pageSize;
        if (canScrollVertically()) {
            pageSize = child.getHeight();
        } else {
            pageSize = child.getWidth();
        }
        // The page stride includes the gap. For example, a 1080-pixel page gives a stride of 1160
        // pixels.
        pageSize += MARGIN;

        // The stride times the gap between the child's position and position. For example, two
        // pages apart at a 1160 stride gives 2320; the sign is dropped below.
        int dx = (recyclerView.getChildAdapterPosition(child) - position) * pageSize;
        int absDelta = Math.abs(dx);
        // When the target is the reference page itself, only its current offset is left to scroll,
        // so that offset becomes the distance.
        if (absDelta == 0) {
            absDelta = (int) Math.abs(canScrollVertically() ? child.getY() : child.getX());
        }

        // absDelta sets the scroller's duration. The direction vector is delegated to this
        // manager.
        LinearSmoothScroller smoothScroller = new PageSmoothScroller(recyclerView.getContext(), getReverseLayout(), absDelta) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return PageLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public void measureChildWithMargins(View child, int widthSpec, int heightSpec) {
        // The incoming specs are ignored, so every page gets exactly the same width by height box;
        // the page gap still counts in the decorated size.
        calculateItemDecorationsForChild(child, new Rect());
        child.measure(
                View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
    }

    /**
     * Puts MARGIN after each page in layout direction, so layout and scroll distances both have
     * the gap while each page still aligns to the start.
     */
    RecyclerView.ItemDecoration getPageGap() {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (getOrientation() == VERTICAL) {
                    outRect.set(0, 0, 0, MARGIN);
                } else if (getReverseLayout()) {
                    outRect.set(MARGIN, 0, 0, 0);
                } else {
                    outRect.set(0, 0, MARGIN, 0);
                }
            }
        };
    }

    /**
     * The offset is the first child's edge plus delta strides. For example, left -200, width 1080,
     * delta 2 gives -200 + 1160 * 2 = 2120. With reverse layout, the horizontal sign flips.
     */
    public void scrollToPage(RecyclerView recyclerView, int position) {
        View view = getChildAt(0);
        int x = 0;
        int y = 0;
        int delta = position - getPosition(view);

        if (getOrientation() == VERTICAL) {
            y = view.getTop() + (view.getHeight() + MARGIN) * delta;
        } else {
            x = view.getLeft() + (view.getWidth() + MARGIN) * delta * (getReverseLayout() ? -1 : 1);
        }
        recyclerView.smoothScrollBy(x, y);
    }

    /**
     * Only the first two children are compared, and the one whose center is nearer the viewport
     * center wins; a tie keeps the first.
     */
    public View findCenterPage() {
        View child1 = getChildAt(0);
        View result = child1;
        View child2 = getChildAt(1);
        if (child2 != null) {
            int centerViewport = getViewportCenter();
            int center1 = getViewCenter(child1);
            int center2 = getViewCenter(child2);
            if (Math.abs(center1 - centerViewport) > Math.abs(center2 - centerViewport)) {
                result = child2;
            }
        }
        return result;
    }

    @Nullable
    public View findPageAt(int x, int y) {
        Rect r = new Rect();
        // Returns the first child whose hit rectangle holds the point, or null, for example when
        // the touch falls in the gap between pages.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(r);
            if (r.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * A slow release settles back on the touched page. A fast one first offers a one-step scroll
     * to the page's own content and moves to the neighbouring page only when that content did not
     * scroll.
     */
    public void onFling(RecyclerView recyclerView, float vx, float vy, float tx, float ty) {
        View child = findPageAt((int) tx, (int) ty);
        if (child == null) {
            return;
        }
        int lastIndex = getPosition(child);

        if (getOrientation() == VERTICAL) {
            // When vertical, the vertical velocity stands in for the horizontal one.
            vx = vy;
        }
        if (Math.abs(vx) < minFlingVelocity) {
            recyclerView.smoothScrollToPosition(lastIndex);
            return;
        }

        // The step is -1 when reverse layout equals (vx > 0) and +1 otherwise, so reverse layout
        // reverses which fling direction advances.
        int delta = (getReverseLayout() == vx > 0) ? -1 : 1;
        boolean nestedScrolled;
        PageAdapter.ViewHolder holder = (PageAdapter.ViewHolder) recyclerView.getChildViewHolder(child);
        if (getOrientation() == VERTICAL) {
            nestedScrolled = holder.imageView.scrollByPage(0, delta);
        } else {
            nestedScrolled = holder.imageView.scrollByPage(delta, 0);
        }
        if (!nestedScrolled) {
            lastIndex += delta;
        }
        // The index is clamped only at zero; no upper bound is applied here.
        if (lastIndex < 0) {
            lastIndex = 0;
        }

        if (nestedScrolled) {
            recyclerView.scrollToPosition(lastIndex);
        } else {
            recyclerView.smoothScrollToPosition(lastIndex);
        }
    }

    private int getViewportCenter() {
        OrientationHelper helper = OrientationHelper.createOrientationHelper(this, getOrientation());
        int center1 = (helper.getStartAfterPadding() + helper.getEndAfterPadding()) / 2;
        return center1;
    }

    private int getViewCenter(View view) {
        int start, end;
        if (getOrientation() == VERTICAL) {
            start = view.getTop();
            end = view.getBottom();
        } else {
            start = view.getLeft();
            end = view.getRight();
        }
        return (start + end) / 2;
    }
}
