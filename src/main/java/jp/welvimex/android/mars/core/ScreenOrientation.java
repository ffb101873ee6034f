/*
 * Declaration order fixes each ordinal, so reordering these changes what native code receives.
 */
package jp.welvimex.android.mars.core;

/**
 * The ordinal goes to the native side (page-count caches, command 60).
 */
public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
