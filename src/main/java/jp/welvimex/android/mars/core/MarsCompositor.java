/*
 * Maps the viewer core's three spread slots onto a primary and a secondary compositor and keeps,
 * for each compositor, the list of slot rectangles to draw. setAttachMode detaches all slots,
 * reattaches them by mode and reading direction, then rebuilds both rect lists; setScale,
 * setGutterMode and refresh rebuild the lists only. Each TextureContext binds its compositor as a
 * texture and reports the display density, the shared scale and its own dirty-rect list. Both
 * lists are CopyOnWriteArrayList instances cleared and refilled in place, so readers iterating one
 * see a snapshot while updateRects runs.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.welvimex.android.mars.core.util.MarsLog;

class MarsCompositor {
    private final ViewerCore viewerCore;
    private final Compositor primaryCompositor;
    private final Compositor secondaryCompositor;
    private final TextureContext primaryTextureContext;
    private final TextureContext secondaryTextureContext;
    /**
     * Starts null; until setAttachMode runs, updateRects leaves both lists empty and the first
     * setAttachMode call always passes the equality check.
     */
    private AttachMode attachMode;
    /**
     * Handed out by reference through getDirtyRects and never replaced, so a holder always reads
     * the latest contents.
     */
    private CopyOnWriteArrayList<Rect> primaryRects = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Rect> secondaryRects = new CopyOnWriteArrayList<>();
    /**
     * Read at call time by both texture contexts, so setScale takes effect without recreating
     * them.
     */
    private float scale = 1.0f;
    /**
     * With this default a visible slot's rect is listed only while the slot is not loaded, per
     * shouldShowPage.
     */
    private GutterMode gutterMode = GutterMode.SHOW_IF_BOTH_REFLOWABLE;

    MarsCompositor(@NonNull ViewerCore viewerCore) {
        this.viewerCore = viewerCore;
        primaryCompositor = viewerCore.createCompositor(true);
        secondaryCompositor = viewerCore.createCompositor(false);
        // Anonymous inner classes capture the enclosing instance, so each call reads the current
        // compositor, scale and list.
        primaryTextureContext = new TextureContext() {
            @Override
            public void bind() {
                primaryCompositor.bindAsTexture();
            }

            @Override
            public float getDensity() {
                // Both contexts report the display density and the shared zoom scale.
                return MarsCompositor.this.viewerCore.getDisplayDensity();
            }

            @Override
            public float getScale() {
                return scale;
            }

            @NonNull
            @Override
            public List<Rect> getDirtyRects() {
                return MarsCompositor.this.primaryRects;
            }
        };
        secondaryTextureContext = new TextureContext() {
            @Override
            public void bind() {
                secondaryCompositor.bindAsTexture();
            }

            @Override
            public float getDensity() {
                return MarsCompositor.this.viewerCore.getDisplayDensity();
            }

            @Override
            public float getScale() {
                return scale;
            }

            @NonNull
            @Override
            public List<Rect> getDirtyRects() {
                return MarsCompositor.this.secondaryRects;
            }
        };
    }

    void destroyCompositors() {
        primaryCompositor.destroy();
        secondaryCompositor.destroy();
    }

    @NonNull
    TextureContext getPrimaryTextureContext() {
        return primaryTextureContext;
    }

    @NonNull
    TextureContext getSecondaryTextureContext() {
        return secondaryTextureContext;
    }

    /**
     * true selects CURL_CENTER and false selects SLIDE; the side chosen then depends on
     * isRightToLeft.
     */
    void setCurlCenterEnabled(boolean enabled) {
        AttachMode mode = enabled ? AttachMode.CURL_CENTER : AttachMode.SLIDE;
        setAttachMode(mode);
    }

    void setAttachMode(@NonNull AttachMode mode) {
        // Repeating the current mode skips the detach, reattach and rect rebuild; a change of
        // reading direction alone does not reattach.
        if (mode == attachMode) {
            return;
        }
        MarsLog.logNoop("mode=%s", mode);
        attachMode = mode;
        // All three slots are detached before any attach, so a slot left attached by the previous
        // mode cannot stay on a compositor the new mode does not use.
        viewerCore.detachSpreadFromCompositor(0);
        viewerCore.detachSpreadFromCompositor(1);
        viewerCore.detachSpreadFromCompositor(2);
        switch (mode) {
            // All three slots go to one compositor: primary when reading right to left, secondary
            // otherwise.
            case SLIDE: {
                if (viewerCore.isRightToLeft()) {
                    primaryCompositor.attachSpread(0);
                    primaryCompositor.attachSpread(1);
                    primaryCompositor.attachSpread(2);
                } else {
                    secondaryCompositor.attachSpread(0);
                    secondaryCompositor.attachSpread(1);
                    secondaryCompositor.attachSpread(2);
                }
                break;
            }
            // Only slot 1 is attached, again on primary for right to left and secondary otherwise.
            case CURL_CENTER: {
                if (viewerCore.isRightToLeft()) {
                    primaryCompositor.attachSpread(1);
                } else {
                    secondaryCompositor.attachSpread(1);
                }
                break;
            }
            // The curl modes split a pair of adjacent slots: CURL_LEFT puts slot 0 on primary and
            // slot 1 on secondary, CURL_RIGHT puts slot 1 on primary and slot 2 on secondary.
            case CURL_LEFT: {
                primaryCompositor.attachSpread(0);
                secondaryCompositor.attachSpread(1);
                break;
            }
            case CURL_RIGHT: {
                primaryCompositor.attachSpread(1);
                secondaryCompositor.attachSpread(2);
                break;
            }
            default: {
                throw new IllegalArgumentException("mode=" + mode);
            }
        }
        // The slot choices in updateRects must mirror the attachSpread calls above, or dirty rects
        // would name slots the compositor does not draw.
        updateRects();
    }

    void setScale(float scale) {
        this.scale = scale;
        updateRects();
    }

    /**
     * Recomputes both lists from the viewer core's current visibility, loading state and rects
     * without touching attachments.
     */
    void refresh() {
        updateRects();
    }

    void setGutterMode(@NonNull GutterMode gutterMode) {
        this.gutterMode = gutterMode;
        updateRects();
    }

    /**
     * Takes the slot's rect from the viewer core at call time, so the list holds current geometry
     * only until the next rebuild.
     */
    private void addRect(@NonNull List<Rect> list,
                         int slot) {
        if (shouldShowPage(slot)) {
            Rect rect = viewerCore.getSpreadRect(slot);
            list.add(rect);
        }
    }

    private void updateRects() {
        // Cleared before the null check, so with no mode both lists end up empty rather than
        // stale.
        primaryRects.clear();
        secondaryRects.clear();
        if (attachMode == null) {
            return;
        }
        switch (attachMode) {
            case SLIDE: {
                // Example: in SLIDE with left-to-right reading, up to three rects go to
                // secondaryRects and primaryRects stays empty.
                CopyOnWriteArrayList<Rect> list = viewerCore.isRightToLeft() ? primaryRects : secondaryRects;
                addRect(list, 0);
                addRect(list, 1);
                addRect(list, 2);
                break;
            }
            case CURL_CENTER: {
                if (viewerCore.isRightToLeft()) {
                    addRect(primaryRects, 1);
                } else {
                    addRect(secondaryRects, 1);
                }
                break;
            }
            case CURL_LEFT: {
                addRect(primaryRects, 0);
                addRect(secondaryRects, 1);
                break;
            }
            case CURL_RIGHT: {
                addRect(primaryRects, 1);
                addRect(secondaryRects, 2);
                break;
            }
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * An invisible slot is never listed. NONE lists nothing, SHOW lists every visible slot, and
     * SHOW_IF_BOTH_REFLOWABLE lists a visible slot only while isSpreadLoaded reports false for it.
     */
    private boolean shouldShowPage(int slot) {
        if (!viewerCore.isSpreadVisible(slot)) {
            return false;
        }
        switch (gutterMode) {
            case NONE:
                return false;
            case SHOW_IF_BOTH_REFLOWABLE:
                return !viewerCore.isSpreadLoaded(slot);
            case SHOW:
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    enum AttachMode {
        SLIDE, CURL_CENTER, CURL_LEFT, CURL_RIGHT
    }
}
