/*
 * Draws the binding-gutter shadow between facing pages with OpenGL: a black band centred on the
 * gutter line, flanked by per-vertex colour gradients that run between half-transparent black and
 * transparent. Widths come from the dp gutter width, the display density and the drawing scale.
 * They are clamped so each half fits within half the gutter area.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

class Gutter {
    /**
     * Per-vertex RGBA colours for GL_COLOR_ARRAY, with four floats for each of the quad's four
     * vertices.
     */
    private static final FloatBuffer leftShadowColors = Ramen.createFloatBuffer(new float[]{
            0f, 0f, 0f, 0f, // 透過
            0f, 0f, 0f, 0f, // 透過
            0f, 0f, 0f, 0.5f, // 黒半透明
            0f, 0f, 0f, 0.5f // 黒半透明
    });
    private final static FloatBuffer rightShadowColors = Ramen.createFloatBuffer(new float[]{
            0f, 0f, 0f, 0.5f, // 黒半透明
            0f, 0f, 0f, 0.5f, // 黒半透明
            0f, 0f, 0f, 0f, // 透過
            0f, 0f, 0f, 0f // 透過
    });

    private final float gutterWidth;
    private final float density;

    Gutter(@NonNull Context context, float gutterWidth) {
        if (gutterWidth <= 0) {
            throw new IllegalArgumentException();
        }

        density = context.getResources().getDisplayMetrics().density;
        this.gutterWidth = gutterWidth;
    }

    /**
     * ガターの幅(dp)を返す
     */
    float getGutterWidth() {
        return gutterWidth;
    }

    /**
     * ガターを描画する
     *
     * @param gl         GL
     * @param size       Bitmapサイズ
     * @param drawX      ガター中心のX座標
     * @param drawY      上端のY座標
     * @param scale      Bitmapの拡大係数
     * @param gutterSize ガターエリアのサイズ
     */
    void drawGutter(@NonNull GL10 gl, @Nullable Size size, float drawX, float drawY, float scale, float gutterSize) {
        if (size == null || gutterSize <= 0) {
            return;
        }

        float height = size.height * scale;
        // Each half of the band is gutterWidth dp wide and each gradient is 5 × gutterWidth dp,
        // both multiplied by scale. For example, density 2, gutterWidth 1 and scale 1 give a 2 px
        // half band and a 10 px gradient.
        float gutterShadowWidth = density * 2 * gutterWidth * scale / 2;
        float gutterGradientWidth = density * 10 * gutterWidth * scale / 2;

        // ガター幅がガターエリアサイズに対し過剰な場合は収める
        float maxWidth = gutterSize / 2;

        // gutterShadowWidthをmaxWidthがオーバーするか判定
        if (gutterShadowWidth > maxWidth) {
            gutterShadowWidth = maxWidth;
        }

        // gutterShadowWidth + gutterGradientWidthの合計がmaxWidthをオーバーするか判定
        if (gutterShadowWidth + gutterGradientWidth > maxWidth) {
            // For example, a gutterSize of 8 gives maxWidth 4, so a half band of 2 leaves a 2 px
            // gradient.
            gutterGradientWidth = maxWidth - gutterShadowWidth;
        }

        Gl.unbindTexture(gl);
        Gl.setColor(gl, Color.BLACK);

        float shadowX = drawX - gutterShadowWidth;
        Ramen.drawQuad(gl, size, shadowX, drawY, gutterShadowWidth * 2, height);

        // Gradients are skipped when clamping leaves no room. The colour array is enabled only for
        // them and disabled afterwards, so later draws use the flat colour again.
        if (gutterGradientWidth > 0) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            gl.glColorPointer(4, GL10.GL_FLOAT, 0, leftShadowColors);
            Ramen.drawQuad(gl, size, shadowX - gutterGradientWidth, drawY, gutterGradientWidth, height);

            gl.glColorPointer(4, GL10.GL_FLOAT, 0, rightShadowColors);
            Ramen.drawQuad(gl, size, drawX + gutterShadowWidth, drawY, gutterGradientWidth, height);

            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }
}
