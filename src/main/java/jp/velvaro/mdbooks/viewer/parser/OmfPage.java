/*
 * One spine page of an image book: its position, its spread placement, the manifest item with an
 * optional fallback, and the image entry it finally shows. Entry paths are resolved relative to
 * the package document's directory and cached after the first call. A fallback path may be
 * requested only when a fallback item exists.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public class OmfPage implements Serializable {
    private final String basePath;
    private String cachedPath;
    private String cachedFallbackPath;

    int pageIndex;

    int spreadIndex;

    PageSpread spread;

    String imagePath;

    EpubPackage.Manifest.Item item;

    EpubPackage.Manifest.Item fallbackItem;

    int width;

    int height;

    public int getPageIndex() {
        return pageIndex;
    }

    public int getSpreadIndex() {
        return spreadIndex;
    }

    public PageSpread getSpread() {
        return spread;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    OmfPage(String basePath) {
        this.basePath = basePath;
    }

    String getPath() {
        if(cachedPath != null) {
            return cachedPath;
        }
        cachedPath = resolvePath(item.href);
        return cachedPath;
    }

    String getFallbackPath() {
        if(cachedFallbackPath != null) {
            return cachedFallbackPath;
        }
        cachedFallbackPath = resolvePath(fallbackItem.href);
        return cachedFallbackPath;
    }

    private String resolvePath(String href) {
        // Joins the package directory with href; basePath OEBPS/content.opf and href img/p1.jpg
        // give OEBPS/img/p1.jpg.
        return FilenameUtils.concat(FilenameUtils.getFullPath(basePath), href);
    }

    /**
     * Tells whether otherSpread can follow this page in the same spread: a left page takes a right
     * page in left-to-right books, and the reverse in right-to-left books. Because a right page in
     * a left-to-right book never matches, a spread holds at most two pages.
     */
    boolean matchesSpread(PageSpread otherSpread, boolean leftToRight) {
        switch (spread) {
            case LEFT:
                return leftToRight && otherSpread == PageSpread.RIGHT;
            case RIGHT:
                return !leftToRight && otherSpread == PageSpread.LEFT;
            default:
                return false;
        }
    }
}
