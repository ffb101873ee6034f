/*
 * Ordinal zero means LEFT and one means RIGHT, so this order must stay.
 */
package jp.welvimex.android.mars.core.selection;

/**
 * The side a selection handle points to, read by ordinal from the native selection bounds.
 */
public enum SelectionHandleDirection {
    LEFT,
    RIGHT
}
