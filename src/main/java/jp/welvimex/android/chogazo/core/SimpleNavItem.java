/*
 * Holds a title and an integer index in final fields that the constructor sets once; it defines no
 * methods of its own.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;

public class SimpleNavItem implements NavItem {
    private final String title;
    private final int index;

    public SimpleNavItem(@NonNull String title, int index) {
        this.title = title;
        this.index = index;
    }
}
