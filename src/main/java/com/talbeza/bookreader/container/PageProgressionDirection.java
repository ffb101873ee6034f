/*
 * Three page orders: left to right, right to left, and top to bottom.
 */
package com.talbeza.bookreader.container;

/**
 * 本の綴じ方向(ページの進行方向)。
 */
public enum PageProgressionDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM
}
