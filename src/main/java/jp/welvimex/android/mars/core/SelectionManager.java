/*
 * Tracks the key and start/end bounds of a text selection, and decides whether touches go to the
 * selection handles. onTouchEvent runs a three-state machine. While a selection is active, the
 * touch listener's answer to ACTION_DOWN picks HIT, where each later event of the gesture is
 * forwarded and consumed, or NOT_HIT, where only moves are consumed. ACTION_UP or ACTION_CANCEL
 * returns the machine to UNDECIDED. startSelection and clearBounds raise the start, bounds-changed
 * and finished callbacks, and updateViewRect rescales the stored bounds onto a new view rect.
 * Every listener call must run on the main thread.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

class SelectionManager {
    /**
     * Outcome of the first touch of a gesture; it goes back to UNDECIDED when the gesture ends or
     * resetHandleState is called.
     */
    private enum HandleHitsState {
        UNDECIDED,
        HIT,
        NOT_HIT
    }

    @Nullable
    private MarsView.TouchEventWithSelectingListener touchListener;
    @Nullable
    private MarsView.SelectionEventListener selectionListener;
    /**
     * Set to true only in notifySelectionStart and to false only in notifySelectionEnd.
     */
    private boolean selecting = false;

    private String selectionKey;
    private Rect viewRect;
    private MarsView.SelectionBoundsParams bounds;
    private HandleHitsState handleHitsState = HandleHitsState.UNDECIDED;

    void setSelectionListener(@Nullable MarsView.SelectionEventListener l) {
        selectionListener = l;
    }

    @Nullable
    MarsView.SelectionEventListener getSelectionListener() {
        return selectionListener;
    }

    void setTouchListener(@Nullable MarsView.TouchEventWithSelectingListener l) {
        touchListener = l;
    }

    @Nullable
    MarsView.TouchEventWithSelectingListener getTouchListener() {
        return touchListener;
    }

    @Nullable
    MarsView.SelectionBoundsParams getBounds() {
        return bounds;
    }

    boolean onTouchEvent(@NonNull MotionEvent event) {
        // Outside a selection, every event is left for the caller.
        if (!selecting) {
            return false;
        }
        final int action = event.getAction();
        switch (handleHitsState) {
        case UNDECIDED:
            // Only ACTION_DOWN decides the state; any other action seen while UNDECIDED leaves it
            // unchanged.
            if (action == MotionEvent.ACTION_DOWN) {
                if (dispatchTouch(event)) {
                    handleHitsState = HandleHitsState.HIT;
                    return true;
                } else {
                    handleHitsState = HandleHitsState.NOT_HIT;
                }
            }
            break;
        case HIT:
            // The state resets before dispatch, so the closing UP or CANCEL still reaches the
            // listener while the next gesture starts UNDECIDED.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handleHitsState = HandleHitsState.UNDECIDED;
            }
            dispatchTouch(event);
            return true;
        case NOT_HIT:
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handleHitsState = HandleHitsState.UNDECIDED;
            }
            break;
        }
        // Moves are reported as consumed even when no handle was hit. For example, a drag that
        // missed the handles returns false for DOWN and UP but true for each ACTION_MOVE.
        return action == MotionEvent.ACTION_MOVE;
    }

    void updateViewRect(@NonNull Rect newRect) {
        Rect oldRect = viewRect;
        viewRect = newRect;
        // Without a previous rect or current bounds there is nothing to map, but the new rect is
        // still stored for the next call.
        if (oldRect == null || bounds == null) {
            return;
        }
        Rect startRect = bounds.startRect;
        Rect endRect = bounds.endRect;

        // Map the current selection bounds from the old view rect onto the new one.
        float scale = (float) newRect.width() / oldRect.width();
        // One width-based scale is applied to both axes. Example: old and new rects both at origin
        // 0,0, with widths 100 and 200, give scale 2. A start rect at 10,20 of size 30x40 then
        // maps to 20,40 through 80,120.
        int startLeft = (int) (newRect.left + (startRect.left - oldRect.left) * scale);
        int startTop = (int) (newRect.top + (startRect.top - oldRect.top) * scale);
        int startRight = (int) (startLeft + startRect.width() * scale);
        int startBottom = (int) (startTop + startRect.height() * scale);
        int endLeft = (int) (newRect.left + (endRect.left - oldRect.left) * scale);
        int endTop = (int) (newRect.top + (endRect.top - oldRect.top) * scale);
        int endRight = (int) (endLeft + endRect.width() * scale);
        int endBottom = (int) (endTop + endRect.height() * scale);
        // Goes back through startSelection with the same key and directions, so the listener gets
        // a bounds-changed callback carrying the scaled rects.
        startSelection(selectionKey,
                new MarsView.SelectionBoundsParams(
                        new Rect(startLeft, startTop, startRight, startBottom),
                        new Rect(endLeft, endTop, endRight, endBottom),
                        bounds.startDirection, bounds.endDirection, bounds.reversed));
    }

    void startSelection(
            @NonNull String key,
            @NonNull MarsView.SelectionBoundsParams bounds) {
        selectionKey = key;
        this.bounds = bounds;
        // Start is announced only when no selection is active; later calls only report the new
        // bounds.
        if (!selecting) {
            notifySelectionStart();
        }
        notifyBoundsChanged(bounds);
    }

    void clearBounds() {
        // While a handle is being dragged, the selection is kept.
        if (handleHitsState == HandleHitsState.HIT) {
            return;
        }
        // A second clear, or a clear with no key, does nothing.
        if (!selecting || selectionKey == null) {
            return;
        }
        bounds = null;
        notifySelectionEnd(selectionKey);
    }

    void resetHandleState() {
        handleHitsState = HandleHitsState.UNDECIDED;
    }

    boolean isSelecting() {
        return selecting;
    }

    @Nullable
    String getSelectionKey() {
        return selectionKey;
    }

    private void notifySelectionStart() {
        checkUiThread();
        MarsView.SelectionEventListener l = selectionListener;
        // The flag is set before the callback, so the listener already sees isSelecting return
        // true.
        selecting = true;
        if (l != null) {
            l.onSelectionStarted();
        }
    }

    private void notifyBoundsChanged(@NonNull MarsView.SelectionBoundsParams bounds) {
        checkUiThread();
        MarsView.SelectionEventListener l = selectionListener;
        if (l != null) {
            l.onSelectionBoundsChanged(bounds);
        }
    }

    private void notifySelectionEnd(@NonNull String key) {
        checkUiThread();
        MarsView.SelectionEventListener l = selectionListener;
        // The flag drops before the callback, but the key is nulled only afterwards, so the
        // listener can still read getSelectionKey.
        selecting = false;
        if (l != null) {
            l.onSelectionFinished(key);
        }
        selectionKey = null;
    }

    private boolean dispatchTouch(@NonNull MotionEvent event) {
        checkUiThread();
        MarsView.TouchEventWithSelectingListener l = touchListener;
        if (l != null) {
            // The listener's return value is the handle-hit decision; with no listener, nothing
            // counts as a hit.
            return l.onTouchEvent(new PointF(event.getX(), event.getY()), event.getAction());
        }
        return false;
    }

    private static void checkUiThread() {
        // Compares the calling thread's looper with the main looper; any other thread throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }
}
