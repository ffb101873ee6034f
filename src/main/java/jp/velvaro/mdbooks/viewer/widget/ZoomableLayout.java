/*
 * Wraps a single child view so that pinch, scroll, fling and double-tap gestures zoom and pan it,
 * and draws a stretch glow on each of four edges when the content is pulled past a bound. A
 * ZoomScrollHelper receives every touch event and moves the child through a ViewScrollAdapter. It
 * calls back into this layout, which feeds four EdgeEffect objects, invalidates, and relays edge
 * and zoom changes to an optional OnZoomScrollListener. The helper, effects and matrices are built
 * when a child is inflated or added, and layout, touch dispatch and the scale accessors all depend
 * on them existing.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

public class ZoomableLayout extends FrameLayout {
    private ZoomScrollHelper helper;
    private EdgeEffect[] edgeEffects;
    private Matrix[] edgeMatrices;
    private OnTouchListener touchListener;

    /**
     * Builds a fresh helper, effects and matrices around child 0. Each call from onFinishInflate
     * or addView replaces the previous ones. With no child it returns and leaves them unset.
     */
    private void setupHelper() {
        if (getChildCount() == 0) {
            return;
        }
        final View child = getChildAt(0);
        // There is one effect and one matrix per edge. The helper's edge index picks the slot, so
        // both arrays share the same four-entry order.
        this.edgeEffects = new EdgeEffect[] { new EdgeEffect(getContext()), new EdgeEffect(getContext()), new EdgeEffect(getContext()), new EdgeEffect(getContext()) };
        this.edgeMatrices = new Matrix[] { new Matrix(), new Matrix(), new Matrix(), new Matrix() };
        this.helper = new ZoomScrollHelper(new ViewScrollAdapter(child), new ZoomScrollHelper.OnZoomScrollListener() {
            // The helper reports fling velocity as a float but EdgeEffect takes an int, so it is
            // rounded; for example, 1234.6 becomes 1235.
            public void onAbsorb(int index, float velocity) {
                edgeEffects[index].onAbsorb(Math.round(velocity));
                if (zoomScrollListener != null) {
                    zoomScrollListener.onEdgeAbsorb(index);
                }
                postInvalidate();
            }

            public void onPull(int index, float ratio, float displacement) {
                // The sign is dropped so a pull in either direction grows the glow. The
                // two-argument onPull with displacement exists only from API 21, so older devices
                // pass the ratio alone.
                float ratio2 = Math.abs(ratio);
                if (Build.VERSION.SDK_INT >= 21) {
                    edgeEffects[index].onPull(ratio2, displacement);
                } else {
                    edgeEffects[index].onPull(ratio2);
                }
                postInvalidate();
            }

            public void onZoomScroll() {
                if (zoomScrollListener != null) {
                    zoomScrollListener.onZoomScrollChanged();
                }
            }

            public void onRelease() {
                // Only effects still showing are released and reported, so the listener hears
                // onEdgeRelease once for each edge that was glowing.
                for (int i=0 ; i<edgeEffects.length ; i++) {
                    if (edgeEffects[i].isFinished()) {
                        continue;
                    }
                    edgeEffects[i].onRelease();
                    if (zoomScrollListener != null) {
                        zoomScrollListener.onEdgeRelease(i);
                    }
                }
                postInvalidate();
            }
        });
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The helper learns the new size first, then each effect is sized. Edges 0 and 2 get
        // height and width swapped because they are drawn through a rotated matrix.
        this.helper.onLayout();
        this.edgeEffects[0].setSize(getHeight(), getWidth());
        this.edgeEffects[1].setSize(getWidth(), getHeight());
        this.edgeEffects[2].setSize(getHeight(), getWidth());
        this.edgeEffects[3].setSize(getWidth(), getHeight());
        // Orient each edge effect towards its side of the view
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Each matrix changed here starts with a set call before any pre call, so repeated layouts
        // do not pile up transforms.
        this.edgeMatrices[0].setRotate(90f, (float) centerX, (float) centerX);
        this.edgeMatrices[2].setRotate(90f, (float) centerX, (float) centerX);
        this.edgeMatrices[0].preScale(1.0f, -1.0f, 0, centerX);
        this.edgeMatrices[3].setScale(1.0f, -1.0f, 0, centerY);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The helper sees each event before the children, so it can decide whether a gesture has
        // started.
        this.helper.onTouchEvent(ev);
        // Children get a cancel while the helper is handling a gesture
        if (this.helper.isScaling() || this.helper.isScrolling() || this.helper.isFlinging() || this.helper.isAnimating()) {
            // The rewritten action also reaches touchListener below, because the same event object
            // is passed on.
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        postInvalidate();
        super.dispatchTouchEvent(ev);
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        // Always reports the event as handled, so this layout keeps receiving the rest of the
        // gesture whatever the children return. The listener's own result is ignored.
        return true;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Edges are drawn after the children so the glow sits on top of the content.
        super.dispatchDraw(canvas);
        drawEdgeEffect(canvas, 0);
        drawEdgeEffect(canvas, 1);
        drawEdgeEffect(canvas, 2);
        drawEdgeEffect(canvas, 3);
    }

    private void drawEdgeEffect(Canvas canvas, int index) {
        final EdgeEffect edge = this.edgeEffects[index];
        if (edge.isFinished()) {
            return;
        }
        int restoreCount = canvas.save();
        canvas.setMatrix(this.edgeMatrices[index]);
        // draw returns true while the effect is still animating, so another frame is requested
        // until it finishes.
        if (edge.draw(canvas)) {
            postInvalidate();
        }
        // Restoring drops the edge matrix, so the next edge and later drawing start from the saved
        // state.
        canvas.restoreToCount(restoreCount);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // After each add, this one-argument overload rebuilds the helper around child 0.
        setupHelper();
    }

    public float getMinScale() {
        return this.helper.getMinScale();
    }

    public void setMinScale(float minScale) {
        this.helper.setMinScale(minScale);
    }

    public float getMaxScale() {
        return this.helper.getMaxScale();
    }

    public void setMaxScale(float maxScale) {
        this.helper.setMaxScale(maxScale);
    }

    public float getDoubleTapToScale() {
        return this.helper.getDoubleTapToScale();
    }

    public void setDoubleTapToScale(float doubleTapToScale) {
        this.helper.setDoubleTapToScale(doubleTapToScale);
    }

    public OnTouchListener getOnTouchListener() {
        return this.touchListener;
    }

    public void setOnTouchListener(OnTouchListener l) {
        // The listener is kept in a field instead of being handed to View. It is then invoked from
        // dispatchTouchEvent after the children, with every event.
        this.touchListener = l;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setupHelper();
    }

    public boolean performClick() {
        return super.performClick();
    }

    private OnZoomScrollListener zoomScrollListener;

    public OnZoomScrollListener getOnZoomScrollListener() {
        return zoomScrollListener;
    }

    public void setOnZoomScrollListener(OnZoomScrollListener l) {
        zoomScrollListener = l;
    }

    protected ZoomableLayout() {
        super(null);
    }

    public ZoomableLayout(Context context) {
        super(context);
    }

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Edge indices match the slots of the edge effect array above.
     */
    public interface OnZoomScrollListener {
        void onEdgeAbsorb(int edge);
        void onEdgeRelease(int edge);
        void onZoomScrollChanged();
    }
}
