/*
 * Turns touch events into transforms applied through a ViewScrollAdapter. Pinches, drags, flings,
 * double-tap animations and layouts all end in apply, which clamps or centres the scroll for the
 * given scale, writes the transform and calls onZoomScroll. The scaling and flinging flags, shared
 * between callbacks, let a pinch block dragging and a new touch stop a fling.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

/**
 * Pinch zoom, drag, fling and double-tap zoom for the view of a ViewScrollAdapter. The content is
 * kept inside the viewport (centred when smaller); pulls past an edge and flings that hit one are
 * reported by edge: 0 left, 1 top, 2 right, 3 bottom.
 */
public class ZoomScrollHelper {
    public interface OnZoomScrollListener {
        void onAbsorb(int edge, float velocity);

        void onPull(int edge, float ratio, float displacement);

        void onZoomScroll();

        void onRelease();
    }

    private final ViewScrollAdapter adapter;
    private final OnZoomScrollListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    /**
     * Kept so that a new double tap can cancel a zoom animation that is still running.
     */
    private ValueAnimator animator;
    private boolean scaling;
    private boolean scrolling;
    private boolean flinging;
    private float minScale = 1f;
    private float maxScale = 3f;
    private float doubleTapToScale = 2f;

    public ZoomScrollHelper(ViewScrollAdapter adapter, OnZoomScrollListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        Context context = adapter.getView().getContext();
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to its previous callback, so it multiplies the
                // current scale, and zoomTo clamps the product.
                zoomTo(adapter.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching down stops a running fling: the scroller is finished, and the frame
                // loop in fling exits once it sees flinging false.
                scroller.forceFinished(true);
                flinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Drags are ignored during a pinch, so two-finger movement only zooms.
                if (scaling) return false;
                scrolling = true;
                scrollBy(dx, dy, e2);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                fling(vx, vy);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in unless the scale is already near the double-tap scale, otherwise back
                // out. With doubleTapToScale 2, a scale of 1.5 goes to 2, while 1.8 or more goes
                // to minScale.
                float target = adapter.getScale() < doubleTapToScale * 0.9f ? doubleTapToScale : minScale;
                animateZoom(target, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Keeps the content inside the viewport after a layout. */
    public void onLayout() {
        apply(adapter.getScale(), adapter.getScrollX(), adapter.getScrollY());
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so scaling is already set when the gesture detector
        // delivers onScroll for the same event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Every lift or cancel clears scrolling and calls onRelease, even when no pull was
        // reported.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scrolling = false;
            listener.onRelease();
        }
        // The event is always claimed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float old = adapter.getScale();
        // The requested scale is clamped to the range minScale to maxScale before the scroll is
        // worked out.
        scale = Math.max(minScale, Math.min(maxScale, scale));
        // the content point under the focus stays under it
        float x = (adapter.getScrollX() + focusX) * scale / old - focusX;
        float y = (adapter.getScrollY() + focusY) * scale / old - focusY;
        // With scroll 0, focus 100 and a zoom from 1 to 2, x = (0 + 100) * 2 / 1 - 100 = 100, so
        // the point that was at 100 sits at 200 - 100 = 100 again. apply may still clamp this at
        // an edge.
        apply(scale, x, y);
    }

    private void animateZoom(float target, final float focusX, final float focusY) {
        if (animator != null) animator.cancel();
        // Each frame zooms to the animated scale around the tap point, starting from the current
        // scale, over 250 ms.
        animator = ValueAnimator.ofFloat(adapter.getScale(), target).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomTo((Float) animation.getAnimatedValue(), focusX, focusY);
            }
        });
        animator.start();
    }

    private void scrollBy(float dx, float dy, MotionEvent event) {
        float x = adapter.getScrollX() + dx;
        float y = adapter.getScrollY() + dy;
        float maxX = maxScrollX(), maxY = maxScrollY();
        int width = adapter.getViewportWidth(), height = adapter.getViewportHeight();
        // The ratio is the overshoot divided by the viewport size: negative past the left or top
        // edge and positive past the right or bottom. The third value is the finger's position
        // along that edge, mirrored for the right and bottom edges. The overshoot is only
        // reported, and apply then clamps it.
        if (x < 0) listener.onPull(0, x / width, event.getY() / height);
        if (x > maxX) listener.onPull(2, (x - maxX) / width, 1 - event.getY() / height);
        if (y < 0) listener.onPull(1, y / height, event.getX() / width);
        if (y > maxY) listener.onPull(3, (y - maxY) / height, 1 - event.getX() / width);
        apply(adapter.getScale(), x, y);
    }

    private void fling(float vx, float vy) {
        flinging = true;
        // Velocities are negated because moving the finger right scrolls toward the left edge. The
        // scroller is held between 0 and the scroll limit at the current scale.
        scroller.fling((int) adapter.getScrollX(), (int) adapter.getScrollY(), (int) -vx, (int) -vy,
                0, (int) maxScrollX(), 0, (int) maxScrollY());
        adapter.getView().postOnAnimation(new Runnable() {
            @Override
            public void run() {
                // The loop ends when a touch has cleared flinging or the scroller has finished;
                // otherwise it reposts itself every animation frame.
                if (!flinging || !scroller.computeScrollOffset()) {
                    flinging = false;
                    return;
                }
                int x = scroller.getCurrX(), y = scroller.getCurrY();
                float v = scroller.getCurrVelocity();
                // vx and vy are the negated total travel of the fling, so a positive value means
                // it heads toward the left or top edge. At that edge, onAbsorb gets the current
                // speed on every frame the fling stays there.
                if (x <= 0 && vx() > 0) listener.onAbsorb(0, v);
                else if (x >= maxScrollX() && vx() < 0) listener.onAbsorb(2, v);
                if (y <= 0 && vy() > 0) listener.onAbsorb(1, v);
                else if (y >= maxScrollY() && vy() < 0) listener.onAbsorb(3, v);
                apply(adapter.getScale(), x, y);
                adapter.getView().postOnAnimation(this);
            }

            private float vx() {
                return -(scroller.getFinalX() - scroller.getStartX());
            }

            private float vy() {
                return -(scroller.getFinalY() - scroller.getStartY());
            }
        });
    }

    private float maxScrollX() {
        // Zero when the scaled content fits, so an axis that fits can neither scroll nor fling.
        return Math.max(0, adapter.getContentWidth() * adapter.getScale() - adapter.getViewportWidth());
    }

    private float maxScrollY() {
        return Math.max(0, adapter.getContentHeight() * adapter.getScale() - adapter.getViewportHeight());
    }

    /** Sets the transform with the content kept inside the viewport, or centred when smaller. */
    private void apply(float scale, float x, float y) {
        float contentWidth = adapter.getContentWidth() * scale;
        float contentHeight = adapter.getContentHeight() * scale;
        float width = adapter.getViewportWidth(), height = adapter.getViewportHeight();
        // A smaller axis gets a negative scroll that centres it: a viewport of 1000 and scaled
        // content of 600 give x = -200, so the content spans 200 to 800. A larger axis is clamped
        // between 0 and contentWidth - width.
        x = contentWidth < width ? -(width - contentWidth) / 2 : Math.max(0, Math.min(x, contentWidth - width));
        y = contentHeight < height ? -(height - contentHeight) / 2 : Math.max(0, Math.min(y, contentHeight - height));
        adapter.setTransform(scale, x, y);
        listener.onZoomScroll();
    }

    public boolean isScaling() {
        return scaling;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public boolean isFlinging() {
        return flinging;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public float getMinScale() {
        return minScale;
    }

    public void setMinScale(float minScale) {
        // A new limit takes effect on the next zoom, and the current scale is not adjusted.
        this.minScale = minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public float getDoubleTapToScale() {
        return doubleTapToScale;
    }

    public void setDoubleTapToScale(float doubleTapToScale) {
        this.doubleTapToScale = doubleTapToScale;
    }
}
