package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewConfiguration;

import jp.velvaro.mdbooks.viewer.omf.widget.LinearLayoutManager;
import jp.velvaro.mdbooks.viewer.omf.widget.LinearSmoothScroller;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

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
    public void a(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The first attached child is the reference page, so this needs at least one attached
        // child.
        View child = recyclerView.getChildAt(0);
        int pageSize;
        if (e()) {
            pageSize = child.getHeight();
        } else {
            pageSize = child.getWidth();
        }
        // The page stride includes the gap. For example, a 1080-pixel page gives a stride of 1160
        // pixels.
        pageSize += MARGIN;

        // The stride times the gap between recyclerView.c(child) and position. For example, two
        // pages apart at a 1160 stride gives 2320; the sign is dropped below.
        int dx = (recyclerView.c(child) - position) * pageSize;
        int absDelta = Math.abs(dx);
        // When the target is the reference page itself, only its current offset is left to scroll,
        // so that offset becomes the distance.
        if (absDelta == 0) {
            absDelta = (int) Math.abs(e() ? child.getY() : child.getX());
        }

        // absDelta sets the scroller's duration. The direction vector is delegated to this
        // manager's c.
        LinearSmoothScroller smoothScroller = new PageSmoothScroller(recyclerView.getContext(), m, absDelta) {
            @Override
            public PointF a(int targetPosition) {
                return PageLayoutManager.this.c(targetPosition);
            }
        };
        smoothScroller.d(position);
        a(smoothScroller);
    }

    @Override
    public void a(View child, int widthSpec, int heightSpec) {
        // The incoming specs are ignored, so every page gets exactly the same s() by t() box.
        child.measure(
                View.MeasureSpec.makeMeasureSpec(s(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(t(), View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void a(int mode, int extraWidth, boolean queryOnly, RecyclerView.State state) {
        super.a(mode, extraWidth, queryOnly, state);
        // This must run after the super call so that k.b is shifted by the gap: plus MARGIN for
        // mode 1, minus MARGIN for any other mode.
        k.b += mode == 1 ? MARGIN : -MARGIN;
    }

    @Override
    protected void a(RecyclerView.Recycler recycler, RecyclerView.State state, LayoutState layoutState, LayoutChunkResult result) {
        super.a(recycler, state, layoutState, result);
        // Adding MARGIN to each chunk after the base layout is what puts the gap between
        // consecutive pages.
        result.a += MARGIN;
    }

    /**
     * The offset is the first child's edge plus delta strides. For example, left -200, width 1080,
     * delta 2 gives -200 + 1160 * 2 = 2120. When m is true, the horizontal sign flips.
     */
    public void scrollToPage(RecyclerView recyclerView, int position) {
        View view = g(0);
        int x = 0;
        int y = 0;
        int delta = position - d(view);

        if (j == 1) {
            y = view.getTop() + (view.getHeight() + MARGIN) * delta;
        } else {
            x = view.getLeft() + (view.getWidth() + MARGIN) * delta * (m ? -1 : 1);
        }
        recyclerView.a(x, y);
    }

    /**
     * Only the first two children are compared, and the one whose center is nearer the viewport
     * center wins; a tie keeps the first.
     */
    public View findCenterPage() {
        View child1 = g(0);
        View result = child1;
        View child2 = g(1);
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
        for (int i = 0; i < r(); i++) {
            View child = g(i);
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
        int lastIndex = d(child);

        if (j == 1) {
            // When j is 1, the vertical velocity stands in for the horizontal one.
            vx = vy;
        }
        if (Math.abs(vx) < minFlingVelocity) {
            recyclerView.a(lastIndex);
            return;
        }

        // The step is -1 when m equals (vx > 0) and +1 otherwise, so m reverses which fling
        // direction advances.
        int delta = (m == vx > 0) ? -1 : 1;
        boolean nestedScrolled;
        PageAdapter.ViewHolder holder = (PageAdapter.ViewHolder) recyclerView.a(child);
        if (j == 1) {
            nestedScrolled = holder.imageView.scrollContent(0, delta);
        } else {
            nestedScrolled = holder.imageView.scrollContent(delta, 0);
        }
        if (!nestedScrolled) {
            lastIndex += delta;
        }
        // The index is clamped only at zero; no upper bound is applied here.
        if (lastIndex < 0) {
            lastIndex = 0;
        }

        if (nestedScrolled) {
            recyclerView.b(lastIndex);
        } else {
            recyclerView.a(lastIndex);
        }
    }

    private int getViewportCenter() {
        if (l != null) {
            int center1 = (l.c() + l.d()) / 2;
            return center1;
        }
        return 0;
    }

    private int getViewCenter(View view) {
        int start, end;
        if (j == 1) {
            start = view.getTop();
            end = view.getBottom();
        } else {
            start = view.getLeft();
            end = view.getRight();
        }
        return (start + end) / 2;
    }
}
