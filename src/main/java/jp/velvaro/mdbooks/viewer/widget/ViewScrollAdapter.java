/*
 * Maps scroll and zoom onto View properties. Scale sets scaleX and scaleY together, and scroll is
 * the negated translation, so a scroll of 100 moves the view 100 pixels left.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.view.View;

/**
 * Zooms and scrolls a child view inside its parent by scaling it about its top-left corner and
 * translating it.
 */
public class ViewScrollAdapter {
    private final View view;

    public ViewScrollAdapter(View view) {
        this.view = view;
        // A top-left pivot keeps content coordinate 0 at translation 0 at every scale, so the
        // scroll maths need no pivot term.
        view.setPivotX(0);
        view.setPivotY(0);
    }

    View getView() {
        return view;
    }

    int getViewportWidth() {
        // The parent's size is the viewport, so the view must have a parent that is a View.
        return ((View) view.getParent()).getWidth();
    }

    int getViewportHeight() {
        return ((View) view.getParent()).getHeight();
    }

    int getContentWidth() {
        return view.getWidth();
    }

    int getContentHeight() {
        return view.getHeight();
    }

    float getScale() {
        return view.getScaleX();
    }

    float getScrollX() {
        return -view.getTranslationX();
    }

    float getScrollY() {
        return -view.getTranslationY();
    }

    void setTransform(float scale, float scrollX, float scrollY) {
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(-scrollX);
        view.setTranslationY(-scrollY);
    }
}
