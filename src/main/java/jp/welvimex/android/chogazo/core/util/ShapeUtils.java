/*
 * Geometry helper that tests whether two line segments strictly cross.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.PointF;
import android.support.annotation.NonNull;

/**
 * 図形に関連した計算を行うためのユーティリティです。
 */
public class ShapeUtils {

    /**
     * 線分abと線分cdが交差するかどうかを判定します。
     *
     * @param a 線分abの始点a。
     * @param b 線分abの終点b。
     * @param c 線分cdの始点c。
     * @param d 線分cdの終点d。
     * @return 線分abと線分cdが交差する場合はtrue。交差しない場合はfalse。
     */
    public static boolean segmentsIntersect(@NonNull PointF a, @NonNull PointF b, @NonNull PointF c, @NonNull PointF d) {
        float s;
        // s and t are signed cross products that show which side of line cd points a and b lie on,
        // and the test then repeats for c and d against line ab. A zero product, from touching or
        // collinear segments, gives false. For example, a(0,0) b(2,2) c(0,2) d(2,0) gives 4 and -4
        // both times, so the result is true.
        s = (c.x - d.x) * (a.y - c.y) + (c.y - d.y) * (c.x - a.x);
        float t;
        t = (c.x - d.x) * (b.y - c.y) + (c.y - d.y) * (c.x - b.x);
        if (!(s * t < 0)) {
            return false;
        }
        s = (a.x - b.x) * (c.y - a.y) + (a.y - b.y) * (a.x - c.x);
        t = (a.x - b.x) * (d.y - a.y) + (a.y - b.y) * (a.x - d.x);
        if (!(s * t < 0)) {
            return false;
        }
        return true;
    }
}
