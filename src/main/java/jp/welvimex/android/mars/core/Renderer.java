/*
 * Package-private contract with three calls: reset, draw into a GraphicsContext, and dispose.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

interface Renderer {
    void reset();

    void draw(@NonNull GraphicsContext context);

    void dispose();
}
