/*
 * Two reading directions; ordinal zero is LEFT_TO_RIGHT and one is RIGHT_TO_LEFT.
 */
package jp.welvimex.android.mars.core.epub;

/**
 * The page progression of the open book, as message 6 reports it. BookPageView passes it on open.
 */
public enum PageProgression {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
