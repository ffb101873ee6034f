package jp.velvaro.mdbooks.viewer.fragment;

import android.support.v4.app.Fragment;

import jp.velvaro.mdbooks.viewer.PageViewer;

/**
 * Base for the concrete page viewers. By default paging is supported and page spread is off, and
 * applyConfig and setPageSpread do nothing unless overridden.
 */
public abstract class PageViewerFragment extends Fragment implements PageViewer {
    protected Listener listener;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void applyConfig(ViewerConfig config) {
    }

    @Override
    public void setPageSpread(boolean pageSpread) {

    }

    @Override
    public boolean isPagingSupported() {
        return true;
    }

    @Override
    public boolean isPageSpread() {
        return false;
    }

}
