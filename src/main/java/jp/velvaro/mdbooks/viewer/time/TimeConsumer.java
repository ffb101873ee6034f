/*
 * Tracks reading time on the main thread. start records an uptime timestamp and schedules tick on
 * a main-looper Handler. Each tick either stops the count or posts and reschedules itself on the
 * next whole second of running time. stop folds the running seconds into elapsed, so getElapsed is
 * right both while running and after.
 */
package jp.velvaro.mdbooks.viewer.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.greenrobot.eventbus.EventBus;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Counts the reading time of a book against the time it may still be read. It posts itself on
 * {@link #getEventBus()} on every second while running and on every start and stop; it stops by
 * itself when no time is left.
 */
@Keep
@KeepPublicClassMembers
public class TimeConsumer {
    /**
     * A single bus shared by every instance, so subscribers receive posts from any TimeConsumer
     * and must check which one posted.
     */
    private static final EventBus bus = new EventBus();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int limit;
    private int elapsed;
    private long startedAt;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The check comes before posting, so the tick that finds no time left posts only
            // through stop.
            if (getRemainingTime() <= 0) {
                stop();
                return;
            }
            bus.post(TimeConsumer.this);
            handler.postAtTime(this, nextTick());
        }
    };

    /**
     * @param remainingTime seconds that may still be read
     */
    public TimeConsumer(int remainingTime) {
        this.limit = remainingTime;
    }

    public static EventBus getEventBus() {
        return bus;
    }

    /**
     * Starts counting; does nothing while running. With no time left it only posts itself, so
     * that its listeners see the time is over.
     */
    public void start() {
        if (running) return;
        // With no time left, running stays false, so a later stop does nothing.
        if (getRemainingTime() <= 0) {
            bus.post(this);
            return;
        }
        running = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postAtTime(tick, nextTick());
        bus.post(this);
    }

    public void stop() {
        if (!running) return;
        // elapsed must be updated before running is cleared, because getElapsed adds the running
        // time only while running is true. The fraction of the current second is dropped.
        elapsed = getElapsed();
        running = false;
        handler.removeCallbacks(tick);
        bus.post(this);
    }

    public boolean isRunning() {
        return running;
    }

    /** @return seconds read */
    public int getElapsed() {
        return running ? elapsed + (int) ((SystemClock.uptimeMillis() - startedAt) / 1000) : elapsed;
    }

    /** @return seconds left, at most 0 once the time is used up */
    public int getRemainingTime() {
        return limit - getElapsed();
    }

    private long nextTick() {
        long now = SystemClock.uptimeMillis();
        // Aligns ticks to whole seconds since startedAt: with startedAt 5000 and now 7300, the
        // result is 7300 + 1000 - 300 = 8000.
        return now + 1000 - (now - startedAt) % 1000;
    }
}
