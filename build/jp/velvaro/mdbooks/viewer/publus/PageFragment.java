package jp.velvaro.mdbooks.viewer.publus;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * Build placeholder, found only through the compiler's -sourcepath while the text viewer
 * (src/main/java/jp/velvaro/mdbooks/viewer/publus/PageFragment.java, issue #10) is excluded: it
 * lets PageViewerFactory compile and answers every reflowable book as not supported. Once the real
 * file is in the build, javac compiles that one and never reads this file; delete it then.
 */
public class PageFragment extends PageViewerFragment {
    @Override
    public void open(Context context, ContentReader reader, PageLocator fallback, String searchQuery) {
        listener.onParseFinished(PageViewer.ParseResult.FAILED,
                new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW));
    }

    @Override public void goToPage(int page) {}
    @Override public void setOffset(long offset, boolean smooth) {}
    @Override public long getPageCount() { return 0; }
    @Override public long getOffset() { return 0; }
    @Override public long getLength() { return 0; }
    @Override public ArrayList<PageLocator> getPageLocators() { return new ArrayList<>(); }
    @Override public PageLocator getCurrentLocator() { return null; }
    @Override public String getTitle() { return null; }
    @Override public void restoreOffset(long offset, boolean smooth) {}
    @Override public boolean loadImage(ImageView view, PageLocator locator) { return false; }
    @Override public void showLocator(PageLocator found, boolean smooth) {}
    @Override public boolean hasNext() { return false; }
    @Override public boolean hasPrevious() { return true; }
}
