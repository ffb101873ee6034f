/*
 * ListFragment whose getContext() returns the host context wrapped in MDBViewerTheme, created on
 * the first call and reused afterwards, so anything built from getContext() picks up that theme.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ContextThemeWrapper;

import jp.velvaro.mdbooks.viewer.R;

public class ThemeListFragment extends ListFragment {

    private ContextThemeWrapper themeContext;

    @Nullable
    @Override
    public Context getContext() {
        if (themeContext == null) {
            themeContext = new ContextThemeWrapper(super.getContext(), R.style.MDBViewerTheme);
        }
        return themeContext;
    }
}
