/*
 * Constant order matters, because the ordinal is what gets sent.
 */
package jp.welvimex.android.mars.core;

/**
 * The generic families a font name is assigned to (command 23, ordinal byte).
 */
enum FontAssignment {
    STANDARD,
    SANS_SERIF,
    SERIF,
    CURSIVE,
    FANTASY,
    FIXED
}
