/*
 * Lists the drawing operations CurlMesh uses: per-draw color, blending and transform state,
 * primitive drawing by vertex offset and count, and creation of vertex and index arrays of a fixed
 * capacity.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

interface GraphicsContext {
    void setCullMode(@NonNull CullMode flag);
    void beginDraw();
    void setColor(int color);
    void setBlendEnabled(boolean value);
    void translate(float x, float y, float z);
    void scale(float x, float y, float z);
    void resetState();
    void drawPrimitives(@NonNull PrimitiveType type, int offset, int size);
    void setClearColor(int argb);
    @NonNull
    VertexArray createVertexArray(int capacity);
    @NonNull
    IndexArray createIndexArray(int capacity);
}
