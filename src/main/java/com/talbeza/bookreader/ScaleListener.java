/*
 * Callback contract for zooming. Three calls bracket a pinch, each with a PinchEvent, and
 * onScaleChanged hands over the visible page areas once the scale has changed.
 */
package com.talbeza.bookreader;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EventListener;

/**
 * ピンチ操作と拡大率の変化を通知するリスナ。
 */
public interface ScaleListener extends EventListener {

    /**
     * A pinch gesture: the scale reached so far and the finger positions, which are null while
     * the pinch goes on.
     */
    class PinchEvent {
        /**
         * Both fields are final, so a listener may keep an event, though the elements of the array
         * itself can still be changed.
         */
        public final float scale;
        @Nullable
        public final PointF[] points;

        public PinchEvent(float scale, @Nullable PointF[] points) {
            this.scale = scale;
            this.points = points;
        }
    }

    void onPinchStart(@NonNull PinchEvent event);

    void onPinch(@NonNull PinchEvent event);

    void onPinchEnd(@NonNull PinchEvent event);

    /**
     * Called with the visible page areas after the scale has changed.
     */
    void onScaleChanged(@NonNull PageArea[] pageAreas);
}
