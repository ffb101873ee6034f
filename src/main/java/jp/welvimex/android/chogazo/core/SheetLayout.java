/*
 * A plain enum of three positions, with no fields or methods.
 */
package jp.welvimex.android.chogazo.core;

/**
 * シート上のページの配置です。CENTERは単独ページ、LEFT/RIGHTは見開きの左右です。
 */
public enum SheetLayout {
    LEFT,
    RIGHT,
    CENTER,
}
