/*
 * Mutable holder for one page count together with the layout settings it was computed under: page
 * size, spacing, margins, scale factor, orientation, two-page spread, vertical writing, synthesis
 * type, font family, a label and an array of page indexes. Each getter returns its field and each
 * setter assigns it, with no validation and no link between fields. The page index array is the
 * only value copied on the way in.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

import java.util.Arrays;

import jp.welvimex.android.mars.core.setting.FontFamily;

public class PageCountCache {
    /**
     * The primitive fields start at zero or false, so a fresh instance reports a page count of 0
     * and a scale factor of 0.0 until the setters run.
     */
    private int pageWidth;
    private int pageHeight;
    private int spacing;
    private boolean twoPageSpread;
    private int pageCount;
    private float scaleFactor;
    private boolean vertical;
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int bottomMargin;
    /**
     * The object fields start with defaults, so their getters never return null on a fresh
     * instance; the setters assign their argument as given.
     */
    @NonNull
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;
    @NonNull
    private SynthesisType synthesisType = SynthesisType.FILL_EACH_HALF;
    @NonNull
    private FontFamily fontFamily = FontFamily.DEFAULT;
    @NonNull
    private String label = "";
    /**
     * Starts as an empty array rather than null, so callers can read its length on a fresh
     * instance.
     */
    @NonNull
    private int[] pageIndexes = new int[0];

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    @NonNull
    public ScreenOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(@NonNull ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public boolean isTwoPageSpread() {
        return twoPageSpread;
    }

    public void setTwoPageSpread(boolean twoPageSpread) {
        this.twoPageSpread = twoPageSpread;
    }

    @NonNull
    public SynthesisType getSynthesisType() {
        return synthesisType;
    }

    public void setSynthesisType(@NonNull SynthesisType synthesisType) {
        this.synthesisType = synthesisType;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @NonNull
    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(@NonNull FontFamily fontFamily) {
        this.fontFamily = fontFamily;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    public void setLabel(@NonNull String label) {
        this.label = label;
    }

    /**
     * Returns the held array itself, so writing into the result changes this cache's contents.
     */
    @NonNull
    public int[] getPageIndexes() {
        return pageIndexes;
    }

    /**
     * Stores a full-length copy, so later changes to the caller's array do not reach this cache. A
     * null argument throws NullPointerException when its length is read.
     */
    public void setPageIndexes(@NonNull int[] pageIndexes) {
        this.pageIndexes = Arrays.copyOf(pageIndexes, pageIndexes.length);
    }
}
