package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import jp.velvaro.mdbooks.viewer.omf.widget.LinearSmoothScroller;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

/**
 * Smooth scroller whose duration scales with the pixel distance it was built with.
 */
public abstract class PageSmoothScroller extends LinearSmoothScroller {

    private final boolean forward;
    private final float distance;
    private final float duration;

    public PageSmoothScroller(Context context, boolean forward, int distance) {
        super(context);
        this.forward = forward;
        this.distance = distance;
        int MAX_DURATION = 1000;

        // duration grows with the distance, fixed for long jumps
        float millisecPerPixel = a(context.getResources().getDisplayMetrics());
        // Below 10000 pixels the duration is |distance| times a(...); at or above that it is
        // MAX_DURATION. For example, 2320 px at 0.5 ms/px gives 1160 ms.
        duration = distance < 10000 ? (int) (Math.abs(distance) * millisecPerPixel) : MAX_DURATION;
    }

    @Override
    protected float a(DisplayMetrics displayMetrics) {
        return super.a(displayMetrics);
    }

    @Override
    protected int b(int dx) {
        return (int) Math.ceil(super.c(dx) / 0.3356);
    }

    @Override
    protected int c(int dx) {
        // Time scales linearly with dx: half the distance takes half the duration.
        float proportion = dx / distance;
        return (int) (duration * proportion);
    }

    @Override
    protected int a() {
        return forward ? 1 : -1;
    }

    @Override
    protected int b() {
        return -1;
    }

    @Override
    protected void a(RecyclerView.SmoothScroller.Action action) {
        PointF pointF = a(i());
        if (pointF != null && (pointF.x != 0 || pointF.y != 0)) {
            a(pointF);
            d = pointF;

            // The vector is scaled by 10000 to set a far interim target, and c(10000) gives the
            // matching time.
            this.e = (int) (pointF.x * 10000);
            this.f = (int) (pointF.y * 10000);
            int duration = c(10000);
            // aim 20% past the interim target
            action.a((int) (this.e * 1.2f), (int) (this.f * 1.2f), (int) (duration * 1.2f), this.c);
            return;
        }
        Log.e("LinearSmoothScroller",
                "To support smooth scrolling, you should override \nLayoutManager#computeScrollVectorForPosition.\nFalling back to instant scroll");
        // With a null or zero vector there is nothing to scale, so the target index is read before
        // f() and then passed to f(target).
        int target = i();
        f();
        f(target);
    }
}
