/*
 * Set through MarsView.setGutterMode, which passes it on to the compositor.
 */
package jp.welvimex.android.mars.core;

/**
 * When MarsCompositor reports the gutter of a spread slot.
 */
public enum GutterMode {
    NONE,
    SHOW_IF_BOTH_REFLOWABLE,
    SHOW
}
