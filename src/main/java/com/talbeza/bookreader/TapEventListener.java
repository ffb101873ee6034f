package com.talbeza.bookreader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EventListener;

/**
 * Interface definition for a callback to be invoked when tap events occur.
 */
public interface TapEventListener extends EventListener {
    /**
     * Kind of content under the tap. It decides which optional TapEvent fields carry meaning.
     */
    enum TargetType {
        /** Use when the target is nothing. e.g. pure white area. */
        NONE,

        /**
         * Use when the target is highlight area.
         */
        HIGHLIGHT,

        /**
          * Use when the target is image tag area(&lt;img&gt;).
          */
        IMAGE,

        /**
          * Use when the target is video tag area(&lt;video&gt;).
         */
        VIDEO,

        /**
          * Use when the target is internal anchor.
          */
        INTERNAL_LINK,

        /**
          * Use when the target is external anchor.
          */
        EXTERNAL_LINK,
    }

    /**
     * TapEvent can contain the following context.
     * - tap position (x and y)
     * - target type (e.g. HIGHLIGHT)
     * - the additional info according to the target type
     */
    class TapEvent {
        private final float x;
        private final float y;

        private final @NonNull TargetType targetType;

        /*
         * The belows are used at some of TargetType.
         */
        private final boolean external;
        private final @Nullable Uri uri;
        private final @Nullable String id;

        /**
         * Shorthand for targets with no link data: external is false, and uri and id are null.
         */
        TapEvent(float x, float y, @NonNull TargetType targetType) {
            this(x, y, targetType, false, null ,null);
        }

        /**
         * Nothing here ties external, uri or id to targetType, so callers pass whatever fits the
         * target.
         */
        TapEvent(float x, float y, @NonNull TargetType targetType,
                boolean external, @Nullable Uri uri, @Nullable String id) {
            this.x = x;
            this.y = y;
            this.targetType = targetType;
            this.external = external;
            this.uri = uri;
            this.id = id;
        }

        @NonNull
        @Override
        public String toString() {
            // external is left out of this text form.
            return "TapEvent(x=" + x + ", y=" + y + ", targetType="
                    + targetType + ", uri=" + uri + ", id="
                    + id + ")";
        }

        public float getX() {
            return this.x;
        }

        public float getY() {
            return this.y;
        }

        @NonNull
        public TargetType getTargetType() {
            return this.targetType;
        }

        public boolean isExternal() {
            return this.external;
        }

        @Nullable
        public Uri getUri() {
            return this.uri;
        }

        @Nullable
        public String getId() {
            return this.id;
        }
    }

    /**
     * Each callback gets a non-null event whose targetType is declared non-null, while uri and id
     * may still be null.
     */
    void onTap(@NonNull TapEvent event);
    void onDoubleTap(@NonNull TapEvent event);
    void onLongPress(@NonNull TapEvent event);
}
