/*
 * Offers a single primitive kind, a strip of triangles, for vertex drawing.
 */
package jp.welvimex.android.mars.core;

enum PrimitiveType {
    TRIANGLE_STRIP
}
