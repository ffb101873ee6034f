package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

/**
 * RecyclerView of pages that draws the touched page over its neighbours and routes position jumps
 * and release handling through PageLayoutManager.
 */
class PageView extends RecyclerView {

    private PageLayoutManager layoutManager;
    private View touchedChild;
    private Listener listener;

    public PageView(Context context) {
        super(context);

        // let children draw outside of their bounds
        setClipChildren(false);
        // set callback to choose raising view (touched page view) above others
        setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            @Override
            public int a(int childCount, int drawIndex) {
                int raisingIndex = indexOfChild(touchedChild);
                // Returns drawIndex unchanged when no page is touched or touchedChild is not
                // attached (-1).
                if (raisingIndex == -1) {
                    return drawIndex;
                } else if (raisingIndex == drawIndex) {
                    return childCount - 1;
                } else if (drawIndex >= raisingIndex) {
                    return drawIndex - 1;
                } else {
                    return drawIndex;
                }
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Use this instead of setLayoutManager; otherwise layoutManager stays null and a(int), touch
     * handling and release handling fail.
     */
    public void setPageLayoutManager(PageLayoutManager layout) {
        super.setLayoutManager(layout);
        this.layoutManager = layout;
    }

    @Override
    public void a(int position) {
        layoutManager.scrollToPage(this, position);
    }

    // also remembers the page under a single touch
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (a(e)) {
            j();
            return true;
        }

        boolean canScrollHorizontally = d.d();
        boolean canScrollVertically = d.e();

        if (l == null) {
            l = VelocityTracker.obtain();
        }
        l.addMovement(e);

        final int action = MotionEventCompat.a(e);
        final int actionIndex = MotionEventCompat.b(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                k = MotionEventCompat.b(e, 0);

                // Adding 0.5f rounds non-negative coordinates to the nearest pixel.
                m = o = (int) (e.getX() + 0.5f);
                n = p = (int) (e.getY() + 0.5f);

                if (j == 2) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(1);
                }
                // The page is recorded only for a single-pointer down, so a later pointer does not
                // change which page is raised.
                if (e.getPointerCount() == 1) {
                    // This is null when the touch lands in a gap, which leaves draw order
                    // unchanged.
                    touchedChild = layoutManager.findPageAt((int) e.getX(), (int) e.getY());
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                k = MotionEventCompat.b(e, actionIndex);
                m = o = (int) (MotionEventCompat.c(e, actionIndex) + 0.5f);
                n = p = (int) (MotionEventCompat.d(e, actionIndex) + 0.5f);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.a(e, k);
                // When pointer id k is missing from this event, the gesture is dropped and false
                // is returned.
                if (index < 0) {
                    Log.e("RecyclerView", "Error processing scroll; pointer index for id " + k + " not found. Did any MotionEvents get skipped?");
                    return false;
                }

                final int x = (int) (MotionEventCompat.c(e, index) + 0.5f);
                final int y = (int) (MotionEventCompat.d(e, index) + 0.5f);
                if (j != 1) {
                    final int dx = x - m;
                    final int dy = y - n;
                    boolean startScroll = false;
                    // A move starts scrolling only past q on an axis that also dominates the
                    // other. o and p are placed on the q boundary, so the first step is just the
                    // excess; for example, dx 30 with q 16 gives a first step of 14.
                    if (canScrollHorizontally && Math.abs(dx) > q && Math.abs(dx) > Math.abs(dy)) {
                        o = m + q * (dx < 0 ? -1 : 1);
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > q && Math.abs(dy) > Math.abs(dx)) {
                        p = n + q * (dy < 0 ? -1 : 1);
                        startScroll = true;
                    }
                    if (startScroll) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setScrollState(1);
                    }
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP: {
                c(e);
                break;
            }

            case MotionEvent.ACTION_UP: {
                l.clear();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                j();
                break;
            }
        }
        return j == 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (b(e)) {
            j();
            return true;
        }
        boolean canScrollHorizontally = d.d();
        boolean canScrollVertically = d.e();

        if (l == null) {
            l = VelocityTracker.obtain();
        }
        l.addMovement(e);

        final int action = MotionEventCompat.a(e);
        final int actionIndex = MotionEventCompat.b(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                k = MotionEventCompat.b(e, 0);

                m = o = (int) (e.getX() + 0.5f);
                n = p = (int) (e.getY() + 0.5f);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                k = MotionEventCompat.b(e, actionIndex);
                m = o = (int) (MotionEventCompat.c(e, actionIndex) + 0.5f);
                n = p = (int) (MotionEventCompat.d(e, actionIndex) + 0.5f);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.a(e, k);
                if (index < 0) {
                    Log.e("RecyclerView", "Error processing scroll; pointer index for id " + k + " not found. Did any MotionEvents get skipped?");
                    return false;
                }
                final int x = (int) (MotionEventCompat.c(e, index) + 0.5f);
                final int y = (int) (MotionEventCompat.d(e, index) + 0.5f);
                if (j != 1) {
                    final int dx = x - m;
                    final int dy = y - n;
                    boolean startScroll = false;
                    if (canScrollHorizontally && Math.abs(dx) > q && Math.abs(dx) > Math.abs(dy)) {
                        o = m + q * (dx < 0 ? -1 : 1);
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > q && Math.abs(dy) > Math.abs(dx)) {
                        p = n + q * (dy < 0 ? -1 : 1);
                        startScroll = true;
                    }
                    if (startScroll) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        setScrollState(1);
                    }
                }

                // The step is measured from o and p, which follow the finger after every move.
                if (j == 1) {
                    final int dx = x - o;
                    final int dy = y - p;
                    a(canScrollHorizontally ? -dx : 0, canScrollVertically ? -dy : 0, e);
                }

                o = x;
                p = y;

                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP: {
                c(e);
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Velocity in pixels per second, capped at r.
                l.computeCurrentVelocity(1000, r);
                // Negated to match the sign passed to a(-dx, ...).
                float xvel = canScrollHorizontally ? -VelocityTrackerCompat.a(l, k) : 0;
                float yvel = canScrollVertically ? -VelocityTrackerCompat.b(l, k) : 0;
                // The scroll state goes back to 0 when there is no velocity or b refuses it.
                if (!(xvel != 0 || yvel != 0) || !b((int) xvel, (int) yvel)) {
                    setScrollState(0);
                }
                // Called on every release, including slow ones, so a release always ends by aiming
                // at a page; the raw touch point picks that page.
                layoutManager.onFling(this, xvel, yvel, e.getX(), e.getY());
                l.clear();
                d();
                // onScrollSettled fires only when hasRunningAnimations() is true.
                if (hasRunningAnimations()) {
                    listener.onScrollSettled();
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                j();
                break;
            }
        }
        return true;
    }

    private boolean hasRunningAnimations() {
        // True when any of e, f, g and h is non-null with a() false; a null one never makes it
        // true.
        return !(e == null || e.a())
                || !(f == null || f.a())
                || !(g == null || g.a())
                || !(h == null || h.a());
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
