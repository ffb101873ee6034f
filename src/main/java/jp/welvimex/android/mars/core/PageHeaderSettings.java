package jp.welvimex.android.mars.core;

import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;

/**
 * Plain mutable holder with public fields. leftText and rightText may be null.
 */
public class PageHeaderSettings {
    @FloatRange
    public float marginTop;
    @FloatRange
    public float marginBottom;
    public boolean showHeader;
    public boolean showPageNumber;
    @Nullable
    public String leftText;
    @Nullable
    public String rightText;
    public int fontSize;
    public int textColor;
}
