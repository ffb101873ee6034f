/*
 * Exposes a page's CFI string and tests other CFI strings against it.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;

public interface Cfi {
    @NonNull
    String getValue();

    boolean matches(@NonNull String targetCfi);
}
