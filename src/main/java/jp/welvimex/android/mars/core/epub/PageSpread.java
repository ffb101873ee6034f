/*
 * The four positions in snapshot order, so ordinal zero maps to PAGE_SPREAD_ANY and three to
 * PAGE_SPREAD_CENTER.
 */
package jp.welvimex.android.mars.core.epub;

/**
 * Where a page sits in its spread. The ordinal comes from the native state snapshot.
 */
public enum PageSpread {
    PAGE_SPREAD_ANY,
    PAGE_SPREAD_LEFT,
    PAGE_SPREAD_RIGHT,
    PAGE_SPREAD_CENTER
}
