/*
 * Bundles a name, a value and a ContentColor, all assigned once by the constructor into final
 * fields and returned as-is by the getters, with no checks beyond the non-null annotations.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

import jp.welvimex.android.mars.core.setting.ContentColor;

public class Marker {

    private final String name;
    private final String value;
    private final ContentColor contentColor;

    public Marker(@NonNull String name, @NonNull String value, @NonNull ContentColor contentColor) {
        this.name = name;
        this.value = value;
        this.contentColor = contentColor;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @NonNull
    public ContentColor getContentColor() {
        return contentColor;
    }
}
