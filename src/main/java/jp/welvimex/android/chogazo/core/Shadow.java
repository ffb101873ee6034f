/*
 * Paints a drop shadow into a 256×256 texture once, then draws it around a content rectangle of
 * any size. The constructor paints eight pieces, four edge strips and four corners, and each one
 * runs through GRADIENT_COLORS from the content side outward over radius pixels. draw places the
 * corners just outside the content's corners, then repeats the top and bottom strips across the
 * width and the side strips down the height, cropping the last copy to what is left. screenRects
 * give each piece's place inside the texture, and textureRects give the same sizes moved to the
 * origin.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

/**
 * 影を表現するクラスです.
 */
class Shadow extends BitmapTexture {

    /**
     * Shared by every shader below; with null positions the five colors are spread evenly from a
     * gradient's start to its end.
     */
    private static final int[] GRADIENT_COLORS = new int[]{
            0x4C000000,
            0x26000000,
            0x13000000,
            0x09000000,
            0x00000000};

    /**
     * draw shifts the left and top pieces back by this amount.
     */
    private final int radius;
    private final RectF[] textureRects;
    private final RectF[] screenRects;

    /**
     * @param radius 影の範囲の半径
     */
    Shadow(int radius) {
        // The bitmap is created in super before radius is checked; radius must be 1 to 80.
        super(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        if (radius <= 0 || radius > 80) {
            throw new IllegalArgumentException();
        }
        this.radius = radius;
        // 影の範囲の右端の領域の左端X座標
        int right = getWidth() - radius;
        // 影の範囲の下端の領域の上端Y座標
        int bottom = getWidth() - radius;

        // 各領域のグラデーションを設定します.
        Shader[] shaders = new Shader[]{
                // 左端
                createLinearGradient(radius, 0, 0, 0),
                // 上端
                createLinearGradient(0, radius, 0, 0),
                // 右端
                createLinearGradient(right, 0, right + radius, 0),
                // 下端
                createLinearGradient(0, bottom, 0, bottom + radius),
                // 左上
                createRadialGradient(radius, radius, radius),
                // 右上
                createRadialGradient(right, radius, radius),
                // 右下
                createRadialGradient(right, bottom, radius),
                // 左下
                createRadialGradient(radius, bottom, radius),
        };

        // テクスチャ上のグラデーション描画領域の設定
        RectF rectLeft = new RectF(0, radius, radius, bottom);
        // With radius 20, right and bottom are 236: the left and right strips are 20×216, the top
        // and bottom strips 216×20, and the corners 20×20. bottom comes from the width, which
        // holds because the texture is square.
        RectF rectTop = new RectF(radius, 0, right, radius);
        RectF rectRight = new RectF(right, radius, right + radius, bottom);
        RectF rectBottom = new RectF(radius, bottom, right, bottom + radius);
        RectF rectLeftTop = new RectF(0, 0, radius, radius);
        RectF rectRightTop = new RectF(right, 0, right + radius, radius);
        RectF rectRightBottom = new RectF(right, bottom, right + radius, bottom + radius);
        RectF rectLeftBottom = new RectF(0, bottom, radius, bottom + radius);
        // The order matches shaders: left, top, right and bottom, then the corners clockwise from
        // top-left. draw relies on these positions, reading corners at 4–7 and strips at 0–3.
        screenRects = new RectF[]{
                rectLeft,
                rectTop,
                rectRight,
                rectBottom,
                rectLeftTop,
                rectRightTop,
                rectRightBottom,
                rectLeftBottom
        };

        // 各領域と同じ大きさの原点基準のリージョンの作成
        textureRects = new RectF[]{
                new RectF(0, 0, screenRects[0].width(), screenRects[0].height()),
                new RectF(0, 0, screenRects[1].width(), screenRects[1].height()),
                new RectF(0, 0, screenRects[2].width(), screenRects[2].height()),
                new RectF(0, 0, screenRects[3].width(), screenRects[3].height()),
                new RectF(0, 0, screenRects[4].width(), screenRects[4].height()),
                new RectF(0, 0, screenRects[5].width(), screenRects[5].height()),
                new RectF(0, 0, screenRects[6].width(), screenRects[6].height()),
                new RectF(0, 0, screenRects[7].width(), screenRects[7].height())
        };

        // Bitmapへの描画
        Canvas canvas = getCanvas();
        Paint paint = new Paint();
        // Each shader colors only its own rectangle, and the eight rectangles do not overlap in
        // the texture.
        for (int i = 0; i < shaders.length; i++) {
            paint.setShader(shaders[i]);
            canvas.drawRect(screenRects[i], paint);
        }
    }

    int getRadius() {
        return radius;
    }

    void draw(@NonNull GL10 gl,
              @Nullable Size screenSize,
              float contentLeft,
              float contentTop,
              float contentWidth,
              float contentHeight) {
        // Draws nothing without a screen size, for an empty content area, or while the texture id
        // is 0.
        if (screenSize == null
                || contentWidth <= 0
                || contentHeight <= 0
                || getTextureId() == 0) {
            return;
        }

        // 各領域における描画対象のリージョン
        RectF renderScreenRect = screenRects[4];
        // Corners sit just outside the content: left and top ones are shifted back by radius, and
        // right and bottom ones start at the far content edge, so each piece's inner corner meets
        // the content's corner.
        RectF renderTextureRect = textureRects[4];

        // 左上
        Ramen.drawTile(gl,
                       getTextureId(),
                       getWidth(),
                       screenSize,
                       renderTextureRect,
                       renderScreenRect,
                       contentLeft - radius,
                       contentTop - radius,
                       1);

        renderScreenRect = screenRects[5];
        renderTextureRect = textureRects[5];

        // 右上
        Ramen.drawTile(gl,
                       getTextureId(),
                       getWidth(),
                       screenSize,
                       renderTextureRect,
                       renderScreenRect,
                       contentLeft + contentWidth,
                       contentTop - radius,
                       1);

        renderScreenRect = screenRects[6];
        renderTextureRect = textureRects[6];

        // 右下
        Ramen.drawTile(gl,
                       getTextureId(),
                       getWidth(),
                       screenSize,
                       renderTextureRect,
                       renderScreenRect,
                       contentLeft + contentWidth,
                       contentTop + contentHeight,
                       1);

        renderScreenRect = screenRects[7];
        renderTextureRect = textureRects[7];

        // 左下
        Ramen.drawTile(gl,
                       getTextureId(),
                       getWidth(),
                       screenSize,
                       renderTextureRect,
                       renderScreenRect,
                       contentLeft - radius,
                       contentTop + contentHeight,
                       1);

        // Widthを分割して描画
        float remainWidth = contentWidth;
        // Full-length copies, 216 pixels for radius 20, are laid from the content's left edge. The
        // loop stops once 1 pixel or less remains, leaving that sliver undrawn. For contentWidth
        // 500 it draws copies at 0 and 216, then a 68-pixel piece at 432.
        while (remainWidth > 1) {
            // 上端
            RectF textureTopRect = textureRects[1];
            // 下端
            RectF textureBottomRect = textureRects[3];

            RectF screenTopRect = screenRects[1];
            RectF bottomTopRect = screenRects[3];
            // edge
            if (remainWidth < textureRects[1].width()) {
                textureBottomRect = textureTopRect = new RectF(
                        0,
                        0,
                        remainWidth,
                        textureRects[1].height());
                screenTopRect = new RectF(
                        screenRects[1].left,
                        screenRects[1].top,
                        screenRects[1].left + remainWidth,
                        screenRects[1].bottom);
                bottomTopRect = new RectF(
                        screenRects[3].left,
                        screenRects[3].top,
                        screenRects[3].left + remainWidth,
                        screenRects[3].bottom);
            }

            // 上端
            Ramen.drawTile(gl,
                           getTextureId(),
                           getWidth(),
                           screenSize,
                           textureTopRect,
                           screenTopRect,
                           contentLeft + (contentWidth - remainWidth),
                           contentTop - radius,
                           1);
            // 下端
            Ramen.drawTile(gl,
                           getTextureId(),
                           getWidth(),
                           screenSize,
                           textureBottomRect,
                           bottomTopRect,
                           contentLeft + (contentWidth - remainWidth),
                           contentTop + contentHeight,
                           1);
            // Subtracting a full length may make the remainder negative, which ends the loop after
            // the cropped piece.
            remainWidth -= textureRects[1].width();
        }

        // Heightを分割して描画
        float remainHeight = contentHeight;
        // The same tiling runs down both sides from the content's top, with the last piece cropped
        // to the remaining height from its top.
        while (remainHeight > 1) {
            // 左端
            RectF textureLeftRect = textureRects[0];
            // 右端
            RectF textureRightRect = textureRects[2];

            RectF screenLeftRect = screenRects[0];
            RectF screenRightRect = screenRects[2];
            // edge
            if (remainHeight < textureRects[0].height()) {
                textureLeftRect = textureRightRect = new RectF(
                        0,
                        0,
                        textureRects[0].width(),
                        remainHeight);
                screenLeftRect = new RectF(
                        screenRects[0].left,
                        screenRects[0].top,
                        screenRects[0].right,
                        screenRects[0].top + remainHeight);
                screenRightRect = new RectF(
                        screenRects[2].left,
                        screenRects[2].top,
                        screenRects[2].right,
                        screenRects[2].top + remainHeight);
            }

            // 左端
            Ramen.drawTile(gl,
                           getTextureId(),
                           getWidth(),
                           screenSize,
                           textureLeftRect,
                           screenLeftRect,
                           contentLeft - radius,
                           contentTop + (contentHeight - remainHeight),
                           1);
            // 右端
            Ramen.drawTile(gl,
                           getTextureId(),
                           getWidth(),
                           screenSize,
                           textureRightRect,
                           screenRightRect,
                           contentLeft + contentWidth,
                           contentTop + (contentHeight - remainHeight),
                           1);
            remainHeight -= textureRects[0].height();
        }
    }

    /**
     * グラデーションの表現のLinearShaderを生成して返します.
     */
    private LinearGradient createLinearGradient(int x0, int y0, int x1, int y1) {
        // Colors run from (x0, y0) to (x1, y1), so the left strip, built from (radius, 0) to (0,
        // 0), starts at its right edge beside the content. CLAMP keeps the end colors past either
        // point.
        return new LinearGradient(
                x0,
                y0,
                x1,
                y1,
                GRADIENT_COLORS,
                null,
                Shader.TileMode.CLAMP);
    }

    /**
     * グラデーションの表現のRadialShaderを生成して返します.
     */
    private RadialGradient createRadialGradient(int x, int y, int radius) {
        // The gradient is centred on the corner of the inner area, so a corner piece takes the
        // first color there and the last color at radius pixels away. CLAMP holds the last color
        // in the piece's far corner, which lies beyond radius.
        return new RadialGradient(
                x,
                y,
                radius,
                GRADIENT_COLORS,
                null,
                Shader.TileMode.CLAMP);
    }
}
