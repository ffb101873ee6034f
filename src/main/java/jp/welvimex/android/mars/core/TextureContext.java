package jp.welvimex.android.mars.core;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * X and y scales are exposed separately, so they can differ. getDirtyRects never returns null.
 */
interface TextureContext {
    float getScaleX();

    float getScaleY();

    @NonNull
    List<Rect> getDirtyRects();

    void bind();
}
