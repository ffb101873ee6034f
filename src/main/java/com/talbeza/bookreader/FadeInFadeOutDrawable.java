/*
 * Wraps another Drawable and draws it on a timeline of delay, fade-in, full visibility and
 * fade-out, after which it draws nothing. Calling setVisible(true, true) runs start(), which turns
 * the four durations into absolute uptime stamps, and draw() picks the phase from the current
 * uptime. During a fade, draw() invalidates itself so each frame recomputes the alpha. Between
 * phases it books one delayed invalidation for the next boundary through scheduleSelf.
 * CallbackProxy routes the inner drawable's own invalidate and schedule requests through this
 * drawable's callback, while size, state, level and bounds calls pass straight through.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 元となるDrawableをフェードイン及びフェードアウトさせるDrawable。
 *
 * 一定時間後にフェードイン・フェードアウト開始時刻を更新して再描画をおこなうことで、
 * フェードインやフェードアウトを自動的に進行させます。
 * 再描画は描画開始から{@link Drawable.Callback}を介しておこなわれるため、
 * 特別なタイマーを使用する必要はありません。
 */
class FadeInFadeOutDrawable extends Drawable {
    private final Drawable drawable;

    /**
     * Upper alpha for the wrapped drawable; draw() scales it by fade progress, so a new value
     * shows only on the next draw.
     */
    private int alpha = 255;
    /**
     * Absolute SystemClock.uptimeMillis stamps set by start(); until start() runs they stay 0, so
     * draw() falls through every branch and draws nothing.
     */
    private long fadeInStartTime;
    private long fadeOutStartTime;
    private long fadeInEndTime;
    private long fadeOutEndTime;
    /**
     * Earliest uptime for which a delayed invalidation is already booked, or Long.MAX_VALUE when
     * none is.
     */
    private long scheduledTime = Long.MAX_VALUE;

    private final int startDelay;
    private final int fadeInDuration;
    private final int visibleDuration;
    private final int fadeOutDuration;

    /**
     * コンストラクタ。
     *
     * @param drawable         フェードイン・フェードアウトさせるDrawable
     * @param startDelay       フェードイン・フェードアウト処理を開始するまでの時間(ミリ秒)
     * @param fadeInDuration   フェードイン処理にかかる時間(ミリ秒)
     * @param visibleDuration  フェードイン完了からフェードアウト開始までの時間(ミリ秒)
     * @param fadeOutDuration  フェードアウト処理にかかる時間(ミリ秒)
     */
    FadeInFadeOutDrawable(Drawable drawable, int startDelay, int fadeInDuration, int visibleDuration, int fadeOutDuration) {
        if (drawable == null) {
            throw new NullPointerException();
        }

        this.drawable = drawable;
        this.startDelay = startDelay;
        this.fadeInDuration = fadeInDuration;
        this.visibleDuration = visibleDuration;
        this.fadeOutDuration = fadeOutDuration;

        // Replaces any callback the wrapped drawable had, so its redraw and scheduling requests
        // reach this drawable's host.
        drawable.setCallback(new CallbackProxy());
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a visible restart resets the timeline; showing without restart keeps the earlier
        // timestamps.
        if (visible && restart) {
            start();
        }
        drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    // 以下はdrawableのメソッドを呼ぶだけ

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | drawable.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return drawable;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public boolean getPadding(Rect rect) {
        return drawable.getPadding(rect);
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    public Drawable mutate() {
        drawable.mutate();
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        return drawable.setState(stateSet);
    }

    /**
     * Drawableの処理を開始させるメソッド。
     *
     * {@link #startDelay}後にフェードイン処理を開始させます。
     */
    private void start() {
        // Example: startDelay 500, fadeInDuration 300, visibleDuration 2000 and fadeOutDuration
        // 300, called at uptime 1000, give 1500, 1800, 3800 and 4100.
        fadeInStartTime = SystemClock.uptimeMillis() + startDelay;
        fadeInEndTime = fadeInStartTime + fadeInDuration;
        fadeOutStartTime = fadeInEndTime + visibleDuration;
        fadeOutEndTime = fadeOutStartTime + fadeOutDuration;
        scheduleInvalidation(fadeInStartTime);
    }

    @Override
    public void draw(Canvas canvas) {
        long currentTime = SystemClock.uptimeMillis();
        // In that example, uptime 1650 gives fade-in progress 150/300 = 0.5, so alpha 255 becomes
        // 127; uptime 3875 gives fade-out progress 225/300 = 0.75, so 191. A zero duration skips
        // its fade branch, which also keeps it from dividing by zero.
        if (currentTime < fadeInStartTime) {
            // フェードイン開始前
            scheduleInvalidation(fadeInStartTime);
        }
        else if (currentTime <= fadeInEndTime && fadeInDuration > 0) {
            // フェードイン動作中
            float progress = (float)(currentTime - fadeInStartTime) / fadeInDuration;
            drawable.setAlpha((int)(alpha * progress));
            drawable.draw(canvas);

            // Requests the next frame at once so the alpha keeps advancing without a timer.
            invalidateSelf();
        }
        else if (currentTime < fadeOutStartTime) {
            // フェードイン完了
            drawable.setAlpha(alpha);
            drawable.draw(canvas);

            scheduleInvalidation(fadeOutStartTime);
        }
        else if (currentTime <= fadeOutEndTime && fadeOutDuration > 0) {
            // フェードアウト動作中
            float progress = (float)(fadeOutEndTime - currentTime) / fadeOutDuration;
            drawable.setAlpha((int)(alpha * progress));
            drawable.draw(canvas);

            invalidateSelf();
        }
        // else -> フェードアウト完了
        scheduledTime = Long.MAX_VALUE;
    }

    /**
     * 再描画を予約するメソッド。
     *
     * 標準のinvalidate()では即時に再描画が行われてしまうので、
     * 描画する時刻を指定して予約できるようにします。
     */
    private void scheduleInvalidation(long invalidateTime) {
        // Books nothing when an equal or earlier invalidation is already pending, so repeated
        // draws before a boundary do not pile up runnables.
        if (invalidateTime < scheduledTime) {
            scheduledTime = invalidateTime;
            scheduleSelf(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, invalidateTime);
        }
    }

    /**
     * 元のDrawableのinvalidateをこのDrawableのinvalidateに中継するクラス。
     */
    private class CallbackProxy implements Drawable.Callback {
        @Override
        public void invalidateDrawable(Drawable who) {
            // Redraws of the wrapped drawable become redraws of this wrapper, so the host view
            // sees them.
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
