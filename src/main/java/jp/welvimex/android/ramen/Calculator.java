/*
 * Static size arithmetic for drawing bitmap regions: it tests whether a region can be drawn
 * without blur, picks a power-of-two sample size, and fits a source size inside a target box while
 * keeping its aspect ratio. No state is kept.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;

public class Calculator {

    /**
     * ビットマップをリージョン領域に描画する際にドットがぼけたりしないかどうか判定
     *
     * @param region       リージョン領域
     * @param regionBounds リージョン領域のビットマップ内の矩形領域
     * @param bitmap       描画ビットマップ
     * @return ぼけなければ true
     */
    public static boolean isIntegerScaleFit(@NonNull Rect region, @NonNull Rect regionBounds, @NonNull Bitmap bitmap) {
        // Bounds that do not start at the bitmap origin never count as a clean fit.
        if (regionBounds.left != 0 || regionBounds.top != 0) {
            return false;
        } else if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and above, the region must be the same power-of-two multiple of its bounds
            // on both axes: region 200x200 over bounds 100x100 gives remainders 0 and scale 2, so
            // it fits, while 300x300 gives scale 3 and does not.
            final int remWidth = region.width() % regionBounds.width();
            final int remHeight = region.height() % regionBounds.height();
            final int xScale = region.width()/regionBounds.width();
            final int yScale = region.height()/regionBounds.height();
            return (remWidth == 0 && remHeight == 0 && xScale == yScale && isPowerOfTwo(xScale));
        } else {
            // Below API 19, only a 1:1 draw of the whole bitmap counts, so the region, bounds and
            // bitmap sizes must all match.
            return (region.width() == regionBounds.width()
                    && region.height() == regionBounds.height() && regionBounds.width() == bitmap.getWidth()
                    && regionBounds.height() == bitmap.getHeight());
        }
    }

    /**
     * 数値がの2のべき乗数か判定
     *
     * @param n 判定数値
     * @return 判定結果
     */
    public static boolean isPowerOfTwo(int n) {
        // Clearing the lowest set bit leaves zero only when a single bit is set; the n >= 1 test
        // rejects 0 and Integer.MIN_VALUE, which would otherwise pass.
        return n >= 1 && (n & (n - 1)) == 0;
    }

    public static int calculateSampleSize(@NonNull Rect region, @NonNull Rect sizeBounds) {
        return Calculator.calculatePowerOfTwoSampleSize(region.width(), region.height(), sizeBounds.width(), sizeBounds.height());
    }

    public static int calculatePowerOfTwoSampleSize(int srcWidth, int srcHeight, int wantWidth, int wantHeight) {
        float sampleSize = 1.0f;
        float scaleW = (float) srcWidth / wantWidth;
        float scaleH = (float) srcHeight / wantHeight;
        final float scale = Math.min(scaleW, scaleH);
        // Doubles only while the next step stays within the smaller scale, so dividing a larger
        // source by the result keeps both sides at or above the wanted size; 1000x800 into 300x300
        // gives min(3.33, 2.67), so 2.
        while (sampleSize * 2.0f <= scale) {
            sampleSize *= 2.0f;
        }
        return (int) sampleSize;
    }

    public static Rect computeFitRect(int srcWidth, int srcHeight, int wantWidth, int wantHeight) {
        // A source that already fits is returned at its own size and is never enlarged.
        if (srcWidth <= wantWidth && srcHeight <= wantHeight) {
            return new Rect(0, 0, srcWidth, srcHeight);
        } else {
            return Calculator.computeScaledRect(srcWidth, srcHeight, wantWidth, wantHeight);
        }
    }

    public static Rect computeScaledRect(int srcWidth, int srcHeight, int wantWidth, int wantHeight) {
        final double wr = (double) srcWidth / wantWidth;
        final double hr = (double) srcHeight / wantHeight;
        // The larger ratio decides, so both sides fit; 1000x500 into 200x200 gives scale 5 and
        // 200x100. A side that truncates to 0, as with 1000x1, is raised to 1 so the Rect is never
        // empty.
        final double scale = Math.max(wr, hr);
        int w = (int) (srcWidth / scale);
        int h = (int) (srcHeight / scale);
        return new Rect(0, 0, (w == 0) ? (w + 1) : w, (h == 0) ? (h + 1) : h);
    }

}
