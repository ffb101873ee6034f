/*
 * A package-private interface that takes int indexes and values through set, alongside capacity,
 * commit, bind and release.
 */
package jp.welvimex.android.mars.core;

interface IndexArray {
    int capacity();

    void set(int index, int value);

    void commit();

    void bind();

    void release();
}
