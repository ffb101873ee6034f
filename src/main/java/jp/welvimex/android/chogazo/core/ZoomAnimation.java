/*
 * Changes the zoom of a BookView's pager about a pivot point, either in steps over several frames
 * or at once. startAnimation refuses while another run is live or the center sheet is not settled.
 * It then picks a one-shot animator for scroll transitions or a frame-by-frame one otherwise, and
 * runs the first step at once. The animation field is the shared state: it is non-null while an
 * animator is live, and each animator clears it when it finishes or aborts. Pager changes are made
 * while holding BookPager.lock.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;

class ZoomAnimation {
    private interface Animator extends Runnable {
        void cancel();
    }

    private final BookView view;
    private Animator animation;

    ZoomAnimation(@NonNull BookView view) {
        this.view = view;
    }

    boolean startAnimation(float pivotX, float pivotY, float targetZoom, boolean animated) {
        if (isAnimating()) {
            return false;
        }

        BookPager pager = view.getPager();
        if (pager == null || !pager.isCenterSheetSettled()) {
            return false;
        }

        if (view.isScrollTransition()) {
            animation = new ContinuousSheetZoomAnimator(pager, pivotX, pivotY, targetZoom, animated);
        } else {
            // The constructor changes the pager's zoom and center sheet offset, so it runs under
            // the pager lock.
            synchronized (BookPager.lock) {
                animation = new ContentZoomAnimator(pager, pivotX, pivotY, targetZoom, animated);
            }
        }
        animation.run();
        return true;
    }

    boolean isAnimating() {
        return animation != null;
    }

    /**
     * Only sets a flag. The stepped animator sees it on its next frame and clears the animation
     * field without sending the completion notice; the scroll animator ignores it.
     */
    void cancelAnimation() {
        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * Steps the zoom linearly over ten frames of 30 out of a budget of 300, or in one frame when
     * not animated, while moving the center sheet from its current origin to a clamped target.
     */
    private class ContentZoomAnimator implements Animator {
        private final float startPivotX;
        private final float startPivotY;
        private final float targetX;
        private final float targetY;
        private final float scaleRatioX;
        private final float scaleRatioY;
        private final float targetZoom;
        private final float zoomStep;
        private final float frameTime;
        private final BookPager pager;

        private float currentX;
        private float currentY;
        private float currentZoom;
        private float remainingTime;
        private boolean cancelled;

        ContentZoomAnimator(@NonNull BookPager pager,
                            float pivotX,
                            float pivotY,
                            float targetZoom,
                            boolean animated) {
            this.pager = pager;

            float curZoom = pager.getCenterSheetZoom();
            float sheetX = pager.getCenterSheetX();
            float sheetY = pager.getCenterSheetY();
            float sheetWidth = pager.getCenterSheetWidth();
            float sheetHeight = pager.getCenterSheetHeight();
            float centerX = view.getWidth() / 2.0f;
            float centerY = view.getHeight() / 2.0f;
            startPivotX = pager.getCenterSheetX();
            startPivotY = pager.getCenterSheetY();
            // Zoom is set to the target temporarily so the clamps and the center-sheet size
            // reflect the zoomed state. It is restored below, and that order must be kept.
            pager.setZoom(targetZoom);
            // The target origin scales the sheet origin about the pivot and shifts it so the pivot
            // lands at the view center. Example: sheetX 0, pivotX 200, zoom 1 to 2 and view width
            // 1080 give (0 - 200) * 2 + 540 = 140 before clamping.
            float alpha = targetZoom / curZoom;
            this.targetX = pager.clampCenterX((sheetX - pivotX) * alpha + centerX);
            this.targetY = pager.clampCenterY((sheetY - pivotY) * alpha + centerY);
            float dx1 = sheetX - this.targetX;
            float dx2 = view.getWidth() - sheetWidth - sheetX;
            float dx3 = view.getWidth() - pager.getCenterSheetWidth() - this.targetX;
            // This sum reduces to the growth in sheet width, so scaleRatioX is horizontal travel
            // per unit of width change. run adds each frame's width change times this ratio, so
            // the moves add up to targetX - sheetX. Example: width 500 to 1000 and travel -200
            // give a ratio of 0.4.
            float dx2dx1 = (dx2 - dx3) + dx1;
            // A ratio of 1 avoids dividing by zero when the sheet width is the same at both zoom
            // levels.
            if (dx2dx1 == 0.0f) {
                scaleRatioX = 1.0f;
            } else {
                scaleRatioX = dx1 / dx2dx1;
            }
            float dy1 = sheetY - this.targetY;
            float dy2 = view.getHeight() - sheetHeight - sheetY;
            float dy3 = view.getHeight() - pager.getCenterSheetHeight() - this.targetY;
            float dy2dy1 = (dy2 - dy3) + dy1;
            if (dy2dy1 == 0.0f) {
                scaleRatioY = 1.0f;
            } else {
                scaleRatioY = dy1 / dy2dy1;
            }
            pager.setCenterSheetOffset(targetX, this.targetY, targetZoom, curZoom < targetZoom);
            pager.setZoom(curZoom);
            this.targetZoom = targetZoom;
            // Ten equal zoom steps. 300 / 30 also gives ten animated frames, while without
            // animation the first frame uses the whole 300 and jumps to the target.
            zoomStep = (this.targetZoom - curZoom) / 10.0f;
            frameTime = animated ? 30.0f : 300.0f;
            currentX = sheetX;
            currentY = sheetY;
            currentZoom = curZoom;
            remainingTime = 300.0f;
            cancelled = false;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Stops without any notice if the pager was replaced, the center sheet is not settled,
            // or cancel was called from outside.
            if (pager != view.getPager() || !pager.isCenterSheetSettled() || cancelled) {
                animation = null;
                return;
            }

            remainingTime -= frameTime;
            currentZoom += zoomStep;
            // On the last frame the exact target zoom and position replace the stepped values, and
            // cancel() marks the frame as final so completion is announced below.
            if (remainingTime <= 0.0f) {
                currentZoom = targetZoom;
                cancel();
            }
            synchronized (BookPager.lock) {
                // Pure pan when the zoom does not change: ten equal moves toward the target when
                // animated, one when not.
                if (zoomStep == 0.0f) {
                    currentX += (targetX - startPivotX) / (300.0f / frameTime);
                    currentY += (targetY - startPivotY) / (300.0f / frameTime);
                } else {
                    // The position follows the change in sheet size caused by this frame's zoom
                    // step, scaled by the ratios from the constructor.
                    float prevSheetWidth = pager.getCenterSheetWidth();
                    float prevSheetHeight = pager.getCenterSheetHeight();
                    pager.setZoom(currentZoom);
                    float dw = prevSheetWidth - pager.getCenterSheetWidth();
                    float dh = prevSheetHeight - pager.getCenterSheetHeight();
                    currentX += dw * scaleRatioX;
                    currentY += dh * scaleRatioY;
                }
                if (remainingTime <= 0.0f) {
                    currentX = targetX;
                    currentY = targetY;
                }
                pager.applyPosition(currentX, currentY, false);
                pager.refreshSideSheets();
            }
            view.requestRender();
            view.getOnDrawingAreaChangedNotifier().notifyIfChanged();
            // The final frame announces that page manipulation is complete and frees the field;
            // otherwise the next frame is scheduled through the view's animation callback.
            if (cancelled) {
                view.getPageManipulationCompleteNotifier().notifyChanged();
                animation = null;
            } else {
                view.postInvalidate();
                ViewCompat.postOnAnimation(view, this);
            }
        }
    }

    /**
     * Applies the target zoom in one step and scrolls the pager by an amount derived from the
     * pivot; it finishes within its first run, so cancel has nothing to stop.
     */
    private class ContinuousSheetZoomAnimator implements Animator {
        private final float offsetX;
        private final float offsetY;
        private final float pivotX;
        private final float pivotY;
        private final float targetZoom;
        private final BookPager pager;

        ContinuousSheetZoomAnimator(@NonNull BookPager pager,
                                    float pivotX,
                                    float pivotY,
                                    float targetZoom,
                                    boolean animated) {
            this.pager = pager;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.targetZoom = targetZoom;
            // Pager position relative to the pivot, taken when the animator is created.
            offsetX = this.pager.getPositionX() - this.pivotX;
            offsetY = this.pager.getPositionY() - this.pivotY;
        }

        @Override
        public void cancel() {
            // no-op.
        }

        @Override
        public void run() {
            synchronized (BookPager.lock) {
                float spinePosition = pager.findScrollOffset(offsetX, offsetY);

                float targetPositionX;
                float targetPositionY;
                if (view.isVerticalScroll()) {
                    targetPositionX = offsetX;
                    targetPositionY = offsetY + spinePosition;
                } else {
                    targetPositionX = offsetX - spinePosition + view.getWidth();
                    targetPositionY = offsetY;
                }
                // The scroll amount on each axis is t - alpha * t plus the pivot minus half the
                // view size, where t is the position computed above. Example: alpha 2, t 100,
                // pivotX 300 and width 1080 give 100 - 200 + 300 - 540 = -340.
                float alpha = targetZoom / pager.getCenterSheetZoom();
                targetPositionX = targetPositionX - alpha * targetPositionX +
                        pivotX - (view.getWidth() / 2.0f);
                targetPositionY = targetPositionY - alpha * targetPositionY +
                        pivotY - (view.getHeight() / 2.0f);

                pager.setZoom(targetZoom);
                pager.scrollBy(targetPositionX, targetPositionY);
                pager.resetPositions();
                pager.refreshSideSheets();
            }
            view.requestRender();
            view.getOnDrawingAreaChangedNotifier().notifyIfChanged();
            // Completion is always announced and the field freed here, since this animator never
            // schedules itself again.
            view.getPageManipulationCompleteNotifier().notifyChanged();
            animation = null;
        }
    }
}
