/*
 * Tints one wrapped drawable by state. On each state change, the colour that the ColorStateList
 * gives for that state becomes an SRC_IN colour filter.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Shows a drawable in the colour that a ColorStateList gives for the current state.
 */
public class ColoredStateListDrawable extends LayerDrawable {
    private ColorStateList colors;

    public ColoredStateListDrawable(Drawable drawable) {
        super(new Drawable[]{drawable});
    }

    public void setColorStateList(ColorStateList colors) {
        this.colors = colors;
        // Applies the new colours to the current state at once instead of waiting for the next
        // state change.
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the host view passes every state change on to onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = super.onStateChange(state);
        if (colors == null) {
            return changed;
        }
        setColorFilter(colors.getColorForState(state, colors.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        // Returning true makes the host redraw with the new filter even when the layer reported no
        // change.
        return true;
    }
}
