/*
 * Builds and draws a page-curl mesh. The page rectangle uses coordinates where y runs from +1 at
 * the top to -1 at the bottom and x is scaled by width/height. It is cut into bands along a curl
 * axis, and each band's vertices are laid flat, wrapped around a cylinder, or mirrored flat on
 * top. initialize must run before any geometry is written, since reset and buildCurl do nothing
 * without the vertex array; setSize and setLayout rebuild the flat page through reset. curl clamps
 * the touch input and hands it to buildCurl, which fills the shared vertex array, sets
 * stripVertexCount for the front-facing part and feeds ShadowRenderer. drawPageWithBack then draws
 * the back shadow, the front strip with gutters, the curled-over strip and the front shadow, in
 * that order.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.util.MarsLog;

@SuppressWarnings("PointlessArithmeticExpression")
class CurlMesh {

    /**
     * LEFT spans x from -aspect to 0 with texture x 0 to 0.5, RIGHT spans 0 to aspect with texture
     * x 0.5 to 1, and CENTER spans -aspect to aspect and the whole texture; see setupCorners.
     */
    enum Layout {
        LEFT,
        RIGHT,
        CENTER
    }

    private final GutterRenderer gutterRenderer = new GutterRenderer();
    private final ShadowRenderer shadowRenderer;
    private final DebugDataRenderer debugRenderer;

    /**
     * At least 1; sets how many split lines approximate the cylinder and sizes the shadow arrays.
     */
    private final int maxCurlSplits;
    private final int vertexCapacity;

    /**
     * Scratch list of the vertices for the current band between two split positions, emptied after
     * each band.
     */
    private final List<Vertex> vertices;
    /**
     * The four corners moved into the curl frame, ordered by descending x and, on ties, descending
     * y.
     */
    private final List<Vertex> sortedCorners;
    /**
     * Edge crossings found by the last findIntersections call, which clears it first.
     */
    private final List<Vertex> intersections;
    /**
     * Descending x positions of the split lines in the curl frame, rebuilt on each buildCurl.
     */
    private final List<Double> splitPositions;

    @Nullable
    private GraphicsContext graphicsContext;
    @Nullable
    private IndexArray indexArray;
    @Nullable
    private VertexArray vertexArray;

    private int width;
    private int height;
    /**
     * Set from the corner positions, so top holds +1 and bottom -1; top is greater than bottom,
     * the reverse of the usual RectF layout, and the clamping in curl relies on that.
     */
    private final RectF bounds = new RectF();
    /**
     * Flat-page corners in the order top-left, bottom-left, top-right, bottom-right, which is also
     * the triangle-strip order reset writes.
     */
    private final Vertex[] corners = new Vertex[4];

    /**
     * Next write slot in vertexArray and, after a build, the number of vertices in it.
     */
    private int vertexCount;
    /**
     * Number of leading vertices drawn with the front texture; the rest form the curled-over
     * strip.
     */
    private int stripVertexCount;

    private int frontColor;
    private int shadowColor;

    private Layout layout;

    /**
     * Returns 1 minus the value, floored at 0; the negated test also turns NaN into 0. Example:
     * 0.25 gives 0.75 and 1.5 gives 0. The result is used as the third position coordinate in
     * addVertex and addShadowVertex.
     */
    private static float penumbraToAlpha(float penumbra) {
        float alpha = 1.0f - penumbra;
        if (!(alpha >= 0)) {
            alpha = 0;
        }
        return alpha;
    }

    CurlMesh(@IntRange int maxSplits) {
        frontColor = 0;
        shadowColor = 0;
        layout = Layout.CENTER;

        // Zero or negative split counts are rejected here, so later code can assume at least one
        // split.
        if (maxSplits < 1) {
            throw new IllegalArgumentException("maxCurlSplits is " + maxSplits);
        }

        maxCurlSplits = maxSplits;
        // Example: 3 splits give a capacity of 12, used for both the vertex array and the identity
        // index array.
        vertexCapacity = 3 + 2 * maxCurlSplits + 3;

        vertices = new ArrayList<Vertex>(7);
        sortedCorners = new ArrayList<Vertex>(4);
        intersections = new ArrayList<Vertex>(2);
        splitPositions = new ArrayList<Double>(maxCurlSplits + 2);

        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Vertex();
        }

        shadowRenderer = new ShadowRenderer(maxCurlSplits);

        debugRenderer = null;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        gutterRenderer.setSize(width, height);
        shadowRenderer.setSize(width, height);
        reset();
    }

    void initialize(@NonNull GraphicsContext context) {
        graphicsContext = context;
        // With culling off, triangles draw whatever their winding, including those of the mirrored
        // part, whose x flip reverses it.
        graphicsContext.setCullMode(CullMode.NONE);
        graphicsContext.setClearColor(Color.argb(255, 255, 255, 255));

        indexArray = graphicsContext.createIndexArray(vertexCapacity);
        // Each index maps to the vertex in the same slot, so indexed drawing follows vertex-array
        // order.
        for (int i = 0; i < indexArray.capacity(); i++) {
            indexArray.set(i, i);
        }
        indexArray.commit();

        vertexArray = graphicsContext.createVertexArray(vertexCapacity);
        gutterRenderer.initialize(context);
        shadowRenderer.initialize(context);
        // Runs once the arrays exist, so the flat page is written even when setSize came first and
        // its own reset did nothing.
        reset();
    }

    void release() {
        if (vertexArray != null) {
            vertexArray.release();
            vertexArray = null;
        }
        if (indexArray != null) {
            indexArray.release();
            indexArray = null;
        }
        gutterRenderer.release();
        shadowRenderer.release();
        graphicsContext = null;
    }

    void curl(
            @NonNull CurlController.CurlDirection direction,
            @NonNull PointF touch,
            @NonNull PointF offset,
            double radius
    ) {
        MarsLog.logNoop("direction=%s, center=%s, vector=%s, maxRadius=%f", direction, touch, offset, radius);

        // Touch and offset x are multiplied by width/height to match the corner x positions, which
        // setupCorners scales by the same ratio.
        float aspect = (float) width / (float) height;
        float x = touch.x * aspect;
        float y = touch.y;
        float vX = offset.x * aspect;
        float vY = offset.y;

        // The touch point is held inside the page; y is kept just above the bottom edge rather
        // than on it.
        if (x < bounds.left) {
            x = bounds.left;
        } else if (x > bounds.right) {
            x = bounds.right;
        }
        if (y > bounds.top) {
            y = bounds.top;
        } else if (y < bounds.bottom + 0.000001f) {
            y = bounds.bottom + 0.000001f;
        }

        if (direction == CurlController.CurlDirection.RIGHT_TO_LEFT) {
            if (x < bounds.centerX()) {
                // On the left half the radius shrinks linearly toward the left edge. Example:
                // CENTER layout, aspect 0.5, x -0.25 gives a factor of (-0.5 + 0.25) / (-0.5 - 0)
                // = 0.5. Outside CENTER the radius is floored at 0.025.
                radius *= (bounds.left - x) / (bounds.left - bounds.centerX());
                if (layout != Layout.CENTER && radius < 0.025f) {
                    radius = 0.025f;
                }
            }
            // For a right-to-left curl the direction x is kept strictly negative.
            if (vX > -0.000001f) {
                vX = -0.000001f;
            }

            // dY is where the curl axis, the line through the touch point perpendicular to the
            // vector, meets the left edge. If that point falls beyond the top or bottom bound, the
            // vector is replaced by one built from the touch point's offsets to that bound and to
            // the left edge.
            if (vY != 0) {
                float dY = (x - bounds.left) * vX / vY + y;
                if (vY < 0 && dY < bounds.top) {
                    vX = y - bounds.top;
                    vY = bounds.left - x;
                } else if (vY > 0 && dY > bounds.bottom) {
                    vX = bounds.bottom - y;
                    vY = x - bounds.left;
                }
            }
        } else {
            // Mirror of the branch above for the other direction: the radius shrinks toward the
            // right edge, vX is kept strictly positive, and the axis is tested against the right
            // edge.
            if (x > bounds.centerX()) {
                radius *= (bounds.right - x) / (bounds.right - bounds.centerX());
                if (layout != Layout.CENTER && radius < 0.025f) {
                    radius = 0.025f;
                }
            }
            if (vX < 0.000001f) {
                vX = 0.000001f;
            }

            if (vY != 0) {
                float dY = (x - bounds.right) * vX / vY + y;
                if (vY < 0 && dY < bounds.top) {
                    vX = bounds.top - y;
                    vY = x - bounds.right;
                } else if (vY > 0 && dY > bounds.bottom) {
                    vX = y - bounds.bottom;
                    vY = bounds.right - x;
                }
            }
        }

        // A zero-length vector leaves no curl direction, so the flat page is restored instead.
        if (Math.hypot(vX, vY) != 0) {
            buildCurl(x, y, vX, vY, radius);
        } else {
            reset();
        }
    }

    private void buildCurl(float centerX, float centerY, float vectorX, float vectorY, double radius) {
        if (vertexArray == null) {
            return;
        }

        shadowRenderer.clearVertices();

        // angle is the vector's direction, from acos and given the sign opposite to vectorY.
        // Example: vector (-1, 0) gives π; (0, 1) gives -π/2.
        double angle = Math.acos(vectorX / Math.hypot(vectorX, vectorY));
        if (vectorY > 0) {
            angle = -angle;
        }

        // Keeps the angle off exactly 0 and π, so no page edge lies exactly parallel to the split
        // lines; values near ±π both become π - 1e-6.
        if (Math.abs(angle) < 1.0e-6f) {
            angle = 1.0e-6f;
        } else if (Math.abs(angle) > Math.PI - 1.0e-6f) {
            angle = Math.PI - 1.0e-6f;
        }

        MarsLog.logNoop("centerX=%f, centerY=%f, vectorX=%f, vectorY=%f, angle=%f, radius=%f", centerX, centerY, vectorX, vectorY, angle, radius);

        resetVertexIndex();

        sortedCorners.clear();
        // Each corner is copied, moved so the touch point is the origin and rotated so the vector
        // points along +x, then insertion-sorted into sortedCorners.
        for (int i = 0; i < 4; ++i) {
            Vertex c = new Vertex(corners[i]);
            c.translate(-centerX, -centerY);
            c.rotate(-angle);

            int j;
            for (j = 0; j < sortedCorners.size(); ++j) {
                Vertex corner = sortedCorners.get(j);
                if (c.posX > corner.posX || (c.posX == corner.posX && c.posY > corner.posY)) {
                    break;
                }
            }
            sortedCorners.add(j, c);
        }

        // Indices into sortedCorners of the four page edges, assuming corners 0 and 3 are
        // diagonal.
        int[][] cornerPairs = {{0, 1}, {0, 2}, {1, 3}, {2, 3}};

        Vertex c0 = sortedCorners.get(0);
        Vertex c2 = sortedCorners.get(2);
        Vertex c3 = sortedCorners.get(3);

        // If corner 2 is farther from corner 0 than corner 3 is, corner 2 is the diagonal one, so
        // the edges become 0-1, 0-3, 1-2 and 2-3.
        if (Math.hypot(c0.posX - c2.posX, c0.posY - c2.posY) > Math.hypot(c0.posX - c3.posX, c0.posY - c3.posY)) {
            cornerPairs[1][1] = 3;
            cornerPairs[2][1] = 2;
        }

        stripVertexCount = 0;

        // Half the cylinder's circumference: the length of page that wraps from the flat part up
        // to the top.
        double fullRadius = radius * Math.PI;
        splitPositions.clear();
        if (maxCurlSplits > 0) {
            splitPositions.add(0.0);
        }

        // Splits divide the half circumference evenly. Example: 3 splits and radius 0.1 give 0,
        // -0.157 and -0.314, followed by the final position below.
        for (int i = 1; i < maxCurlSplits; ++i) {
            splitPositions.add(-fullRadius * i / (maxCurlSplits - 1));
        }

        // A position 1 left of the leftmost corner, so the last band takes every remaining corner.
        splitPositions.add(sortedCorners.get(3).posX - 1);

        // Each band covers x from maxX to minX; starting 1 beyond the rightmost corner puts every
        // corner right of 0 into the first band.
        double minX = sortedCorners.get(0).posX + 1;
        for (int i = 0; i < splitPositions.size(); ++i) {
            double maxX = splitPositions.get(i);
            for (Vertex corner : sortedCorners) {
                // The band test includes both ends, maxX <= x <= minX.
                if (!(corner.posX < maxX) && !(corner.posX > minX)) {
                    findIntersections(cornerPairs, corner.posX);
                    // The crossing at the corner's own x is placed so the higher y comes first,
                    // matching the top-then-bottom order of each strip pair; a corner with two
                    // crossings at its x is not added.
                    if (intersections.size() == 1 && intersections.get(0).posY > corner.posY) {
                        vertices.addAll(intersections);
                        vertices.add(new Vertex(corner));
                    } else if (intersections.size() <= 1) {
                        vertices.add(new Vertex(corner));
                        vertices.addAll(intersections);
                    }
                }
            }

            // The band closes with both crossings of its left boundary, higher y first. Since
            // bands are written one after another, this pair also starts the next band's
            // triangles.
            findIntersections(cornerPairs, maxX);
            if (intersections.size() == 2) {
                Vertex v0 = intersections.get(0);
                Vertex v1 = intersections.get(1);
                if (v0.posY < v1.posY) {
                    vertices.add(v1);
                    vertices.add(v0);
                } else {
                    vertices.add(v0);
                    vertices.add(v1);
                }
            }

            for (Vertex v : vertices) {
                int currentVertex = stripVertexCount;

                // The first band lies right of the axis and stays flat, so every vertex in it
                // counts toward the front strip.
                if (i == 0) {
                    ++stripVertexCount;
                } else if (i == splitPositions.size() - 1 || fullRadius == 0) {
                    v.posX = -(v.posX + fullRadius);
                    v.posZ = 2.0f * radius;
                    v.penumbraX = -v.penumbraX;
                } else {
                    // Middle bands wrap onto the cylinder with rotY = posX / radius. Example: posX
                    // = -π·r/3 gives rotY -π/3, x -0.866r, height 0.5r and colorFactor 0.1 +
                    // 0.9·√(1 − 0.866) ≈ 0.43. A height below r keeps the vertex in the front
                    // strip.
                    double rotY = Math.PI * v.posX / fullRadius;
                    v.posX = radius * Math.sin(rotY);
                    v.posZ = radius - (radius * Math.cos(rotY));
                    v.penumbraX *= Math.cos(rotY);
                    v.colorFactor = (0.1 + 0.9 * Math.sqrt(1 + Math.sin(rotY)));
                    stripVertexCount += v.posZ < radius ? 1 : 0;
                }

                // A vertex not counted into the front strip shows the page's back. Outside CENTER
                // its texture x is mirrored, so 0.2 becomes 0.8 and a LEFT page's back reads from
                // the right half of the texture.
                if (currentVertex == stripVertexCount && layout != Layout.CENTER) {
                    v.texX = 1.0 - v.texX;
                }

                // Rotating by angle undoes the earlier rotation by -angle, returning the vertex to
                // page coordinates before it is written.
                v.rotate(angle);
                v.translate(centerX, centerY);
                addVertex(v);

                shadowRenderer.addShadowVertices(v, vectorX, vectorY, radius);
            }

            vertices.clear();
            minX = maxX;
        }

        // Commits only after every band has been written.
        vertexArray.commit();

        shadowRenderer.buildShadowMesh();
    }

    void drawPage(@NonNull TextureContext frontTexture) {
        drawPageWithBack(frontTexture, null);
    }

    void drawPageWithBack(@NonNull TextureContext frontTexture, @Nullable TextureContext backTexture) {
        if (graphicsContext != null && indexArray != null && vertexArray != null) {

            // The back shadow is drawn before the page so the page covers it.
            indexArray.bind();
            shadowRenderer.drawBackShadow(graphicsContext);

            vertexArray.bind();
            frontTexture.bind();

            graphicsContext.beginDraw();
            graphicsContext.setColor(frontColor);
            graphicsContext.setBlendEnabled(false);
            // Only the first stripVertexCount vertices, the flat part and the lower cylinder part,
            // use the front texture, with blending off.
            graphicsContext.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, 0, stripVertexCount);

            // Gutters are drawn once per dirty rectangle of the front texture: the left one for
            // LEFT and CENTER, the right one for RIGHT and CENTER.
            for (Rect rect : frontTexture.getDirtyRects()) {
                if (layout == Layout.LEFT || layout == Layout.CENTER) {
                    gutterRenderer.drawLeftGutter(graphicsContext, rect, frontTexture.getScale(), frontTexture.getDensity());
                }
                if (layout == Layout.RIGHT || layout == Layout.CENTER) {
                    gutterRenderer.drawRightGutter(graphicsContext, rect, frontTexture.getScale(), frontTexture.getDensity());
                }
            }

            // Without a back texture, the front texture stays bound for the curled-over part.
            if (backTexture != null) {
                backTexture.bind();
            }
            // The second strip starts two vertices before the front strip ends, so it shares that
            // last edge. Example: 6 front and 14 total vertices draw 8 starting at 4; after reset,
            // 4 and 4 give start 2 and count 2.
            int vStart = Math.max(0, stripVertexCount - 2);
            int vCount = vertexCount - vStart;

            vertexArray.bind();

            graphicsContext.beginDraw();
            graphicsContext.setColor(shadowColor);
            graphicsContext.setBlendEnabled(true);
            graphicsContext.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, vStart, vCount);

            // The front shadow is drawn last, over both strips.
            shadowRenderer.drawFrontShadow(graphicsContext);
        }
    }

    void reset() {
        if (vertexArray != null) {
            // Rewrites the four flat corners, all drawn as front strip, and zeroes the shadow
            // counts; nothing happens before initialize.
            setupCorners();
            resetVertexIndex();
            for (Vertex corner : corners) {
                addVertex(new Vertex(corner));
            }
            vertexArray.commit();
            stripVertexCount = 4;

            shadowRenderer.resetCounts();
        }
    }

    void setShadowColor(@ColorInt int color) {
        shadowColor = color;
    }

    void setLayout(@NonNull Layout layout) {
        this.layout = layout;
        reset();
    }

    @NonNull
    Layout getLayout() {
        return layout;
    }

    private void setupCorners() {
        // With no size yet, the corners keep their previous values.
        if (width == 0 || height == 0) {
            return;
        }

        float aspect = (float) width / (float) height;
        switch (layout) {
            case LEFT:
                setCornerPositions(-aspect, 1.0, 0.0, -1.0);
                setCornerTexCoords(0.0, 0.0, 0.5, 1.0);
                break;
            case RIGHT:
                setCornerPositions(0.0, 1.0, aspect, -1.0);
                setCornerTexCoords(0.5, 0.0, 1.0, 1.0);
                break;
            case CENTER:
            default:
                setCornerPositions(-aspect, 1.0, aspect, -1.0);
                setCornerTexCoords(0.0, 0.0, 1.0, 1.0);
                break;
        }

        // Corner penumbra vectors point diagonally outward from the page; findIntersections
        // interpolates them along edges, and the front shadow later scales them into offsets.
        corners[0].penumbraX = -1;
        corners[0].penumbraY = 1;
        corners[1].penumbraX = -1;
        corners[1].penumbraY = -1;

        corners[2].penumbraX = 1;
        corners[2].penumbraY = 1;
        corners[3].penumbraX = 1;
        corners[3].penumbraY = -1;
    }

    private void setCornerPositions(double posLeftX, double posLeftY, double posRightX, double posRightY) {
        bounds.set((float) posLeftX, (float) posLeftY, (float) posRightX, (float) posRightY);
        corners[0].posX = posLeftX;
        corners[0].posY = posLeftY;
        corners[1].posX = posLeftX;
        corners[1].posY = posRightY;
        corners[2].posX = posRightX;
        corners[2].posY = posLeftY;
        corners[3].posX = posRightX;
        corners[3].posY = posRightY;
    }

    private void setCornerTexCoords(double texLeftX, double texLeftY, double texRightX, double texRightY) {
        corners[0].texX = texLeftX;
        corners[0].texY = texLeftY;
        corners[1].texX = texLeftX;
        corners[1].texY = texRightY;
        corners[2].texX = texRightX;
        corners[2].texY = texLeftY;
        corners[3].texX = texRightX;
        corners[3].texY = texRightY;
    }

    /**
     * Fills intersections with the points where edges cross the vertical line at x, interpolating
     * position, texture and penumbra from the edge's lower-x corner. Example: corners at x 1 and
     * -1 with y 0.4 and 0.2, and x = 0, give delta 0.5 and y 0.3.
     */
    private void findIntersections(@NonNull int[][] cornerPairs, double x) {
        intersections.clear();
        for (int[] pair : cornerPairs) {
            Vertex c0 = sortedCorners.get(pair[0]);
            Vertex c1 = sortedCorners.get(pair[1]);
            // The strict comparisons skip edges with an end exactly at x, and rely on pair[0]
            // having the larger x, which the sorted order gives.
            if (c0.posX > x && c1.posX < x) {
                double delta = (x - c1.posX) / (c0.posX - c1.posX);

                Vertex intersection = new Vertex(c1);
                intersection.posX = x;
                intersection.posY += (c0.posY - c1.posY) * delta;
                intersection.texX += (c0.texX - c1.texX) * delta;
                intersection.texY += (c0.texY - c1.texY) * delta;
                intersection.penumbraX += (c0.penumbraX - c1.penumbraX) * delta;
                intersection.penumbraY += (c0.penumbraY - c1.penumbraY) * delta;

                intersections.add(intersection);
            }
        }
    }

    /**
     * Writes one vertex at slot vertexCount and advances it; callers reset the slot first and
     * commit afterwards.
     */
    private void addVertex(@NonNull Vertex v) {
        if (vertexArray == null) {
            throw new IllegalStateException();
        }

        double x, y, z;
        float u, v2;

        // Page coordinates become pixels: y +1 maps to 0 and -1 to height, and x is multiplied by
        // height/width to cancel the aspect scaling. Example: at 800×1200, posX 2/3 gives 266.7 ×
        // 1.5 = 400, plus 400 = 800, the right edge.
        double hWidth = width / 2.0;
        x = v.posX * hWidth;
        double hHeight = height / 2.0;
        y = hHeight - (v.posY * hHeight);
        z = v.posZ;

        // The height goes in as 1 - z, floored at 0: a flat vertex gets 1 and one at height 0.2
        // gets 0.8.
        float alpha = CurlMesh.penumbraToAlpha((float) z);

        // Texture coordinates are written in pixels, scaled by the view size.
        u = (float) (v.texX * width);
        v2 = (float) (v.texY * height);

        vertexArray.setIndex(vertexCount);
        vertexArray.setPosition((float) (hWidth + (x * height / (double) width)), (float) y, alpha);
        vertexArray.setTexCoord(u, v2);
        vertexArray.setColor(v.toArgb());

        ++vertexCount;
    }

    private void resetVertexIndex() {
        vertexCount = 0;
    }

    /**
     * Working point of the mesh: page position, height, texture coordinate, penumbra direction,
     * and a brightness factor applied to the color on output.
     */
    private static class Vertex {
        int color;
        double colorFactor;

        double posX;
        double posY;
        double posZ;
        double texX;
        double texY;

        double penumbraX;
        double penumbraY;

        Vertex() {
            color = Color.WHITE;
            colorFactor = 1.0;
        }

        Vertex(@NonNull Vertex v) {
            copyFrom(v);
        }

        @ColorInt
        int toArgb() {
            return Color.argb(
                    Color.alpha(color),
                    (int) ((double) Color.red(color) * colorFactor),
                    (int) ((double) Color.green(color) * colorFactor),
                    (int) ((double) Color.blue(color) * colorFactor));
        }

        void copyFrom(@NonNull Vertex vertex) {
            color = vertex.color;
            colorFactor = vertex.colorFactor;
            posX = vertex.posX;
            posY = vertex.posY;
            posZ = vertex.posZ;
            texX = vertex.texX;
            texY = vertex.texY;
            penumbraX = vertex.penumbraX;
            penumbraY = vertex.penumbraY;
        }

        /**
         * Rotates position and penumbra together by -theta in the usual counter-clockwise sense,
         * so rotate(a) undoes rotate(-a).
         */
        void rotate(double theta) {
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);

            double rotX = posX * cosTheta + posY * sinTheta;
            double rotY = posX * -sinTheta + posY * cosTheta;

            double rotPx = penumbraX * cosTheta + penumbraY * sinTheta;
            double rotPy = penumbraX * -sinTheta + penumbraY * cosTheta;

            posX = rotX;
            posY = rotY;
            penumbraX = rotPx;
            penumbraY = rotPy;
        }

        void translate(double dX, double dY) {
            posX += dX;
            posY += dY;
        }

        @NonNull
        @Override
        public String toString() {
            return "Vertex(" +
                    "color=" + color +
                    ", colorFactor=" + colorFactor +
                    ", posX=" + posX +
                    ", posY=" + posY +
                    ", posZ=" + posZ +
                    ", texX=" + texX +
                    ", texY=" + texY +
                    ", penumbraX=" + penumbraX +
                    ", penumbraY=" + penumbraY +
                    ')';
        }
    }


    /**
     * Draws the dark gutter strip and its soft shadow from one shared quad of view size, placed
     * and sized for each draw by translate and scale.
     */
    private static class GutterRenderer {

        private int width;
        private int height;

        @Nullable
        private VertexArray vertexArray;

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            buildVertices();
        }

        void initialize(@NonNull GraphicsContext context) {
            // The four vertices of the quad that every gutter draw reuses.
            vertexArray = context.createVertexArray(4);
            buildVertices();
        }

        void release() {
            if (vertexArray != null) {
                vertexArray.release();
                vertexArray = null;
            }
        }

        void drawLeftGutter(@NonNull GraphicsContext context, @NonNull Rect src, float scale, float density) {
            if (vertexArray == null) {
                return;
            }

            vertexArray.bind();

            // Both widths grow with scale and density. At 1.5 and 2, the gutter is 3 and the
            // shadow 15, then clamped so their sum fits in half the width.
            float gutterWidth = density * 2.0f * scale / 2.0f;
            float shadowWidth = density * 10.0f * scale / 2.0f;

            float pageWidth = width / 2.0f;
            // Widths are limited to half the view. Example: a 20-pixel view gives a limit of 10,
            // so a gutter of 3 and a shadow of 15 become 3 and 7.
            if (gutterWidth > pageWidth) {
                gutterWidth = pageWidth;
            }
            if (gutterWidth + shadowWidth > pageWidth) {
                shadowWidth = pageWidth - gutterWidth;
            }

            float centerX = src.centerX();
            float top = src.top;
            float height = src.height();

            context.resetState();

            context.setBlendEnabled(false);
            context.setColor(Color.BLACK);
            float x = centerX - gutterWidth;
            // The solid gutter lies just left of the rectangle's center; its shadow extends
            // further left.
            drawGutterQuad(context, x, top, gutterWidth, height);

            if (shadowWidth > 0) {
                context.setBlendEnabled(true);
                context.setColor(Color.TRANSPARENT);
                // The quad's vertex colors run from transparent on its left to half-alpha black on
                // its right, so this shadow's dark side touches the gutter.
                drawGutterQuad(context, x - shadowWidth, top, shadowWidth, height);
            }
        }

        void drawRightGutter(@NonNull GraphicsContext context, @NonNull Rect src, float scale, float density) {
            if (vertexArray == null) {
                return;
            }

            vertexArray.bind();

            float gutterWidth = density * 2.0f * scale / 2.0f;
            float shadowWidth = density * 10.0f * scale / 2.0f;

            float pageWidth = width / 2.0f;
            if (gutterWidth > pageWidth) {
                gutterWidth = pageWidth;
            }
            if (gutterWidth + shadowWidth > pageWidth) {
                shadowWidth = pageWidth - gutterWidth;
            }

            float centerX = src.centerX();
            float top = src.top;
            float height = src.height();

            context.resetState();

            context.setBlendEnabled(false);
            context.setColor(Color.BLACK);
            // On the right side, the gutter starts at the center.
            drawGutterQuad(context, centerX, top, gutterWidth, height);

            if (shadowWidth > 0) {
                context.setBlendEnabled(true);
                context.setColor(Color.TRANSPARENT);
                // A negative width mirrors the quad, so its half-alpha side lands at centerX +
                // gutterWidth, against the gutter, and it fades out to the right.
                drawGutterQuad(context, centerX + gutterWidth + shadowWidth, top, -shadowWidth, height);
            }
        }

        /**
         * Translates to (x, y) and scales the view-sized quad by w / width and h / height, making
         * it w by h pixels; a negative w flips it.
         */
        void drawGutterQuad(@NonNull GraphicsContext context, float x, float y, float w, float h) {
            context.beginDraw();
            context.translate(x, y, 0);
            context.scale(w / width, h / height, 1);
            context.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, 0, 4);
        }

        /**
         * Left vertices are transparent and right vertices black at alpha 128. Skipped until both
         * the array and a size exist, which is why setSize and initialize each call it.
         */
        void buildVertices() {
            if (vertexArray == null || width == 0 || height == 0) {
                return;
            }

            int shadowColor = Color.argb(128, 0, 0, 0);

            vertexArray.setIndex(0);
            vertexArray.setPosition(0.0f, 0.0f, 1.0f);
            vertexArray.setColor(Color.TRANSPARENT);

            vertexArray.setIndex(1);
            vertexArray.setPosition(0.0f, height, 1.0f);
            vertexArray.setColor(Color.TRANSPARENT);

            vertexArray.setIndex(2);
            vertexArray.setPosition(width, 0.0f, 1.0f);
            vertexArray.setColor(shadowColor);

            vertexArray.setIndex(3);
            vertexArray.setPosition(width, height, 1.0f);
            vertexArray.setColor(shadowColor);

            vertexArray.commit();
        }
    }


    /**
     * Builds and draws two soft shadows as triangle strips: a back shadow under the lower cylinder
     * part and a front shadow cast by the part lifted above the radius. Vertices are collected per
     * build, then written as pairs of a solid point and its transparent penumbra end.
     */
    private static class ShadowRenderer {

        /**
         * RGBA fractions blended by computeShadowColor: half-alpha black at progress 1, clear at
         * 0.
         */
        private static final float[] startColor = {0, 0, 0, 0.5f};
        private static final float[] endColor = {0, 0, 0, 0};

        private int width;
        private int height;

        @Nullable
        private VertexArray frontArray;
        @Nullable
        private VertexArray backArray;

        private int frontCount;
        private int backCount;

        private final int capacity;
        private final List<Vertex> frontVertices;
        private final List<Vertex> backVertices;

        private final int[] colors;

        ShadowRenderer(@IntRange int maxCurlSplits) {
            // Each collected vertex takes two array slots. Example: 3 splits give room for 10 list
            // entries and 20 array slots.
            int maxVertices = 2 * (maxCurlSplits + 2);
            capacity = 2 * maxVertices;

            frontVertices = new ArrayList<Vertex>(maxVertices);
            backVertices = new ArrayList<Vertex>(maxVertices);

            colors = new int[4];
        }

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        void initialize(@NonNull GraphicsContext context) {
            frontArray = context.createVertexArray(capacity);
            backArray = context.createVertexArray(capacity);
        }

        void release() {
            if (frontArray != null) {
                frontArray.release();
                frontArray = null;
            }
            if (backArray != null) {
                backArray.release();
                backArray = null;
            }
        }

        void drawFrontShadow(@NonNull GraphicsContext context) {
            if (frontArray != null && frontCount > 0) {
                frontArray.bind();
                context.beginDraw();
                context.resetState();
                context.setColor(Color.TRANSPARENT);
                context.setBlendEnabled(true);
                context.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, 0, frontCount);
            }
        }

        void drawBackShadow(@NonNull GraphicsContext context) {
            if (backArray != null && backCount > 0) {
                backArray.bind();
                context.beginDraw();
                context.resetState();
                context.setColor(Color.TRANSPARENT);
                context.setBlendEnabled(true);
                context.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, 0, backCount);
            }
        }

        void addShadowVertices(@NonNull Vertex vertex, float vectorX, float vectorY, double radius) {
            // Vertices on the lower cylinder part cast the back shadow, offset against the curl
            // vector by half their height.
            if (vertex.posZ > 0 && vertex.posZ <= radius) {
                double penumbraLen = Math.hypot(vectorX, vectorY);
                Vertex backVertex = new Vertex();

                backVertex.posX = vertex.posX;
                backVertex.posY = vertex.posY;
                backVertex.posZ = vertex.posZ;

                backVertex.penumbraX = (vertex.posZ / 2.0) * -vectorX / penumbraLen;
                backVertex.penumbraY = (vertex.posZ / 2.0) * -vectorY / penumbraLen;

                backVertex.color = computeShadowColor(vertex.posZ / radius);

                // Inserting at the middle keeps odd-numbered additions in order at the front and
                // even ones reversed at the back. Additions a, b, c, d, e, f end up as a, c, e, f,
                // d, b, running along one side of the band and back along the other.
                int index = (backVertices.size() + 1) / 2;
                backVertices.add(index, backVertex);
            }

            // Vertices above the radius cast the front shadow, offset along their own penumbra by
            // a third of their height above the radius.
            if (vertex.posZ > radius) {
                Vertex frontVertex = new Vertex();
                frontVertex.posX = vertex.posX;
                frontVertex.posY = vertex.posY;
                frontVertex.posZ = vertex.posZ;

                frontVertex.penumbraX = ((vertex.posZ - radius) / 3.0) * vertex.penumbraX;
                frontVertex.penumbraY = ((vertex.posZ - radius) / 3.0) * vertex.penumbraY;

                // Example: the flat top at height 2r gives progress 0.5 and alpha (int)(255 ×
                // 0.25) = 63; in the back shadow, height r gives progress 1 and alpha 127.
                frontVertex.color = computeShadowColor((vertex.posZ - radius) / (radius * 2));

                int index = (frontVertices.size() + 1) / 2;
                frontVertices.add(index, frontVertex);
            }
        }

        void clearVertices() {
            frontVertices.clear();
            backVertices.clear();
        }

        void buildShadowMesh() {
            if (frontArray == null || backArray == null) {
                return;
            }

            // Counts restart so both arrays are rewritten from slot 0.
            resetCounts();

            for (Vertex v : frontVertices) {
                addShadowVertex(frontArray, v);
            }

            for (Vertex v : backVertices) {
                addShadowVertex(backArray, v);
            }

            frontArray.commit();
            backArray.commit();
        }

        /**
         * Writes the vertex at its projected position with its color, then its penumbra end as
         * transparent, and advances that array's count by 2; only this renderer's two arrays are
         * accepted.
         */
        private void addShadowVertex(@NonNull VertexArray array, @NonNull Vertex v) {
            if (array != frontArray && array != backArray) {
                throw new IllegalArgumentException();
            }

            double x, y, z;
            float px, py;

            double hWidth = width / 2.0;
            x = v.posX * hWidth;
            double hHeight = height / 2.0;
            y = hHeight - (v.posY * hHeight);
            z = v.posZ;

            float alpha = CurlMesh.penumbraToAlpha((float) z);

            // The penumbra offset gets the same height/width correction as x and a flipped y,
            // matching the mapping in addVertex.
            x = hWidth + (x * height / (double) width);
            // Penumbra offset from the projected vertex position
            px = (float) (hWidth * v.penumbraX * height / (double) width) + (float) x;
            py = (float) y - (float) (hHeight * v.penumbraY);

            int color = v.color;
            int index = (array == frontArray) ? frontCount : backCount;

            array.setIndex(index);
            array.setPosition((float) x, (float) y, alpha);
            array.setColor(color);

            index++;
            array.setIndex(index);
            array.setPosition(px, py, alpha);
            array.setColor(Color.TRANSPARENT);

            if (array == frontArray) {
                frontCount += 2;
            } else {
                backCount += 2;
            }
        }

        void resetCounts() {
            frontCount = 0;
            backCount = 0;
        }

        /**
         * Linear blend from endColor to startColor, scaled to 0–255 and returned with colors[3] as
         * alpha. Example: progress 0.5 gives black at alpha 63.
         */
        private int computeShadowColor(double progress) {
            for (int i = 0; i < 4; ++i) {
                colors[i] = (int) (255 * (endColor[i] + ((startColor[i] - endColor[i]) * progress)));
            }
            return Color.argb(colors[3], colors[0], colors[1], colors[2]);
        }
    }

    private static class DebugDataRenderer {

        DebugDataRenderer() {
        }
    }
}
