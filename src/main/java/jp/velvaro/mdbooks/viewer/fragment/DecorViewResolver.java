/*
 * Supplies a decor view, or null when there is none.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.support.annotation.Nullable;
import android.view.View;

public interface DecorViewResolver {
    @Nullable
    View getDecorView();
}
