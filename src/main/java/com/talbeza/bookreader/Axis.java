/*
 * Two orientations in which a reader can lay out text.
 */
package com.talbeza.bookreader;

/**
 * 文章の向き: HORIZONTAL は横書き, VERTICAL は縦書き(縦スクロール)。
 */
public enum Axis {
    HORIZONTAL,
    VERTICAL
}
