/*
 * Package-private contract exposing density, scale and a list of dirty rectangles, plus bind.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * getDirtyRects never returns null.
 */
interface TextureContext {
    float getDensity();

    float getScale();

    @NonNull
    List<Rect> getDirtyRects();

    void bind();
}
