/*
 * Declaration order is the ordinal read from each snapshot, so BLANK, LOADING and READY must stay
 * in this order.
 */
package jp.welvimex.android.mars.core;

/**
 * The stage of the native viewer, read by ordinal from each state snapshot. BLANK and LOADING
 * hold back the layout; READY means the book is laid out and paginated.
 */
enum ViewerProcessingStage {
    BLANK,
    LOADING,
    READY
}
