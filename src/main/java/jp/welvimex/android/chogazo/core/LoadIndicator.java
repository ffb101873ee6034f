/*
 * Animated loading indicator that packs 1 to 16 frame bitmaps into one square atlas texture and
 * draws the current frame centred in a given area. Each advance call moves a counter. A frame
 * stays current for speed calls before the next one shows, and after the last frame the sequence
 * loops back to the first.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

class LoadIndicator extends BitmapTexture {
    private final int speed;
    private int frameIndex;
    private final DrawRect[] rects;

    LoadIndicator(@NonNull Bitmap[] numbers,
                  int speed) {
        // super builds the atlas first, so the frame count, null frames and frame sizes are all
        // checked before speed is.
        super(createAtlasBitmap(numbers));
        if (speed < 1 || speed > 10) {
            throw new IllegalArgumentException("speed=" + speed);
        }
        this.speed = speed;

        rects = new DrawRect[numbers.length];

        // アトラス上の1コマ分の幅
        int columns = 1;
        // Matches the atlas grid from createAtlasBitmap: one frame uses 1×1, two to four use 2×2,
        // and five to sixteen use 4×4, so w is one cell's side.
        if (numbers.length >= 5) {
            columns = 4;
        } else if (numbers.length >= 2) {
            columns = 2;
        }
        int w = getWidth() / columns;

        Canvas canvas = getCanvas();
        Paint paint = new Paint();
        // Each outer pass fills one row and moves down by w, while the inner loop places frames
        // left to right until the row is full. With 6 frames, frames 0–3 go at y=0 and 4–5 at y=w.
        // Each frame keeps its own size and sits in its cell's top-left corner.
        for (int i = 0, x = 0, y = 0; i < numbers.length; y += w) {
            for (x = 0; i < numbers.length && x < getWidth(); i++, x += w) {
                int width = numbers[i].getWidth();
                int height = numbers[i].getHeight();
                Rect src = new Rect(0, 0, width, height);
                Rect dest = new Rect(x, y, x + width, y + height);
                canvas.drawBitmap(numbers[i], src, dest, paint);
                rects[i] = new DrawRect(src, dest);
            }
        }
    }

    void advance() {
        frameIndex++;
        // Wraps at frames × speed: with 4 frames at speed 3 the counter runs 0..11, and
        // getCurrentRect shows each frame for 3 calls.
        frameIndex %= rects.length * speed;
    }

    boolean draw(@NonNull GL10 gl,
                 @Nullable Size screenSize,
                 float centerX,
                 float centerY,
                 float screenWidth,
                 float screenHeight) {
        if (screenSize == null
                || screenWidth <= 0
                || screenHeight <= 0
                || getTextureId() == 0) {
            return false;
        }

        DrawRect rect = getCurrentRect();
        // Adds half the area to centerX and subtracts half the frame width: centerX 0, screenWidth
        // 1080 and a 128-wide frame give x = 476.
        float x = centerX + (screenWidth / 2) - (rect.src.width() / 2.0F);
        float y = centerY + (screenHeight / 2) - (rect.src.height() / 2.0F);
        return Ramen.drawTile(gl,
                              getTextureId(),
                              getWidth(),
                              screenSize,
                              rect.src,
                              rect.target,
                              x,
                              y,
                              1);
    }

    /**
     * アトラスのビットマップを生成して返します.
     */
    @NonNull
    private static Bitmap createAtlasBitmap(@NonNull Bitmap[] bitmaps) {
        if (bitmaps.length < 1 || bitmaps.length > 16) {
            throw new IllegalArgumentException("bitmaps.length=" + bitmaps.length);
        }

        int maxPixelSize = 64;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                throw new IllegalArgumentException("bitmap=null");
            }

            int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (size > maxPixelSize) {
                maxPixelSize = size;
            }
        }
        // 利用可能なサイズの算出
        int pixelSize;
        // The cell side is the largest frame side rounded up to 64, 128 or 256; a 100×80 frame
        // gives 128, and anything over 256 throws.
        if (maxPixelSize <= 64) {
            pixelSize = 64;
        } else if (maxPixelSize <= 128) {
            pixelSize = 128;
        } else if (maxPixelSize <= 256) {
            pixelSize = 256;
        } else {
            throw new IllegalArgumentException();
        }

        // アトラスのビットマップを生成
        if (bitmaps.length < 2) {
            return Bitmap.createBitmap(pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
        } else if (bitmaps.length < 5) {
            pixelSize *= 2;
            return Bitmap.createBitmap(pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
        } else {
            pixelSize *= 4;
            return Bitmap.createBitmap(pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
        }
    }

    private class DrawRect {
        final Rect src;
        final Rect target;

        DrawRect(@NonNull Rect src, @NonNull Rect target) {
            this.src = src;
            this.target = target;
        }
    }

    private DrawRect getCurrentRect() {
        int index = frameIndex / speed;
        return rects[index];
    }
}
