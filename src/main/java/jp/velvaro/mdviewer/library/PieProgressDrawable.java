/*
 * Draws a pie-style progress indicator driven by the drawable level, which is read as degrees. The
 * level is drawn as a filled wedge clockwise from the top, inside a circle outline, over a grey
 * layer multiplied onto whatever lies beneath. onBoundsChange sizes and centres the circle, and
 * onLevelChange stores the level and redraws.
 */
package jp.velvaro.mdviewer.library;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PieProgressDrawable extends Drawable {

    private RectF arcRect;
    private RectF bounds;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint maskPaint;

    private float progress;

    public PieProgressDrawable() {
        super();

        setStrokeWidth(2);
        setColor(Color.WHITE);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        arcRect = new RectF();
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // Opaque mid-grey. Under the MULTIPLY layer it darkens the content beneath the drawable.
        int mask = 0xFF808080;

        // Clamped to 0 to 360; a level of 180 draws a half pie. Levels of 361 and above draw
        // nothing at all.
        float p = Math.min(Math.max(progress, 0), 360);

        if(progress >= 361)
            return;

        canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);

        canvas.drawColor(mask);

        // Rotating by -90 degrees moves the arc's 0-degree start from the right side to the top.
        canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());

        if (paint.getStrokeWidth() > 0 && progress > -1) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(arcRect, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(arcRect, 0, p, true, paint);

        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        this.bounds = new RectF(bounds);

        // Bounds of 100 by 60 give a circle 42 across, centred in the bounds.
        float diameter = Math.min(this.bounds.width(), this.bounds.height()) * 0.7f;
        arcRect.set(0, 0, diameter, diameter);
        arcRect.offset(this.bounds.centerX() - arcRect.centerX(), this.bounds.centerY() - arcRect.centerY());

        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        float v = level;
        // Redraws only when the level actually changes, and reports that change back to
        // Drawable.setLevel.
        boolean changed = progress != v;
        progress = v;
        if (changed) invalidateSelf();
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return paint.getAlpha();
    }
}
