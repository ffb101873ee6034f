/*
 * Ordinal zero is DEFAULT, one SERIF and two SANS_SERIF, so reordering changes their native
 * meaning.
 */
package jp.welvimex.android.mars.core.setting;

/**
 * The generic font family of the body text. The ordinal goes to the native side.
 */
public enum FontFamily {
    DEFAULT,
    SERIF,
    SANS_SERIF
}
