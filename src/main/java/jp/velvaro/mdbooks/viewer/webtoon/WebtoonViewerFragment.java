/*
 * Reuses PageFragment unchanged, except that isPagingSupported reports false.
 */
package jp.velvaro.mdbooks.viewer.webtoon;

import jp.velvaro.mdbooks.viewer.omf.PageFragment;

/**
 * Webtoon books are shown by the OMF page viewer; taps show and hide the UI instead of turning
 * pages.
 */
public class WebtoonViewerFragment extends PageFragment {
    @Override
    public boolean isPagingSupported() {
        return false;
    }
}
