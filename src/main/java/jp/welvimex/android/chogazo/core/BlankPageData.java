/*
 * Names a blank page and its kind: kind -1 marks a blank at the beginning and -2 a blank at the
 * end.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;

public class BlankPageData {
    public final String name;
    public final int kind;

    public BlankPageData(@NonNull String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    boolean isBeginBlank() {
        return kind == -1;
    }

    boolean isEndBlank() {
        return kind == -2;
    }
}
