/*
 * Two values: text runs either horizontally or vertically downward.
 */
package com.talbeza.bookreader;

/**
 * The direction in which the text of a selection runs.
 */
public enum TextDirection {
    LEFT_TO_RIGHT,
    TOP_TO_BOTTOM
}
