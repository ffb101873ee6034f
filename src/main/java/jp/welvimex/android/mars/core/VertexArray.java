/*
 * Setters act on the vertex chosen last by setIndex, so each vertex needs its own setIndex call
 * before its position, texture coordinate and colour are written.
 */
package jp.welvimex.android.mars.core;

/**
 * Vertices of x, y, z, u, v and a colour; setIndex selects the vertex the setters write.
 */
interface VertexArray {
    void setIndex(int index);

    void setPosition(float x, float y, float z);

    void setTexCoord(float u, float v);

    void setColor(int argb);

    void commit();

    void bind();

    void release();
}
