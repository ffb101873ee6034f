/*
 * Base for a queued tile load, carrying the priority and sequence that TileLoader's queue sorts
 * by, plus the TileInfo to load. A subclass receives the decoded bitmap in onBitmap together with
 * a release listener; TiledLayer calls onRelease once it has uploaded the bitmap or dropped it as
 * cancelled.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

abstract class TileRequest extends Request {

    private final int priority;
    private final long sequence;
    private final TileInfo info;

    TileRequest(int priority, long sequence, @NonNull TileInfo info) {
        this.priority = priority;
        this.sequence = sequence;
        this.info = info;
    }

    int getPriority() {
        return priority;
    }

    long getSequence() {
        return sequence;
    }

    TileInfo getInfo() {
        return info;
    }

    abstract void onBitmap(@NonNull Bitmap bitmap, @NonNull OnBitmapReleaseListener listener);

    interface OnBitmapReleaseListener {
        public void onRelease();
    }
}
