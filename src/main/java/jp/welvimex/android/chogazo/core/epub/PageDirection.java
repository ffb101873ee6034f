/*
 * Maps a reading-direction attribute value to a constant, matching exactly and case-sensitively.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

enum PageDirection {
    RTL("rtl"),
    LTR("ltr"),
    DEFAULT("default");

    private final String value;

    PageDirection(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    static PageDirection fromValue(@Nullable String value) {
        for (PageDirection direction: values()) {
            if (direction.value.equals(value)) {
                return direction;
            }
        }
        // Null and unknown values, such as "RTL", give DEFAULT.
        return DEFAULT;
    }
}
