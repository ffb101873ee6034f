package jp.welvimex.android.chogazo.core.util;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

/**
 * OpenGLに関するユーティリティです。
 */
public class Gl {
    /**
     * 描画色を設定する。
     **/
    public static void setColor(@NonNull GL10 gl, @ColorInt int color) {
        // Each 0..255 channel is divided as a float to give 0..1. For example, 0x80FF0000 gives
        // (1, 0, 0, about 0.502).
        gl.glColor4f(
                (float) Color.red(color) / 0xFF,
                (float) Color.green(color) / 0xFF,
                (float) Color.blue(color) / 0xFF,
                (float) Color.alpha(color) / 0xFF);
    }

    /**
     * 描画色をリセットする。
     **/
    public static void resetColor(@NonNull GL10 gl) {
        // Opaque white means later textured draws are not tinted.
        gl.glColor4f(1f, 1F, 1f, 1f);
    }

    /**
     * テクスチャのバインドを解除する。
     **/
    public static void unbindTexture(@NonNull GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }

    /**
     * 矩形で示す範囲を描画するラッパーメソッドです。
     *
     * @param gl         gl。
     * @param c          描画色。
     * @param texSize    サイズ。
     * @param baseCenter 描画範囲。
     */
    public static void drawTextureRect(@NonNull GL10 gl, @ColorInt int c, @NonNull Size texSize, @NonNull RectF baseCenter) {
        // RectF supplies width as right minus left and height as bottom minus top.
        drawTexture(gl, c, texSize, baseCenter.left, baseCenter.top, baseCenter.width(), baseCenter.height());
    }

    /**
     * テクスチャのバインドを解除し、指定した色で矩形を描画する。
     *
     * @param gl        gl。
     * @param tintcolor 描画色。
     * @param texSize   サイズ。
     * @param x         描画位置x。
     * @param y         描画位置y。
     * @param width     描画サイズwidth。
     * @param height    描画サイズheight。
     */
    public static void drawTexture(@NonNull GL10 gl, @ColorInt int tintcolor, @NonNull Size texSize, float x, float y, float width, float height) {
        // Unbinding first makes the quad a flat color instead of sampling whatever texture was
        // bound. The color and the unbound state are still in effect after this returns.
        unbindTexture(gl);
        setColor(gl, tintcolor);
        Ramen.drawQuad(gl, texSize, x, y, width, height);
    }
}
