/*
 * Matches a CFI string only when it equals getValue() exactly.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;

public abstract class SimpleCfi implements Cfi {
    @Override
    public boolean matches(@NonNull String cfi) {
        return getValue().equals(cfi);
    }
}
