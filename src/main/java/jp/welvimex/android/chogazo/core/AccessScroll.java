/*
 * Parsed from access:scroll meta values; NONE when the book sets none.
 */
package jp.welvimex.android.chogazo.core;

/**
 * 収まらないページをスクロールできる方向です。
 */
public enum AccessScroll {
    NONE,
    HORIZONTAL,
    VERTICAL,
    BOTH,
}
