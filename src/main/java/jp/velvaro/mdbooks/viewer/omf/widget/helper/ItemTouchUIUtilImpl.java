/*
 * Moves an item view that is being dragged or swiped by translating it, and on newer platforms
 * lifts it above its siblings while it is active. BaseImpl only sets and resets the translation.
 * Api21Impl adds elevation: it stores the view's previous elevation in a view tag on the first
 * active frame and restores it in clearView, so each gesture's onDraw calls must end with
 * clearView.
 */
package jp.velvaro.mdbooks.viewer.omf.widget.helper;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.view.View;

import jp.velvaro.mdbooks.viewer.R;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;

/**
 * Package private class that is used to support different Android versions.
 */
class ItemTouchUIUtilImpl {

    /**
     * Draws the moved item only through view translation and leaves the canvas untouched.
     */
    static class BaseImpl implements ItemTouchUIUtil {

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX,
                           float dY, int actionState, boolean isCurrentlyActive) {
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX,
                               float dY, int actionState, boolean isCurrentlyActive) {
        }

        @Override
        public void onSelected(View view) {
        }

        @Override
        public void clearView(View view) {
            view.setTranslationX(0f);
            view.setTranslationY(0f);
        }
    }

    static class Api21Impl extends BaseImpl {

        /**
         * Returns the highest elevation among the RecyclerView's other children, or 0 when there
         * are none, so the moved view can be placed one unit above all of them.
         */
        private float findMaxElevation(RecyclerView recyclerView, View itemView) {
            final int childCount = recyclerView.getChildCount();
            float max = 0;
            for (int i = 0; i < childCount; i++) {
                final View child = recyclerView.getChildAt(i);
                // Skips the moved view so its own raised elevation is not counted on a later
                // frame.
                if (child == itemView) {
                    continue;
                }
                final float elevation = ViewCompat.getElevation(child);
                if (elevation > max) {
                    max = elevation;
                }
            }
            return max;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX,
                           float dY, int actionState, boolean isCurrentlyActive) {
            if (isCurrentlyActive) {
                Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                // The tag is set only when absent, so the raise happens once per gesture instead
                // of growing every frame; siblings at elevations 2 and 4 give 5.
                if (originalElevation == null) {
                    originalElevation = ViewCompat.getElevation(view);
                    final float newElevation = 1f + findMaxElevation(recyclerView, view);
                    ViewCompat.setElevation(view, newElevation);
                    view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
            super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(View view) {
            final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            // Restores only a stored Float, then clears the tag so the next gesture records a
            // fresh original.
            if (tag != null && tag instanceof Float) {
                ViewCompat.setElevation(view, (Float) tag);
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }
    }

}
