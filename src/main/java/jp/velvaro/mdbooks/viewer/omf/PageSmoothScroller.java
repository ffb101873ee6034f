package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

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
        float millisecPerPixel = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
        // Below 10000 pixels the duration is |distance| times the speed per pixel; at or above it is
        // MAX_DURATION. For example, 2320 px at 0.5 ms/px gives 1160 ms.
        duration = distance < 10000 ? (int) (Math.abs(distance) * millisecPerPixel) : MAX_DURATION;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return super.calculateSpeedPerPixel(displayMetrics);
    }

    @Override
    protected int calculateTimeForDeceleration(int dx) {
        return (int) Math.ceil(super.calculateTimeForScrolling(dx) / 0.3356);
    }

    @Override
    protected int calculateTimeForScrolling(int dx) {
        // Time scales linearly with dx: half the distance takes half the duration.
        float proportion = dx / distance;
        return (int) (duration * proportion);
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return forward ? 1 : -1;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return -1;
    }

    @Override
    protected void updateActionForInterimTarget(RecyclerView.SmoothScroller.Action action) {
        PointF pointF = computeScrollVectorForPosition(getTargetPosition());
        if (pointF != null && (pointF.x != 0 || pointF.y != 0)) {
            normalize(pointF);
            mTargetVector = pointF;

            // The vector is scaled by 10000 to set a far interim target, and
            // calculateTimeForScrolling(10000) gives the matching time.
            this.mInterimTargetDx = (int) (pointF.x * 10000);
            this.mInterimTargetDy = (int) (pointF.y * 10000);
            int duration = calculateTimeForScrolling(10000);
            // aim 20% past the interim target
            action.update((int) (this.mInterimTargetDx * 1.2f), (int) (this.mInterimTargetDy * 1.2f), (int) (duration * 1.2f), this.mLinearInterpolator);
            return;
        }
        Log.e("LinearSmoothScroller",
                "To support smooth scrolling, you should override \nLayoutManager#computeScrollVectorForPosition.\nFalling back to instant scroll");
        // With a null or zero vector there is nothing to scale, so the target index is read before
        // stop() and then passed to instantScrollToPosition(target).
        int target = getTargetPosition();
        stop();
        instantScrollToPosition(target);
    }
}
