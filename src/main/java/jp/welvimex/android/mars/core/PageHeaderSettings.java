package jp.welvimex.android.mars.core;

import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;

/**
 * Plain mutable holder with public fields, written by ViewerCore.setPageHeader (command 56): the
 * first line is the running header, the second the page number. The texts may be null.
 */
public class PageHeaderSettings {
    public boolean firstEnabled;
    @FloatRange
    public float firstSize;
    @Nullable
    public String firstText;
    public int firstColor;
    public boolean secondEnabled;
    @FloatRange
    public float secondSize;
    @Nullable
    public String secondText;
    public int secondColor;
}
