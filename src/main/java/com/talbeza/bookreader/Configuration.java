/*
 * Holds the reader's display and playback settings: colours, font size and face, header and footer
 * text, spread and gutter modes, axis, margins, media player types and selection drawables. Each
 * value lives in a field with a default set at its declaration, and callers read or replace it
 * through the accessors. setFontSize rejects non-positive sizes and setMargins replaces null with
 * a new MarginSet; the other setters store what they are given.
 */
package com.talbeza.bookreader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbeza.bookreader.container.PageLayout;

/**
 * Final, so settings cannot be extended by subclassing; all state sits in the fields below.
 */
public final class Configuration {
    public enum FontFace {
        /** 作者指定のもの */
        AUTHOR,
        /** セリフ */
        SERIF,
        /** サンセリフ */
        SANS_SERIF
    }

    /**
     * メディアプレイヤー(音声、動画を再生するプレイヤー)の種別
     */
    public enum MediaPlayerType {
        /** 常に内蔵プレイヤー */
        INTERNAL_ALWAYS,
        /** コンテンツに依存 */
        DEPEND_ON_CONTENTS,
        /** 常に外部プレイヤー */
        EXTERNAL_ALWAYS
    }

    /**
     * 横向き表示時の見開き表示方法
     */
    public enum LandscapeSyntheticSpread {
        /** 単ページ表示 */
        SINGLE,
        /** スクロール可能な単ページ表示 */
        SINGLE_SCROLLABLE,
        /** 見開き表示 */
        DOUBLE,
    }

    /**
     * 見開きのGutterの状態
     */
    public enum GutterDisplayMode {
        /** 常に表示する */
        VISIBLE,
        /** コンテンツに依存 */
        DEPEND_ON_CONTENT,
        /** 常に非表示とする */
        INVISIBLE,
    }

    /** 背景色 */
    private int bgColor = 0x00000000;

    /** 本文のshadow色 */
    private int shadowColor = 0x00000000;

    /** 本文の色 */
    private int textColor = 0x800781AA;

    /** 背景色 */
    private int backgroundColor = 0xff000000;

    /** フォントサイズ ((%)) */
    private int fontSize = 100;

    /** 行高 (-1: デフォルト) */
    private float lineHeight = -1.0F;

    /** フォント */
    private FontFace fontFace = FontFace.AUTHOR;

    /** 左ヘッダ */
    private String leftHeader = "";

    /** 右ヘッダ */
    private String rightHeader = "";

    /** フッタ */
    private String footer = "";

    /** 選択範囲のハイライト色 */
    private int highlightColor = 0xFFFFFFFF;

    /** 選択色 */
    private int selectionColor = 0;

    /** ページ番号 */
    private boolean showPageNumbers = true;

    /** 横向き表示時の見開き表示方法 */
    private Configuration.LandscapeSyntheticSpread landscapeSpread = LandscapeSyntheticSpread.DOUBLE;

    /** 見開き表示時のGutter表示について */
    private Configuration.GutterDisplayMode gutterDisplayMode = GutterDisplayMode.DEPEND_ON_CONTENT;

    /** 進捗 */
    private boolean showProgress = true;

    /** 最後に読んだページのインデックス */
    private int lastPageIndex = -1;

    /** ファイル名 */
    private String fileName = "";

    /** 縦書き/横書き表示 */
    private Axis axis = defaultAxis;

    /** 余白 */
    private MarginSet margins = new MarginSet();

    /**
     * Gutter width, 10 by default, returned by getGutterWidth.
     */
    private int gutterWidth = 10;

    private boolean keepAspect = false;

    /** 動画再生時のプレイヤー種別（内蔵プレイヤー/外部プレイヤー） */
    private MediaPlayerType videoPlayerType = MediaPlayerType.INTERNAL_ALWAYS;

    /** 音声再生時のプレイヤー種別（内蔵プレイヤー/外部プレイヤー） */
    private MediaPlayerType audioPlayerType = MediaPlayerType.INTERNAL_ALWAYS;

    private int volume = 0;

    /**
     * Starts as an empty string.
     */
    private String progressFormat = "";

    /** 検索ヒットフォントの色 */
    private int searchTextColor = 0xff000000;

    /** 検索ヒットハイライトの色 */
    private int searchHighlightColor = 0xff00ff00;

    /** 選択範囲ハイライトの色 */
    private int markerColor = 0xffffff00;

    /** 選択範囲フォントの色 */
    private int markerTextColor = 0xff000000;

    /** ページレイアウト */
    private PageLayout pageLayout = PageLayout.DEFAULT;

    /**
     * Stays null until assigned, which is why getBitmap is marked Nullable.
     */
    private Bitmap bitmap;

    /** 選択時の始端図形。 */
    @NonNull
    private Drawable drawableStart;

    /** 選択時の終端図形。 */
    @NonNull
    private Drawable drawableEnd;

    /** 文章の向きの初期値 */
    public static final Axis defaultAxis = Axis.HORIZONTAL;

    /**
     * フォントサイズを指定する。
     * @param fontSize    フォントサイズ ((%))。この値は必ず正の値でなければならない。
     */
    public void setFontSize(int fontSize) {
        // Zero or negative sizes throw IllegalArgumentException and keep the previous value: 0 is
        // refused, 150 is stored.
        if (fontSize <= 0) {
            throw new IllegalArgumentException();
        }
        this.fontSize = fontSize;
    }

    /**
     * フォントサイズを取得する。
     * @return    フォントサイズ ((%))。この値は常に正の値となる。
     */
    public int getFontSize() {
        // Positive, because the default is 100 and setFontSize refuses anything else.
        return fontSize;
    }

    /**
     * フォントフェイスを取得する。
     * @return  {@link FontFace#AUTHOR}
     *          {@link FontFace#SANS_SERIF}
     *          {@link FontFace#SERIF}
     *          の何れか
     */
    @NonNull
    public FontFace getFontFace() {
        return fontFace;
    }

    /**
     * 左ヘッダを取得する。
     * @return 左ヘッダを表す文字列。
     */
    @NonNull
    public String getLeftHeader() {
        return leftHeader;
    }

    /**
     * 左ヘッダを設定する。
     * @param leftHeader    左ヘッダを表す文字列
     */
    public void setLeftHeader(@NonNull String leftHeader) {
        // The NonNull annotation is not checked at run time, so the string is stored exactly as
        // passed; the same holds for the other annotated setters here.
        this.leftHeader = leftHeader;
    }

    /**
     * 右ヘッダを取得する。
     * @return 右ヘッダを表す文字列。
     */
    @NonNull
    public String getRightHeader() {
        return rightHeader;
    }

    /**
     * 右ヘッダを設定する。
     * @param rightHeader    右ヘッダを表す文字列
     */
    public void setRightHeader(@NonNull String rightHeader) {
        this.rightHeader = rightHeader;
    }

    /**
     * フッタを取得する。
     * @return フッタを表す文字列。
     */
    @NonNull
    public String getFooter() {
        return footer;
    }

    public void setFooter(@NonNull String footer) {
        this.footer = footer;
    }

    /**
     * 選択範囲のハイライト色を取得する。
     * @return 選択範囲のハイライト色。0xAARRGGBBの書式で、最上位のバイトはアルファ値を表す。
     */
    @ColorInt
    public int getHighlightColor() {
        return highlightColor;
    }

    /**
     * Accepts any 32-bit colour value without checking it.
     */
    public void setHighlightColor(@ColorInt int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * 文章の選択色。0xAARRGGBB
     * @return 選択色
     */
    @ColorInt
    public int getSelectionColor() {
        return selectionColor;
    }

    /** 背景色 */
    @ColorInt
    public int getBackgroundColor() {
        // backgroundColor is a different field from bgColor, so setBgColor does not change what
        // this returns.
        return backgroundColor;
    }

    /**
     * 本文色
     */
    @ColorInt
    public int getTextColor() {
        return textColor;
    }

    /**
     * {@link LandscapeSyntheticSpread}を参照
     */
    @NonNull
    public LandscapeSyntheticSpread getLandscapeSpread() {
        return landscapeSpread;
    }

    @NonNull
    public GutterDisplayMode getGutterDisplayMode() {
        return gutterDisplayMode;
    }

    /**
     * Replaces the axis, whose default comes from defaultAxis; static fields are initialised
     * before any instance, so that default is already set when the field initialiser runs.
     */
    public void setAxis(@NonNull Axis axis) {
        this.axis = axis;
    }

    @NonNull
    public Axis getAxis() {
        return axis;
    }

    public void setMargins(@Nullable MarginSet margins) {
        // Null is replaced with a new MarginSet, and the field starts non-null, so getMargins does
        // not return null.
        this.margins = margins == null? new MarginSet() : margins;
    }

    @NonNull
    public MarginSet getMargins() {
        return margins;
    }

    /**
     * IntRange is given no bounds here, so it states no limit on the width.
     */
    @IntRange
    public int getGutterWidth() {
        return gutterWidth;
    }

    /**
     * A value of -1 means the default line height.
     */
    public float getLineHeight() {
        return lineHeight;
    }

    /**
     * Stores any float unchecked, including negative values other than -1.
     */
    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public boolean isShowPageNumbers() {
        return showPageNumbers;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public int getLastPageIndex() {
        return lastPageIndex;
    }

    @NonNull
    public String getFileName() {
        return fileName;
    }

    public void setFileName(@NonNull String fileName) {
        this.fileName = fileName;
    }

    /**
     * Neither player type getter is annotated, but both fields start as INTERNAL_ALWAYS.
     */
    public MediaPlayerType getVideoPlayerType() {
        return videoPlayerType;
    }

    public MediaPlayerType getAudioPlayerType() {
        return audioPlayerType;
    }

    public int getVolume() {
        return volume;
    }

    public String getProgressFormat() {
        return progressFormat;
    }

    @NonNull
    public PageLayout getPageLayout() {
        return pageLayout;
    }

    /** 背景色を設定する。 */
    public void setBgColor(@ColorInt int aColor) {
        // Writes bgColor only; getBackgroundColor reads a separate field.
        bgColor = aColor;
    }

    /** 背景色を取得する。 */
    @ColorInt
    public int getBgColor() {
        return bgColor;
    }

    public void setShadowColor(@ColorInt int shadowColor) {
        this.shadowColor = shadowColor;
    }

    @ColorInt
    public int getShadowColor() {
        return this.shadowColor;
    }

    @ColorInt
    public int getSearchTextColor() {
        return searchTextColor;
    }

    @ColorInt
    public int getSearchHighlightColor() {
        return searchHighlightColor;
    }

    @ColorInt
    public int getMarkerColor() {
        return markerColor;
    }

    @ColorInt
    public int getMarkerTextColor() {
        return markerTextColor;
    }

    @Nullable
    public Bitmap getBitmap() { return bitmap; }

    /**
     * Returns the stored Drawable object itself, so changes made to it are seen by every holder of
     * that object.
     */
    @NonNull
    public Drawable getDrawableStart() {
        return drawableStart;
    }

    /**
     * Stored as passed; later changes to the same Drawable's bounds or state show through
     * getDrawableStart.
     */
    public void setDrawableStart(@NonNull Drawable drawableStart) {
        this.drawableStart = drawableStart;
    }

    @NonNull
    public Drawable getDrawableEnd() {
        return drawableEnd;
    }

    public void setDrawableEnd(@NonNull Drawable drawableEnd) {
        this.drawableEnd = drawableEnd;
    }

}
