package jp.welvimex.android.chogazo.core.epub;

/**
 * spineに存在するnon-linearな要素の取り扱い方法です。EpubBook and the bookreader containers share
 * it; the reflowable renderer receives its ordinal.
 */
public enum NonLinearSpineItemMode {
    /**
     * non-linearな要素は表示しません。
     */
    HIDDEN,
    /**
     * non-linearな要素も表示します。
     */
    SHOWN_AS_NORMAL_PAGES,
}
