/*
 * Maps points to links. Each anchor carries either an internal link or an external URI, plus any
 * number of rectangles, circles and polygons, and hitTest returns the link of the anchor whose
 * shape contains the point. Anchors are checked from the last added to the first, so later anchors
 * win where shapes overlap. Shapes can be added from string attributes, parsed into floats, or
 * from numbers, and both paths check sizes and point counts.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.welvimex.android.chogazo.core.util.ShapeUtils;

public class ClickableMap {

    private final ArrayList<Anchor> anchors = new ArrayList<>();

    public void addAnchor(Anchor anchor) {
        anchors.add(anchor);
    }

    public HitTestResult hitTest(PointF point) {
        HitTestResult result = null;
        // The loop runs backwards so the most recently added anchor wins. The result is null when
        // nothing matches or there are no anchors.
        for (int i = anchors.size() - 1; i >= 0; i--) {
            Anchor anchor = anchors.get(i);
            result = hitTestAnchor(anchor, point);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    private interface Shapes {
        boolean contains(PointF point);
    }

    private static class Rect implements Shapes {
        final float left;
        final float top;
        final float width;
        final float height;

        Rect(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean contains(PointF point) {
            // Edges are inclusive: with left 10 and width 20, both x = 10 and x = 30 count as
            // inside.
            return point.x >= left && point.x <= left + width
                    && point.y >= top && point.y <= top + height;
        }
    }

    private static class Circle implements Shapes {
        final float centerX;
        final float centerY;
        final float radius;

        Circle(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        @Override
        public boolean contains(PointF point) {
            float dx = point.x - centerX;
            float dy = point.y - centerY;
            // Squared distances are compared, so no square root is needed; points on the circle
            // itself count as inside.
            return dx * dx + dy * dy <= radius * radius;
        }
    }

    private static class Polygon implements Shapes {
        /**
         * Fixed far end of the test segment; it must lie outside the polygon for the crossing
         * parity to be correct.
         */
        private static final PointF FAR_POINT = new PointF(100000f, 100000f);

        final ArrayList<PointF> points = new ArrayList<>();

        Polygon(List<Float> floats) {
            // Reads the list as x, y pairs; addPolygon has already required an even count of at
            // least six, that is, three or more vertices. A null coordinate is rejected together
            // with its index.
            for (int i = 0, count = floats.size(); i < count; i = i + 2) {
                Float x = floats.get(i);
                Float y = floats.get(i + 1);
                if (x == null || y == null) {
                    throw new IllegalArgumentException(String.format(Locale.JAPAN, "points[%d] = (%s, %s)", i, x, y));
                }
                points.add(new PointF(x, y));
            }
        }

        @Override
        public boolean contains(PointF point) {
            // 遠点からの線分が辺と交わる回数が奇数なら内側
            int lastIndex = points.size() - 1;
            int count = 0;
            // Starting from the final vertex makes the first segment the closing edge, so every
            // edge, last-to-first included, is tested once.
            PointF lastPoint = points.get(lastIndex);
            for (PointF p : points) {
                if (ShapeUtils.segmentsIntersect(FAR_POINT, point, lastPoint, p)) {
                    count++;
                }
                lastPoint = p;
            }
            return count % 2 == 1;
        }
    }

    private HitTestResult hitTestAnchor(Anchor anchor, PointF point) {
        // Shapes are tried as all rectangles, then all circles, then all polygons, and the first
        // one that contains the point returns the anchor's link, with the internal link preferred.
        // An anchor with neither link ignores hits and ends in null.
        for (ArrayList<Shapes> shapeList : anchor.shapeLists) {
            for (Shapes shape : shapeList) {
                if (shape.contains(point)) {
                    if (anchor.internalLink != null) {
                        return new HitTestResult(anchor.internalLink);
                    }
                    if (anchor.externalUri != null) {
                        return new HitTestResult(anchor.externalUri);
                    }
                }
            }
        }
        return null;
    }

    public static class Anchor {
        private final String internalLink;
        private final Uri externalUri;
        /**
         * Per-kind shape lists; shapeLists holds these three in a fixed order for hit testing and
         * counting.
         */
        private final ArrayList<Shapes> rects;
        private final ArrayList<Shapes> circles;
        private final ArrayList<Shapes> polygons;
        private final ArrayList<ArrayList<Shapes>> shapeLists;

        public Anchor(String internalLink) {
            this(internalLink, null);
        }

        public Anchor(Uri externalUri) {
            this(null, externalUri);
        }

        private Anchor(String internalLink, Uri externalUri) {
            this.internalLink = internalLink;
            this.externalUri = externalUri;
            rects = new ArrayList<>();
            circles = new ArrayList<>();
            polygons = new ArrayList<>();
            shapeLists = new ArrayList<>();
            shapeLists.add(rects);
            shapeLists.add(circles);
            shapeLists.add(polygons);
        }

        public void addRect(String x, String y, String width, String height)
                throws IllegalArgumentException {
            // A missing x or y defaults to 0, but width and height are required. Unparsable
            // numbers throw NumberFormatException, which is an IllegalArgumentException.
            if (width == null || height == null) {
                throw new IllegalArgumentException("width=" + width + ", height=" + height);
            }
            addRect(x == null ? 0f : Float.parseFloat(x), y == null ? 0f : Float.parseFloat(y),
                    Float.parseFloat(width), Float.parseFloat(height));
        }

        public void addRect(float x, float y, float width, float height)
                throws IllegalArgumentException {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("width=" + width + ", height=" + height);
            }
            rects.add(new Rect(x, y, width, height));
        }

        public void addCircle(String x, String y, String r)
                throws IllegalArgumentException {
            // The radius is required; a missing centre coordinate defaults to 0, as in addRect.
            if (r == null) {
                throw new IllegalArgumentException("r=" + r);
            }
            addCircle(x == null ? 0f : Float.parseFloat(x), y == null ? 0f : Float.parseFloat(y),
                    Float.parseFloat(r));
        }

        public void addCircle(float x, float y, float r)
                throws IllegalArgumentException {
            if (r <= 0) {
                throw new IllegalArgumentException("r=" + r);
            }
            circles.add(new Circle(x, y, r));
        }

        public void addPolygon(String points) throws IllegalArgumentException {
            if (points == null) {
                throw new IllegalArgumentException("points=" + points);
            }
            ArrayList<Float> values = new ArrayList<>();
            // Splits on each single tab, newline, carriage return, comma or space, so runs such as
            // ", " produce empty pieces, which are skipped. Example: "0,0 10,0 10,10" yields six
            // values, a triangle.
            for (String str : points.split("\t|\n|\r|,| ")) {
                if (str.length() > 0) {
                    values.add(Float.valueOf(str));
                }
            }
            addPolygon(values);
        }

        public void addPolygon(@NonNull List<Float> points) throws IllegalArgumentException {
            // Needs at least three points and an even number of values: 6 values pass, while 5 or
            // 7 fail.
            if (points.size() < 6 || points.size() % 2 == 1) {
                throw new IllegalArgumentException("number of point is invalid(" + points.size() + ")");
            }
            polygons.add(new Polygon(points));
        }

        public int getShapeCount() {
            int count = 0;
            for (ArrayList<Shapes> shapes : shapeLists) {
                count += shapes.size();
            }
            return count;
        }
    }

    /**
     * Holds exactly one of an internal link or an external URI; the getter for the other returns
     * null.
     */
    public static class HitTestResult {

        private final String internalLink;
        private final Uri externalUri;

        private HitTestResult(String internalLink) {
            this(internalLink, null);
        }

        private HitTestResult(Uri externalUri) {
            this(null, externalUri);
        }

        private HitTestResult(String internalLink, Uri externalUri) {
            this.internalLink = internalLink;
            this.externalUri = externalUri;
        }

        public String getInternalLink() {
            return internalLink;
        }

        public Uri getExternalUri() {
            return externalUri;
        }
    }
}
