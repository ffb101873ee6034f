/*
 * Parsed from access:orientation values; BOTH is the default when absent.
 */
package jp.welvimex.android.chogazo.core;

/**
 * スクロールを適用する端末の向きです。
 */
public enum AccessOrientation {
    BOTH,
    PORTRAIT,
    LANDSCAPE,
}
