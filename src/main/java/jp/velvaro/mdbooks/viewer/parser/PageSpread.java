/*
 * Spine page-spread placement of a page; DEFAULT when none is given.
 */
package jp.velvaro.mdbooks.viewer.parser;

public enum PageSpread {
    DEFAULT,
    LEFT,
    RIGHT,
    CENTER
}
