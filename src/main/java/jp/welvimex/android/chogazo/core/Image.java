/*
 * Wraps a picture in a square texture whose side is a power of two between 64 and 2048, with the
 * picture copied into its top-left corner, and draws it through Ramen.drawTile. The picture's own
 * width and height are kept twice: as rect, which marks the picture's area in the texture, and as
 * size, so getSize reports the picture's dimensions rather than the texture's.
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

class Image extends BitmapTexture {

    private final Rect rect;
    private final Size size;

    Image(@NonNull Bitmap image) {
        // super receives an empty square bitmap, so createPowerOfTwoBitmap validates the picture
        // before anything else in the constructor runs.
        super(createPowerOfTwoBitmap(image));
        Canvas canvas = getCanvas();
        rect = new Rect(0, 0, image.getWidth(), image.getHeight());
        size = new Size(image.getWidth(), image.getHeight());
        // rect is both source and destination, so the copy is 1:1; padEdges then gets the finished
        // bitmap together with that area.
        canvas.drawBitmap(image, rect, rect, new Paint());
        Ramen.padEdges(getBitmap(), rect);
    }

    boolean draw(@NonNull GL10 gl,
                 @Nullable Size screenSize,
                 float x,
                 float y,
                 float scale) {
        return draw(gl, screenSize, rect, x, y, scale);
    }

    boolean draw(@NonNull GL10 gl,
                 @Nullable Size screenSize,
                 @NonNull Rect bounds,
                 float x,
                 float y,
                 float scale) {
        // Returns false without drawing when screenSize is null; otherwise it returns whatever
        // Ramen.drawTile returns.
        return screenSize != null &&
                Ramen.drawTile(gl,
                               getTextureId(),
                               getWidth(),
                               screenSize,
                               bounds,
                               rect,
                               x,
                               y,
                               scale);
    }

    @NonNull
    Size getSize() {
        return size;
    }

    /**
     * 利用可能なビットマップを生成して返します.
     */
    @NonNull
    private static Bitmap createPowerOfTwoBitmap(@NonNull Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap=null");
        }
        int w = bitmap.getWidth();
        // 幅と高さの大きい方に合わせる
        int size = Math.max(w, bitmap.getHeight());
        // 最大サイズは2048とする
        if (size > 2048) {
            throw new IllegalArgumentException("bitmap(width=" +
                                               bitmap.getWidth() +
                                               ", height=" +
                                               bitmap.getHeight() +
                                               ")");
        }

        // 64より小さい場合は64にする
        int curSize = 64;
        // A 300×500 picture gives 64, 128, 256, 512, so a 512 square; anything up to 64 stays 64.
        while (curSize < size) {
            curSize *= 2;
        }
        return Bitmap.createBitmap(curSize, curSize, Bitmap.Config.ARGB_8888);
    }
}
