/*
 * Draws a single indicator drawable, either the primary or the secondary, centered in the view. It
 * draws only right after showKey has been given a key it has not seen since the last reset. Seen
 * keys are kept in a set: showKey adds to it and reset clears it. setSize hides the indicator
 * until a new key arrives. Both drawables use this view as their callback, and verifyDrawable
 * accepts them, so their own redraw requests reach this view. The boundsApplied flag skips
 * recentering until a drawable, the key or the visibility changes.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * The UI which indicates currently scrolling direction.
 */
class ScrollIndicatorView extends View {

    @Nullable private Drawable primaryDrawable;
    @Nullable private Drawable secondaryDrawable;

    private int viewWidth;
    private int viewHeight;

    /**
     * Keys already shown since the last reset. keyAdded records whether the latest showKey brought
     * a new key, and onDraw draws nothing unless it did.
     */
    private final Set<String> keys = new HashSet<>();
    private boolean keyAdded = false;

    /**
     * Dirty flag for optimization.
     * It is set to {@code false} whenever drawables or the shown key change,
     * and set to {@code true} after drawables' bounds are re-calculated.
     */
    private boolean boundsApplied = false;

    /*
     * At this moment, only one of which is visible at once.
     */
    private boolean secondaryVisible = false;
    /**
     * If both flags are true, onDraw draws only the primary drawable.
     */
    private boolean primaryVisible = false;

    ScrollIndicatorView(Context context) {
        super(context);
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!keyAdded) {
            return;
        }

        if (primaryVisible) {
            if (primaryDrawable != null) {
                primaryDrawable.draw(canvas);
            }
        } else if (secondaryVisible) {
            if (secondaryDrawable != null) {
                secondaryDrawable.draw(canvas);
            }
        }
    }

    /**
     * Returning true for the two indicator drawables lets the view accept the invalidate and
     * scheduling requests they send through the callback set to this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        if (who != null && (who.equals(primaryDrawable) || who.equals(secondaryDrawable))) {
            return true;
        } else {
            return super.verifyDrawable(who);
        }
    }

    void setPrimaryDrawable(@Nullable Drawable scrollIndicator) {
        boundsApplied = false;
        // Clearing the old drawable's callback and unscheduling its pending actions stops it from
        // invalidating this view after it is replaced.
        this.unbindDrawable(this.primaryDrawable);
        this.primaryDrawable = scrollIndicator;
        if (this.primaryDrawable != null) {
            this.primaryDrawable.setCallback(this);
        }
        this.updateDrawables();
    }

    void setSecondaryDrawable(@Nullable Drawable secondaryIndicator) {
        boundsApplied = false;
        this.unbindDrawable(this.secondaryDrawable);
        this.secondaryDrawable = secondaryIndicator;
        if (this.secondaryDrawable != null) {
            this.secondaryDrawable.setCallback(this);
        }
        this.updateDrawables();
    }

    void showKey(String key, boolean secondary, boolean primary) {
        boundsApplied = false;

        // NOTE: keyAdded value will be true if newly added.
        this.keyAdded = this.keys.add(key);
        this.secondaryVisible = secondary;
        this.primaryVisible = primary;
        this.updateDrawables();
        // Redraws so the indicator appears for a new key, or disappears when the key was already
        // seen.
        this.invalidate();
    }

    void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Clears keyAdded, which hides the indicator until a key not yet in the set is shown.
        // Bounds are recentered on the new size only at the next showKey or set*Drawable, because
        // those calls clear boundsApplied.
        this.keyAdded = false;
        this.invalidate();
    }

    void reset() {
        this.keys.clear();
        // Seeding the set with null makes showKey(null, ...) count as already seen, so it draws
        // nothing.
        this.keys.add(null); // initial value
        this.boundsApplied = false;
    }

    private void unbindDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        drawable.setCallback(null);
        this.unscheduleDrawable(drawable);
    }

    private void updateDrawables() {
        // check for performance.
        if (this.boundsApplied) {
            return;
        }
        this.updateDrawable(this.primaryDrawable, this.primaryVisible);
        this.updateDrawable(this.secondaryDrawable, this.secondaryVisible);
    }

    private void updateDrawable(Drawable drawable, boolean visible) {
        if (drawable == null) {
            return;
        }

        this.centerDrawable(drawable);
        // boundsApplied becomes true only when a drawable is actually made visible. Updates with
        // nothing visible are therefore recomputed on the next call.
        if (this.keyAdded && visible) {
            drawable.setVisible(this.keyAdded && visible, true);
            this.boundsApplied = true;
        }
    }

    /**
     * center the passed drawable.
     * @param drawable The drawable to be centered.
     */
    private void centerDrawable(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size reports a negative value, and is stretched to fill
        // the whole view.
        if (width < 0 || height < 0) {
            drawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
        } else {
            int cx = this.viewWidth - width;
            int cy = this.viewHeight - height;
            // Example: a 100x60 view and a 40x20 drawable give dx=30 and dy=20, so the bounds are
            // (30,20,70,40). A drawable larger than the view gets negative offsets and overhangs
            // both sides equally.
            int dx = cx / 2;
            int dy = cy / 2;
            drawable.setBounds(dx, dy, width + dx, height + dy);
        }
    }
}
