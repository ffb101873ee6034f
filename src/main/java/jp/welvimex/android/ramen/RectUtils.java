/*
 * Pixel-coordinate tests: isRectVisible treats a rectangle that only touches the screen border as
 * not visible, and isPointInRegion uses half-open bounds and never matches an empty or inverted
 * region.
 */
package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

public class RectUtils {

    public static boolean isRectVisible(@NonNull Size screenSize, float left, float top, float right, float bottom) {
        return 0 < right && left < screenSize.width && 0 < bottom && top < screenSize.height;
    }

    public static boolean isPointInRegion(int left, int top, int right, int bottom, int pointX, int pointY) {
        return left < right
                && top < bottom
                && (pointX >= left && pointX < right)
                && (pointY >= top && pointY < bottom);
    }

}
