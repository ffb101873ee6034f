/*
 * Static OpenGL ES 1.x helpers for drawing bitmap tiles. A shared unit quad is stored once in a
 * vertex buffer, each tile bitmap is uploaded as a texture, and drawTile maps a sub-rectangle of
 * that texture onto a pixel rectangle of the surface. createQuadBuffer has to run before drawing,
 * because drawQuad only calls glDrawArrays with the pointers it set. applyTextureMatrix leaves
 * modelview as the current matrix, which drawQuad's glLoadIdentity relies on. padEdges prepares
 * bitmaps on the loading side.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Ramen {

    /**
     * Four vertices of a unit square centred on the origin, in triangle-strip order top-left,
     * bottom-left, top-right, bottom-right, with five floats each; t is 0 on the top edge so the
     * bitmap's first row appears at the top.
     */
    private static final float quadVertices[] = new float[]{
            // x, y, z, s, t (s, t はテクスチャ座標)
            -0.5f, 0.5f, 0.0f, 0.0f, 0.0f,
            -0.5f, -0.5f, 0.0f, 0.0f, 1.0f,
            0.5f, 0.5f, 0.0f, 1.0f, 0.0f,
            0.5f, -0.5f, 0.0f, 1.0f, 1.0f,
    };

    /**
     * 特定の領域に対して外周にフチを1ドット追加する。 ドットではなく画像の場合に補間処理がおかしくならない為。
     */
    public static void padEdges(@NonNull Bitmap bmp, @NonNull Rect rect) {
        // A side is padded only when the bitmap has room beyond the rectangle; rectangle
        // (0,0,200,256) in a 256x256 bitmap gets only a right column, copied from x 199 to x 200.
        boolean addRight = rect.width() < bmp.getWidth();
        boolean addBottom = rect.height() < bmp.getHeight();
        if (!addRight && !addBottom) {
            return;
        }

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        if (addRight) {
            Rect srcRect = new Rect(rect.right - 1, rect.top, rect.right, rect.bottom);
            Rect targetRect = new Rect(rect.right, rect.top, rect.right + 1, rect.bottom);
            canvas.drawBitmap(bmp, srcRect, targetRect, paint);
        }
        if (addBottom) {
            Rect srcRect = new Rect(rect.left, rect.bottom - 1, rect.right, rect.bottom);
            Rect targetRect = new Rect(rect.left, rect.bottom, rect.right, rect.bottom + 1);
            canvas.drawBitmap(bmp, srcRect, targetRect, paint);
        }
        // The corner pixel is copied on its own because neither strip reaches the diagonal
        // position at right, bottom.
        if (addRight && addBottom) {
            Rect srcRect = new Rect(rect.right - 1, rect.bottom - 1, rect.right, rect.bottom);
            Rect targetRect = new Rect(rect.right, rect.bottom, rect.right + 1, rect.bottom + 1);
            canvas.drawBitmap(bmp, srcRect, targetRect, paint);
        }
    }

    /**
     * Needs GL11 for vertex buffer objects. The 20 floats are uploaded as 80 bytes; positions read
     * 3 floats from offset 0 and texture coordinates 2 floats from byte offset 12, both with a
     * 20-byte stride.
     */
    public static int createQuadBuffer(@NonNull GL11 gl11) {
        FloatBuffer quadBuffer = createFloatBuffer(quadVertices);
        gl11.glEnable(GL10.GL_TEXTURE_2D);
        gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        int[] bufferIds = new int[1];
        gl11.glGenBuffers(bufferIds.length, bufferIds, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, quadBuffer.capacity() * 4, quadBuffer, GL11.GL_STATIC_DRAW);
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 5 * 4, 0);
        gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 5 * 4, 12);
        // The pointers set above keep referring to the buffer that was bound when they were set,
        // so unbinding here does not detach them; the returned id is not deleted anywhere in this
        // class.
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        return bufferIds[0];
    }

    public static void deleteTextures(@NonNull GL10 gl10, @NonNull int[] texIds) {
        deleteTextures(gl10, texIds.length, texIds, 0);
    }

    public static void deleteTextures(@NonNull GL10 gl10, @NonNull int[] texIds, int offset) {
        deleteTextures(gl10, 1, texIds, offset);
    }

    /**
     * Deletes the slots from offset to offset+n-1, skips zero ids, and zeroes each deleted slot so
     * a repeated call does not delete an id twice.
     */
    public static void deleteTextures(@NonNull GL10 gl10, int n, @NonNull int[] texIds, int offset) {
        for (int i = offset, I = offset + n; i < I; ++i) {
            if (texIds[i] != 0) {
                gl10.glDeleteTextures(1, texIds, i);
                texIds[i] = 0;
            }
        }
    }

    /**
     * Writes the new id into textureIds[offset] and leaves that texture bound; edge clamping keeps
     * linear filtering from wrapping to the opposite edge.
     */
    public static void uploadTexture(@NonNull GL10 gl10, @NonNull int[] textureIds, int offset, @NonNull Bitmap bitmap) {
        gl10.glGenTextures(1, textureIds, offset);
        gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[offset]);
        // テクスチャをアップロード (テクスチャはユーザ指定 Bitmap に限定)
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // テクスチャ補間設定
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // 繰り返しなし
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    }

    public static void drawQuad(@NonNull GL10 gl10, @NonNull Size size, float left, float top, float width, float height) {
        // Sizes below one pixel are raised to one so that very small tiles still cover a pixel.
        if (height < 1.0f) {
            height = 1.0f;
        }
        if (width < 1.0f) {
            width = 1.0f;
        }
        // 正規化デバイス座標系に変換
        // 幅、高さは 2.0 を基準とする
        width = (width / size.width) * 2.0f;
        height = (height / size.height) * 2.0f;
        // 左上座標を -1.0,1.0 の点として、移動分だけ加算
        left = -1.0f + (left / size.width) * 2.0f;
        top = 1.0f - (top / size.height) * 2.0f;
        // Resets the current matrix, which applyTextureMatrix leaves as modelview, so transforms
        // from the previous tile do not build up.
        gl10.glLoadIdentity();
        // 左上座標基準から半分だけ移動させて、
        // 歪まないように一様に拡大する
        left += (width / 2.0f);
        top -= (height / 2.0f);
        // On a 1000x500 surface with left 250, top 100, width 500 and height 100, the values
        // become width 1.0, height 0.4, left -0.5 and top 0.6, and the centre becomes 0.0, 0.4;
        // the quad then spans x -0.5..0.5 and y 0.2..0.6, which matches pixels 250..750 and
        // 100..200.
        gl10.glTranslatef(left, top, 0.0f);
        gl10.glScalef(width, height, 1.0f);
        gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    public static boolean drawTile(@NonNull GL10 gl10, int textureId, int textureSize, @NonNull Size size,
                                @NonNull Rect regionBounds, @NonNull Rect regionTextureBounds, float textureLeft, float textureTop, float zoomRatio) {
        // Unpacks the integer rectangles into the float form of drawTileIfVisible.
        return drawTileIfVisible(gl10, textureId, textureSize, size, regionBounds.left, regionBounds.top, regionBounds.right, regionBounds.bottom,
                regionTextureBounds.left, regionTextureBounds.top, regionTextureBounds.right, regionTextureBounds.bottom, textureLeft, textureTop, zoomRatio);
    }

    public static boolean drawTile(@NonNull GL10 gl10, int textureId, int textureSize, @NonNull Size size,
                                @NonNull RectF regionBounds, @NonNull RectF regionTextureBounds, float textureLeft, float textureTop, float zoomRatio) {
        return drawTileIfVisible(gl10, textureId, textureSize, size, regionBounds.left, regionBounds.top, regionBounds.right, regionBounds.bottom,
                regionTextureBounds.left, regionTextureBounds.top, regionTextureBounds.right, regionTextureBounds.bottom, textureLeft, textureTop, zoomRatio);
    }

    /**
     * タイルを描画します
     *
     * @param gl10 OpenGLインターフェース
     * @param textureId テクスチャID
     * @param textureSize テクスチャサイズ。正方形を想定
     * @param size 描画先サイズ
     * @param regionLeft 描画先位置(実サイズ計算用)
     * @param regionTop 描画先位置(実サイズ計算用)
     * @param regionRight 描画先位置(実サイズ計算用)
     * @param regionBottom 描画先位置(実サイズ計算用)
     * @param regionTextureLeft テクスチャ位置
     * @param regionTextureTop テクスチャ位置
     * @param regionTextureRight テクスチャ位置
     * @param regionTextureBottom テクスチャ位置
     * @param textureLeft テクスチャを描画する左上の位置
     * @param textureTop テクスチャを描画する左上の位置
     * @param zoomRatio ズーム率
     * @return 描画を行ったか。範囲外であると不要なので、範囲外チェックも行う
     */
    private static boolean drawTileIfVisible(@NonNull GL10 gl10, int textureId, int textureSize, @NonNull Size size,
                                             float regionLeft, float regionTop, float regionRight, float regionBottom,
                                             float regionTextureLeft, float regionTextureTop, float regionTextureRight, float regionTextureBottom, float textureLeft, float textureTop, float zoomRatio) {
        // A zero id, which deleteTextures leaves in freed slots, means no texture, so nothing is
        // drawn.
        if(textureId == 0){
            return false;
        }
        // Region coordinates are scaled by zoomRatio and shifted by the texture origin to give
        // surface pixels; textureLeft 100, regionLeft 256 and zoomRatio 0.5 give left 228.
        final float left = textureLeft + regionLeft * zoomRatio;
        final float top = textureTop + regionTop * zoomRatio;
        final float right = textureLeft + regionRight * zoomRatio;
        final float bottom = textureTop + regionBottom * zoomRatio;
        // A tile lying wholly outside the surface is skipped, and false tells the caller that
        // nothing was drawn.
        if (left >= size.width || right < 0 || top >= size.height || bottom < 0) {
            return false;
        }
        gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        applyTextureMatrix(gl10, textureSize, regionTextureLeft, regionTextureTop, regionTextureRight - regionTextureLeft, regionTextureBottom - regionTextureTop);
        drawQuad(gl10, size, left, top, (regionRight - regionLeft) * zoomRatio, (regionBottom - regionTop) * zoomRatio);
        return true;
    }

    /**
     * Maps the quad's 0..1 texture coordinates onto a sub-rectangle of a square texture of
     * textureSize pixels; with textureSize 512, left 256 and width 256, both the translation and
     * the scale are 0.5, so s runs from 0.5 to 1.0.
     */
    private static void applyTextureMatrix(@NonNull GL10 gl10, int textureSize, float textureLeft, float textureTop, float textureWidth, float textureHeight) {
        final float texSize = textureSize;
        gl10.glMatrixMode(GL11.GL_TEXTURE);
        gl10.glLoadIdentity();
        gl10.glTranslatef(textureLeft / texSize, textureTop / texSize, 0.0f);
        gl10.glScalef(textureWidth / texSize, textureHeight / texSize, 1.0f);
        gl10.glMatrixMode(GL10.GL_MODELVIEW);
    }

    public static FloatBuffer createFloatBuffer(float[] array) {
        // バッファに格納
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        floatBuffer.position(0);
        return floatBuffer;
    }

}
