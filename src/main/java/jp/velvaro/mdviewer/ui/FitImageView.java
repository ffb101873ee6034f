/*
 * Measures an ImageView to its drawable's aspect ratio, scaled by the largest factor that fits
 * both measure specs. With no drawable, normal ImageView measuring applies.
 */
package jp.velvaro.mdviewer.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 画像のアスペクト比率を保ったまま container に収めるImageView */
public class FitImageView extends ImageView {

    public FitImageView(Context context) {
        super(context);
    }

    public FitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FitImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * AT_MOST and EXACTLY are both read as upper limits, so the image can be scaled up as well as
     * down. For example, a 500x1000 drawable under width EXACTLY 1080 and height AT_MOST 1920 gets
     * ratios 2.16 and 1.92, and so measures 960x1920.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null) {  // not ready
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // A side whose spec mode is UNSPECIFIED does not limit the ratio.
        float measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        float measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float widthRatio = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Float.MAX_VALUE : measureWidth / dw;
        float heightRatio = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Float.MAX_VALUE : measureHeight / dh;
        float ratio = Math.min(widthRatio, heightRatio);
        // When both sides are UNSPECIFIED the ratio stays at Float.MAX_VALUE; resetting it to 1
        // gives the view the drawable's intrinsic size.
        if (ratio == Float.MAX_VALUE) {
            ratio = 1;
        }
        setMeasuredDimension(Math.round(dw * ratio), Math.round(dh * ratio));
    }
}
